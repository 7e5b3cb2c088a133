package com.sap.ecm.gateway.transfer;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * POJO storing the repository information to be transferred to the remote site
 */
public class TransferRepositoryCreateInfo {

    /**
     * Serialized form of one hash key entry. The hash and salt are Base64 strings, so Gson writes
     * them as plain JSON strings instead of number arrays; getHashKeyInfos decodes them back.
     */
    public static class KeyInfo {
        public String id;
        public String salt;
        public String hash;
    }

    public String repositoryId;
    public String repositoryName;
    public String repositoryUniqueName;
    public String description;
    public String account;
    public KeyInfo[] keyHashes; // mirrors HashKeyInfo with Base64 encoded hash and salt
    public ContentStorageTypeRestriction contentStorageTypeRestriction;
    public List<String> certificateSubjects;
    public String applicationId;
    public String virusScannerProfile;
    public boolean virusScannerEnabled;
    public boolean fullTextEnabled;
    public Set<String> fullTextOptions;
    public boolean encryptionEnabled;
    /**
     * A Boolean rather than a boolean, so a JSON payload without this field leaves it null;
     * toRepositoryConfigEntryMongo treats null like false.
     */
    public Boolean changeLogEnabled;
    /**
     * The change log is only switched on when this is above zero; 0 or a negative value leaves it
     * off even if changeLogEnabled is true.
     */
    public long changeLogTimeoutInMillis;
    /**
     * Null when no hash profile is set; setHashAlgorithms never stores an empty array.
     */
    public String[] hashAlgorithms;
    public List<String> oldVersionIndexes;
    public Integer versioningStrategy;
    public Integer maxNumberOfVersions;
    public boolean removeOutdatedRetentions;

    /**
     * Create an object for transfer from data stored in a repository config entry
     *
     * @param configEntry repository config entry from which the data is obtained
     * @param targetAccount target account (could be modified by tenant mapping)
     * @return transfer object
     */
    public static TransferRepositoryCreateInfo fromConfigEntry(RepositoryConfigEntryMongo configEntry, String targetAccount) {

        // The account is always taken from targetAccount, never from the config entry, so the
        // repository is created for the target account.
        TransferRepositoryCreateInfo createInfo = new TransferRepositoryCreateInfo();

        createInfo.repositoryId = configEntry.getRepositoryId();
        createInfo.repositoryName = configEntry.getRepositoryName();
        createInfo.repositoryUniqueName = configEntry.getRepositoryUniqueName();
        createInfo.description = configEntry.getDescription();
        createInfo.account = targetAccount;
        createInfo.setHashKeyInfos(configEntry.getHashKeyInfos());
        createInfo.contentStorageTypeRestriction = configEntry.getContentStorageTypeRestriction();
        createInfo.certificateSubjects = configEntry.getCertSubjects();
        createInfo.applicationId = configEntry.getAppId();

        createInfo.virusScannerProfile = configEntry.getAdditionalRepoOrTenantSetting().getVirusScannerProfile();
        createInfo.virusScannerEnabled = configEntry.isVirusScannerEnabled();
        createInfo.fullTextEnabled = configEntry.isFullTextSearchEnabled();
        createInfo.fullTextOptions = configEntry.getFullTextOptions();
        createInfo.encryptionEnabled = configEntry.getAdditionalSettings().isEnableEncryption();
        createInfo.changeLogEnabled = configEntry.getAdditionalSettings().isEnableChangeLog();
        createInfo.changeLogTimeoutInMillis = configEntry.getAdditionalSettings().getTimeoutOrDisabledTime();
        createInfo.setHashAlgorithms(configEntry.getAdditionalSettings().getHashProfiles());
        createInfo.oldVersionIndexes = configEntry.getAdditionalSettings().getOldVersionIndexes();
        createInfo.versioningStrategy = configEntry.getAdditionalSettings().getVersioningStrategy();
        createInfo.maxNumberOfVersions = configEntry.getAdditionalSettings().getMaxNumOfVersions();
        createInfo.removeOutdatedRetentions = configEntry.getAdditionalSettings().isRemoveOutdatedRetentions();

        return createInfo;
    }

    /**
     * Create repository config entry with the given data
     *
     * @return repository config entry with data of this transfer object
     */
    public RepositoryConfigEntryMongo toRepositoryConfigEntryMongo() {
        AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
        additionalSettings.setHashKeyInfos(getHashKeyInfos());
        additionalSettings.setEnableEncryption(encryptionEnabled);
        // Unboxing is guarded against null. The change log is enabled only for a true flag with a
        // positive timeout; otherwise the settings keep their defaults.
        if (changeLogEnabled != null && changeLogEnabled && changeLogTimeoutInMillis > 0) {
            additionalSettings.enableChangeLog(changeLogEnabled, changeLogTimeoutInMillis, true);
        }
        additionalSettings.setHashProfiles(getHashAlgorithms());
        additionalSettings.setOldVersionIndexes(oldVersionIndexes);
        additionalSettings.setVersioningStrategy(versioningStrategy);
        additionalSettings.setMaxNumOfVersions(maxNumberOfVersions);
        // The full-text MIME include and exclude lists and patterns are cleared, so they are not
        // carried over; only fullTextEnabled and fullTextOptions travel with the transfer.
        additionalSettings.setFullTextExcludedMimes(null);
        additionalSettings.setFullTextExcludedMimesPattern(null);
        additionalSettings.setFullTextIncludedMimes(null);
        additionalSettings.setFullTextIncludedMimesPattern(null);

        additionalSettings.setRemoveOutdatedRetentions(removeOutdatedRetentions);

        RepositoryConfigEntryMongo configEntry = new RepositoryConfigEntryMongo(account, repositoryId, repositoryUniqueName, repositoryName,
                description, applicationId, null, null, false, virusScannerEnabled, virusScannerProfile, null, fullTextEnabled, fullTextOptions,
                additionalSettings);
        // Whatever the source had, the created entry never has separated tenants, never allows a
        // virus scanner failure, and has no additional or removed indexes.
        configEntry.setTenantsSeparated(false);
        configEntry.setContentStorageTypeRestriction(contentStorageTypeRestriction);
        configEntry.setCertSubjects(certificateSubjects);

        configEntry.getAdditionalRepoOrTenantSetting().setVirusScannerAllowFailure(false);
        configEntry.setAdditionalIndexes(null);
        configEntry.setRemovedIndexes(null);

        return configEntry;
    }

    /**
     * Set the hash key info for this transfer object. The input list is stored internally as an array with Base64 encoded hashes and salts.
     *
     * @param hashKeyInfos list with hash key information sets
     */
    public void setHashKeyInfos(List<HashKeyInfo> hashKeyInfos) {
        // Null input gives null keyHashes, and an empty list gives a zero-length array. The
        // servlet rejects both.
        if (hashKeyInfos != null) {
            keyHashes = new KeyInfo[hashKeyInfos.size()];
            int i = 0;
            for (HashKeyInfo info : hashKeyInfos) {
                KeyInfo keyInfo = new KeyInfo();
                keyInfo.id = info.getId();
                keyInfo.hash = Base64.encodeBase64String(info.getHashKey());
                keyInfo.salt = Base64.encodeBase64String(info.getSalt());
                keyHashes[i++] = keyInfo;
            }
        } else {
            keyHashes = null;
        }
    }

    /**
     * Obtain the list with hash key information sets
     *
     * @return hash key information sets
     */
    public List<HashKeyInfo> getHashKeyInfos() {
        // Reverses setHashKeyInfos: null stays null, and each Base64 hash and salt is decoded back
        // to bytes with the same id.
        if (keyHashes == null) {
            return null;
        }
        List<HashKeyInfo> hashKeyInfos = new ArrayList<>(keyHashes.length);
        for (KeyInfo hashKey : keyHashes) {
            byte[] hash = Base64.decodeBase64(hashKey.hash);
            byte[] salt = Base64.decodeBase64(hashKey.salt);
            hashKeyInfos.add(new HashKeyInfo(hash, salt, hashKey.id));
        }
        return hashKeyInfos;
    }

    /**
     * Obtain the first certificate subject
     *
     * @return first certificate subject; if no certificate subjects have been defined it returns null
     */
    public String getFirstCertificateSubject() {
        return certificateSubjects == null || certificateSubjects.isEmpty() ? null : certificateSubjects.get(0);
    }

    /**
     * Set hash algorithms for this transfer object. The input list is stored internally as an array.
     *
     * @param hashProfile list of algorithm names
     */
    public void setHashAlgorithms(List<String> hashProfile) {
        // Null and an empty list both end up as null, so the field is left out of the JSON and the
        // servlet skips the hash profile check.
        if (hashProfile == null || hashProfile.isEmpty()) {
            hashAlgorithms = null;
        } else {
            hashAlgorithms = hashProfile.toArray(new String[0]);
        }
    }

    /**
     * Obtain list of hash algorithms to be used.
     *
     * @return list of algorithms
     */
    public List<String> getHashAlgorithms() {
        // Arrays.asList returns a fixed-size view backed by the array: set() writes through, add()
        // and remove() throw.
        return hashAlgorithms != null ? Arrays.asList(hashAlgorithms) : null;
    }

    /**
     * Convert a JSON format string to a transfer repository create info object.
     *
     * @param json input string in JSON format
     * @return transfer repository create info object
     * @throws JsonSyntaxException parsing problem
     */
    public static TransferRepositoryCreateInfo fromJson(String json) throws JsonSyntaxException {
        // Gson fills the public fields by name. Fields missing from the JSON keep their Java
        // defaults: null for objects, false or 0 for primitives.
        return new Gson().fromJson(json, TransferRepositoryCreateInfo.class);
    }

    /**
     * Convert this transfer object to its JSON representation (as a string).
     *
     * @return JSON string
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

}
