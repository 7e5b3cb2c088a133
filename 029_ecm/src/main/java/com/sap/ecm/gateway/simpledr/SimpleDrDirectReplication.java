/*
 * Hooks that local create and delete operations call to feed replication. For each event they look
 * up the repository's account in the cached account configuration. Depending on the hook, they
 * then start an asynchronous replication operation, record a not-replicated entry, or clear one.
 * Every hook returns early when replication is globally inactive, or when the context comes from a
 * replication request, which keeps replicated writes from being replicated again.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.log4j.Logger;

public class SimpleDrDirectReplication {
	
	private static Logger logger = Logger.getLogger(SimpleDrDirectReplication.class);
	
	public static void createDoc(final RepositoryDao repDao, final String objectId, final EcmContext context) {
		spanAsync(repDao, objectId, SimpleDrOperations.CREATE_DOC, context);
	}
	
	public static void createFolder(final RepositoryDao repDao, final String objectId, final EcmContext context) {
		spanAsync(repDao, objectId, SimpleDrOperations.CREATE_FOLDER, context);
	}
	
	public static void delete(final RepositoryDao repDao, final String objectId, final EcmContext context) {
		spanAsync(repDao, objectId, SimpleDrOperations.DELETE, context);
	}

	/**
	 * Starts the async operation only when the account has a config and this repository is not in
	 * its interrupted list; runtime failures are logged and not rethrown, so they never reach the
	 * caller.
	 */
	private static void spanAsync(final RepositoryDao repDao, final String objectId, 
			final SimpleDrOperations operation, final EcmContext context) {
		if (! SimpleDrManager.isActive()) {
			return;
		}
		String repositoryId = null;
		try {
			// The repository id is read first so the error log can name it even when a later step
			// fails.
			repositoryId = repDao.getRepositoryId();
			if (context.isSimpleDrContext()) {
				return; // no direct replication for simple dr replication
			}
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			HashMap<String, SimpleDrAccountConfig> accountConfigMap = SimpleDrAccountConfigCache.getAccountConfigMap(context);
			SimpleDrAccountConfig accountConfig = accountConfigMap.get(repInfo.getAccount());
			// A missing config and an interrupted repository both mean no replication, the same
			// test notExistingOrInterrupted applies.
			if (accountConfig != null && ! accountConfig.isInterrupted(repInfo.getId())) {
				String tenant = context.getTenant();
				String repositoryUniqueName = repInfo.getRepositoryUniqueName();
				SimpleDrAsynOperation asyncOperation = new SimpleDrAsynOperation(
					accountConfig, tenant, repositoryUniqueName, repositoryId, objectId, operation, context);
				asyncOperation.start();
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "Simple DR: createDoc", e, repositoryId, context);
		}
	}

	// true if the account has no replication configured or the repository's replication is interrupted
	public static boolean notExistingOrInterrupted(String account, String repositoryId, EcmContext context) {
		HashMap<String, SimpleDrAccountConfig> accountConfigMap = SimpleDrAccountConfigCache.getAccountConfigMap(context);
		SimpleDrAccountConfig accountConfig = accountConfigMap.get(account);
		if (accountConfig == null || accountConfig.isInterrupted(repositoryId)) {
			return true;
		}
		return false;
	}


	/**
	 * Records a not-replicated entry for a new document whenever its account is configured, even
	 * if that repository is interrupted; the entry's time is the document's creation date in epoch
	 * milliseconds. Unlike the other hooks, a runtime failure is logged and rethrown, so the
	 * caller's create fails with it.
	 */
	public static void createNotReplicated(final RepositoryDao repDao, final ObjectDataMongo newDoc, final EcmContext context) {
		if (! SimpleDrManager.isActive()) {
			return;
		}
		String repositoryId = null;
		try {
			repositoryId = repDao.getRepositoryId();
			if (context.isSimpleDrContext()) {
				return; // no creation for simple dr replication
			}
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			HashMap<String, SimpleDrAccountConfig> accountConfigMap = SimpleDrAccountConfigCache.getAccountConfigMap(context);
			SimpleDrAccountConfig accountConfig = accountConfigMap.get(repInfo.getAccount());
			if (accountConfig != null) {
				String tenantId = context.getTenant();
				String objectId = newDoc.getId();
				GregorianCalendar creationDate = (GregorianCalendar) newDoc.getFirstValueOrNull(PropertyIds.CREATION_DATE);
				SimpleDrNotReplicated entry =  new SimpleDrNotReplicated(
							repInfo.getAccount(), repositoryId, tenantId, objectId, creationDate.getTimeInMillis());
				MongoDbSimpleDrNotReplicatedHelper.insert(entry, context);
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "Simple DR: createNotReplicated", e, repositoryId, context);
			throw e;
		}
	}
	
	/**
	 * Deletes the not-replicated entry keyed by account, repository, tenant and object id;
	 * failures are only logged.
	 */
	public static void removeNotReplicated(final RepositoryDao repDao, final ObjectDataMongo newDoc, final EcmContext context) {
		if (! SimpleDrManager.isActive()) {
			return;
		}
		String repositoryId = null;
		try {
			repositoryId = repDao.getRepositoryId();
			if (context.isSimpleDrContext()) {
				return; // no removal for simple dr replication
			}
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			HashMap<String, SimpleDrAccountConfig> accountConfigMap = SimpleDrAccountConfigCache.getAccountConfigMap(context);
			SimpleDrAccountConfig accountConfig = accountConfigMap.get(repInfo.getAccount());
			if (accountConfig != null) {
				String tenantId = context.getTenant();
				String objectId = newDoc.getId();
				MongoDbSimpleDrNotReplicatedHelper.remove(repInfo.getAccount(), repositoryId, tenantId, objectId, context);
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "Simple DR: removeNotReplicated", e, repositoryId, context);
		}
	}

}
