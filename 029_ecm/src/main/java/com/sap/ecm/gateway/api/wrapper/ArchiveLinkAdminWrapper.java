/*
 * Admin facade for ArchiveLink repositories that holds no state and hands each call to the
 * SystemDao singleton or MongoServiceCommandWrapper. Creating a repository first flags the
 * caller's context for tenant checks.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;

public class ArchiveLinkAdminWrapper {

	public String createRepository(String repositoryUniqueName, String repositoryDisplayName, String repositoryKey, 
			String certSubject, String visibility, String appId, String description,
			HashSet<String> tenants, Boolean enableVirusScanner, String virusScannerProfile, ContentStorageTypeRestriction contentStorageTypeRestriction,
			AdditionalRepositorySettings additionalSettings, Integer contentEncryptionKeyLength,
			Boolean isFullTextIndexed, EcmContext ecmContext){

		// The flag is set on the caller's context object before it is passed on, so it stays set
		// after this method returns.
		ecmContext.getAdditionalContextInfo().setCheckTenantsToAdd(true);
		
		// The key is wrapped with a null id, and the two arguments after isFullTextIndexed are
		// null; the DAO's returned id is passed back unchanged.
		String id  = SystemDao.getInstance().configureRepositoryByVisibility(repositoryUniqueName, repositoryDisplayName,
				RepoKeyAndId.create(repositoryKey, null), certSubject, visibility, appId, description, tenants, enableVirusScanner, 
				virusScannerProfile, contentStorageTypeRestriction, additionalSettings, contentEncryptionKeyLength, isFullTextIndexed, null, null,
				ecmContext);

		return id;
	}
	
	public List<RepositoryConfigEntry> getAllArchiveLinkRepositories(String account) throws UnknownHostException{		
		// Only the account is given; the other four listing arguments are null.
		return MongoServiceCommandWrapper.listAll(account, null, null, null, null);
	}
	
	public void addTenant(String repositoryId, String tenantId, EcmContext ecmContext){
		// Unlike createRepository, this does not set the tenant-check flag on the context.
		SystemDao.getInstance().addTenant(repositoryId, tenantId, null, null, null, ecmContext);
	}
}
