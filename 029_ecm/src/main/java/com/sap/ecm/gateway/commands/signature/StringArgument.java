/*
 * Argument that stores the raw token unchanged, so a null token leaves the value null.
 */
package com.sap.ecm.gateway.commands.signature;

public class StringArgument extends Argument<String> {

	public StringArgument(String name, String shortName, boolean required,
			String defaultValue) {
		super(name, shortName, required, defaultValue);
	}

	@Override
	protected String fromString(String s) {
		return s;
	}

}
