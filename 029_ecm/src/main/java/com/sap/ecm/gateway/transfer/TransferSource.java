/*
 * Reads the changes of one tenant repository in the source store so that they can be replicated.
 * The query method merges two streams of changed items for a time window. The first is objects
 * whose lastModificationDate falls in the window. The second is entries of a separate modification
 * collection, written through addObjectToModificationCollection. Both streams are cut at a common
 * end date so that repeated calls can page forward without gaps, and the sorted items are returned
 * together with that date. The other methods fetch single objects, version lists, content streams
 * and type versionability through the MongoService, turning CMIS not-found errors into null or
 * empty lists. cleanupModificationsCollection prunes the modification collection using the
 * progress that a job has reached.
 */
package com.sap.ecm.gateway.transfer;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SearchHelper;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * Source tenant-repository of a transfer.
 */
public class TransferSource
{
    private RepositoryConfigEntryMongo repository;
    private TenantInfoMongo tenantInfo;
    private MongoService mongoService;
    private EcmContext tenantContext;
    /**
     * Limit applied separately to each of the two sources in query, so one call can return up to
     * twice this many items. The default is 32, and it can be changed through setMaxResults. The
     * retry in query passes null instead to lift the limit.
     */
    private BigInteger maxResults = BigInteger.valueOf(32);

    public TransferSource(RepositoryConfigEntryMongo repository, TenantInfoMongo tenantInfo, MongoService mongoService, EcmContext tenantContext)
    {
        this.repository = repository;
        this.tenantInfo = tenantInfo;
        this.mongoService = mongoService;
        this.tenantContext = tenantContext;
    }

    public RepositoryConfigEntryMongo getRepository()
    {
        return repository;
    }

    public TenantInfoMongo getTenantInfo()
    {
        return tenantInfo;
    }

    public MongoService getMongoService()
    {
        return mongoService;
    }

    public EcmContext getTenantContext()
    {
        return tenantContext;
    }

    protected void setMaxResults(BigInteger maxResults)
    {
        this.maxResults = maxResults;
    }

    public TransferObject getRootFolder()
    {
        // Resolves the root folder id from the tenant info, so the result is null when that folder
        // cannot be found.
        return getLocalObject(tenantInfo.getRootFolderId().toString());
    }

    public TransferObject getLocalObject(String objectId)
    {
        ObjectData objectData = null;
        try
        {
            // The "*" filter requests all properties. A not-found exception and a null result both
            // end as null, so callers only have to check one case.
            objectData = mongoService.getObject(repository.getRepositoryId(), objectId, "*", null, null, null, null, true, null);
        }
        catch (CmisObjectNotFoundException e)
        {
            return null;
        }

        if (objectData == null)
        {
            return null;
        }

        return new TransferObject(objectData);
    }

    public boolean isVersionable(String typeId)
    {
        // Only document types carry a versionable flag. Folder types and other types yield false,
        // as does a null definition, because instanceof is false for null.
        TypeDefinition type = mongoService.getTypeDefinition(repository.getRepositoryId(), typeId, null);
        if (type instanceof DocumentTypeDefinition)
        {
            DocumentTypeDefinition documentType = (DocumentTypeDefinition) type;
            return documentType.isVersionable();
        }
        return false;
    }

    /**
     * Returns all versions of one version series; an empty list if the version series is not found.
     */
    public List<ObjectData> getAllVersions(String versionSeriesId)
    {
        try
        {
            // In the not-found case the returned list is immutable, so callers must not add to it.
            return mongoService.getAllVersions(repository.getRepositoryId(), null, versionSeriesId, "*", Boolean.FALSE, true, null);
        }
        catch (CmisObjectNotFoundException e)
        {
            return Collections.emptyList();
        }
    }

    public ContentStream getContentStream(TransferObject transferObject)
    {
        String contentStreamId = transferObject.getContentStreamId();
        // Objects without content, such as folders or documents without a stream, have no stream
        // id, so the service is not called for them.
        if (contentStreamId == null)
        {
            return null;
        }
        
        return mongoService.getContentStream(repository.getRepositoryId(), transferObject.getObjectId(), contentStreamId, null, null, null);
    }

    /**
     * Finds objects modified in the half-open window, sorted by ascending modification date and
     * capped at maxItems. Each hit is reduced to a TransferItem of version series id, object id
     * and modification date. Because of the ascending order, the last element carries the latest
     * date, which query relies on.
     */
    protected List<TransferItem> queryPrimaryItems(long startInclusive, long endExclusive, BigInteger maxItems, EcmContext tenantContext)
    {
        // lastModificationDate in [startInclusive, endExclusive)
        List<DBObject> conditions = new LinkedList<>();
        conditions.add(new BasicDBObject(Const.getPropSearchString("cmis:lastModificationDate"), new BasicDBObject("$gte", startInclusive)));
        // The lower bound $gte and the upper bound $lt on the same field, joined by $and below,
        // give the half-open window [start, end).
        conditions.add(new BasicDBObject(Const.getPropSearchString("cmis:lastModificationDate"), new BasicDBObject("$lt", endExclusive)));
        BasicDBObject query = new BasicDBObject("$and", conditions);

        BasicDBObject sortBy = new BasicDBObject();

        // ascending by lastModificationDate
        sortBy.put(Const.getPropSearchString("cmis:lastModificationDate"), 1);

        // The flag is set on the context passed in and remains set on it after this method
        // returns.
        tenantContext.setHintNoPath(true);

        String repositoryId = repository.getRepositoryId();
        ObjectListMongo tmpResult = SearchHelper.findObjectList(repositoryId, tenantContext, query, null, null, sortBy, maxItems, null, null, null);

        List<ObjectData> objectDataList = tmpResult.getObjects();
        List<TransferItem> result = new LinkedList<>();
        // A null object list from the search leaves the result empty rather than null.
        if (objectDataList != null)
        {
            for (ObjectData objectData : objectDataList)
            {
                TransferObject transferObject = new TransferObject(objectData);

                TransferItem item = new TransferItem(transferObject.getVersionSeriesId(), transferObject.getObjectId(),
                        transferObject.getModificationDate());
                result.add(item);
            }
            return result;
        }

        return result;
    }

    /**
     * Reads modification-collection entries with the start inclusive (true) and the end exclusive
     * (false), matching the primary window. query treats the last entry as the latest one, so it
     * presumes ascending date order here as well.
     */
    protected List<TransferItem> querySecondaryItems(long startInclusive, long endExclusive, BigInteger maxItems, EcmContext tenantContext)
    {
        String repositoryId = repository.getRepositoryId();
        return MongoDbTransferModificationHelper.getEntries(repositoryId, tenantInfo, startInclusive, true, endExclusive, false, maxItems,
                tenantContext);
    }

    /**
     * Returns the changed items of the window plus the end date actually covered. Example with the
     * limit 32 on the window [1000, 5000): the primary query returns 32 items ending at 3000, and
     * the secondary returns 5 items ending at 4000. The combined end is then 3000. Only items
     * dated before 3000 are kept, because more items at 3000 may lie beyond the primary limit, and
     * the pair (items, 3000) is returned.
     */
    public EcmPair<List<TransferItem>, Long> query(long startInclusive, long endExclusive)
    {
        List<TransferItem> primaryItems = queryPrimaryItems(startInclusive, endExclusive, maxResults, tenantContext);

        List<TransferItem> secondaryItems = querySecondaryItems(startInclusive, endExclusive, maxResults, tenantContext);

        // An empty list contributes endExclusive. If both lists are empty, the whole window counts
        // as covered.
        long combinedEndDate = Math.min(getModificationDateOfLastItem(primaryItems, endExclusive), getModificationDateOfLastItem(secondaryItems, endExclusive));

        List<TransferItem> combinedItems = new LinkedList<TransferItem>();
        addItemsModifiedBefore(primaryItems, combinedItems, combinedEndDate);
        addItemsModifiedBefore(secondaryItems, combinedItems, combinedEndDate);

        // Example: the start is 3000 and all 32 primary items are dated 3000. The cut at 3000
        // keeps nothing, so the window is widened to 3001 and queried without a limit. Every item
        // at 3000 is then returned and the end becomes 3001, so the next start moves forward. The
        // min keeps the widened end inside the requested window.
        if (combinedItems.isEmpty() && (!primaryItems.isEmpty() || !secondaryItems.isEmpty())) // avoid loop for last items
        {
            combinedEndDate = Math.min(combinedEndDate + 1, endExclusive); // query until 1ms later, without a result limit.

            primaryItems = queryPrimaryItems(startInclusive, combinedEndDate, null, tenantContext);
            secondaryItems = querySecondaryItems(startInclusive, combinedEndDate, null, tenantContext);

            combinedItems = new LinkedList<TransferItem>();
            combinedItems.addAll(primaryItems);
            combinedItems.addAll(secondaryItems);
        }

        // Merges both sources through TransferItem's natural ordering. An object present in both
        // lists is kept twice.
        Collections.sort(combinedItems);

        // Every item in the window dated before the returned end is included, so that end can
        // serve as the next start.
        return new EcmPair<>(combinedItems, combinedEndDate);
    }

    /**
     * Takes the date of the last element as the list's latest date, and the default for a null or
     * empty list.
     */
    private static long getModificationDateOfLastItem(List<TransferItem> items, long defaultDate)
    {
        if (items == null || items.isEmpty())
        {
            return defaultDate;
        }
        TransferItem lastItem = items.get(items.size() - 1);
        return lastItem.getModificationDate();
    }

    private static void addItemsModifiedBefore(List<TransferItem> sourceList, List<TransferItem> targetList, long date)
    {
        for (TransferItem item : sourceList)
        {
            // The strict comparison leaves out items at exactly the cut date, since the capped
            // query may not have returned all of them.
            if (item.getModificationDate() < date)
            {
                targetList.add(item);
            }
        }
    }

    /**
     * Returns the later of the object's own modification date and its modification-collection
     * entry. Either may be absent, and the result is null only if both are. Example: object 1000
     * and entry 1500 give 1500.
     */
    public Long getLastModificationDate(String objectId, EcmContext tenantContext)
    {
        String repositoryId = repository.getRepositoryId();

        ObjectData objectData = null;
        try
        {
            objectData = mongoService.getObject(repositoryId, objectId, null, null, null, null, null, null, null);
        }
        catch (CmisObjectNotFoundException e)
        {
            objectData = null;
        }
        // An object that is not found falls through to the modification-collection entry alone.
        Long modificationDate1 = (objectData != null) ? TransferObject.getModificationDateOf(objectData) : null;

        TransferItem item = MongoDbTransferModificationHelper.getEntry(repositoryId, tenantInfo, objectId, tenantContext);
        Long modificationDate2 = (item != null) ? item.getModificationDate() : null;

        if (modificationDate1 == null)
        {
            return modificationDate2;
        }
        if (modificationDate2 == null)
        {
            return modificationDate1;
        }

        return Math.max(modificationDate1, modificationDate2);
    }

    /**
     * Adds the modification entry of an object, or refreshes its time and version series if it already exists.
     */
    public void addObjectToModificationCollection(String versionSeriesId, String objectId)
    {
        // Insert-or-update keyed by object id. The current time is stored as the modification
        // date, so the entry falls into the query window that contains the moment of this call.
        TransferItem oldEntry = MongoDbTransferModificationHelper.getEntry(repository.getRepositoryId(), getTenantInfo(), objectId, getTenantContext());
        if (oldEntry == null)
        {
            TransferItem item = new TransferItem(versionSeriesId, objectId, System.currentTimeMillis());
            MongoDbTransferModificationHelper.insert(repository.getRepositoryId(), getTenantInfo(), item, getTenantContext());
        }
        else
        {
            MongoDbTransferModificationHelper.update(repository.getRepositoryId(), getTenantInfo(), oldEntry, versionSeriesId,
                    System.currentTimeMillis(), getTenantContext());
        }
    }

    /** 
    * Deletes modification entries older than one hour before the replication progress of the job.
    * 
    * @param job
    */
    public void cleanupModificationsCollection(TransferJob job)
    {
        long progress = job.getReplicationProgress();
        // Prunes only once the progress exceeds one hour, which keeps the cutoff positive.
        // Example: a progress of 10,000,000 ms removes entries before 6,400,000.
        if (progress > 60 * 60 * 1000L)
        {
            long before = progress - 3600 * 1000L;
            MongoDbTransferModificationHelper.removeAllBefore(repository.getRepositoryId(), tenantInfo, before, tenantContext);
        }
    }
}
