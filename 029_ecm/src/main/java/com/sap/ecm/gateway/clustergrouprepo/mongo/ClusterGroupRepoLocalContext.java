package com.sap.ecm.gateway.clustergrouprepo.mongo;

/**
 * This context can be used to work with all collections of the local Cluster 
 */
public class ClusterGroupRepoLocalContext extends ClusterGroupRepoContext {
	
	private ClusterGroupRepoMongoData localMongoData = null;
	
	/**
	 * Carries the local connection data together with the wrapper so callers can reach local
	 * collections.
	 */
	public ClusterGroupRepoLocalContext(MongoClientWrapper mongoClientWrapper, ClusterGroupRepoMongoData localMongoData) {
		super(mongoClientWrapper);
		this.localMongoData = localMongoData;
	}

	public ClusterGroupRepoMongoData getLocalMongoData() {
		return localMongoData;
	}

}
