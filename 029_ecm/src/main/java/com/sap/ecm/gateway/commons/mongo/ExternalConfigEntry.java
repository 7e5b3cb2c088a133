package com.sap.ecm.gateway.commons.mongo;

/**
 * An entry of the external configuration collection: name space, key and value.
 */
public class ExternalConfigEntry {

	private final String nameSpace;
	private final String key;
	private final String value;

	public ExternalConfigEntry(String nameSpace, String key, String value) {
		this.nameSpace = nameSpace;
		this.key = key;
		this.value = value;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Gives e.g. "ns/key=value"; a null part is printed as "null".
	 */
	@Override
	public String toString() {
		return nameSpace + "/" + key + "=" + value;
	}
}
