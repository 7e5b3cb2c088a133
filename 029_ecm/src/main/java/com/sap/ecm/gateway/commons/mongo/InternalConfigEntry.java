package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.List;

/**
 * An entry of the internal configuration collection: name space, key and one value string. A list
 * of values is stored as one string encoded by EcmUtils.encodeList; a null value in such a list is
 * kept as EcmUtils.NULL_STRING (see addValue and valueOrNull).
 */
public class InternalConfigEntry {

	private final String nameSpace;
	private final String key;
	private final String value;

	public InternalConfigEntry(String nameSpace, String key, String value) {
		this.nameSpace = nameSpace;
		this.key = key;
		this.value = value;
	}

	/**
	 * Stores the list as one encoded string; getValues decodes it. Map null or empty elements
	 * through addValue first, since the encoder does not take them.
	 */
	public InternalConfigEntry(String nameSpace, String key, List<String> values) {
		this(nameSpace, key, EcmUtils.encodeList(values));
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

	public List<String> getValues() {
		return EcmUtils.decodeToList(value);
	}

	/**
	 * Null becomes NULL_STRING and "" becomes EMPTY_STRING, so the element can be encoded.
	 */
	public static void addValue(List<String> values, String value) {
		values.add(EcmUtils.valueOrNull(value));
	}

	/**
	 * Reverses addValue for one decoded element: NULL_STRING and null give null, EMPTY_STRING
	 * gives "".
	 */
	public static String valueOrNull(String storedValue) {
		return EcmUtils.fromValueOrNullString(storedValue);
	}

	@Override
	public String toString() {
		return nameSpace + "/" + key + "=" + value;
	}
}
