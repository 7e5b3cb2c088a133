/*
 * Refreshes HANA "search from here" for tenant repositories that use HANA full text search, on the
 * main server only and only while HANA is configured, the hierarchical view workaround is active
 * and full text search is enabled. runOnce calls refresh, which starts a full pass over all config
 * entries through refreshAll when more than ten minutes have passed since the last one; on runs in
 * between it retries only the repositories that failed before through refreshErrors. Both paths
 * end in refreshTenantRepo, which adds failed DAOs to errorRepos, the state shared between runs
 * together with lastRefreshAll. The static MainServerSynchronizer must be set through the
 * one-argument constructor before runOnce is called.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.hana.Workarounds;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * this synchronizer refreshes "search from here" for repositories with HANA full text indexing
 * 
 */
public class HanaSearchFromHereSynchronizer extends Synchronizer {


    private static Logger logger = Logger.getLogger(HanaSearchFromHereSynchronizer.class);

    /**
     * this time [in milliseconds] controls, when a full refresh of "search from here" of all tables is triggered
     */
    private long lastRefreshAll = 0;
    
    /**
     * repos that had errors during the last refresh
     */
    private ArrayList<RepositoryDao> errorRepos = new ArrayList<>();
    
    /**
     * Static, so it is shared by all instances and set by the last one-argument constructor call.
     */
    private static MainServerSynchronizer mainServerSynchonizer;

    public HanaSearchFromHereSynchronizer() {
        super("HanaSearchFromHereSynchronizer");
    }

    public HanaSearchFromHereSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("HanaSearchFromHereSynchronizer");
        HanaSearchFromHereSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    /**
     * Passes runLoop a one-minute sleep duration and asks it to sleep before the first run.
     */
    @Override
    public void run() {
        String method = "HanaSearchFromHereSynchronizer.run()";
        long sleepDuration = Const.MINUTE; // in milli seconds
        boolean sleepBeforeFirstRun = true;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    /**
     * Always returns -1; a RuntimeException is counted as a failure and rethrown.
     */
    @Override
    public long runOnce() {
        try {
            // start stat measurement
            setStartTime();
            boolean success = true;
            if (PersistenceUtils.isHanaConfigured() && Workarounds.useHierarchicalView() && mainServerSynchonizer.isMainServer()
                    && PersistenceUtils.isFullTextSearchEnabled()) {
                success = refresh();
            }
            adaptStatData(!success);
            return -1;
        } catch (RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
    }

    /**
     * With lastRefreshAll starting at 0, the first run always does a full refresh. errorRepos is
     * emptied first so refreshTenantRepo can collect this pass's failures.
     */
    private boolean refresh() {
        boolean success = true;
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - lastRefreshAll > 600000) {
            // Refresh all search from here supported tables of all tenants every 10 minutes
            errorRepos = new ArrayList<>();
            success = refreshAll();
            // Set to the time taken before the pass, so the next full refresh is due ten minutes
            // after this one started.
            lastRefreshAll = currentTimeMillis;
        } else {
            // refresh repos with errors:
            if(!errorRepos.isEmpty()) {
                // The list is swapped out before retrying because refreshTenantRepo adds failures
                // to errorRepos; iterating and adding to the same ArrayList would fail, and repos
                // that fail again are kept for the next run.
                ArrayList<RepositoryDao> errorReposFromBefore = errorRepos;
                errorRepos = new ArrayList<>();
                success = refreshErrors(errorReposFromBefore);
            }
            
        }
        return success;
    }

    

    /**
     * Uses the repository id and context stored in each DAO; one failure does not stop the others.
     */
    private boolean refreshErrors(ArrayList<RepositoryDao> errorReposFromBefore) {
        boolean success = true;
        Iterator<RepositoryDao> it = errorReposFromBefore.iterator();
        while (it.hasNext()) {
            RepositoryDao repositoryDao = it.next();
            try {
                boolean tmpSuccess = refreshTenantRepo(repositoryDao.getRepositoryId(), repositoryDao.getContext());
                if(!tmpSuccess) {
                    success = false;
                }
            } catch (RuntimeException e) {
                AbstractTracer.logError(logger, "HanaSearchFromHereSynchronizer.refreshErrors", e,
                        repositoryDao.getRepositoryId(), repositoryDao.getContext());
               success = false;
            }
        }
        return success;
    }

    /**
     * Returns false if any tenant repository failed, but goes on with the rest; tenants not using
     * HANA full text search are skipped and count as success.
     */
    private boolean refreshAll() {
        boolean success = true;
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getSystemDao().getAllConfigEntriesByFullText(context);
        for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {
            String repositoryId = repositoryConfigEntry.getRepositoryId();
            List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
            if (tenantInfos == null) {
                continue;
            }
            for (TenantInfo tenantInfo : tenantInfos) {
                // Stays null if creating the context throws, and is logged as null then.
                EcmContext tenantContext = null;
                try {
                    tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
                    Long fullTextIndexedStartTime = ((TenantInfoMongo) tenantInfo).getFullTextIndexed();
                    Set<String> fullTextOptions = ((TenantInfoMongo) tenantInfo).getFullTextOptions();

                    if (!PersistenceUtils.isHanaFullTextSearch(fullTextIndexedStartTime, fullTextOptions)) {
                        // this is the case for all non HANA full text and even for the case nothing has been
                        // configured, therefore no
                        // exception:
                        continue;
                    }
                    boolean tmpSuccess = refreshTenantRepo(repositoryId, tenantContext);
                    if(!tmpSuccess) {
                        success = false;
                    }
                } catch (RuntimeException e) {
                    AbstractTracer.logError(logger, "HanaSearchFromHereSynchronizer.refreshAll", e, repositoryId, tenantContext);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Returns true when the tenant repository is disabled by configuration, and false without
     * queueing a retry when the repository info does not show HANA full text search. A failed
     * refresh or a RuntimeException adds the DAO to errorRepos, the latter only if the DAO was
     * created.
     */
    private boolean refreshTenantRepo(String repositoryId, EcmContext tenantContext) {
        RepositoryDao repDao = null;
        try {
            repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
            RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
            
            // extra check if document search from here sync for this repo in the context should be ignored
            Set<String> disabledTenantRepos = EcmConfig.getGeneralSystemInfoFromCache().getGeneralStrings("disableSearchFromHereSync:");
            // Disable keys are "<repository id>_<tenant>" or "<repository id>_*"; e.g. repository
            // R1 for tenant t2 is skipped by "R1_t2" or "R1_*".
            String tenantRepo = repInfo.getId() + "_" + tenantContext.getTenant();
            String allTenantsForRepo = repInfo.getId() + "_" + "*";
            if(disabledTenantRepos != null && (disabledTenantRepos.contains(tenantRepo) || disabledTenantRepos.contains(allTenantsForRepo))) {
                // docSearch from here sync for this repo in the context shall be disabled
                return true;
            }

            if (!PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
                String message = "full text flag in rep info differs from tenant info";
                AbstractTracer.logError(logger, message, null, repositoryId, tenantContext);
                return false;
            }

            boolean success = HanaPersistenceWrapper.refreshSearchFromHere(repDao);
            if (!success) {
                errorRepos.add(repDao);
            } 
            return success;
        } catch (RuntimeException e) {
            AbstractTracer.logError(logger, "HanaSearchFromHereSynchronizer.refreshTenantRepo", e,
                    repositoryId, tenantContext);
            if(repDao != null) {
                errorRepos.add(repDao);
            }
            return false;
        }
    }

    /**
     * Returns false for the base class's logRun hook.
     */
    protected boolean logRun() {
        return false;
    }

}
