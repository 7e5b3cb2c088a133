/*
 * Immutable holder for the comma-separated Mongo addresses, user and password that the client
 * cache turns into keys and connections.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

public class ClusterGroupRepoMongoData {

	private String mongoLandscapeAddresses = null;
	private String mongoLandscapeUser = null;
	private String mongoLandscapePassword = null;

	public ClusterGroupRepoMongoData(String mongoLandscapeAddresses, String mongoLandscapeUser,
			String mongoLandscapePassword) {
		this.mongoLandscapeAddresses = mongoLandscapeAddresses;
		this.mongoLandscapeUser = mongoLandscapeUser;
		this.mongoLandscapePassword = mongoLandscapePassword;
	}

	/**
	 * Expected as comma-separated host entries, each handed to the ServerAddress constructor.
	 */
	public String getMongoLandscapeAddresses() {
		return mongoLandscapeAddresses;
	}

	public String getMongoLandscapeUser() {
		return mongoLandscapeUser;
	}

	public String getMongoLandscapePassword() {
		return mongoLandscapePassword;
	}

}
