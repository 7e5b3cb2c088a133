/*
 * Reports the local landscape through one eagerly created shared helper.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractLandscapeHelper;
import com.sap.ecm.server.internal.Landscape;

public class LandscapeHelper extends AbstractLandscapeHelper {

    public static LandscapeHelper getInstance() {
        return landscapeHelper;
    }

    private static LandscapeHelper landscapeHelper = new LandscapeHelper();

    @Override
    public Landscape getLandscape() {
        // Constant; no configuration is consulted.
        return Landscape.LOCAL;
    }
}
