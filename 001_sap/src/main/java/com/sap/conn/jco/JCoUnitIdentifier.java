package com.sap.conn.jco;

public interface JCoUnitIdentifier {

	/**
	 * The enum has no constants, so null is the only value a Type parameter can take.
	 */
	enum Type {
	}
}
