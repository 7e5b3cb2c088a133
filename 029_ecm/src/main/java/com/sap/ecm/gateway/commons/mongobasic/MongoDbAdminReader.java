/*
 * Reads administrative facts about the MongoDB deployment by running commands against the admin
 * database: server version and status, replica set status and configuration, and database users.
 * Many calls use the static slave-ok metadata client from EcmConfig together with an admin context
 * from EcmConfigForMongoDbMaster. The status of every configured server is read through temporary
 * clients that are closed afterwards. On Cloud Foundry, getServerVersion returns a fixed sentence
 * instead of querying, and getMemberObjectsForCf reads MemberStore rather than the server.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.ReplicaSetStatus;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoDbAdminReader {

	public static final String MEMBERS = "members";
	private static Logger logger = Logger.getLogger(MongoDbAdminReader.class);
	private static final String SERVER_STATUS = "serverStatus";
	public static final String ADMIN_DB = "admin";
	private static final String REPL_SET_GET_STATUS = "replSetGetStatus";
	private static final String REPL_SET_GET_CONFIG = "replSetGetConfig";

	/**
	 * Gets the version of the MongoDB server
	 * 
	 * @param context
	 * @return
	 */
	public static String getServerVersion(EcmContext context) {
		// Checked before any database access, so on Cloud Foundry no admin command is sent and the
		// caller gets a sentence in place of a version string.
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			// admin db not usable in cloud foundry env
			return "could not be determined in the cloud foundry environment due to missing privileges";
		}
		DB db = MongoDbReader.getDb(EcmConfig.getMongoMetaDataSlavesOkStatic(), ADMIN_DB, context);
		CommandResult result = MongoDbReader.readCommand(db, SERVER_STATUS);
		String serverVersion = result.getString("version");
		return serverVersion;
	}

	/**
	 * Gets the replication set name
	 * 
	 * @param context
	 * @return
	 */
	public static String getReplicationSetName(EcmContext context) {
		ReplicaSetStatus replicaStatus = EcmConfig.getMongoMetaDataSlavesOkStatic().getReplicaSetStatus();

		// Falls back to the literal text "null" when there is no replica set status or name, so
		// the result is never a null reference.
		String replSetName = "null";
		if (replicaStatus != null && replicaStatus.getName() != null) {
			replSetName = replicaStatus.getName();
		}
		return replSetName;
	}

	public static List<ServerAddress> getInitialisationAdresses() {
		return EcmConfig.getMongoMetaDataSlavesOkStatic().getAllAddress();
	}

	public static List<ServerAddress> getInitialisationAdressesMaster(boolean longRequest, EcmContext context) {
		return EcmConfigForMongoDbMaster.getMongoMasterOnly(longRequest, context).getAllAddress();
	}

	/**
	 * A null argument selects the static slave-ok metadata client. The driver's server address
	 * list is the set of servers the client has found, as opposed to the seed addresses that
	 * getAllAddress returns.
	 */
	public static List<ServerAddress> getFoundAdresses(Mongo mongo) {
		if (mongo == null) {
			mongo = EcmConfig.getMongoMetaDataSlavesOkStatic();
		}
		return mongo.getServerAddressList();
	}

	public static ServerAddress getMasterAddress(Mongo mongo) {
		return mongo.getAddress();
	}

	public static ServerAddress getMasterAddressFromSlaveOk() {
		Mongo mongo = EcmConfig.getMongoMetaDataSlavesOkStatic();
		ServerAddress result = MongoDbAdminReader.getMasterAddress(mongo);
		return result;
	}

	/**
	 * Gets the replication set members
	 * 
	 * @return
	 */
	public static BasicDBList getMember() {
		CommandResult replStatus = getMemberCommandResult();
		// Takes the "members" field from the live replSetGetStatus reply, whereas
		// getReplicationSetMember reads the configured members from replSetGetConfig.
		BasicDBList member = (BasicDBList) replStatus.get(MEMBERS);
		return member;
	}

	private static CommandResult getMemberCommandResult() {
		// On Cloud Foundry this only logs an error; the command is still sent afterwards.
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			// admin db not usable in cloud foundry env
			Tracer.logError(logger, "getMember not allowed in cloud foundry env", null, null, null);
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		Mongo mongo = EcmConfig.getMongoMetaDataSlavesOkStatic();
		DB db = MongoDbReader.getDb(mongo, ADMIN_DB, context);
		CommandResult replStatus = MongoDbReader.readCommand(db, REPL_SET_GET_STATUS);
		return replStatus;
	}

	/**
	 * Gets the replication set members
	 * 
	 * @return
	 */
	public static List<Member> getMemberObjectsForCf() {
		// Returns whatever list was last stored in MemberStore without querying the server, so it
		// stays empty until MemberStore.setMember is called.
		List<Member> member = MemberStore.getMember();
		return member;
	}

	/**
	 * Gets the replication set members
	 * 
	 * @return
	 */
	public static BasicDBList getReplicationSetMember() {
		Mongo mongo = EcmConfig.getMongoMetaDataSlavesOkStatic();
		return getReplicationSetMember(mongo);
	}

	/**
	 * Gets the replication set configuration
	 * 
	 * @param mongo
	 * @return
	 */
	public static BasicDBObject getReplicationSetConfig(Mongo mongo) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		DB db = MongoDbReader.getDb(mongo, ADMIN_DB, context);
		DBObject cmd = new BasicDBObject();
		cmd.put(REPL_SET_GET_CONFIG, 1);
		CommandResult commandResult = null;
		try {
			commandResult = MongoDbReader.readCommand(db, cmd);
		} catch (MongoCommandException e) {
			// Only a reply whose errmsg is exactly "not running with --replSet", as from a
			// standalone server, becomes a null result. Any other command failure, or a reply
			// without a string errmsg, is rethrown unchanged.
			BsonDocument response = e.getResponse();
			if (response != null) {
				BsonValue bsonValue = response.get("errmsg");
				if (bsonValue != null && (bsonValue) instanceof BsonString) {
					if ("not running with --replSet".equals(((BsonString) (bsonValue)).getValue())) {
						return null;
					}
				}
			}
			throw e;
		}
		// The "config" document holds the replica set settings, including the "members" list that
		// getReplicationSetMember reads.
		BasicDBObject config = (BasicDBObject) commandResult.get("config");
		return config;
	}

	/**
	 * Gets the replication set members
	 * 
	 * @param mongo
	 * @return
	 */
	public static BasicDBList getReplicationSetMember(Mongo mongo) {
		BasicDBList configMember = null;
		BasicDBObject replicationSetConfig = getReplicationSetConfig(mongo);
		// A null config from a standalone server passes through as a null member list rather than
		// as an exception.
		if (replicationSetConfig != null) {
			configMember = (BasicDBList) replicationSetConfig.get(MEMBERS);
		}
		return configMember;
	}

	/**
	 * Gets the server status values
	 * 
	 * @param mongo
	 * @return
	 */
	public static CommandResult getSeverStatus(Mongo mongo) {
		if (mongo == null) {
			mongo = EcmConfig.getMongoMetaDataSlavesOkStatic();
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		DB db = MongoDbReader.getDb(mongo, ADMIN_DB, context);
		DBObject cmd = new BasicDBObject();
		cmd.put(SERVER_STATUS, 1);
		// exclude some data for faster processing
		cmd.put("asserts", 0);
		cmd.put("backgroundFlushing", 0);
		cmd.put("connections", 0);
		cmd.put("cursors", 0);
		cmd.put("dur", 0);
		cmd.put("metrics", 0);
		cmd.put("extra_info", 0);
		cmd.put("globalLock", 0);
		cmd.put("locks", 0);
		cmd.put("network", 0);
		cmd.put("opcounters", 0);
		cmd.put("opcountersRepl", 0);
		cmd.put("storageEngine", 0);
		return MongoDbReader.readCommand(db, cmd);
	}

	/**
	 * Opens one client per server string in the configuration, and the caller owns and must close
	 * the returned clients. If creating any client throws, the clients made so far are closed
	 * before the exception is passed on. An empty configuration gives an empty list.
	 */
	public static List<MongoClient> getConfiguredMongoClients() {
		List<MongoClient> mongoClients = new LinkedList<MongoClient>();
		try {
			String[] initialisationAddresses = EcmConfig.getMongoDbServersFromConfig();
			for (int i = 0; i < initialisationAddresses.length; i++) {
				MongoClient mongoClient = EcmConfig.getMongoObjectForCheckingState(new ServerAddress(initialisationAddresses[i]), "temporary mongo client");
				mongoClients.add(mongoClient);
			}
			return mongoClients;
		} catch (RuntimeException e) {
			for (MongoClient mongoClient : mongoClients) {
				mongoClient.close();
			}
			throw e;
		}
	}

	public static List<BasicDBObject> getReplStatusOfAllConfiguredMongos() {
		List<BasicDBObject> result = new LinkedList<BasicDBObject>();
		List<CommandResult> serverStatusList = getServerStatusOfAllConfiguredMongos();
		for (CommandResult commandResult : serverStatusList) {
			// Gives one entry per configured server, in configuration order; an entry is null when
			// that server's status has no "repl" section.
			BasicDBObject next = (BasicDBObject) commandResult.get("repl");
			result.add(next);
		}
		return result;
	}

	public static List<CommandResult> getServerStatusOfAllConfiguredMongos() {
		List<MongoClient> mongoClients = getConfiguredMongoClients();
		try {
			List<CommandResult> result = new LinkedList<CommandResult>();
			for (MongoClient mongoClient : mongoClients) {
				CommandResult severStatus = getSeverStatus(mongoClient);
				result.add(severStatus);
			}
			return result;
		} finally {
			// Runs even when a status read throws, so every temporary client is closed. The first
			// failure also ends the loop, and later servers are not queried.
			for (MongoClient mongoClient : mongoClients) {
				mongoClient.close();
			}
		}
	}

	/**
	 * Uses the master-only metadata client, lists users with usersInfo and keeps only each "user"
	 * name; the set drops repeated names.
	 */
	static HashSet<String> getMongoUser(EcmContext context) {
		Mongo mongo = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

		DB db = MongoDbReader.getDb(mongo, ADMIN_DB, context);

		BasicDBObject getUserCommand = new BasicDBObject("usersInfo", 1);
		CommandResult getUserResult = MongoDbReader.readCommand(db, getUserCommand);
		BasicDBList users = (BasicDBList) getUserResult.get("users");
		HashSet<String> userSet = new HashSet<String>();
		for (Object nextUser : users) {
			String username = (String) ((BasicDBObject) nextUser).get("user");
			userSet.add(username);
		}
		return userSet;
	}

}
