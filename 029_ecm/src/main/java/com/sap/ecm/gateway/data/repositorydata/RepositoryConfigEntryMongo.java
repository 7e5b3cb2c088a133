/*
 * Holds one repository's configuration as a mutable in-memory entry: identity, account visibility,
 * repository keys kept only as salted hashes, certificate subjects, full-text defaults, added and
 * removed index definitions, and a list of per-tenant records. An entry is built either from
 * explicit parameters, which hash any given key and check full-text options, or from a
 * RepositoryInfoMongo record. Tenants are then appended by addTenants, which places each new
 * tenant in a mixed database, or by addTenantInfoForRestore, which takes database names from the
 * caller. getTenantInfoForDbName later maps a database name back to its tenant record. The public
 * string constants hold field names, some as dotted paths into the tenants array.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.api.AdditionalRepoOrTenantSetting;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.exceptions.BindingAlreadyExistsException;
import com.sap.ecm.gateway.commons.exceptions.RepoKeyNotFoundException;
import com.sap.ecm.gateway.commons.mongo.MongoDbMixedDbHelper;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.MixedDbHelper;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class RepositoryConfigEntryMongo implements RepositoryConfigEntry {
	private static Logger logger = Logger.getLogger(RepositoryConfigEntryMongo.class);
	/**
	 * Reused in SEARCH_STRING_FULL_TEXT_SEARCH to form "tenants.fullText", so renaming it changes
	 * that path as well.
	 */
	public final static String FULL_TEXT_SEARCH = "fullText";
	public final static String FULL_TEXT_OPTIONS = "fullTextOpt";

	public final static String SEARCH_STRING_REPOSITORY_ID = "repositoryId";
	public final static String SEARCH_STRING_REPOSITORY_UNIQUE_NAME = "appTriple";
	public final static String SEARCH_STRING_REPOSITORY_DISPLAY_NAME = "repositoryName";
	public final static String SEARCH_STRING_TENANT_ID = "tenants.tenantId";
	public final static String SEARCH_STRING_FULL_TEXT_SEARCH = "tenants."+FULL_TEXT_SEARCH;
	public final static String SEARCH_STRING_REPOSITORY_HASH_KEY_INFO = "repHashKeyInfos";
	public final static String SEARCH_STRING_REPOSITORY_HASH_KEY_ID = "repHashKeyId";
	public final static String SEARCH_STRING_SALT = "salt";
	public final static String SEARCH_STRING_APP_ID = "appId";
	public final static String SEARCH_STRING_REPOSITORY_CERT_SUBJECT_INFOS = "repCertSubjectInfos";
	public final static String SEARCH_STRING_REPOSITORY_CERT_SUBJECT = "repCertSubjects";
	public final static String SEARCH_STRING_ACCOUNT = "account";
	public final static String SEARCH_STRING_TENANTS_SEPARATED = "tenantsSep";

	private String repositoryId;
	private String repositoryUniqueName;
	private String repositoryDisplayName;
	private String description;
	private String appId;
	private String account;
	private boolean isAccountPublic = false;
	private boolean isFullTextSearchEnabled = false;
	private Set<String> fullTextOptions = new HashSet<String>();
	private ContentStorageTypeRestriction contentStorageTypeRestriction = ContentStorageTypeRestriction.NONE;
	private AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
	private AdditionalRepoOrTenantSetting additionalRepoOrTenantSetting = new AdditionalRepoOrTenantSetting();
	/**
	 * Null when no key is configured; getVisibility and isKeySecured treat null and empty alike.
	 */
	private List<HashKeyInfo> hashKeyInfos;
	/**
	 * setCertSubjects turns an empty list into null, so a non-null value set through it has at
	 * least one subject.
	 */
	private List<String> certSubjects;
	/**
	 * Each index is a non-empty list of property names; addIndex and removeIndex move an index
	 * between this list and removedIndexes so it is never added to both.
	 */
	private List<List<String>> additionalIndexes = new ArrayList<List<String>>();
	private List<List<String>> removedIndexes = new ArrayList<List<String>>();
	/**
	 * One record per tenant id, since addTenants skips ids already present; the Mongo-specific
	 * methods cast entries to TenantInfoMongo.
	 */
	private List<TenantInfo> tenants = new ArrayList<TenantInfo>();
	boolean isTenantsSeparated = false;

	public RepositoryConfigEntryMongo() {

	}

	/**
	 * Full-text options are accepted only when enableFullText is TRUE, and null counts as
	 * disabled, so non-empty options with null or FALSE throw CmisInvalidArgumentException. Null
	 * virus scanner arguments leave the defaults of additionalRepoOrTenantSetting untouched.
	 */
	public RepositoryConfigEntryMongo(String account, String repositoryId, String repositoryUniqueName, String repositoryDisplayName,
			String description, String appId, RepoKeyAndId repoKeyAndId, String certSubject, boolean isAccountPublic, Boolean enableVirusScanner,
			String virusScannerProfile, ContentStorageTypeRestriction contentStorageTypeRestriction, Boolean enableFullText, Set<String> fullTextOptions, AdditionalRepositorySettings additionalSettings) {
		this.account = account;
		this.repositoryId = repositoryId;
		this.repositoryUniqueName = repositoryUniqueName;
		this.repositoryDisplayName = repositoryDisplayName;
		this.description = description;
		this.appId = appId;
		this.isAccountPublic = isAccountPublic;
		// Assigned as given, so a null argument replaces the NONE default, unlike
		// additionalSettings which keeps its default when null.
		this.contentStorageTypeRestriction = contentStorageTypeRestriction;
		if (additionalSettings != null) {
			this.additionalSettings = additionalSettings;
		}
		if (repoKeyAndId != null) {
			try {
				// The key itself is not stored: a new salt is generated for it and only the hash
				// of key and salt is kept, together with the key id, in a one-element list.
				byte[] salt = HashKeyInfo.generateSalt();
				byte[] hashKey = HashKeyInfo.generateHashKey(repoKeyAndId.getRepoKey(), salt);
				HashKeyInfo hashKeyInfo = new HashKeyInfo(hashKey, salt, repoKeyAndId.getId());
				hashKeyInfos = new ArrayList<HashKeyInfo>();
				hashKeyInfos.add(hashKeyInfo);
			} catch (NoSuchAlgorithmException e) {
				// The checked hashing exception is turned into a runtime CMIS exception carrying
				// the repository id.
				throw Tracer.createCmisRuntimeException("error", repositoryId, null, e, logger);
			}
		} else if (additionalSettings != null && additionalSettings.getHashKeyInfos() != null) {
			// Without a key argument the list held by additionalSettings is used as is, so both
			// objects share it.
			hashKeyInfos = additionalSettings.getHashKeyInfos();
		}
		if (certSubject != null) {
			certSubjects = new ArrayList<String>();
			certSubjects.add(certSubject);
		}
		if(enableVirusScanner!=null){
			getAdditionalRepoOrTenantSetting().setVirusScannerEnabled(enableVirusScanner);
		}
		if(virusScannerProfile!=null){
			getAdditionalRepoOrTenantSetting().setVirusScannerProfile(virusScannerProfile);
		}
		if(Boolean.TRUE.equals(enableFullText)){
			setFullTextSearchEnabled(true);
			if(fullTextOptions!=null){
				this.fullTextOptions = fullTextOptions;
			}
		}
		else{
			if(fullTextOptions!=null && !fullTextOptions.isEmpty()){
				throw new CmisInvalidArgumentException("no full text search but full text options defined");
			}
		}
	}
	
	/**
	 * Builds an entry from a stored repository record. Full text counts as enabled when
	 * getFullTextIndexed is non-null, whatever its value. Options are copied into a new set and
	 * the tenant setting is copied, while hash key infos, cert subjects, indexes and
	 * additionalSettings are shared by reference. No tenants are taken from the record, so the
	 * tenant list starts empty.
	 */
	public RepositoryConfigEntryMongo(RepositoryInfoMongo repInfo){
		this.repositoryId = repInfo.getId();
		this.repositoryUniqueName = repInfo.getRepositoryUniqueName();
		this.repositoryDisplayName = repInfo.getName();
		this.description = repInfo.getDescription();
		this.appId = repInfo.getAppId();
		this.account = repInfo.getAccount();
		this.isAccountPublic = repInfo.isAccountPublic();
		this.hashKeyInfos = repInfo.getHashKeyInfos();
		this.certSubjects = repInfo.getCertSubjects();
		this.isAccountPublic = repInfo.isAccountPublic();
		this.additionalRepoOrTenantSetting = repInfo.getAdditionalRepoOrTenantSetting().copy();
		if(repInfo.getFullTextIndexed()!=null){
			this.isFullTextSearchEnabled = true;
		}
		if(repInfo.getFullTextOptions()!=null){
			this.fullTextOptions = new HashSet<String>(repInfo.getFullTextOptions());
		}
		this.additionalIndexes = repInfo.getAdditionalIndexes();
		this.removedIndexes = repInfo.getRemovedIndexes();
		this.additionalSettings = repInfo.getAdditionalSettings();
	}

	/**
	 * 
	 * @param newTenants
	 * @return new tenants
	 */
	public Set<String> addTenants(Set<String> newTenants, Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions, EcmContext context) {
		TenantApiHelper.checkTenants(repositoryId, newTenants, context);
		// Holds only ids not yet present; an id already present is skipped without updating its
		// record. Example: with tenants {a} and newTenants {a, b}, only b is appended and {b} is
		// returned.
		Set<String> tenantsAdded = new HashSet<String>();
		for (String tenant : newTenants) {
			boolean found = false;
			for (TenantInfo existingTenant : tenants) {
				if (tenant.equals(existingTenant.getTenantId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				tenantsAdded.add(tenant);
				Long fullTextIndexed = null;
				// Repository enabled with isFullTextIndexed null or TRUE gives an indexed tenant,
				// enabled with FALSE does not; repository disabled indexes the tenant only for
				// TRUE. The global check then throws, and tenants appended earlier in this loop
				// stay in the list.
				if((isFullTextSearchEnabled && !Boolean.FALSE.equals(isFullTextIndexed)) || Boolean.TRUE.equals(isFullTextIndexed)){
					//full text search enabled and tenant not disabled or tenant enabled
					if(!PersistenceUtils.isFullTextSearchEnabled()){
						throw new CmisInvalidArgumentException("full text search not enabled");
					}
					// The current time in milliseconds marks when indexing was switched on; it
					// stays null for a tenant without indexing.
					fullTextIndexed = System.currentTimeMillis();
					// Only indexed tenants fall back to the repository's option set; a tenant
					// without indexing receives the caller's options as passed, possibly null.
					if(fullTextOptions == null){
						fullTextOptions = this.fullTextOptions;
					}
				}
				// Creating tenant and user come from the context, not from the tenant being added.
				TenantInfoMongo tenantInfo = new TenantInfoMongo(context.getTenant(), context.getUsername(), System.currentTimeMillis(), contentEncryptionKeyLength, fullTextIndexed, fullTextOptions);
				// The repository id doubles as the tenant's root folder id, so it must be a valid
				// ObjectId hex string or the ObjectId constructor throws.
				tenantInfo.setRootFolderId(new ObjectId(repositoryId));
				tenantInfo.setTenantId(tenant);
				// The database with the fewest collections is looked up anew for each tenant
				// inside the loop.
				String mixedDbName = MongoDbMixedDbHelper.getMixedDbNameWithFewestCollections(context);
				tenantInfo.setDataBaseName(mixedDbName, repositoryId, context);
				tenants.add(tenantInfo);
			}
		}
		return tenantsAdded;
	}

	/**
	 * Removes at most the first record per id and ignores ids that are not present; removal goes
	 * through the iterator so the list can be changed while it is walked.
	 */
	public void removeTenants(Set<String> tenantsToRemove) {
		for (String tenant : tenantsToRemove) {
			for (Iterator<TenantInfo> iterator = tenants.iterator(); iterator.hasNext();) {
				TenantInfo next = iterator.next();
				if (next.getTenantId().equals(tenant)) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * Linear search; returns null when the tenant has no record, and tenant itself must not be
	 * null because equals is called on it.
	 */
	public TenantInfoMongo getTenantRepositoryInfo(String tenant) {
		for (TenantInfo existingTenant : tenants) {
			if (tenant.equals(existingTenant.getTenantId())) {
				return (TenantInfoMongo) existingTenant;
			}
		}
		return null;
	}

	@Override
	public Set<String> getTenants() {
		// A fresh set, so changing it does not change the entry's tenants.
		Set<String> result = new HashSet<String>();
		for (TenantInfo entry : tenants) {
			result.add(entry.getTenantId());
		}
		return result;
	}

	@Override
	public String getRepositoryId() {
		return repositoryId;
	}

	@Override
	public String getRepositoryName() {
		return repositoryDisplayName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryDisplayName = repositoryName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTenantInfos(List<TenantInfo> tenants) {
		// Null is replaced by an empty list so the other methods can iterate without a null check;
		// a non-null list is stored by reference.
		if (tenants == null) {
			tenants = new ArrayList<TenantInfo>();
		}
		this.tenants = tenants;
	}

	@Override
	public List<TenantInfo> getTenantInfos() {
		// Returns the live list, so changes by the caller change this entry.
		return tenants;
	}

	@Override
	public String getRepositoryUniqueName() {
		return repositoryUniqueName;
	}

	public void setRepositoryUniqueName(String repositoryUniqueName) {
		this.repositoryUniqueName = repositoryUniqueName;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<HashKeyInfo> getHashKeyInfos() {
		return hashKeyInfos;
	}

	public void setHashKeyInfos(List<HashKeyInfo> hashKeyInfos) {
		this.hashKeyInfos = hashKeyInfos;
	}

	public List<String> getCertSubjects() {
		return certSubjects;
	}

	public void setCertSubjects(List<String> certSubjects) {
		if (certSubjects == null || certSubjects.size() == 0) {
			this.certSubjects = null;
		} else {
			this.certSubjects = certSubjects;
		}
	}

	/**
	 * Replaces any record for the backed-up tenant with one rebuilt from the record, using the
	 * database names and collection uuid from the caller instead of choosing a mixed database.
	 * Removing first keeps one record per tenant id.
	 */
	public void addTenantInfoForRestore(RepositoryInfoMongo repInfo, String metaDataDbName, String uuidForCollection, String contentDbName) {
		HashSet<String> tenantsToRemove = new HashSet<String>();
		tenantsToRemove.add(repInfo.getTenant());
		removeTenants(tenantsToRemove);
		
		TenantInfoMongo tenantInfo = new TenantInfoMongo(repInfo.getCreatingTenant(),
				repInfo.getCreatingUser(),
				repInfo.getCreationTime(),
				repInfo.getContentEncryptionLength(),
				repInfo.getFullTextIndexed(),
				repInfo.getFullTextOptions());
		// The root folder id comes from the record, whereas addTenants uses the repository id.
		tenantInfo.setRootFolderId(new ObjectId(repInfo.getRootFolderId()));
		tenantInfo.setTenantId(repInfo.getTenant());
		tenantInfo.setMetaDataDbName(metaDataDbName);
		tenantInfo.setCollectionUuid(uuidForCollection);
		tenantInfo.setContentDbName(contentDbName);
		tenantInfo.setAdditionalTenantRepoSettings(repInfo.getAdditionalTenantRepoSettings().copy());
		tenantInfo.setContentEncryptionLength(repInfo.getContentEncryptionLength());
		tenants.add(tenantInfo);
	}

	/**
	 * Key protection takes precedence over certificates, which take precedence over account
	 * public; for example an entry with both a hash key and a cert subject returns "protected".
	 */
	public String getVisibility() {
		// key secured?
		if (hashKeyInfos != null && hashKeyInfos.size() > 0) {
			return "protected";
		}
		// certificate secured?
		if (certSubjects != null && certSubjects.size() > 0) {
			return "certprotected";
		}
		// account public?
		if (isAccountPublic) {
			return "accountpublic";
		}
		// else
		return "public";
	}

	/**
	 * addRemoveKeys null replaces all keys, TRUE appends and FALSE removes. With a null or empty
	 * key list, null clears all keys while TRUE or FALSE leaves them unchanged. Each appended key
	 * gets its own salt as in the constructor.
	 */
	public void setRepKeys(List<RepoKeyAndId> repoKeyAndIds, Boolean addRemoveKeys) {
		if (repoKeyAndIds == null || repoKeyAndIds.size() == 0) {
			if (addRemoveKeys == null) {
				hashKeyInfos = null;
			}
		} else {
			// A new list is started when none exists yet or when all keys are being replaced.
			if (hashKeyInfos == null || addRemoveKeys == null) {
				hashKeyInfos = new ArrayList<HashKeyInfo>();
			}
			try {
				if (Boolean.FALSE.equals(addRemoveKeys)) {
					for (RepoKeyAndId r : repoKeyAndIds) {
						// A null result means no stored key matched, which throws
						// RepoKeyNotFoundException; keys removed earlier in the loop stay removed.
						HashKeyInfo removed = HashKeyInfo.removeKey(r, hashKeyInfos);
						if (removed != null) {
							continue;
						}
						throw new RepoKeyNotFoundException("repo key " + r + " was not set");
					}
				} else {
					for (RepoKeyAndId r : repoKeyAndIds) {
						byte[] salt;
						salt = HashKeyInfo.generateSalt();
						byte[] hashKey = HashKeyInfo.generateHashKey(r.getRepoKey(), salt);
						HashKeyInfo hashKeyInfo = new HashKeyInfo(hashKey, salt, r.getId());
						hashKeyInfos.add(hashKeyInfo);
					}
				}
			} catch (NoSuchAlgorithmException e) {
				throw Tracer.createCmisRuntimeException("error", null, null, e, logger);
			}
		}
		// Runs on the final list after it was changed, so a duplicate throws with the change
		// already applied. Entries whose id is null are never reported. Example: appending id "k1"
		// while "k1" is stored throws BindingAlreadyExistsException.
		if (hashKeyInfos != null) {
			for (int i = 0; i < hashKeyInfos.size(); i++) {
				String id1 = hashKeyInfos.get(i).getId();
				if (id1 != null) {
					for (int j = i + 1; j < hashKeyInfos.size(); j++) {
						String id2 = hashKeyInfos.get(j).getId();
						if (id1.equals(id2)) {
							throw new BindingAlreadyExistsException("duplicate of key id: " + id1);
						}
					}
				}
			}
		}
	}

	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public boolean isAccountPublic() {
		return isAccountPublic;
	}

	public void setAccountPublic(boolean isAccountPublic) {
		this.isAccountPublic = isAccountPublic;
	}

	@Override
	public boolean isKeySecured() {
		if (hashKeyInfos != null && !hashKeyInfos.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isCertificateSecured() {
		if (certSubjects != null && !certSubjects.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * checkDbName runs before the tenants are searched. A metadata match on a "db_" name returns
	 * the tenant only if it has no collection uuid and throws otherwise; a match on a mixed-db
	 * name needs the same collection uuid. A tenant whose metadata database name matches is never
	 * compared by content database name; content database matches ignore the uuid.
	 */
	public TenantInfoMongo getTenantInfoForDbName(String dbName, String uuidForCollections) {
		MixedDbHelper.checkDbName(dbName, uuidForCollections);
		if (tenants == null) {
			return null;
		}
		for (TenantInfo nextTenant : tenants) {
			if (nextTenant.getMetaDataDbName().equals(dbName)) {
				if (dbName.startsWith("db_")) {
					if(nextTenant.getCollectionUuid()==null){
						return (TenantInfoMongo) nextTenant;
					}
					else{
						throw Tracer.createCmisRuntimeException("uuids not null", null, null, null, logger);
					}
				}
				else if(dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())){
					if(uuidForCollections.equals(nextTenant.getCollectionUuid())){
						return (TenantInfoMongo) nextTenant;
					}
				}
				//tenant with meta data in this db but not with this collection uuid
				continue;
			}
	
			if (nextTenant.getContentDbName().equals(dbName)) {
				return (TenantInfoMongo) nextTenant;
			}
		}
		return null;
	}

	@Override
	public boolean isVirusScannerEnabled() {
		// Reads the repository-level setting only, not any tenant's setting.
		return additionalRepoOrTenantSetting.isVirusScannerEnabled();
	}

	/**
	 * Maps each entry's repository id to its tenant id set; the input map's keys are not used, and
	 * two entries with the same repository id leave only the later one in iteration order.
	 */
	public static HashMap<String, Set<String>> extractRepositoryTenantsMap(
			HashMap<String, RepositoryConfigEntryMongo> configEntryMap,
			EcmContext context) {
		HashMap<String, Set<String>> result = new HashMap<String, Set<String>>();
		for (RepositoryConfigEntry repositoryConfigEntry : configEntryMap.values()) {
			result.put(repositoryConfigEntry.getRepositoryId(), repositoryConfigEntry.getTenants());
		}
		return result;
	}

	public ContentStorageTypeRestriction getContentStorageTypeRestriction() {
		return contentStorageTypeRestriction;
	}

	@Override
	public String getContentStorageTypeRestrictionString() {
		return contentStorageTypeRestriction.toString();
	}

	public void setContentStorageTypeRestriction(ContentStorageTypeRestriction contentStorageTypeRestriction) {
		this.contentStorageTypeRestriction = contentStorageTypeRestriction;
	}
	
	public List<List<String>> getAdditionalIndexes() {
		return additionalIndexes;
	}

	/**
	 * Every index must name at least one property or CmisInvalidArgumentException is thrown before
	 * anything is stored; null resets to an empty list, and a valid list is stored by reference.
	 */
	public void setAdditionalIndexes(List<List<String>> additionalIndexes) {
		if (additionalIndexes != null) {
			for (List<String> next : additionalIndexes) {
				if (next.size() == 0) {
					throw new CmisInvalidArgumentException();
				}
			}
			this.additionalIndexes = additionalIndexes;
		} else {
			this.additionalIndexes = new ArrayList<List<String>>();
		}
	}

	public List<List<String>> getRemovedIndexes() {
		return removedIndexes;
	}

	/**
	 * Same rules as setAdditionalIndexes, applied to removed indexes.
	 */
	public void setRemovedIndexes(List<List<String>> removedIndexes) {
		if (removedIndexes != null) {
			for (List<String> next : removedIndexes) {
				if (next.size() == 0) {
					throw new CmisInvalidArgumentException();
				}
			}
			this.removedIndexes = removedIndexes;
		} else {
			this.removedIndexes = new ArrayList<List<String>>();
		}
	}

	/**
	 * Null or empty input is ignored here, whereas removeIndex throws. Matching uses List
	 * equality, so order counts: ["a","b"] and ["b","a"] are different indexes.
	 */
	public void addIndex(List<String> properties) {
		if (properties == null || properties.size() == 0) {
			return;
		}
		if (removedIndexes.contains(properties)) {
			removedIndexes.remove(properties);
		}
		if (!additionalIndexes.contains(properties)) {
			additionalIndexes.add(properties);
		}
	}
	
	/**
	 * Mirror of addIndex: the index leaves additionalIndexes and is recorded once in
	 * removedIndexes.
	 */
	public void removeIndex(List<String> properties){
		if (properties == null || properties.size() == 0) {
			throw new CmisInvalidArgumentException("properties for index are null");
		}
		if (additionalIndexes.contains(properties)) {
			additionalIndexes.remove(properties);
		}
		if(!removedIndexes.contains(properties)){
			removedIndexes.add(properties);
		}
	}

	@Override
	public AdditionalRepositorySettings getAdditionalSettings() {
		return additionalSettings;
	}
	
	public boolean isTenantsSeparated() {
		return isTenantsSeparated;
	}

	public void setTenantsSeparated(boolean isTenantsSeparated) {
		this.isTenantsSeparated = isTenantsSeparated;
	}

	public boolean isFullTextSearchEnabled() {
		return isFullTextSearchEnabled;
	}

	public void setFullTextSearchEnabled(boolean isFullTextSearchEnabled) {
		this.isFullTextSearchEnabled = isFullTextSearchEnabled;
	}

	public Set<String> getFullTextOptions() {
		return fullTextOptions;
	}

	/**
	 * Stores a copy, so later changes to the caller's set do not reach this entry; null becomes an
	 * empty set.
	 */
	public void setFullTextOptions(Set<String> fullTextOptions) {
		if(fullTextOptions==null){
			this.fullTextOptions = new HashSet<String>();
		}
		else{
			this.fullTextOptions = new HashSet<String>(fullTextOptions);
		}
	}

	public AdditionalRepoOrTenantSetting getAdditionalRepoOrTenantSetting() {
		return additionalRepoOrTenantSetting;
	}

	public void setAdditionalRepoOrTenantSetting(
			AdditionalRepoOrTenantSetting additionalRepoOrTenantSetting) {
		this.additionalRepoOrTenantSetting = additionalRepoOrTenantSetting;
	}
}
