/*
 * Measures read latency against a MongoDB test collection on a background thread. run rebuilds and
 * indexes the collection through the master connection, fills it with numbered names, then passes
 * the name list to testAccess. testAccess looks up random names through a connection that allows
 * secondaries until the static stop flag is set. Slow lookups are logged with the time split into
 * getting the database, the collection and the find.
 */
package com.sap.ecm.gateway.commands;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

public class PerformanceTester extends Thread {
	private static final String NAME = "name";
	private static Logger logger = Logger.getLogger(PerformanceTester.class);	
	/**
	 * Shared by every instance and guarded by the class lock, so one setStop(true) ends the loops
	 * of all running testers.
	 */
	private static boolean stop = false;	
	private static final String COLL_NAME = "perfTestColl";
	private static final String DB_NAME = "EcmPerfTest";
	private int numOfItems = 0;
	private int sleepTime = 0;
	private int border = 0;
	
	public PerformanceTester(int numOfItems, int sleepTime, int border) {
		super();
		this.numOfItems = numOfItems;
		this.sleepTime = sleepTime;	
		this.border = border;
	}
	
	public void run() {	
		try {
			// Clears any earlier stop request, so a setStop(true) made before this thread starts
			// has no effect.
			setStop(false);			
			
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
			DB dbMaster = mongoMaster.getDB(DB_NAME);
			DBCollection collectionMaster = dbMaster.getCollection(COLL_NAME);
			// Dropping first means each run starts with only this run's names. The collection is
			// fetched again after the drop, before the index is created.
			collectionMaster.drop();
			ArrayList<String> nameList = new ArrayList<String>();
			collectionMaster = dbMaster.getCollection(COLL_NAME);
			BasicDBObject options = new BasicDBObject();
		    options.put("background", true);
		    BasicDBObject indexKeys = new BasicDBObject();
		    indexKeys.put(NAME, 1);
		    collectionMaster.createIndex(indexKeys, options);			

		    // Names run from test_0 to test_{numOfItems-1}; with numOfItems 3 the list holds
		    // test_0, test_1 and test_2, which matches the random indexes drawn later.
		    for (int i=0; i<this.numOfItems; i++){
				String name = new String("test_"+i);
				nameList.add(name);
				DBObject dbo = new BasicDBObject();
			    dbo.put(NAME, name);		    
			    collectionMaster.insert(dbo);
			}
			testAccess(nameList);
		} catch (Exception e) {
			Tracer.logError(logger, "PerformanceTester", e, null, null);
		} 		
	}

	private void testAccess(ArrayList<String> nameList) {
		Mongo mongoWithSecondaries = EcmConfig.getInstance().getMongoMetaDataSlavesOk();
		Random random = new Random();
		int counter = 0;
		while (!isStop()) {
			try {
				// nextInt needs numOfItems above zero. With zero it throws, and the catch below
				// logs the error on every pass.
				int nextInt = random.nextInt(this.numOfItems);
				String nextName = nameList.get(nextInt);
				DBObject query = new BasicDBObject();
				query.put(NAME, nextName);
				long startTimeDB = System.currentTimeMillis();
				DB dbAll = mongoWithSecondaries.getDB(DB_NAME);
				long startTimeColl = System.currentTimeMillis();
				DBCollection collectionAll = dbAll.getCollection(COLL_NAME);
				long startTimeFind = System.currentTimeMillis();
				DBObject findOne = collectionAll.findOne(query);
				long stopTime = System.currentTimeMillis();
				// Example: with border 50, a start at 1000 and a stop at 1060 give 60 ms, so the
				// warning is written.
				if (stopTime - startTimeDB > border) {
					long duration = stopTime - startTimeDB;
					long durationDB = startTimeColl - startTimeDB;
					long durationColl = startTimeFind - startTimeColl;
					long durationFind = stopTime - startTimeFind;
					Tracer.logWarning(logger, "PerformanceTester duration="+duration+" - durationDb="+durationDB+" - durationColl="
							+durationColl+" - durationFind="+durationFind, null);					
				}
				if (findOne == null) {
					Tracer.logWarning(logger, "PerformanceTester: object not found for" +nextName, null);
				}
				counter++;
				// The counter reaches 11 before it is reset, so this heartbeat warning appears
				// once every 11 lookups.
				if (counter> 10) {
					counter = 0;
					Tracer.logWarning(logger, "PerformanceTester is running", null);					
				}
				EcmUtils.sleep(this.sleepTime);
			} catch (Exception e) {
				Tracer.logError(logger, "PerformanceTester", e, null, null);
			} 
		}
	}

	public synchronized static boolean isStop() {
		return stop;
	}

	public synchronized static void setStop(boolean stop) {
		PerformanceTester.stop = stop;
	}	
}
