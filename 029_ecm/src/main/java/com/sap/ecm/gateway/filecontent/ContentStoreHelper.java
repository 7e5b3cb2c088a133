/*
 * Serves as the single static entry point for content-store operations. Each content operation
 * first obtains one shared Store from getContentStore and then hands it, with the caller's
 * arguments, to ContentStoreWriter or ContentStoreReader. Delete-queue, statistics and stat-sum
 * bookkeeping go straight to the Mongo collection helpers and never create a store.
 * getContentStore resolves the store once per process, checked in this order: an injected test
 * store, a cloud-foundry object store, then a file store under the configured content path.
 * findContent turns CMIS offset and length values into long values before reading, and the
 * recovery-landscape methods map onto their multi-DC counterparts.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongo.DeleteCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeleteCollHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbStatSumCollHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbStatisticCollHelper;
import com.sap.ecm.gateway.commons.mongo.StatSumCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.StatisticsCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.gateway.filecontent.store.PartitionSizeConfiguration;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.GeneralSystemInfo;
import com.sap.ecm.server.internal.MasterPasswordConfiguration;
import com.sap.ecm.server.internal.impl.MasterPasswordConfigurationImpl;
import com.sap.ecm.server.internal.impl.ObjectStoreFactory;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Access to the content store via {@code com.sap.ecm.gateway.filecontent.store.Store} with support for partitions
 */
public class ContentStoreHelper {

	/**
	 * The product 3*24*60*60*1000 = 259,200,000 ms is computed in int arithmetic, which still
	 * fits, and is then widened to long. The field is public and not final, so
	 * cleanEmptyFoldersInContentStore uses whatever value it holds at the time of each call.
	 */
	public static long CLEAN_EMPTY_FOLDER_BORDER = 3*24*60*60*1000; //3 day
	
	private static Logger logger = Logger
			.getLogger(ContentStoreHelper.class);

	/**
	 * When non-null, getContentStore returns this store before checking any configuration, so
	 * neither of the lazily built stores is ever created.
	 */
	private static Store testContentStore;

	/**
	 * This field is volatile so that the double-checked locking in getContentStore only ever
	 * publishes a fully assigned reference to other threads.
	 */
	private static volatile Store CONTENT_STORE = null;

	/**
	 * This field is set inside the lock from EcmConfig.getContentPath and feeds the outer null
	 * check of the file-store branch.
	 */
	private static volatile String CONTENT_PATH = null;

	/** used in cloudfoundry environment if object store is used */
	private static volatile Store OBJECT_STORE = null;

	/**
	 * One lock guards both lazy initializations, the object store and the file store, so neither
	 * can be built while the other is being built.
	 */
	private static Object SYNC_OBJ = new Object();


	public static void createContentFile(String repositoryId,
			TenantInfoMongo ecmDbInfo, Holder<String> contentStreamId,
			RewindableInputStream in, ContentStoreInfo contentStoreInfo, EcmContext ecmContext) {

		// A null or empty key is rejected before getContentStore runs, so an invalid call never
		// triggers store initialization.
		if (contentStoreInfo.getContentKey() == null || contentStoreInfo.getContentKey().isEmpty()) {
			throw new CmisInvalidArgumentException(" no content key provided");
		}
		Store storeInstance =  getContentStore();
		
		ContentStoreWriter.createContentFile(repositoryId, storeInstance, ecmDbInfo,
				contentStreamId, in, contentStoreInfo, ecmContext);
		
	}
	
	public static void cleanEmptyFoldersInContentStore(String repositoryId,
			TenantInfoMongo ecmDbInfo, long fromTimestampIncluded, long toTimestampExcluded, EcmContext ecmContext) {
		
		// The upper border must be at least CLEAN_EMPTY_FOLDER_BORDER in the past. For example,
		// with now = 1,000,000,000,000 the border must be ≤ 999,740,800,000, and a value exactly
		// equal to that still passes because the comparison is strict.
		if (toTimestampExcluded > (System.currentTimeMillis() - CLEAN_EMPTY_FOLDER_BORDER)) {
			throw Tracer.createInvalidArgumentException("toTimestampExcluded too new (must be at least three days old): " + toTimestampExcluded, repositoryId, ecmContext, null);
		}
		
		Store storeInstance =  getContentStore();
		
		ContentStoreWriter.cleanEmptyFoldersInContentStore(repositoryId, storeInstance, ecmDbInfo, fromTimestampIncluded, toTimestampExcluded, ecmContext);
		
	}
	
	public static long getFirstWriteTimeStamp(String repositoryId,
			TenantInfoMongo ecmDbInfo, EcmContext ecmContext) {
		
		Store storeInstance =  getContentStore();
		
		return ContentStoreWriter.getFirstWriteTimeStamp(repositoryId, storeInstance, ecmDbInfo, ecmContext);
	
	}

	/**
	 * This method validates the CMIS range arguments, converts them to long values clipped to the
	 * file size, and lets ContentStoreReader open the stream for that range.
	 */
	public static InputStream findContent(String contentDbName,
			String contentId, BigInteger fileSizeCmis, BigInteger offsetCmis,
			BigInteger lengthCmis, String contentKeyHex, EcmContext ecmContext) {

		if (contentKeyHex == null || contentKeyHex.isEmpty()) {
			throw new CmisInvalidArgumentException(" no content key provided");
		}

		Store storeInstance =  getContentStore();

		// The offset is only checked when one is given, and fileSizeCmis must then be non-null for
		// the comparison. An offset equal to the size is rejected; for example, with size 100,
		// offset 100 fails and offset 99 passes.
		if (offsetCmis != null) {
			if (EcmBigIntegerUtils.isNegativ(offsetCmis)) {
				throw new CmisInvalidArgumentException("Offset is negative: "
						+ offsetCmis);
			}
			if (offsetCmis.compareTo(fileSizeCmis) >= 0) {
				throw new CmisInvalidArgumentException("Offset is too large: "
						+ offsetCmis);
			}
		}
		// Lengths below one are rejected. Whether a null length passes is decided by
		// EcmBigIntegerUtils.isSmaller, and the code below treats null as "to the end of the
		// file".
		if (EcmBigIntegerUtils.isSmaller(lengthCmis, 1)) {
			throw new CmisInvalidArgumentException("Length is negative or zero: "
					+ lengthCmis);
		}

		// Both values stay at -1 when neither offset nor length is given, and they are passed to
		// the reader as is.
		long offset = -1;
		long length = -1;

		// Here the length is clipped to what remains after the offset. For example, with size 100,
		// offset 40 and length 100, the length becomes 60.
		if (offsetCmis != null && lengthCmis != null) {
			offset = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(offsetCmis);
			length = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(lengthCmis);
			long fileSize =  EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(fileSizeCmis);
			if (length > (fileSize - offset)) {
				length = fileSize - offset;
			}
		} else {
			// Only an offset is given, so the read runs to the end of the file. For example, with
			// size 100 and offset 40, the length becomes 60.
			if (offsetCmis != null) {   //length == null
				offset = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(offsetCmis);
				long fileSize =  EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(fileSizeCmis);
				length = fileSize - offset;
			} else {
				// Only a length is given, so the read starts at 0 and is clipped to the size. For
				// example, with length 150 and size 100, the length becomes 100.
				if (lengthCmis != null) {   //offset == null
					offset = 0L;
					length = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(lengthCmis);
					long fileSize =  EcmBigIntegerUtils.throwExceptionIfIsLargerMaxLongReturnVal(fileSizeCmis);
					if (length > fileSize) {
						length = fileSize;
					}
				}
			}
		}

		return ContentStoreReader.findContent(storeInstance, contentDbName,
				contentId, offset, length, contentKeyHex, ecmContext);
	}

	public static void removeContentDirectly(String contentDbName, String contentId, EcmContext ecmContext) {
		
		Store storeInstance = getContentStore();
		
		ContentStoreWriter.removeContentDirectly(storeInstance, contentDbName, contentId, ecmContext);
		
	}

	/**
	 * Index creation touches only the three Mongo collections (delete queue, statistics, stat
	 * sums) and does not need the store.
	 */
	public static void ensureIndexes(String repositoryId,
			TenantInfoMongo ecmDbInfo, EcmContext ecmContext) {
		MongoDbDeleteCollHelper.ensureIndexes(repositoryId, ecmDbInfo, ecmContext);
		MongoDbStatisticCollHelper.ensureIndexes(repositoryId, ecmDbInfo, ecmContext);
		MongoDbStatSumCollHelper.ensureIndexes(repositoryId, ecmDbInfo, ecmContext);
	}

	/**
	 * Lazily creates the store if necessary and returns it
	 * @return the contentStore
	 */
	public static Store getContentStore() {
		
		// An injected test store takes precedence over all configuration.
		if (testContentStore != null) {
			return testContentStore;
		}
		
		// The object store is used only when all four conditions hold. In any other case,
		// including cloud-foundry runs with a content path set, control falls through to the file
		// store below.
		if (ConstDbsAndCollections.isCloudFoundryRuntime()
				&& EcmConfig.containsNotGeneralString("cf_objectStoreDisabled:enabled")
				&& (EcmConfig.getContentPath() == null) 
				&& (EcmConfig.runsInTestMode() == false)) {
			
			// This is double-checked locking: the inner check stops a second thread that waited on
			// the lock from building another object store.
			if (OBJECT_STORE == null) {
				synchronized (SYNC_OBJ) {
					if (OBJECT_STORE == null) {
						String clusterId = EcmConfigApi.getGeneralSystemInfoFromCache().getContentStoreIdentifier();
						OBJECT_STORE = (Store) ObjectStoreFactory.getObjectStore(clusterId);
					}
				}
			}
			return OBJECT_STORE;
		}
		
		// The outer check also looks at CONTENT_PATH, while the inner check looks only at
		// CONTENT_STORE, so a store that is already built is never rebuilt.
		if (CONTENT_PATH == null || CONTENT_STORE == null) {
			synchronized (SYNC_OBJ) {
				if (CONTENT_STORE == null) {
					CONTENT_PATH = EcmConfig.getContentPath();
					// Without a path, an exception is thrown and CONTENT_STORE stays null, so the
					// next call tries the initialization again.
					if (CONTENT_PATH == null) {
						throw Tracer.createCmisRuntimeException("no content path configured", null, null, null, logger);
					}
					Store tmpStore = null;
					// Local and cloud-foundry runs get a test instance with a locally created
					// master-password configuration. Its local partition is activated at once, and
					// any IOException or PasswordException is wrapped in CmisRuntimeException
					// before CONTENT_STORE is assigned, so a failed activation leaves the field
					// null.
					if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
						MasterPasswordConfiguration localConfiguration;
						// The configuration is stamped with the current time in milliseconds.
						localConfiguration = MasterPasswordConfigurationImpl.getInstance("superSecret", (new Date()).getTime()); 
						tmpStore = Store.getTestInstance(CONTENT_PATH, EcmConfigApi.getGeneralSystemInfoFromCache().getContentStoreIdentifier(), localConfiguration);
						try {
							tmpStore.activateLocalPartition();
						} catch (IOException e) {
							throw new CmisRuntimeException(e.getMessage(), e);
						} catch (PasswordException e) {
							throw new CmisRuntimeException(e.getMessage(), e);
						}						
					}
					else {
						GeneralSystemInfo info = EcmConfigApi.getGeneralSystemInfoFromCache();
						// Without system info, only a warning is logged and tmpStore stays null.
						// This call then returns null, and the next call attempts the
						// initialization again.
						if (info == null) {
							CONTENT_STORE = null;
							Tracer.logWarning(logger, "Failed to get CS identifier from config", null);
						}
						else {
							tmpStore = Store.getInstance(CONTENT_PATH, info.getContentStoreIdentifier()); 						
						}
					}
					// The field is assigned only after the store is fully built and activated, so
					// other threads never see a half-initialized store.
					CONTENT_STORE = tmpStore;
				}
			}
		}

		// The result can be null when the system info was missing during initialization.
		return CONTENT_STORE;
	}
	
	public static List<DeleteCollectionEntryMongo> getEntriesFromDeleteColl(
			TenantInfoMongo ecmDbInfo, long timeBorder, int numOfItems, EcmContext ecmContext) {
		return MongoDbDeleteCollHelper.getEntriesFromDeleteColl(ecmDbInfo, timeBorder, numOfItems, ecmContext);
	}

	/**
	 * Content for each id in idsRemoveContent is removed first, then the Mongo delete queue is
	 * updated for both lists. If a removal throws, the queue update never runs and all entries
	 * stay queued.
	 */
	public static void updateDeleteColl(String repositoryId,
			TenantInfoMongo ecmDbInfo,
			List<DeleteCollectionEntryMongo> idsNotRemoveContent,
			List<String> idsRemoveContent, EcmContext ecmContext) {
		
		String contentDbName = ecmDbInfo.getContentDbName();
		
		Store storeInstance = getContentStore();
		
		// With an empty list, only the Mongo update below takes place.
		for (String contentId : idsRemoveContent) {
			ContentStoreWriter.removeContentDirectly(storeInstance, contentDbName, contentId, ecmContext);
		}
		MongoDbDeleteCollHelper.removeFromDeleteColl(repositoryId, ecmDbInfo, idsNotRemoveContent, idsRemoveContent, ecmContext);
	}

	/**
	 * This call resolves the store and lets ContentStoreReader collect the content ids of the
	 * given database within the time window.
	 */
	public static Set<String> getContentIdsFromContentStore(String contentDbName, long atLeastFromInMillis, long atLeastToInMillis, EcmContext ecmContext) {

		Store storeInstance =  getContentStore();
		
		return ContentStoreReader.getContentIdsFromContentStore(storeInstance, contentDbName, atLeastFromInMillis, atLeastToInMillis, ecmContext);
	}

	/**
	 * Returns an iterator over the documents of a content space.
	 * 
	 * @param space - name of the content space
	 * @param lastReplicated 
	 * @param untilDate - upper time border in milliseconds
	 */
	public static ContentIdInfoIterator getDocumentsIterator(String space, ContentIdInfo lastReplicated, 
			long untilDate, EcmContext ecmContext) {

		Store storeInstance =  getContentStore();
		
		// The iterator comes from ContentStoreReader, which receives lastReplicated and untilDate
		// unchanged.
		return ContentStoreReader.getDocumentsIterator(storeInstance, space, lastReplicated, untilDate, ecmContext);
	}
		
	public static ContentIdInfo getContentIdInfo(String contentDbName, String contentId, EcmContext ecmContext) {
		
		Store storeInstance =  getContentStore();
		
		return ContentStoreReader.getContentIdInfo(storeInstance, contentDbName, contentId, ecmContext);
	}
	
	/**
	 * This reads from the Mongo delete queue only and does not touch the store.
	 */
	public static DeleteCollectionEntryMongo getDeleteCollEntry( TenantInfoMongo ecmDbInfo, 
			String contentId, EcmContext ecmContext) {
		return MongoDbDeleteCollHelper.getEntry(ecmDbInfo, contentId, ecmContext);
		
	}
	
	/**
	 * Even this read-only listing initializes the store if it does not exist yet.
	 */
	public static Set<String> getContentDbNames() {
		Store storeInstance =  getContentStore();
		
		return ContentStoreReader.getContentDbNames(storeInstance);
	}

	/**
	 * The timestamp is read from the delete-collection helper, not from the store itself.
	 */
	public static Long getLastContentStoreUpdateTime(
			TenantInfoMongo ecmDbInfo, EcmContext ecmContext) {
		return MongoDbDeleteCollHelper.getLastContentStoreUpdateTime(ecmDbInfo, ecmContext);
	}

	public static void setLastContentStoreUpdateTime(String repositoryId,
			TenantInfoMongo ecmDbInfo, long timeBorder,
			EcmContext ecmContext) {
		MongoDbDeleteCollHelper.setLastContentStoreUpdateTime(repositoryId, ecmDbInfo, timeBorder, ecmContext);
		
	}

	/**
	 * The statistics are the latest stat-sum entry in Mongo, not a scan of the store.
	 */
	public static StorageInfo getStats(TenantInfoMongo ecmDbInfo, EcmContext ecmContext) {
		
		return MongoDbStatSumCollHelper.getLastStatSum(ecmDbInfo, ecmContext);
		
	}

	
	public static void dropDataBase(String contentDbName, EcmContext ecmContext) {
		
		Store storeInstance = getContentStore();
		
		ContentStoreWriter.dropDataBase(storeInstance, contentDbName, ecmContext);
	}

	public static void dropBlockedDb(String contentDbName, EcmContext ecmContext) {
		
		Store storeInstance = getContentStore();
		
		ContentStoreWriter.dropBlockedDb(storeInstance, contentDbName, ecmContext);
	}

	public static void emptyRecyclingBin(EcmContext ecmContext) {

		// When the content store is disabled, nothing happens and no store is created.
		if (EcmConfig.isContentStoreEnabled()) {

			Store storeInstance = getContentStore();
			
			ContentStoreWriter.emptyRecyclingBin(storeInstance, ecmContext);
		}
	}

	/**
	 * The statistic is recorded with insert set to false before the id is queued for deletion.
	 * contentSize must be non-null for longValue.
	 */
	public static void enqueueForDelete(String repositoryId,
			TenantInfoMongo ecmDbInfo, String contentStreamId,
			BigInteger contentSize, EcmContext ecmContext) {

		MongoDbStatisticCollHelper.setStatisticsEntry(repositoryId, ecmDbInfo, contentStreamId, 
				contentSize.longValue(), false, ecmContext);

		MongoDbDeleteCollHelper.enqueueForDelete(repositoryId, ecmDbInfo, contentStreamId, ecmContext);	
	}

	/**
	 * For documents when put to or moved to content store set statistic in whole system
	 */
	public static void setInsertStatisticForContentStore(String repositoryId,
			TenantInfoMongo ecmDbInfo, String contentStreamId,
			Long contentSize, EcmContext ecmContext) {

		// A null size skips the statistic entirely, so nothing is written.
		if (contentSize == null) {
			return;
		}

		MongoDbStatisticCollHelper.setStatisticsEntry(repositoryId, ecmDbInfo, contentStreamId, 
				contentSize, true, ecmContext);

	}

	public static ArrayList<StatSumCollectionEntryMongo> getStatSumArray(
			TenantInfoMongo ecmDbInfo, EcmContext ecmContext) {
		return MongoDbStatSumCollHelper.getStatSumArray(ecmDbInfo,ecmContext);
	}

	public static List<StatisticsCollectionEntryMongo> getContentStoreStatEntries(
			TenantInfoMongo ecmDbInfo, long fromIncludingThis, EcmContext ecmContext) {
		return MongoDbStatisticCollHelper.getContentStoreStatEntries(ecmDbInfo, fromIncludingThis, ecmContext);
		
	}

	public static StatisticsCollectionEntryMongo getStatisticsEntry(
			TenantInfoMongo ecmDbInfo, String contentStreamId,
			boolean insert, EcmContext ecmContext) {
		return MongoDbStatisticCollHelper.getStatisticsEntry(ecmDbInfo, contentStreamId, insert, ecmContext);
	}

	public static void insertStatSum(String repositoryId,
			TenantInfoMongo ecmDbInfo, StatSumCollectionEntryMongo newStatSumEntry,
			EcmContext ecmContext) {
		MongoDbStatSumCollHelper.insertStatSum(repositoryId, ecmDbInfo, newStatSumEntry, ecmContext);

	}

	/**
	 * Both collections are pruned asynchronously, using the same exclusive time border.
	 */
	public static void deleteOldStatisticsEntries(String repositoryId,
			TenantInfoMongo ecmDbInfo, long beforeExcludingThis,
			EcmContext ecmContext) {
		MongoDbStatisticCollHelper.deleteOldEntriesAsync(repositoryId, ecmDbInfo, beforeExcludingThis, ecmContext);
		MongoDbStatSumCollHelper.deleteOldEntriesAsync(repositoryId, ecmDbInfo, beforeExcludingThis, ecmContext);
	}

	/**
	 * ContentStoreWriter creates the key with the store and the requested encryption length, which
	 * may be null.
	 */
	public static String createKey(String repositoryId,
			TenantInfoMongo ecmDbInfo, Integer contentEncryptionLength, EcmContext ecmContext) {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.createKey(repositoryId, ecmDbInfo, storeInstance, contentEncryptionLength, ecmContext);
	}

	/**
	 * Passing null brings back normal resolution, because getContentStore only short-circuits on a
	 * non-null test store.
	 */
	public static void setContentStoreForTest(Store contentStore) {
		testContentStore = contentStore;
		
	}

	/**
	 * The password pair is passed unchanged to ContentStoreWriter.activate, and PasswordException
	 * and IOException propagate to the caller.
	 */
	public static void activate(String password, String repeatedPassword, EcmContext ecmContext) throws PasswordException, IOException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.activate(storeInstance, password, repeatedPassword, ecmContext);
	}

	public static void activateForMultiDc(String password, boolean force) throws IOException, GeneralSecurityException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.activateForMultiDc(storeInstance, password, force);
	}

	/**
	 * This check is answered by ContentStoreReader against the current store.
	 */
	public static boolean isPartitionActive(String partitionId) {
		Store storeInstance = getContentStore();		
		return ContentStoreReader.isPartitionActive(storeInstance, partitionId);
	}

	/**
	 * The partition activation returns the list of strings produced by ContentStoreWriter.
	 */
	public static List<String> activatePartition(String partitionId, boolean forced, String mode) throws IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.activatePartition(storeInstance, partitionId, forced, mode);
	}

	public static void activatePartitionsForMultiDc(Map<String, PartitionManager.Mode> partitionModeMap) throws IOException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.activatePartitionsForMultiDc(storeInstance, partitionModeMap);
	}

	/**
	 * The returned bytes are whatever ContentStoreWriter.createSpaceForMultiDc produces for the
	 * space.
	 */
	public static byte[] createSpaceForMultiDc(String spaceId, String partitionId,
			byte[] verificationHash) throws IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.createSpaceForMultiDc(storeInstance, spaceId, partitionId, verificationHash);
	}

	public static boolean deleteContentForMultiDc(String containerId, String contentId) throws IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.deleteContentForMultiDc(storeInstance, containerId, contentId);
	}

	/**
	 * This method and those after it each resolve the store and forward to the ContentStoreWriter
	 * method of the same name, letting checked exceptions propagate unchanged.
	 */
	public static void endTranscryption() throws PasswordException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.endTranscryption(storeInstance);
	}

	public static void forceRewriteVerificationHash(String contentDbName, String keyForContentStore) throws IOException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.forceRewriteVerificationHash(storeInstance, contentDbName, keyForContentStore);
	}

	public static boolean recycleSpaceForMultiDc(String spaceId) throws IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.recycleSpaceForMultiDc(storeInstance, spaceId);
	}

	/**
	 * The olderThan value is handed to the writer unchanged.
	 */
	public static void removeExpiredPasswords(long olderThan) throws PasswordException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.removeExpiredPasswords(storeInstance, olderThan);
	}

	public static void restartTranscryption() throws PasswordException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.restartTranscryption(storeInstance);
	}

	/**
	 * The transcryptionActive flag is forwarded together with the list of passwords.
	 */
	public static void restorePasswords(List<String> passwords, boolean transcryptionActive) throws GeneralSecurityException, IOException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.restorePasswords(storeInstance, passwords, transcryptionActive);
	}

	public static void startTranscryption(String oldPassword, String newPassword, String newPasswordRepeat) throws PasswordException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.startTranscryption(storeInstance, oldPassword, newPassword, newPasswordRepeat);
	}

	public static String transcryptKey(String contentDbName, String keyForContentStore)
			throws GeneralSecurityException, IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.transcryptKey(storeInstance, contentDbName, keyForContentStore);
	}

	public static String updateKey(String contentDbName, String keyForContentStore)
			throws GeneralSecurityException, IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.updateKey(storeInstance, contentDbName, keyForContentStore);
	}

	/**
	 * The stream is passed to the writer unchanged, together with the explicit cluster id.
	 */
	public static void writeWithDedicatedPath(String containerId, String contentId,
			String clusterId, ContentStoreInfo objectInfo, InputStream inputStream) throws IOException {
		Store storeInstance = getContentStore();		
		ContentStoreWriter.writeWithDedicatedPath(storeInstance, containerId, contentId, clusterId, objectInfo, inputStream);
	}

	/**
	 * The list returned comes directly from the writer's size check.
	 */
	public static List<String> checkPartitionSizesAndAdjustPartitionModes(
			PartitionSizeConfiguration partitionSizeConfiguration) throws IOException {
		Store storeInstance = getContentStore();		
		return ContentStoreWriter.checkPartitionSizesAndAdjustPartitionModes(storeInstance, partitionSizeConfiguration);
	}
	
	// ---- recovery landscape (disaster recovery target): the store of this landscape takes over
	// the spaces, partitions and contents of the source landscape with the cluster id given ----

	public static void activateForRecoveryLandscape(String password, String repeatedPassword, String clusterId,
			boolean force, String sourceLandscapeMongoUser) throws IOException, GeneralSecurityException {
		// the store activates a second landscape only in its multi-DC form (the 4-argument activate is
		// for a single chassis and not supported by it), as the other recovery members below
		activateForMultiDc(password, force);
	}

	/**
	 * Every listed partition is mapped to READWRITE. The LinkedHashMap keeps the list order, and a
	 * duplicate partition collapses into a single entry. clusterId is not passed on.
	 */
	public static void activatePartitionsForRecoveryLandscape(List<String> partitions, String clusterId) throws IOException {
		Map<String, PartitionManager.Mode> partitionModeMap = new LinkedHashMap<String, PartitionManager.Mode>();
		for (String partition : partitions) {
			partitionModeMap.put(partition, PartitionManager.Mode.READWRITE);
		}
		activatePartitionsForMultiDc(partitionModeMap);
	}

	/**
	 * This delegates to createSpaceForMultiDc; clusterId is not passed on.
	 */
	public static byte[] createSpaceFromOldValues(String spaceId, String partitionId, byte[] verificationHash,
			String clusterId) throws IOException {
		return createSpaceForMultiDc(spaceId, partitionId, verificationHash);
	}

	/**
	 * This delegates to recycleSpaceForMultiDc with only the space id.
	 */
	public static boolean recycleSpaceForDisasterRecovery(String spaceId, String clusterId) throws IOException {
		return recycleSpaceForMultiDc(spaceId);
	}

	/**
	 * The space id is passed as the container id of deleteContentForMultiDc, and clusterId is not
	 * passed on.
	 */
	public static boolean deleteContentForDisasterRecovery(String spaceId, String contentId, String clusterId) throws IOException {
		return deleteContentForMultiDc(spaceId, contentId);
	}

	/**
	 * The current state of a content that was still being written when it was last seen; null when
	 * it is gone.
	 */
	public static ContentIdInfo checkUnfinished(String contentDbName, ContentIdInfo contentIdInfo, EcmContext ecmContext) {
		// The current info is looked up again by content id alone, so contentIdInfo must be
		// non-null.
		return getContentIdInfo(contentDbName, contentIdInfo.getContentId(), ecmContext);
	}

}
