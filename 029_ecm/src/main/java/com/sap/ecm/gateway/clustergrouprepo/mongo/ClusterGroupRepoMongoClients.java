/*
 * Keeps a process-wide cache of Mongo client wrappers keyed by connection data, so that equal
 * address, user and password settings share one client. Callers obtain a wrapper through
 * initAndGetClusterContext, store it in a context, and later pass that context to
 * getMongoClientWrapper, which rejects it once the cache holds a different wrapper.
 * removeConnection makes that happen by swapping in a fresh wrapper around the same client. The
 * static map is the only shared state, and the methods that change it are synchronized on the
 * class.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class ClusterGroupRepoMongoClients {
	
	/**
	 * Each wrapper is stored under two keys, the raw fast key and the order-independent slow key,
	 * so one wrapper can appear several times as values.
	 */
	private static HashMap<String, MongoClientWrapper> changeTokenMongoClients = new HashMap<String, MongoClientWrapper>();


	/**
	 * Compares wrapper identity, not equality, so a context stays valid only while the cache still
	 * holds the exact object it was built with.
	 */
	static MongoClientWrapper getMongoClientWrapper(ClusterGroupRepoMongoData mongoData, ClusterGroupRepoContext clusterContext)
			throws ClusterGroupRepoInvalidContextException {
		
		MongoClientWrapper mongoClientWrapper = initAndGetClusterContext(mongoData);
		
		if(clusterContext.getMongoClientWrapper() != mongoClientWrapper) {
			throw new ClusterGroupRepoInvalidContextException("outdated cluster context used");
		}

		return mongoClientWrapper;
	}

	public static synchronized void removeConnection(ClusterGroupRepoContext clusterContext) {
		
		// Iterates over a copy of the keys while values are replaced in the map.
		Set<String> keySet = new HashSet<String>(changeTokenMongoClients.keySet());
		
		for (String key : keySet) {
			// Every key pointing at the old wrapper gets a new wrapper around the same
			// MongoClient, so the client stays open while older contexts fail the identity check.
			if(changeTokenMongoClients.get(key) == clusterContext.getMongoClientWrapper()) {
				changeTokenMongoClients.put(key, new MongoClientWrapper(clusterContext
						.getMongoClientWrapper().getMongoClient()));
			}
		}
	}

	/**
	 * Looks up the fast key first, then the slow key, and only then opens a new client; a slow-key
	 * hit also stores the wrapper under the fast key so the next lookup with the same address
	 * order is direct.
	 */
	static synchronized MongoClientWrapper initAndGetClusterContext(ClusterGroupRepoMongoData mongoData) {
				
		String fastKey = getFastKey(mongoData);

		MongoClientWrapper mongoClientWrapper = changeTokenMongoClients.get(fastKey);
		if (mongoClientWrapper != null) {
			return mongoClientWrapper;
		}

		String slowKey = getSlowKey(mongoData);
		
		mongoClientWrapper = changeTokenMongoClients.get(slowKey);
		if (mongoClientWrapper != null) {
			changeTokenMongoClients.put(fastKey, mongoClientWrapper);
			return mongoClientWrapper;
		}

		MongoClient mongoClient = null;

		try {
			// init new client
			mongoClient = getMongoClient(
					mongoData.getMongoLandscapeAddresses(),
					mongoData.getMongoLandscapeUser(),
					mongoData.getMongoLandscapePassword());

			// Forces contact with a server so a failed connection throws here, inside the try,
			// where the client is closed and nothing gets cached.
			mongoClient.getAddress(); // to test the connection
			
			mongoClientWrapper = new MongoClientWrapper(mongoClient);

		} catch (RuntimeException re) {
			if (mongoClient != null) {
				mongoClient.close();
			}
			throw re;
		}

		changeTokenMongoClients.put(fastKey, mongoClientWrapper);
		changeTokenMongoClients.put(slowKey, mongoClientWrapper);
		return mongoClientWrapper;
	}

	/**
	 * Sorts the comma-separated addresses before joining them, so address order does not matter:
	 * "b:1,a:1" with user "u" and password "p" gives "a:1b:1up", the same as for "a:1,b:1".
	 */
	private static String getSlowKey(ClusterGroupRepoMongoData mongoData) {

		String[] mongoAddressArray = mongoData
				.getMongoLandscapeAddresses().split(",");
		List<String> addressList = new LinkedList<String>();
		for (int i = 0; i < mongoAddressArray.length; i++) {
			addressList.add(mongoAddressArray[i]);
		}

		Collections.sort(addressList);
		String slowKeyTmp = "";

		for (String next : addressList) {
			slowKeyTmp += next;
		}

		String slowKey = slowKeyTmp
				+ mongoData.getMongoLandscapeUser()
				+ mongoData.getMongoLandscapePassword();
		return slowKey;
	}

	/**
	 * Plain concatenation, so "b:1,a:1" and "a:1,b:1" give different fast keys that both lead to
	 * one wrapper through the slow key.
	 */
	private static String getFastKey(ClusterGroupRepoMongoData mongoData) {
		
		String fastKey = mongoData
				.getMongoLandscapeAddresses()
				+ mongoData.getMongoLandscapeUser()
				+ mongoData.getMongoLandscapePassword();
		
		return fastKey;
	}
	
	private static MongoClient getMongoClient(String mongoLandscapeAddresses,
			String mongoLandscapeUser, String mongoLandscapePassword) {

		// Null or blank addresses raise an invalid-argument exception before any client is built.
		if (mongoLandscapeAddresses == null
				|| mongoLandscapeAddresses.trim().isEmpty()) {
			throw new CmisInvalidArgumentException(
					"mongoLandscapeAddresses is empty");
		}

		String[] mongoLandscapeAddressesArray = mongoLandscapeAddresses
				.split(",");

		List<ServerAddress> serverAddresses = new ArrayList<ServerAddress>();
		for (int i = 0; i < mongoLandscapeAddressesArray.length; i++) {
			serverAddresses.add(new ServerAddress(
					mongoLandscapeAddressesArray[i]));
		}

		// Acknowledgement from one node, no write timeout, no fsync and no journal wait.
		WriteConcern writeConcern = new WriteConcern(1, 0, false, false);

		MongoClientOptions clientOptions = getMongoClientOptions();

		MongoClient mongoClient;
		// Credentials are sent against the admin database only when both user and password are
		// set; otherwise the client connects without authentication.
		if (mongoLandscapeUser != null && mongoLandscapePassword != null) {
			// authenticate to admin db
			MongoCredential credentials = MongoCredential.createCredential(
					mongoLandscapeUser, "admin",
					mongoLandscapePassword.toCharArray());
			List<MongoCredential> credentialList = new ArrayList<MongoCredential>();
			credentialList.add(credentials);
			mongoClient = new MongoClient(serverAddresses, credentialList,
					clientOptions);
		} else {
			mongoClient = new MongoClient(serverAddresses, clientOptions);
		}

		mongoClient.setWriteConcern(writeConcern);
		mongoClient.setReadPreference(ReadPreference.primary());

		return mongoClient;
	}
	
	private static MongoClientOptions getMongoClientOptions() {

		MongoClientOptions.Builder builder = MongoClientOptions.builder();

		// With 200 connections per host and a multiplier of 5, up to 1000 threads may wait for a
		// free connection.
		builder.connectionsPerHost(200); // default 100
		builder.threadsAllowedToBlockForConnectionMultiplier(5);

		if (EcmConfig.runsInTestMode()) {
			// in unittests we want to leave the TCP stack as soon as possible
			builder.connectTimeout(5000);
			// A 100 ms server selection timeout makes an unreachable server fail at once in test
			// mode.
			builder.serverSelectionTimeout(100);
			builder.socketTimeout(8000);
		} else {
			if (EcmConfig.runsLocal()) {
				// long socketTimeout for debugging with breakpoints
				builder.connectTimeout(5000);
				builder.socketTimeout(60000);
			} else {
				// we cannot be sure how long the connection handshake takes in
				// reality
				builder.connectTimeout(60000);
				builder.socketTimeout(60000);
			}
		}

		// use SSL if configured
		EcmConfig.enableSsl(builder);

		return builder.build();
	}

	/**
	 * Reads address, user and password of the local cluster from configuration; none of the values
	 * is checked here.
	 */
	static ClusterGroupRepoMongoData getLocalMongoData() {
		
		String mongoLandscapeUser = EcmConfig.getPropertyFromConfig("ECM_MONGODB_USER");
		String mongoLandscapePassword = EcmConfig.getPropertyFromConfig("ECM_MONGODB_PWD");
		String mongoLandscapeAddresses = EcmConfig.getPropertyFromConfig("ECM_MONGODB_SERVER");
		
		ClusterGroupRepoMongoData mongoData = new ClusterGroupRepoMongoData(
				mongoLandscapeAddresses, 
				mongoLandscapeUser, 
				mongoLandscapePassword);
		return mongoData;
	}

}
