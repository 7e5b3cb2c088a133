/*
 * Holds the per-tenant repository record: the tenant id, the generated metadata and content
 * database names, the optional collection UUID used when metadata shares a database, creator data,
 * encryption key length, and full-text settings. One constructor validates the creation data. The
 * other carries names only. setDataBaseName derives both database names from one freshly generated
 * ObjectId.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.sap.ecm.gateway.commons.api.AdditionalTenantRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.bson.types.ObjectId;

public class TenantInfoMongo implements TenantInfo {

	private ObjectId rootFolderId;
	private String tenantId;
	private String metaDataDbName;
	private String contentDbName;
	private String collectionUuid = null;
	private String creatingTenant;
	private String creatingUser;
	private Long creationTime;
	private Integer contentEncryptionLength = null;
	private Long fullTextIndexed = null;

	private Set<String> fullTextOptions = new HashSet<String>();

	private AdditionalTenantRepoSettings additionalTenantRepoSettings = new AdditionalTenantRepoSettings();

	/**
	 * Any non-null key length other than the 256 constant is rejected with
	 * CmisInvalidArgumentException. Full-text options are copied only when fullTextIndexed is
	 * non-null; otherwise the set stays empty.
	 */
	public TenantInfoMongo(String creatingTenant, String creatingUser, Long creationTime, Integer contentEncryptionKeyLength,
			Long fullTextIndexed, Set<String> fullTextOptions) {
		super();
		this.creatingUser = creatingUser;
		this.creatingTenant = creatingTenant;
		this.creationTime = creationTime;
		if (contentEncryptionKeyLength != null && !contentEncryptionKeyLength.equals(Const.CONTENT_ENCR_KEY_LENGTH_256)) {
			throw new CmisInvalidArgumentException("Invalid encryption key length " + contentEncryptionKeyLength + " for creating tenant " + creatingTenant);
		}
		this.contentEncryptionLength = contentEncryptionKeyLength;
		this.fullTextIndexed = fullTextIndexed;
		if (fullTextIndexed != null && fullTextOptions != null) {
			this.fullTextOptions = new HashSet<String>(fullTextOptions);
		}
	}

	/** Names only, e.g. to carry a db name; no creation data. */
	public TenantInfoMongo(String tenantId, String metaDataDbName, String contentDbName, String collectionUuid,
			String creatingTenant, String creatingUser) {
		this.tenantId = tenantId;
		this.metaDataDbName = metaDataDbName;
		this.contentDbName = contentDbName;
		this.collectionUuid = collectionUuid;
		this.creatingTenant = creatingTenant;
		this.creatingUser = creatingUser;
	}

	public ObjectId getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolderId(ObjectId rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Content and metadata names share one new ObjectId suffix, so the two databases of a
	 * repository can be paired by it. When a mixed database name is given, metadata goes into that
	 * database, and the collection UUID, built from the same id, tells this repository's
	 * collections apart. context is unused here.
	 */
	public void setDataBaseName(String mixedDbName, String repositoryId, EcmContext context) {
		ObjectId id = ObjectId.get();
		contentDbName = "dbc_" + repositoryId + "_" + id.toString();
		if (mixedDbName == null) {
			metaDataDbName = "db_" + repositoryId + "_" + id.toString();
		} else {
			metaDataDbName = mixedDbName;
			collectionUuid = MixedDbHelper.createCollectionUuid(repositoryId, id);
		}
	}

	public String getMetaDataDbName() {
		return metaDataDbName;
	}

	public void setMetaDataDbName(String metaDataDbName) {
		this.metaDataDbName = metaDataDbName;
	}

	public String getContentDbName() {
		return contentDbName;
	}

	public void setContentDbName(String contentDbName) {
		this.contentDbName = contentDbName;
	}

	public String getCreatingTenant() {
		return creatingTenant;
	}

	public String getCreatingUser() {
		return creatingUser;
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public String getCollectionUuid() {
		return collectionUuid;
	}

	public void setCollectionUuid(String collectionUuid) {
		this.collectionUuid = collectionUuid;
	}

	public Integer getContentEncryptionLength() {
		return contentEncryptionLength;
	}

	public Long getFullTextIndexed() {
		return fullTextIndexed;
	}

	public void setFullTextIndexed(Long fullTextIndexed) {
		this.fullTextIndexed = fullTextIndexed;
	}

	public void setContentEncryptionLength(Integer contentEncryptionLength) {
		this.contentEncryptionLength = contentEncryptionLength;
	}

	public AdditionalTenantRepoSettings getAdditionalTenantRepoSettings() {
		return additionalTenantRepoSettings;
	}

	public void setAdditionalTenantRepoSettings(AdditionalTenantRepoSettings additionalTenantRepoSettings) {
		this.additionalTenantRepoSettings = additionalTenantRepoSettings;
	}

	/**
	 * Returns the stored set itself, so changes by the caller affect this object.
	 */
	public Set<String> getFullTextOptions() {
		return fullTextOptions;
	}

	/**
	 * Null becomes an empty set and any other set is copied, so the field is never null after this
	 * call.
	 */
	public void setFullTextOptions(Set<String> fullTextOptions) {
		if (fullTextOptions == null) {
			this.fullTextOptions = new HashSet<String>();
		} else {
			this.fullTextOptions = new HashSet<String>(fullTextOptions);
		}
	}
}
