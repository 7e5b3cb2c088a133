/*
 * Converts a repository's settings between the in-memory RepositoryInfoMongo and the MongoDB
 * document that stores them. Inserts and updates go through toDbObject and then MongoDbHelper,
 * keyed by the repository id and the tenant's metadata database and collection. Reads fetch one
 * document, run it through DboUpgrader, and rebuild the object field by field with
 * fromDBObjectToRepositoryInfo. The writer omits many keys when their value is null, empty or a
 * default, so the reader must treat a missing key as "keep the default". The key constants below
 * are the only contract between the two directions.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.api.AdditionalTenantRepoSettings;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.bson.types.ObjectId;

public class MongoDbRepositoryInfoHelper {
  private static final String UPGRADE = "upgrade";

  /**
   * Tenant-level excluded-MIME patterns use their own key, separate from the repository-level
   * FtExMimePat, and are carried in AdditionalTenantRepoSettings rather than in the additional
   * settings.
   */
  private static final String FULL_TEXT_TENANT_EXCLUDED_MIMES_PATTERN = "FtTenExMimePat";
  private static final String ARCHIVE_LINK_PROTECTION = "archiveLinkProt";
  private static final String ARCHIVE_LINK_CERT = "archiveLinkCert";
  
  /**
   * Field names in the stored repository-info document. toDbObject and
   * fromDBObjectToRepositoryInfo must use the same key for each value. Renaming a constant changes
   * the stored format, and existing documents would then read back with that value missing.
   */
  private static final String CHANGE_LOG_TIMEOUT = "changeLogTimeout";
  private static final String CHANGE_LOG = "changeLog";
  private static final String HASH_PROFILE = "hashProfile";
  private static final String OLD_VERSION_INDEXES = "oldVersionIndexes";
  private static final String VERSIONING_STRATEGY = "versStrat";
  private static final String MAX_NUMBER_OF_VERSIONS = "maxNumOfVers";
  private static final String FULL_TEXT_EXCLUDED_MIMES = "FtExMime";
  private static final String FULL_TEXT_EXCLUDED_MIMES_PATTERN = "FtExMimePat";
  private static final String FULL_TEXT_INCLUDED_MIMES = "FtInMime";
  private static final String FULL_TEXT_INCLUDED_MIMES_PATTERN = "FtInMimePat";
  private static final String ENCRYPTION = "encryption";
  private static final String REMOVED_INDEXES = "remIndexes";
  private static final String ADDITIONAL_INDEXES = "addIndexes";
  private static final String ACCOUNT_PUBLIC = "accountPublic";
  private static final String CREATION_TIME = "creationTime";
  private static final String CREATING_USER = "creatingUser";
  private static final String CREATING_TENANT = "creatingTenant";
  private static final String MARKED_FOR_DELETION = "markedForDeletion";
  private static final String VIRUS_SCANNER_ENABLED = "virusScannerEnabled";
  private static final String VIRUS_SCANNER_ALLOW_FAILURE = "virusScannerAllowFailure";
  private static final String VIRUS_SCANNER_PROFILE = "virusScannerProfile";
  private static final String USER = "user";
  private static final String TENANT = "tenant";
  private static final String VENDOR_NAME = "vendorName";
  private static final String CHANGES_ON_TYPE = "changesOnType";
  private static final String CHANGES_INCOMPLETE = "changesIncomplete";
  private static final String THIN_CLIENT_URI = "thinClientUri";
  private static final String PRINCIPAL_ANYONE = "principalAnyone";
  private static final String PRINCIPAL_ANONYMOUS = "principalAnonymous";
  private static final String ROOT_FOLDER_ID = "rootFolderId";
  private static final String DESCRIPTION = "description";
  private static final String REPOSITORY_NAME = "name";
  private static final String USE_CONTENT_STORE = "useContentStore";
  private static final String KEY_FOR_CONTENT_STORE = "keyForContent";

  /**
   * Builds the full document from repInfo and hands it to MongoDbHelper together with the
   * repository id and the tenant's metadata database name and collection UUID. Those values
   * identify where the write lands, so tenantInfo must belong to the repository being stored.
   */
  public static void syncInsertRepositoryInfoObject(TenantInfoMongo tenantInfo,
      RepositoryInfoMongo repInfo, DBCollection coll, EcmContext context) {
    DBObject dbo = toDbObject(repInfo);
    MongoDbHelper.syncInsertDbObject(repInfo.getId(), tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), dbo, coll, context);
  }

  /**
   * Rebuilds a RepositoryInfoMongo from a stored document. Each key is read with the exact Java
   * type the writer put there, such as Long for fullText and creationTime or Integer for
   * repositoryVersion, so a stored value of another type fails the cast with ClassCastException.
   * Keys the writer skipped are either left unset or given an explicit default, as with
   * accountPublic.
   */
  private static RepositoryInfoMongo fromDBObjectToRepositoryInfo(DBObject dbo) {
    // The upgrader runs before any field is read, so all the lookups below see the upgraded
    // document, not the raw stored one.
    dbo = DboUpgrader.upgradeRepositoryInfo(dbo);

    Boolean useContentStore = (Boolean) dbo.get(USE_CONTENT_STORE);
    Integer contentEncryptionLength = (Integer) dbo.get("contentEncryptionLength");
    Long fullTextIndexed = (Long) dbo.get("fullText");

    // fullTextOpt is written from a Set, but BSON arrays come back as lists. The copy into a
    // HashSet restores set semantics and drops any duplicates. An absent key stays null rather
    // than becoming an empty set.
    Collection<String> fullTextOptionsColl = (Collection<String>) dbo
        .get("fullTextOpt");
    Set<String> fullTextOptions = null;
    if (fullTextOptionsColl != null) {
      fullTextOptions = new HashSet<>(fullTextOptionsColl);
    }

    // The tenant-level settings are built first because the RepositoryInfoMongo constructor takes
    // them together with the content-store and full-text values.
    AdditionalTenantRepoSettings additionalTenantRepoSettings = fromDBObjectToAdditionalTenantRepoSettings(dbo);
    RepositoryInfoMongo result = new RepositoryInfoMongo(useContentStore, contentEncryptionLength,
        fullTextIndexed, fullTextOptions, additionalTenantRepoSettings);

    // The writer stores _id as an ObjectId built from repInfo.getId(), so the cast here matches
    // documents written by this class.
    result.setRepositoryId((ObjectId) dbo.get("_id"));
    result.setRepositoryVersion((Integer) dbo.get("repositoryVersion"));
    result.setUpgradeToRepositoryVersion((Integer) dbo.get("upgradeToRepositoryVersion"));
    result.setRepositoryName((String) dbo.get(REPOSITORY_NAME));
    result.setRepositoryDescription((String) dbo.get(DESCRIPTION));
    result.setRootFolder((String) dbo.get(ROOT_FOLDER_ID));
    result.setPrincipalAnonymous((String) dbo.get(PRINCIPAL_ANONYMOUS));
    result.setPrincipalAnyone((String) dbo.get(PRINCIPAL_ANYONE));
    result.setThinClientUri((String) dbo.get(THIN_CLIENT_URI));
    result.setChangesIncomplete((Boolean) dbo.get(CHANGES_INCOMPLETE));

    // Type names are stored as their CMIS string values and mapped back with BaseTypeId.fromValue.
    // For example, ["cmis:document"] becomes a list holding CMIS_DOCUMENT. An empty or missing
    // list leaves changesOnType unset.
    List<String> values = (List<String>) dbo.get(CHANGES_ON_TYPE);
    if (values != null && values.size() > 0) {
      ArrayList<BaseTypeId> changesOnType = new ArrayList<>();
      for (String value : values) {
        changesOnType.add(BaseTypeId.fromValue(value));
      }
      result.setChangesOnType(changesOnType);
    }
    // Each certificate subject is stored as a one-field subdocument under repCertSubjects. This
    // loop unwraps them back into a flat list of strings, in stored order.
    List<DBObject> certSubjectDbos = (List<DBObject>) dbo.get("repCertSubjectInfos");
    if (certSubjectDbos != null && certSubjectDbos.size() > 0) {
      List<String> certSubjectInfos = new ArrayList<>();
      for (DBObject certSubjectDbo : certSubjectDbos) {
        String certSubjectInfo = (String) certSubjectDbo.get("repCertSubjects");
        certSubjectInfos.add(certSubjectInfo);
      }
      result.setCertSubjects(certSubjectInfos);
    }
    result.setVendorName((String) dbo.get(VENDOR_NAME));
    result.setTenant((String) dbo.get(TENANT));
    Object user = dbo.get(USER);
    if (user != null) {
      result.setUser((String) user);
    }
    String virusScannerProfile = (String) dbo.get(VIRUS_SCANNER_PROFILE);
    // A blank or whitespace-only profile is ignored, so the setting keeps whatever value the new
    // object started with. The writer always puts this key, even when it is null.
    if (virusScannerProfile != null && !virusScannerProfile.trim().isEmpty()) {
      result.getAdditionalRepoOrTenantSetting().setVirusScannerProfile(virusScannerProfile);
    }
    // The virus-scanner flags are applied only when present. The writer stores allowFailure only
    // when it is true, so its absence keeps the object's default.
    Object virusScannerEnabled = dbo.get(VIRUS_SCANNER_ENABLED);
    if (virusScannerEnabled != null) {
      result.getAdditionalRepoOrTenantSetting()
          .setVirusScannerEnabled((Boolean) virusScannerEnabled);
    }
    Object virusScannerAllowFailure = dbo.get(VIRUS_SCANNER_ALLOW_FAILURE);
    if (virusScannerAllowFailure != null) {
      result.getAdditionalRepoOrTenantSetting()
          .setVirusScannerAllowFailure((Boolean) virusScannerAllowFailure);
    }
    Object markedForDeletion = dbo.get(MARKED_FOR_DELETION);
    if (markedForDeletion != null) {
      result.setMarkedForDeletion((Long) markedForDeletion);
    }
    Object creatingTenant = dbo.get(CREATING_TENANT);
    if (creatingTenant != null) {
      result.setCreatingTenant((String) creatingTenant);
    }
    Object creatingUser = dbo.get(CREATING_USER);
    if (creatingUser != null) {
      result.setCreatingUser((String) creatingUser);
    }
    Object creationTime = dbo.get(CREATION_TIME);
    if (creationTime != null) {
      result.setCreationTime((Long) creationTime);
    }
    // The outer key and each subdocument's hash-key field share the name repHashKeyInfos. The key
    // bytes, salt and optional id are read back per entry. If repHashKeyId is absent, the
    // HashKeyInfo is built with a null id.
    List<DBObject> hashKeyInfoDbos = (List<DBObject>) dbo.get("repHashKeyInfos");
    if (hashKeyInfoDbos != null && hashKeyInfoDbos.size() > 0) {
      List<HashKeyInfo> hashKeyInfos = new ArrayList<>();
      for (DBObject hashKeyDbo : hashKeyInfoDbos) {
        byte[] hashKey = (byte[]) hashKeyDbo.get("repHashKeyInfos");
        byte[] salt = (byte[]) hashKeyDbo.get("salt");
        String hashKeyId = (String) hashKeyDbo.get("repHashKeyId");
        HashKeyInfo hashKeyInfo = new HashKeyInfo(hashKey, salt, hashKeyId);
        hashKeyInfos.add(hashKeyInfo);
      }
      result.setHashKeyInfos(hashKeyInfos);
    }
    // accountPublic is written only when true, so a missing key or an explicit false both yield
    // false here.
    Boolean isAccountPublic = (Boolean) dbo.get(ACCOUNT_PUBLIC);
    if (isAccountPublic != null && isAccountPublic) {
      result.setAccountPublic(true);
    } else {
      result.setAccountPublic(false);
    }
    result.setRepositoryUniqueName((String) dbo.get("appTriple"));
    result.setAccount((String) dbo.get("account"));
    result.setAppId((String) dbo.get("appId"));
    result.setKeyForContentStore((String) dbo.get(KEY_FOR_CONTENT_STORE));
    
    Object archiveLinkCert = dbo.get(ARCHIVE_LINK_CERT);
    if (archiveLinkCert != null) {
      result.setArchiveLinkCert((String) archiveLinkCert);
    }
    
    Object archiveLinkProtection = dbo.get(ARCHIVE_LINK_PROTECTION);
    if (archiveLinkProtection != null) {
      result.setArchiveLinkProtection((String) archiveLinkProtection);
    }

    // Index definitions are stored as a flat list of encoded strings and turned back into a list
    // of lists by EcmUtils.decode. This must mirror EcmUtils.encode in toDbObject, or the stored
    // indexes read back differently.
    List<String> encodedAdded = (List<String>) dbo.get(ADDITIONAL_INDEXES);
    if (encodedAdded != null && encodedAdded.size() > 0) {
      List<List<String>> decoded = EcmUtils.decode(encodedAdded);
      result.setAdditionalIndexes(decoded);
    }

    List<String> encodedRemoved = (List<String>) dbo.get(REMOVED_INDEXES);
    if (encodedRemoved != null && encodedRemoved.size() > 0) {
      List<List<String>> decoded = EcmUtils.decode(encodedRemoved);
      result.setRemovedIndexes(decoded);
    }

    // Encryption is stored only when it is disabled. Only an explicit false changes the setting; a
    // missing key leaves the object's default untouched.
    Boolean encryption = (Boolean) dbo.get(ENCRYPTION);
    if (Boolean.FALSE.equals(encryption)) {
      result.getAdditionalSettings().setEnableEncryption(false);
    }

    // The change-log timeout is unboxed from a Long whenever changeLog is present. toDbObject
    // always writes both keys together; a document with changeLog but no timeout would throw a
    // NullPointerException here.
    Boolean changeLog = (Boolean) dbo.get(CHANGE_LOG);
    if (changeLog != null) {
      long timeOutDuration = (Long) dbo.get(CHANGE_LOG_TIMEOUT);
      result.getAdditionalSettings().enableChangeLog(changeLog, timeOutDuration, false);
    }

    List<String> hashProfile = (List<String>) dbo.get(HASH_PROFILE);
    if (hashProfile != null) {
      result.getAdditionalSettings().setHashProfiles(hashProfile);
    }

    List<String> oldVersionIndexes = (List<String>) dbo.get(OLD_VERSION_INDEXES);
    if (oldVersionIndexes != null) {
      result.getAdditionalSettings().setOldVersionIndexes(oldVersionIndexes);
    }
    // Read through Number and converted with intValue, so the value is accepted whether the stored
    // number comes back as Integer, Long or Double.
    Number versioningStrategy = (Number) dbo.get(VERSIONING_STRATEGY);
    if (versioningStrategy != null) {
      result.getAdditionalSettings().setVersioningStrategy(versioningStrategy.intValue());
    }
    Number maxNumOfVersions = (Number) dbo.get(MAX_NUMBER_OF_VERSIONS);
    if (maxNumOfVersions != null) {
      result.getAdditionalSettings().setMaxNumOfVersions(maxNumOfVersions.intValue());
    }

    List<String> exludedMimes = (List<String>) dbo.get(FULL_TEXT_EXCLUDED_MIMES);
    if (exludedMimes != null) {
      result.getAdditionalSettings().setFullTextExcludedMimes(exludedMimes);
    }

    List<String> exludedMimesPattern = (List<String>) dbo.get(FULL_TEXT_EXCLUDED_MIMES_PATTERN);
    if (exludedMimesPattern != null) {
      result.getAdditionalSettings().setFullTextExcludedMimesPattern(exludedMimesPattern);
    }
    
    List<String> inludedMimes = (List<String>) dbo.get(FULL_TEXT_INCLUDED_MIMES);
    if (inludedMimes != null) {
      result.getAdditionalSettings().setFullTextIncludedMimes(inludedMimes);
    }

    List<String> inludedMimesPattern = (List<String>) dbo.get(FULL_TEXT_INCLUDED_MIMES_PATTERN);
    if (inludedMimesPattern != null) {
      result.getAdditionalSettings().setFullTextIncludedMimesPattern(inludedMimesPattern);
    }
    
    // Only a stored true is applied. The writer never stores false for this key, so the default
    // stays in place otherwise.
    Boolean removeOutdateRetentions = (Boolean) dbo.get("remOutdatedRetentions");
    if (Boolean.TRUE.equals(removeOutdateRetentions)) {
      result.getAdditionalSettings().setRemoveOutdatedRetentions(true);
    }

    return result;
  }

  /**
   * Builds the tenant-level settings from the same repository document. Only the tenant
   * excluded-MIME pattern list is read; when it is missing, the settings object is returned as
   * created.
   */
  private static AdditionalTenantRepoSettings fromDBObjectToAdditionalTenantRepoSettings(DBObject dbo) {
    AdditionalTenantRepoSettings result = new AdditionalTenantRepoSettings();

    List<String> exludedMimes = (List<String>) dbo.get(FULL_TEXT_TENANT_EXCLUDED_MIMES_PATTERN);
    if (exludedMimes != null) {
      result.setFullTextTenantExcludedMimesPattern(exludedMimes);
    }
    return result;
  }

  /**
   * Produces the complete document that insert and update both store. An update therefore replaces
   * the stored values with exactly what is set here, and any omitted optional key simply does not
   * appear in the new document.
   */
  private static BasicDBObject toDbObject(RepositoryInfoMongo repInfo) {
    BasicDBObject result = new BasicDBObject();
    // new ObjectId(String) requires a valid 24-character hex id and throws
    // IllegalArgumentException otherwise. That happens before anything is written.
    result.put("_id", new ObjectId(repInfo.getId()));
    result.put("repositoryVersion", repInfo.getRepositoryVersion());
    if (repInfo.getUpgradeToRepositoryVersion() != null) {
      result.put("upgradeToRepositoryVersion", repInfo.getUpgradeToRepositoryVersion());
    }
    // Each written document is tagged with the current repository-info format version. On the read
    // side, every document is first passed through DboUpgrader.
    result.put("cvers", Const.CURRENT_VERSION_REP_INFO);
    result.put(REPOSITORY_NAME, repInfo.getName());
    result.put(DESCRIPTION, repInfo.getDescription());
    result.put(ROOT_FOLDER_ID, repInfo.getRootFolderId());
    result.put(PRINCIPAL_ANONYMOUS, repInfo.getPrincipalIdAnonymous());
    result.put(PRINCIPAL_ANYONE, repInfo.getPrincipalIdAnyone());
    result.put(THIN_CLIENT_URI, repInfo.getThinClientUri());
    result.put(CHANGES_INCOMPLETE, repInfo.getChangesIncomplete());
    List<BaseTypeId> changesOnType = repInfo.getChangesOnType();
    if (changesOnType != null && changesOnType.size() > 0) {
      ArrayList<String> values = new ArrayList<>();
      for (BaseTypeId baseTypeId : changesOnType) {
        values.add(baseTypeId.value());
      }
      result.put(CHANGES_ON_TYPE, values);
    }
    result.put(VENDOR_NAME, repInfo.getVendorName());
    result.put(TENANT, repInfo.getTenant());
    String user = repInfo.getUser();
    if (user != null) {
      result.put(USER, user);
    }

    // The profile and the enabled flag are always put, even when null. allowFailure is put only
    // when true, which matches the reader's null checks.
    result.put(VIRUS_SCANNER_PROFILE, repInfo.getAdditionalRepoOrTenantSetting().getVirusScannerProfile());
    result.put(VIRUS_SCANNER_ENABLED, repInfo.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled());
    if (repInfo.getAdditionalRepoOrTenantSetting().isVirusScannerAllowFailure()) {
      result.put(VIRUS_SCANNER_ALLOW_FAILURE, true);
    }
    if (repInfo.getMarkedForDeletion() != null) {
      result.put(MARKED_FOR_DELETION, repInfo.getMarkedForDeletion());
    }
    if (repInfo.getCreatingTenant() != null) {
      result.put(CREATING_TENANT, repInfo.getCreatingTenant());
    }
    if (repInfo.getCreatingUser() != null) {
      result.put(CREATING_USER, repInfo.getCreatingUser());
    }
    if (repInfo.getCreationTime() != null) {
      result.put(CREATION_TIME, repInfo.getCreationTime());
    }
    List<HashKeyInfo> hashKeyInfos = repInfo.getHashKeyInfos();
    if (hashKeyInfos != null && hashKeyInfos.size() > 0) {
      List<BasicDBObject> hashKeyInfosDbos = toDbObject(hashKeyInfos);
      result.put("repHashKeyInfos", hashKeyInfosDbos);
    }

    List<String> certSubjectInfos = repInfo.getCertSubjects();
    if (certSubjectInfos != null && certSubjectInfos.size() > 0) {
      List<BasicDBObject> certSubjectInfosDbos = new ArrayList<>();
      for (String certSubjectInfo : certSubjectInfos) {
        BasicDBObject nextDbo = new BasicDBObject();
        nextDbo.put("repCertSubjects", certSubjectInfo);
        certSubjectInfosDbos.add(nextDbo);
      }
      result.put("repCertSubjectInfos", certSubjectInfosDbos);
    }

    // false is never stored. The reader maps a missing key to false, so the two encodings
    // round-trip to the same value.
    if (repInfo.isAccountPublic()) {
      result.put(ACCOUNT_PUBLIC, Boolean.TRUE);
    } // else no required because of default

    String repositoryUniqueName = repInfo.getRepositoryUniqueName();
    if (repositoryUniqueName != null) {
      result.put("appTriple", repositoryUniqueName);
    }

    // A blank or whitespace-only account is not stored, so it reads back as null rather than as
    // the blank string.
    String account = repInfo.getAccount();
    if (account != null && !account.trim().isEmpty()) {
      result.put("account", account);
    }

    String appId = repInfo.getAppId();
    if (appId != null) {
      result.put("appId", appId);
    }

    // Only TRUE is stored. A null or false useContentStore both read back as null, because the
    // reader passes the raw Boolean to the constructor.
    if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore().equals(Boolean.TRUE)) {
      result.put(USE_CONTENT_STORE, Boolean.TRUE);
    }
    if (repInfo.getContentEncryptionLength() != null) {
      result.put("contentEncryptionLength", repInfo.getContentEncryptionLength());
    }
    if (repInfo.getFullTextIndexed() != null) {
      result.put("fullText", repInfo.getFullTextIndexed());
    }
    // An empty options set is skipped, so it reads back as null rather than as an empty set.
    if (repInfo.getFullTextOptions() != null && !repInfo.getFullTextOptions().isEmpty()) {
      result.put("fullTextOpt", repInfo.getFullTextOptions());
    }

    List<String> fullTextTenantExcludePattern = repInfo.getAdditionalTenantRepoSettings()
        .getFullTextTenantExcludedMimesPattern();
    if (fullTextTenantExcludePattern != null && !fullTextTenantExcludePattern.isEmpty()) {
      result.put(FULL_TEXT_TENANT_EXCLUDED_MIMES_PATTERN, fullTextTenantExcludePattern);
    }

    if (repInfo.getKeyForContentStore() != null) {
      result.put(KEY_FOR_CONTENT_STORE, repInfo.getKeyForContentStore());
    }
    
    if (repInfo.getArchiveLinkCert() != null) {
      result.put(ARCHIVE_LINK_CERT, repInfo.getArchiveLinkCert());
    }

    if (repInfo.getArchiveLinkProtection() != null) {
      result.put(ARCHIVE_LINK_PROTECTION, repInfo.getArchiveLinkProtection());
    }
    
    // EcmUtils.encode flattens each list of index fields into strings, and the reader reverses
    // this with EcmUtils.decode. Empty lists are not written and read back as unset.
    List<List<String>> additionalIndexes = repInfo.getAdditionalIndexes();
    if (additionalIndexes != null && additionalIndexes.size() > 0) {
      List<String> encodedList = EcmUtils.encode(additionalIndexes);
      result.put(ADDITIONAL_INDEXES, encodedList);
    }

    List<List<String>> removedIndexes = repInfo.getRemovedIndexes();
    if (removedIndexes != null && removedIndexes.size() > 0) {
      List<String> encodedList = EcmUtils.encode(removedIndexes);
      result.put(REMOVED_INDEXES, encodedList);
    }

    // Only the disabled state is written, because the reader changes the setting only on an
    // explicit false.
    boolean enableEncryption = repInfo.getAdditionalSettings().isEnableEncryption();
    if (!enableEncryption) {
      result.put(ENCRYPTION, enableEncryption);
    }

    // The change-log flag and its timeout are always written as a pair, which the reader relies on
    // when it unboxes the timeout.
    Boolean enableChangeLog = repInfo.getAdditionalSettings().isEnableChangeLog();
    if (enableChangeLog != null) {
      result.put(CHANGE_LOG, enableChangeLog);
      result.put(CHANGE_LOG_TIMEOUT, repInfo.getAdditionalSettings().getTimeoutOrDisabledTime());
    }

    // Empty lists from the additional settings are skipped throughout this section. Each one reads
    // back as the object's default, not as an empty list.
    List<String> profiles = repInfo.getAdditionalSettings().getHashProfiles();
    if (profiles != null && !profiles.isEmpty()) {
      result.put(HASH_PROFILE, profiles);
    }

    List<String> oldVersionIndexes = repInfo.getAdditionalSettings().getOldVersionIndexes();
    if (oldVersionIndexes != null && !oldVersionIndexes.isEmpty()) {
      result.put(OLD_VERSION_INDEXES, oldVersionIndexes);
    }
    Integer versioningStrategy = repInfo.getAdditionalSettings().getVersioningStrategy();
    if (versioningStrategy != null) {
      result.put(VERSIONING_STRATEGY, versioningStrategy);
    }
    Integer maxNumberOfVersions = repInfo.getAdditionalSettings().getMaxNumOfVersions();
    if (maxNumberOfVersions != null) {
      result.put(MAX_NUMBER_OF_VERSIONS, maxNumberOfVersions);
    }
    List<String> excludedMimes = repInfo.getAdditionalSettings().getFullTextExcludedMimes();
    if (excludedMimes != null && !excludedMimes.isEmpty()) {
      result.put(FULL_TEXT_EXCLUDED_MIMES, excludedMimes);
    }

    List<String> excludedMimesPattern = repInfo.getAdditionalSettings().getFullTextExcludedMimesPattern();
    if (excludedMimesPattern != null && !excludedMimesPattern.isEmpty()) {
      result.put(FULL_TEXT_EXCLUDED_MIMES_PATTERN, excludedMimesPattern);
    }
    
    List<String> includedMimes = repInfo.getAdditionalSettings().getFullTextIncludedMimes();
    if (includedMimes != null && !includedMimes.isEmpty()) {
      result.put(FULL_TEXT_INCLUDED_MIMES, includedMimes);
    }

    List<String> includedMimesPattern = repInfo.getAdditionalSettings().getFullTextIncludedMimesPattern();
    if (includedMimesPattern != null && !includedMimesPattern.isEmpty()) {
      result.put(FULL_TEXT_INCLUDED_MIMES_PATTERN, includedMimesPattern);
    }
    
    Boolean removeOutdatedRetentions = repInfo.getAdditionalSettings().isRemoveOutdatedRetentions();
    if (Boolean.TRUE.equals(removeOutdatedRetentions)) {
      result.put("remOutdatedRetentions", removeOutdatedRetentions);
    }
    
    return result;
  }

  /**
   * Serializes hash keys in list order as subdocuments whose field names match what
   * fromDBObjectToRepositoryInfo reads. The key bytes and salt are always put; the id is put only
   * when non-null.
   */
  private static List<BasicDBObject> toDbObject(List<HashKeyInfo> hashKeyInfos) {
    List<BasicDBObject> result = new ArrayList<>();
    for (HashKeyInfo hashKeyInfo : hashKeyInfos) {
      BasicDBObject nextDbo = new BasicDBObject();
      nextDbo.put("repHashKeyInfos", hashKeyInfo.getHashKey());
      nextDbo.put("salt", hashKeyInfo.getSalt());
      if (hashKeyInfo.getId() != null) {
        nextDbo.put("repHashKeyId", hashKeyInfo.getId());
      }
      result.add(nextDbo);
    }
    return result;
  }

  /**
   * Returns null when the reader finds no document, so callers must handle a repository with no
   * stored info. Otherwise the document is upgraded and converted.
   */
  public static RepositoryInfoMongo getRepositoryInfo(DBCollection coll, EcmContext context) {
    DBObject dbo = MongoDbReader.findOne(coll, context);
    if (dbo == null) {
      return null;
    }
    return fromDBObjectToRepositoryInfo(dbo);
  }

  /**
   * Replaces the stored document matched by _id with a freshly built one. The same ObjectId rule
   * applies: an id that is not valid hex throws before the helper is called.
   */
  public static void syncUpdate(TenantInfoMongo tenantInfo, RepositoryInfoMongo repInfo,
      DBCollection coll, EcmContext context) {
    BasicDBObject query = new BasicDBObject();
    // The query matches on the same ObjectId that toDbObject writes into _id, so the replacement
    // keeps the document's identity.
    query.put("_id", new ObjectId(repInfo.getId()));

    DBObject newDbo = toDbObject(repInfo);
    MongoDbHelper.syncUpdateDbObject(repInfo.getId(), tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), coll, repInfo.getId(), newDbo, query, 1, context);
  }
}
