/*
 * Verifies that database calls use a connection and context whose read-preference role suits the
 * operation. Writes must go through a primary-preference connection. Reads are checked against the
 * collection's or GridFS store's database and against the context's flags for reading from slaves.
 * Each violation is built as a CmisRuntimeException and caught in the same method. In test mode
 * the exception is rethrown; otherwise it is only logged and the caller continues.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.gridfs.GridFS;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmServerTime;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Checks whether db operations are running on master or on read preference secondary.
 *
 */
public class CallContextChecker {
    private static Logger logger = Logger.getLogger(CallContextChecker.class);

    /**
     * Description in the connection options that marks a state-check connection; collection reads
     * through such a connection skip every read-preference rule.
     */
    public static final String MONGO_STATE_CHECK_CONNECTION = "MongoStateCheckConnection";
    
    /**
     * Call only for write operations
     */
    public static void checkWriteOperation(Mongo mongo, String info, EcmContext context) {
        // This call is outside the try block, so whatever it throws reaches the caller even
        // outside test mode.
        EcmServerTime.checkWriteAllowed();
        try {
            // A null mongo skips the read-preference check; the read preference is compared by
            // reference with the master preference object.
            if (mongo != null && mongo.getReadPreference() != EcmConfig.getReadPreferenceMaster()) {
                throw Tracer.createCmisRuntimeException("Read preference is not primary - " + info, null, context, null, logger);
            }
            // Admin contexts pass here even when flagged to read metadata from slaves. A null
            // context throws NullPointerException, which the catch does not handle.
            if (!context.isAdminContext() && context.isReadMetaDataFromSlaves()) {
                throw Tracer.createCmisRuntimeException("Context is read from slaves - " + info, null, context, null, logger);
            }
        } catch (CmisRuntimeException ex) {
            if(EcmConfig.runsInTestMode()) {
                throw ex;
            }
            AbstractTracer.logError(logger, ex.getMessage(), ex, null, context);
        }
    }
    
    /**
     * Call only for read operations
     * 
     */
    
    public static void checkReadOperation(DBCollection coll, EcmContext context) {
        // The name is read before the try block, so a null collection throws NullPointerException
        // outside the test-mode handling.
        String collName = coll.getName();
        try {
              // Example: on a non-primary connection, a non-admin context with
              // readMetaDataFromSlaves set, reading a tenant collection, passes all three rules.
              if (ConstDbsAndCollections.isSystemDbCollection(coll)
                      && coll.getDB().getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster()
                      && !coll.getDB().getMongo().getMongoOptions().getDescription().equals(MONGO_STATE_CHECK_CONNECTION)) {
                  throw Tracer.createCmisRuntimeException("Admin context reads from secondary: " + collName, null, context, null, logger);
              }
              if (coll.getDB().getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster()
                      && context.isAdminContext()
                      && !coll.getDB().getMongo().getMongoOptions().getDescription().equals(MONGO_STATE_CHECK_CONNECTION)) {
                  throw Tracer.createCmisRuntimeException("Admin context reads from secondary: " + collName, null, context, null, logger);
              }
              if (coll.getDB().getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster()
                      && !context.isReadMetaDataFromSlaves()
                      && !coll.getDB().getMongo().getMongoOptions().getDescription().equals(MONGO_STATE_CHECK_CONNECTION)) {
                  throw Tracer.createCmisRuntimeException("Wrong context is reads from slaves: " + collName, null, context, null,
                          logger);
              }
        } catch (CmisRuntimeException ex) {
            if(EcmConfig.runsInTestMode()) {
                throw ex;
            }
            AbstractTracer.logError(logger, ex.getMessage(), ex, null, context);
        }
    }
    
    public static void checkReadOperation(GridFS gridFs, String info, EcmContext context) {
        try {
            // Any content read from the system database is rejected, whatever the read preference,
            // and there is no state-check exemption for GridFS.
            if (ConstDbsAndCollections.isGridFsInSystemDb(gridFs)) {
                throw Tracer.createCmisRuntimeException("Admin context reads content from system db: " + info, null, context, null, logger);
            }
            if (gridFs.getDB().getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster() && context.isAdminContext()) {
                throw Tracer.createCmisRuntimeException("Admin context reads from secondary: " + info, null, context, null, logger);
            }
            // Content reads use the context's content flag, not its metadata flag.
            if (gridFs.getDB().getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster() && !context.isReadContentFromSlaves()) {
                throw Tracer.createCmisRuntimeException("Wrong context is read from slaves: " + info, null, context, null, logger);
            }
        } catch (CmisRuntimeException ex) {
            if(EcmConfig.runsInTestMode()) {
                throw ex;
            }
            AbstractTracer.logError(logger, ex.getMessage(), ex, null, context);
        }
    }
}
