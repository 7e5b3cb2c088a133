/*
 * An empty marker interface; implementing it requires no methods.
 */
package com.sap.ecm.server.internal;

public interface LandscapeHelper {
  
}
