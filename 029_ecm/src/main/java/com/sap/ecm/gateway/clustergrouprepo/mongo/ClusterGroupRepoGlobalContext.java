package com.sap.ecm.gateway.clustergrouprepo.mongo;

/**
 * This context cannot be used to access local cluster changetoken collections as it would mix up change tokens
 * from different clusters / cluster groups. However, it can be used to control cluster group specific repositories
 * which are not dependent on change token. 
 */
public class ClusterGroupRepoGlobalContext extends ClusterGroupRepoContext {
	
	/**
	 * Holds only the wrapper; no local cluster data is attached, unlike the local context.
	 */
	public ClusterGroupRepoGlobalContext(MongoClientWrapper mongoClientWrapper) {
		super(mongoClientWrapper); 
	}

}
