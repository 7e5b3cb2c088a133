/*
 * Supplies one eagerly created wrapper instance, typed as the base class, adding no behaviour
 * beyond what CloudFoundryConsoleCommandWrapper provides.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.CloudFoundryConsoleCommandWrapper;

public class CloudFoundryConsoleCommandWrapperImpl extends CloudFoundryConsoleCommandWrapper {

	static private CloudFoundryConsoleCommandWrapperImpl instance = new CloudFoundryConsoleCommandWrapperImpl();

	static public CloudFoundryConsoleCommandWrapper getInstance() {
		return instance;
	}

}
