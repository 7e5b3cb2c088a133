package com.sap.ecm.gateway.clustergrouprepo.mongo;

/**
 * a ClusterGroupRepo context holds the mongo client wrapper of a cluster connection
 */
public class ClusterGroupRepoContext {
	
	private MongoClientWrapper mongoClientWrapper = null;
	
	/**
	 * The wrapper passed here is later checked by identity against the cached one.
	 */
	public ClusterGroupRepoContext(MongoClientWrapper mongoClientWrapper) {
		this.mongoClientWrapper = mongoClientWrapper; 
	}

	public MongoClientWrapper getMongoClientWrapper() {
		return mongoClientWrapper;
	}

}
