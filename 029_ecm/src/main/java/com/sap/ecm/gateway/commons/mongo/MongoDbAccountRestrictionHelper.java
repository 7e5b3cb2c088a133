/*
 * Stores a per-account maximum number of repositories in the "AccountRestriction" collection of
 * the system database on the metadata master MongoDB. Each document holds the account under "acc"
 * and the limit under "max". Reads fall back to a default limit when no document exists. upsert
 * reads first to choose between update and insert, and delete removes by account. Every method
 * fetches the collection anew; nothing is cached.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.List;

public class MongoDbAccountRestrictionHelper {
	/**
	 * Limit reported by getAccountRestriction for accounts without a stored document; it is not
	 * written to the database.
	 */
	public final static int DEFAULT_MAX_NUMBER_OF_REPOSITORIES = 100;

	private final static String ACCOUNT = "acc";
	private final static String MAX_NUM = "max";

	/**
	 * Indexes the "acc" field, which is the only field buildAccountQuery filters on.
	 */
	public static void ensuresIndexesForAccountRestrictionCollection(EcmContext context) {
		DBCollection accountRestrictionColl = getSystemDbAccountRestrictionCollection(context);
		MongoDbWriter.ensureIndexForKey(null, null, accountRestrictionColl, ACCOUNT, context);
	}

	/**
	 * Never returns null: a missing document yields a fresh default restriction, while
	 * getStoredAccountRestriction returns null in that case.
	 */
	public static AccountRestriction getAccountRestriction(String account, EcmContext context) {
		AccountRestriction result = getStoredAccountRestriction(account, context);
		if (result == null) {
			result = new AccountRestriction(account, (long) DEFAULT_MAX_NUMBER_OF_REPOSITORIES);
		}
		return result;
	}

	public static AccountRestriction getStoredAccountRestriction(String account, EcmContext context) {
		DBCollection accountRestrictionColl = getSystemDbAccountRestrictionCollection(context);
		DBObject query = buildAccountQuery(account);
		DBObject accountRestrictionDbo = MongoDbReader.findOne(accountRestrictionColl, query, context);
		AccountRestriction result = null;
		if (accountRestrictionDbo != null) {
			result = fromDBObjectToAccountRestriction(accountRestrictionDbo);
		}
		return result;
	}

	/**
	 * Returns an empty list when the reader returns null, so callers can iterate without a null
	 * check.
	 */
	public static List<AccountRestriction> getStoredAccountRestrictions(EcmContext context) {
		List<AccountRestriction> result = new ArrayList<AccountRestriction>();
		DBCollection accountRestrictionColl = getSystemDbAccountRestrictionCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(accountRestrictionColl, context);
		if (dboList != null) {
			for (DBObject dbObject :dboList) {
				AccountRestriction next = fromDBObjectToAccountRestriction(dbObject);
				result.add(next);
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Both branches write the same two-field document built from account and maxNum. The update
	 * replaces the matched document's contents with it, and the insert adds it when the lookup
	 * found none.
	 */
	public static void upsert(String account, long maxNum, EcmContext context) {
		AccountRestriction accountRestriction = new AccountRestriction(account, maxNum);
		DBCollection accountRestrictionColl = getSystemDbAccountRestrictionCollection(context);
		DBObject query = buildAccountQuery(account);
		DBObject lastDbo = MongoDbReader.findOne(accountRestrictionColl, query, context);
		if (lastDbo != null) {
			lastDbo = toDbObject(accountRestriction);
			MongoDbWriter.update(null, null, accountRestrictionColl, null, lastDbo, query, 1, context);
		} else {
			lastDbo = toDbObject(accountRestriction);
			MongoDbWriter.insert(null, null, lastDbo, accountRestrictionColl, context);
		}
	}

	public static void delete(String account, EcmContext context) {
		DBCollection accountRestrictionColl = getSystemDbAccountRestrictionCollection(context);
		DBObject query = buildAccountQuery(account);
		MongoDbWriter.removeOneWithCheck(null, null, accountRestrictionColl, query, context);
	}

	private static DBObject buildAccountQuery(String account) {
		DBObject query = new BasicDBObject();
		query.put(ACCOUNT, account);
		return query;
	}

	private static DBObject toDbObject(AccountRestriction entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(ACCOUNT, entry.getAccount());
		// Stored explicitly as Long so that the cast in fromDBObjectToAccountRestriction holds
		// when the document is read back.
		result.put(MAX_NUM, Long.valueOf(entry.getMaxNumberOfRepositories()));
		return result;
	}

	private static AccountRestriction fromDBObjectToAccountRestriction(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		String account = (String)dbo.get(ACCOUNT);
		// A "max" value stored with another numeric type, such as Integer, makes this cast throw
		// ClassCastException.
		Long maxNum = (Long)dbo.get(MAX_NUM);
		AccountRestriction result = new AccountRestriction(account, maxNum);
		return result;
	}

	private static DBCollection getSystemDbAccountRestrictionCollection(EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		return MongoDbReader.getCollection(db, "AccountRestriction", null,
				context);
	}
}
