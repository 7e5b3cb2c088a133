package com.sap.ecm.gateway.data.api;

import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;

import java.util.List;
import java.util.Set;

/**
 * Read-only view of one repository's configuration: identity, access settings and the tenants
 * allowed to use it.
 */
public interface RepositoryConfigEntry
{
  /**
   * The name of the account this repository belongs to.
   * @return the account name
   */
  public String getAccount();
  
  /**
   * Returns the id this repository can be accessed through (repository.id).
   * @return repository id
   */
  public String getRepositoryId();
  
  /**
   * Returns a user-readable name for this repository.
   * @return the name
   */
  public String getRepositoryName();
  
  /**
   * Returns a user-readable description for this repository.
   * @return the description
   */
  public String getDescription();
  
  /**
   * Returns the unique name of this repository, if present.
   * @return the unique name
   */
  public String getRepositoryUniqueName();
  
  /**
   * Returns the id of the application with which this repository is associated, if present.
   * @return application id
   */
  public String getAppId();
  
  /**
   * Returns the tenant IDs having access to this repository.
   * @return list of tenants
   */
  public Set<String> getTenants();
  
  /**
   * Returns the information regarding the tenants having access to this repository.
   * @return list of tenants
   */
  public List<TenantInfo> getTenantInfos();
  
  /**
   * Returns if this repository belongs to a public account.
   * @return if account public
   */
  public boolean isAccountPublic();

  /**
   * Returns if this repository requires an authentication key for access.
   * @return if repository is key secured
   */
  public boolean isKeySecured();
  
  /**
   * Returns if this repository requires a client certificate for access.
   * @return if repository is certificate secured
   */
  public boolean isCertificateSecured();
  
  /**
   * Returns if this repository's documents should be scanned for viruses.
   * @return if repository uses virus scanning service
   */
  public boolean isVirusScannerEnabled();

  /**
  * Returns the content storage type restriction applied to this repository.
  * @return storage type restriction
  */
  public String getContentStorageTypeRestrictionString();
  
  /**
   * Returns additional settings this repository is using.
   * @return additional settings
   */
  public AdditionalRepositorySettings getAdditionalSettings();
}
