/*
 * Enum with exactly two constants, VERSIONS and DOCS.
 */
package com.sap.ecm.gateway.commons.util;

public enum DocCollectionType
{
	VERSIONS, DOCS;
}
