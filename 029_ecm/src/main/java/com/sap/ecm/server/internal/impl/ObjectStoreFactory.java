/*
 * Exposes one static lookup that takes a cluster id; each call throws EcmRuntimeException instead
 * of returning a store.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.EcmRuntimeException;

public class ObjectStoreFactory {

	public static Object getObjectStore(String clusterId) {

		throw new EcmRuntimeException("not implemented"); 
	}
}
