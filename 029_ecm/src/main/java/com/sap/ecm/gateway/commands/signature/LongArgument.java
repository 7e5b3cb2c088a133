/*
 * Argument parsed with Long.parseLong; a malformed, out-of-range or null token is rethrown as an
 * IllegalArgumentException with the parse error as its cause.
 */
package com.sap.ecm.gateway.commands.signature;

public class LongArgument extends Argument<Long> {

	public LongArgument(String name, String shortName, boolean required, Long defaultValue) {
		super(name, shortName, required, defaultValue);
	}

	@Override
	protected Long fromString(String s) {
		try {
			return Long.parseLong(s);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid value " + s
					+ " for boolean argument " + getName(), e);
		}
	}
}
