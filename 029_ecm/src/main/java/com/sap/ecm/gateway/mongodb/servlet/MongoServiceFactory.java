/*
 * Builds the CMIS service used for each request and holds configuration for the lifetime of the
 * web application. init loads configuration once through initEcmData and caches the temp directory
 * and in-memory size threshold exposed by the getters. getService derives an EcmContext from the
 * call context, wraps a MongoService in MongoServiceFilter, adds the versioning filter when the
 * context asks for it, and puts the conformance wrapper outermost. getTempFileOutputStream chooses
 * where uploaded content is buffered, and destroy stops background work and closes database
 * connections.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.cmis.services.MongoServiceFilter;
import com.sap.ecm.gateway.cmis.services.versioningfilter.MongoServiceVersioningFilter;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.OutputStreamFactory;
import com.sap.ecm.gateway.mongo.repository.BackendDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.server.MutableCallContext;
import org.apache.chemistry.opencmis.commons.server.TempStoreOutputStream;
import org.apache.chemistry.opencmis.server.support.wrapper.ConformanceCmisServiceWrapper;
import org.apache.log4j.Logger;

public class MongoServiceFactory extends AbstractServiceFactory {
	
    private static Logger logger = Logger.getLogger(MongoServiceFactory.class);

	// folder to store binary part of request
	private File tempDir;
	private int memoryThreshold;
	/**
	 * Passed for all four default limits of ConformanceCmisServiceWrapper in getService.
	 */
	private final static BigInteger MINUS_ONE = BigInteger.valueOf(-1);
	
	public MongoServiceFactory() {
		super();
	}

	@Override
	public CmisService getService(final CallContext context) {
		if(logger.isDebugEnabled()) {
			logger.debug("MongoServiceFactory.getService: Start");
		}

		EcmContext ecmContext = EcmConfigForMongoDbMaster.getContextWithMasterCounter(context);
		//copy the resolved version from the call context to the ecm context
		CmisVersion cmisVersion = context.getCmisVersion();
		// Only a version resolved by the call context overrides the one already held by the ecm
		// context.
		if(cmisVersion!=null){
			ecmContext.setCmisVersion(cmisVersion);
		}
		
		MongoServiceFilter mongoServiceFilter = new MongoServiceFilter(new MongoService(ecmContext));
		CmisService service = mongoServiceFilter;

		//add the versioning filter if is CmisDocVersionable is true
		if (ecmContext.getAdditionalContextInfo().isCmisDocVersionable()) {
			// The versioning filter wraps the MongoServiceFilter, so every call passes through it
			// before reaching the filter and MongoService.
			service = new MongoServiceVersioningFilter(mongoServiceFilter);
		}
		
		// The conformance wrapper is applied last, making it the outermost layer that sees each
		// call first.
		service = new ConformanceCmisServiceWrapper(service, MINUS_ONE, MINUS_ONE, MINUS_ONE, MINUS_ONE);
		
		if(logger.isDebugEnabled()) {
		     logger.debug("MongoServiceFactory.getService: Stop");
		}
		
		((MutableCallContext)context).put(CallContext.USERNAME, "dummy");
		
		return service;
	}

	@Override
	public void init(Map<String, String> parameters) {
		if (logger.isDebugEnabled()) {
			logger.debug("MongoServiceFactory.init: Start");
		}
		// The base init runs before the ecm configuration is loaded.
		super.init(parameters);
		//this only disables the stacktrace sent to the client
		//it does not affect the stacktrace in server logs
		System.setProperty("org.apache.chemistry.opencmis.stacktrace.disable", "true");

		// initEcmData rethrows configuration errors, so a bad configuration makes init itself
		// fail.
		initEcmData();
		if (logger.isDebugEnabled()) {
			logger.debug("MongoServiceFactory.init: Stop");
		}

	}

	public void initEcmData() {
		try {
		    // Loads the configuration before the two EcmConfig reads below use it.
		    BackendDao.initEcmConfig();
			tempDir = EcmConfig.getTmpDir(false);
			memoryThreshold = EcmConfig.getMaxFileSizeInMemoryOrDefaultInBytes();
		} catch (RuntimeException e) {
			// The error is logged and then rethrown unchanged, so the caller of init sees the
			// original RuntimeException.
			AbstractTracer.logError(logger,
					"Invalid configuration parameter", e, null, null);
			throw e;
		}
	}

	/**
	 * Called when the web application stops: the background processes end and the MongoDB clients
	 * are closed, as the OSGi side does on bundle stop.
	 */
	@Override
	public void destroy() {
		// Background processes are stopped before the master and slave-ok connections are closed.
		MongoService.stopBackgroundProcesses();
		EcmConfigForMongoDbMaster.closeMasterMongoConnections();
		EcmConfig.closeSlaveOkMongoConnection();
		super.destroy();
	}

	/**
	 * Size in bytes read during initEcmData; stays 0 if init has not run.
	 */
	public int getMemoryThreshold() {
		return memoryThreshold;
	}

	/**
	 * Null until initEcmData has run.
	 */
	public File getTempDirectory() {
		return tempDir;
	}
	
	@Override
	public long getMaxContentSize() {
		return EcmConfig.getMaxContentSize();
	}
	
	@Override
	public TempStoreOutputStream getTempFileOutputStream(String repositoryId) {
		TempStoreOutputStream outputStream;
		try {
			// Called only for its side effect; the returned instance is not used.
			SystemDao.getInstance();//to make sure persistence is initialized
			// Outside local runs, or on Cloud Foundry, content goes to a repository-specific
			// stream from OutputStreamFactory; a local run elsewhere returns null.
			if(!EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()){
				outputStream =  OutputStreamFactory.getOutputStream(repositoryId);
			}else{//null means take the in-memory one
				outputStream = null;
			}
		} catch (IOException e) {
			AbstractTracer.logError(logger,
					"MongoServiceFactory.getTempFileOutputStream",
					e, repositoryId, null);
			// The IOException is wrapped in an unchecked CmisRuntimeException because the
			// overridden method cannot declare checked exceptions.
			throw new CmisRuntimeException(e.getMessage(), e);
		}
		return outputStream;
	}

}
