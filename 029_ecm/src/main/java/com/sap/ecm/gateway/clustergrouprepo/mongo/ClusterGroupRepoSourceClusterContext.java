/*
 * Cluster context type for a transport entry's source cluster, adding no state beyond
 * ClusterGroupRepoContext.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

public class ClusterGroupRepoSourceClusterContext extends ClusterGroupRepoContext {

    public ClusterGroupRepoSourceClusterContext(MongoClientWrapper mongoClient) {
        super(mongoClient);
    }

}
