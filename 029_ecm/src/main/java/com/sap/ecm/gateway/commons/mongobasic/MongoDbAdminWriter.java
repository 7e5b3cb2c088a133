/*
 * Performs administrative writes on MongoDB during a disaster recovery takeover. The takeover
 * entry point opens the configured clients, requires at least three, and uses the first one to
 * force a new replica set configuration. That configuration keeps only the configured hosts. The
 * user removal step drops the source database user once the configured target user is confirmed to
 * exist. Both operations send their commands to the admin database and signal problems with
 * CmisRuntimeException.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class MongoDbAdminWriter {

	private static Logger logger = Logger.getLogger(MongoDbAdminWriter.class);

	/**
	 * Only the first client sends the reconfiguration, but the finally block closes every client
	 * obtained, even when the size check throws.
	 */
	public static void reconfigureMongoDbForTakeover() {
		List<MongoClient> mongoClients = MongoDbAdminReader.getConfiguredMongoClients();
		try {
			if (mongoClients.size() < 3) {
				throw new CmisRuntimeException("take over: not enough configured mongo dbs running");
			}
			MongoClient mongo = mongoClients.get(0);
			reconfigureForTakeover(mongo);
		} finally {
			for (MongoClient mongoClient : mongoClients) {
				mongoClient.close();
			}
		}
	}

	/**
	 * Reconfigures the Mongo DB replication set to contain only the
	 * configured hosts, each of them visible and voting.
	 */
	private static void reconfigureForTakeover(MongoClient mongo) {
		Set<String> normalizedHosts = EcmConfig.getNormalizedHosts();
		BasicDBList replicationSetMember = MongoDbAdminReader.getReplicationSetMember(mongo);
		// Members whose normalized host is not configured are removed through the iterator, so the
		// fetched list itself becomes the new member set.
		Iterator<Object> iterator = replicationSetMember.iterator();
		while (iterator.hasNext()) {
			BasicDBObject object = (BasicDBObject) iterator.next();
			String normalizedHost = MongoDbUtils.normalizeMongoAddress((String) object.get("host"));
			if (!normalizedHosts.contains(normalizedHost)) {
				iterator.remove();
			} else {
				// Kept members are made visible, with priority 1 and one vote each.
				object.put("hidden", false);
				object.put("priority", 1);
				object.put("votes", 1);
			}
		}
		// The check runs after filtering, so five members of which only two are configured leave
		// two, and the method aborts before any command is sent.
		if (replicationSetMember.size() < 3) {
			throw new CmisRuntimeException("size of new replication set is too small: " + replicationSetMember);
		}
		BasicDBObject replicationSetConfig = MongoDbAdminReader.getReplicationSetConfig(mongo);

		DBObject cmd = new BasicDBObject();
		// The current config document is reused, with only its members replaced.
		replicationSetConfig.put("members", replicationSetMember);
		cmd.put("replSetReconfig", replicationSetConfig);
		cmd.put("force", true);

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// The context is flagged as a takeover before the admin database lookup and the command
		// both use it.
		context.getAdditionalContextInfo().setDisasterRecoveryTakeover(true);

		DB db = MongoDbReader.getDb(mongo, "admin", context);
		MongoDbWriter.writeCommand(db, cmd, context);

	}

	/**
	 * Does nothing for a blank source user, for one equal to the configured target user, or for
	 * one that is not present. Otherwise the target user must exist, and the source user is
	 * dropped through the metadata master. The user list is then reread to confirm the drop.
	 */
	public static void removeMongoUser(String sourceMongoUser, EcmContext context) {
		if (sourceMongoUser == null || sourceMongoUser.trim().isEmpty()) {
			return;
		}
		String user = EcmConfig.getPropertyFromConfig("ECM_MONGODB_USER");
		if (user.equals(sourceMongoUser)) {
			return;
		}
		HashSet<String> userSet = MongoDbAdminReader.getMongoUser(context);
		if (!userSet.contains(user)) {
			throw new CmisRuntimeException("takeover: target mongo db user not existing: " + user);
		}
		if (userSet.contains(sourceMongoUser)) {
			Mongo mongo = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
			DB db = MongoDbReader.getDb(mongo, "admin", context);
			BasicDBObject dropUserCommand = new BasicDBObject("dropUser", sourceMongoUser);
			MongoDbWriter.writeCommand(db, dropUserCommand, context);
			userSet = MongoDbAdminReader.getMongoUser(context);
			if (userSet.contains(sourceMongoUser)) {
				throw new CmisRuntimeException("takeover: deletion of source user failed " + user);
			}
		}
	}

}
