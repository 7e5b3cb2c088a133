/*
 * runsLocal compares getLandscape() against Landscape.LOCAL; subclasses supply only the landscape.
 */
package com.sap.ecm.server.internal;

public abstract class AbstractLandscapeHelper {
	
	public abstract Landscape getLandscape();
	
    public final boolean runsLocal() {
        return getLandscape() == Landscape.LOCAL;
    }

}
