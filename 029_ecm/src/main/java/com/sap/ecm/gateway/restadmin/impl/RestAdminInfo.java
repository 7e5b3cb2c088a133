package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmInternalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless singleton; every method builds its own context per call.
 */
public class RestAdminInfo {

	private static final RestAdminInfo INSTANCE = new RestAdminInfo();

	public static RestAdminInfo getInstance() {
		return INSTANCE;
	}

	private RestAdminInfo() {
	}

	/**
	 * Returns a list of RepositoryConfigEntry entries for repositories of the given account
	 * or for all repositories without an account if account is null.
	 */
	public List<RepositoryConfigEntry> getRepositories(String account) throws EcmInternalException {
		List<RepositoryConfigEntry> result = new ArrayList<RepositoryConfigEntry>();
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// The account set on the context decides which config entries the query returns, so it is
		// set before the call.
		context.setAccount(account);
		List<RepositoryConfigEntryMongo> repos = SystemDao.getInstance().getAllConfigEntriesOfAccount(context);

		// Outside local runs, an empty result is treated as an error rather than returned as an empty list.
		if (!EcmConfig.runsLocal() && (repos == null || repos.isEmpty())) {
			throw new EcmInternalException("No repositories found for account " + account);
		}
		if (repos == null) {
			return result;
		}

		for (RepositoryConfigEntry repositoryConfigEntry : repos) {
			String repAccount = repositoryConfigEntry.getAccount();
			// Keeps only entries whose account matches exactly: a null account matches only
			// entries without an account, and a non-null account never matches those entries.
			if (account == null && repAccount == null || account != null && account.equals(repAccount)) {
				result.add(repositoryConfigEntry);
			}
		}
		return result;
	}

	/**
	 * Gets a repository info by unique repository name (not repository id).
	 */
	public RepositoryConfigEntry getRepositoryByName(String account, String repositoryUniqueName) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		// Asks for all tenants, so the returned entry is not limited to the tenant of the admin
		// context.
		toFetch.setFetchAllTenants(true);
		RepositoryConfigEntry repo = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryUniqueName,
				toFetch, context);
		return repo;
	}

	/*
	 * Gets a repository info by repository id.
	 */
	public RepositoryConfigEntry getRepositoryById(String account, String repositoryId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
		// Same fetch settings as the lookup by unique name, so both lookups return entries with
		// the same tenant coverage.
		toFetch.setFetchAllTenants(true);
		RepositoryConfigEntry repo = SystemDao.getInstance().getConfigEntry(repositoryId, toFetch, context);
		return repo;
	}

	/**
	 * Get list of tenents for a repository from DB, directly go to the repository database.
	 */
	public List<RepositoryInfoMongo> getTenantsForRepositoryFromDB(String account, String repositoryId)
			throws EcmInternalException {
		List<RepositoryInfoMongo> result = new ArrayList<RepositoryInfoMongo>();

		// The cast assumes the wrapper returns the Mongo entry type, because getTenantInfos is
		// read from it.
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper
				.getRepositoryConfigEntry(repositoryId);
		if (repositoryConfigEntry == null) {
			throw new EcmInternalException("Unknown repository " + repositoryId);
		}
		// A null tenant list and an empty one are both reported as having no tenants.
		if (repositoryConfigEntry.getTenantInfos() == null || repositoryConfigEntry.getTenantInfos().isEmpty()) {
			throw new EcmInternalException("Repository " + repositoryId + " has no tenants");
		}

		// The result holds one entry per tenant, in the order the config entry lists them.
		for (final TenantInfo tenantInfo : repositoryConfigEntry.getTenantInfos()) {
			// Each tenant gets its own admin context, so repository info is read from that
			// tenant's data rather than from the shared config entry.
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
			RepositoryInfoMongo repoInfoMongo = RepositoryDao.getRepositoryDao(context, repositoryId)
					.getRepositoryInfo();
			result.add(repoInfoMongo);
		}
		return result;
	}

	/**
	 * Get repo info for single tenents for a repository from DB, directly go to the repository database.
	 * Returns null if the repository has no tenant with the given id.
	 */
	public RepositoryInfoMongo getTenantsForRepositoryFromDB(String account, String repositoryId, String tenantId)
			throws EcmInternalException {
		RepositoryInfoMongo repoInfoMongo = null;
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper
				.getRepositoryConfigEntry(repositoryId);
		if (repositoryConfigEntry == null) {
			throw new EcmInternalException("Unknown repository " + repositoryId);
		}
		if (repositoryConfigEntry.getTenantInfos() == null || repositoryConfigEntry.getTenantInfos().isEmpty()) {
			throw new EcmInternalException("Repository " + repositoryId + " has no tenants");
		}

		for (final TenantInfo tenantInfo : repositoryConfigEntry.getTenantInfos()) {
			// Requires a non-null tenantId, since equals is called on it; the first matching
			// tenant wins and the loop stops there.
			if (tenantId.equals(tenantInfo.getTenantId())) {
				EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
				repoInfoMongo = RepositoryDao.getRepositoryDao(context, repositoryId).getRepositoryInfo();
				break;
			}
		}
		return repoInfoMongo;
	}
}
