/*
 * Read-only view of a tenant: its id, its two db names, its collection uuid and creator details.
 */
package com.sap.ecm.gateway.commons.api;

public interface TenantInfo {

	String getTenantId();

	String getContentDbName();

	String getMetaDataDbName();

	String getCollectionUuid();

	String getCreatingUser();

	String getCreatingTenant();

	Long getCreationTime();
}
