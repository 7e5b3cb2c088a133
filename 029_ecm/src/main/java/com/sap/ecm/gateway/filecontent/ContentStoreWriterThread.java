/*
 * Background thread that takes the content store writer's side of a forked upload and stores it.
 * It resolves the repository DAO and builds the content store settings from the cached repository
 * info. It then stores the stream through ContentStoreHelper or MongoDbContentHelper, depending on
 * useContentStore, and reports the content stream id, repository and tenant back through the input
 * stream before committing. Any failure is logged and passed to destroy on the input stream, so
 * the fork learns of it instead of the exception only ending this thread.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.dbcontent.MongoDbContentHelper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class ContentStoreWriterThread extends Thread {
	private static Logger LOGGER = Logger.getLogger(ContentStoreWriterThread.class);

	private ContentStoreWriterInputStream inputStream;
	private RepositoryDao repDao;

	public ContentStoreWriterThread(ContentStoreWriterInputStream inputStream, RepositoryDao repDao) {
		super();
		this.inputStream = inputStream;
		this.repDao = repDao;
	}

	@Override
	public void run() {
		try {
			// A DAO built with the placeholder tenant from OutputStreamFactory has no real tenant
			// yet. The real context is therefore derived from the HTTP request obtained through
			// the input stream, and the DAO is rebuilt for the same repository id.
			if (repDao.getContext().getTenant().equals(
			    OutputStreamFactory.DUMMY_TENANT)) {
				// Except in local runs and Cloud Foundry runs, tenant settings are first inherited
				// from the parent thread.
				if (!EcmConfig.runsLocal() && !ConstDbsAndCollections.isCloudFoundryRuntime())
					TenantApiHelper.inheritFromParentThread();
				
				EcmContext context = EcmConfigForMongoDbMaster.getContextWithMasterCounterWithSimpleDr(inputStream.httpServletRequest());

				repDao = RepositoryDao.getRepositoryDao(context, repDao
				    .getRepositoryId());
			}
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			ContentStoreInfo contentStoreInfo = new ContentStoreInfo(
			    repInfo.getKeyForContentStore(),
			    repInfo.getAdditionalSettings().isEnableEncryption());

			cacheInfo.getTenantInfo()
			    .getContentDbName();

			// Both branches hand the same input stream to a storage helper and then report the id
			// of the stored content. On the content store path the helper fills the id into a
			// holder; on the other path the id is generated beforehand.
			if (repDao.useContentStore()) {
				Holder<String> newContentStreamIdHolder = new Holder<String>(null);
				ContentStoreHelper.createContentFile(repDao.getRepositoryId(),
				    cacheInfo.getTenantInfo(), newContentStreamIdHolder,
				    inputStream, contentStoreInfo, repDao
				        .getContext());
				inputStream.setContentInfo(newContentStreamIdHolder.getValue(),
				    repDao.getRepositoryId(), repDao.getContext().getTenant());
			} else {
				String contentStreamId = EcmUtils.createReverseObjectId(true);
				MongoDbContentHelper.createContentFile(repDao.getRepositoryId(),
				    cacheInfo.getTenantInfo(), contentStreamId, inputStream,
				    null, repDao.getContext());
				inputStream.setContentInfo(contentStreamId,
				    repDao.getRepositoryId(), repDao.getContext().getTenant());
			}
			inputStream.commit();
		} catch (CmisBaseException e) {
			// CMIS runtime exceptions are logged as errors and other CMIS exceptions only at info
			// level. In either case the fork is then destroyed with that cause.
			if (e instanceof CmisRuntimeException) {
				Tracer
				    .logError(
				        LOGGER,
				        "ContentStoreWriterInputStream.run",
				        e,
				        repDao.getRepositoryId(),
				        repDao.getContext());
			} else {
				AbstractTracer.logInfo(LOGGER,
				    "ContentStoreWriterInputStream.run", e, repDao
				        .getRepositoryId(), true, repDao.getContext());
			}
			inputStream.destroy(e);
		} catch (Exception e) {
			Tracer.logError(LOGGER, "ContentStoreWriterInputStream.run", e,
			    repDao.getRepositoryId(), repDao.getContext());
			inputStream.destroy(e);
		}

	}

}
