/*
 * Picks which Mongo client serves reads: the slave-reading one while the majority's latest server
 * time is under 10 seconds old, otherwise the primary-preferred one. That time is refreshed from
 * MongoDbWriteAnalyzer at most once per 7 seconds and cached in a static map shared by all
 * threads. Each choice is counted and the totals are logged at most every five minutes; a
 * selection taking over 500 ms logs a warning.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class MongoSlaveSelector {
	private static Logger logger = Logger.getLogger(MongoSlaveSelector.class);

	private static final  long MAX_DELAY = 10000; // never read if slave is more then 10 sec. behind

	/**
	 * Holds only the LAST_CHECK and LAST_TIME_OF_LATEST_SERVER entries.
	 */
	private static ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

	private static final String LAST_TIME_OF_LATEST_SERVER = "lastTimeOfLatestServer";
	private static final String LAST_CHECK = "lastCheck";

	private static final Object syncCounterObject = new Object();
	private static long counterSlaves = 0;
	private static long counterMaster = 0;

	private static final Object syncLogObject = new Object();
	private static long lastLogTime = 0;
	
	public static Mongo getMongoObject(Mongo readFromSlaves, Mongo primaryPreferred) {
	
		long currentTimeMillis = System.currentTimeMillis();

		Long lastCheck = (Long) map.get(LAST_CHECK);
		// The unlocked check lets most calls skip the lock; the second check inside it lets only
		// one thread refresh per 7-second window, and LAST_CHECK is stored before the slow lookup
		// so threads that reach the lock later skip the refresh.
		if (lastCheck == null || (currentTimeMillis - lastCheck) > 7000) {
			synchronized (map) {
				lastCheck = (Long) map.get(LAST_CHECK);
				if (lastCheck == null || (currentTimeMillis - lastCheck) > 7000) {
					map.put(LAST_CHECK, currentTimeMillis);
					EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
					
					BasicDBList member = MongoDbWriteAnalyzer.getMember();

					Long timeOfLatestServer = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();

					if (timeOfLatestServer != null) {
						map.put(LAST_TIME_OF_LATEST_SERVER, timeOfLatestServer);
					} else {
						// Removing the time when none is known forces primaryPreferred reads until
						// a later refresh finds one.
						map.remove(LAST_TIME_OF_LATEST_SERVER);
					}
				}
			}
		}
		
		long stopTime = System.currentTimeMillis();
		long duration = stopTime - currentTimeMillis;
		if (duration > 500) {
			logWarningForDuration(duration);
		}

		Long lastTimeOfLatestServer = (Long) map.get(LAST_TIME_OF_LATEST_SERVER);
		currentTimeMillis = System.currentTimeMillis();
		// For example, a latest server time 3000 ms old selects readFromSlaves, while 12000 ms
		// exceeds MAX_DELAY and selects primaryPreferred.
		if (lastTimeOfLatestServer != null && (currentTimeMillis - lastTimeOfLatestServer) < MAX_DELAY) {
			updateAndLogStatus(readFromSlaves, null);
			return readFromSlaves;
		} else {
			updateAndLogStatus(null, primaryPreferred);
			return primaryPreferred;
		}
	}

	private static void logWarningForDuration(long duration) {
		Tracer.logWarning(logger, "MongoSlaveSelector slow: " + duration, null);
	}

	/**
	 * Callers pass exactly one non-null client; a non-null readFromSlaves counts as a slave read,
	 * anything else as a master read.
	 */
	private static void updateAndLogStatus(Mongo readFromSlaves, Mongo primaryPreferred) {
		
		synchronized (syncCounterObject) {
			if (readFromSlaves != null) {
				counterSlaves++;
			} else {
				counterMaster++;
			}
		}
		
		long currentTime = System.currentTimeMillis();

		// 1000 * 60 * 5 is 300000 ms, five minutes; the unlocked check avoids locking on most
		// calls, and the repeat inside the lock keeps racing threads from logging twice.
		if (currentTime - lastLogTime > (1000 * 60 * 5)) {
			synchronized (syncLogObject) {
				// check again on right place
				if (currentTime - lastLogTime > (1000 * 60 * 5)) {
					log();
					lastLogTime = currentTime;
				}
			}
		}
	}

	private static void log() {
		String message = "MongoSlaveSelector: readFromSlave: " + counterSlaves + " - readFromMaster: " + counterMaster;
		Tracer.logWarning(logger, message, null);
	}
}
