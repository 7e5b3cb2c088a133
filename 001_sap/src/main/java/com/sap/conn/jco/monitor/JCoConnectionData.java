package com.sap.conn.jco.monitor;

/**
 * Declares no members, so any class can implement it without adding methods.
 */
public interface JCoConnectionData {
}
