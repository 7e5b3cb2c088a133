/*
 * Replicates content between two data-center zones: the source zone and the target zone named in
 * local configuration, with the target reached through a MultiDcClient that is built fresh for
 * each call from the stored target connection info. start and stop hold a system block whose
 * change token is released in a finally clause. start pings the target, checks zone names, and
 * activates the store and partitions remotely before it persists a MultiDcInfo record. Reads of
 * that record go through MultiDcInfoCache, so each method that writes the record invalidates the
 * cache afterwards. The operations that change, list or query remote content throw a
 * CmisRuntimeException while replication is marked interrupted.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * full implementation of {@link MultiDcManager}
 *
 */
public class MultiDcManagerImpl extends MultiDcManager {

	private static Logger logger = Logger.getLogger(MultiDcManagerImpl.class);
	
	@Override
	public void start(
			String sourceUrl, String sourceProxyHost, String sourceProxyPort, 
			String targetUrl, String targetProxyHost, String targetProxyPort, boolean force, EcmCommandInterpreter intr) 
	{
		// The token returned by block must be handed back to unblock, which the finally clause
		// does even when any step below throws.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		String changeToken = SystemDao.getInstance().block(context);
		try {
			// A non-null cached record means Multi DC was already started, so a second start is
			// refused before anything is contacted.
			if(getInfo(context) != null) throw new CmisInvalidArgumentException("Multi DC is already running");
			
			// The source connection is sent to the target for the reverse ping, while the target
			// connection is the one the client uses.
			MultiDcConnectionInfo sourceConnectionInfo = new MultiDcConnectionInfo(getSourceZoneFromLocalConfig(), sourceUrl, sourceProxyHost, sourceProxyPort);
			MultiDcConnectionInfo targetConnectionInfo = new MultiDcConnectionInfo(getTargetZoneFromLocalConfig(), targetUrl, targetProxyHost, targetProxyPort);
			MultiDcClient client = new MultiDcClient(targetConnectionInfo);
			Store store = ContentStoreHelper.getContentStore();
			
			// Order matters: connectivity and zone consistency are checked before the remote store
			// is touched, and saveInfo runs last, so a failure in any earlier step leaves no
			// record and Multi DC counts as not started.
			pingBothDirections(client, sourceConnectionInfo, intr);
			checkZones(client, intr);
			activateStore(client, store, force, intr);
			activateNewPartitions(client, store, intr);
			saveInfo(sourceConnectionInfo, targetConnectionInfo, context, intr);
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);
		}
	} // start

	/**
	 * Reports status step by step and returns at the first missing zone or connection info; an
	 * interrupted state is reported but the checks go on.
	 */
	@Override
	public void check(EcmCommandInterpreter intr) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MultiDcInfo info = getInfo(context);
		if(info == null){
			intr.println("Multi DC is not started");
			return;
		}
		if(info.isInterrupted()){
			intr.println("Multi DC is interrupted");
		}
		String targetZone = getTargetZoneFromLocalConfig();
		if(targetZone == null){
			intr.println("No target zone configured");
			return;
		}
		// ping target from source
		MultiDcConnectionInfo targetConnectionInfo = info.getConnectionInfo(targetZone);
		if(targetConnectionInfo == null){
			intr.println("No connection info for target zone " + targetZone);
			return;
		}
        intr.println("Trying ping from source to target zone");
		// The ping sends no back connection, so only the outward direction is tested here, and a
		// failure propagates as an exception that ends the check.
		ping(targetConnectionInfo);
        intr.println("Ping was successful");
		
		String sourceZone = getSourceZoneFromLocalConfig();
		if(sourceZone == null){
			intr.println("No source zone configured");
			return;
		}
		MultiDcConnectionInfo sourceConnectionInfo = info.getConnectionInfo(sourceZone);
		if(sourceConnectionInfo == null){
			intr.println("No connection info for source zone " + sourceZone);
			return;
		}
		MultiDcClient client = new MultiDcClient(targetConnectionInfo);
		// ping source from target
        intr.println("Trying ping from target to source zone");
		// The reverse direction is tested by passing the source connection, and then the zone
		// names are compared with the remote side.
		pingBothDirections(client, sourceConnectionInfo, intr);
		checkZones(client, intr);
	}

	@Override
	public void interruptReplication() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// Only the persisted flag changes, and invalidating the cache is what makes getInfo and
		// isStartedAndNotInterrupted see the new value.
		MultiDcInfoHelper.updateInterrupted(true, context);
		MultiDcInfoCache.invalidateCache();		
	}

	@Override
	public void continueReplication() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MultiDcInfoHelper.updateInterrupted(false, context);
		MultiDcInfoCache.invalidateCache();				
	}
	
	@Override
	public void interruptDirectReplication() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// Direct replication has its own flag, and in this class only
		// getClientForDirectReplication reads it, so other remote operations keep running.
		MultiDcInfoHelper.updateDirectReplicationInterrupted(true, context);
		MultiDcInfoCache.invalidateCache();		
	}

	@Override
	public void continueDirectReplication() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MultiDcInfoHelper.updateDirectReplicationInterrupted(false, context);
		MultiDcInfoCache.invalidateCache();				
	}
	
	@Override
	public void stop() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		String changeToken = SystemDao.getInstance().block(context);
		try {
			// Once the record is removed and the cache invalidated, getInfo returns null, so
			// remote operations below either skip or throw as each one is written.
			MultiDcInfoHelper.remove(context);
			MultiDcInfoCache.invalidateCache();	
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);	
		}
	} // stop

	@Override
	public MultiDcInfo getInfo(EcmContext context) {
		return MultiDcInfoCache.getInfo(context);
	}

	@Override
	public void printInfo(EcmCommandInterpreter intr) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MultiDcInfo info = MultiDcManager.getInstance().getInfo(context);		
		if(info != null){
			intr.println("Multi DC is started ");
			intr.println(info.toReadableString());
		} else {
			intr.println("Multi DC is not started ");
		}
	}
	
	@Override
	public boolean isStartedAndNotInterrupted(EcmContext context) {
		MultiDcInfo info = getInfo(context);
		// Only the general interrupted flag is considered here; the direct-replication flag is
		// ignored.
		if((info != null) && (!info.isInterrupted())){
			return true;
		} else {
			return false;
		}
	}

	private void throwExceptionIfNotStarted(MultiDcInfo info){
		if(info == null){
			throw new CmisRuntimeException("Multi DC is not started");
		}
	}
	
	/**
	 * Null counts as not interrupted, so a caller that needs a started state calls
	 * throwExceptionIfNotStarted first.
	 */
	private void throwExceptionIfInterrupted(MultiDcInfo info){
		if((info != null) && (info.isInterrupted())){
			throw new CmisRuntimeException("Multi DC is interrupted");
		}
	}
	
	@Override
	public String getSourceZoneFromLocalConfig() {
		return EcmConfig.getMultiDcSourceZone();
	}

	@Override
	public String getTargetZoneFromLocalConfig() {
		return EcmConfig.getMultiDcTargetZone();
	}
	
	@Override
	public MultiDcZones getZonesFromLocalConfig() {
		// Built from the two configured zone names, either of which may be null; checkZones relies
		// on isIncomplete to catch that.
		return new MultiDcZones(getSourceZoneFromLocalConfig(), getTargetZoneFromLocalConfig());
	}
	
	@Override
	public void ping(MultiDcConnectionInfo connectionInfo) {
		MultiDcClient client = new MultiDcClient(connectionInfo);
		client.ping(null);
	}
	
	@Override
	public boolean existsLocalSpace(CacheInfo newCacheInfo, EcmContext context) {
		// Asks the local store whether the space exists, keyed by the tenant's content database
		// name and the repository's content-store key; an IOException is logged and rethrown
		// unchecked.
		String contentDbName = newCacheInfo.getTenantInfo().getContentDbName();
		String keyForContentStore = newCacheInfo.getRepInfo().getKeyForContentStore();
		try {
			return ContentStoreHelper.getContentStore().doesSpaceExistForMultiDc(contentDbName, keyForContentStore);
		} catch (IOException e) {
			String message = "Failure of doesSpaceExistInSecondZone for space " + contentDbName;
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e); 
		
		}
	}
	
	@Override
	public void createLocalSpace(CacheInfo newCacheInfo, EcmContext context) {
		if (!isActive()) {
			return;
		}
		// Returns without doing anything when inactive or not started, so a missing space is only
		// created while Multi DC is running.
		MultiDcInfo info = getInfo(context);
		if(info != null){
			String contentDbName = newCacheInfo.getTenantInfo().getContentDbName();
			String keyForContentStore = newCacheInfo.getRepInfo().getKeyForContentStore();
			try {
				ContentStoreHelper.getContentStore().createSpaceForMultiDc(contentDbName, keyForContentStore);
				Tracer.logDebug(logger, "Created space " + contentDbName + " in second multi DC zone", null, null);
			} catch (IOException e) {
				String message = "Creation of space " + contentDbName + " in second multi DC zone failed. ";
				Tracer.logError(logger, message, e, null, null);
				throw new CmisRuntimeException(message, e); 
			}
		}
	} // createLocalSpace

	@Override
	public void deleteRemoteSpace(String space, EcmContext context) {
		if (!isActive()) {
			return;
		}
		MultiDcInfo info = getInfo(context);
		if(info != null){
			// Throws while interrupted instead of silently skipping, so the caller learns that the
			// remote delete did not happen.
			throwExceptionIfInterrupted(info);
			getClient(info).deleteSpace(space);
		}
	} // deleteRemoteSpace
	
	@Override
	public void deleteRemoteEmptyFolders(String space, long fromTimestampIncluded, long toTimestampExcluded, EcmContext context) {
		if (!isActive()) {
			return;
		}
		MultiDcInfo info = getInfo(context);
		if(info != null){
			throwExceptionIfInterrupted(info);
			// Splits the range into windows of 15 minutes (900000 ms) with one remote call each:
			// from 0 to 2000000 it calls [0,900000), [900000,1800000) and [1800000,2000000). A
			// range that is empty or inverted makes no call.
			while(fromTimestampIncluded < toTimestampExcluded){
				long nextUpperBorder = fromTimestampIncluded + 60 * 1000 * 15;				
				if(nextUpperBorder > toTimestampExcluded){
					nextUpperBorder = toTimestampExcluded;
				}
				getClient(info).deleteEmptyFolders(space, fromTimestampIncluded, nextUpperBorder);
				fromTimestampIncluded = nextUpperBorder;
			}
		}
	} // deleteRemoteEmptyFolders
	
	@Override
	public void createRemoteContent(
			String repositoryId, String tenantId, String space, String contentId, 
			boolean compression, InputStream contentStream, String keyForContentStore, EcmContext context) 
	{
		MultiDcInfo info = getInfo(context);
		if(info != null){
			throwExceptionIfInterrupted(info);
			// The local content-store identifier travels with the content as clusterId.
			String clusterId = EcmConfigApi.getGeneralSystemInfoFromCache().getContentStoreIdentifier();			 
			getClient(info).createContent(
					repositoryId, tenantId, space, contentId, 
					compression, contentStream, keyForContentStore, clusterId);
		}
	} // createRemoteContent
	
	@Override
	public void deleteRemoteContent(String space, String contentId, EcmContext context) {
		if (!isActive()) {
			return;
		}
		MultiDcInfo info = getInfo(context);
		if(info != null){
			throwExceptionIfInterrupted(info);
			getClient(info).deleteContent(space, contentId);
		}
	} // deleteRemoteContent
	
	@Override
	public boolean existsRemoteContent(String space, String contentId, EcmContext context) {
		MultiDcInfo info = getInfo(context);
		// Unlike the delete operations, this throws when Multi DC is not started rather than
		// returning quietly, because a boolean answer would be misleading.
		throwExceptionIfNotStarted(info);
		throwExceptionIfInterrupted(info);
		return getClient(info).existsContent(space, contentId);
	}
	
	@Override
	public void addRemoteContentIds(
			RepositoryDao repositoryDao, 
			long atLeastFrom, long atLeastTo, 
			Set<String> contentIdSet) 
	{
		if (!isActive()) {
			return;
		}

		EcmContext context = repositoryDao.getContext();
		MultiDcInfo info = getInfo(context);	
		if(info != null){
			throwExceptionIfInterrupted(info);
			String space = repositoryDao.getCacheInfo().getTenantInfo().getContentDbName();
			// Remote ids for the tenant's content space within the time range are merged into the
			// caller's set, and ids already present collapse.
			Set<String> remoteContentIds = getClient(info).getContentIds(space, atLeastFrom, atLeastTo);
			contentIdSet.addAll(remoteContentIds);
		} // if
	} // addRemoteContentIds
	
	@Override
	public ContentIdInfoIterator getLocalContentIdInfoIterator(String space, ContentIdInfo lastReplicated, long untilTime, EcmContext context) {
		// Reads only the local store; the iterator resumes after lastReplicated and stops at
		// untilTime.
		return ContentStoreHelper.getDocumentsIterator(space, lastReplicated, untilTime, context);
	}
	
	@Override
	public ContentIdInfo getLocalContentIdInfo(String space, String contentId, EcmContext context) {
		 return ContentStoreHelper.getContentIdInfo(space, contentId, context); 
	}

	@Override
	public void activatePartition(String partition, String mode, boolean force, EcmContext context, EcmCommandInterpreter intr) {
		if (!isActive()) {
			return;
		}
		MultiDcInfo info = getInfo(context);
		if(info != null){
			intr.println("Info: Activating partition in the remote Multi DC cluster...");
			// Progress messages bracket the remote call, so the second one appears only if
			// activation succeeded.
			getClient(info).activatePartition(partition, mode, force);
			intr.println("Info: Partition '" + partition +  "' activated in the remote Multi DC cluster. Mode: " + mode);
		}
	}

	@Override
	public Map<String, PartitionSize> getRemotePartitionSizes(EcmContext context) {
		if (!isActive()) {
			// Null is returned both when inactive and when not started, so callers must handle
			// null as well as a map.
			return null;
		}
		MultiDcInfo info = getInfo(context);
		if(info != null){
			return getClient(info).getPartitionSizes();
		}
		return null;
	}


	
	@Override
	public void setProgress(String repositoryId, String tenantId, String space, 
			Long progress, EcmContext context, EcmCommandInterpreter intr) 
	{
		int numberOfChanged = 0;
		int numberOfUnchanged = 0;

		// Only the records for the locally configured source zone are affected, narrowed by
		// repository, tenant and space.
		String sourceZone = MultiDcManager.getInstance().getSourceZoneFromLocalConfig();
		List<MultiDcTenantRepoInfo> infos = 
					MultiDcTenantRepoInfoHelper.getActiveTenantRepos(sourceZone, repositoryId, tenantId, space, context); 
		// A non-zero progress can only move a record backwards: with a current interval start of
		// 5000, progress 3000 resets it to 3000, while progress 7000 leaves it unchanged. Records
		// with no replication info are also left unchanged.
		if(progress != null && progress != 0){
			for(MultiDcTenantRepoInfo info : infos){					
				ContentIdInfo replicationInfo = info.getLastReplicatedContentIdInfo();
				if(replicationInfo != null && progress < replicationInfo.getStartTimeOfInterval()){
					// The new marker has a null content id and carries only the requested time.
					ContentIdInfo contentIdInfo = new ContentIdInfo(null, progress, true);
					info.setLastReplicatedContentIdInfo(contentIdInfo);
					MultiDcTenantRepoInfoHelper.update(info, context);
					numberOfChanged++;
				} else {
					numberOfUnchanged++;
				}
			} // for			
			intr.println("Replication progress was changed for " + numberOfChanged + " tenant repositories. ");
			intr.println("Replication progress not changed for " + numberOfUnchanged 
					+ " tenant repositories; the new value must be earlier than the current one to avoid a gap in replication. "); 
		} else {
			// progress == null or == 0 
			for(MultiDcTenantRepoInfo info : infos){
				MultiDcTenantRepoInfoHelper.remove(info, context);					
				numberOfChanged++;
			} // for			
			intr.println("Replication progress was reset for " + numberOfChanged + " tenant repositories. ");
		}
	}
	
	@Override
	public MultiDcClient getClientForDirectReplication(EcmContext context) {
		MultiDcInfo info = getInfo(context);
		// Null is returned unless Multi DC is started and neither the general nor the
		// direct-replication flag is set; callers treat null as "do not replicate directly".
		if((info != null) && (!info.isInterrupted()) && (!info.isDirectReplicationInterrupted())){
			return getClient(info);
		} else {
			return null;
		}
	}
	
	private MultiDcClient getClient(MultiDcInfo info) {
		// Always aims at the zone from local configuration; if the stored info has no entry for
		// it, the client gets a null connection.
		String targetZone = getTargetZoneFromLocalConfig();
		return new MultiDcClient(info.getConnectionInfo(targetZone));
	}
	
	private static void pingBothDirections(MultiDcClient client, MultiDcConnectionInfo backConnectionInfo, EcmCommandInterpreter intr) {
		// Any ping failure propagates as an exception, so the success message prints only after
		// the call returns.
		client.ping(backConnectionInfo);
		intr.println("Ping was successful");
	}
	
	private void checkZones(MultiDcClient client, EcmCommandInterpreter intr) {
		MultiDcZones localZones = getZonesFromLocalConfig();
		// Local zones must be complete and distinct, and the remote pair must equal the local pair
		// reversed: local source A with target B requires remote source B with target A.
		if(localZones.isIncomplete()){
			throw new CmisInvalidArgumentException("Local zones are not completely configured: " 
							+ localZones);
		}
		if(localZones.getSourceZone().equals(localZones.getTargetZone())){
			throw new CmisInvalidArgumentException("Source and target zone must have different names: " 
											+  localZones);
		}
		
		MultiDcZones remoteZones = client.getZones();
		if(remoteZones.isIncomplete()){
			throw new CmisInvalidArgumentException("Remote zones are not completely configured: " 
									+ remoteZones);
		}
		
		if(!localZones.reverse().equals(remoteZones)){
			throw new CmisInvalidArgumentException("Local and remote zones are not consistent. Local zones : "
										+ localZones + ", remote zones:" + remoteZones);
		}
		
		intr.println("Check of zone names was successful. " + getZonesFromLocalConfig());
	}
	
	private static void activateStore(MultiDcClient client, Store store, boolean force, EcmCommandInterpreter intr) {		
		// The target receives the current content-store password, and force is passed through
		// unchanged.
		client.activateStore(getMasterPassword(store), force);
		intr.println("Content store successfully activated in target zone");
	}
	
	private static void activateNewPartitions(MultiDcClient client, Store store, EcmCommandInterpreter intr) {
		Map<String, PartitionManager.Mode> partitionModes = null;
		try {
			// The full local partition-mode map is sent, and a read failure aborts start before
			// anything is saved.
			partitionModes = store.getPartitionModes();
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed reading local partition modes. ", e);
		}
		
		client.activateNewPartitions(partitionModes);
		intr.println("Partitions successfully activated in target zone");
	}
		
	private static String getMasterPassword(Store store) {
		try {
			// Start is refused while transcryption is active, because the current password could
			// change while it runs.
			if(store.isTranscryptionActive()){
				throw new CmisRuntimeException("Multi DC cannot be started during transcryption of content store.");		
			}
			return store.getCurrentPassword();
		} catch (PasswordException e) {
			throw new CmisRuntimeException("Failed accessing current content store password. ", e);
		}
	}
	
	private static void saveInfo(
			MultiDcConnectionInfo sourceConnectionInfo, MultiDcConnectionInfo targetConnectionInfo, 
			EcmContext context, EcmCommandInterpreter intr) 
	{		
		long now = System.currentTimeMillis();
		// Both interrupted flags start false, and both timestamps get the same current time.
		MultiDcInfo info = new MultiDcInfo(sourceConnectionInfo, targetConnectionInfo, false, false, now, now);
		MultiDcInfoHelper.insert(info, context);
		MultiDcInfoCache.invalidateCache();
		intr.println("Multi DC has been started. " + info);
	}

	/**
	 * Enriches a repositoryInfo with current replication progress
	 */
	@Override
	public void enrichRepositoryInfo(RepositoryInfo repositoryInfo, EcmContext context) { 
		// Best effort: any RuntimeException is logged with the repository id and swallowed, so a
		// failure here never reaches the caller. Only RepositoryInfoMongo instances are enriched,
		// and only when the context asks for Multi DC infos and Multi DC is started.
		String repositoryId = null;
		try {
			repositoryId = repositoryInfo.getId();
			if(!context.getAdditionalContextInfo().isMultiDcInfos()){
				return;
			}
			if(getInfo(context) == null){
				return; // Multi Dc is not started
			}
			if(!(repositoryInfo instanceof RepositoryInfoMongo)){
				return;
			}
			
			RepositoryInfoMongo repoInfoMongo = (RepositoryInfoMongo)repositoryInfo;
			String tenantId = repoInfoMongo.getTenant();
			
			// read the tenant repo with a new tenant context
			EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId); 
			
			// read the progress of the multi DC source zone
			String sourceZone = getSourceZoneFromLocalConfig();
			List<MultiDcTenantRepoInfo> tenantRepoInfos = 
					MultiDcTenantRepoInfoHelper.getActiveTenantRepos(sourceZone, repositoryId, tenantId, null, tenantContext);
			if(tenantRepoInfos.isEmpty()){
				return;
			}
			// Only the first active record is used, and a null last-replicated value leaves the
			// repository info untouched.
			MultiDcTenantRepoInfo tenantRepoInfo = tenantRepoInfos.get(0);
			ContentIdInfo lastReplicated = tenantRepoInfo.getLastReplicatedContentIdInfo();
			if(lastReplicated != null){
				repoInfoMongo.setMultiDcReplicationProgress(lastReplicated);
			}	
			return;
		} catch (RuntimeException e){		
			Tracer.logError(logger, "enrichRepositoryInfo: " + e.getMessage(), e, repositoryId, context);
		}
	} // enrichRepositoryInfo

	@Override
	public void enrichRepositoryInfos(List<RepositoryInfo> repositoryInfos, EcmContext context) {
		try {
			// These checks run once for the whole list, and enrichRepositoryInfo repeats them per
			// entry; a null list is skipped.
			if(!context.getAdditionalContextInfo().isMultiDcInfos()){
				return;
			}
			if(getInfo(context) == null){
				return; // Multi Dc is not started
			}
			if(repositoryInfos != null){
				for(RepositoryInfo repositoryInfo : repositoryInfos){
					enrichRepositoryInfo(repositoryInfo, context);
				}
			}
		} catch (RuntimeException e){		
			Tracer.logError(logger, "enrichRepositoryInfos: " + e.getMessage(), e, null, context);
		}
	} // enrichRepositoryInfos
	
} // MultiDcManagerImpl
