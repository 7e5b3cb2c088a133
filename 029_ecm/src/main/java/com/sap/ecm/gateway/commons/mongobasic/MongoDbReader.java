/*
 * Static helpers for read access to MongoDB through the legacy driver: GridFS file lookups,
 * collection finds, counts, paged searches, aggregations, database and collection resolution, and
 * storage statistics. Most public reads first record the read in MongoDbStatistics, pass
 * CallContextChecker, and return null (or -1) without touching the database when
 * ReadTestHelper.checkTestmode() is false. When profiling is enabled, the call is wrapped in
 * profiler enter and exit. Queries are built through getCursor, and elapsed time is reported
 * through logMongoRequest, which should run before the cursor is closed. Most methods hand a
 * RuntimeException to EcmConfigForMongoDbMaster.resetMaster and turn it into a null or -1 result,
 * so callers must treat null as a possible failure, not only as "not found".
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoCommandException;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.DetailedProfiler;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ReadTestHelper;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MongoDbReader
{

    private static Logger logger = Logger.getLogger(MongoDbReader.class);

    /**
     * Shared profiler singleton; every method that calls enter when profiling is enabled calls
     * exit in its finally block, so the two stay paired.
     */
    private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

    /**
     * Key of the document count in a collection-stats result, and the key set to 0 when the
     * collection does not exist.
     */
    private static final String COUNT = "count";

    /**
     * Key of the byte size in a collection-stats result; it is read before the stats document is
     * cleared and rewritten.
     */
    private static final String SIZE = "size";

    /**
     * Returns the first GridFS file matching the query. It returns null when nothing matches, when
     * the test-mode check fails, or after the driver throws and resetMaster has been called.
     */
    public static GridFSDBFile findOne(GridFS gridFs, BasicDBObject query, EcmContext context)
    {
        MongoDbStatistics.startRead(gridFs);
        // The text passed to the checker names the GridFS store by its database, because a GridFS
        // object has no collection to name.
        CallContextChecker.checkReadOperation(gridFs, new StringBuilder("gridfs from ").append(gridFs.getDB().getName()).toString(), context);
        // A false test-mode result skips the read entirely, so the caller gets the same null as
        // for a missing file.
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager
                    .enter("MongoDbReader.findOne(GridFS gridFs, BasicDBObject query, EcmContext context): query: %1$s", query.toString());
        }
        try
        {
            return gridFs.findOne(query);
        }
        catch (RuntimeException e)
        {
            // Driver failures are reported with the GridFS store's database so resetMaster can act
            // on that connection, and the method then yields null instead of throwing.
            EcmConfigForMongoDbMaster.resetMaster(gridFs.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Looks up a GridFS file by its ObjectId and returns its content stream. It returns null when
     * no file has that id, when the test-mode check fails, or on a driver error.
     */
    public static InputStream find(GridFS gridFs, ObjectId id, EcmContext context)
    {
        MongoDbStatistics.startRead(gridFs);
        CallContextChecker.checkReadOperation(gridFs, new StringBuilder("gridfs from ").append(gridFs.getDB().getName()).toString(), context);
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager.enter("MongoDbReader.find(GridFS gridFs, ObjectId id, EcmContext context)");
        }
        try
        {
            GridFSDBFile content = gridFs.findOne(id);
            if (content == null)
            {
                return null;
            }
            // The stream is returned unread and open; this method never closes it, so the caller
            // must read and close it.
            return content.getInputStream();
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(gridFs.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * A null query makes getCursor call find() with no filter, so every document of the collection
     * is returned.
     */
    public static List<DBObject> findDboList(DBCollection coll, EcmContext context)
    {
        return findDboList(coll, null, context);
    }

    /**
     * Reads all documents matching the query into a list, with no skip or limit. An empty list
     * means no match; null means the test-mode check failed or the read failed.
     */
    public static List<DBObject> findDboList(DBCollection coll, DBObject query, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        CallContextChecker.checkReadOperation(coll, context);
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            String queryString = getQueryString(query);
            profilingManager.enter("MongoDbReader.findDboList(DBCollection coll, DBObject query, EcmContext context): query: %1$s", queryString);
        }
        try
        {
            List<DBObject> result = new LinkedList<DBObject>();
            long startTime = System.currentTimeMillis();
            // The driver's socket timeout is reused as the server-side time limit; getCursor
            // applies it only when it is greater than 1 ms, so a value of 0 leaves the query
            // unbounded.
            int socketTimeout = coll.getDB().getMongo().getMongoOptions().getSocketTimeout();
            DBCursor cursor = getCursor(coll, query, null, null, null, socketTimeout, null, null);

            if (cursor != null)
            {
                cursor.hasNext();
                for (DBObject dbObject : cursor)
                {
                    result.add(dbObject);
                }
                // The request is logged while the cursor is still open, so the profiler receives a
                // live cursor; the close follows only after logging.
                logMongoRequest(coll, context, startTime, query, cursor, null);
                cursor.close();
            }
            else
            {
                // Timing is still logged when no cursor was produced, so every attempted read
                // shows up in the profiler.
                logMongoRequest(coll, context, startTime, query, cursor, null);
            }
            return result;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Null-safe conversion used only for profiling messages; a null query gives a null string, not
     * "null".
     */
    public static String getQueryString(DBObject query)
    {
        String queryString = null;
        if (query != null)
        {
            queryString = query.toString();
        }
        return queryString;
    }

    /**
     * Counts documents matching the query with a cursor that has no skip or limit. It returns -1
     * when the test-mode check fails or the count fails, so -1 must not be read as a size.
     */
    public static long countDboList(DBCollection coll, DBObject query, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        CallContextChecker.checkReadOperation(coll, context);
        if (!ReadTestHelper.checkTestmode())
        {
            return -1L;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager.enter("MongoDbReader.countDboList(DBCollection coll, DBObject query, EcmContext context): query: %1$s",
                    query.toString());
        }
        try
        {
            long startTime = System.currentTimeMillis();
            int socketTimeout = coll.getDB().getMongo().getMongoOptions().getSocketTimeout();
            DBCursor cursor = getCursor(coll, query, null, null, null, socketTimeout, null, null);

            // DBCursor.count asks the server for the number of matches without fetching the
            // documents; the int result is widened to long on return.
            int result = cursor.count();
            logMongoRequest(coll, context, startTime, query, cursor, null);
            cursor.close();
            return result;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return -1L;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Same as the sorted variant with no sort order, so matches come back in the server's natural
     * order.
     */
    public static List<DBObject> findDboList(DBCollection coll, DBObject query, int maxNumOfItems, EcmContext context)
    {
        return findDboList(coll, query, maxNumOfItems, null, context);
    }

    /**
     * Reads at most maxNumOfItems matching documents, optionally sorted. The count becomes the
     * cursor limit, so findOne passes 1, while 0 becomes limit(0), which MongoDB treats as no
     * limit.
     */
    public static List<DBObject> findDboList(DBCollection coll, DBObject query, int maxNumOfItems, DBObject sortBy, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        CallContextChecker.checkReadOperation(coll, context);
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            String queryString = getQueryString(query);
            String message = "MongoDbReader.findDboList(DBCollection coll, DBObject query, int maxNumOfItems, DBObject sortBy, EcmContext context): query: %1$s";
            profilingManager.enter(message, queryString);
        }
        try
        {
            List<DBObject> result = new LinkedList<DBObject>();

            long startTime = System.currentTimeMillis();
            int socketTimeout = coll.getDB().getMongo().getMongoOptions().getSocketTimeout();
            // No projection, hint or skip is used here; only sort, time limit and limit are
            // applied.
            DBCursor cursor = getCursor(coll, query, null, sortBy, null, socketTimeout, null, BigInteger.valueOf(maxNumOfItems));

            if (cursor != null)
            {
                cursor.hasNext();
                for (DBObject dbObject : cursor)
                {
                    result.add(dbObject);
                }
                logMongoRequest(coll, context, startTime, query, cursor, null);
                cursor.close();
            }
            else
            {
                logMongoRequest(coll, context, startTime, query, cursor, null);
            }
            return result;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Runs a paged search and, if it fails because the server rejected the index hint, runs it
     * once more without a hint. Exceptions that are not a bad-hint failure propagate unchanged,
     * and the retry itself is not guarded.
     */
    public static MongoDbSearchResults findInMongoDb(BigInteger maxItems, BigInteger skipCount, DBObject query, DBObject sortBy,
            DBCollection coll, String repositoryId, TenantInfoMongo tenantInfo, DBObject defaultSlaveSortCriteria, String mongoIndexHint,
            DBObject keys, EcmContext context)
    {
        try
        {

            return findInMongoDbPrivate(maxItems, skipCount, query, sortBy, coll, repositoryId, defaultSlaveSortCriteria, mongoIndexHint,
                    keys, context);
        }
        catch (RuntimeException e)
        {
            // Only this one retry happens; because the hint is null on the second call, a bad-hint
            // failure cannot recur on it.
            if (isBadHint(mongoIndexHint, e))
            {
                // retry the request without the index hint
                return findInMongoDbPrivate(maxItems, skipCount, query, sortBy, coll, repositoryId, defaultSlaveSortCriteria, null, keys,
                        context);
            }
            throw e;
        }
    }

    /**
     * Detects a rejected index hint by looking for "bad hint" in the exception message. The
     * message is lower-cased with the ENGLISH locale so locale-specific case rules cannot change
     * the match, and the result is always false when no hint was given.
     */
    private static boolean isBadHint(String mongoIndexHint, RuntimeException e)
    {
        if (mongoIndexHint != null && e.getMessage() != null && e.getMessage().toLowerCase(Locale.ENGLISH).contains("bad hint"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Paged search: applies skipCount and maxItems, optionally a projection, sort and index hint,
     * and fills MongoDbSearchResults. Bad-hint failures are rethrown so findInMongoDb can retry;
     * other failures call resetMaster and return null.
     */
    private static MongoDbSearchResults findInMongoDbPrivate(BigInteger maxItems, BigInteger skipCount, DBObject query, DBObject sortBy,
            DBCollection coll, String repositoryId, DBObject defaultSlaveSortCriteria, String mongoIndexHint, DBObject keys, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        CallContextChecker.checkReadOperation(coll, context);
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager.enter("MongoDbReader.findInMongoDb(BigInteger maxItems...): query: %1$s", query.toString());
        }
        try
        {
            // The range checks run before any arithmetic, because the limited branch adds one to
            // maxItems as an int, and Integer.MAX_VALUE + 1 would wrap to a negative limit.
            EcmBigIntegerUtils.throwExceptionIfIsLargerOrEqualMaxInt(maxItems);
            EcmBigIntegerUtils.throwExceptionIfIsLargerMaxInt(skipCount);

            // A negative maxItems means "no limit" and takes the unlimited branch; a negative
            // skipCount is clamped to 0.
            if (EcmBigIntegerUtils.isNegativ(maxItems))
            {
                maxItems = null;
            }
            if (EcmBigIntegerUtils.isNegativ(skipCount))
            {
                skipCount = BigInteger.valueOf(0);
            }

            long startTime = System.currentTimeMillis();
            int socketTimeout = coll.getDB().getMongo().getMongoOptions().getSocketTimeout();
            DBCursor cursor = null;
            MongoDbSearchResults searchDbResults = new MongoDbSearchResults();
            // Unlimited branch: every matching document after the skip is collected, so there can
            // be no further items.
            if (maxItems == null)
            {
                cursor = getCursor(coll, query, keys, sortBy, mongoIndexHint, socketTimeout, skipCount, maxItems);
                if (cursor != null)
                {
                    cursor.hasNext();
                    for (DBObject dbObject : cursor)
                    {
                        searchDbResults.add(dbObject);
                    }
                }
                searchDbResults.setHasMoreItems(false);
            }
            else
            {
                // Limited branch: the cursor limit is one more than the page size. For maxItems 10
                // and skipCount 20, the server skips 20 documents and returns at most 11, and at
                // most 10 of them are added.
                int maxItemsIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(maxItems);
                // one extra item is fetched to detect whether more items exist
                cursor = getCursor(coll, query, keys, sortBy, mongoIndexHint, socketTimeout, skipCount, BigInteger.valueOf(maxItemsIntValue + 1));
                int counter = 0;
                if (cursor != null)
                {
                    cursor.hasNext();
                    for (DBObject dbObject : cursor)
                    {
                        // Once maxItems documents are collected, the current document is not
                        // added; hasMoreItems is set only if the cursor still reports another
                        // document at that point. With maxItems 0, the first document already
                        // stops the loop, so the result is empty.
                        if (counter >= maxItemsIntValue)
                        {
                            if (cursor.hasNext())
                            {
                                searchDbResults.setHasMoreItems(true);
                            }
                            break;
                        }
                        searchDbResults.add(dbObject);
                        counter++;
                    }
                }
            }
            // A single log call covers both branches and receives the cursor while it is still
            // open; the cursor may be null, so the close is guarded.
            logMongoRequest(coll, context, startTime, query, cursor, null);
            if (cursor != null)
            {
                cursor.close();
            }
            return searchDbResults;
        }
        catch (RuntimeException e)
        {
            // A rejected hint is logged with the repository id and rethrown without calling
            // resetMaster, because the wrapper handles it by retrying; this is not treated as a
            // connection problem.
            if (isBadHint(mongoIndexHint, e))
            {
                Tracer.logWarning(logger, "Error in request with hint: " + mongoIndexHint, e, repositoryId, context);
                throw e;
            }
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Builds the cursor in a fixed order: filter and projection, sort, hint, server time limit,
     * skip, then limit. The projection keys are used only together with a non-null query; with a
     * null query, all documents are returned with all fields.
     */
    private static DBCursor getCursor(DBCollection coll, DBObject query, DBObject keys, DBObject sortBy, String mongoIndexHint,
            int socketTimeout, BigInteger skipCount, BigInteger maxItems)
    {
        DBCursor cursor = null;

        if (query != null)
        {
            if (keys == null)
            {
                cursor = coll.find(query);
            }
            else
            {
                cursor = coll.find(query, keys);
            }
        }
        else
        {
            cursor = coll.find();
        }
        if (sortBy != null)
        {
            cursor = cursor.sort(sortBy);
        }
        if (mongoIndexHint != null)
        {
            cursor = cursor.hint(mongoIndexHint);
        }
        // maxTime makes the server abort the query after socketTimeout milliseconds, so a long
        // query fails before the client socket times out; values of 0 or 1 leave it unset.
        if (socketTimeout > 1)
        {
            cursor = cursor.maxTime(socketTimeout, TimeUnit.MILLISECONDS);
        }
        // MongoDB applies skip before limit regardless of the order of these calls; both
        // BigInteger values are converted to int through EcmBigIntegerUtils first.
        if (skipCount != null)
        {
            int skipCountIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(skipCount);
            cursor = cursor.skip(skipCountIntValue);
        }
        if (maxItems != null)
        {
            int maxItemsIntValue = EcmBigIntegerUtils.throwExceptionIfIsLargerMaxIntReturnVal(maxItems);
            cursor = cursor.limit(maxItemsIntValue);
        }
        return cursor;
    }

    /**
     * Runs a two-stage aggregation pipeline, whereObject then selectObject, using the driver's
     * varargs aggregate. It returns the result documents, or null when the test-mode check fails
     * or the aggregation fails.
     */
    public static Iterable<DBObject> aggregate(DBCollection coll, DBObject whereObject, DBObject selectObject, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        CallContextChecker.checkReadOperation(coll, context);
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager.enter(
                    "MongoDbReader.aggregate(DBCollection coll, DBObject whereObject, DBObject selectObject): where: %s, select: %s",
                    whereObject.toString(), selectObject.toString());
        }
        try
        {
            long startTime = System.currentTimeMillis();

            AggregationOutput aggregate = coll.aggregate(whereObject, selectObject);
            Iterable<DBObject> results = aggregate.results();
            // Aggregation has no query or cursor, so only the AggregationOutput is handed to the
            // profiler.
            logMongoRequest(coll, context, startTime, null, null, aggregate);
            return results;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Fetches through findDboList with a limit of 1 and returns that document. It returns null
     * both for no match and for a failed or skipped read.
     */
    public static DBObject findOne(DBCollection coll, DBObject query, EcmContext context)
    {
        List<DBObject> dboList = findDboList(coll, query, 1, context);
        if (dboList == null || dboList.isEmpty())
        {
            return null;
        }
        return dboList.get(0);
    }

    /**
     * With no query and no sort, the returned document is simply the first one in the collection's
     * natural order.
     */
    public static DBObject findOne(DBCollection coll, EcmContext context)
    {
        List<DBObject> dboList = findDboList(coll, null, 1, context);
        if (dboList == null || dboList.isEmpty())
        {
            return null;
        }
        return dboList.get(0);
    }

    /**
     * Resolves the system database, whose name comes from ConstDbsAndCollections, on the given
     * connection; any failure becomes null after resetMaster.
     */
    public static DB getSystemDbFromMongo(Mongo mongoMaster, EcmContext context)
    {
        try
        {
            DB db = getDb(mongoMaster, ConstDbsAndCollections.getSystemDbName(), context);
            return db;
        }
        catch (RuntimeException e)
        {
            // resetMaster receives no DB here because none could be resolved; only the exception
            // identifies the problem.
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Same as getDbFromMetaDataMasterMongo with the system database name.
     */
    public static DB getSystemDbFromMetaDataMasterMongo(Mongo mongoMaster, EcmContext context)
    {
        return getDbFromMetaDataMasterMongo(mongoMaster, ConstDbsAndCollections.getSystemDbName(), context);
    }

    /**
     * Resolves a named database on the metadata master connection passed in. The method is named
     * for its role, but the lookup itself is the plain getDb call.
     */
    public static DB getDbFromMetaDataMasterMongo(Mongo mongoMaster, String dbName, EcmContext context)
    {
        try
        {
            DB db = getDb(mongoMaster, dbName, context);
            return db;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Resolves a database on the metadata connection that EcmConfig configures for slave reads,
     * not on a caller-supplied connection.
     */
    public static DB getDbFromMetaDataSlaveMongo(String dbName, EcmContext context)
    {
        try
        {
            Mongo mongoMetaData = EcmConfig.getInstance().getMongoMetaDataSlavesOk();
            DB db = getDb(mongoMetaData, dbName, context);
            return db;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Resolves a named database on the content master connection passed in, in the same way as the
     * metadata variant.
     */
    public static DB getDbFromContentMasterMongo(Mongo mongoMaster, String dbName, EcmContext context)
    {
        try
        {
            DB db = getDb(mongoMaster, dbName, context);
            return db;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Resolves a database on the content connection that EcmConfig configures for slave reads.
     */
    public static DB getDbFromContentSlaveMongo(String dbName, EcmContext context)
    {
        try
        {
            Mongo mongoContent = EcmConfig.getInstance().getMongoContentSlavesOk();
            DB db = getDb(mongoContent, dbName, context);
            return db;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Package-private base of all database lookups above. It has its own catch, so the wrappers'
     * catch blocks only see exceptions raised outside this call.
     */
    static DB getDb(Mongo mongo, String dbName, EcmContext context)
    {
        try
        {
            return mongo.getDB(dbName);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Classifies every database name into one of three groups: old metadata databases, content
     * databases, or mixed databases. For each mixed database, it maps the uuid prefix of each
     * collection name to the full collection names that share it, and returns everything in a
     * MixedDbHelper, or null on failure.
     */
    public static MixedDbHelper getAllDbInfosFromMetaDataMongo(Mongo mongoForLongRequests, EcmContext context)
    {

        MongoDbStatistics.startRead(mongoForLongRequests);
        try
        {
            List<String> dataBaseNames = getDataBaseNames(mongoForLongRequests, context);
            List<String> contentDbNames = new ArrayList<String>();
            List<String> oldMetaDataNames = new ArrayList<String>();
            HashMap<String, HashMap<String, List<String>>> mixedDbsUuidCollectionsMap = new HashMap<String, HashMap<String, List<String>>>();
            // Checks run in a fixed order: the "db_" prefix wins over the content-name test, which
            // wins over the mixed prefix. Names matching none of the three are ignored.
            for (String nextDbName : dataBaseNames)
            {
                if (nextDbName.startsWith("db_"))
                {
                    oldMetaDataNames.add(nextDbName);
                    continue;
                }
                if (EcmUtils.isContentDbName(nextDbName))
                {
                    contentDbNames.add(nextDbName);
                    continue;
                }
                if (nextDbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix()))
                {
                    HashMap<String, List<String>> uuidCollectionsMap = new HashMap<String, List<String>>();
                    long startTime = System.currentTimeMillis();
                    // Listing collection names is a server round trip, so it is timed separately
                    // for each mixed database and logged without a collection.
                    Set<String> collectionNames = getDb(mongoForLongRequests, nextDbName, context).getCollectionNames();
                    logMongoRequest(null, context, startTime, null, null, null);
                    if (collectionNames != null)
                    {
                        for (String nextCollName : collectionNames)
                        {
                            String uuid = MixedDbHelper.extractUuidFromCollectionName(nextCollName);
                            // Collections whose name yields no uuid, such as shared collections,
                            // are left out of the map.
                            if (uuid != null)
                            {
                                List<String> collNameList = uuidCollectionsMap.get(uuid);
                                if (collNameList == null)
                                {
                                    collNameList = new ArrayList<String>();
                                    uuidCollectionsMap.put(uuid, collNameList);
                                }
                                collNameList.add(nextCollName);
                            }
                        }
                    }
                    // A mixed database is recorded even if none of its collections carried a uuid;
                    // it then maps to an empty map.
                    mixedDbsUuidCollectionsMap.put(nextDbName, uuidCollectionsMap);
                }
            }
            return new MixedDbHelper(oldMetaDataNames, contentDbNames, mixedDbsUuidCollectionsMap);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * A database name list configured in ConstDbsAndCollections takes precedence, and the server
     * is only asked when that list is null. A null answer from the server becomes an empty list,
     * while a failure yields null.
     */
    private static List<String> getDataBaseNames(Mongo mongo, EcmContext context)
    {
        List<String> result = ConstDbsAndCollections.getDatabaseNamesForSingleDb();
        if (result != null)
        {
            return result;
        }

        MongoDbStatistics.startRead(mongo);
        try
        {
            long startTime = System.currentTimeMillis();
            result = mongo.getDatabaseNames();
            logMongoRequest(null, context, startTime, null, null, null);
            if (result == null)
            {
                result = new ArrayList<String>();
            }
            return result;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Builds a StorageInfo for a tenant's metadata or content database. The statistics source is
     * chosen by the database name: full database stats for "db_" names, the GridFS chunks
     * collection for content databases, and the tenant's docs plus versions collections for mixed
     * databases.
     */
    public static StorageInfo getStats(Mongo mongoMaster, TenantInfoMongo tenantInfo, boolean isMetaData, EcmContext context)
    {
        if (!ReadTestHelper.checkTestmode())
        {
            return null;
        }
        if (profilingManager.isProfilingEnabled())
        {
            profilingManager.enter("MongoDbReader.findOne(DBCollection coll, EcmContext context)");
        }
        try
        {
            // Validated before any name is read from tenantInfo, so an unusable tenant fails here
            // and goes through the catch below.
            MixedDbHelper.checkTenantInfo(tenantInfo, isMetaData);
            String dbName;
            if (isMetaData)
            {
                dbName = tenantInfo.getMetaDataDbName();
            }
            else
            {
                dbName = tenantInfo.getContentDbName();
            }

            DB db = null;
            if (isMetaData)
            {
                db = getDbFromMetaDataMasterMongo(mongoMaster, dbName, context);
            }
            else
            {
                db = getDbFromContentMasterMongo(mongoMaster, dbName, context);
            }
            // A database name that matches none of the three patterns leaves statsResult null, and
            // the method then returns null.
            Object statsResult = null;
            if (dbName.startsWith("db_"))
            {
                statsResult = db.getStats();
            }
            else if (EcmUtils.isContentDbName(dbName))
            {
                // "docContent.chunks" is the chunks collection of the GridFS bucket "docContent"
                // created in createGridFs, so it holds the stored file bytes.
                DBCollection contentColl = getCollection(db, "docContent.chunks", null, context);
                statsResult = getStatsFromCollection(contentColl, true, context);
            }
            else if (dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix()))
            {
                List<DBCollection> collections = new ArrayList<DBCollection>();
                // In a mixed database, the tenant's collections carry its uuid prefix, for example
                // "<uuid>_docs"; only docs and versions are summed.
                collections.add(getCollection(db, "docs", tenantInfo.getCollectionUuid(), context));
                collections.add(getCollection(db, "versions", tenantInfo.getCollectionUuid(), context));
                statsResult = getStatsFromCollections(collections, context);
            }

            if (statsResult == null)
            {
                return null;
            }
            // The cast holds for each branch: database stats arrive as a CommandResult, which
            // extends BasicDBObject, and the collection branches return BasicDBObject.
            return new StorageInfo((BasicDBObject) statsResult);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
        finally
        {
            if (profilingManager.isProfilingEnabled())
            {
                profilingManager.exit();
            }
        }
    }

    /**
     * Sums per-collection stats. The first non-null result becomes the accumulator, and dataSize
     * and numOfObjects of each later result are added to it. For example, docs with 1000 bytes and
     * 10 objects plus versions with 500 bytes and 4 objects give 1500 and 14.
     */
    private static BasicDBObject getStatsFromCollections(List<DBCollection> collections, EcmContext context)
    {
        try
        {
            BasicDBObject result = null;
            for (DBCollection nextColl : collections)
            {
                if (result == null)
                {
                    result = getStatsFromCollection(nextColl, false, context);
                }
                else
                {
                    BasicDBObject tmpResult = getStatsFromCollection(nextColl, false, context);
                    if (tmpResult != null)
                    {
                        Number tmpNumber = (Number) tmpResult.get("dataSize");
                        if (tmpNumber != null)
                        {
                            long sum = ((Number) result.get("dataSize")).longValue();
                            sum += tmpNumber.longValue();
                            // Sums are stored as Long, whatever numeric type the first result
                            // held, so later additions read them back through Number.
                            result.put("dataSize", Long.valueOf(sum));
                        }
                        tmpNumber = (Number) tmpResult.get("numOfObjects");
                        if (tmpNumber != null)
                        {
                            long sum = ((Number) result.get("numOfObjects")).longValue();
                            sum += tmpNumber.longValue();
                            result.put("numOfObjects", Long.valueOf(sum));
                        }
                    }
                }
            }
            return result;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Turns collection stats into a document holding only dataSize and, for non-content
     * collections, numOfObjects. A collection that does not exist counts as size 0 and count 0,
     * and any other failure yields null after resetMaster.
     */
    private static BasicDBObject getStatsFromCollection(DBCollection coll, boolean isContentColl, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        BasicDBObject stats = null;
        try
        {
            Object collStats;
            try
            {
                collStats = coll.getStats();
            }
            catch (MongoCommandException e)
            {
                Tracer.logError(logger, "getStatsFromCollection: " + e.getMessage(), e, null, context);
                // The regex must match the server's whole error message; any other command error
                // is rethrown and ends in the outer catch.
                if (e.getErrorMessage().matches("Collection.*not found."))
                {
                    // a missing collection counts as empty
                    collStats = new BasicDBObject();
                    ((BasicDBObject) collStats).put(SIZE, new Integer(0));
                    ((BasicDBObject) collStats).put(COUNT, new Integer(0));
                }
                else
                {
                    throw e;
                }
            }
            if (collStats == null)
            {
                Tracer.logWarning(logger, "getStatsFromCollection: stats is empty", context);
                return null;
            }
            Object sizeObject = ((BasicDBObject) collStats).get(SIZE);
            Object countObject = ((BasicDBObject) collStats).get(COUNT);
            ((BasicDBObject) collStats).clear();
            // Content collections report no object count; the chunk count is used only to adjust
            // their size below.
            if (!isContentColl && countObject != null && countObject instanceof Number)
            {
                // count only for metadata
                long count = ((Number) countObject).longValue();
                ((BasicDBObject) collStats).put("numOfObjects", new Long(count));
            }

            // A missing size is stored as Integer 0, while real sizes are stored as Long, so
            // readers must go through Number.
            if (sizeObject == null)
            {
                ((BasicDBObject) collStats).put("dataSize", Integer.valueOf(0));
            }
            else if (sizeObject instanceof Number)
            {
                long size = ((Number) sizeObject).longValue();
                // content collections: subtract 64 bytes per chunk from the size
                if (isContentColl && countObject != null && countObject instanceof Number)
                {
                    long count = ((Number) countObject).longValue();
                    // Worked example: a content collection with size 1,000,000 and count 4 gives a
                    // dataSize of 1,000,000 - 4*64 = 999,744.
                    size = size - (count*64);
                }
                ((BasicDBObject) collStats).put("dataSize", Long.valueOf(size));
            }
            else
            {
                // CmisInvalidArgumentException is a RuntimeException, so it is caught by the outer
                // handler, which leads to resetMaster and a null return.
                throw new CmisInvalidArgumentException("sizeObject has wrong type:" + sizeObject.getClass());
            }
            return (BasicDBObject) collStats;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
    }

    /**
     * Validates the name through ConstDbsAndCollections, then returns the collection under its
     * uuid-prefixed name. A validation failure goes to resetMaster and yields null.
     */
    public static DBCollection getCollection(DB db, String collName, String uuidForColl, EcmContext context)
    {
        try
        {
            ConstDbsAndCollections.isValidCollectionName(db, collName, uuidForColl, context);
            String realCollName = getRealCollectionName(collName, uuidForColl);
            return db.getCollection(realCollName);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(db, e, true, context);
            return null;
        }
    }

    /**
     * With uuid "abc" and name "docs", the result is "abc_docs"; with a null uuid, the plain name
     * is used, as for shared collections.
     */
    public static String getRealCollectionName(String collName, String uuidForColl)
    {
        if (uuidForColl == null)
        {
            return collName;
        }
        return new StringBuilder(uuidForColl).append('_').append(collName).toString();
    }

    /**
     * Returns the tenant's "Delete" collection in its metadata database on the given master,
     * uuid-prefixed when the tenant has a collection uuid.
     */
    public static DBCollection getDeleteCollection(Mongo mongoMaster, TenantInfoMongo tenantInfo, EcmContext context)
    {
        try
        {
            DB db = getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
            return getCollection(db, "Delete", tenantInfo.getCollectionUuid(), context);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Returns the tenant's "Statistic" collection in its metadata database, resolved the same way
     * as the Delete collection.
     */
    public static DBCollection getStatisticCollection(Mongo mongoMaster, TenantInfoMongo tenantInfo, EcmContext context)
    {
        try
        {
            DB db = getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
            return getCollection(db, "Statistic", tenantInfo.getCollectionUuid(), context);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Returns the tenant's "StatSum" collection in its metadata database, resolved the same way as
     * the Delete collection.
     */
    public static DBCollection getStatSumCollection(Mongo mongoMaster, TenantInfoMongo tenantInfo, EcmContext context)
    {
        try
        {
            DB db = getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
            return getCollection(db, "StatSum", tenantInfo.getCollectionUuid(), context);
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    /**
     * Reads the index definitions of a collection and logs the timing. Unlike the find methods,
     * this read runs no test-mode check, and a failed context check also ends in the catch.
     */
    public static List<DBObject> getIndexes(DBCollection coll, EcmContext context)
    {
        MongoDbStatistics.startRead(coll);
        try
        {
            CallContextChecker.checkReadOperation(coll, context);
            long startTime = System.currentTimeMillis();
            List<DBObject> indexInfo = coll.getIndexInfo();
            logMongoRequest(coll, context, startTime, null, null, null);
            return indexInfo;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
            return null;
        }
    }

    /**
     * The bucket name "docContent" determines the backing collections "docContent.files" and
     * "docContent.chunks", the latter read by getStats.
     */
    public static GridFS createGridFs(DB contentDb, EcmContext context)
    {
        try
        {
            return new GridFS(contentDb, "docContent");
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(contentDb, e, true, context);
            return null;
        }
    }

    /**
     * Counts the collections in the named database by listing their names. It returns -1 on
     * failure, so -1 must not be taken as a count.
     */
    public static int getNumOfColls(Mongo mongo, String mixedDbName, EcmContext context)
    {
        MongoDbStatistics.startRead(mongo);
        try
        {
            long startTime = System.currentTimeMillis();
            DB db = getDb(mongo, mixedDbName, context);
            int size = db.getCollectionNames().size();
            logMongoRequest(null, context, startTime, null, null, null);
            return size;
        }
        catch (RuntimeException e)
        {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return -1;
        }
    }

    // Example: command: {buildInfo: 1}
    public static CommandResult readCommand(DB db, DBObject cmd)
    {
        // throwOnError turns an unsuccessful command reply into an exception that is not caught
        // here, so errors reach the caller, and this overload does not record a read.
        CommandResult result = db.command(cmd);
        result.throwOnError();
        return result;
    }

    /**
     * This overload records the read but neither checks the reply nor catches, so the caller must
     * inspect the CommandResult itself.
     */
    public static CommandResult readCommand(DB db, String command)
    {
        MongoDbStatistics.startRead(db);
        return db.command(command);
    }

    /**
     * Measures the end time here, so the logged duration covers everything between startTime and
     * this call, including cursor iteration. The entry goes to DetailedProfiler and, when a
     * context is given, to its own detailed profiler list.
     */
    public static void logMongoRequest(DBCollection coll, EcmContext context, long startTime, DBObject query, DBCursor cursor,
            AggregationOutput aggregate)
    {
        // Until the general system info is present in the cache, requests are neither timed nor
        // recorded.
        if (EcmConfigApi.getGeneralSystemInfoFromCache() == null)
        {
            // no logging while the general system info is not available
            return;
        }
        long endTime = System.currentTimeMillis();
        DetailedProfiler.logMongoRequest(coll, context, startTime, endTime, query, cursor, aggregate);
        if (context != null)
        {
            context.addDetailedProfilerEntry(startTime, endTime, query, cursor, aggregate);
        }
    }

}
