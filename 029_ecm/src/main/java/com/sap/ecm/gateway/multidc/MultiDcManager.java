/*
 * Declares the multi-DC operations callers use; in this class every instance method throws
 * CmisNotSupportedException. getInstance hands out a MultiDcManagerImpl created when the class
 * loads, so callers reach whatever that subclass overrides, and any method it leaves alone throws.
 * The static helpers do not touch that instance: isActive reads configuration, and ensureIndexes
 * prepares the collections of both record helpers.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

public class MultiDcManager {

    /**
     * Assigned once at class load; every getInstance call returns this same object.
     */
    private static MultiDcManager instance = new MultiDcManagerImpl();

    public static MultiDcManager getInstance() {
        return instance;
    }

    /**
     * Static, so it can be checked without an instance. The answer comes solely from EcmConfig for
     * the given key string.
     */
    public static boolean isActive() {
        return EcmConfig.containsNotGeneralString("multi_dc_disabled:enabled");
    }

    /**
     * Index setup for both record types. MultiDcInfoHelper returns early when isActive is false,
     * so on such systems nothing is done for its collection.
     */
    public static void ensureIndexes(EcmContext context) {
        MultiDcInfoHelper.ensuresIndexes(context);
        MultiDcTenantRepoInfoHelper.ensuresIndexes(context);
    }

    /**
     * This and every instance method below throw CmisNotSupportedException whatever the arguments,
     * so nothing is checked, read or changed at this level.
     */
    public void start(String sourceUrl, String sourceProxyHost, String sourceProxyPort, String targetUrl, String targetProxyHost, String targetProxyPort, boolean force, EcmCommandInterpreter intr) {
        throw new CmisNotSupportedException();
    }

    public void check(EcmCommandInterpreter intr) {
        throw new CmisNotSupportedException();
    }

    public void interruptReplication() {
        throw new CmisNotSupportedException();
    }

    public void continueReplication() {
        throw new CmisNotSupportedException();
    }

    public void interruptDirectReplication() {
        throw new CmisNotSupportedException();
    }

    public void continueDirectReplication() {
        throw new CmisNotSupportedException();
    }

    public void stop() {
        throw new CmisNotSupportedException();
    }

    /**
     * Throws before any read, without consulting MultiDcInfoCache, so it never returns null here.
     */
    public MultiDcInfo getInfo(EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void printInfo(EcmCommandInterpreter intr) {
        throw new CmisNotSupportedException();
    }

    /**
     * Throws instead of answering false, so code that uses this as a guard needs an implementation
     * that overrides it, or must catch the exception.
     */
    public boolean isStartedAndNotInterrupted(EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public String getSourceZoneFromLocalConfig() {
        throw new CmisNotSupportedException();
    }

    public String getTargetZoneFromLocalConfig() {
        throw new CmisNotSupportedException();
    }

    public MultiDcZones getZonesFromLocalConfig() {
        throw new CmisNotSupportedException();
    }

    public void ping(MultiDcConnectionInfo connectionInfo) {
        throw new CmisNotSupportedException();
    }

    public boolean existsLocalSpace(CacheInfo newCacheInfo, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void createLocalSpace(CacheInfo newCacheInfo, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void deleteRemoteSpace(String space, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void deleteRemoteEmptyFolders(String space, long fromTimestampIncluded, long toTimestampExcluded, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    /**
     * The content stream is neither read nor closed here, so the caller still owns it and has to
     * close it after the exception.
     */
    public void createRemoteContent(String repositoryId, String tenantId, String space, String contentId, boolean compression, InputStream contentStream, String keyForContentStore, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void deleteRemoteContent(String space, String contentId, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public boolean existsRemoteContent(String space, String contentId, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    /**
     * contentIdSet is left unchanged, because the method throws before touching it.
     */
    public void addRemoteContentIds(RepositoryDao repositoryDao, long atLeastFrom, long atLeastTo, Set<String> contentIdSet) {
        throw new CmisNotSupportedException();
    }

    public ContentIdInfoIterator getLocalContentIdInfoIterator(String space, ContentIdInfo lastReplicated, long untilTime, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public ContentIdInfo getLocalContentIdInfo(String space, String contentId, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void activatePartition(String partition, String mode, boolean force, EcmContext context, EcmCommandInterpreter intr) {
        throw new CmisNotSupportedException();
    }

    public Map<String, PartitionSize> getRemotePartitionSizes(EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void setProgress(String repositoryId, String tenantId, String space, Long progress, EcmContext context, EcmCommandInterpreter intr) {
        throw new CmisNotSupportedException();
    }

    /**
     * No client is built here; callers get the exception rather than a null client.
     */
    public MultiDcClient getClientForDirectReplication(EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void enrichRepositoryInfo(RepositoryInfo repositoryInfo, EcmContext context) {
        throw new CmisNotSupportedException();
    }

    public void enrichRepositoryInfos(List<RepositoryInfo> repositoryInfos, EcmContext context) {
        throw new CmisNotSupportedException();
    }

}
