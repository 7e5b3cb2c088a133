/*
 * Polls every MongoDB node of the metadata replica set, and of the cluster group replica set when
 * a local cluster entry exists, over one state-check connection per "host:port". The connection
 * maps are static and are rebuilt in place each run by checkAndInit. On Cloud Foundry a run stores
 * each node's member state and sync time in MemberStore. Elsewhere it reads each node's
 * serverStatus localTime and publishes a MongoDbServerTimeCollection under a read/write lock for
 * isMongoDbTimeShiftTooLarge and getLastTimeDiffInSeconds. runOnce passes the run's failure flag
 * to the base class statistics.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.CommandResult;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntryHelper;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.Member;
import com.sap.ecm.gateway.commons.mongobasic.MemberStore;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminReader;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.db.MongoDbSyncCollectionHelper;
import com.sap.ecm.gateway.mongo.repository.MongoDbServerTimeCollection.MongoDbServerTime;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class EcmMongoDbSynchronizer extends Synchronizer {
    private static Logger logger = Logger.getLogger(EcmMongoDbSynchronizer.class);
    private static final long SLEEP_DURATION = 5000L; // 5 seconds;

    /**
     * Addresses last reported for the metadata replica set; computeMember needs at least two of
     * them, otherwise it nulls the member list.
     */
    private static List<ServerAddress> allStandardMongoAddress = null;
    /**
     * Client the standard map was built for; it is compared by reference, so a new client object
     * closes and drops every per-node connection.
     */
    private static Mongo mongoReplSet = null;
    /**
     * Per-node state-check connections keyed by getKey, kept in step with allStandardMongoAddress
     * by createRemoveMongos.
     */
    private static HashMap<String, Mongo> standardAddressMongoMap = new HashMap<String, Mongo>();

    private static List<ServerAddress> allClusterMongoAddress = null;
    /**
     * Cluster client, null when there is no local cluster entry; it drives clusterAddressMongoMap
     * the same way mongoReplSet drives the standard map.
     */
    private static Mongo clusterMongoReplSet = null;
    private static HashMap<String, Mongo> clusterAddressMongoMap = new HashMap<String, Mongo>();

    /**
     * Guards only the lastServerTimeColl reference; callers then work on the snapshot they
     * received.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Null before the first measurement and after a reset; readers then report no time shift and
     * -10 seconds.
     */
    private static MongoDbServerTimeCollection lastServerTimeColl = null;

    public EcmMongoDbSynchronizer() {
        super("EcmMongoDbSynchronizer");
    }

    @Override
    public void run() {
        String method = "EcmMongoDbSynchronizer.run()";
        long sleepDuration = SLEEP_DURATION;
        boolean sleepBeforeFirstRun = false;
        // Starts the loop at once, then pauses SLEEP_DURATION between runs.
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            setStartTime();
            boolean isFailure = false;
            // execute turns its own runtime exceptions into true, so the catch below only sees
            // failures from setStartTime or adaptStatData.
            isFailure = execute();
            adaptStatData(isFailure); // true means failure
            // Returns -1 after every completed run, whatever isFailure is.
            return -1;
        } catch (RuntimeException e) {
            Tracer.logError(logger, "fetching mongo db server time failed", e, null, null);
            adaptStatData(true); // true means failure
            throw e;
        }
    }

    public static boolean execute() {
        try {
            boolean isFailure = false;
            // In this local setup no node is contacted and the run counts as a success.
            if (EcmConfig.runsLocal() && EcmConfig.containsNotGeneralString("uct_runLocal:enabled")) {
                return isFailure;
            }
            if (EcmConfig.containsGeneralString("uct_urlCheckTimeStop:enabled")) {
                // we need to reset the time coll
                setLastServerTimeColl(null);
                return isFailure;
            }
            // Refreshing connections before each check picks up nodes added to or removed from
            // either replica set.
            checkAndInit();
            if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
                // Only the standard map is used here; the cluster map is still refreshed by
                // checkAndInit.
                isFailure = computeMember(EcmMongoDbSynchronizer.standardAddressMongoMap);
            } else {
                LinkedList<MongoDbServerTime> serverTimeList = new LinkedList<MongoDbServerTime>();
                // isFailure is only ever set to true inside checkMongos, so a failing node in
                // either map marks the whole run failed; both calls fill the same list.
                isFailure = checkMongos(standardAddressMongoMap, serverTimeList, isFailure);
                isFailure = checkMongos(clusterAddressMongoMap, serverTimeList, isFailure);
                // The new collection replaces the old one wholesale, so nodes that have
                // disappeared no longer count.
                MongoDbServerTimeCollection serverTimeColl = new MongoDbServerTimeCollection(serverTimeList);
                setLastServerTimeColl(serverTimeColl);
            }
            return isFailure;
        } catch (RuntimeException e) {
            Tracer.logError(logger, "mongo db server time problem: " + e.getMessage(), e, null, null);
            return true;
        }
    }

    private static boolean computeMember(HashMap<String, Mongo> tmpAddressMongoMap) {
        List<Member> tmpMember = new LinkedList<Member>();
        // A single known node, or no address list yet, clears the member list without reporting a
        // failure.
        if (allStandardMongoAddress == null || (allStandardMongoAddress != null && allStandardMongoAddress.size() < 2)) {
            MemberStore.setMember(null);
            return false;
        }
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

            boolean isFailure = false;
            // The replica set client's current address marks the master: for addresses a:1, b:2,
            // c:3 with connections to a and b and master a, the members are (a,1,sync),
            // (b,2,sync), (c,6,-1) and the result is true.
            String masterKey = getKey(mongoReplSet.getAddress());
            // connected mongos
            for (String nextKey : tmpAddressMongoMap.keySet()) {
                try {
                    Mongo nextMongo = tmpAddressMongoMap.get(nextKey);
                    int syncTime = getSyncTimeInSeconds(nextMongo, context);
                    int state = 2;
                    if (nextKey.equals(masterKey)) {
                        state = 1;
                    }
                    tmpMember.add(new Member(nextKey, state, syncTime));
                } catch (CmisObjectNotFoundException e) {
                    // Rethrown so the whole computation aborts; the outer catch stores an empty
                    // list and execute then returns true.
                    throw e;
                } catch (RuntimeException e) {
                    tmpMember.add(new Member(nextKey, 6, -1));
                    isFailure = true;
                    Tracer.logError(logger, "getMember: " + e.getMessage(), e, null, null);
                }
            }
            // mongos that we do not use
            for (ServerAddress nextAddress : allStandardMongoAddress) {
                String nextKey = getKey(nextAddress);
                if (!tmpAddressMongoMap.containsKey(nextKey)) {
                    tmpMember.add(new Member(nextKey, 6, -1));
                    isFailure = true;
                    Tracer.logError(logger, "getMember: " + nextKey + " not used", null, null, null);
                }
            }
            MemberStore.setMember(tmpMember);
            return isFailure;
        } catch (RuntimeException e) {
            // An empty list, unlike the null set above, marks a computation that failed rather
            // than too few nodes.
            MemberStore.setMember(new LinkedList<Member>());
            throw e;
        }
    }

    private static int getSyncTimeInSeconds(Mongo mongo, EcmContext context) {
        return MongoDbSyncCollectionHelper.getMainServerBlockDateInSeconds(mongo, context);
    }

    private static boolean checkMongos(HashMap<String, Mongo> tmpAddressMongoMap, LinkedList<MongoDbServerTime> serverTimeList, boolean isFailure) {
        for (String nextKey : tmpAddressMongoMap.keySet()) {
            RuntimeException ex = null;
            MongoDbServerTime serverTime = null;
            try {
                Mongo nextMongo = tmpAddressMongoMap.get(nextKey);
                serverTime = checkNextMongo(nextMongo, nextKey);
            } catch (RuntimeException e) {
                ex = e;
                // Every map entry adds exactly one list element, even on failure: start 0,
                // duration -1 and no server date.
                serverTime = new MongoDbServerTime(nextKey, 0, -1, null);
                isFailure = true;
            }
            // A too-large shift is only logged and does not set isFailure; ex stays null when the
            // request itself did not throw.
            if (!serverTime.isRequestOk() || serverTime.isTimeShiftTooLarge()) {
                Tracer.logError(logger, "mongo db server time failure " + serverTime.toString(), ex, null, null);
            }
            serverTimeList.add(serverTime);
        }
        return isFailure;
    }

    private static MongoDbServerTime checkNextMongo(Mongo nextMongo, String nextKey) {
        long startTime = System.currentTimeMillis();
        CommandResult severStatus = MongoDbAdminReader.getSeverStatus(nextMongo);
        // Round trip of the serverStatus call: started at 1000 ms and answered at 1040 ms gives
        // duration 40.
        long duration = System.currentTimeMillis() - startTime;
        Date serverDate = (Date) severStatus.get("localTime");
        MongoDbServerTime serverTime = new MongoDbServerTime(nextKey, startTime, duration, serverDate);
        return serverTime;
    }

    private static void checkAndInit() {
        // Each init catches its own exceptions, so a broken standard connection does not stop the
        // cluster check, and vice versa.
        initStandardMongoDb();
        initClusterMongoDb();
    }

    private static void initClusterMongoDb() {
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            context.setNoResetMasterException(true);
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
            Mongo tmpMongo = null;
            // With no local entry tmpMongo stays null, so a previous cluster client is replaced by
            // null and its connections are closed.
            if (localEntry != null) {
                ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
                tmpMongo = clusterContext.getMongoClientWrapper().getMongoClient();
            }
            if (tmpMongo != clusterMongoReplSet) {
                clear(clusterAddressMongoMap);
                clusterMongoReplSet = tmpMongo;
            }
            // Reaching here with a non-null client means tmpMongo equalled it, so localEntry is
            // non-null.
            if (clusterMongoReplSet != null) {
                String user = localEntry.getMongoLandscapeUser();
                String pwd = localEntry.getMongoLandscapePassword();
                allClusterMongoAddress = MongoDbAdminReader.getFoundAdresses(clusterMongoReplSet);
                createRemoveMongos(allClusterMongoAddress, clusterAddressMongoMap, user, pwd);
            }
        } catch (RuntimeException e) {
            Tracer.logError(logger, "Could not check whether this is a cluster or initiate cluster mongo db connection", e, null, null);
        }
    }

    private static void initStandardMongoDb() {
        try {
            // The metadata client supplies the node list; the per-node connections use the
            // ECM_MONGODB credentials.
            Mongo tmpMongo = EcmConfig.getInstance().getMongoMetaDataSlavesOk();
            if (tmpMongo != mongoReplSet) {
                clear(standardAddressMongoMap);
                mongoReplSet = tmpMongo;
            }
            if (mongoReplSet != null) {
                String user = EcmConfig.getPropertyFromConfig("ECM_MONGODB_USER");
                String pwd = EcmConfig.getPropertyFromConfig("ECM_MONGODB_PWD");
                allStandardMongoAddress = MongoDbAdminReader.getFoundAdresses(mongoReplSet);
                createRemoveMongos(allStandardMongoAddress, standardAddressMongoMap, user, pwd);
            }
        } catch (RuntimeException e) {
            Tracer.logError(logger, "problem with mongo db connection", e, null, null);
        }
    }

    /**
     * Also called with the cluster address list. A node whose connection cannot be opened stays
     * out of the map and is retried on the next run; computeMember reports it as state 6.
     */
    private static void createRemoveMongos(List<ServerAddress> allStandardMongoAddress, HashMap<String, Mongo> mongoMap, String user, String pwd) {
        Set<String> addressKeySet = new HashSet<String>();
        for (ServerAddress nextAddress : allStandardMongoAddress) {
            String nextKey = getKey(nextAddress);
            addressKeySet.add(nextKey);
            if (!mongoMap.containsKey(nextKey)) {
                try {
                    Mongo newMongo = EcmConfig.getMongoObjectForCheckingState(nextAddress, user, pwd, "MongoStateCheckConnection");
                    mongoMap.put(nextKey, newMongo);
                } catch (RuntimeException e) {
                    Tracer.logError(logger, "problem with mongo db address " + nextKey, e, null, null);
                }
            }

        }
        // Iterating a copy allows removal from the map inside the loop without a
        // ConcurrentModificationException.
        Set<String> tmpMongoMapKeySet = new HashSet<String>(mongoMap.keySet());
        for (String nextKey : tmpMongoMapKeySet) {
            if (!addressKeySet.contains(nextKey)) {
                Mongo mongoToRemove = mongoMap.remove(nextKey);
                try {
                    mongoToRemove.close();
                } catch (RuntimeException e) {
                    Tracer.logError(logger, "Mongo connection could not be closed", e, null, null);
                }
            }
        }
    }

    /**
     * Every connection is closed even if another close fails, and the map is emptied in any case.
     */
    private static void clear(HashMap<String, Mongo> mongoMap) {
        for (Mongo nextValue : mongoMap.values()) {
            try {
                nextValue.close();
            } catch (RuntimeException e) {
                Tracer.logError(logger, "Mongo connection could not be closed", e, null, null);
            }
        }
        mongoMap.clear();
    }

    private static String getKey(ServerAddress nextAddress) {
        // For example host db1 and port 27017 give "db1:27017", the key shared by both maps and by
        // Member.
        return nextAddress.getHost() + ":" + nextAddress.getPort();
    }

    public static MongoDbServerTimeCollection getLastServerTimeColl() {
        lock.readLock().lock();
        try {
            return lastServerTimeColl;
        } finally {
            lock.readLock().unlock();
        }
    }

    public static void setLastServerTimeColl(MongoDbServerTimeCollection newLastServerTimeColl) {
        lock.writeLock().lock();
        try {
            lastServerTimeColl = newLastServerTimeColl;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns false when nothing has been published yet or after a reset.
     */
    public static boolean isMongoDbTimeShiftTooLarge() {
        MongoDbServerTimeCollection tmpColl = getLastServerTimeColl();
        if (tmpColl != null) {
            return tmpColl.isTimeShiftTooLarge();
        }
        return false;
    }

    public static long getLastTimeDiffInSeconds() {
        MongoDbServerTimeCollection tmpColl = getLastServerTimeColl();
        // A max difference of -1 means unknown; integer division truncates, so 2500 gives 2.
        if (tmpColl != null && tmpColl.getMaxDiff() != -1) {
            return tmpColl.getMaxDiff() / 1000;
        }
        return -10; // unknown
    }
}
