/*
 * Argument that accepts only the exact strings true and false; any other text, including other
 * casing or null, throws an IllegalArgumentException naming the argument.
 */
package com.sap.ecm.gateway.commands.signature;

public class BooleanArgument extends Argument<Boolean> {

	public BooleanArgument(String name, String shortName, boolean required, Boolean defaultValue) {
		super(name, shortName, required, defaultValue);
	}

	@Override
	protected Boolean fromString(String s) {
		if (Boolean.TRUE.toString().equals(s)) {
			return Boolean.TRUE;
		} else if (Boolean.FALSE.toString().equals(s)) {
			return Boolean.FALSE;
		} else {
			throw new IllegalArgumentException("Invalid value " + s
					+ " for boolean argument " + getName());
		}
	}
}
