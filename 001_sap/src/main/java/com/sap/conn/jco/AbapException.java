/*
 * Checked exception type that adds no members beyond a serialization version.
 */
package com.sap.conn.jco;

public class AbapException extends Exception {

	private static final long serialVersionUID = 1L;
}
