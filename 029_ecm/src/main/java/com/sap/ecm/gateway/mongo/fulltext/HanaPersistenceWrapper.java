/*
 * Routes full text operations for a repository to one shared persistence connector. Most static
 * methods first check the repository's fullTextIndexed setting from the cached repository info and
 * take the content database name from the tenant info. The deleting, removing and storing paths
 * wrap the connector call in a BlockedAnalyzer enter/leave pair, and the leave call runs in a
 * finally block. Methods ending in NoException only log failures, while the others rethrow them as
 * CMIS runtime exceptions through Tracer. An asynchronous content store runs on a new instance of
 * this class as a thread, which owns and closes the stream it was given.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.BlockedAnalyzer;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.HanaPersistenceConnector;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.hana.Conditions;
import com.sap.ecm.gateway.hana.HanaDataBaseConnector;
import com.sap.ecm.gateway.hana.HanaPersistenceMemoryChecker;
import com.sap.ecm.gateway.hana.Orders;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Forwards object metadata and content to the HANA full text persistence.
 * An instance runs as a background thread for asynchronous stores.
 */

public class HanaPersistenceWrapper extends Thread {
    private static Logger logger = Logger.getLogger(HanaPersistenceWrapper.class);

    /**
     * Shared by all calls and threads; getPersistenceConnector creates it on first use unless a
     * connector was set beforehand.
     */
    private static HanaPersistenceConnector persistenceConnector;


    /**
     * These four fields hold one asynchronous store request; the constructor sets them once and
     * only run() reads them.
     */
    private String contentDbName;
    private PersistenceObject persistenceObject;
    private InputStream inputStream;
    private String persistenceChangeToken;
    /**
     * Only storeSyncOrAsync creates instances, for the asynchronous path.
     */
    private HanaPersistenceWrapper(String contentDbName, PersistenceObject persistenceObject, InputStream inputStream, String persistenceChangeToken) {
        this.contentDbName = contentDbName;
        this.persistenceObject = persistenceObject;
        this.inputStream = inputStream;
        this.persistenceChangeToken = persistenceChangeToken;
    }



    /**
     * Runs on its own thread, so no caller can receive an error: failures are logged with the
     * space name. The inner finally closes the stream whether or not the store succeeded.
     */
    @Override
    public void run() {
        try {
            try {
                getPersistenceConnector().store(contentDbName, persistenceObject, inputStream, persistenceChangeToken, System.currentTimeMillis());
            } finally {
               EcmUtils.close(inputStream);
            }
        } catch (Exception e) {
        	AbstractTracer.logError(logger, "Error storing to hana for space " + contentDbName, e, null, null);
        }
    }

    /**
     * Synchronized so that concurrent first calls create the default connector only once; if
     * setPersistenceConnector stored null, the next call creates the default again.
     */
    public synchronized static HanaPersistenceConnector getPersistenceConnector() {
        if (persistenceConnector == null) {
            persistenceConnector = HanaDataBaseConnector.getInstance();
        }
        return persistenceConnector;
    }

    /**
     * Replaces the connector for every later call, including asynchronous threads that have not
     * yet reached getPersistenceConnector.
     */
    public static void setPersistenceConnector(HanaPersistenceConnector persistenceConnector) {
        HanaPersistenceWrapper.persistenceConnector = persistenceConnector;
    }

	/**
	 * Deletes the space only when full text search is enabled globally and fullTextIndexed is
	 * non-null; otherwise it just enters and leaves the BlockedAnalyzer section.
	 */
	public static void deleteSpace(String contentDbName, Long fullTextIndexed, EcmContext context) {
		String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
		try {
			BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null, context);
			try {
				if (PersistenceUtils.isFullTextSearchEnabled() && fullTextIndexed != null) {
					try {
						getPersistenceConnector().deleteSpace(contentDbName);
					} catch (PersistenceException e) {
						// Wrapped so that the outer catch, which handles only runtime exceptions,
						// turns it into the traced "delete space failed" error.
						throw new CmisRuntimeException("error", e);
					}
				}
			} finally {
				// Leaving in finally keeps enter and leave paired even when the connector throws.
				BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, context);
			}
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("delete space failed", repositoryId, context, e, true, logger);
		}
	}

	/**
	 * Unlike deleteSpace, creation depends only on fullTextIndexed being non-null and enters no
	 * BlockedAnalyzer section; types is passed unchanged to the connector.
	 */
	public static void createSpace(String contentDbName, Long fullTextIndexed, List<TypeDefinition> types, EcmContext context) {
		String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
		try {
			if (fullTextIndexed != null) {
				try {
					getPersistenceConnector().createSpace(contentDbName, types);
				} catch (PersistenceException e) {
					throw new CmisRuntimeException("error", e);
				}
			}
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("create space failed", repositoryId, context, e, true, logger);
		}
	}
	
	/**
	 * Passes a null change token, and any exception is only logged.
	 */
	public static void toBeRemovedNoException(RepositoryDao repDao, String objectId) {
		try {
			toBeRemovedPrivate(repDao, objectId, null);
		} catch (Exception e) {
			String message = "PersistenceWrapper.toBeRemovedNoException() for object: " + objectId;
			log(repDao, e, message);
		}
	}

	public static void toBeRemoved(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
		try {
			toBeRemovedPrivate(repDao, objectId, persistenceChangeToken);
		} catch (Exception e) {
			String message = "HanaPersistenceWrapper.toBeRemoved() for object: " + objectId;
			throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}
	
	/**
	 * Does nothing for repositories without full text indexing; otherwise the current time is
	 * handed to the connector along with the token.
	 */
	private static void toBeRemovedPrivate(RepositoryDao repDao, String objectId, String persistenceChangeToken) throws PersistenceException {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		if (cacheInfo.getRepInfo().getFullTextIndexed() != null) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
			BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			try {
				getPersistenceConnector().toBeRemoved(contentDbName, objectId, persistenceChangeToken, System.currentTimeMillis());
			} finally {
				BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			}
		}
	}
	
	/**
	 * Uses the same checks as toBeRemoved, but calls the connector's remove, which takes no
	 * timestamp.
	 */
	public static void remove(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
		try {
			removePrivate(repDao, objectId, persistenceChangeToken);
		} catch (Exception e) {
			String message = "PersistenceWrapper.toBeRemoved() for object: " + objectId;
			throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}

	private static void removePrivate(RepositoryDao repDao, String objectId, String persistenceChangeToken) throws PersistenceException {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		if (cacheInfo.getRepInfo().getFullTextIndexed() != null) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
			BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			try {
				getPersistenceConnector().remove(contentDbName, objectId, persistenceChangeToken);
			} finally {
				BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			}
		}
	}


	private static void log(RepositoryDao repDao, Exception se, String message) {
		AbstractTracer.logError(logger, message, se, repDao.getRepositoryId(), repDao.getContext());
	}

	/**
	 * The not-supported check throws a runtime exception, which the catch for PersistenceException
	 * lets through unchanged; only connector failures become a generic CmisRuntimeException.
	 * Queries enter no BlockedAnalyzer section.
	 */
	public static List<ContentInfo> query(RepositoryDao repDao, Set<String> types, Set<String> principals,
			Conditions.HanaCondition cmisHanaCondition, List<Orders.Order> orderBy, BigInteger maxItems, BigInteger skipCount) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return getPersistenceConnector().query(contentDbName, types, principals, cmisHanaCondition, orderBy, maxItems, skipCount);
		} catch (PersistenceException e) {
			throw new CmisRuntimeException("error", e);
		}
	}

	/**
	 * RuntimeException is caught too, so the not-supported error thrown here also reaches the
	 * caller wrapped by Tracer with the object id.
	 */
	public static PersistenceInfo getInfo(RepositoryDao repDao, String objectId) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return getPersistenceConnector().getInfo(contentDbName, objectId);
		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("getInfo failed for object " + objectId, repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("getInfo failed for object " + objectId, repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}


	/**
	 * Pages through persistence infos: the Holder's value is passed to the connector, and it is
	 * moved forward when a full page comes back, ready for the next call.
	 */
	public static List<PersistenceInfo> getInfos(RepositoryDao repDao, Long fromTimestamp, Holder<Long> timeBeforeMarker, 
			int softLimitToNumberOfInfos, boolean toBeRemovedOnly) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			List<PersistenceInfo> result = getPersistenceConnector().getInfos(contentDbName, fromTimestamp, timeBeforeMarker.getValue(), softLimitToNumberOfInfos, toBeRemovedOnly);
			// A page at or above the soft limit means more may follow. For example, with a limit
			// of 100, 100 results whose last timestamp is 5000 set the marker to 5001, while a
			// shorter page leaves it unchanged. The limit must be positive, since an empty result
			// with limit 0 would read index -1.
			if (result != null && result.size() >= softLimitToNumberOfInfos) {
				Long lastTime = result.get(result.size()-1).getTimestamp();
				timeBeforeMarker.setValue(lastTime + 1);
			}
			return result;
		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}


	/**
	 * 
	 * @param repDao
	 * @param objectData
	 * @param contentInputStream
	 * @param persistenceChangeToken
	 * @param skipIfQueueIsFull passed to the check of unprocessed documents; an asynchronous store requires it to be true
	 * @param syncWithContent if false, the store is done asynchronously with a separate thread, otherwise it is synchronous
	 */
	public static void storeNoException(RepositoryDao repDao, ObjectDataMongo objectData, ContentInputStream contentInputStream, 
			String persistenceChangeToken, boolean skipIfQueueIsFull, boolean syncWithContent) {
		// These checks sit outside the try, so null arguments still throw despite the NoException
		// name; everything after them is only logged.
		if (repDao == null || objectData == null) {
			throw new CmisRuntimeException("parameter null");
		}
		try {
			storePrivate(repDao, objectData, contentInputStream, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
		} catch (Exception e) {
			String message = "PersistenceWrapper.storeNoException failed for object " + objectData.getId();
			log(repDao, e, message);
		}
	}
	
	/**
	 * @param repDao
	 * @param objectData
	 * @param persistenceChangeToken
	 * @param skipIfQueueIsFull passed to the check of unprocessed documents; an asynchronous store requires it to be true
	 * @param syncWithContent if false, the store is done asynchronously with a separate thread, otherwise it is synchronous
	 */
	public static void store(RepositoryDao repDao, ObjectDataMongo objectData, String persistenceChangeToken, boolean skipIfQueueIsFull, boolean syncWithContent) {
		if (repDao == null || objectData == null) {
			throw new CmisRuntimeException("parameter null");
		}
		try {
			storePrivate(repDao, objectData, null, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
		} catch (Exception e) {
			String message = "PersistenceWrapper.store failed for object " + objectData.getId();
			throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}
	
	private static void storePrivate(RepositoryDao repDao, ObjectDataMongo objectData, ContentInputStream contentInputStream, 
			String persistenceChangeToken, boolean skipIfQueueIsFull, boolean syncWithContent) throws IOException, PersistenceException {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		// Nothing is stored unless the repository is indexed and the object passes
		// isSendToFullTextIndex.
		if (cacheInfo.getRepInfo().getFullTextIndexed() != null && HanaFullTextHelper.isSendToFullTextIndex(repDao, objectData)) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
			PersistenceObject persistenceObject = PersistenceWrapper.createPersistenceInfo(repDao, objectData);
			TypeDefinition typeDefinition = persistenceObject.getTypeDefinition();
			InputStream inputStream = null;
			// Set once storeSyncOrAsync returns without an exception; the finally below uses it to
			// decide who closes the stream.
			boolean handedOver = false;
			try {
				if (HanaFullTextHelper.isContentFullTextIndexable(repDao, objectData, typeDefinition)) {
					// An asynchronous store always fetches its own stream, because the thread
					// keeps reading after this method returns and the caller's stream stays with
					// the caller.
					if (!syncWithContent) {
						inputStream = PersistenceWrapper.fetchContent(contentDbName, persistenceObject, persistenceObject.getContentId());
					} else if (contentInputStream != null) {
						// The caller may already have read this stream, so it is rewound before
						// reuse.
						contentInputStream.rewind();
						inputStream = contentInputStream;
					} else {
						inputStream = PersistenceWrapper.fetchContent(contentDbName, persistenceObject, persistenceObject.getContentId());
					}
				} else {
					// Content that fails the indexability checks is dropped from the object, so
					// only metadata is stored.
					persistenceObject.removeContentStreamId();
				}
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
				try {
					if (inputStream != null) {
						storeSyncOrAsync(contentDbName, persistenceObject, inputStream, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
						handedOver = true;
					} else {
						// Metadata-only stores are always synchronous and never reach the queue
						// check in storeSyncOrAsync.
						getPersistenceConnector().store(contentDbName, persistenceObject, null, persistenceChangeToken, System.currentTimeMillis());
					}
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
				}
			} finally {
				// Closes a stream fetched here for a synchronous store; a caller's stream
				// stays with the caller, and an async stream is closed by the thread once handed over.
				if (inputStream != null && (syncWithContent ? contentInputStream == null : !handedOver)) {
					EcmUtils.close(inputStream);				
				}
			}
		}
		
	}

	private static void storeSyncOrAsync(String contentDbName, PersistenceObject persistenceObject, 
			InputStream inputStream, String persistenceChangeToken, boolean skipIfQueueIsFull, boolean syncWithContent) throws PersistenceException {
		// Refuses an asynchronous store that would not skip when the queue is full; a synchronous
		// store passes with either value.
		if (skipIfQueueIsFull == false && syncWithContent == false) {
			throw new CmisRuntimeException("Prevent waiting long running background processes"); 
		}
		// Runs before either path, so if it throws, no thread is started and no synchronous store
		// happens.
		HanaPersistenceMemoryChecker.checkNumOfUnprocessedDocs(skipIfQueueIsFull);
		if (syncWithContent) {
			getPersistenceConnector().store(contentDbName, persistenceObject, inputStream, persistenceChangeToken, System.currentTimeMillis());
		} else {
			// A new thread is started for every asynchronous store.
			HanaPersistenceWrapper wrapper = new HanaPersistenceWrapper(contentDbName, persistenceObject, inputStream, persistenceChangeToken);
			wrapper.start();
			// In test mode the caller waits for the thread, so the stored state is visible on
			// return; an interrupt becomes a CmisRuntimeException.
			if (EcmConfig.runsInTestMode()) {
				try {
					wrapper.join();
				} catch (InterruptedException e) {
					throw new CmisRuntimeException("error", e);
				}
			}
		}
	}
	
	/**
	 * @param repDao
	 * @param objectData only metadata will be stored
	 * @param persistenceChangeToken
	 * @return the new persistence change token if the object has full text indexable content, otherwise null
	 */
	public static String storeMetaDataNoException(RepositoryDao repDao, ObjectDataMongo objectData, String persistenceChangeToken) {
		// As in storeNoException, null arguments throw; later failures are logged and yield null,
		// the same result as content that is not indexable.
		if (repDao == null || objectData == null) {
			throw new CmisRuntimeException("parameter null");		
		}
		try {
			return storeMetaDataPrivate(repDao, objectData, persistenceChangeToken);
		} catch (Exception e) {
			String message = "PersistenceWrapper.storeMetaDataNoException failed for object " + objectData.getId();
			log(repDao, e, message);
			return null;
		}
	}
	
	private static String storeMetaDataPrivate(RepositoryDao repDao, ObjectDataMongo objectData, String persistenceChangeToken) throws IOException, PersistenceException {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		if (cacheInfo.getRepInfo().getFullTextIndexed() != null && HanaFullTextHelper.isSendToFullTextIndex(repDao, objectData)) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
			PersistenceObject persistenceObject = PersistenceWrapper.createPersistenceInfo(repDao, objectData);
			TypeDefinition typeDefinition = persistenceObject.getTypeDefinition();
			// typeDefinition comes from the persistence object; when it is non-null, the helper
			// skips its own lookup.
			if (!HanaFullTextHelper.isContentFullTextIndexable(repDao, objectData, typeDefinition)) {
				persistenceObject.removeContentStreamId();
			}
			BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			try {
				String newPersistenceCt = getPersistenceConnector().store(contentDbName, persistenceObject, null, persistenceChangeToken, System.currentTimeMillis());
				// The return value is decided after the store. A document without
				// CONTENT_STREAM_ID, or whose content fails the checks, gets null even though its
				// metadata was stored; only indexable content returns the connector's new token.
				String contentStreamId = (String) objectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
				if (contentStreamId == null) {
					return null;
				}
				// Repeats the check from above with the same arguments instead of reusing its
				// result.
				if (!HanaFullTextHelper.isContentFullTextIndexable(repDao, objectData, typeDefinition)) {
					return null;
				}
				return newPersistenceCt;
			} finally {
				BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, repDao.getContext());
			}
		}
		// Also null when the repository is not indexed or the object is not sent.
		return null;
	}
	

	/**
	 * @param repDao
	 * @return false if recalculating the trees failed
	 */
	public static boolean refreshSearchFromHere(RepositoryDao repDao) {
		boolean success = true;
		CacheInfo cacheInfo = repDao.getCacheInfo();
		if (cacheInfo.getRepInfo().getFullTextIndexed() != null) {
			try {
				String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
				getPersistenceConnector().calcTrees(contentDbName);
			} catch (Exception e) {		
				String message = null;
				final int maxMessageLength = 1000;
				// A message of up to 1000 characters is logged in one entry with the exception. A
				// longer one, for example 2500 characters, is logged twice: first the full
				// exception without adding it to the problem cache, then only its first 1000
				// characters without the exception. A null message appears as the text "null".
				if (e.getMessage() == null || e.getMessage().length() <= maxMessageLength) {
					message = e.getMessage();	
					AbstractTracer.logError(logger, "PersistenceWrapper.refreshSearchFromHere: " + message + "(complete stack in trace files)", e, repDao.getRepositoryId(), repDao.getContext());		
				} else {
					message = e.getMessage().substring(0, maxMessageLength);
					final boolean addToProblemCache = false;
					AbstractTracer.logError(logger, "PersistenceWrapper.refreshSearchFromHere: ", e, repDao.getRepositoryId(), addToProblemCache, repDao.getContext());		
					AbstractTracer.logError(logger, "PersistenceWrapper.refreshSearchFromHere: " + message + "(complete stack in trace files)", null, repDao.getRepositoryId(), repDao.getContext());		
				}
				success = false;
			}
		}
		return success;
	}

	
}
