/*
 * Builds and holds the CMIS repository description for one repository as seen by one tenant,
 * exposed through the OpenCMIS RepositoryInfo interface. createInstance is the usual entry point:
 * it picks the content-store flag from the repository's storage restriction, calls the constructor
 * with tenant-repository values, then fills the remaining fields from the repository config entry
 * and the tenant. Most getters return stored fields. getCapabilities builds its object once from
 * the repository id, tenant, change-log flag and full-text time and caches it, so those must be
 * set before its first call. getExtensionFeatures and toStringList assemble their output from the
 * same fields and settings objects on each call.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.api.AdditionalRepoOrTenantSetting;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.AdditionalTenantRepoSettings;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.AclCapabilities;
import org.apache.chemistry.opencmis.commons.data.ExtensionFeature;
import org.apache.chemistry.opencmis.commons.data.PermissionMapping;
import org.apache.chemistry.opencmis.commons.data.RepositoryCapabilities;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.PermissionDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.SupportedPermissions;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ExtensionFeatureImpl;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class RepositoryInfoMongo extends AbstractExtensionMongo implements
		RepositoryInfo {
	/**
	 * Used only by setAdditionalSettings.
	 */
	private static Logger logger = Logger.getLogger(RepositoryInfoMongo.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed values returned by getProductName and getProductVersion for every instance,
	 * independent of any field set by createInstance or the setters.
	 */
	private static final String PRODUCT_NAME = "SAP Cloud Platform Document Service";
	private static final String PRODUCT_VERSION = "1.0";

	private ObjectId repositoryId;
	private String name;
	private String description;
	private RepositoryCapabilitiesMongo capabilities;
	private String rootFolderId;
	private AclCapabilitiesDataMongo aclCapabilities;
	private String principalAnonymous;
	private String principalAnyone;
	private String thinClientUri;
	private Boolean changesIncomplete;
	private List<BaseTypeId> changesOnType;
	private String latestChangeLogToken;
	private String vendorName;
	private String tenant;
	/**
	 * createInstance sets this to the caller's userName; otherwise it stays null.
	 */
	private String user = null;
	/**
	 * Stays null unless setMarkedForDeletion is called, because createInstance never sets it.
	 */
	private Long markedForDeletion = null;
	private Long creationTime;
	private String creatingTenant;
	private String creatingUser;
	/**
	 * Defaults to CMIS 1.1; setCmisVersion refuses null, so getCmisVersionSupported can always
	 * call value() on it.
	 */
	private CmisVersion cmisVersion = CmisVersion.CMIS_1_1;
	/**
	 * createInstance sets this to Const.ECM_SERVER_VERSION rather than reading it from the config
	 * entry; the upgrade target stays null unless set explicitly.
	 */
	private Integer repositoryVersion = null;
	private Integer upgradeToRepositoryVersion = null;
	private List<HashKeyInfo> hashKeyInfos;
	private List<String> certSubjects;
	private boolean isAccountPublic = false;
	private String appId;
	private String repositoryUniqueName;
	private String account;
	/**
	 * The constructor maps a null argument to false, but setUseContentStore stores whatever it is
	 * given, including null.
	 */
	private Boolean useContentStore;
	private Integer contentEncryptionLength = null;
	/**
	 * Specifies from which time fulltext is indexed.
	 */
	private Long fullTextIndexed = null;
	
	/**
	 * Fulltext indexing options
	 */
	private Set<String> fullTextOptions = new HashSet<>();

	/**
	 * These defaults are non-null so toStringList, getCapabilities and the virus-scanner getters
	 * can dereference them even before createInstance replaces them.
	 */
	private AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
	private AdditionalTenantRepoSettings additionalTenantRepoSettings = new AdditionalTenantRepoSettings();
	/**
	 * Virus scanner settings
	 */
	private AdditionalRepoOrTenantSetting additionalRepoOrTenantSetting = new AdditionalRepoOrTenantSetting();

	/**
	 * These three are never set by createInstance; only their setters change them.
	 */
	private String keyForContentStore = null;
	private String archiveLinkCert = null;
	private String archiveLinkProtection = null;
	/**
	 * Each inner list must be non-empty; the setters reject any input that contains an empty one
	 * and turn null into an empty outer list.
	 */
	private List<List<String>> additionalIndexes = new ArrayList<>();
	private List<List<String>> removedIndexes = new ArrayList<>();
	/**
	 * Null means getExtensionFeatures omits the "ecmSimpleDrInfos" feature; once
	 * setSimpleDrAllReplicated runs it can no longer be null.
	 */
	private Boolean simpleDrAllReplicated = null;
	/**
	 * Both are written together by setMultiDcReplicationProgress; a null interval start means the
	 * "ecmMultiDcInfos" feature is omitted.
	 */
	private Long multiDcLastReplicatedIntervalStart = null;
	private String multiDcLastReplicatedContentId = null;

	/**
	 * The restriction selects the content-store flag: NONE keeps the caller's contentStoreEnabled,
	 * MONGO_DB forces false, and any other restriction forces true. For example,
	 * contentStoreEnabled=false with a restriction that is neither NONE nor MONGO_DB still yields
	 * useContentStore=true. The config entry must hold tenant-repository info for the tenant,
	 * since that object is dereferenced throughout.
	 */
	public static RepositoryInfoMongo createInstance(RepositoryConfigEntryMongo repConfigEntryMongo, TenantInfoMongo tenantInfoMongo,
			String userName, boolean contentStoreEnabled) {
		
		// equals is called on this value, so a null restriction makes createInstance throw a
		// NullPointerException.
		ContentStorageTypeRestriction contentStorageRestriction = repConfigEntryMongo.getContentStorageTypeRestriction();
		// Per-tenant data for this repository; its root folder id, creation data, encryption
		// length and full-text values all come from here.
		TenantInfoMongo tenRepInfo = repConfigEntryMongo.getTenantRepositoryInfo(tenantInfoMongo.getTenantId());
		RepositoryInfoMongo repInfo = null;
		if (contentStorageRestriction.equals(ContentStorageTypeRestriction.NONE)) {
		   repInfo = new RepositoryInfoMongo(
				   contentStoreEnabled, 
				   tenRepInfo.getContentEncryptionLength(), 
				   tenRepInfo.getFullTextIndexed(), 
				   tenRepInfo.getFullTextOptions(), 
				   tenRepInfo.getAdditionalTenantRepoSettings());
	    } else if (contentStorageRestriction.equals(ContentStorageTypeRestriction.MONGO_DB)) {
			repInfo = new RepositoryInfoMongo(false, 
					tenRepInfo.getContentEncryptionLength(),
					tenRepInfo.getFullTextIndexed(),
					tenRepInfo.getFullTextOptions(),
					tenRepInfo.getAdditionalTenantRepoSettings());
		} else {
			repInfo = new RepositoryInfoMongo(true,
					tenRepInfo.getContentEncryptionLength(),
					tenRepInfo.getFullTextIndexed(),
					tenRepInfo.getFullTextOptions(),
					tenRepInfo.getAdditionalTenantRepoSettings());
		}

		repInfo.setRepositoryDescription(repConfigEntryMongo.getDescription());
		repInfo.setRepositoryName(repConfigEntryMongo.getRepositoryName());
		// getLatestChangeLogToken overwrites this with the current time in milliseconds on every
		// call, so readers of that getter never see this exact string.
		repInfo.setLatestChangeLogToken("00/00/0000 00:00");
		repInfo.setPrincipalAnonymous("{sap:builtin}anonymous");
		repInfo.setPrincipalAnyone("{sap:builtin}everyone");
		repInfo.setThinClientUri(null);
		repInfo.setVendorName("SAP AG");

		repInfo.setChangesIncomplete(false);
		repInfo.setAclCapabilities(RepositoryInfoMongo.createAclCapabilities());
		repInfo.setChangesOnType(RepositoryInfoMongo.createChangesOnType());
		// The root folder id is kept as a string; getRootFolderId returns it unchanged.
		repInfo.setRootFolder(tenRepInfo.getRootFolderId().toString());
		// The config entry's id string is parsed into a BSON ObjectId, which rejects strings that
		// are not a valid 24-digit hex id with an IllegalArgumentException.
		repInfo.setRepositoryId(new ObjectId(repConfigEntryMongo.getRepositoryId()));
		repInfo.setTenant(tenantInfoMongo.getTenantId());
		repInfo.setUser(userName);
		repInfo.setCreationTime(tenRepInfo.getCreationTime());
		repInfo.setCreatingTenant(tenRepInfo.getCreatingTenant());
		repInfo.setCreatingUser(tenRepInfo.getCreatingUser());
		// The version is taken from the server constant on every build, not from stored repository
		// data.
		repInfo.setRepositoryVersion(Const.ECM_SERVER_VERSION);
		repInfo.setHashKeyInfos(repConfigEntryMongo.getHashKeyInfos());
		repInfo.setCertSubjects(repConfigEntryMongo.getCertSubjects());
		repInfo.setAccountPublic(repConfigEntryMongo.isAccountPublic());
		repInfo.setAppId((repConfigEntryMongo.getAppId()));
		repInfo.setRepositoryUniqueName(repConfigEntryMongo.getRepositoryUniqueName());
		repInfo.setAccount(repConfigEntryMongo.getAccount());
		repInfo.setAdditionalRepoOrTenantSetting(repConfigEntryMongo.getAdditionalRepoOrTenantSetting().copy());
		// A tenant-level full-text time overrides the tenant-repository values passed to the
		// constructor, and the tenant's options replace those values alongside it. Example:
		// tenant-repository time null, tenant time 5000, so the result has time 5000 and the
		// tenant's options; if the tenant's time is null, both constructor values stay.
		if (tenantInfoMongo.getFullTextIndexed() != null) {
			repInfo.setFullTextIndexed(tenantInfoMongo.getFullTextIndexed());
			repInfo.setFullTextOptions(tenantInfoMongo.getFullTextOptions());
		}

		// Both setters validate their input, so a config entry holding an empty inner index list
		// makes createInstance throw CmisInvalidArgumentException here.
		repInfo.setAdditionalIndexes(repConfigEntryMongo.getAdditionalIndexes());
		repInfo.setRemovedIndexes(repConfigEntryMongo.getRemovedIndexes());
		repInfo.setAdditionalSettings(repConfigEntryMongo.getAdditionalSettings());
		return repInfo;
	}
	
	/**
	 * Sets defaults that createInstance does not otherwise supply: ACL capabilities, change types
	 * and a null-safe content-store flag. fullTextOptions is copied into a new HashSet, or left as
	 * the empty default when null. tenantRepoSettings must be non-null because copy() is called on
	 * it.
	 */
	public RepositoryInfoMongo(Boolean useContentStore, Integer contentEncryptionLength,
			Long fullTextIndexed, Set<String> fullTextOptions,
			AdditionalTenantRepoSettings tenantRepoSettings) {
		this.setAclCapabilities(RepositoryInfoMongo.createAclCapabilities());
		this.setChangesOnType(RepositoryInfoMongo.createChangesOnType());
		if (useContentStore == null) {
			this.useContentStore = false;
		} else {
			this.useContentStore = useContentStore; 
		}
		this.contentEncryptionLength = contentEncryptionLength;
		this.fullTextIndexed = fullTextIndexed;
		if (fullTextOptions != null) {
			this.fullTextOptions = new HashSet<>(fullTextOptions);
		}
		this.additionalTenantRepoSettings = tenantRepoSettings.copy();
	}

	public void setRepositoryUniqueName(String repositoryUniqueName) {
		this.repositoryUniqueName = repositoryUniqueName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setRepositoryId(ObjectId id) {
		this.repositoryId = id;
	}

	// ----- simple getter and setter

	@Override
	public String getName() {
		return name;
	}

	public void setRepositoryName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setRepositoryDescription(String description) {
		this.description = description;
	}

	public CmisVersion getCmisVersion() {
		return cmisVersion;
	}

	/**
	 * Null is rejected so getCmisVersionSupported can never fail on a missing version.
	 */
	public void setCmisVersion(CmisVersion cmisVersion) {
		if (cmisVersion == null) {
			throw new CmisInvalidArgumentException("cmis versin is null");
		}
		this.cmisVersion = cmisVersion;
	}

	@Override
	public String getCmisVersionSupported() {
		// For the default CMIS_1_1 this yields the string "1.1".
		return getCmisVersion().value();
	}

	@Override
	public RepositoryCapabilities getCapabilities() {
		// The capabilities object is created on the first call and cached. Later changes through
		// setRepositoryId, setTenant, setAdditionalSettings or setFullTextIndexed do not reach an
		// already built instance. repositoryId must be set before the first call, or toString()
		// throws a NullPointerException.
		if (capabilities == null) {
			capabilities = new RepositoryCapabilitiesMongo(repositoryId.toString(),
					tenant, getAdditionalSettings().isEnableChangeLog(), fullTextIndexed);
		}
		return capabilities;
	}

	@Override
	public String getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolder(String rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	@Override
	public AclCapabilities getAclCapabilities() {
		return aclCapabilities;
	}

	public void setAclCapabilities(AclCapabilitiesDataMongo aclCapabilities) {
		this.aclCapabilities = aclCapabilities;
	}

	@Override
	public String getPrincipalIdAnonymous() {
		return principalAnonymous;
	}

	public void setPrincipalAnonymous(String principalAnonymous) {
		this.principalAnonymous = principalAnonymous;
	}

	@Override
	public String getPrincipalIdAnyone() {
		return principalAnyone;
	}

	public void setPrincipalAnyone(String principalAnyone) {
		this.principalAnyone = principalAnyone;
	}

	@Override
	public String getThinClientUri() {
		return thinClientUri;
	}

	public void setThinClientUri(String thinClientUri) {
		this.thinClientUri = thinClientUri;
	}

	@Override
	public Boolean getChangesIncomplete() {
		return changesIncomplete;
	}

	public void setChangesIncomplete(Boolean changesIncomplete) {
		this.changesIncomplete = changesIncomplete;
	}

	@Override
	public List<BaseTypeId> getChangesOnType() {
		return changesOnType;
	}

	public void setChangesOnType(List<BaseTypeId> changesOnType) {
		this.changesOnType = changesOnType;
	}

	@Override
	public String getLatestChangeLogToken() {
		// Each call produces a new token from the current time in milliseconds and stores it. Two
		// calls a moment apart can therefore return different values, for example "1700000000000"
		// and then "1700000000042".
		latestChangeLogToken = Long.toString(System.currentTimeMillis());
		return latestChangeLogToken;
	}

	public void setLatestChangeLogToken(String latestChangeLogToken) {
		this.latestChangeLogToken = latestChangeLogToken;
	}

	@Override
	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	@Override
	public String getProductName() {
		return PRODUCT_NAME;
	}

	@Override
	public String getProductVersion() {
		return PRODUCT_VERSION;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Repository Info ( ");
		// Only the repository id is printed; toStringList gives the full dump.
		sb.append("id=").append(repositoryId).append(" )");
		return sb.toString();
	}

	/**
	 * ACLs propagate, and both basic and repository-specific permissions are advertised. The
	 * permission mapping and definition list come from shared static sources, so every instance
	 * reports the same ACL model.
	 */
	private static AclCapabilitiesDataMongo createAclCapabilities() {
		AclCapabilitiesDataMongo aclc = new AclCapabilitiesDataMongo();
		aclc.setAclPropagation(AclPropagation.PROPAGATE);
		aclc.setPermissionMappingData(RepositoryInfoMongo.createPermissionMapping());
		aclc.setPermissionDefinitionData(RepositoryInfoMongo.createPermissionDefinitionList());
		aclc.setSupportedPermissions(SupportedPermissions.BOTH);
		return aclc;
	}

	private static Map<String, PermissionMapping> createPermissionMapping() {
		return AclEngine.getPermissionMapping();
	}

	private static List<PermissionDefinition> createPermissionDefinitionList() {
		return PermissionDefinitionDataMongo.getPermissionDefinitionList();
	}

	/**
	 * A new mutable list is built per call, so instances never share one; the change log covers
	 * documents and folders only.
	 */
	private static List<BaseTypeId> createChangesOnType() {
		ArrayList<BaseTypeId> types = new ArrayList<>();
		types.add(BaseTypeId.CMIS_DOCUMENT);
		types.add(BaseTypeId.CMIS_FOLDER);
		return types;
	}

	public String getTenant() {
		return tenant;
	}

	@Override
	public String getId() {
		// Throws a NullPointerException if called before setRepositoryId, since the ObjectId is
		// converted here without a null check.
		return repositoryId.toString();
	}

	public Integer getRepositoryVersion() {
		return repositoryVersion;
	}

	public void setRepositoryVersion(Integer repositoryVersion) {
		this.repositoryVersion = repositoryVersion;
	}

	public Integer getUpgradeToRepositoryVersion() {
		return upgradeToRepositoryVersion;
	}

	public void setUpgradeToRepositoryVersion(Integer upgradeToRepositoryVersion) {
		this.upgradeToRepositoryVersion = upgradeToRepositoryVersion;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * The virus-scanner getters delegate to the repo-or-tenant setting, so setting that object to
	 * null makes them throw.
	 */
	public String getVirusScannerProfile() {
		return this.additionalRepoOrTenantSetting.getVirusScannerProfile();
	}

	public boolean isVirusScannerEnabled() {
		return this.additionalRepoOrTenantSetting.isVirusScannerEnabled();
	}

	public Long getMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(Long markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}

	public Long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}

	public String getCreatingUser() {
		return this.creatingUser;
	}

	public void setCreatingUser(String creatingUser) {
		this.creatingUser = creatingUser;
	}

	public String getCreatingTenant() {
		return this.creatingTenant;
	}

	public void setCreatingTenant(String creatingTenant) {
		this.creatingTenant = creatingTenant;
	}

	public List<HashKeyInfo> getHashKeyInfos() {
		return this.hashKeyInfos;
	}

	public void setHashKeyInfos(List<HashKeyInfo> hashKeyInfos) {
		this.hashKeyInfos = hashKeyInfos;
	}

	public List<String> getCertSubjects() {
		return this.certSubjects;
	}

	public void setCertSubjects(List<String> certSubjects) {
		this.certSubjects = certSubjects;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getRepositoryUniqueName() {
		return this.repositoryUniqueName;
	}

	public String getAccount() {
		return this.account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Boolean getUseContentStore() {
		return useContentStore;
	}

	public boolean isAccountPublic() {
		return isAccountPublic;
	}

	public void setAccountPublic(boolean isAccountPublic) {
		this.isAccountPublic = isAccountPublic;
	}

	public void setUseContentStore(Boolean useContentStore) {
		this.useContentStore = useContentStore;
	}

	/**
	 * Builds up to four features in a fixed order: content hash, "ecmRepoInfo",
	 * "ecmSimpleDrInfos", then "ecmMultiDcInfos". The list is created only when the first feature
	 * applies, so the method returns null, not an empty list, when none apply.
	 */
	public List<ExtensionFeature> getExtensionFeatures() {
		try {
			List<ExtensionFeature> result = null;
			// The hash feature is advertised only when at least one hash profile is configured; a
			// null or empty profile list leaves it out.
			if (this.additionalSettings != null && this.additionalSettings.getHashProfiles() != null
					&& !this.additionalSettings.getHashProfiles().isEmpty()) {
				if (result == null) {
					result = new ArrayList<>();
				}
				ExtensionFeatureImpl extension = new ExtensionFeatureImpl();
				extension.setId("http://docs.oasis-open.org/ns/cmis/extension/contentstreamhash");
				extension.setCommonName("Content Stream Hash");
				extension.setVersionLabel("1.0");
				extension.setDescription("Adds the property cmis:contentStreamHash, which represents the hash of the document content.");
				result.add(extension);
			}

			// The "ecmRepoInfo" feature depends only on the runtime, not on this repository's
			// fields; its map entries are filled from whichever settings objects are non-null.
			if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
				if (result == null) {
					result = new ArrayList<>();
				}
				ExtensionFeatureImpl extension = new ExtensionFeatureImpl();
				extension.setId("ecmRepoInfo");
				Map<String, String> featureData = new HashMap<>();
				if (additionalRepoOrTenantSetting != null) {
					featureData.put("virusScanner", Boolean.toString(this.additionalRepoOrTenantSetting.isVirusScannerEnabled()));
				}
				if (additionalSettings != null) {
					// The explicit null check makes an unset change-log flag count as disabled, so
					// no duration entry is written in that case.
					if (additionalSettings.isEnableChangeLog() != null && additionalSettings.isEnableChangeLog() == true) {
						featureData.put("changeLog", "Enabled");
						// Treats the timeout as milliseconds and reports whole hours by integer
						// division by 3,600,000. For example, 7,200,000 gives "2", and 5,400,000
						// gives "1" because the half hour is dropped.
						featureData.put("changeLogDuration", Long.toString(additionalSettings.getTimeoutOrDisabledTime() / (1000 * 60 * 60)));
					} else {
						featureData.put("changeLog", "Disabled");
					}
					featureData.put("hashAlgorithms", EcmUtils.stringListToCommaSeparatedString(
					                                      this.additionalSettings.getHashProfiles()));
				}
				extension.setFeatureData(featureData);
				result.add(extension);
			}
			// Present only after setSimpleDrAllReplicated has been called; the stored flag is
			// reported as "true" or "false".
			if (this.simpleDrAllReplicated != null) {
				if (result == null) {
					result = new ArrayList<>();
				}
				ExtensionFeatureImpl extension = new ExtensionFeatureImpl();
				extension.setId("ecmSimpleDrInfos");
				Map<String, String> featureData = new HashMap<>();
				featureData.put("replicationStatus", Boolean.toString(simpleDrAllReplicated));
				extension.setFeatureData(featureData);
				result.add(extension);
			}
			// The interval start is required for this feature; the content id is added only when
			// it is also non-null.
			if (multiDcLastReplicatedIntervalStart != null) {
            	if (result == null) {
            		result = new ArrayList<>();
            	}
            	ExtensionFeatureImpl extension = new ExtensionFeatureImpl();
            	extension.setId("ecmMultiDcInfos");
            	Map<String,String> featureData = new HashMap<>();
            	featureData.put("lastReplicatedIntervalStart", Long.toString(multiDcLastReplicatedIntervalStart));
            	if (multiDcLastReplicatedContentId != null) {
                    featureData.put("lastReplicatedContentId", multiDcLastReplicatedContentId);
            	}
            	extension.setFeatureData(featureData);
            	result.add(extension);
            }
			return result;
		} catch (RuntimeException e2) {
			throw e2;
		}
	}

	public String getKeyForContentStore() {
		return keyForContentStore;
	}

	public void setKeyForContentStore(String keyForContentStore) {
		this.keyForContentStore = keyForContentStore;
	}

	public List<List<String>> getAdditionalIndexes() {
		return additionalIndexes;
	}

	/**
	 * Null becomes an empty list. Otherwise every inner list is checked first, so an input like
	 * [["a","b"],[]] throws CmisInvalidArgumentException and leaves the previous value in place. A
	 * valid list is stored by reference, not copied.
	 */
	public void setAdditionalIndexes(List<List<String>> additionalIndexes) {
		if (additionalIndexes != null) {
			for (List<String> list : additionalIndexes) {
				if (list.size() == 0) {
					throw new CmisInvalidArgumentException();
				}
			}
			this.additionalIndexes = additionalIndexes;
		} else {
			this.additionalIndexes = new ArrayList<>();
		}
	}

	public List<List<String>> getRemovedIndexes() {
		return removedIndexes;
	}

	/**
	 * Same rules as setAdditionalIndexes: null becomes empty, any empty inner list rejects the
	 * whole input, and a valid list is kept by reference.
	 */
	public void setRemovedIndexes(List<List<String>> removedIndexes) {
		if (removedIndexes != null) {
			for (List<String> list : removedIndexes) {
				if (list.size() == 0) {
					throw new CmisInvalidArgumentException();
				}
			}
			this.removedIndexes = removedIndexes;
		} else {
			this.removedIndexes = new ArrayList<>();
		}
	}

	/**
	 * Produces one human-readable line per property, with list-valued fields expanded onto
	 * indented lines. The call to getLatestChangeLogToken here also replaces the stored token with
	 * the current time. The three settings objects are dereferenced without null checks, so they
	 * must be non-null.
	 */
	public List<String> toStringList(boolean extended) {
		List<String> result = new ArrayList<>();
		result.add("Account: " + account);
		if (additionalIndexes == null || additionalIndexes.size() == 0) {
			result.add("Additional Indexes: empty");
		} else {
			result.add("Additional Indexes: ");
			for (List<String> nextIndex : additionalIndexes) {
				result.add("    Index: " + nextIndex);
			}
		}
		result.add("Application ID: " + appId);
		result.add("Cert Subjects: " + certSubjects);
		result.add("Creating Tenant: " + creatingTenant);
		result.add("Creating User: " + creatingUser);
		// Guarded because passing a null Long to the Date constructor would throw on unboxing.
		if (creationTime != null) {
			result.add("Creation Time: " + new Date(creationTime));
		}
		result.add("Description: " + description);
		if (hashKeyInfos == null || hashKeyInfos.size() == 0) {
			result.add("Hash Key Infos: empty");
		} else {
			result.add("Hash Key Infos: ");
			for (HashKeyInfo next : hashKeyInfos) {
				result.add("    " + next);
			}
		}
		result.add("Is Account Public: " + isAccountPublic);
		result.add("Latest Change Log Token: " + getLatestChangeLogToken());
		result.add("Marked For Deletion: " + markedForDeletion);
		result.add("Name: " + name);
		result.add("Principal Anonymous: " + principalAnonymous);
		result.add("Principal Anyone: " + principalAnyone);
		if (removedIndexes == null || removedIndexes.size() == 0) {
			result.add("Remove Indexes: empty");
		} else {
			result.add("Remove Indexes: ");
			for (List<String> nextIndex : removedIndexes) {
				result.add("    Index: " + nextIndex);
			}
		}
		result.add("Repository ID: " + repositoryId);
		result.add("Repository Unique Name: " + repositoryUniqueName);
		result.add("Repository Version: " + repositoryVersion);
		result.add("Root Folder ID: " + rootFolderId);
		result.add("Tenant: " + tenant);
		result.add("Thin Client Uri: " + thinClientUri);
		result.add("Use Content Store: " + useContentStore);
		result.add("Content Encryption Length: " + contentEncryptionLength);
		result.add("Full Text Indexed: " + fullTextIndexed);
		result.add("Full Text Options: " + fullTextOptions);
		result.add("User: " + user);
		result.add("Vendor Name: " + vendorName);
		result.add("Virus Scanner Enabled: " + this.additionalRepoOrTenantSetting.isVirusScannerEnabled());
		result.add("Virus Scanner Profile: " + this.additionalRepoOrTenantSetting.getVirusScannerProfile());
		result.add("Virus Scanner Allow Failure: " + this.additionalRepoOrTenantSetting.isVirusScannerAllowFailure());
		result.add("Encryption if Content Store: " + this.additionalSettings.isEnableEncryption());
		result.add("Change Log: " + this.additionalSettings.isEnableChangeLog());
		result.add("Change Log Timeout: " + this.additionalSettings.getTimeoutOrDisabledTime());
		result.add("Hash Profile: " + EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getHashProfiles()));
		result.add("Old Version Indexes: " +
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getOldVersionIndexes()));
		result.add("Versioning Strategy: " + this.additionalSettings.getVersioningStrategy());
		result.add("Max Number of Versions: " + this.additionalSettings.getMaxNumOfVersions());
		result.add("Full Text Excluded Mimes: " +
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getFullTextExcludedMimes()));
		result.add("Full Text Excluded Mimes Pattern: " +
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getFullTextExcludedMimesPattern()));
		result.add("Full Text Included Mimes: " +
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getFullTextIncludedMimes()));
		result.add("Full Text Included Mimes Pattern: " +
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalSettings.getFullTextIncludedMimesPattern()));
		result.add("Full Text Tenant Exclude Mimes Pattern: " + 
				EcmUtils.getCollectionAsCommaSeparatedString(this.additionalTenantRepoSettings.getFullTextTenantExcludedMimesPattern()));
		result.add("Remove oudated Retentions: " +
				this.additionalSettings.isRemoveOutdatedRetentions());
		// The certificate text itself is included only when extended is true; otherwise only its
		// presence is reported.
		if (this.getArchiveLinkCert() != null) {
			result.add("Archive Link Certificate: is set");
			if (extended) {
				result.add(this.getArchiveLinkCert());
			}
		} else {
			result.add("Archive Link Certificate: is not set");
		}
		if (this.getArchiveLinkProtection() != null) {
			result.add("Archive Link Protection: " + this.getArchiveLinkProtection());
		}
		return result;
	}

	public AdditionalRepositorySettings getAdditionalSettings() {
		return additionalSettings;
	}

	/**
	 * The stored value is read directly by getExtensionFeatures and toStringList, but a
	 * capabilities object that getCapabilities has already cached keeps the change-log flag it was
	 * built with.
	 */
	public void setAdditionalSettings(AdditionalRepositorySettings additionalSettings) {
		if (additionalSettings == null) {
			Tracer.createCmisRuntimeException("additional setting null", this.repositoryId.toString(), null, null, logger);
		}
		this.additionalSettings = additionalSettings;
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
	
	public String getArchiveLinkCert() {
		return this.archiveLinkCert;
	}
	
	public void setArchiveLinkCert(String cert) {
		this.archiveLinkCert = cert;
	}
	
	public String getArchiveLinkProtection() {
		return this.archiveLinkProtection;
	}
	
	public void setArchiveLinkProtection(String domRefsRule) {
		this.archiveLinkProtection = domRefsRule;
	}

	public AdditionalTenantRepoSettings getAdditionalTenantRepoSettings() {
		return additionalTenantRepoSettings;
	}

	public void setAdditionalTenantRepoSettings(
			AdditionalTenantRepoSettings additionalTenantRepoSettings) {
		this.additionalTenantRepoSettings = additionalTenantRepoSettings;
	}

	public Set<String> getFullTextOptions() {
		return fullTextOptions;
	}
	
	/**
	 * The argument is copied into a new HashSet, so later changes to the caller's set do not
	 * affect this instance; null becomes an empty set.
	 */
	public void setFullTextOptions(Set<String> fullTextOptions) {
		if (fullTextOptions == null) {
			this.fullTextOptions = new HashSet<>();
		} else {
			this.fullTextOptions = new HashSet<>(fullTextOptions);
		}
	}
	
	public boolean isVirusScannerAllowFailure() {
		return this.additionalRepoOrTenantSetting.isVirusScannerAllowFailure();
	}
	
	public AdditionalRepoOrTenantSetting getAdditionalRepoOrTenantSetting() {
		return additionalRepoOrTenantSetting;
	}

	public void setAdditionalRepoOrTenantSetting(
			AdditionalRepoOrTenantSetting additionalRepoOrTenantSetting) {
		this.additionalRepoOrTenantSetting = additionalRepoOrTenantSetting;
	}

	/**
	 * The primitive parameter is boxed into the field, so after any call the field is non-null and
	 * getExtensionFeatures always includes the "ecmSimpleDrInfos" feature.
	 */
	public void setSimpleDrAllReplicated(boolean simpleDrAllReplicated) {
		this.simpleDrAllReplicated = simpleDrAllReplicated;
	}

	/**
	 * A null argument is ignored and the earlier progress is kept; otherwise both fields are
	 * overwritten together, and the content id may be null while the interval start is not.
	 */
	public void setMultiDcReplicationProgress(ContentIdInfo lastReplicated) {
		if (lastReplicated != null) {
			multiDcLastReplicatedIntervalStart = lastReplicated.getStartTimeOfInterval();
			multiDcLastReplicatedContentId = lastReplicated.getContentId();
		}
	}
}
