/*
 * Routes each content operation for a repository to one of two backends, chosen by the caller's
 * useContentStore flag: MongoDB content databases through MongoDbContentHelper, MongoDbReader and
 * MongoDbWriter, or the separate content store through ContentStoreHelper. The class keeps no
 * state besides its logger, and all methods are static, so the caller must pass the same flag for
 * a given repository each time. findContent(…, RepositoryInfoMongo, …) shows where the flag comes
 * from: RepositoryInfoMongo.getUseContentStore. Many delete-queue, statistics and housekeeping
 * methods exist only for the content store and throw a CMIS runtime exception when the flag is
 * false. Some MongoDB-only calls instead do nothing, or return null, on the content store side.
 */
package com.sap.ecm.gateway.content;

import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongo.DeleteCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.StatSumCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.StatisticsCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.dbcontent.MongoDbContentHelper;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class ContentDispatcher
{
    /**
     * Passed to Tracer, which uses it when it builds the exceptions thrown by the backend guards
     * below.
     */
    private static Logger logger = Logger.getLogger(ContentDispatcher.class);

    public static void ensureIndexes(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context, boolean useContentStore)
    {
        // Index creation differs in scope: MongoDB needs only the tenant's content database name,
        // while the content store helper gets the repository id and the whole tenant info.
        if (useContentStore == false)
            MongoDbContentHelper.ensureIndexes(tenantInfo.getContentDbName(), context);
        else
            ContentStoreHelper.ensureIndexes(repositoryId, tenantInfo, context);
    }

    /**
     * On MongoDB the content is only flagged unchecked and contentSize is ignored. On the content
     * store the same request queues the content for deletion, and the helper receives the size.
     */
    public static void setContentUncheckedOrEnqueueForDelete(String repositoryId, TenantInfoMongo tenantInfo, String contentStreamId,
            BigInteger contentSize, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            MongoDbContentHelper.setContentUnchecked(tenantInfo.getContentDbName(), contentStreamId, context);
        else
            ContentStoreHelper.enqueueForDelete(repositoryId, tenantInfo, contentStreamId, contentSize, context);
    }

    /**
     * Only the MongoDB path records the checked state. With the content store this call does
     * nothing, so callers can invoke it for either backend.
     */
    public static void setContentCheckedIfInMongoDb(String contentDbName, String contentStreamId, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            MongoDbContentHelper.setContentChecked(contentDbName, contentStreamId, context);
    }

    /**
     * Content store entries are left untouched by this method. Use removeContentDirectly when both
     * backends must delete.
     */
    public static void removeContentIfInMongoDb(String contentDbName, String contentId, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            MongoDbContentHelper.syncRemoveFromGridFs(contentDbName, contentId, context);
    }

    /**
     * Unlike setContentUncheckedOrEnqueueForDelete, this removes on the content store side too,
     * rather than queueing. Here contentDbName is handed to the content store helper as its first
     * argument.
     */
    public static void removeContentDirectly(String contentDbName, String contentId, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            MongoDbContentHelper.syncRemoveFromGridFs(contentDbName, contentId, context);
        else
            ContentStoreHelper.removeContentDirectly(contentDbName, contentId, context);
    }

    /**
     * Returns null for every content store repository, so a null result does not by itself mean
     * the MongoDB search ran and found nothing.
     */
    public static String findOldUncheckedContentIfInMongoDb(String contentDbName, boolean useContentStore, long timeInPast, EcmContext context)
    {
        if (useContentStore == false)
            return MongoDbContentHelper.findOldUncheckedContent(contentDbName, timeInPast, context);
        else
            return null;
    }

    /**
     * The two paths use different id arguments: MongoDB stores under the caller's contentStreamId
     * and takes the size from stream.length(). The content store ignores contentStreamId and is
     * handed the newContentStreamId holder and contentStoreInfo instead.
     */
    public static void createContentFile(String repositoryId, TenantInfoMongo tenantInfo, boolean useContentStore, String contentStreamId,
            Holder<String> newContentStreamId, ContentInputStream stream, ContentStoreInfo contentStoreInfo, EcmContext context)
    {
        if (useContentStore == false)
            MongoDbContentHelper.createContentFile(repositoryId, tenantInfo, contentStreamId, stream, BigInteger.valueOf(stream.length()), context);
        else
            ContentStoreHelper.createContentFile(repositoryId, tenantInfo, newContentStreamId, stream, contentStoreInfo, context);
    }

    /**
     * The flag here is a Boolean, so the comparison unboxes it; passing null raises a
     * NullPointerException before the guard can throw its CMIS exception.
     */
    public static void cleanEmptyFoldersInContentStore(String repositoryId, TenantInfoMongo tenantInfo, Boolean useContentStore, long fromTimestampIncluded, long toTimestampExcluded, EcmContext context)
    {
        // Repeated guard: content store only operations fail fast for MongoDB repositories instead
        // of silently doing nothing.
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        ContentStoreHelper.cleanEmptyFoldersInContentStore(repositoryId, tenantInfo, fromTimestampIncluded, toTimestampExcluded, context);
    }

    /**
     * Also takes a Boolean flag, so a null value fails on unboxing just as in
     * cleanEmptyFoldersInContentStore.
     */
    public static long getFirstWriteTimeStamp(String repositoryId, TenantInfoMongo tenantInfo, Boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        return ContentStoreHelper.getFirstWriteTimeStamp(repositoryId, tenantInfo, context);
    }

    /**
     * Reads the whole content: size, offset and length are all null. The backend flag and content
     * key come from the repository info.
     */
    public static InputStream findContent(String contentDbName, String contentId, RepositoryInfoMongo repInfo, EcmContext context)
    {
        return ContentDispatcher.findContent(contentDbName, contentId, null, null, null, repInfo.getUseContentStore(), repInfo.getKeyForContentStore(), context);
    }

    /**
     * Public entry point for ranged reads. It delegates unchanged to fetchContentFromStore, which
     * holds the backend-specific range handling.
     */
    public static InputStream findContent(String contentDbName, String contentId, BigInteger contentSize, BigInteger offset,
            BigInteger length, boolean useContentStore, String contentKey, EcmContext context)
    {
        return fetchContentFromStore(contentDbName, contentId, contentSize, offset, length, useContentStore, contentKey, context);
    }

    /**
     * The size and key apply only to the content store. On the MongoDB path the range is applied
     * to the stored content: offset bytes are skipped and at most length bytes are returned.
     */
    static InputStream fetchContentFromStore(String contentDbName, String contentId, BigInteger contentSize, BigInteger offset,
            BigInteger length, boolean useContentStore, String contentKey, EcmContext context)
    {
        // MongoDB path: the range is applied here on the returned stream, and contentSize and
        // contentKey are not used.
        if (useContentStore == false) {
            InputStream in = MongoDbContentHelper.findContent(contentDbName, contentId, context);
            // Skipping happens only for a positive offset; a null, zero or negative offset reads
            // from the first byte. A null stream from the helper is returned as null.
            if (in != null && offset != null && offset.signum() > 0) {
                try {
                    // For example, offset 100 discards bytes 0 to 99, so the next read starts at
                    // byte 100. If the content is shorter than the offset, skipFully throws an
                    // IOException, which is rethrown below as a CMIS runtime exception.
                    org.apache.commons.io.IOUtils.skipFully(in, offset.longValue());
                } catch (java.io.IOException e) {
                    throw Tracer.createCmisRuntimeException("cannot skip to offset " + offset, null, context, e, logger);
                }
            }
            // The length bound is applied after the skip. For example, offset 100 with length 50
            // yields at most bytes 100 to 149. With a null length the stream runs to the end of
            // the content.
            if (in != null && length != null) {
                in = new org.apache.commons.io.input.BoundedInputStream(in, length.longValue());
            }
            return in;
        }

        // The content store receives the size, range and key and applies the range itself.
        return ContentStoreHelper.findContent(contentDbName, contentId, contentSize, offset, length, contentKey, context);
    }

    /**
     * Content store only; forwards the time border and item count unchanged to the helper.
     */
    public static List<DeleteCollectionEntryMongo> getEntriesFromDeleteColl(TenantInfoMongo tenantInfo, long timeBorder, int numOfItems, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getEntriesFromDeleteColl(tenantInfo, timeBorder, numOfItems, context);
    }

    /**
     * Receives both the entries whose content must be kept and the ids whose content is removed,
     * and passes them to the helper in one call.
     */
    public static void updateDeleteColl(String repositoryId, TenantInfoMongo tenantInfo, List<DeleteCollectionEntryMongo> idsNotRemoveContent, List<String> idsRemoveContent, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        ContentStoreHelper.updateDeleteColl(repositoryId, tenantInfo, idsNotRemoveContent, idsRemoveContent, context);
    }

    public static Set<String> getContentIdsFromContentStore(String contentDbName, long atLeastFromInMillis, long atLeastToInMillis, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getContentIdsFromContentStore(contentDbName, atLeastFromInMillis, atLeastToInMillis, context);
    }

    public static DeleteCollectionEntryMongo getDeleteCollEntry(TenantInfoMongo tenantInfo, String contentId, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getDeleteCollEntry(tenantInfo, contentId, context);
    }

    /**
     * No context is available here, so the guard passes null for both the repository id and the
     * context.
     */
    public static List<String> getContentDbNames(boolean useContentStore)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, null, null, logger);

        Set<String> dbNames = ContentStoreHelper.getContentDbNames();
        // Copies the helper's set into a new list, so callers can modify the result without
        // touching the set. Order follows the set's iteration order.
        return new ArrayList<String>(dbNames);
    }

    public static Long getLastContentStoreUpdateTime(TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getLastContentStoreUpdateTime(tenantInfo, context);
    }

    public static void setLastContentStoreUpdateTime(String repositoryId, TenantInfoMongo tenantInfo, long timeBorder, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        ContentStoreHelper.setLastContentStoreUpdateTime(repositoryId, tenantInfo, timeBorder, context);
    }

    /**
     * MongoDB statistics are read through the metadata master connection from
     * EcmConfigForMongoDbMaster.
     */
    public static StorageInfo getStats(TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false) {
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
            return MongoDbReader.getStats(mongoMaster, tenantInfo, false, context);
        }

        return ContentStoreHelper.getStats(tenantInfo, context);
    }

    public static void dropDataBase(String contentDbName, boolean useContentStore, EcmContext context)
    {
        if (useContentStore  == false)
        {
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
            // The repository id is not passed in; it is derived from contentDbName, so the
            // database name must follow the naming that EcmUtils parses.
            MongoDbWriter.dropDataBaseOrCollections(mongoMaster, EcmUtils.getRepositoryIdFromDbName(contentDbName), contentDbName, null, context);
        }
        else
        {
            ContentStoreHelper.dropDataBase(contentDbName, context);
        }
    }

    /**
     * Unlike the other statistics methods, this returns quietly for MongoDB repositories instead
     * of throwing, so insert paths can call it for either backend.
     */
    public static void setInsertStatisticForContentStore(String repositoryId, TenantInfoMongo tenantInfo, String contentStreamId, Long contentSize, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            return;

        ContentStoreHelper.setInsertStatisticForContentStore(repositoryId, tenantInfo, contentStreamId, contentSize, context);
    }

    /**
     * The statistics reads and writes from here down are content store only and share the same
     * guard.
     */
    public static ArrayList<StatSumCollectionEntryMongo> getStatSumArray(TenantInfoMongo tenantInfo, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getStatSumArray(tenantInfo, context);
    }

    public static List<StatisticsCollectionEntryMongo> getContentStoreStatEntries(TenantInfoMongo tenantInfo, long fromIncludingThis, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getContentStoreStatEntries(tenantInfo, fromIncludingThis, context);
    }

    public static StatisticsCollectionEntryMongo getStatisticsEntry(TenantInfoMongo tenantInfo, String contentStreamId, boolean insert, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", null, context, null, logger);

        return ContentStoreHelper.getStatisticsEntry(tenantInfo, contentStreamId, insert, context);
    }

    public static void insertStatSum(String repositoryId, TenantInfoMongo tenantInfo, StatSumCollectionEntryMongo newStatSumEntry, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        ContentStoreHelper.insertStatSum(repositoryId, tenantInfo, newStatSumEntry, context);
    }

    /**
     * Entries are selected by the beforeExcludingThis time border, which goes to the helper
     * unchanged.
     */
    public static void deleteOldStatisticsEntries(String repositoryId, TenantInfoMongo tenantInfo, long beforeExcludingThis, boolean useContentStore, EcmContext context)
    {
        if (useContentStore == false)
            throw Tracer.createCmisRuntimeException("should not be called in the context of a repository using mongodb for content", repositoryId, context, null, logger);

        ContentStoreHelper.deleteOldStatisticsEntries(repositoryId, tenantInfo, beforeExcludingThis, context);
    }

    /**
     * MongoDB databases are always dropped through the master connection. On the content store a
     * drop happens only when contentStoreDeletion is true; otherwise the call does nothing.
     */
    public static void dropBlockedDb(String contentDbName, boolean useContentStore, boolean contentStoreDeletion, EcmContext context)
    {
        if (useContentStore == false) {
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
            MongoDbWriter.dropBlockedDataBaseOrCollections(mongoMaster, contentDbName, null, context);
        } else if (contentStoreDeletion) {
            ContentStoreHelper.dropBlockedDb(contentDbName, context);
        }
    }

    
    /**
     * Has no backend flag and always uses the content store helper. The key length comes from the
     * tenant's content encryption length.
     */
    public static String createKey(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context)
    {
        return ContentStoreHelper.createKey(repositoryId, tenantInfo, tenantInfo.getContentEncryptionLength(), context);
    }
    

}
