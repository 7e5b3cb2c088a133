/*
 * Holds the string keys shared by the replication servlet and context code: request header names
 * for token, account, tenant, repository and audit values, plus the servlet path.
 */
package com.sap.ecm.gateway.simpledr;

public class SimpleDrConstants {

	private SimpleDrConstants() {		
	}
	
	public static final String SIMPLE_DR_TOKEN_VALIDATED = "simpleDrTokenValidated";
	public static final String SIMPLE_DR_TOKEN_HEADER = "X-EcmSdrToken";
	public static final String SIMPLE_DR_TOKEN_VERIFICATION_URL = "X-EcmSdrTokenVerify";
	public static final String SIMPLE_DR_SERVLET_PATH = "/simpledr";
	public static final String SIMPLE_DR_ACCOUNT = "X-EcmSdrAccount";
	public static final String SIMPLE_DR_TENANT = "X-EcmSdrTenant";
	public static final String SIMPLE_DR_UNIQUE_REPO_NAME = "X-EcmSdrUniqueRepoName";
	
	/**
	 * These audit headers are optional; SimpleDrManager stores whichever are present and
	 * replaceProperties applies them.
	 */
	public static final String SIMPLE_DR_OBJECT_ID = "X-EcmSdrObjectId";
	public static final String SIMPLE_DR_CREATION_DATE = "X-EcmSdrCreationDate";
	public static final String SIMPLE_DR_CREATED_BY = "X-EcmSdrCreatedBy";
	public static final String SIMPLE_DR_LAST_MOD_DATE = "X-EcmSdrLastModDate";
	public static final String SIMPLE_DR_LAST_MODIFIER = "X-EcmSdrLastModifier";
	public static final String SIMPLE_DR_OWNER = "X-EcmSdrOwner";
}
