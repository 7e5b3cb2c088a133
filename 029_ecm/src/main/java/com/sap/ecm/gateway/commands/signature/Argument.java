/*
 * Holds one named command argument, its optional short name, whether it is required and a typed
 * value that starts as the default or null. Subclasses supply fromString, which setStringValue
 * uses to replace the value from the raw token.
 */
package com.sap.ecm.gateway.commands.signature;

public abstract class Argument<E> {

	private String name;
	private String shortName;
	private boolean required;
	private E value;

	public Argument(String name, String shortName, boolean required) {
		this.name = name;
		this.shortName = shortName;
		this.required = required;
	}
	
	public Argument(String name, String shortName, boolean required, E defaultValue) {
		this.name = name;
		this.shortName = shortName;
		this.required = required;
		this.value = defaultValue;
	}

	protected abstract E fromString(String s);

	public String getName() {
		return name;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public boolean hasShortName() {
		return shortName != null;
	}

	public boolean isRequired() {
		return required;
	}

	public E getValue() {
		return value;
	}

	public void setStringValue(String value) {
		this.value = fromString(value);
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
