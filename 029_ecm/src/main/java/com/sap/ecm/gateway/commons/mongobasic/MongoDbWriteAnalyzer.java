/*
 * Throttles or refuses MongoDB write operations according to how far the replica-set members lag
 * behind the primary. Each write first passes through an optional per-repository delay. It then
 * goes through a shared analyzer instance. That instance re-examines the member set at most once
 * per check interval, or on every call after a fatal result. The analysis stores a sleep time and
 * a check-all flag in dataMap, and every writer then sleeps for that time or fails on the
 * interrupt marker. The same lag arithmetic, in majority mode, gives the time up to which most
 * members have replicated.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.commons.exceptions.ReplicationException;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class MongoDbWriteAnalyzer {

	/**
	 * Sentinel stored as the sleep time; when present, writes throw a ReplicationException instead
	 * of sleeping.
	 */
	public static final int INTERRUPT = -1111111;
	
	private static Logger logger = Logger.getLogger(MongoDbWriteAnalyzer.class);

	protected static final Integer CHECK_TIME_INTERVAL_MILLISECONDS = 10000;

	private static MongoDbWriteAnalyzer metaDataAnalyzer = new MongoDbWriteAnalyzer();

	/**
	 * Points to the same instance as metaDataAnalyzer, so metadata and content writes share one
	 * sleep state and one check timer.
	 */
	private static MongoDbWriteAnalyzer contentAnalyzer = metaDataAnalyzer;

	/**
	 * When set, it replaces the member list read from the database in getMember.
	 */
	protected static BasicDBList testMember = null;

	protected volatile long lastCheckTime = 0;

	protected final Object timeSyncObject = new Object();
	protected final Object analyzeSyncObject = new Object();

	/**
	 * Holds the current sleep time (Integer, milliseconds or INTERRUPT) and the check-all flag; it
	 * is written by the analysis and read by every writer.
	 */
	protected ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<String, Object>();

	protected static final String SLEEP_TIME = "sleepTime";
	protected static final String CHECK_ALL = "checkAll";

	public static void startMetaDataWriteOperation(String repositoryId, EcmContext context) {
		sleepForRepo(repositoryId, context);
		metaDataAnalyzer.startWriteOperation(context);
	}

	public static void startContentWriteOperation(String repositoryId, EcmContext context) {
		sleepForRepo(repositoryId, context);
		contentAnalyzer.startWriteOperation(context);
	}

	/**
	 * Admin contexts and null arguments skip this. For the others, a configured per-repository
	 * delay applies, and mass operations add a second configured delay on top. A non-numeric value
	 * makes parseLong throw.
	 */
	private static void sleepForRepo(String repositoryId, EcmContext context) {
		if (repositoryId != null && context != null && !context.isAdminContext()) {
			String value = EcmConfig.getFirstGeneralString("wa_delayedRepo_" + repositoryId + ":");
			if (value != null) {
				EcmUtils.sleep(Long.parseLong(value));
			}
			if(context.isMassOperation()) {
				value = EcmConfig.getFirstGeneralString("wa_massOpDelayedRepo_" + repositoryId + ":");
				if (value != null) {
					EcmUtils.sleep(Long.parseLong(value));
				}
			}
		}
	}

	protected MongoDbWriteAnalyzer() {
		dataMap.put(SLEEP_TIME, new Integer(0));
		dataMap.put(CHECK_ALL, Boolean.FALSE);
	}

	/**
	 * The analysis runs only for the caller that wins checkTime. Every caller still sleeps with
	 * whatever value the last analysis left.
	 */
	protected void startWriteOperation(EcmContext context) {
		boolean check = checkTime();
		if (check) {
			checkSlavesNew();
		}
		sleepNew();
	}

	private void sleepNew() {
		Integer sleepTime = (Integer) dataMap.get(SLEEP_TIME);
		if (sleepTime == INTERRUPT) {
			throw new ReplicationException("write interrupted by write analyzer");
		}
		if (sleepTime > 0) {
			EcmUtils.sleep(sleepTime);
		}
	}

	/**
	 * Returns true on every call while the check-all flag is set. Otherwise the interval is
	 * re-tested under timeSyncObject, so that among threads racing past the expiry only the first
	 * one updates lastCheckTime and runs the analysis. With the default 10000 ms and lastCheckTime
	 * starting at 0, the first call always checks.
	 */
	protected boolean checkTime() {
		boolean check = (Boolean) dataMap.get(CHECK_ALL);
		if (check) {
			return true;
		}
		long currentTime = System.currentTimeMillis();
		long tmpCheckTimeInterval = getCheckTimeInterval();
		if (currentTime - lastCheckTime > tmpCheckTimeInterval) {
			synchronized (timeSyncObject) {
				check = currentTime - lastCheckTime > tmpCheckTimeInterval;
				if (check) {
					lastCheckTime = currentTime;
				}
			}
		} else {
			check = false;
		}
		return check;
	}

	protected void checkSlavesNew() {
		synchronized (analyzeSyncObject) {
			analyzeMemberSetNew();
		}
	}

	private void analyzeMemberSetNew() {
		boolean inMajority = false;
		List<Member> notHiddenMemberObjects = getMemberObjects(true);
		if (!isValidNotHiddenMemberSet(notHiddenMemberObjects)) {
			Tracer.logError(logger,
					"analyzeMemberSetNew - too few member were found - " + notHiddenMemberObjects, null, null, null);
			return;
		}
		// Reached in local runs, where the validity check accepts a null or empty list.
		if (notHiddenMemberObjects == null || notHiddenMemberObjects.size() == 0) {
			return;
		}
		Holder<Integer> masterTimeInSecondsHolder = new Holder<Integer>();
		Holder<Boolean> someSecondaryInvalidOrDelayed = new Holder<Boolean>(false);
		List<EcmPair<Integer, Integer>> stateLagPair = new LinkedList<EcmPair<Integer, Integer>>();
		Long timeOfLatestServerMillis = getTimeOfLatestServer(notHiddenMemberObjects, masterTimeInSecondsHolder,
				getMinDelay(), someSecondaryInvalidOrDelayed, stateLagPair, inMajority);
		if (EcmConfig.containsGeneralString("wa_logLags:enabled")) {
			logLag(stateLagPair);
		}
		if (timeOfLatestServerMillis == null) {
			dataMap.put(CHECK_ALL, Boolean.TRUE);
			dataMap.put(SLEEP_TIME, INTERRUPT);
		} else {
			long masterTimeInSeconds = masterTimeInSecondsHolder.getValue();
			// Master optime is in seconds and the majority time in milliseconds. For example, a
			// master at 1000 s and a latest time of 980000 ms give 20000 ms of lag.
			long delayInMillis = masterTimeInSeconds * 1000 - timeOfLatestServerMillis;
			if (delayInMillis >= getMaxDelay()) {
				dataMap.put(CHECK_ALL, Boolean.TRUE);
				dataMap.put(SLEEP_TIME, INTERRUPT);
			} else if (delayInMillis > getMinDelay()) {
				dataMap.put(CHECK_ALL, Boolean.FALSE);
				// Slope is per mille of the lag. With the default slope 10 and const 0, a 20000 ms
				// lag gives 20000 * 10 / 1000 = 200 ms of sleep.
				int sleepInMillis = (int) (delayInMillis * getSlope() / 1000 + getConst());
				int oldSleep = (Integer) dataMap.get(SLEEP_TIME);
				// In this band the sleep only grows, or replaces an earlier interrupt. It drops to
				// zero only once the lag falls to the minimum delay or below.
				if (oldSleep == INTERRUPT || oldSleep < sleepInMillis) {
					dataMap.put(SLEEP_TIME, sleepInMillis);
				}
			} else {
				dataMap.put(CHECK_ALL, Boolean.FALSE);
				dataMap.put(SLEEP_TIME, new Integer(0));
			}
		}

		Integer tmpSleepTime = (Integer) dataMap.get(SLEEP_TIME);
		if (tmpSleepTime == INTERRUPT) {
			AbstractTracer.logWarning(logger, "Sleep time set to interrupt write operation", null);
		} else {
			// set to basic delay
			int basicSleepTime = getBasicDelay();
			// The basic delay can only raise the sleep, and only when some secondary was missing
			// or lagging beyond the minimum delay.
			if (EcmConfig.containsNotGeneralString("wa_noBasicDelay:enabled") && someSecondaryInvalidOrDelayed.getValue() && basicSleepTime > tmpSleepTime) {
				dataMap.put(SLEEP_TIME, new Integer(basicSleepTime));
				tmpSleepTime = basicSleepTime;
			}
			if (tmpSleepTime > 0) {
				AbstractTracer.logWarning(logger, "Sleep time set to: " + tmpSleepTime, null);
			}
		}
	}

	/**
	 * Outside local runs, fewer than two visible members is invalid. On Cloud Foundry this applies
	 * only when more than one initialisation address is configured.
	 */
	private static boolean isValidNotHiddenMemberSet(List<Member> notHiddenMemberObjects) {
		if (!EcmConfig.runsLocal()) {
			if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
				List<ServerAddress> initialisationAdresses = MongoDbAdminReader.getInitialisationAdresses();
				if (initialisationAdresses != null && initialisationAdresses.size() > 1
						&& (notHiddenMemberObjects == null || notHiddenMemberObjects.size() < 2)) {
					return false;
				}
			} else if (notHiddenMemberObjects == null || notHiddenMemberObjects.size() < 2) {
				return false;
			}
		}
		return true;
	}

	private void logLag(List<EcmPair<Integer, Integer>> stateLagPair) {
		StringBuffer buffer = new StringBuffer("timestamp: " + System.currentTimeMillis() + " - ");
		for (EcmPair<Integer, Integer> ecmPair : stateLagPair) {
			buffer.append("state/lag: " + ecmPair.getFirst() + "/" + ecmPair.getSecond() + " - ");
		}
		Tracer.logWarning(logger, "Write Analyzer: " + buffer.toString(), null);
	}

	private long getConst() {
		String value = EcmConfig.getFirstGeneralString("wa_const:");
		if (value == null) {
			return 0;
		}
		return Long.parseLong(value);
	}

	// measured in per mille of the delay
	private long getSlope() {
		String value = EcmConfig.getFirstGeneralString("wa_slope:");
		if (value == null) {
			return 10;
		}
		return Long.parseLong(value);
	}

	/**
	 * Minimum sleep time applied when a secondary is invalid or delayed.
	 */
	public int getBasicDelay() {
		String value = EcmConfig.getFirstGeneralString("wa_basicDelay:");
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value);
	}

	protected long getCheckTimeInterval() {
		String value = EcmConfig.getFirstGeneralString("wa_checkTime:");
		if (value == null) {
			return CHECK_TIME_INTERVAL_MILLISECONDS;
		}
		return Long.parseLong(value);
	}

	/**
	 * Below this value no sleep is done.
	 */
	private long getMinDelay() {
		String value = EcmConfig.getFirstGeneralString("wa_minDelay:");
		if (value == null) {
			return 10000;
		}
		return Long.parseLong(value);
	}

	private long getMaxDelay() {
		String value = EcmConfig.getFirstGeneralString("wa_maxDelay:");
		if (value == null) {
			return 300000;
		}
		return Long.parseLong(value);
	}

	/**
	 * Returns the optime of the last member in state 1, or -1 if no member has that state.
	 */
	private static int getMasterTime(List<Member> memberObjects) {
		int masterSeconds = -1;
		for (int i = 0; i < memberObjects.size(); i++) {
			Member nextMember = memberObjects.get(i);
			int state = nextMember.getState();
			if (state == 1) {
				masterSeconds = nextMember.getOptimeSeconds();
			}
		}
		return masterSeconds;
	}

	static BasicDBList getMember() {
		if (testMember != null) {
			return testMember;
		}
		BasicDBList member = MongoDbAdminReader.getMember();
		return member;
	}

	/**
	 * On Cloud Foundry outside test mode, members come from a separate reader and removeHidden is
	 * not applied.
	 */
	public static List<Member> getMemberObjects(boolean removeHidden) {
		if (ConstDbsAndCollections.isCloudFoundryRuntime() && !EcmConfig.runsInTestMode()) {
			return MongoDbAdminReader.getMemberObjectsForCf();
		} else {
			BasicDBList member = getMember();
			List<Member> memberObjects = Member.convert(member);
			memberObjects = removeHiddenAndArbiter(memberObjects, removeHidden);
			return memberObjects;
		}
	}

	/**
	 * Members are matched to replica-set config entries by normalized host. Hidden and
	 * arbiter-only members are dropped. A member with no matching entry, or whose entry lacks
	 * either flag, is kept and logged as an error.
	 */
	private static List<Member> removeHiddenAndArbiter(List<Member> memberObjects, boolean removeHidden) {
		if (removeHidden) {
			if (memberObjects != null && memberObjects.size() > 0) {
				BasicDBList replicationSetConfig = MongoDbAdminReader.getReplicationSetMember();

				if (replicationSetConfig != null) {
					List<Member> config = new LinkedList<Member>();
					for (Member nextMember : memberObjects) {
						Boolean isHidden = null;
						Boolean isArbiterOnly = null;
						for (Object nextConfigEntry : replicationSetConfig) {
							String host = MongoDbUtils.normalizeMongoAddress((String) ((BasicDBObject) nextConfigEntry).get("host"));
							String nextMemberName = MongoDbUtils.normalizeMongoAddress(nextMember.getName());
							if (nextMemberName != null && nextMemberName.equals(host)) {
								isHidden = (Boolean) ((BasicDBObject) nextConfigEntry).get("hidden");
								isArbiterOnly = (Boolean) ((BasicDBObject) nextConfigEntry).get("arbiterOnly");
								break;
							}
						}
						if (isHidden == null || isArbiterOnly == null) {
							Tracer.logError(logger, "getMemberObjects failed finding config for member: " + nextMember + " - replicationSetConfig: " + replicationSetConfig, null, null, null);
							config.add(nextMember);
						} else if (!isHidden && !isArbiterOnly) {
							config.add(nextMember);
						}
					}
					memberObjects = config;
				}
			}
		}
		return memberObjects;
	}

	/**
	 * Minimum delay 0 and null holders are passed, so only the majority time is computed. Null
	 * means no primary or no majority, and is turned into an exception.
	 */
	public static Long getTimeOfLatestServerInMajority() {
		boolean inMajority = true;
		List<Member> notHiddenMemberObjects = getMemberObjects(true);
		if (!isValidNotHiddenMemberSet(notHiddenMemberObjects)) {
			throw Tracer.createCmisRuntimeException(
					"getTimeOfLatestServerInMajority - too few member were found - " + notHiddenMemberObjects, null,
					null, null, logger);
		}

		Long timeBorder = getTimeOfLatestServer(notHiddenMemberObjects, null, 0, null, null, inMajority);
		if (timeBorder == null) {
			throw Tracer.createCmisRuntimeException("Not a majority of MongoDBs are running", null, null, null, logger);
		}
		return timeBorder;
	}

	/**
	 * Returns the current time for a null list or a single member, and null when there is no
	 * primary or too few usable members. Otherwise it collects the primary's optime and each
	 * secondary's positive optime, then sorts them ascending. While the subset is still valid
	 * without it, the oldest entry is dropped. The oldest remaining entry, in milliseconds, is
	 * returned.
	 */
	protected static Long getTimeOfLatestServer(List<Member> memberObjects, Holder<Integer> masterTimeInSecondsHolder,
			long minDelay, Holder<Boolean> someSecondaryInvalidOrDelayed, List<EcmPair<Integer, Integer>> stateLagPair,
			boolean inMajority) {
		Long currentTime = new Long(System.currentTimeMillis());
		if (memberObjects == null) {
			return currentTime;
		}
		int masterTimeInSeconds = getMasterTime(memberObjects);
		if (masterTimeInSecondsHolder != null) {
			masterTimeInSecondsHolder.setValue(masterTimeInSeconds);
		}
		if (masterTimeInSeconds == -1) {
			return null;
		}

		if (memberObjects.size() == 1) {
			return currentTime;
		}
		LinkedList<Integer> timeOfNodesOk = new LinkedList<Integer>();
		for (int i = 0; i < memberObjects.size(); i++) {
			Member nextMember = memberObjects.get(i);
			int state = nextMember.getState();
			if (state == 1) {
				timeOfNodesOk.add(masterTimeInSeconds);
				if (stateLagPair != null) {
					stateLagPair.add(new EcmPair<Integer, Integer>(state, masterTimeInSeconds));
				}
			} else if (state == 2) {
				int timeOfSlave = nextMember.getOptimeSeconds();
				if (timeOfSlave > 0) {
					timeOfNodesOk.add(timeOfSlave);
				}
				if (stateLagPair != null) {
					stateLagPair.add(new EcmPair<Integer, Integer>(state, timeOfSlave));
				}
			} else if (stateLagPair != null) {
				stateLagPair.add(new EcmPair<Integer, Integer>(state, -1));
			}
		}
		if (!isValidSubset(timeOfNodesOk.size(), memberObjects.size(), inMajority)) {
			return null;
		}
		Collections.sort(timeOfNodesOk);
		if (someSecondaryInvalidOrDelayed != null) {
			long maxDelay = masterTimeInSeconds - timeOfNodesOk.getFirst();
			long delayInMillis = maxDelay * 1000;
			// A member that gave no usable time counts as invalid. A gap between the oldest
			// collected time and the master above the minimum delay counts as delayed.
			if (timeOfNodesOk.size() < memberObjects.size() || delayInMillis > minDelay) {
				someSecondaryInvalidOrDelayed.setValue(true);
			}
		}
		// For example, with five members at [90, 95, 98, 100, 100] in majority mode, 90 and 95 are
		// removed, because four and three remain valid. The loop stops at three, because two of
		// five is no majority, so the result is 98000. Outside majority mode it stops at two
		// entries, giving 100000.
		while (isValidSubset(timeOfNodesOk.size() - 1, memberObjects.size(), inMajority)) {
			timeOfNodesOk.removeFirst();
		}
		return new Long(((long) timeOfNodesOk.getFirst()) * 1000);
	}

	/**
	 * In majority mode a subset is valid when it is more than half of the set. Otherwise any
	 * subset with at least two entries is valid.
	 */
	private static boolean isValidSubset(int sizeOfSubset, int sizeOfSet, boolean inMajority) {
		if (!inMajority) {
			if (sizeOfSubset > 1) {
				return true;
			}
			return false;
		}
		if (2 * sizeOfSubset > sizeOfSet) {
			return true;
		}
		return false;
	}
}
