// Stand-in for the console framework's argument checks (outside code).
package com.sap.jpaas.infrastructure.console.util;

import com.beust.jcommander.ParameterException;

public final class CheckHelper {

    private CheckHelper() {
    }

    public static void checkArgSpecified(String shortName, String longName, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new ParameterException("Missing required parameter " + shortName + ", " + longName);
        }
    }
}
