/*
 * Loads one repository's configuration from the source cluster named by a transport entry. It
 * reads the Repositories collection of the system database and, when the repository keeps its
 * tenants separate, the matching documents of the Tenants collection as well. Both reads share one
 * source cluster context, which is set up before the first query. The method returns null when no
 * repository document matches; otherwise it returns the converted entry, with its tenant list
 * attached when tenants are separate.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoSourceClusterContext;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.MongoDbRepositoryConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class ClusterGroupRepoRemoteRepositoryConfigHelper
{
    //-------------------------------------------------------------------------

    public static RepositoryConfigEntryMongo getRepositoryConfigEntryByRepositoryId(ClusterGroupRepoTransportEntryHelper.ClusterGroupRepoTransportEntry transportEntry, String repositoryId)
    {
        //--------------
        // Repositories:
        BasicDBObject queryRepo = MongoDbRepositoryConfigHelper.queryForRepositoryId(repositoryId);
        // The context is obtained once and then passed to both the repository read and the tenant
        // read.
        ClusterGroupRepoSourceClusterContext clusterContext = ClusterGroupRepoMongoDb.initAndGetSourceClusterContext(transportEntry);
        DBObject dbo = ClusterGroupRepoMongoDb.findOne(transportEntry.getSourceMongoData(), ConstDbsAndCollections.getSystemDbName(), "Repositories", queryRepo, clusterContext);
        // No matching repository ends the method with null before any tenant lookup, so callers
        // must handle a null result.
        if (dbo == null) return null;
        RepositoryConfigEntryMongo repConfigEntry = MongoDbRepositoryConfigHelper.fromDBObjectToRepositoryConfigEntry(dbo);

        if (repConfigEntry.isTenantsSeparated())
        {
            //---------
            // Tenants:
            BasicDBObject queryTenants = MongoDbRepositoryConfigHelper.queryForTenants(repConfigEntry);
            List<DBObject> tenantDboList = ClusterGroupRepoMongoDb.find(transportEntry.getSourceMongoData(), ConstDbsAndCollections.getSystemDbName(),
                    "Tenants", queryTenants, null, clusterContext);
            // If no tenant documents match, an empty list is still set on the entry rather than
            // leaving the tenant infos unset.
            List<TenantInfo> tenantInfos = new ArrayList<TenantInfo>();
            for (DBObject tenantDbo: tenantDboList)
            {
                // Each tenant is converted with the repositoryId that was passed in, not with an
                // id read from the tenant document.
                TenantInfoMongo tenantInfo = MongoDbRepositoryConfigHelper.fromDBObjectToTenantInfo(repositoryId, tenantDbo);
                tenantInfos.add(tenantInfo);
            }
            repConfigEntry.setTenantInfos(tenantInfos);
            return repConfigEntry;
        }
        else
            return repConfigEntry;

    }
    //-------------------------------------------------------------------------
}
