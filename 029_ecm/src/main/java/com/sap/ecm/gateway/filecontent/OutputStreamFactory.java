/*
 * Sets up a forked upload for a repository. It creates a StreamForker, starts two reader threads
 * on its pipes, and returns the forker's output stream for OpenCMIS to write into. It returns
 * null, and starts nothing, when parallel writing is switched off globally or blocked for this
 * repository. Without an external tenant, the admin context and DAO are built for a placeholder
 * tenant that the content store thread replaces later.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.io.IOException;

import org.apache.chemistry.opencmis.commons.server.TempStoreOutputStream;

public class OutputStreamFactory {
	/**
	 * Placeholder tenant used when no external tenant is given. ContentStoreWriterThread
	 * recognises it and rebuilds its DAO from the request context.
	 */
	public static final String DUMMY_TENANT = "dummyTenant";

	public static TempStoreOutputStream getOutputStream(String repositoryId) throws IOException {
		return getOutputStream(repositoryId, null);
	}
	
	public static TempStoreOutputStream getOutputStream(String repositoryId, String externalTenant) throws IOException {
		SystemDao.getInstance();
		if (EcmConfig.containsGeneralString("stopParallelWrite:enabled")) {
			return null;
		}
		if (EcmConfig.isBlockedForParallelWrite(repositoryId)) {
			return null;
		}
		String tenantId = null;
		if (externalTenant != null) {
			tenantId = externalTenant;
		} else {
			tenantId = DUMMY_TENANT;
		}

		RepositoryDao repDao = null;
		EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		repDao = RepositoryDao.getRepositoryDao(adminContext, repositoryId);
		StreamForker forker = new StreamForker();
		// In both branches one thread reads the temporary file writer's side and a
		// ContentStoreWriterThread reads the content store side. Both share the same DAO and are
		// started before the output stream is returned.
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			CloudFoundryWriterThread cloudFoundryWriterThread = new CloudFoundryWriterThread(forker.inputStreamForTemporaryFileWriter(),repDao);
			ContentStoreWriterThread contentStoreWriterThread = new ContentStoreWriterThread(forker.inputStreamForContentStoreWriter(), repDao);
			cloudFoundryWriterThread.start();
			contentStoreWriterThread.start();
		} else {
			TemporaryFileWriterThread temporaryFileWriterThread = new TemporaryFileWriterThread(forker.inputStreamForTemporaryFileWriter(), repDao);
			ContentStoreWriterThread contentStoreWriterThread = new ContentStoreWriterThread(forker.inputStreamForContentStoreWriter(), repDao);
			temporaryFileWriterThread.start();
			contentStoreWriterThread.start();
		}
		return forker.outputStreamForOpenCmis();
	}
}
