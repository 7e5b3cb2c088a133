/*
 * Mutable holder for one repository's settings, identified by an account and a unique name fixed
 * at construction. Every other setting is set through setters afterwards. Defaults: virus scanning
 * on, full-text search off, public account true, and tenants an empty set. The other optional
 * values start as null. toString prints only the two identity fields.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;

import java.util.HashSet;
import java.util.Set;

public class RepositoryConfiguration {

    /**
     * uniqueName and account have no setters, so they keep the values given to the constructor.
     */
    private String uniqueName;
    private String account;
    private RepoKeyAndId repoKeyAndId = null;
    private String displayName = null;
    private String description = null;
    /**
     * Starts as an empty set, not null. Callers can iterate getTenants without a null check unless
     * setTenants was given null.
     */
    private Set<String> tenants = new HashSet<String>();
    /**
     * Enabled by default, so a repository scans unless this is switched off explicitly.
     */
    private boolean virusScannerEnabled = true;
    private boolean fullTextSearchEnabled = false;
    private String appId = null;
    private ContentStorageTypeRestriction contentStorageRestriction = null;
    /**
     * Unlike tenants, this starts as null until setFullTextOptions is called.
     */
    private Set<String> fullTextOptions = null;
    private AdditionalRepositorySettings additionalSettings = null;
    /**
     * Boxed Integer, so it stays null until a length is set.
     */
    private Integer contentEncryptionKeyLength = null;
    private String certificateSubject = null;
    /**
     * Defaults to true.
     */
    private boolean publicAccount = true;
    private String virusScannerProfile = null;

    @Override
    public String toString() {
        // Includes only uniqueName and account, so two configurations that differ in other
        // settings print the same.
        return "RepositoryConfig{" +
                "uniqueName='" + uniqueName + '\'' +
                ", account='" + account + '\'' +
                '}';
    }

    public RepositoryConfiguration(String account, String uniqueName) {

        this.account = account;
        this.uniqueName = uniqueName;

    }

    /**
     * Same as calling the constructor. The result carries all the field defaults.
     */
    public static RepositoryConfiguration getRepoWithMinimalConfig(
                                                                    String account,
                                                                    String uniqueName) {
        return new RepositoryConfiguration(
                account,
                uniqueName);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isVirusScannerEnabled() {
        return virusScannerEnabled;
    }

    public void setVirusScannerEnabled(boolean virusScannerEnabled) {
        this.virusScannerEnabled = virusScannerEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the stored set itself, not a copy. Adding or removing tenants through it changes
     * this configuration.
     */
    public Set<String> getTenants() {
        return tenants;
    }

    /**
     * Stores the given reference as is. Passing null makes getTenants return null afterwards.
     */
    public void setTenants(Set<String> tenants) {
        this.tenants = tenants;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getAccount() {
        return account;
    }

    public boolean isFullTextSearchEnabled() {
        return fullTextSearchEnabled;
    }

    public void setFullTextSearchEnabled(boolean fullTextSearchEnabled) {
        this.fullTextSearchEnabled = fullTextSearchEnabled;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ContentStorageTypeRestriction getContentStorageRestriction() {
        return contentStorageRestriction;
    }

    public void setContentStorageRestriction(ContentStorageTypeRestriction contentStorageRestriction) {
        this.contentStorageRestriction = contentStorageRestriction;
    }

    public Set<String> getFullTextOptions() {
        return fullTextOptions;
    }

    public void setFullTextOptions(Set<String> fullTextOptions) {
        this.fullTextOptions = fullTextOptions;
    }

    public AdditionalRepositorySettings getAdditionalSettings() {
        return additionalSettings;
    }

    public void setAdditionalSettings(AdditionalRepositorySettings additionalSettings) {
        this.additionalSettings = additionalSettings;
    }

    public Integer getContentEncryptionKeyLength() {
        return contentEncryptionKeyLength;
    }

    public void setContentEncryptionKeyLength(Integer contentEncryptionKeyLength) {
        this.contentEncryptionKeyLength = contentEncryptionKeyLength;
    }

    public String getCertificateSubject() {
        return certificateSubject;
    }

    public void setCertificateSubject(String certificateSubject) {
        this.certificateSubject = certificateSubject;
    }

    public boolean isPublicAccount() {
        return publicAccount;
    }

    public void setPublicAccount(boolean publicAccount) {
        this.publicAccount = publicAccount;
    }

    public String getVirusScannerProfile() {
        return virusScannerProfile;
    }

    public void setVirusScannerProfile(String virusScannerProfile) {
        this.virusScannerProfile = virusScannerProfile;
    }

    /**
     * Null until setRepoKeyAndId is called.
     */
    public RepoKeyAndId getRepoKeyAndId() {
        return repoKeyAndId;
    }

    public void setRepoKeyAndId(RepoKeyAndId repoKeyAndId) {
        this.repoKeyAndId = repoKeyAndId;
    }

}
