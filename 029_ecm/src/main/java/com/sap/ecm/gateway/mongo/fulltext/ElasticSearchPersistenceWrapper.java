/*
 * Sends repository objects to an Elasticsearch full-text index through one static
 * ElasticPersistenceConnector, and reads index state back for info lookups, paged listings,
 * queries and a text statistics report. Most operations first check, through PersistenceUtils and
 * the repository settings cached in RepositoryDao, that Elasticsearch full-text search is
 * configured. They then resolve the tenant's content database name and pass it to the connector.
 * Index writes and removals sit between BlockedAnalyzer enter and leave calls, and failures are
 * rethrown as CMIS runtime exceptions carrying the repository id. The class also extends Thread:
 * the async entry points start one instance per job, a static counter guarded by a lock caps the
 * number of jobs, and run() records errors instead of throwing.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongo.NonMainServerIndexingEntry;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.BlockedAnalyzer;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.elastic.Condition;
import com.sap.ecm.gateway.elastic.ElasticDataBaseConnector;
import com.sap.ecm.gateway.elastic.Order;
import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.ElasticPersistenceConnector;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Each instance is a one-shot background job, either a store or a to-be-removed marking, chosen by
 * the constructor used; the static methods can also be called directly and synchronously.
 */
public class ElasticSearchPersistenceWrapper extends Thread {

	private static Logger logger = Logger.getLogger(ElasticSearchPersistenceWrapper.class);

	/**
	 * Shared by every thread and every static method; setPersistenceConnector can replace it,
	 * which affects all later calls.
	 */
	private static ElasticPersistenceConnector persistenceConnector = ElasticDataBaseConnector.getInstance();

	// called from background process
	private static Object asyncSyncObject = new Object();
	/**
	 * Counts jobs that have passed enterAsync and not yet reached releaseAsync; it is read and
	 * changed only while holding asyncSyncObject.
	 */
	private static int asyncCounter = 0;
	/**
	 * Fallback cap used when the esMaxNumOfAsyncThreads configuration entry is absent.
	 */
	private static final int MAX_NUM_OF_ASYNC_THREADS = 30;

	// which type of job
	private boolean isStore = false; // true: extract content and store
	/**
	 * Only one of isStore and isToBeRemoved is set to true, by the matching constructor; run()
	 * tests isStore first.
	 */
	private boolean isToBeRemoved = false; // true: object has been removed but still in full text index

	// data for the job - depending on the type of job from above
	private RepositoryDao repDao = null;
	private ObjectDataMongo objectDataMongo = null;
	private String objectId = null;
	/**
	 * Only the store constructor sets this token, so a removal job runs toBeRemoved with a null
	 * token.
	 */
	private String persistenceChangeToken = null;

	// stores an occurred error during background processing
	private Exception errorBackgroundProcess = null;

	/**
	 * Written by the worker thread in run(); callers should read it and errorBackgroundProcess
	 * only after join(), which makes the worker's writes visible to them.
	 */
	private ElasticSearchStoreInfo storeInfo = null;

	/**
	 * Builds a store job; nothing happens until start() runs run() on the new thread.
	 */
	public ElasticSearchPersistenceWrapper(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
		this.isStore = true;

		this.repDao = repDao;
		this.objectDataMongo = objectDataMongo;
		this.persistenceChangeToken = persistenceChangeToken;
	}

	/**
	 * Builds a removal job; only toBeRemovedAsyncNoException uses it.
	 */
	private ElasticSearchPersistenceWrapper(RepositoryDao repDao, String objectId) {
		this.isToBeRemoved = true;

		this.repDao = repDao;
		this.objectId = objectId;
	}

	/**
	 * Creates the index space only when fullTextIndexed is non-null; unlike deleteSpace it neither
	 * checks the global full-text switch nor enters BlockedAnalyzer. A PersistenceException is
	 * first wrapped in a CmisRuntimeException, and the outer catch then wraps that again as
	 * "create space failed".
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
		} catch (RuntimeException re) {
			throw Tracer.createCmisRuntimeException("create space failed", repositoryId, context, re, true, logger);
		}
	}
	
	/**
	 * Needs both the global full-text switch and a non-null fullTextIndexed before deleting; the
	 * finally block makes sure the BlockedAnalyzer leave call matches the enter even when
	 * deleteSpace throws.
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
						throw new CmisRuntimeException("error", e);
					}
				}
			} finally {
				BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null, context);
			}
		} catch (RuntimeException re) {
			throw Tracer.createCmisRuntimeException("delete space failed", repositoryId, context, re, true, logger);
		}
	}

	/**
	 * Worker body: it checks the thread cap, runs the job, and never lets an exception escape the
	 * thread, so callers learn of failures only through getErrorBackgroundProcess or the log.
	 */
	@Override
	public void run() {
		try {
			// When enterAsync refuses the job, nothing is stored or marked and no error is
			// recorded; the refusal is only logged inside enterAsync.
			if (enterAsync(repDao)) {
				if (isStore) {
					storeInfo = store(repDao, objectDataMongo, persistenceChangeToken);
				} else if (isToBeRemoved) {
					toBeRemoved(repDao, objectId, persistenceChangeToken);
				}
			}
		} catch (Exception e) {
			// Keeps the exception for callers that join the thread, such as the test-mode path in
			// the async entry points.
			errorBackgroundProcess = e;
			AbstractTracer.logError(logger, e.getMessage(), e, repDao.getRepositoryId(), repDao.getContext());
		} finally {
			// Runs even after a refused entry, because enterAsync increments the counter in every
			// case; skipping this would leave the count permanently too high.
			releaseAsync();
		}
	}

	/**
	 * Fire-and-forget store: it returns without waiting, except in test mode, and any exception
	 * from starting the thread is logged and swallowed. It does nothing when Elasticsearch
	 * full-text search is not configured for the repository.
	 */
	public static void storeAsyncNoException(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			try {
				// A job refused here is dropped silently, with no retry and no log entry.
				if (enterAsyncAllowed(getMaxNumOfAsyncThreads())) {
					// execute in worker thread
					ElasticSearchPersistenceWrapper executor = new ElasticSearchPersistenceWrapper(repDao, objectDataMongo, persistenceChangeToken);
					executor.start();

					// Joining in test mode makes the background store finish before the caller
					// goes on, so getStoreInfo and getErrorBackgroundProcess would hold final
					// values.
					if (EcmConfig.runsInTestMode()) {
						// in test senario wait for the thread to finish
						try {
							executor.join();
						} catch (InterruptedException e) {
							// This CmisRuntimeException is caught by the enclosing catch below and
							// only logged.
							throw new CmisRuntimeException("error", e);
						}
					}
				}
			} catch (Exception e) {
				Tracer.logError(logger, e.getMessage(), e, repDao.getRepositoryId(), repDao.getContext());
			}
		}
	}

	/**
	 * Always returns a result object; both flags stay at their defaults when search is off or
	 * isSendToFullTextIndex says no, and then the connector is not called.
	 */
	public static ElasticSearchStoreInfo store(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		ElasticSearchStoreInfo result = new ElasticSearchStoreInfo(objectDataMongo);
		if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions()) && ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
			result.setIsFullTextSearchable(true);
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = repDao.getRepositoryId();
			PersistenceObject persistenceObject = PersistenceWrapper.createPersistenceInfo(repDao, objectDataMongo);

			TypeDefinition typeDefinition = persistenceObject.getTypeDefinition();
			InputStream inputStream = null;
			try {
				// Content is streamed only for indexable objects; otherwise the content stream id
				// is removed, so the connector gets a null stream and an object without that id.
				if (ElasticSearchFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo, typeDefinition)) {
					result.setIsContentIndexed(true);
					inputStream = PersistenceWrapper.fetchContent(contentDbName, persistenceObject, persistenceObject.getContentId());
				} else {
					persistenceObject.removeContentStreamId();
				}
				// The content is fetched before entering BlockedAnalyzer, so time spent reading
				// content is not inside the blocked section.
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,
						repDao.getContext());
				try {
					// The same start time goes to the connector and to the duration; for example,
					// a start at 1000 ms and a return at 1250 ms record a duration of 250 ms with
					// the returned change token.
					long startTime = System.currentTimeMillis();
					String storedChangeToken = persistenceConnector.store(contentDbName, persistenceObject, inputStream, persistenceChangeToken, startTime);
					long duration = System.currentTimeMillis() - startTime;
					result.setStoreInfo(storedChangeToken, duration);
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,
							repDao.getContext());
				}
			} catch (Exception e) {
				String message = new StringBuilder("ElasticSearchPersistenceWrapper.store failed for object ").append(
						objectDataMongo.getId()).toString();
				throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true,
						logger);
			} finally {
				// The stream is closed whether the store succeeded or failed; it stays null when
				// content was not indexable or fetching it failed.
				if (inputStream != null) {
					EcmUtils.close(inputStream);
				}
			}
		}
		return result;
	}

	/**
	 * Records an index entry without content, flagged INDEXING_CONTENT_FAILED with a shortened
	 * error message, after content extraction has failed. It applies the same enablement and
	 * isSendToFullTextIndex checks as store and passes true as the connector's last argument,
	 * where storeError passes false.
	 */
	public static void storeContentError(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken, RuntimeException error) {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions()) && ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = repDao.getRepositoryId();
			PersistenceObject persistenceObject = PersistenceWrapper.createPersistenceInfo(repDao, objectDataMongo);
			persistenceObject.removeContentStreamId();
			String info = createErrorInfo(error);
			try {
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,
						repDao.getContext());
				try {
					persistenceConnector.store(contentDbName, persistenceObject, null, persistenceChangeToken, System.currentTimeMillis(), ElasticErrorState.INDEXING_CONTENT_FAILED, info, true);
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,
							repDao.getContext());
				}
			} catch (Exception e) {
				String message = new StringBuilder("ElasticSearchPersistenceWrapper.storeContentError failed for object ").append(
						objectDataMongo.getId()).toString();
				throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true,
						logger);
			} 
		}
	}

	/**
	 * Returns at most the first 100 characters of the message; for example, a 250-character
	 * message keeps characters 0 to 99. It returns null for a null error or a null message.
	 */
	private static String createErrorInfo(RuntimeException error) {
		String info = null;
		if (error != null) {
			info = error.getMessage();
			if (info != null && info.length() > 100) {
				info = info.substring(0, 100);
			}
		}
		return info;
	}

	/**
	 * Like storeContentError, but the object comes from createErrorPersistenceInfo, the caller
	 * chooses the error state, the content stream id is left untouched, and false goes to the
	 * connector's last argument.
	 */
	public static void storeError(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken, ElasticErrorState errorState, RuntimeException error) {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions()) && ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			String repositoryId = repDao.getRepositoryId();
			PersistenceObject persistenceObject = PersistenceWrapper.createErrorPersistenceInfo(repDao, objectDataMongo);
			String info = createErrorInfo(error);
			try {
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,
						repDao.getContext());
				try {
					persistenceConnector.store(contentDbName, persistenceObject, null, persistenceChangeToken, System.currentTimeMillis(), errorState, info, false);
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,
							repDao.getContext());
				}
			} catch (Exception e) {
				String message = new StringBuilder("ElasticSearchPersistenceWrapper.storeError failed for object ").append(
						objectDataMongo.getId()).toString();
				throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true,
						logger);
			} 
		}
	}

	/**
	 * Asynchronous counterpart of toBeRemoved, with the same swallow-and-log and test-mode join
	 * behavior as storeAsyncNoException.
	 */
	public static void toBeRemovedAsyncNoException(RepositoryDao repDao, String objectId) {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			try {
				if (enterAsyncAllowed(getMaxNumOfAsyncThreads())) {
					// execute in worker thread
					ElasticSearchPersistenceWrapper executor = new ElasticSearchPersistenceWrapper(repDao, objectId);
					executor.start();

					if (EcmConfig.runsInTestMode()) {
						// in test senario wait for the thread to finish
						try {
							executor.join();
						} catch (InterruptedException e) {
							throw new CmisRuntimeException("error", e);
						}
					}
				}
			} catch (Exception e) {
				Tracer.logError(logger, e.getMessage(), e, repDao.getRepositoryId(), repDao.getContext());
			}
		}
	}

	/**
	 * Reads the configuration on every call, so a changed value takes effect at the next check; a
	 * value that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	private static int getMaxNumOfAsyncThreads() {
		String maxNum = EcmConfig.getFirstGeneralString("esMaxNumOfAsyncThreads:");
		if (maxNum == null) {
			return MAX_NUM_OF_ASYNC_THREADS;
		} else {
			return Integer.parseInt(maxNum);
		}
	}

	/**
	 * Passes the current time with the token to the connector's toBeRemoved, for objects that have
	 * been removed but are still in the full-text index; it does nothing when Elasticsearch
	 * full-text search is off.
	 */
	public static void toBeRemoved(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
				String repositoryId = repDao.getRepositoryId();
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,
						repDao.getContext());
				try {
					persistenceConnector.toBeRemoved(contentDbName, objectId, persistenceChangeToken, System.currentTimeMillis());
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,
							repDao.getContext());
				}
			}
		} catch (Exception e) {
			String message = new StringBuilder("ElasticSearchPersistenceWrapper.toBeRemoved() for object: ").append(
					objectId).toString();
			throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true,
					logger);
		}
	}

	/**
	 * Calls the connector's remove instead of marking; enablement check, BlockedAnalyzer
	 * bracketing and error wrapping are the same as in toBeRemoved.
	 */
	public static void remove(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
				String repositoryId = repDao.getRepositoryId();
				BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,
						repDao.getContext());
				try {
					persistenceConnector.remove(contentDbName, objectId, persistenceChangeToken);
				} finally {
					BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,
							repDao.getContext());
				}
			}
		} catch (Exception e) {
			String message = new StringBuilder("PersistenceWrapper.toBeRemoved() for object: ").append(
					objectId).toString();
			throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true,
					logger);
		}
	}

	/**
	 * Wraps text extraction through the connector; errors carry no repository id or context
	 * because none is passed in.
	 */
	public static ExtractionResult getTikaResult(InputStream inStream, String name, String mimeType, int maxSizeOfResultText) {
		try {
			return persistenceConnector.extract(inStream, name, mimeType, maxSizeOfResultText);
		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException(e.getMessage(), null, null, e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException(e.getMessage(), null, null, e, true, logger);
		}
	}

	/**
	 * When search is not configured, the CmisNotSupportedException is itself a RuntimeException,
	 * so it reaches the second catch and is wrapped like any other failure.
	 */
	public static PersistenceInfo getInfo(RepositoryDao repDao, String objectId) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				throw new CmisNotSupportedException("repository does not support ES full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return persistenceConnector.getInfo(contentDbName, objectId);
		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException(new StringBuilder("getInfo failed for object ").append(objectId)
					.toString(), repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException(new StringBuilder("getInfo failed for object ").append(objectId)
					.toString(), repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}

	/**
	 * Pages through index entries: the Holder's current value goes in as the upper timestamp
	 * bound, and it must not be null because getValue is called on it.
	 */
	public static List<PersistenceInfo> getInfos(RepositoryDao repDao, Long fromTimestamp, Holder<Long> timeBeforeMarker, int softLimitToNumberOfInfos, boolean toBeRemovedOnly) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				throw new CmisNotSupportedException("repository does not support ES full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();

			List<PersistenceInfo> result = persistenceConnector.getInfos(contentDbName, fromTimestamp, (Long) timeBeforeMarker.getValue(),
					softLimitToNumberOfInfos, toBeRemovedOnly);

			// A full page moves the marker for the next call; for example, with a limit of 100 and
			// 100 results whose last timestamp is 5000, the marker becomes 5001. With fewer
			// results the marker keeps its old value, which tells the caller there is no more to
			// page.
			if (result != null && result.size() >= softLimitToNumberOfInfos) {
				// output limit reached => set marker
				Long lastTime = result.get(result.size()-1).getTimestamp();
				timeBeforeMarker.setValue(lastTime+1);
			}

			return result;

		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}

	/**
	 * Filters by error state within a time window; it sets no paging marker, so the caller must
	 * move the window itself.
	 */
	public static List<PersistenceInfo> getInfosWithSubState(RepositoryDao repDao, Long fromTimestamp, Long toTimestamp, int softLimitToNumberOfInfos, ElasticErrorState subState) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				throw new CmisNotSupportedException("repository does not support ES full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();

			List<PersistenceInfo> result = persistenceConnector.getInfos(contentDbName, fromTimestamp, toTimestamp, softLimitToNumberOfInfos, subState);

			return result;

		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}

	/**
	 * Same as getInfosWithSubState, but passes a String and so selects the connector's getInfos
	 * overload that filters by info text.
	 */
	public static List<PersistenceInfo> getInfosWithInfo(RepositoryDao repDao, Long fromTimestamp, Long toTimestamp, int softLimitToNumberOfInfos, String info) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				throw new CmisNotSupportedException("repository does not support ES full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();

			List<PersistenceInfo> result = persistenceConnector.getInfos(contentDbName, fromTimestamp, toTimestamp, softLimitToNumberOfInfos, info);

			return result;

		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
	}

	/**
	 * Hands the types, principals, condition, sort order and paging values to the connector
	 * unchanged; as in getInfo, the not-supported case ends up wrapped as "query failed".
	 */
	public static List<ContentInfo> query(RepositoryDao repDao, Set<String> types, Set<String> principals, Condition condition, List<Order> sort, BigInteger maxItems, BigInteger skipCount) {

		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
			if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return persistenceConnector.query(contentDbName, types, principals,condition, sort, maxItems,skipCount);
		} catch (PersistenceException e) {
			throw Tracer.createCmisRuntimeException("query failed", repDao.getRepositoryId(), repDao.getContext(), e, true,
					logger);
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException("query failed", repDao.getRepositoryId(), repDao.getContext(), e, true,
					logger);
		}
	}

	public static ElasticPersistenceConnector getPersistenceConnector() {
		return persistenceConnector;
	}

	/**
	 * Builds a plain-text admin report for one tenant and repository, using an admin context.
	 * Unlike getStatistics, it returns a message instead of throwing when Elasticsearch is not
	 * configured, and PersistenceException is the only failure it converts here.
	 */
	public static String showFullTextElasticSearchStatistics(String repositoryId, String tenant) {
		if (repositoryId == null || tenant == null) {
			throw new CmisInvalidArgumentException("parameter is null");
		} else {
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
			RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
			try {
				if (!PersistenceUtils.isElasticSearchFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
					return "No full text search with Elasticsearch is configured";
				} else {
					// Date(0) is the Unix epoch, so the node count covers everything created up to
					// now.
					Date startDate = new Date(0);
					Date untilDate = new Date(System.currentTimeMillis());
					long countNodes = MongoServiceCommandWrapper.countNodes(repositoryId, tenant, null, null, startDate, untilDate);
					StringBuffer resultBuffer = new StringBuffer(new StringBuilder("Number of Nodes: ").append(countNodes).toString());
					resultBuffer.append("\n\nSearch Path Statistics:");
					// The search path section shows one of three outcomes: in-tree search not
					// configured, no statistics returned, or the statistics text.
					if (!PersistenceUtils.isInTreeSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
						resultBuffer.append("\n  No InTreeSearch configured");
					} else {
						SearchPathStatistic searchPathStatistics = SearchPathAdapter.getSearchPathStatistics(repDao, true);
						if (searchPathStatistics == null) {
							resultBuffer.append("\n  Error - no index configured for search path computation");
						} else {
							resultBuffer.append("\n").append(searchPathStatistics.toString());
						}
					}
					ElasticSearchStatistics statistics = getStatistics(repDao);
					resultBuffer.append("\n\nElasticsearch Statistics: \n");
					resultBuffer.append(statistics.toString());
					return resultBuffer.toString();
				}
			} catch (PersistenceException e) {
				throw new CmisRuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Collects the last deindex sync date, the non-main-server indexing entry, one stored count
	 * per error state and the to-be-removed count. Each count is a separate connector call, made
	 * one after another.
	 */
	private static ElasticSearchStatistics getStatistics(RepositoryDao repDao) throws PersistenceException {
		CacheInfo cacheInfo = repDao.getCacheInfo();
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			throw new CmisNotSupportedException("repository does not support ES full text search");
		} else {
			TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
			String contentDbName = tenantInfo.getContentDbName();
			DeindexCollectionLastSyncDate syncDate = MongoDbDeindexCollHelper.getLastSyncDate(tenantInfo, repDao.getContext());
			NonMainServerIndexingEntry nonMainServerIndexingEntry = MongoDbDeindexCollHelper.getNonMainServerIndexingEntry(
					tenantInfo, repDao.getContext());
			long transientIndexingFailed = persistenceConnector.countStored(contentDbName, ElasticErrorState.TRANSIENT_INDEXING_FAILED);
			long firstIndexingFailed = persistenceConnector.countStored(contentDbName, ElasticErrorState.FIRST_INDEXING_FAILED);
			long secondIndexingFailed = persistenceConnector.countStored(contentDbName, ElasticErrorState.SECOND_INDEXING_FAILED);
			long contentIndexingFailed = persistenceConnector.countStored(contentDbName, ElasticErrorState.INDEXING_CONTENT_FAILED);
			long indexingFailed = persistenceConnector.countStored(contentDbName, ElasticErrorState.INDEXING_FAILED_COMPLETELY);
			long indexedCorrectly = persistenceConnector.countStored(contentDbName, ElasticErrorState.OK);
			long toBeRemoved = persistenceConnector.countToBeRemoved(contentDbName);
			return new ElasticSearchStatistics(syncDate, nonMainServerIndexingEntry, transientIndexingFailed, firstIndexingFailed, secondIndexingFailed, contentIndexingFailed,
					indexingFailed, toBeRemoved, indexedCorrectly);
		}
	}

	/**
	 * Returns false only when the current count is strictly above maxNumberAllowed and strictly
	 * below the configured limit; for example, 10 allowed, 15 running and a limit of 30 give
	 * false, while 31 running gives true.
	 */
	public static boolean enterAsyncAllowed(int maxNumberAllowed) {
		boolean result = true;
		synchronized (asyncSyncObject) {
			if (maxNumberAllowed < asyncCounter && asyncCounter < getMaxNumOfAsyncThreads()) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Increments before comparing, so with a limit of 30 and 30 jobs running, the 31st brings the
	 * count to 31, is refused and logged, and is then decremented again by run()'s finally block.
	 */
	private static boolean enterAsync(RepositoryDao repDao) {
		boolean result = true;
		synchronized (asyncSyncObject) {
			asyncCounter++;
			if (asyncCounter > getMaxNumOfAsyncThreads()) {
				result = false;
			} else {
				result = true;
			}
		}
		// Logging happens outside the lock, so other threads are not kept waiting while the error
		// is traced.
		if (!result) {
			Tracer.logError(logger, "ElasticSearchPersistenceWrapper.enterAsync(repDao)", null, repDao.getRepositoryId(),
					repDao.getContext());
		}
		return result;
	}

	/**
	 * Must run exactly once for each enterAsync call, whatever the result, to keep the count
	 * accurate.
	 */
	private static void releaseAsync() {
		synchronized (asyncSyncObject) {
			asyncCounter--;
		}
	}

	/**
	 * Changes the connector for all instances and static methods at once, including jobs already
	 * running that have not yet reached their connector call.
	 */
	public static void setPersistenceConnector(ElasticPersistenceConnector persistenceConnector) {
		ElasticSearchPersistenceWrapper.persistenceConnector = persistenceConnector;
	}

	/**
	 * Null when the job succeeded, was refused, or has not finished; reliable only after join().
	 */
	public Exception getErrorBackgroundProcess() {
		return errorBackgroundProcess;
	}

	/**
	 * Null for removal jobs, refused jobs and failed stores; set only when store returned
	 * normally.
	 */
	public ElasticSearchStoreInfo getStoreInfo() {
		return storeInfo;
	}
}
