/*
 * Computes and maintains, for each object in a repository's document collection, a search path and
 * a searchPathProp flag. The search path is the list of ancestor ids from the root down to the
 * object's parent. A flag of true means the children's paths still need setting, false means done,
 * and no flag or null means unset. The batch entry point seeds the root, then repeatedly fetches
 * any flagged object and gives its children their paths, page by page. Each saved object is
 * blocked with a change token and released in a finally block; config stop switches and the
 * main-server check can end the run. Create and move callers derive paths directly from the
 * parent's path.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbHelper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class SearchPathAdapter {

    private static Logger logger = Logger.getLogger(SearchPathAdapter.class);

    /**
     * Page size for child queries; getNextChildren only asks for another page when the previous
     * one was full, so a folder with exactly 200 children costs one extra empty query.
     */
    public static BigInteger maxItems = BigInteger.valueOf(200);

    /**
     * When checkIfIndexed is set and no index has exactly the single key searchPathProp, returns
     * null without counting.
     */
    public static SearchPathStatistic getSearchPathStatistics(RepositoryDao repDao, boolean checkIfIndexed) {

        if (checkIfIndexed) {
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("searchPathProp");
            List<List<String>> indexes = repDao.getIndexesOfDocCollection();
            // contains compares with List.equals, so a compound index that merely starts with
            // searchPathProp does not match.
            if (!indexes.contains(keys)) {
                return null;
            }
        }
        
        DBObject query = new BasicDBObject();
        query.put("searchPathProp", false);
        long numOfFinished = repDao.countInDocCollection(query);
        query = new BasicDBObject();
        query.put("searchPathProp", true);
        long numOfToPropagate = repDao.countInDocCollection(query);
        query = new BasicDBObject();
        // Untouched is derived from the total, e.g. 1000 objects with 700 false and 50 true gives
        // 250 with no flag or a null one.
        long numOfUntouched = repDao.countInDocCollection(query) - numOfFinished - numOfToPropagate;
        return new SearchPathStatistic(numOfFinished, numOfToPropagate, numOfUntouched);

    }

    /**
     * Runs until no object has searchPathProp=true or a stop switch is set; intr and
     * mainServerSynchonizer may be null, and with a null intr nothing is printed.
     */
    public static void adaptSearchPath(RepositoryDao repDao, EcmCommandInterpreter intr, MainServerSynchronizer mainServerSynchonizer) {

        long startTime = System.currentTimeMillis();
        long lastReportTime = startTime;
        long durationSearchPathStatistics = 0;

        CacheInfo cacheInfo = repDao.getCacheInfo();
        RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
        String rootFolderId = repInfo.getRootFolderId();

        ObjectDataMongo rootFolder = repDao.getObject(rootFolderId);

        // A root with no path marks a repository that has never been processed. An empty path is
        // seeded, the index is made sure to exist, and the first level is propagated. After that,
        // the loop works through every object flagged searchPathProp=true until none remain or the
        // stop switch is set.
        if (rootFolder.getSearchPath() == null) {
            ensureIndex(repDao);
            adaptSearchPath(repDao, rootFolder, mainServerSynchonizer);
        }

        // Each pass re-queries for any flagged object instead of walking the tree, so folders are
        // handled in whatever order the query returns. A folder found in a cycle gets a null flag
        // and is not fetched again.
        ObjectDataMongo nextObject = findObjectToPropagate(repDao);
        while (nextObject != null && !stopSearchPathAdaption(repDao)) {
            if (intr != null) {
                //if a minute has passed, log statistics
                long tmpDuration = System.currentTimeMillis() - lastReportTime;
                if (tmpDuration > (1000 * 60)) {
                    // The returned running total of statistics time lets later reports subtract it
                    // from the search path time.
                    durationSearchPathStatistics = report(repDao, intr, startTime, durationSearchPathStatistics);
                    lastReportTime = System.currentTimeMillis();
                }
            }
            adaptSearchPath(repDao, nextObject, mainServerSynchonizer);
            nextObject = findObjectToPropagate(repDao);
        }
        
        if (intr != null) {
            intr.println("Search Path Computation finished - total time: " + (System.currentTimeMillis() - startTime) + " ms");
        }
        
    }

    /**
     * Statistics time accumulates across calls; "Search path time" is elapsed time minus that sum,
     * e.g. 180000 ms elapsed with 3000 ms spent counting reports 177000.
     */
    private static long report(RepositoryDao repDao, EcmCommandInterpreter intr, long startTime, long durationSearchPathStatistics) {
        long tmpStart = System.currentTimeMillis();
        SearchPathStatistic searchPathStatistics = SearchPathAdapter.getSearchPathStatistics(repDao, false);
        durationSearchPathStatistics = durationSearchPathStatistics + System.currentTimeMillis() - tmpStart;
        intr.println(searchPathStatistics.toString());
        intr.println("Overall time: " + (System.currentTimeMillis() - startTime));
        intr.println("Search path time: " + (System.currentTimeMillis() - startTime - durationSearchPathStatistics));
        intr.println("Statistics time: " + durationSearchPathStatistics);
        return durationSearchPathStatistics;
    }

    /**
     * Creates the searchPathProp index that getSearchPathStatistics looks for; it is only called
     * when the root has no path yet.
     */
    private static void ensureIndex(RepositoryDao repDao) {
        CacheInfo cacheInfo = repDao.getCacheInfo();
        TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("searchPathProp");
        DBCollection docCollection = MongoDbHelper.getDocCollection(tenantInfo, repDao.getContext());
        MongoDbWriter.ensureIndexForKeys(repDao.getRepositoryId(), tenantInfo.getCollectionUuid(), docCollection, keys, repDao.getContext());
    }

    private static ObjectDataMongo findObjectToPropagate(RepositoryDao repDao) {
        DBObject query = getQueryForSearchPathObjectToPropagate();
        ObjectDataMongo result = repDao.findOneInDocCollection(query);
        return result;
    }

    /**
     * Propagates one level: each child gets the folder's path plus the folder's id, then the
     * folder's flag is cleared. A folder without a path, in practice the root, is seeded with an
     * empty path and flag true.
     */
    private static void adaptSearchPath(RepositoryDao repDao, ObjectDataMongo folder, MainServerSynchronizer mainServerSynchonizer) {

        if (stopSearchPathAdaption(repDao)) {
            return;
        }

        if (folder.getSearchPath() == null) {
            LinkedList<String> rootSearchPath = new LinkedList<String>();
            folder.setSearchPath(rootSearchPath);
            folder.setSearchPathPropagate(true);
        }

        String objectChangeToken = null;
        try {
            long lastBlockTime = System.currentTimeMillis();
            checkForMainServer(mainServerSynchonizer);
            folder.adaptIdent(repDao.getFullTextIndexedFromCache());
            // The token returned here must be handed to the reblock and unblock calls; the finally
            // block only releases the folder when it is non-null.
            objectChangeToken = repDao.blockAndSaveIfNotBlocked(folder, false);
            String mongoIndexHint = Const.getHintForParentIdsName();
            DBObject sortBy = new BasicDBObject();
            // Ascending _id order is what lets getNextChildren page by taking ids greater than the
            // last one seen.
            sortBy.put("_id", 1);
            List<ObjectDataMongo> children = getInitialChildren(repDao, folder, mongoIndexHint, sortBy);
            // A folder whose own id is already in its path means the hierarchy loops; its children
            // are left alone, and its path and flag are reset to null.
            if (folder.getSearchPath().contains(folder.getId())) {
                handleCycle(repDao, folder);
            } else {
                LinkedList<String> newSearchPathChild = new LinkedList<String>(folder.getSearchPath());
                newSearchPathChild.add(folder.getId());
                while (children != null && !children.isEmpty()) {
                    for (ObjectDataMongo nextChild : children) {
                        List<String> searchPathChild = nextChild.getSearchPath();
                        // Children that already have exactly the target path are skipped, so a
                        // rerun after an interruption does not save them again.
                        if ((searchPathChild == null) || !searchPathChild.equals(newSearchPathChild)) {
                            adaptSearchPathForChild(repDao, folder, nextChild, newSearchPathChild, mainServerSynchonizer);
                        }
                        // After every 10 seconds spent on one folder, the stop switch and main
                        // server are checked again and the folder's block is renewed;
                        // reblockAndSave returns the token used from then on. Throwing here passes
                        // through finally, which unblocks the folder with its flag still true, so
                        // a later run picks it up again.
                        if ((System.currentTimeMillis() - lastBlockTime) > (10 * 1000)) {
                            if (stopSearchPathAdaption(repDao)) {
                                throw new CmisNotSupportedException("search path computation has been diabled for repo: " + repDao.getRepositoryId() + " - tenant: "
                                        + repDao.getContext().getTenant());
                            }
                            checkForMainServer(mainServerSynchonizer);
                            lastBlockTime = System.currentTimeMillis();
                            folder.adaptIdent(repDao.getFullTextIndexedFromCache());
                            objectChangeToken = repDao.reblockAndSave(folder, objectChangeToken, false);
                        }
                    }
                    children = getNextChildren(repDao, folder, mongoIndexHint, sortBy, children);
                }
                // Cleared only after every page is done; the unblock in finally saves this value.
                folder.setSearchPathPropagate(false);
            }
        } finally {
            // Runs on success and on exception alike; if blocking never returned a token, nothing
            // is released here.
            if (objectChangeToken != null) {
                checkForMainServer(mainServerSynchonizer);
                repDao.prepareForUnblock(folder, objectChangeToken, false);
                repDao.unblockAndSaveNoPreparation(folder, objectChangeToken);
            }
        }

    }

    /**
     * Optional pause in milliseconds before each child, read from the config entry
     * "searchPathCompDelay:"; a missing entry gives 0 and a non-numeric one throws
     * NumberFormatException.
     */
    private static long getDelay() {
        String value = EcmConfig.getFirstGeneralString("searchPathCompDelay:");
        if (value == null) {
            return 0;
        }
        return Long.parseLong(value);
    }

    private static void checkForMainServer(MainServerSynchronizer mainServerSynchonizer) {
        if (mainServerSynchonizer != null) {
            mainServerSynchonizer.throwExceptionIfNoMainServer();
        }
    }

    /**
     * Returns null to end the paging loop when the last page held fewer than maxItems children.
     * Otherwise it fetches the next page of this folder's children with _id greater than the last
     * child's, e.g. after a full page of 200 ending at id X, the next 200 after X.
     */
    private static List<ObjectDataMongo> getNextChildren(RepositoryDao repDao, ObjectDataMongo folder, String mongoIndexHint, DBObject sortBy,
            List<ObjectDataMongo> children) {
        if (Long.valueOf(children.size()) >= maxItems.longValue()) {
            DBObject query = new BasicDBObject();
            query.put(Const.getPropSearchString("sap:parentIds"), folder.getId());
            ObjectDataMongo lastChild = children.get(children.size() - 1);
            ObjectId lastMongoId = lastChild.getMongoId();
            query.put("_id", new BasicDBObject("$gt", lastMongoId));
            return repDao.findInDocCollection(query, maxItems, null, mongoIndexHint, sortBy);
        }
        return null;
    }

    private static void handleCycle(RepositoryDao repDao, ObjectDataMongo folder) {

        Tracer.logError(logger, "Potential loop in hierarchy: " + folder.getSearchPath() + folder.getId(), null, repDao.getRepositoryId(), repDao.getContext());
        folder.setSearchPath(null);
        folder.setSearchPathPropagate(null);

    }

    private static List<ObjectDataMongo> getInitialChildren(RepositoryDao repDao, ObjectDataMongo folder, String mongoIndexHint, DBObject sortBy) {
        BasicDBObject initialQuery = new BasicDBObject();
        initialQuery.put(Const.getPropSearchString("sap:parentIds"), folder.getId());
        List<ObjectDataMongo> children = repDao.findInDocCollection(initialQuery, maxItems, null, mongoIndexHint, sortBy);
        return children;
    }

    /**
     * Checks three config keys, broadest first: a global wildcard, every tenant of this
     * repository, or this repository and tenant exactly.
     */
    private static boolean stopSearchPathAdaption(RepositoryDao repDao) {
        if (EcmConfig.containsGeneralString("searchPathCompStop:*")) {
            return true;
        }
        if (EcmConfig.containsGeneralString("searchPathCompStop:" + repDao.getRepositoryId() + "_*")) {
            return true;
        }
        if (EcmConfig.containsGeneralString("searchPathCompStop:" + repDao.getRepositoryId() + "_" + repDao.getContext().getTenant())) {
            return true;
        }
        return false;
    }

    /**
     * Each child is blocked and saved with its own token. Documents get flag false because nothing
     * lies below them; other objects get true so the main loop later propagates into them.
     */
    private static void adaptSearchPathForChild(RepositoryDao repDao, ObjectDataMongo parent, ObjectDataMongo child, LinkedList<String> newSearchPath,
            MainServerSynchronizer mainServerSynchonizer) {

        long delay = getDelay();
        if (delay > 0) {
            EcmUtils.sleep(delay);
        }
        
        checkForMainServer(mainServerSynchonizer);

        String objectChangeToken = null;
        try {
            child.setSearchPath(newSearchPath);
            if (child.isDocument()) {
                child.setSearchPathPropagate(false);
            } else {
                child.setSearchPathPropagate(true);
            }
            child.adaptIdent(repDao.getFullTextIndexedFromCache());
            objectChangeToken = repDao.blockAndSaveIfNotBlocked(child, false);
        } finally {
            if (objectChangeToken != null) {
                repDao.prepareForUnblock(child, objectChangeToken, false);
                repDao.unblockAndSaveNoPreparation(child, objectChangeToken);
            }
        }

    }

    private static DBObject getQueryForSearchPathObjectToPropagate() {
        BasicDBObject query = new BasicDBObject();
        query.put("searchPathProp", true);
        return query;
    }

    /**
     * A new object has no children, so its flag starts false. If the parent has no path, either
     * unprocessed or reset after a cycle, the new object is left unset as well.
     */
    public static void adaptSearchPathForCreate(ObjectDataMongo parentFolder, ObjectDataMongo newObject) {
        List<String> searchPath = parentFolder.getSearchPath();
        if (searchPath != null) {
            LinkedList<String> newSearchPath = new LinkedList<String>(searchPath);
            newSearchPath.add(parentFolder.getId());
            newObject.setSearchPath(newSearchPath);
            newObject.setSearchPathPropagate(false);
        } else {
            newObject.setSearchPath(null);
            newObject.setSearchPathPropagate(null);
        }
    }

    /**
     * Unlike create, a moved non-document may carry descendants whose paths are now stale, so it
     * is flagged true for the batch loop to propagate again.
     */
    public static void adaptSearchPathForMove(ObjectDataMongo parentFolder, ObjectDataMongo objectToMove) {
        List<String> searchPath = parentFolder.getSearchPath();
        if (searchPath != null) {
            LinkedList<String> newSearchPath = new LinkedList<String>(searchPath);
            newSearchPath.add(parentFolder.getId());
            objectToMove.setSearchPath(newSearchPath);
            if (objectToMove.isDocument()) {
                objectToMove.setSearchPathPropagate(false);
            } else {
                objectToMove.setSearchPathPropagate(true);
            }
        } else {
            objectToMove.setSearchPath(null);
            objectToMove.setSearchPathPropagate(null);
        }
    }

}
