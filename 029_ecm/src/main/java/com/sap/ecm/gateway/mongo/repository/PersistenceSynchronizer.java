/*
 * Periodically reconciles the MongoDB document collection of every full-text-indexed repository
 * tenant with the persistence store reached through PersistenceWrapper and with the deindex
 * collection. On the main server, each run moves every tenant's marker time forward window by
 * window. Each window reads documents by modification date and by sap:ident, pending deindex
 * entries and persistence infos, all capped by one shared upper bound kept in a Holder. Only items
 * below the final bound are handled, and that bound then becomes the new marker. Once the marker
 * has caught up, persistence entries flagged for removal that lie two weeks behind the marker are
 * stored again or removed. Per-run counters are collected in temporary fields and published for
 * status output at the end of a run.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionMarkerMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.hana.PersistenceInfo;
import com.sap.ecm.gateway.hana.PersistenceState;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbObjectDataHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Runs as the named synchronizer thread; runLoop, setStartTime, adaptStatData and RETURN_L1 come
 * from the Synchronizer superclass.
 */
public class PersistenceSynchronizer extends Synchronizer {
    
    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(PersistenceSynchronizer.class);
    
    /**
     * Window sizes in milliseconds: twenty minutes is 1,200,000 and two weeks is 1,209,600,000,
     * which still fits in int arithmetic before it is widened to long.
     */
    private static final long TWENTY_MINUTES = 20*60*1000;
    private static final long TWO_WEEKS = 14 * 24*60*60*1000;
    /**
     * Page size passed to every query; a returned list can be larger when several objects share
     * the last value of a full page.
     */
    private static final int NUM_OF_RESULTS = 50; 
    /**
     * Five minutes is 300,000 ms, used to start sap:ident reading slightly before the full text
     * start time.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;
    
    /**
     * Static, so it is shared by every instance; only the second constructor sets it, and runOnce,
     * the tenant loop and all handlers call it to stop work when this node is no longer the main
     * server.
     */
    private static MainServerSynchronizer mainServerSynchonizer = null;   
    
    /**
     * The tmp fields are filled while cleanAll runs and copied to the matching last fields only
     * when cleanAll finishes, so the status text shows the values of the last completed run rather
     * than partial counts.
     */
    private long tmpDurationGetRepInfos = 0;

    private long lastDurationGetRepInfos = 0;      // duration of reading the config entries in the last run
    private long tmpNumOfFullTextRepos = 0;
    private long lastNumOfFullTextRepos = 0;
    private long tmpNumOfInvalidRepos = 0;
    private long lastNumOfInvalidRepos = 0;
    
    /**
     * Leaves the static main server reference unchanged, so runOnce relies on an instance created
     * earlier with the other constructor.
     */
    public PersistenceSynchronizer() {
        super("EcmPersistenceSynchronizer");
    }

    /**
     * Replaces the main server reference for all instances, including ones created before this
     * call.
     */
    public PersistenceSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("EcmPersistenceSynchronizer");
        PersistenceSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }
    
    @Override
    public void run() {
        final String method = "PersistenceSynchronizer.run()";
        // Five minutes between runs, the same value as FIVE_MINUTES.
        long sleepDuration = 5 * 60 * 1000; // in milliseconds
        boolean sleepBeforeFirstRun = true;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }
    
    @Override
    public void runOnce() {
        // Failure is passed to adaptStatData as true; skipping the cleanup on a non-main server or
        // with full text search disabled still counts as success.
        try {
            setStartTime();
            boolean success = true;
            // Cleanup runs only on the main server and only when full text search is configured,
            // so other nodes just record a successful run.
            if (mainServerSynchonizer.isMainServer() && EcmConfig.isFullTextSearchEnabled() ) {
                success = cleanAll();
            }
            adaptStatData(!success);
        } catch (RuntimeException e) {
            // Exceptions that escape cleanAll, such as a failed read of the config entries, are
            // recorded as a failed run and then rethrown to the run loop.
            adaptStatData(true);
            throw e;
        }
    }
    
    private boolean cleanAll() {
        // Reset for this run; if an exception leaves cleanAll early, the last values from the
        // previous run stay in place.
        tmpDurationGetRepInfos = 0;
        tmpNumOfFullTextRepos = 0;
        tmpNumOfInvalidRepos = 0;
        boolean success = true;
        
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        long startime = System.currentTimeMillis();
        // Only the load of the full-text config entries is timed, and that time is reported as
        // lastDurationGetRepInfos.
        List<RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getSystemDao().getAllConfigEntriesByFullText(context);
        tmpDurationGetRepInfos = System.currentTimeMillis() - startime; 
        
        for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {
            final String repositoryId = repositoryConfigEntry.getRepositoryId();   
            List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
            // Repositories without tenant infos are skipped without counting as a failure.
            if (tenantInfos != null) {
                for (TenantInfo tenantInfo : tenantInfos) {
                    EcmContext tenantContext = null;
                    // Each tenant has its own try block, so one failing tenant is logged and marks
                    // the run as failed while the remaining tenants are still processed.
                    try {
                        tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
                        // The cast to TenantInfoMongo can throw a ClassCastException, which is a
                        // RuntimeException and is handled like any other tenant failure.
                        cleanTenantRepo(repositoryId, (TenantInfoMongo)tenantInfo, tenantContext);
                    } catch (RuntimeException e) {
                        Tracer.logError(logger, "PersistenceSynchronizer.cleanAll", e, repositoryId, tenantContext);
                        success = false;
                    }
                }
            }
           
        }
        
        // Published only after all tenants are done, so status readers never see half-filled
        // counts.
        lastDurationGetRepInfos = tmpDurationGetRepInfos;
        lastNumOfFullTextRepos = tmpNumOfFullTextRepos;
        lastNumOfInvalidRepos = tmpNumOfInvalidRepos;
        return success;
    }
    
    /**
     * Tenants without a full text start time are left untouched.
     */
    private void cleanTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext) {
        Long fullTextIndexedStartTime = tenantInfo.getFullTextIndexed();
        if (fullTextIndexedStartTime != null) {
            // A null time is treated as "not all MongoDBs are running", which aborts this tenant
            // before any window is computed.
            Long timeBorder = MongoDbWriteAnalyzer.getTimeOfLatestServer();
            if (timeBorder == null) {
                throw Tracer.createCmisRuntimeException("Not all MongoDBs are running", null, null, null);
            }
            
            // Example with a full text start S of 1,000,000,000: until-by-date is 1,001,200,000
            // and from-by-ident is 999,700,000, so both readers cover the 25 minutes between them.
            // The marker may only advance to the latest server time minus 1,200,000.
            long timeBorderWithBuffer = timeBorder - TWENTY_MINUTES; // latest server time minus a twenty minutes buffer
            long untilByDateTime = fullTextIndexedStartTime + TWENTY_MINUTES; // objects are read by modification date until twenty minutes after the full text start
            long fromByIdentTime = fullTextIndexedStartTime - FIVE_MINUTES; // objects are read by ident from five minutes before the full text start
            long bufferToHandleRemoved = TWO_WEEKS; // entries to be removed are handled only when older than this buffer
            
            cleanFullTextTenantRepo(repositoryId, (TenantInfoMongo)tenantInfo, tenantContext, timeBorderWithBuffer, untilByDateTime, fromByIdentTime, bufferToHandleRemoved);
        }
    }
    
    
    /**
     * Advances the tenant's marker from its stored value up to timeBorderWithBuffer in windows of
     * about NUM_OF_RESULTS items, then processes entries flagged for removal. Any exception leaves
     * the marker at the last window that was fully handled, so that window is repeated on the next
     * run.
     */
    public void cleanFullTextTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext, long timeBorderWithBuffer, long untilByDateTime, long fromByIdentTime, long bufferToHandleRemoved) {
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);     
        RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
        // Counted as invalid and aborted when the repository info lacks the full text flag that
        // the tenant info carries.
        if (repInfo.getFullTextIndexed() == null) {
            tmpNumOfInvalidRepos ++;
            String message = "full text flag in rep info differs from tenant info";
            throw Tracer.createCmisRuntimeException(message, repositoryId, tenantContext, null);
        }
        
        tmpNumOfFullTextRepos ++;
        
        DeindexCollectionMarkerMongo markerEntry = MongoDbDeindexCollHelper.getMarker(tenantInfo, tenantContext);
        // The first change token marks a deindex marker on which full text search was never
        // activated, so this tenant is rejected.
        if (markerEntry.getChangeToken() == DeindexCollectionMarkerMongo.firstChangeToken) {
            throw new CmisRuntimeException("full text search not active");
        }
        Long markerTime = markerEntry.getMarkerTime();
        
        // Each pass handles the window [markerTime, new marker) and stores the new marker, ending
        // once the marker reaches the buffered latest server time.
        while (markerTime < timeBorderWithBuffer) {
            // Starts as the largest allowed bound; the readers below may lower it to the end of a
            // full page, and all lists are then handled against the final value.
            Holder<Long> newMarkerTimeHolder = new Holder<Long>(timeBorderWithBuffer);
            
            List<ObjectDataMongo> objectsByModificationDate = new ArrayList<ObjectDataMongo>();
            // Documents are read by modification date only while the marker is still before
            // untilByDateTime.
            if (markerTime < untilByDateTime) {
                objectsByModificationDate = getObjectsByDateFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS);               
            }
            
            List<ObjectDataMongo> objectsByIdent = null;
            // Reading by sap:ident starts at fromByIdentTime. Before that point the bound is
            // clipped to fromByIdentTime, so the first ident window starts exactly where ident
            // reading begins. Example: marker 100, from-by-ident 150, bound 400 gives bound 150.
            if (markerTime >= fromByIdentTime) {
                objectsByIdent = getObjectsByIdentFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS);    
            } else if (newMarkerTimeHolder.getValue() >= fromByIdentTime) {
                newMarkerTimeHolder.setValue(fromByIdentTime);               
            }
            
            // Deindex entries and persistence infos are read after the document readers and
            // receive the same holder, so they use the bound as it stands at this point.
            List<DeindexCollectionEntryMongo> deindexEntries = MongoDbDeindexCollHelper.getInstance().getEntriesWithAllOfLastTime(repInfo, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, repDao.getContext()); 
            List<PersistenceInfo> persistenceInfos = PersistenceWrapper.getInfos(repDao, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, false);
            // Checked again right before writing, so a node that lost the main server role stops
            // before changing any store.
            mainServerSynchonizer.throwExceptionIfNoMainServer();
            // Every handler skips items at or beyond the final bound, because a later reader may
            // have lowered it after an earlier reader returned items past it.
            handle(repDao, repInfo, tenantInfo, newMarkerTimeHolder.getValue(), objectsByModificationDate, objectsByIdent, deindexEntries, persistenceInfos);
            
            // Guards against an endless loop; normally the bound is above the marker because the
            // readers set it to a last value + 1, and those values are at least the marker.
            if (newMarkerTimeHolder.getValue() <= markerTime) {
                throw Tracer.createCmisRuntimeException("cleanTenantRepo", repositoryId, tenantContext, null);
            }
            mainServerSynchonizer.throwExceptionIfNoMainServer();
            // The marker is saved only after all four lists are handled, so an exception in a
            // handler makes the next run repeat the same window.
            markerEntry = MongoDbDeindexCollHelper.insertOrUpdateMarker(repositoryId, tenantInfo, markerEntry, newMarkerTimeHolder.getValue(), tenantContext);
            markerTime = markerEntry.getMarkerTime();
        }
        
        // Runs only after the while loop ends, so it is not reached if any window fails.
        handleToBeRemoved(repDao, markerTime, bufferToHandleRemoved);        
    }
    
    /**
     * Works on persistence entries flagged for removal whose time is below marker minus
     * bufferToHandleRemoved. Example: marker 2,000,000,000 minus 1,209,600,000 gives a border of
     * 790,400,000.
     */
    private void handleToBeRemoved(RepositoryDao repDao, Long marker, long bufferToHandleRemoved) {
        long handleToBeRemovedBorder = marker - bufferToHandleRemoved;
        
        // The last argument true selects the entries flagged for removal, read from time 0 up to
        // the border in pages of NUM_OF_RESULTS.
        List<PersistenceInfo> toBeRemovedPersistenceInfos = PersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS, true);
        // The same query is repeated until it returns null or an empty list, so each remove or
        // store must take the entry out of that result, or the same page is read again.
        while (toBeRemovedPersistenceInfos != null && toBeRemovedPersistenceInfos.size() > 0) {  
            for (PersistenceInfo next : toBeRemovedPersistenceInfos) {
                // handle object of persistence data store              
                mainServerSynchonizer.throwExceptionIfNoMainServer();
                // An entry is removed for good only if the document is still absent; if it exists
                // again, the persistence store is refreshed from it.
                ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
                if (objectDataMongo == null) {
                    // object was removed                   
                    String persistenceChangeToken = next.getPersistenceChangeToken();
                    PersistenceWrapper.remove(repDao, next.getObjectId(), persistenceChangeToken);                           
                } else {
                    // object exists -> update store
                    String persistenceChangeToken = next.getPersistenceChangeToken();
                    PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
                }                   
            }
            toBeRemovedPersistenceInfos = PersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS, true); 
        } 
    }

    /**
     * Runs the four handlers in a fixed order and checks the main server role before each one, so
     * processing stops between groups when the role is lost.
     */
    private void handle(RepositoryDao repDao, RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, long newMarker, List<ObjectDataMongo> objectsByModDate, List<ObjectDataMongo> objectsByIdent, List<DeindexCollectionEntryMongo> deindexEntries, List<PersistenceInfo> persistenceInfos) {
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        handleObjectsByModificationDate(repDao, objectsByModDate, newMarker);
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        handleObjectsByIdent(repDao, objectsByIdent, newMarker);
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        handleDeindexEntries(repDao, repInfo, tenantInfo, deindexEntries, newMarker);
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        handlePersistenceInfos(repDao, persistenceInfos, newMarker);
    }   
    
    /**
     * Expects objects sorted by ascending modification date, as the date reader returns them. The
     * first object at or after the bound ends the loop, because all later ones are at least as
     * late.
     */
    private void handleObjectsByModificationDate(RepositoryDao repDao, List<ObjectDataMongo> objects, long beforeTimeStamp) {
        if (objects != null) {
            for (ObjectDataMongo objectDataMongo : objects) {
                GregorianCalendar cal = (GregorianCalendar) objectDataMongo.getFirstValueOrNull(PropertyIds.LAST_MODIFICATION_DATE);
                long time = cal.getTimeInMillis();
                
                if (time >= beforeTimeStamp) {
                    return;
                }
                handleObject(repDao, objectDataMongo);
            }
        }
    }
    
    /**
     * Same as the date handler, but ordered and cut by the numeric sap:ident value, which is read
     * as a BigInteger.
     */
    private void handleObjectsByIdent(RepositoryDao repDao, List<ObjectDataMongo> objects, long beforeTimeStamp) {
        if (objects != null) {
            for (ObjectDataMongo objectDataMongo : objects) {
                long time = ((BigInteger)objectDataMongo.getFirstValueOrNull("sap:ident")).longValue();
                
                if (time >= beforeTimeStamp) {
                    return;
                }
                handleObject(repDao, objectDataMongo);
            }
            
        }
    }
    
    /**
     * Stores the document when it has no persistence info yet. Otherwise it stores it only when
     * the CMIS change token differs or the content still has to be stored.
     */
    private void handleObject(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
        PersistenceInfo info = PersistenceWrapper.getInfo(repDao, objectDataMongo.getId());
        if (info == null) {
            // A document with no persistence info is stored with an empty persistence change
            // token.
            String persistenceChangeToken = "";
            PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);    
        } else {
            String cmisChangeTokenStored = info.getCmisChangeToken();
            String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);                    
            // The listed object may be stale, so a mismatch is checked again on a fresh read from
            // the document collection before storing.
            if (!cmisChangeTokenObject.equals(cmisChangeTokenStored)
                    || PersistenceWrapper.contentMustBeStored(repDao, info, objectDataMongo)) {
                objectDataMongo = repDao.getObjectDataMongoOrNull(objectDataMongo.getId(), DocCollectionType.DOCS);
                // If the document disappeared between the two reads, nothing is stored here.
                if (objectDataMongo != null) {
                    cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);                    
                    if (!cmisChangeTokenObject.equals(cmisChangeTokenStored)
                            || PersistenceWrapper.contentMustBeStored(repDao, info, objectDataMongo)) {
                        // object was updated -> store again
                        String persistenceChangeToken = info.getPersistenceChangeToken();
                        // Stores the document with the persistence change token of the existing
                        // info.
                        PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
                    }                        
                }
            }
        }
    }
    
    
    
    /**
     * Handles deindex entries below the bound, ending at the first one at or beyond it as the
     * other handlers do. Each handled entry is deleted from the deindex collection only after its
     * document was flagged for removal or synchronized. An exception before the delete therefore
     * leaves the entry for a later run.
     */
    private void handleDeindexEntries(RepositoryDao repDao, RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, List<DeindexCollectionEntryMongo> objects, long beforeTimeStamp) {
        if (objects != null) {
            for (DeindexCollectionEntryMongo next : objects) {
                long time = next.getTimestamp();
                
                if (time >= beforeTimeStamp) {
                    return;
                }
                
                // handle object of persistence data store              
                ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
                // A missing document is flagged for removal in the persistence store with a null
                // persistence change token. It is not deleted at once; handleToBeRemoved finishes
                // it later.
                if (objectDataMongo == null) {
                    // object was removed                   
                    String persistenceChangeToken = null;
                    PersistenceWrapper.toBeRemoved(repDao, next.getObjectId(), persistenceChangeToken);
                    MongoDbDeindexCollHelper.getInstance().remove(repInfo, tenantInfo, next.getObjectId(), next.getDeindexChangeToken(), repDao.getContext());    
                } else {
                    // For an existing document this repeats the decision of handleObject: store if
                    // there is no info, otherwise re-read the document and store it only if the
                    // token or content check still fails.
                    PersistenceInfo info = PersistenceWrapper.getInfo(repDao, next.getObjectId());
                    if (info == null) {
                        String persistenceChangeToken = "";
                        PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);    
                    } else {
                        String cmisChangeTokenStored = info.getCmisChangeToken();
                        String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);                    
                        if (!cmisChangeTokenObject.equals(cmisChangeTokenStored)
                                || PersistenceWrapper.contentMustBeStored(repDao, info, objectDataMongo)) {
                            objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
                            if (objectDataMongo != null) {
                                cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);                    
                                if (!cmisChangeTokenObject.equals(cmisChangeTokenStored)
                                        || PersistenceWrapper.contentMustBeStored(repDao, info, objectDataMongo)) {
                                    // object was updated -> store again
                                    String persistenceChangeToken = info.getPersistenceChangeToken();
                                    PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
                                }                        
                            }
                        }
                    }
                    
                    // remove entry from deindex collection
                    MongoDbDeindexCollHelper.getInstance().remove(repInfo, tenantInfo, next.getObjectId(), next.getDeindexChangeToken(), repDao.getContext());                            
                }       
            }
        }
    }
    
    /**
     * Reconciles persistence infos below the bound against the document collection, ending at the
     * first info at or beyond it.
     */
    private void handlePersistenceInfos(RepositoryDao repDao, List<PersistenceInfo> objects, long beforeTimeStamp) {
        if (objects != null) {
            for (PersistenceInfo next : objects) {
                long time = next.getTimestamp();
                
                if (time >= beforeTimeStamp) {
                    return;
                }
                
                // handle object of persistence data store              
                ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);              
                // For a STORED entry, a missing document flags the entry for removal with its own
                // persistence token. An existing document is stored again only if its CMIS change
                // token differs or its content still has to be stored. Unlike handleObject, there
                // is no second read.
                if (next.getState().equals(PersistenceState.STORED)) {
                    if (objectDataMongo == null) {
                        // object was removed                   
                        String persistenceChangeToken = next.getPersistenceChangeToken();
                        PersistenceWrapper.toBeRemoved(repDao, next.getObjectId(), persistenceChangeToken);                           
                    } else {
                        String cmisChangeTokenStored = next.getCmisChangeToken();
                        String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);                    
                        if (!cmisChangeTokenObject.equals(cmisChangeTokenStored)
                                || PersistenceWrapper.contentMustBeStored(repDao, next, objectDataMongo)) {
                            // object was updated -> store again
                            String persistenceChangeToken = next.getPersistenceChangeToken();
                            PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
                        }  
                    }
                } else {                  
                    // For any state other than STORED, an existing document is always stored
                    // again. When the document is missing, nothing is done.
                    if (objectDataMongo != null) {
                        // object exists -> update stored
                        String persistenceChangeToken = next.getPersistenceChangeToken();
                        PersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
                    }                   
                }          
            }
        }
    }
    
    /**
     * Reads documents whose sap:ident lies in [marker, holder), sorted ascending and limited to
     * about aboutNumOfResults. A full page may end in the middle of a group of equal idents. In
     * that case the whole last group is loaded and the holder is lowered to that ident + 1, so the
     * caller's window ends exactly after the returned objects.
     */
    protected List<ObjectDataMongo> getObjectsByIdentFromDocCollection(RepositoryDao repDao, TenantInfoMongo tenantInfo, Long marker, 
            Holder<Long> timeBeforeMarker, int aboutNumOfResults) {
        List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
        
        DBCollection docCollection = repDao.getDocCollection();

        List<DBObject> termList = new ArrayList<DBObject>();
        
        // query by >= marker 
        BasicDBObject term = new BasicDBObject();     
        // Both bounds are combined with $and on the same field: the lower bound is inclusive and
        // the upper bound is exclusive.
        term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$gte", marker));
        termList.add(term);

        // query by < timeBeforeMarker
        term = new BasicDBObject();     
        term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$lt", timeBeforeMarker.getValue()));
        termList.add(term);  
        
        // conjunction of terms
        BasicDBObject query = new BasicDBObject();
        query.put("$and", termList);
        
        BasicDBObject sortBy = new BasicDBObject();
        sortBy.put(Const.getPropSearchString("sap:ident"), 1);
        
        // The ascending sort makes the last element of a full page the highest ident, which the
        // split below relies on.
        List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults, sortBy, repDao.getContext()); 
        
        List<ObjectDataMongo> tmpResultMissingsNewest = new ArrayList<ObjectDataMongo>();
        for (DBObject nextResult : dboList) {
            ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
            tmpResultMissingsNewest.add(objectData);
        }
        
        // A page shorter than the limit holds every match below the bound, so it is returned
        // unchanged and the holder keeps its value.
        if (tmpResultMissingsNewest.size() >= aboutNumOfResults) {
            // we need to check which elements have highest marker times and if more than one
            // query again
            ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
            long lastIdent = ((BigInteger)lastObject.getFirstValueOrNull("sap:ident")).longValue();
        
            for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
                long nextIdent = ((BigInteger)objectDataMongo.getFirstValueOrNull("sap:ident")).longValue();
                // Keeps only objects strictly below the last ident; the objects equal to it are
                // loaded in full by the next query.
                if (nextIdent >= lastIdent) {
                    break;
                }
                result.add(objectDataMongo);
            }
            
            // query all objects with the last ident
            query = new BasicDBObject();     
            query.put(Const.getPropSearchString("sap:ident"), lastIdent);
            // No limit and no sort: every object with exactly the last ident is loaded, including
            // ones cut off by the page limit.
            List<DBObject> dbosWithLastIdent = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE, null, repDao.getContext());
              
            for (DBObject nextDbo : dbosWithLastIdent) {
                ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
                result.add(objectData);
            }
            
            // Example with limit 50: if the last three of 50 results have ident 700, 47 are kept.
            // If ident 700 then matches 5 objects, 52 are returned and the bound becomes 701.
            timeBeforeMarker.setValue(lastIdent + 1);
        } else {
            result = tmpResultMissingsNewest;
        }
        
        return result;
    }
    
    /**
     * Same paging scheme as the ident reader, applied to the last modification date in
     * milliseconds.
     */
    protected List<ObjectDataMongo> getObjectsByDateFromDocCollection(RepositoryDao repDao, TenantInfoMongo tenantInfo, Long marker, 
                                                    Holder<Long> timeBeforeHolder, int aboutNumOfResults) {
        List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
        
        DBCollection docCollection = repDao.getDocCollection();

        List<DBObject> termList = new ArrayList<DBObject>();
        
        // query by >= marker 
        BasicDBObject term = new BasicDBObject();     
        // The marker is a millisecond value compared directly with the stored modification date.
        term.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), new BasicDBObject("$gte", marker));
        termList.add(term);

        // query by < timeBeforeMarker
        term = new BasicDBObject();     
        term.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), new BasicDBObject("$lt", timeBeforeHolder.getValue()));
        termList.add(term);  
        
        // conjunction of terms
        BasicDBObject query = new BasicDBObject();
        query.put("$and", termList);
        
        BasicDBObject sortBy = new BasicDBObject();
        sortBy.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), 1);
        
        List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults, sortBy, repDao.getContext()); 
        
        List<ObjectDataMongo> tmpResultMissingsNewest = new ArrayList<ObjectDataMongo>();
        for (DBObject nextResult : dboList) {
            ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
            tmpResultMissingsNewest.add(objectData);
        }
        
        // A full page may cut off further objects with the same modification date, so the last
        // date group is reloaded in full.
        if (tmpResultMissingsNewest.size() >= aboutNumOfResults) {
            // we need to check which elements have highest marker times and if more than one
            // query again
            ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
            // Modification dates come back as GregorianCalendar values and are compared in
            // milliseconds.
            GregorianCalendar lastCal = (GregorianCalendar) lastObject.getFirstValueOrNull(PropertyIds.LAST_MODIFICATION_DATE);
            long lastTime = lastCal.getTimeInMillis();
        
            for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
                GregorianCalendar nextCal = (GregorianCalendar) objectDataMongo.getFirstValueOrNull(PropertyIds.LAST_MODIFICATION_DATE);
                long nextTime = nextCal.getTimeInMillis();
                if (nextTime >= lastTime) {
                    break;
                }
                result.add(objectDataMongo);
            }
            
            // query all objects with the last modification date
            query = new BasicDBObject();     
            // Matches every object whose modification date equals the last date of the page, with
            // no limit and no sort.
            query.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), lastTime);
            List<DBObject> dbosWithLastDate = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE, null, repDao.getContext());
              
            for (DBObject nextDbo : dbosWithLastDate) {
                ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
                result.add(objectData);
            }
            
            // Lowers the caller's bound to just after the last date, so objects modified later are
            // left for the next window.
            timeBeforeHolder.setValue(lastTime + 1);
        } else {
            result = tmpResultMissingsNewest;
        }
        
        return result;      
    }
    
    /**
     * Reports the values published by the last completed cleanAll, on a line that starts with the
     * superclass's RETURN_L1 prefix.
     */
    @Override
    protected String getStatusOfSubclass() {
        return new StringBuilder(String.valueOf(RETURN_L1)).append("Base Numbers: lastDurationGetRepInfos: ").append(lastDurationGetRepInfos)
                .append(" - lastNumOfFullTextRepos: ").append(lastNumOfFullTextRepos)
                .append(" - lastNumOfInvalidRepos: ").append(lastNumOfInvalidRepos)                
                .toString();
    }
        
}
