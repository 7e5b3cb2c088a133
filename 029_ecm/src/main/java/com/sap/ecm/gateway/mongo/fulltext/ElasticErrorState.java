package com.sap.ecm.gateway.mongo.fulltext;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Each constant's string is its stored form; fromValue maps it back.
 */
public enum ElasticErrorState {

	/**
	 * Indicates successfully completed indexing. Means, at latest the
	 * full-text part and the metadata part should be indexed successfully.
	 */
	OK("OK"), /**
	 * Indicates failed first successful indexing of a object.
	 * 
	 */
	FIRST_INDEXING_FAILED("firstIndexingFailed"),
	/**
	 * Indicates failed transient indexing.
	 * 
	 * 
	 */
	TRANSIENT_INDEXING_FAILED("transientIndexingFailed"),
	/**
	 * Indicates failed second indexing.
	 */
	SECOND_INDEXING_FAILED("secondIndexingFailed"),
	/**
	 * Indicates failed content indexing.
	 */
	INDEXING_CONTENT_FAILED("indexingContentFailed"),
	
	/**
	 * Indicates completely failed indexing.
	 */
	INDEXING_FAILED_COMPLETELY("indexingFailedCompletely");

	/**
	 * The value.
	 */
	private final String value;

	/**
	 * Constructor setting value.
	 * @param v the value as string
	 */
	ElasticErrorState(String v) {
		value = v;
	}

	/**
	 * Value getter.
	 * @return the value
	 */
	public String value() {
		return value;
	}

	/**
	 * Value getter.
	 * @param v the value as string
	 * @return the element
	 */
	public static ElasticErrorState fromValue(String v) {
		// The match is exact and case-sensitive. An unknown or null value throws
		// CmisInvalidArgumentException instead of returning null.
		for (ElasticErrorState c: ElasticErrorState.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new CmisInvalidArgumentException(v);
	}

}
