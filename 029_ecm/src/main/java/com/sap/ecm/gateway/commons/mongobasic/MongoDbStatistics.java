/*
 * Counts MongoDB operations in time windows of at least one minute, in process-wide static state
 * kept separately for reads and writes. Each startRead or startWrite call adds one to the open
 * window of its kind. Once that window is older than REPORTING_INTERVAL it is closed and moved to
 * a list trimmed to MAX_NUM_OF_ENTRIES. getReadInfos and getWriteInfos return the closed windows
 * plus a copy of the open one ended at the call time, and getInfos renders them as text. Each kind
 * is guarded by synchronizing on its own list.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.ReadPreference;
import com.mongodb.gridfs.GridFS;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MongoDbStatistics {
	private final static int MAX_NUM_OF_ENTRIES = 100;
	private final static long REPORTING_INTERVAL = 60 * 1000L;


	/**
	 * Holds the counts for one window. startTime is set at construction, and stopTime stays 0
	 * until isClose finds the window expired or getClosedCopy sets it. Writes, and reads with a
	 * master or primary-preferred preference, count toward counterMaster; all other reads count
	 * toward counterSlave.
	 */
	public static class Info {
		private long startTime = 0;
		private long stopTime = 0;
		private long counterMaster = 0;
		private long counterSlave = 0;

		public Info() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Has a side effect: once more than a minute has passed since startTime, it records the
		 * current time as stopTime. A window ends only when an operation arrives, so after an idle
		 * period one window can span far longer than a minute.
		 */
		public boolean isClose() {
			long currentTime = System.currentTimeMillis();
			if (currentTime - startTime > REPORTING_INTERVAL) {
				stopTime = currentTime;
				return true;
			} else {
				return false;
			}
		}

		public void addRead(ReadPreference readPreference) {
			if (readPreference.equals(EcmConfig.getReadPreferenceMaster()) ||
					(readPreference.equals(EcmConfig.getReadPreferencePrimaryPreferred()))) {
				counterMaster++;
			} else {
				counterSlave++;
			}
		}

		public void addWrite() {
			counterMaster++;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getStopTime() {
			return stopTime;
		}

		public long getCounterMaster() {
			return counterMaster;
		}

		public long getCounterSlave() {
			return counterSlave;
		}

		public String toReadableString() {
			StringBuffer message = new StringBuffer();
			message.append("Start: " + new Date(startTime));
			message.append(" - End: " + new Date(stopTime));
			message.append(" - Master: " + counterMaster);
			message.append(" - Slave: " + counterSlave);
			// Example: a 120000 ms window with 30 master and 10 slave operations gives 2.0 minutes
			// and 20.0 ops/min. A zero-length window counts as 1 ms, which avoids dividing by zero
			// but gives very large rates.
			double duration = stopTime - startTime;
			if (duration == 0) {
				duration = 1;
			}
			duration = duration / (60 * 1000);
			message.append(" - Duration (min): " + duration);

			double numOfOps = counterMaster + counterSlave;
			double opsPerMin = numOfOps / duration;
			message.append(" - Ops/min: " + opsPerMin);
			return message.toString();
		}

		/**
		 * Returns a separate Info, so later counts on this window do not change it; the start time
		 * set by its constructor is overwritten with this window's start.
		 */
		public Info getClosedCopy(long currentTimeMillis) {
			Info info = new Info();
			info.counterMaster = this.counterMaster;
			info.counterSlave = this.counterSlave;
			info.startTime = this.startTime;
			info.stopTime = currentTimeMillis;
			return info;
		}
	}

	private static LinkedList<Info> readInfos = new LinkedList<Info>();
	private static Info lastRead = new Info();
	private static LinkedList<Info> writeInfos = new LinkedList<Info>();
	private static Info lastWrite = new Info();
	private static Logger logger = Logger.getLogger(MongoDbStatistics.class);

	public static void startRead(GridFS gridFs) {
		if (gridFs != null) {
			startRead(gridFs.getDB().getMongo());
		}
	}

	public static void startRead(DBCollection coll) {
		if (coll != null) {
			startRead(coll.getDB().getMongo());
		}
	}

	public static void startRead(DB db) {
		if (db != null) {
			startRead(db.getMongo());
		}
	}

	/**
	 * Any exception while reading the client's preference is logged and swallowed, so recording
	 * statistics does not stop the read.
	 */
	public static void startRead(Mongo mongo) {
		try {
			ReadPreference readPreference = mongo.getReadPreference();
			startRead(readPreference);
		} catch (Exception e) {
			AbstractTracer.logError(logger, null, e, null, null);
			// return execution despite of exception
		}
	}

	/**
	 * The operation is counted before the age check, so the call that closes a window is included
	 * in it. Closed windows are appended one at a time and the oldest is dropped once there are
	 * more than 100, so at most 100 are kept.
	 */
	private static void startRead(ReadPreference readPreference) {
		synchronized (readInfos) {
			lastRead.addRead(readPreference);
			if (lastRead.isClose()) {
				readInfos.addLast(lastRead);
				lastRead = new Info();
			}
			if (readInfos.size() > MAX_NUM_OF_ENTRIES) {
				readInfos.removeFirst();
			}
		}
	}

	public static LinkedList<Info> getReadInfos() {
		LinkedList<Info> result = new LinkedList<Info>();
		long currentTimeMillis = System.currentTimeMillis();
		synchronized (readInfos) {
			// Hands out a copy of the open window rather than the window itself, so further reads
			// keep counting into the original.
			Info closedCopy = lastRead.getClosedCopy(currentTimeMillis);
			result.addAll(readInfos);
			result.add(closedCopy);
		}
		return result;
	}

	/**
	 * The write overloads only check their argument for null and then count one write; they do not
	 * record which client or collection it was.
	 */
	public static void startWrite(GridFS gridFs) {
		if (gridFs != null) {
			startWrite();
		}
	}

	public static void startWrite(DBCollection coll) {
		if (coll != null) {
			startWrite();
		}
	}

	public static void startWrite(Mongo mongoMaster) {
		if (mongoMaster != null) {
			startWrite();
		}
	}

	private static void startWrite() {
		try {
			synchronized (writeInfos) {
				lastWrite.addWrite();
				if (lastWrite.isClose()) {
					writeInfos.addLast(lastWrite);
					lastWrite = new Info();
				}
				if (writeInfos.size() > MAX_NUM_OF_ENTRIES) {
					writeInfos.removeFirst();
				}
			}
		} catch (Exception e) {
			AbstractTracer.logError(logger, null, e, null, null);
			// return execution despite of exception
		}
	}

	public static LinkedList<Info> getWriteInfos() {
		LinkedList<Info> result = new LinkedList<Info>();
		long currentTimeMillis = System.currentTimeMillis();
		synchronized (writeInfos) {
			Info closedCopy = lastWrite.getClosedCopy(currentTimeMillis);
			result.addAll(writeInfos);
			result.add(closedCopy);
		}
		return result;
	}

	/**
	 * Produces one line per window, with the oldest closed window first and the open window last.
	 */
	public static List<String> getInfos(boolean isReadInfos) {
		ArrayList<String> results = new ArrayList<String>();
		LinkedList<Info> infos = null;
		if (isReadInfos) {
			infos = getReadInfos();
		} else {
			infos = getWriteInfos();
		}
		for (Info info : infos) {
			results.add(info.toReadableString());
		}
		return results;
	}

}
