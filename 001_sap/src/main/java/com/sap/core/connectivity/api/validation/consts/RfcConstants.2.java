/*
 * Names the JCo property keys used when validating RFC destinations; every key starts with the
 * jco. prefix.
 */
package com.sap.core.connectivity.api.validation.consts;

/**
 * 
 * Constants used for RFC destinations validation exposed as public API.
 */

public interface RfcConstants {

	public static final String JCO_ASHOST = "jco.client.ashost";
	public static final String JCO_CLIENT = "jco.client.client";
	public static final String JCO_MSHOST = "jco.client.mshost";
	public static final String JCO_MSSERV = "jco.client.msserv";
	public static final String JCO_USER = "jco.client.user";
	public static final String JCO_PASSWD = "jco.client.passwd";
	public static final String JCO_R3NAME = "jco.client.r3name";
	public static final String JCO_REPOSITORY_USER = "jco.destination.repository.user";
	public static final String JCO_REPOSITORY_PASSWD = "jco.destination.repository.passwd";
	public static final String JCO_SYSNR = "jco.client.sysnr";
	/**
	 * LANG, CODEPAGE, GROUP, MYSAPSSO2 and DELTA appear only here. The keys above them repeat
	 * DestinationConfiguration's strings, though repository_destination has no constant here.
	 */
	public static final String JCO_LANG = "jco.client.lang";
	public static final String JCO_CODEPAGE = "jco.client.codepage";
	public static final String JCO_GROUP = "jco.client.group";
	public static final String JCO_MYSAPSSO2 = "jco.client.mysapsso2";
	public static final String JCO_DELTA = "jco.client.delta";
	/**
	 * The RFC counterpart of the CloudConnectorLocationId key used by LDAP and
	 * DestinationConfiguration, placed under the jco.client prefix.
	 */
	public static final String RFC_LOCATION_ID = "jco.client.cloud_connector_location_id";
	public static final String CLOUD_CONNECTOR_VERSION = "jco.client.cloud_connector_version";
}
