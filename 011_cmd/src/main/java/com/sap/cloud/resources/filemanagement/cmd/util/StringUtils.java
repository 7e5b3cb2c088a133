package com.sap.cloud.resources.filemanagement.cmd.util;

/**
 * String helpers of the resource commands.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
