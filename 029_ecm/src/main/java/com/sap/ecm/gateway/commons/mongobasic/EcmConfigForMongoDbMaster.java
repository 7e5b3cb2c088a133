/*
 * Keeps one process-wide pair of Mongo connections to the replica-set master, one for ordinary
 * metadata work and one for long requests; the pair is built lazily and discarded as a unit under
 * a single lock. A generation counter rises when a pair is built and again when it is closed. Each
 * EcmContext is stamped with the generation it expects through setMasterCounterIfNotSet, and
 * getMongoMasterOnly refuses any context whose stamp differs, so a request begun before a master
 * switch cannot write through a newer connection. Callers invoke resetMaster from a catch block;
 * it may close the pair and then always throws. The factory methods at the end create contexts
 * that already carry a stamp.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcernException;
import com.sap.ecm.gateway.commons.exceptions.ResetMasterException;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.simpledr.SimpleDrManager;
import com.sap.ecm.gateway.transfer.TransferManager;
import com.sap.ecm.server.internal.AbstractTracer;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.log4j.Logger;

public class EcmConfigForMongoDbMaster {

    private static Logger logger = Logger.getLogger(EcmConfigForMongoDbMaster.class);
    
    /**
     * Single lock guarding the building, replacing and stamping of the connection pair;
     * resetMaster calls closeMasterMongoConnections while holding it.
     */
    private static Object mongoMetaDataMasterOnlySync = new Object();
    /**
     * Both connections point at the same master address and are set and cleared together; a null
     * in either means the pair must be rebuilt.
     */
    private static volatile Mongo mongoMetaDataMasterOnly = null;
    private static volatile Mongo mongoForLongRequestsMasterOnly = null;

    /**
     * Generation number of the pair: raised once on each build and once on each close, so a normal
     * run gives 1 while the first pair is open, 2 after it is closed and 3 for the next pair.
     */
    private static volatile int mongoMasterCounter = 0;
    /**
     * Only read and written under the lock; it keeps the very first build from being logged at
     * error level as if it were a master change.
     */
    private static boolean mongoMasterFirstCall = true;

    /**
     * Running totals used only in log messages.
     */
    private static int createMasterCounter = 0;
    private static int closeMasterCounter = 0;

    /**
     * Stamps the context only when it has no stamp yet (-1). If the pair is open, the stamp is the
     * current generation. If it is closed, the stamp is the generation the next build will create:
     * after a close the counter is 2, so the context gets 3, which is the value getMongoMasterOnly
     * raises the counter to when it rebuilds.
     */
    public static void setMasterCounterIfNotSet(EcmContext context) {
        if (context.getMongoMasterCounter() == -1) {
            synchronized (mongoMetaDataMasterOnlySync) {
                if (mongoMetaDataMasterOnly != null && mongoForLongRequestsMasterOnly != null) {
                    context.setMongoMasterCounter(mongoMasterCounter);
                }
                else {
                    context.setMongoMasterCounter(mongoMasterCounter+1);
                }
            }
        }
    }

    public static void clearMasterCounter(EcmContext context) {
        context.clearMasterCounter();
    }
    
    /**
     * Use this method in a catch block to handle master change.
     * 
     * @param db
     *            mongo DB - if null no check whether the read preference was set to master
     * @param e
     *            runtime exception
     * @param checkNewMaster
     *            for this parameter only set to true in a writer
     * @param context
     *            ecm context
     */
    public static void resetMaster(DB db, RuntimeException e, boolean checkNewMaster, EcmContext context) {
    
        // A reset was already done deeper in the call chain, so the exception is passed through
        // and the master is not reset twice for one failure.
        if (e instanceof ResetMasterException) {
            throw e;
        }
    
        // Only failures on a DB that reads from the master are treated as a possible master
        // change; all other failures propagate unchanged.
        if (db != null && db.getMongo().getReadPreference() != EcmConfig.getReadPreferenceMaster()) {
            throw e;
        }
    
        if (context.isNoResetMasterException()) {
            throw e;
        }
    
        // An index-key-size write error is a problem with the data, not with the master, so it
        // becomes an invalid-argument error and no reset happens.
        if (e instanceof WriteConcernException && e.getMessage() != null && e.getMessage().contains("key too large to index")) {
            throw new CmisInvalidArgumentException(e.getMessage(), e);
        }

        // new master in writer
        if (checkNewMaster && !masterChanged()) {
            // In a writer the pair is reset only when masterChanged reports a different master; if
            // the master is the same, the connections are kept and the original exception is
            // rethrown.
            AbstractTracer.logError(logger, "Exception thrown but no master change", e, null, context);
            throw e;
        }
        // Otherwise, when the caller is not a writer or the master did move, the pair is closed if
        // this context belongs to the current generation, and a ResetMasterException wrapping the
        // cause is thrown; this method never returns normally.
        resetMaster(context);
        throw Tracer.createResetMasterException(null, null, context, e);
    }
    
    /**
     * If the passed context is already associated to a new master this method does not change anything. If the passed context is not
     * associated to a new master it closes the master connections.
     * 
     * @param context
     *            ecm context
     */
    public static void resetMaster(EcmContext context) {
        // The generation check makes concurrent resets act once. The first failing request stamped
        // N closes the pair and raises the counter to N+1. Later failures still stamped N find a
        // mismatch and leave any newly built pair alone.
        synchronized (mongoMetaDataMasterOnlySync) {
            if (context.getMongoMasterCounter() == mongoMasterCounter) {
                closeMasterMongoConnections();
                // The counter has already been raised by the close, so counter-1 is the generation
                // that was just closed.
                String message = "Master with number " + (mongoMasterCounter - 1) + " resetted to " + mongoMasterCounter;
                if (EcmConfig.logErrorInCloudOnly()) {
                    AbstractTracer.logError(logger, message, null, null, context);
                }
            }
            else {
                String message = "Master with counter " + mongoMasterCounter + " not resetted by context with counter "
                        + context.getMongoMasterCounter();
                if (EcmConfig.logErrorInCloudOnly()) {
                    AbstractTracer.logError(logger, message, null, null, context);
                }
            }
        }
    }

    /*
     * Internal use only!!
     */
    private static boolean masterChanged() {
        try {
            // The volatile field is read once into a local, so a concurrent close that clears the
            // field cannot turn the value null between the check and its use.
            Mongo metaDataMongo = mongoMetaDataMasterOnly; // do not use the synchronized method because this is used in resetMaster
            // Every uncertain outcome counts as a change: no pair, an unknown address or an
            // exception. False is returned only when host and port match exactly.
            if (metaDataMongo == null) {
                return true;
            }
            String message = "check for master change";
            // Compares the master seen through the existing connection with the master found by a
            // fresh slave-ok lookup.
            ServerAddress currentAddress = MongoDbAdminReader.getMasterAddress(metaDataMongo);
            if (currentAddress == null) {
                AbstractTracer.logWarning(logger, message + " - currentAddress is null - returned true", null);
                return true;
            }

            ServerAddress newMasterAddress = MongoDbAdminReader.getMasterAddressFromSlaveOk();
            if (newMasterAddress == null) {
                AbstractTracer.logWarning(logger, message + " - newMasterAddress is null - returned true", null);
                return true;
            }

            message += " - old: " + currentAddress.getHost() + currentAddress.getPort() + " - new: " + newMasterAddress.getHost()
                    + newMasterAddress.getPort();
            if (newMasterAddress.getHost().equals(currentAddress.getHost()) && newMasterAddress.getPort() == currentAddress.getPort()) {
                AbstractTracer.logWarning(logger, message + " - returned false", null);
                return false;
            }

            AbstractTracer.logWarning(logger, message + " - returned true", null);
            return true;
        }
        catch (RuntimeException e) {
            AbstractTracer.logWarning(logger, "check for master change failed", e, null);
            return true;
        }
    }

    /*
     * Only for internal usage!!
     */
    public static void closeMasterMongoConnections() {
        // The references are taken and the fields cleared before closing, so code that checks the
        // fields under the lock sees no pair and rebuilds instead of getting a connection that is
        // being closed.
        Mongo metaDataMongo = mongoMetaDataMasterOnly;
        Mongo longRequestsMongo = mongoForLongRequestsMasterOnly;

        mongoMetaDataMasterOnly = null;
        mongoForLongRequestsMasterOnly = null;

        AbstractTracer.logWarning(logger, "closeMasterMongoConnections - close master: " + closeMasterCounter++, null);

        // Raising the generation makes every context stamped with the previous value fail the
        // check in getMongoMasterOnly.
        mongoMasterCounter++;
        if (metaDataMongo != null) {
            // Each close has its own try, so a failure on the first connection still lets the
            // second be closed; failures are logged, not thrown.
            try {
                AbstractTracer.logWarning(logger, "close master connection 1", null);
                metaDataMongo.close();
            }
            catch (RuntimeException e) {
                AbstractTracer.logError(logger, "closeMasterMongoConnections failed", e, null, null);
            }
        }
        if (longRequestsMongo != null) {
            try {
                AbstractTracer.logWarning(logger, "close master connection 2", null);
                longRequestsMongo.close();
            }
            catch (RuntimeException e) {
                AbstractTracer.logError(logger, "closeMasterMongoConnections failed", e, null, null);
            }
        }
    }

    /**
     * Use this method to call an update or insert command on the MongoDB master database. This method must only be used by code
     * called from a writer! Otherwise it throws an exception.
     */
    public static Mongo getMongoMetaDataMasterOnly(EcmContext context) {
        return getMongoMasterOnly(false, context);
    }
    
    public static Mongo getMongoForLongRequests(EcmContext context) {
        return getMongoMasterOnly(true, context);
    }
    
    /**
     * Returns one connection of the pair, building both when either is missing, and only after
     * checking that the context stamp equals the current generation.
     */
    static Mongo getMongoMasterOnly(boolean forLongRequest, EcmContext context) {
        /** Security check: the master MongoDb database must only be used from a writer */
        String writer = MongoDbWriter.class.getName();
        EcmUtils.checkIfNestedInReaderOrWriter(writer);
        String reader = MongoDbReader.class.getName();
        EcmUtils.checkIfNestedInReaderOrWriter(reader);

        synchronized (mongoMetaDataMasterOnlySync) {

            // On a rebuild the counter is raised before the master lookup, which makes a stamp
            // handed out earlier as counter+1 match the new pair.
            if (mongoMetaDataMasterOnly == null || mongoForLongRequestsMasterOnly == null) {
                boolean firstCall = mongoMasterFirstCall;
                mongoMasterFirstCall = false;
                mongoMasterCounter++;
                EcmConfig.getInstance();
                ServerAddress masterAddress = MongoDbAdminReader.getMasterAddressFromSlaveOk();
                // With no master found, the fields stay null and the caller gets a runtime
                // exception.
                if (masterAddress == null) {
                    throw Tracer.createCmisRuntimeException("No master found", null, context, null, logger);
                }

                AbstractTracer.logWarning(logger, "getMongoMasterOnly - create master: " + createMasterCounter++, null);
                mongoMetaDataMasterOnly = EcmConfig.getMongoObject(false, masterAddress, "EcmMongoMasterOnly");
                mongoForLongRequestsMasterOnly = EcmConfig.getMongoObject(true, masterAddress, "EcmMongoMasterOnlyLongRequests");
                // Only rebuilds after a reset are logged at error level; the first build is normal
                // startup.
                if (!firstCall) {
                    String message = "new master created with number " + mongoMasterCounter;
                    if (EcmConfig.logErrorInCloudOnly()) {
                        AbstractTracer.logError(logger, message, null, null, context);
                    }
                }
            }

            // A context must be stamped first, for example through one of the factory methods
            // below; an unstamped context is refused even when the pair exists.
            if(context.getMongoMasterCounter() == -1) {
                throw Tracer.createCmisRuntimeException("Context number not set", null, context, null, logger); 
            }
            
            // A stamp from an earlier generation means the master may have changed since the
            // request began, so the request is aborted instead of continuing on the new
            // connections.
            if (context.getMongoMasterCounter() != mongoMasterCounter) {
                throw Tracer.createCmisRuntimeException("Connection aborted: Outdated connection to MongoDB master used - old: "
                        + context.getMongoMasterCounter() + " - current: " + mongoMasterCounter, null, context, null, logger);
            }
            
            if (forLongRequest) {
                return mongoForLongRequestsMasterOnly;
            }
            
            return mongoMetaDataMasterOnly;
        }
    }

    /**
     * Applies the write concern currently configured in EcmConfig to whichever connections exist;
     * with no pair, nothing happens.
     */
    public static void setWriteConcern() {

        synchronized (mongoMetaDataMasterOnlySync) {

            if (mongoMetaDataMasterOnly != null) {
                mongoMetaDataMasterOnly.setWriteConcern(EcmConfig.getWriteConcern());
            }

            if(mongoForLongRequestsMasterOnly != null) {
                mongoForLongRequestsMasterOnly.setWriteConcern(EcmConfig.getWriteConcern());
            }
        }
    }


    /**
     * Returns a context
     * @param callContext
     *            CMIS call context
     */
    public static EcmContext getContextWithMasterCounter(CallContext callContext) {
        // A LOCAL binding builds the context straight from the call context. Every other binding
        // goes through the HTTP request, so validated simple DR or transfer tokens are taken into
        // account.
        HttpServletRequest request = (HttpServletRequest) callContext.get("httpServletRequest");
        BindingType bindingType = BindingType.fromValue(callContext.getBinding());
        EcmContext context = null;
        if (bindingType == BindingType.LOCAL) {
            context = new EcmContext(callContext);
            setMasterCounterIfNotSet(context);
        }
        else {
            context = getContextWithMasterCounterWithSimpleDr(request);
        }

        return context;
    }

    /**
     * This method checks the token in the request for simple DR; in all other cases it behaves like the method below
     * 
     * Call this method if the simple DR access token shall be considered; be aware that in this case read only operations are not checked, that means also all operations are allowed; thus be careful if using this method and only call it if required.
     * 
     * @param request
     *            http request
     */
    public static EcmContext getContextWithMasterCounterWithSimpleDr(HttpServletRequest request) {
        EcmContext context = null;

        // The token flags are read as Boolean request attributes. A validated simple DR token
        // takes precedence over a transfer token, and when neither is set an ordinary request
        // context is created and stamped.
        if (request != null && request.getAttribute("simpleDrTokenValidated") != null
                && ((Boolean) request.getAttribute("simpleDrTokenValidated")).booleanValue()) {
            // Admin contexts from SimpleDrManager and TransferManager are not passed through
            // setMasterCounterIfNotSet here.
            context = SimpleDrManager.createAdminContext(request);

        }
        else if (request != null && request.getAttribute("transferTokenValidated") != null
                && ((Boolean) request.getAttribute("transferTokenValidated")).booleanValue()) {
            context = TransferManager.createAdminContext(request);
        }
        else {
            context = EcmConfigForMongoDbMaster.getContextWithMasterCounter(request);
        }

        return context;
    }

    public static EcmContext getContextWithMasterCounter(HttpServletRequest request) {
        EcmContext context = new EcmContext(request);
        setMasterCounterIfNotSet(context);
        return context;
    }

    public static EcmContext getContextWithMasterCounter(String tenantId, String username) {
        EcmContext context = new EcmContext(tenantId, username);
        setMasterCounterIfNotSet(context);
        return context;
    }

    public static EcmContext getAdminContextWithMasterCounter() {
        EcmContext context = EcmContext.getAdminContext();
        setMasterCounterIfNotSet(context);
        return context;
    }

    public static EcmContext getAdminContextWithMasterCounter(String tenantId) {
        EcmContext context = EcmContext.getAdminContext(tenantId);
        setMasterCounterIfNotSet(context);
        return context;
    }

    public static EcmContext getAdminContextWithMasterCounter(String tenantId, String username) {
        EcmContext context = EcmContext.getAdminContext(tenantId, username);
        setMasterCounterIfNotSet(context);
        return context;
    }

    /**
     * Returns an admin context for 'tenantId' and 'username' with the master counter of 'context'.
     */
    public static EcmContext getAdminContextWithCopiedMasterCounter(String tenantId, String username, EcmContext context) {
        EcmContext tenantContext = EcmContext.getAdminContext(tenantId, username);
        // Copying keeps the derived context in the same generation as the original, so
        // getMongoMasterOnly accepts both or rejects both; an unset -1 is copied as it is.
        tenantContext.setMongoMasterCounter(context.getMongoMasterCounter());
        return tenantContext;
    }

    /**
     * Returns an admin context for 'tenantId' with the master counter of 'context'.
     */
    public static EcmContext getAdminContextWithCopiedMasterCounter(String tenantId, EcmContext context) {
        EcmContext tenantContext = EcmContext.getAdminContext(tenantId);
        tenantContext.setMongoMasterCounter(context.getMongoMasterCounter());
        return tenantContext;
    }
    
    /**
     * Sets a valid master counter on the passed context, taken from a fresh admin context.
     */
    public static void resetMongoMasterCounter(EcmContext context) {
        // Unlike setMasterCounterIfNotSet, this overwrites any existing stamp, so a context that
        // was rejected as outdated can be used again with the current generation.
        EcmContext tmpContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        context.setMongoMasterCounter(tmpContext.getMongoMasterCounter());
    }

}
