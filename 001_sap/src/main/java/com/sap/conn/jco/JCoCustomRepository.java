/*
 * Marker interface JCoCustomRepository; it declares no methods for implementers to provide.
 */
package com.sap.conn.jco;

public interface JCoCustomRepository {
}
