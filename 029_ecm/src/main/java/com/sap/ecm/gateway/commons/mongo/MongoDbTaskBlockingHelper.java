/*
 * Persists task blocks in the shared "taskBlocks" collection of the system database on the
 * master-only metadata connection, so they are not tied to a tenant. Each block has five fields
 * and is identified by namespace and task, which ensuresIndexes makes unique. Insert, update and
 * remove pass writeToMajority as true. Update and remove use the whole old block as their query,
 * so they match only while the stored document still has every one of its five fields unchanged.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MongoDbTaskBlockingHelper {

	private static final String NAMESPACE = "namespace";
	private static final String TASK = "task";
	private static final String OWNER = "owner";
	private static final String LAST_BLOCK_TIME = "lastBlockTime";
	private static final String SERVER_IDENTIFIER = "serverIdentifier";

	/**
	 * The unique (namespace, task) index allows at most one block per task, and a second insert
	 * for the same pair is rejected by the database. The lastBlockTime index serves the range
	 * query in getLongTimedOutBlocks.
	 */
	public static void ensuresIndexes(EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		List<String> keys = new ArrayList<String>();
		keys.add(NAMESPACE);
		keys.add(TASK);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, collection, keys, context);
		
		keys = new ArrayList<String>();
		keys.add(LAST_BLOCK_TIME);
		MongoDbWriter.ensureIndexForKeys(null, null, collection, keys, context);
		
	}
	
	/**
	 * Null arguments are rejected before any database access. If no block exists the result is
	 * null, because fromDbObject maps a null document to null.
	 */
	public static TaskBlock readBlock(TaskBlockNamespace namespace, String task, EcmContext context) {

		if (namespace == null) {
			throw new CmisInvalidArgumentException("No namespace given");
		}
		if (task == null) {
			throw new CmisInvalidArgumentException("No task given");
		}
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = createQueryByNamespaceAndTask(namespace, task);
		DBObject dbo = MongoDbReader.findOne(collection, query, context);
		return fromDbObject(dbo);
	}

	/**
	 * Because of the unique index, if two callers insert the same namespace and task, only one
	 * insert is stored.
	 */
	public static void insertBlock(TaskBlock block, EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject dbo = toDbObject(block);
		boolean writeToMajority = true;
		MongoDbWriter.insert(null, null, dbo, collection, writeToMajority, context);		
	}

	/**
	 * The query is the full old block, so the update applies only if no field changed since
	 * oldBlock was read. The string joining both blocks is passed to the writer as the identifier
	 * argument.
	 */
	public static void updateBlock(TaskBlock oldBlock, TaskBlock newBlock, EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = toDbObject(oldBlock);
		DBObject dbo = toDbObject(newBlock);
		String exeptionId = new StringBuilder(oldBlock.toString())
			.append(" to ")
			.append(newBlock.toString()).toString();
		boolean writeToMajority = true;
		MongoDbWriter.update(null, null, collection, exeptionId,
				dbo, query, 1, writeToMajority, context);
	}

	/**
	 * The match is on all five fields of the given block, not just namespace and task.
	 */
	public static void removeBlock(TaskBlock block, EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = toDbObject(block);
		boolean writeToMajority = true;
		MongoDbWriter.removeOneWithCheck(null, null, collection, query, writeToMajority, context);		
	}

	/**
	 * An empty query matches every document in the collection.
	 */
	public static void removeAllBlocksForTest(EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = new BasicDBObject();
		MongoDbWriter.removeAll(null, null, collection, query, context);		
	}

	/**
	 * A null namespace leaves the query empty and returns every block.
	 */
	public static List<TaskBlock> getBlocks(TaskBlockNamespace namespace,
			EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = createQueryByOptionalNamespace(namespace);
		List<DBObject> dboList = MongoDbReader.findDboList(collection, query, context);
		return fromDbObjectList(dboList);
	}

	public static List<TaskBlock> getLongTimedOutBlocks(EcmContext context) {
		DBCollection collection = getSystemDbTaskBlocksCollection(context);
		DBObject query = new BasicDBObject();
		// The cutoff is one day, 86,400,000 ms, before TaskBlock.getOutdateTime(). If that returns
		// T, blocks with lastBlockTime below T - 86,400,000 are returned.
		long outdateTime = TaskBlock.getOutdateTime() - 1000 * 60 * 60 * 24;
		query.put(LAST_BLOCK_TIME, new BasicDBObject("$lt", outdateTime));
		List<DBObject> dboList = MongoDbReader.findDboList(collection, query, context);
		return fromDbObjectList(dboList);
	}
	
	private static DBObject createQueryByOptionalNamespace(
			TaskBlockNamespace namespace) {
		BasicDBObject result = new BasicDBObject();
		if (namespace != null) {
			result.put(NAMESPACE, namespace.name());
		}
		return result;
	}

	private static DBObject createQueryByNamespaceAndTask(
			TaskBlockNamespace namespace, String task) {
		BasicDBObject result = new BasicDBObject();
		result.put(NAMESPACE, namespace.name());
		result.put(TASK, task);
		return result;
	}

	/**
	 * The namespace is stored via getNamespaceString while queries use namespace.name() and
	 * reading uses valueOf, so these must give the same text for lookups and round-trips to work.
	 */
	private static DBObject toDbObject(TaskBlock block) {
		BasicDBObject result = new BasicDBObject();
		result.put(NAMESPACE, block.getNamespaceString());
		result.put(TASK, block.getTask());
		result.put(OWNER, block.getOwner());
		result.put(LAST_BLOCK_TIME, block.getLastBlockTime());
		result.put(SERVER_IDENTIFIER, block.getServerIdentifier());
		return result;
	}

	private static List<TaskBlock> fromDbObjectList(List<DBObject> dboList) {
		List<TaskBlock> blocks = new LinkedList<TaskBlock>();
		for (DBObject dbo: dboList) {
			blocks.add(fromDbObject(dbo));
		}
		return blocks;
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException for an unknown namespace name and
	 * NullPointerException when it is missing. A missing lastBlockTime also throws
	 * NullPointerException on unboxing.
	 */
	private static TaskBlock fromDbObject(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		
		String namespaceString = (String)dbo.get(NAMESPACE);
		TaskBlockNamespace namespace = TaskBlockNamespace.valueOf(namespaceString);
		String task = (String)dbo.get(TASK);
		String owner = (String)dbo.get(OWNER);
		long lastBlockTime = ((Long)dbo.get(LAST_BLOCK_TIME)).longValue();
		String serverIdentifier = (String)dbo.get(SERVER_IDENTIFIER);
		
		return TaskBlock.createBlock(namespace, task, owner, lastBlockTime, serverIdentifier);
	}

	/**
	 * The collection name is fixed, and the writer calls in this class pass null for repository
	 * and collection id.
	 */
	private static DBCollection getSystemDbTaskBlocksCollection(
			EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		return MongoDbReader.getCollection(db, "taskBlocks", null, context);

	}

}
