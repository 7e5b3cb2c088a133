package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.mongodb.WriteConcernException;
import com.mongodb.WriteResult;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;
import com.sap.ecm.gateway.commons.exceptions.ReplicationException;
import com.sap.ecm.gateway.commons.exceptions.UpdateFailedException;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.BlockedAnalyzer;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.commons.util.WriteTestHelper;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Do not use directly MongoDb methods here, use MongoDbReader or MongoDbWriter instead, because
 * MongoDbReader or MongoDbWriter catch the exceptions and reset the master
 */
public class MongoDbWriter {
    private static Logger logger = Logger.getLogger(MongoDbWriter.class);
    // Majority write concern with a 5 minute timeout; journaling is switched off for test mode
    private static WriteConcern MAJORITY = WriteConcern.MAJORITY.withWTimeout(5, TimeUnit.MINUTES).withJournal(true);
    private static WriteConcern MAJORITY_FOR_TEST = WriteConcern.MAJORITY.withWTimeout(5, TimeUnit.MINUTES).withJournal(false);
    private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

    /**
     * This is the lower bound for using the content size as the chunk size. Sizes below 1 fall
     * back to the default chunk size.
     */
    private static final BigInteger VALUE_OF_1 = BigInteger.valueOf(1);
    /**
     * This is the chunk-size ceiling in bytes that create uses for GridFS files.
     */
    private static final BigInteger VALUE_OF_3500000 = BigInteger.valueOf(3500000);

//---------------contentDb operations---------

    public static void drop(String repositoryId, 
                            TenantInfoMongo tenantInfo, 
                            DBCollection coll,  
                            EcmContext context) {
       
        // Statistics are counted before the test-mode check, so skipped writes are counted too.
        // When WriteTestHelper.checkTestmode() returns false, the method returns without writing
        // and without raising an error.
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        
        // The context check runs before the blocked-analyzer enter. If the check throws, no enter
        // has happened, and so no leave is needed.
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(),context);
        // Every path after the enter reaches the finally below, so the enter is always paired with
        // a leave on the same keys.
        try {     
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.drop(DBCollection coll, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                coll.drop();
                MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(),context);
        }
    }

    /**
     * Drops db or collections
     * Only in test mode supported
     * Use with care !!
     * @param mongoMaster : in tests use master, not master4ecm
     * @param repositoryId
     * @param dbName name of db or collections prefix
     * @param uuidForCollections
     * @param context
     */
    public static void dropDataBaseOrCollections(Mongo mongoMaster, 
                                                 String repositoryId,
                                                 String dbName, 
                                                 String uuidForCollections, 
                                                 EcmContext context) {
        // The name is validated before the analyzer is entered. An invalid name therefore fails
        // without touching the block bookkeeping.
        MixedDbHelper.checkDbName(dbName, uuidForCollections);
        BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, dbName, uuidForCollections,context);
        try {
            dropPrivate(mongoMaster, dbName, uuidForCollections, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, dbName, uuidForCollections,context);
        }
    }

    /**
     * This is shared by the guarded and the unguarded drops. It does no blocked-analyzer
     * bookkeeping of its own, so it also runs against a blocked database.
     */
    private static void dropPrivate(Mongo mongoMaster, 
                                                 String dbName, 
                                                 String uuidForCollections, 
                                                 EcmContext context) {
        MongoDbStatistics.startWrite(mongoMaster);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        
        CallContextChecker.checkWriteOperation(null, dbName, context);
        if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.dropDataBaseOrCollections(...)");
        try {
            // The order of the checks matters. A name starting with "db_" drops the whole database
            // even if it would also match the mixed-db prefix or the content-db rule.
            if (dbName.startsWith("db_")) {
                long startTime = System.currentTimeMillis();
                mongoMaster.dropDatabase(dbName);
                MongoDbReader.logMongoRequest(null, context, startTime, null, null, null);
            } else if (dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())) {
                DB db = MongoDbReader.getDb(mongoMaster, dbName, context);
                List<String> collectionNames = MixedDbHelper.getAllCollectionNames(uuidForCollections);
                Iterator<String> it = collectionNames.iterator();
                while (it.hasNext()) {
                    String nextCollName = it.next();
                    DBCollection collection = db.getCollection(nextCollName);
                    long startTime = System.currentTimeMillis();
                    collection.drop();
                    MongoDbReader.logMongoRequest(null, context, startTime, null, null, null);
                }
            } else if(EcmUtils.isContentDbName(dbName)) {
                long startTime = System.currentTimeMillis();
                mongoMaster.dropDatabase(dbName);
                MongoDbReader.logMongoRequest(null, context, startTime, null, null, null);
            }
         } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
        } finally {
            if(profilingManager.isProfilingEnabled()) profilingManager.exit();
         }
        
   }

    public static void remove(GridFS gridFs, ObjectId contentId, EcmContext context) {
        MongoDbStatistics.startWrite(gridFs);
        
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }

        // The label passed here is only descriptive text for the check, built from the GridFS
        // database name.
        CallContextChecker.checkWriteOperation(gridFs.getDB().getMongo(), "gridfs from " + gridFs.getDB().getName(), context);

        String contentDbName = gridFs.getDB().getName();
        // The repository id is derived from the content database name, because this method
        // receives no repository id.
        String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
        // The content database is passed with a null collection uuid, so the whole content
        // database is treated as the unit for blocking.
        BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, null,context);
        try {
            MongoDbWriteAnalyzer.startContentWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.remove(GridFS gridFs, ObjectId contentId, EcmContext context): %1$s", contentId);
            try {
                gridFs.remove(contentId);
            } finally {
                if (profilingManager.isProfilingEnabled())
                        profilingManager.exit();
            }
        } catch (ReplicationException re) {
            throw re;
        } catch (RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(gridFs.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, null,context);
        }
    }
    
    public static void create(String repositoryId, TenantInfoMongo tenantInfo, GridFS gridFs, GridFSInputFile file, BigInteger contentSize, EcmContext context) {
        MongoDbStatistics.startWrite(gridFs);
        
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        
        CallContextChecker.checkWriteOperation(gridFs.getDB().getMongo(), "gridfs from " + gridFs.getDB().getName(), context);
        // Unlike remove, create enters the analyzer with the tenant's metadata database and
        // collection uuid, not the content database.
        BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(),context);
        try {
            // add currentversion 
            file.put("cvers", Const.CURRENT_VERSION_CONTENT );
            MongoDbWriteAnalyzer.startContentWriteOperation(repositoryId, context);
            if (profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.create(GridFS gridFs, GridFSInputFile file...)");
            try {
                // A null or non-positive size falls back to the driver's default chunk size. A
                // size below 3,500,000 becomes the chunk size, so 1,200 bytes are stored as a
                // single 1,200-byte chunk. Larger content is split into 3,500,000-byte chunks, so
                // 5,000,000 bytes gives two chunks of 3,500,000 and 1,500,000.
                if (contentSize != null ) {
                     if (contentSize.compareTo(VALUE_OF_1) < 0) {
                          // content size < 1: default chunk size
                          file.save();
                     } else if (contentSize.compareTo(VALUE_OF_3500000) < 0) {
                          // content size < 3.5M: use the content size as chunkSize
                               file.save(contentSize.longValue());
                      } else {
                          // content size >= 3.5M: use chunkSize=3.5M
                          file.save(3500000);
                      }
                } else {
                    file.save();
                 }
            } finally {
                if (profilingManager.isProfilingEnabled())
                        profilingManager.exit();
            }
        } catch (ReplicationException re) {
            throw re;
        } catch (RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(gridFs.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(),context);
        }
    }
    
//---------------metaDateDb operations---------

    public static void insert(String repositoryId, 
                              String uuidForCollections, 
                              DBObject dbo, 
                              DBCollection coll, 
                              EcmContext context) {
        // This overload uses the collection's default write concern and does not wait for a
        // majority.
        insert(repositoryId, uuidForCollections, dbo, coll, false, context);
    }

    public static void insert(String repositoryId, 
                              String uuidForCollections, 
                              DBObject dbo, 
                              DBCollection coll,
                              boolean writeToMajority,
                              EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.insert(DBObject dbo, DBCollection coll, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                // The majority write waits up to 5 minutes for replication. The time taken is
                // checked afterwards so that waits over 5 seconds are logged.
                if (writeToMajority) {
                    coll.insert(dbo, getMajorityConcern());
                    logSlowWriteToMajority(startTime);
                } else {
                    coll.insert(dbo);
                }
                MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch(DuplicateKeyException e) {
            throw Tracer.createDuplicateKeyException("MongoDbWriter.insert(...)", repositoryId, context,e);
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * The warning carries a freshly created exception only so that the stack trace shows which
     * write was slow. The threshold is 5,000 ms, so a 6,200 ms majority write is logged and a
     * 4,900 ms write is not.
     */
    private static void logSlowWriteToMajority(long startTime) {
        long duration = System.currentTimeMillis() - startTime;
        if (duration > 5000) {
            Tracer.logWarning(logger, "Slow write operation to majority: " + duration, new CmisRuntimeException(), null);
        }
    }
    
    public static void insert(String repositoryId, 
                              String uuidForCollections, 
                              List<DBObject> dbo,  
                              DBCollection coll, 
                              EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.insert(List<DBObject> dbo, DBCollection coll, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                // The batch is inserted with the default concern. A duplicate in any document of
                // the list surfaces as the duplicate-key exception below.
                coll.insert(dbo);
                MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch(DuplicateKeyException e) {
            throw Tracer.createDuplicateKeyException("MongoDbWriter.inser(...)", repositoryId, context,e);
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
   }

    /**
     * Removes the object and controls the number of removed objects is 1 Throws UpdateFailedException if there is no such object
     * 
     * @param coll
     * @param query
     * @param context
     */
    public static void removeOneWithCheck(String repositoryId, 
                                          String uuidForCollections, 
                                          DBCollection coll, 
                                          DBObject query,
                                          EcmContext context) {
        // This overload uses the default write concern, not the majority concern.
        removeOneWithCheck(repositoryId, uuidForCollections, coll, query, false, context);
    }

    /**
     * Removes the object and controls the number of removed objects is 1 Throws UpdateFailedException if there is no such object
     * 
     * @param coll
     * @param query
     * @param writeToMajority
     * @param context
     */
    public static void removeOneWithCheck(String repositoryId, 
                                          String uuidForCollections, 
                                          DBCollection coll, 
                                          DBObject query,
                                          boolean writeToMajority,
                                          EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.removeOneWithCheck(DBCollection coll, DBObject query, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                WriteResult writeResult = null;
                if (writeToMajority) {
                    writeResult = coll.remove(query, getMajorityConcern());
                    logSlowWriteToMajority(startTime);
                } else {
                    writeResult = coll.remove(query);
                }
                // The count is checked before the request is logged. A failed check therefore
                // leaves the request unlogged and skips straight to the rethrow below.
                checkWriteResult(writeResult, repositoryId, context);
                MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch (UpdateFailedException ufe) {
            throw ufe;
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    public static void removeAll(String repositoryId, 
                                 String uuidForCollections, 
                                 DBCollection coll, 
                                 DBObject query, 
                                 EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.removeAll(DBCollection coll, DBObject query, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                // Every document matching the query is removed. The removed count is not checked,
                // so zero matches is not an error.
                coll.remove(query);
                MongoDbReader.logMongoRequest(coll, context, startTime, query, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    public static void removeAsync(String repositoryId, 
                                   String uuidForCollections, 
                                   DBCollection coll, 
                                   DBObject query, 
                                   EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.removeAsync(DBCollection coll, DBObject query, EcmContext context)");
            try {
                long startTime = System.currentTimeMillis();
                // The remove is unacknowledged, so server-side errors are not reported and no
                // removed count is available.
                coll.remove(query, WriteConcern.UNACKNOWLEDGED);
                MongoDbReader.logMongoRequest(coll, context, startTime, query, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            // Errors are only logged here, unlike the other writes, which reset the master.
            Tracer.logError(logger,"removeAsync: " + e.getMessage(),e, repositoryId, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections, context);
        }
    }

    /**
     * Updates the object and controls the number of updated objects is 1
     * 
     * @param repositoryId
     *            : used in case of exception
     * @param coll
     * @param identifierForException
     * @param newDbo
     * @param query
     * @param exceptionType
     *            : 0: throws BlockedException in case of update conflict, otherwise throws UpdateConflictException in case of update conflict
     * @param context
     */
    public static void update(String repositoryId, 
                              String uuidForCollections, 
                              DBCollection coll, 
                              String identifierForException, 
                              DBObject newDbo, 
                              DBObject query, 
                              int exceptionType,
                              EcmContext context) {
        // This overload uses the default write concern, not the majority concern.
        update(repositoryId, uuidForCollections, coll, identifierForException, newDbo, query, exceptionType, false, context);
    }

    /**
     * Updates the object and controls the number of updated objects is 1
     * 
     * @param repositoryId
     *            : used in case of exception
     * @param coll
     * @param identifierForException
     * @param newDbo
     * @param query
     * @param exceptionType
     *            : 0: throws BlockedException in case of update conflict, otherwise throws UpdateConflictException in case of update conflict
     * @param writeToMajority
     * @param context
     */
    public static void update(String repositoryId, 
                              String uuidForCollections, 
                              DBCollection coll, 
                              String identifierForException, 
                              DBObject newDbo, 
                              DBObject query, 
                              int exceptionType,
                              boolean writeToMajority,
                              EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        if(!WriteTestHelper.checkTestmode()) {
            return;
        }
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections, context);
        try {
            MongoDbWriteAnalyzer.startMetaDataWriteOperation(repositoryId, context);
            if(profilingManager.isProfilingEnabled()) profilingManager.enter("MongoDbWriter.update(DBCollection coll, String identifier");
            try {
                long startTime = System.currentTimeMillis();
                try {
                    WriteResult writeResult = null;
                    if (writeToMajority) {
                        // upsert=false and multi=false mean that at most one matching document is
                        // modified and no document is created when nothing matches.
                        writeResult = coll.update(query, newDbo, false, false, getMajorityConcern());
                        logSlowWriteToMajority(startTime);
                    } else {
                        writeResult = coll.update(query, newDbo, false, false);
                    }
                    checkWriteResult(writeResult, repositoryId, context); 
                } catch (WriteConcernException ex) {
                    // Only a failure whose message contains "key too large to index" becomes an
                    // invalid-argument error for the caller. Every other write-concern failure is
                    // rethrown and reaches the generic handler, which resets the master.
                    if (isInvalidKeyLengthException(ex)) {
                        throw Tracer.createInvalidArgumentException(ex.getMessage(), repositoryId, context, ex);
                    } else {
                        throw ex;
                    }
                }
                MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
            } finally {
                if(profilingManager.isProfilingEnabled()) profilingManager.exit();
            }
        } catch (CmisInvalidArgumentException ex) {
            // rethrow it
            throw ex;
        } catch(UpdateFailedException ufe) {
            // No object matched the query, so the count check failed. exceptionType decides
            // whether the caller sees a blocked error or an update conflict. A single match is
            // assumed to mean success, because multi is false and upsert is false.
            throwCorrectException(repositoryId, context, identifierForException, exceptionType, ufe);
        } catch (ReplicationException re) {
            throw re;
        } catch(RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(coll.getDB(), e, true, context);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    private static void throwCorrectException(String repositoryId, 
                                              EcmContext context,
                                              String identifier,
                                              int exceptionType,
                                              Exception ufe) {
        // exceptionType 0 maps to a blocked exception, and any other value maps to an update
        // conflict. Both wrap the original failure as the cause.
        if(exceptionType == 0) {
            // exceptionType == 0: throws BlockedException in case of update conflict
            throw Tracer.createBlockedException("Blocking of object " + identifier + " failed", repositoryId, context,ufe);
        } else {
            // otherwise: throws UpdateConflictException in case of update conflict
            throw new CmisUpdateConflictException("Updating object " + identifier + " failed", ufe);
        }
    }
    
    /**
     * Exactly one affected document is required. Zero matches, which happen when the query matches
     * nothing, throw UpdateFailedException. A count of 2 or more would also throw. With the
     * default acknowledged concern the count is reported by the server.
     */
    public static void checkWriteResult(WriteResult writeResult, String repositoryId, EcmContext context) {
        int n = writeResult.getN();
        if(n != 1) {
            throw Tracer.createUpdateFailedException("update failed", repositoryId, context, null);
        }
    }

    /**
     * The detection depends only on the text of the server's message. A null message counts as
     * some other failure.
     */
    private static boolean isInvalidKeyLengthException(WriteConcernException ex) {
        if(ex.getMessage() != null && ex.getMessage().contains("key too large to index")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Ensures an index for a key .
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param coll
     * @param key
     * @param context
     */
    public static void ensureIndexForKey(String repositoryId, String uuidForCollections, DBCollection coll, String key, EcmContext context) {
        // Unlike the data writes, the index operations have no test-mode gate and no master reset.
        // A failing createIndex propagates to the caller after the analyzer leave.
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            // Set options for the index keys: Build in background.
            BasicDBObject options = basicOptions();
            BasicDBObject indexKeys = new BasicDBObject();
            // The value 1 builds an ascending index on the key.
            indexKeys.put(key, 1);
            long startTime = System.currentTimeMillis();
            coll.createIndex(indexKeys, options);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Ensures a sparse index for a key .
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param coll
     * @param key
     * @param context
     */
    public static void ensureSparseIndexForKey(String repositoryId, 
                                               String uuidForCollections, 
                                               DBCollection coll, 
                                               String key, 
                                               EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections, context);
        try {
            // Set options for the index keys: Build in background.
            BasicDBObject options = basicOptions();
            // A sparse index leaves out documents that lack the key.
            options.put("sparse", true);
            BasicDBObject keys = new BasicDBObject();
            keys.put(key, 1);
            long startTime = System.currentTimeMillis();
            coll.createIndex(keys, options);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Ensures a unique sparse index for a key .
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param context
     */
    public static void ensureSparseUniqueIndexForKey(String repositoryId, 
                                                     String uuidForCollections, 
                                                     DBCollection coll, 
                                                     String key,
                                                     EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections, context);
        try {
           // Set options for the index keys: Build in background.
           BasicDBObject options = basicOptions();
           options.put("sparse", true);
           // With sparse and unique combined, uniqueness is enforced only among documents that
           // have the key, so any number of documents may omit it.
           options.put("unique", true);
           BasicDBObject keys = new BasicDBObject();
           keys.put(key, 1);
           long startTime = System.currentTimeMillis();
           coll.createIndex(keys, options);
           MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Ensures an index for a list of keys i.e. index for two fields
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param context
     */
    public static void ensureIndexForKeys(String repositoryId, 
                                          String uuidForCollections, 
                                          DBCollection coll, 
                                          List<String> keys, 
                                          EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            // Set options for the index keys: Build in background.
            BasicDBObject options = basicOptions();
            // The iteration order of the list becomes the field order of the compound index, so
            // reordering the keys creates a different index.
            BasicDBObject indexKeys = new BasicDBObject();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                indexKeys.put(it.next(), 1);
            }
            long startTime = System.currentTimeMillis();
            coll.createIndex(indexKeys, options);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Ensures unique index for a list of keys i.e. index for two fields
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param context
     */
    public static void ensureUniqueIndexForKeys(String repositoryId, 
                                                String uuidForCollections, 
                                                DBCollection coll, 
                                                List<String> keys,
                                                EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            // Set options for the index keys: Build in background.
            BasicDBObject options = basicOptions();
            // Uniqueness applies to the combination of the key values, not to each field
            // separately.
            options.put("unique", true);
            BasicDBObject indexKeys = new BasicDBObject();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                indexKeys.put(it.next(), 1);
            }
            long startTime = System.currentTimeMillis();
            coll.createIndex(indexKeys, options);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Ensures a unique index for a key .
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param context
     */
    public static void ensureUniqueIndexForKey(String repositoryId, 
                                               String uuidForCollections, 
                                               DBCollection coll, 
                                               String key, 
                                               EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            // Set options for the index keys: Build in background.
            BasicDBObject options = basicOptions();
            options.put("unique", true);
            BasicDBObject keys = new BasicDBObject();
            keys.put(key, 1);
            long startTime = System.currentTimeMillis();
            coll.createIndex(keys, options);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * A fresh options object is returned on each call, so callers may add sparse or unique without
     * affecting one another.
     */
    private static BasicDBObject basicOptions() {
        BasicDBObject options = new BasicDBObject();
        options.put("background", true);
        return options;
    }

    /*
     * Blocking
     */
    
    /**
     * Tries to block the writing into a content database
     * 
     * @param contentDbName
     * @param timeToWait
     * @param context
     * @return true if the database could be blocked
     */
    public static boolean block(String contentDbName, Integer timeToWait, EcmContext context) {
        // The context argument is not used. Whether and how long blocking waits for timeToWait is
        // left entirely to the analyzer.
        return BlockedAnalyzer.BLOCKED_ANALYSER.tryToBlock(contentDbName, timeToWait);
    }

    /**
     * Unblocks a write blocked content database
     * 
     * @param contentDbName
     * @param context
     */
    public static void unblock(String contentDbName, EcmContext context) {
        // The context argument is not used, and unblocking is delegated entirely to the analyzer.
        BlockedAnalyzer.BLOCKED_ANALYSER.unBlock(contentDbName);
    }

    /**
     * @param context
     * @return the block list
     */
    public static List<String> writeBlockList(EcmContext context) {
        return BlockedAnalyzer.BLOCKED_ANALYSER.writeBlockList();
    }

    /**
     * @param contentDbName
     * @param context
     * @return true if the content db is currently write blocked
     */
    public static boolean isWriteBlockedDb(String contentDbName, EcmContext context) {
        return BlockedAnalyzer.BLOCKED_ANALYSER.isBlocked(contentDbName);
    }

    /**
     * Drops db or collections It works even if the db is blocked Only in test mode supported Use with care !!
     * 
     * @param mongoMaster
     *            : in tests use master, not master4ecm
     * @param dbName
     *            name of db or collections prefix
     * @param uuidForCollections
     * @param context
     */
    public static void dropBlockedDataBaseOrCollections(Mongo mongoMaster, 
                                                String dbName, 
                                                String uuidForCollections, 
                                                EcmContext context) {
        // The drop skips the blocked-analyzer enter and leave, so it goes ahead even while the
        // database is write blocked.
        MixedDbHelper.checkDbName(dbName, uuidForCollections);
        dropPrivate(mongoMaster, dbName, uuidForCollections, context);
    }

    /**
     * Removes the index keys
     * 
     * @param repositoryId
     *            : for blocked analyzer, in case of error may be null
     * @param uuidForCollections
     *            : repository name, in case of mixed requests this must be the database name, that is uuid for meta data and
     *            tenant id for content and in case of error may be null
     * @param coll
     * @param keys
     * @param context
     */
    public static void removeIndexForKeys(String repositoryId, 
                                          String uuidForCollections, 
                                          DBCollection coll,
                                          List<String> keys, 
                                          EcmContext context) {
        MongoDbStatistics.startWrite(coll);
        CallContextChecker.checkWriteOperation(coll.getDB().getMongo(), coll.getName(), context);
        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, coll, uuidForCollections,context);
        try {
            // The key document must match the field order and direction that were used when the
            // index was created, because the index is dropped by its key specification.
            BasicDBObject indexKeys = new BasicDBObject();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                indexKeys.put(it.next(), 1);
            }
            long startTime = System.currentTimeMillis();
            // Dropping an index has no test-mode gate and no master reset, so driver errors
            // propagate to the caller.
            coll.dropIndex(indexKeys);
            MongoDbReader.logMongoRequest(coll, context, startTime, null, null, null);
        } finally {
            BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, coll, uuidForCollections,context);
        }
    }

    /**
     * Writes a command for a data base
     * 
     * @param db
     * @param cmd
     * @param context
     * @return the command result, or null if not in test mode or on error
     */
    public static CommandResult writeCommand(DB db, DBObject cmd, EcmContext context) {
        MongoDbStatistics.startWrite(db.getMongo());
        if(!WriteTestHelper.checkTestmode()) {
            return null;
        }
        // A null Mongo is passed here, so only the database name and the context take part in the
        // check.
        CallContextChecker.checkWriteOperation(null, db.getName(), context);
        try {
            CommandResult result = db.command(cmd);
            // A command that the server reports as failed is turned into an exception. The handler
            // below then resets the master and returns null.
            result.throwOnError();
            return result;
        } catch (RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        } 
    }

    /**
     * Test mode uses the same majority concern and timeout but does not wait for the journal.
     */
    private static WriteConcern getMajorityConcern() {
        if (EcmConfig.runsInTestMode()) {
            return MAJORITY_FOR_TEST;
        } else {
            return MAJORITY;
        }
    }

}
