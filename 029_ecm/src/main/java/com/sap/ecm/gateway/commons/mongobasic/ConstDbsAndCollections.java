package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.gridfs.GridFS;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.Landscape;
import com.sap.ecm.server.internal.impl.LandscapeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Defines all names for databases and collections.
 * 
 */
public class ConstDbsAndCollections {
    private static Logger logger = Logger.getLogger(ConstDbsAndCollections.class);

    /**
     * PREFIX.
     */
    public static final String DBC_PREFIX = "dbc_";
    
    /**
     * PREFIX - Everything else.
     */
    public static final String DB_PREFIX = "db_";
    
    /**
     * PREFIX - Mixed model for DB with many tenants.
     */
    private static final String MIXED_PREFIX = "mixed_";
    
    /**
     * SUFFIX.
     */
    public static final String ECM = "ecm";
    public static final String ECM_UNDERSCORE = "ecm_";

    /*
     * Cloud Foundry specific.
     */
    private static String getCloudFoundrySingeMetaDataDbName() {
        if (LandscapeHelper.getInstance().getLandscape() != Landscape.TOMCAT_CLOUD_FOUNDRY) {
            return null;
        }
        // Use one name for all types of nodes, because only one DB instance for all tenants is available. 
        String mongoDbName = EcmConfig.getPropertyFromConfig("ECM_MONGODB_DBNAME");
        return mongoDbName;
    }
    
    /**
     * True only on the Cloud Foundry landscape with ECM_MONGODB_DBNAME configured.
     */
    public static boolean isCloudFoundryRuntime() {
        if (getCloudFoundrySingeMetaDataDbName() != null) {
            return true;
        }
        return false;
    }
    
    public static String getAuthenticationDbName() {
        if (isCloudFoundryRuntime()) {
            return getCloudFoundrySingeMetaDataDbName();
        }
        return "admin";
    }

    /**
     * Returns null outside Cloud Foundry, so callers must handle null rather than an empty list.
     */
    public static List<String> getDatabaseNamesForSingleDb() {
        if (isCloudFoundryRuntime()) {
            ArrayList<String> result = new ArrayList<String>();
            result.add(getCloudFoundrySingeMetaDataDbName());
            return result;
        }
        return null;
    }
    
    /**
     * Outside Cloud Foundry, counter 3 gives "mixed_3"; on Cloud Foundry the counter is ignored
     * and every tenant shares one database.
     */
    public static String getMixedDbName(int counter) {
        if (isCloudFoundryRuntime()) {
            // Only one mongo db is available for all tenants.
            return getMixedDbPrefix();
        }
        return getMixedDbPrefix() + counter;
    }
    
    /**
     * Get the DB prefix for the mixed model, where many tenants are in one database.
     * MIXED_PREFIX is returned outside CF, on CF it returns the CF DB name. 
     */
    public static String getMixedDbPrefix() {
        String result = getMixedDbPrefixPrivate();
        return result;
    }
    
    private static String getMixedDbPrefixPrivate() {
        if (isCloudFoundryRuntime()) {
            // Only one mongo db is available for all tenants.
            return getCloudFoundrySingeMetaDataDbName();               
        }
        return MIXED_PREFIX;
    }
    
    /*
     * Database collections used for tenant repositories
     */
    public static final String COL_NAME_TYPES = "types";
    public static final String COL_NAME_DOCS = "docs";
    public static final String COL_NAME_VERSIONS = "versions";
    public static final String COL_NAME_REP_INFO = "repInfo";

    // collections for housekeeping program
    public static final String COL_NAME_DELETE = "Delete";
    public static final String COL_NAME_STATISTIC = "Statistic";
    public static final String COL_NAME_STAT_SUM = "StatSum";
    public static final String COL_NAME_CHANGE_LOG = "ChangeLog";
    public static final String COL_NAME_DEINDEX = "Deindex";
    public static final String COL_NAME_TENANT_REPO_CONFIG = "TenantRepoConfig";
    public static final String COL_NAME_MODIFICATIONS = "modifications";

    /**
     * Collections created per tenant repository, including housekeeping ones.
     */
    public static final List<String> TENANT_REPO_COLL_NAMES = Arrays.asList(COL_NAME_DOCS, COL_NAME_REP_INFO,
            COL_NAME_TYPES, COL_NAME_VERSIONS,
            // houseKeeping:
            COL_NAME_DELETE, COL_NAME_STATISTIC, COL_NAME_STAT_SUM, COL_NAME_CHANGE_LOG, COL_NAME_DEINDEX, COL_NAME_TENANT_REPO_CONFIG,
            COL_NAME_MODIFICATIONS
            );

    public static final String COL_NAME_CONTENT = "docContent";
    
    /*
     * SystemDB database collections
     */
    private static final String SYSTEM_DB = "SystemDB";

    // Repository SystemDB - All tenant repositories on the server with status
    public static final String REPOSITORIES = "Repositories";
    // Collection stored in SystemDB for the tenant database
    public static final String TENANTS = "Tenants";
    // used for locking when accessing the Repositories Collection
    public static final String SYNC = "Sync";
    // internal helper collection, used to find out if someone else made some changes.
    public static final String LAST_WRITE_MARKER = "LastWriteMarker";

    // Configuration Collection: Used to configure system specific properties
    // Export
    public static final String EXTERNAL_CONFIG = "externalConfig";
    // Internal
    public static final String INTERNAL_CONFIG = "internalConfig";

    // List with repositories pending for deletion
    public static final String DELETED_REPOS = "deletedRepos";
    // List with stacks for upgrade
    public static final String UPGRADE = "upgrade";
    // List for repository Statistics
    public static final String STAT_CACHE = "StatCache";
    // Repository Type Information: contains for each repos the ids of the types
    public static final String REPOSITORY_TYPES = "repTypes";
    // Repository sync
    public static final String REPOSITORY_SYNC = "RepositorySync";
    // Transport history - for each repository all transfers which happened
    public static final String TRANSPORT_HISTORY = "TransportHistory";
    // Contains account restrictions for single tenants and for all tenants.
    public static final String ACCOUNT_RESTRICTION = "AccountRestriction";
    // Contains a counter for created mixed dbs.
    public static final String MIXED_DBS_COLL_COUNTER = "MixedDbsOverview";

    public static final String TASK_BLOCKS = "taskBlocks";

    public static final String SIMPLE_DR_ACCOUNT_CONFIG = "simpleDrAccountConfig";
    public static final String SIMPLE_DR_TENANT_REPO_JOBS = "simpleDrTenantRepoJobs";
    public static final String SIMPLE_DR_TOKEN = "simpleDrToken";
    public static final String SIMPLE_DR_TRUSTED_SOURCE = "simpleDrTrustedSource";
    public static final String SIMPLE_DR_NOT_REPLICATED = "simpleDrNotReplicated";
    public static final String MULTI_DC_INFO = "multiDcInfo";
    public static final String MULTI_DC_TEN_REPO = "multiDcTenRepo";
    public static final String MULTI_DC_UNFINISHED = "multiDcUnfinished";

    public static final String TRANSFER_TRUSTED_SOURCES = "transferTrustedSources";
    public static final String TRANSFER_REQUESTS = "transferRequests";
    public static final String TRANSFER_JOBS = "transferJobs";
    public static final String TRANSFER_TOKENS = "transferTokens";
    

    /**
     * On Cloud Foundry the system database coincides with the single metadata database, so
     * database name alone cannot identify system collections there.
     */
    public static String getSystemDbName() {
        if (isCloudFoundryRuntime()) {
            return getCloudFoundrySingeMetaDataDbName();
        }
        return SYSTEM_DB;
    }

    /**
     * Used only on Cloud Foundry to recognize system collections by name; add new system
     * collections here or they will not be detected.
     */
    private static final List<String> SYSTEM_DB_COLL_NAMES= Arrays.asList(REPOSITORIES,
            TENANTS,
            SYNC,
            LAST_WRITE_MARKER,
            EXTERNAL_CONFIG,
            INTERNAL_CONFIG,
            DELETED_REPOS,
            UPGRADE,
            STAT_CACHE,
            REPOSITORY_TYPES,
            REPOSITORY_SYNC,
            TRANSPORT_HISTORY,
            ACCOUNT_RESTRICTION,
            MIXED_DBS_COLL_COUNTER,
            TASK_BLOCKS,
            SIMPLE_DR_ACCOUNT_CONFIG,
            SIMPLE_DR_TENANT_REPO_JOBS,
            SIMPLE_DR_TOKEN,
            SIMPLE_DR_TRUSTED_SOURCE,
            SIMPLE_DR_NOT_REPLICATED,
            MULTI_DC_INFO,
            MULTI_DC_TEN_REPO,
            MULTI_DC_UNFINISHED,
            TRANSFER_TRUSTED_SOURCES,
            TRANSFER_REQUESTS,
            TRANSFER_JOBS,
            TRANSFER_TOKENS
    );
    
    /**
     * Outside Cloud Foundry any collection in the system database counts, whether or not it is
     * listed.
     */
    public static boolean isSystemDbCollection(DBCollection coll) {
        if (isCloudFoundryRuntime()) {
            return SYSTEM_DB_COLL_NAMES.contains(coll.getName()); 
        } else {
            return coll.getDB().getName().equals(getSystemDbName());
        }
    }
    
    /**
     * Compares the database name only; on Cloud Foundry this matches any GridFS in the shared
     * database.
     */
    public static boolean isGridFsInSystemDb(GridFS gridFs) {
        return gridFs.getDB().getName().equals(getSystemDbName());
    }
    
    /**
     * Returns nothing; throws when the database does not fit the naming rules.
     */
    public static void isValidCollectionName(DB db, String collName, String uuidForColl, EcmContext ecmContext) {
        if (db == null) {
            throw Tracer.createCmisRuntimeException("db is null", null, ecmContext, null, logger);
        }
        if (collName == null) {
            throw Tracer.createCmisRuntimeException("collName is null", null, ecmContext, null, logger);
        }
        // Without a collection UUID the database must be a "db_" database, a content database, or
        // the system database.
        if (uuidForColl == null) {
            if (db.getName().startsWith(DB_PREFIX) == false
             && EcmUtils.isContentDbName(db.getName()) == false
             && db.getName().equals(getSystemDbName()) == false)
            {
                throw Tracer.createCmisRuntimeException("db name is invalid: " + db.getName(), null, ecmContext, null, logger);
            }
        } else {
            // With a collection UUID the database must be a mixed database; on Cloud Foundry the
            // prefix is the single database name.
            if (db.getName().startsWith(getMixedDbPrefix()) == false) {
                throw Tracer.createCmisRuntimeException("db name is invalid: " + db.getName(), null, ecmContext, null, logger);
            }
        }
    }
}
