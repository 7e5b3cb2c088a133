package com.sap.conn.jco;

/**
 * Unchecked, so methods may throw it without declaring it.
 */
public class JCoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
