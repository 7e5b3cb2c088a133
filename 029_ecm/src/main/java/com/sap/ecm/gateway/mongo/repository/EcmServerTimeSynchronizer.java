/*
 * Checks the local clock against the Date header of an HTTP server and switches whether
 * EcmServerTime allows writes. run hands runLoop a five-second sleep and no initial sleep, and
 * each runOnce calls execute. execute sends a HEAD request through checkTime and stores the
 * outcome in two static fields guarded by one read-write lock, then lets logForAlerting decide
 * whether to emit a combined error entry. Every store passes through
 * setLastSuccessfullTimeCheckUnsync, which disallows writes when the HTTP shift is TOO_LARGE or
 * the MongoDB check reports a too-large shift. checkTimeStop clears both fields, re-allows writes
 * and sets the uct_urlCheckTimeStop:enabled general string, which execute checks before each
 * request.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.accessors.HttpServerTimeCheck;
import com.sap.ecm.server.internal.EcmServerTime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class EcmServerTimeSynchronizer extends Synchronizer{
    
    /**
     * Fallback target of getUrl when no uct_url: general string is configured.
     */
    private static final String DEFAULT_URL = "http://www.gstatic.com/generate_204";
    
	private static Logger logger = Logger
			.getLogger(EcmServerTimeSynchronizer.class);

	/**
	 * Writers hold the write lock so that both check fields and the EcmServerTime write flag
	 * change together; lastFinalCheckLog is not covered by it.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Latest check whose request was ok, or null after a stop; a failing check leaves it
	 * unchanged.
	 */
	private static HttpServerTimeCheck lastSuccessfullTimeCheck = null;
	/**
	 * Latest check of any outcome, including the url-only object stored after an exception.
	 */
	private static HttpServerTimeCheck lastTimeCheck = null;

	/**
	 * Milliseconds of the last emitted alert; log compares against it to emit at most once per
	 * 300000 ms.
	 */
	private static long lastFinalCheckLog = 0;
	
	private static final int CONNECTION_TIMEOUT = 5000;

	private static final long SLEEP_DURATION = 5 * 1000;

	public EcmServerTimeSynchronizer() {
	    super("EcmServerTimeSynchronizer");
	}
	
	@Override
	public void run() {
	    String method = "EcmServerTimeSynchronizer.run()";
	    long sleepDuration = SLEEP_DURATION; // 5 seconds
	    boolean sleepBeforeFirstRun = false;
	    runLoop(method, sleepDuration, sleepBeforeFirstRun);	    
	}
	
	@Override
	public long runOnce() {
	    try {
	        setStartTime();
	        boolean isFailure = false;
	        // Only an exception during the HTTP check makes this true; a non-ok response still
	        // counts as success in the stat data.
	        isFailure = execute();
            adaptStatData(isFailure);
	        return -1; /* no extra sleep */
	    } catch (RuntimeException e) {
	        // Counts the run as failed in the stat data and rethrows, so the loop sees the
	        // exception.
	        adaptStatData(true);
	        throw e;
	    }
	}

	/**
	 * Returns true on failure. It returns false early in local mode with uct_runLocal:enabled,
	 * without touching the stored checks or the write flag.
	 */
	public static boolean execute() {
			try {
			    boolean isFailure = false; // false == OK
				if (EcmConfig.runsLocal() && EcmConfig.containsNotGeneralString("uct_runLocal:enabled")  ) {
				    return isFailure;
				}
                String url = getUrl();
                // Read once, so the same MongoDB verdict feeds whichever setter runs below.
                boolean isMongoDbTimeShiftTooLarge = EcmMongoDbSynchronizer.isMongoDbTimeShiftTooLarge();
                
					try {
					    if (EcmConfig.containsGeneralString("uct_urlCheckTimeStop:enabled")) {
					        // Stores null with a false Mongo flag, so writes become allowed
					        // regardless of the MongoDB result.
					        setLastSuccessfullTimeCheck(null, false);
					    } else {
                            HttpServerTimeCheck checkTime = checkTime(url);
                            if (checkTime.isRequestOk()) {
                                // An ok check becomes both the last successful and the last check;
                                // a TOO_LARGE shift disallows writes here and is logged.
                                setLastSuccessfullTimeCheck(checkTime, isMongoDbTimeShiftTooLarge);
                                if (checkTime.getTimeShift() == HttpServerTimeCheck.TimeShift.TOO_LARGE) {
                                    Tracer.logError(logger, "http time check shift too large: "
                                            + checkTime.toString(), null, null, null);
                                } 
                            } else {
                                // Keeps the previous successful check but re-evaluates write
                                // permission with the current Mongo flag.
                                setLastTimeCheck(checkTime, isMongoDbTimeShiftTooLarge);
                                Tracer.logError(logger, "http time check problem: "
                                        + checkTime.toString(), null, null, null) ;                                                
                            } 
					    }
					    isFailure = false;
					} catch (Exception e) {
					    // Any exception, including a bad proxy port, records a check built from
					    // the url alone.
					    setLastTimeCheck(new HttpServerTimeCheck(url), isMongoDbTimeShiftTooLarge);
					    isFailure = true;
					    Tracer.logError(logger,
	                        "http time check failed", e, null, null);
					}
				logForAlerting();
				return isFailure;
			} catch (RuntimeException e) {
			    Tracer.logError(logger,
                        "http time check problem:" + e.getMessage(), e, null, null);  
                return true;
			}
	}

	/**
	 * Takes the first matching branch: no successful check; one older than 300000 ms or TOO_LARGE;
	 * no Mongo collection (logged only outside Cloud Foundry); a Mongo collection that is stale,
	 * not all ok or shifted too far. For example, a success that ended 360000 ms ago exceeds
	 * 300000, so the entry is logged.
	 */
	private static void logForAlerting() {
		// One read-lock acquisition, so both checks come from the same moment.
		EcmPair<HttpServerTimeCheck, HttpServerTimeCheck> lastSuccChecks = getLastTimeChecks();
		HttpServerTimeCheck lastSuccCheck = lastSuccChecks.getFirst();
		HttpServerTimeCheck lastCheck = lastSuccChecks.getSecond();
		
		MongoDbServerTimeCollection lastMongoServerTimeColl = EcmMongoDbSynchronizer
				.getLastServerTimeColl();
		long currentTime = System.currentTimeMillis();
		long maxLastSuccessInterval = 300000l; // 5min
        if (lastSuccCheck == null) {
            log(lastSuccCheck,lastCheck, lastMongoServerTimeColl);
        } else if (currentTime - lastSuccCheck.getEndTime() > maxLastSuccessInterval
                || lastSuccCheck.getTimeShift() == HttpServerTimeCheck.TimeShift.TOO_LARGE) {
            log(lastSuccCheck,lastCheck, lastMongoServerTimeColl);
        } else if (lastMongoServerTimeColl == null) {
            if (!ConstDbsAndCollections.isCloudFoundryRuntime()) {
                log(lastSuccCheck, lastCheck, lastMongoServerTimeColl);
            }
        } else if (currentTime - lastMongoServerTimeColl.getCreationTime() > maxLastSuccessInterval || !lastMongoServerTimeColl.isAllOk()
                || lastMongoServerTimeColl.isTimeShiftTooLarge()) {
            log(lastSuccCheck, lastCheck, lastMongoServerTimeColl);
        }
	}

	
    /**
     * The message is built on every call but emitted only when more than 300000 ms have passed
     * since the last emission; null parts leave their label empty.
     */
    private static void log(HttpServerTimeCheck lastSuccCheck, 
            HttpServerTimeCheck lastCheck,
            MongoDbServerTimeCollection lastServerTimeColl) {
        String message1 = "Server Time Check failed: ";
        String message2 = "\n\nLast Successfull HttpCheck: ";
        if (lastSuccCheck != null) {
            message2 += lastSuccCheck.toString();
        }
        String message3 = "\n\nLast HttpCheck: ";
        if (lastCheck != null) {
            message3 += lastCheck.toString();
        }
        String message4 = "\n\nMongoCheck: ";
        if (lastServerTimeColl != null) {
            message4 += lastServerTimeColl.toString();
        }
        String message = message1 + message2 + message3 + message4;
        if (System.currentTimeMillis() - lastFinalCheckLog > 300000l) {
            // write it only once in 5 minutes
            Tracer.logError(logger, message, null, null, null);
            lastFinalCheckLog = System.currentTimeMillis();
        }
    }

	/**
	 * Any I/O failure propagates to execute. The proxy is used only when both host and port are
	 * configured.
	 */
	public static HttpServerTimeCheck checkTime(String url)
			throws MalformedURLException,
            IOException {
		long startTime = System.currentTimeMillis();
		
		HttpURLConnection con = null;

        String proxyHost = getProxyHost();
        Integer proxyPort = getProxyPort();
        if (proxyHost != null && proxyPort != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, proxyPort));
            con = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            con = (HttpURLConnection) new URL(url).openConnection();
        }
		// 10000 ms to connect, 5000 ms to read.
		con.setConnectTimeout(CONNECTION_TIMEOUT*2);
		con.setReadTimeout(CONNECTION_TIMEOUT); // read timeout is only 5...

		con.setRequestMethod("HEAD");
		con.setDoInput(true);
		con.setDoOutput(false);
		int responseCode = con.getResponseCode();

		// Per URLConnection, this is 0 when the response has no Date header.
		long responseTime = con.getDate();

		Map<String, List<String>> headerFields = con.getHeaderFields();

		long endTime = System.currentTimeMillis();

		HttpServerTimeCheck result = new HttpServerTimeCheck(url, startTime,
				endTime, responseCode, responseTime, headerFields);
		return result;
	}

	public static HttpServerTimeCheck getLastSuccessfullTimeCheck() {
		lock.readLock().lock();
		try {
			return lastSuccessfullTimeCheck;
		} finally {
			lock.readLock().unlock();
		}
	}

	public static HttpServerTimeCheck getLastTimeCheck() {
		lock.readLock().lock();
		try {
			return lastTimeCheck;
		} finally {
			lock.readLock().unlock();
		}
	}

    /**
     * Both fields are read under a single read lock, so the pair is consistent.
     */
    public static EcmPair<HttpServerTimeCheck, HttpServerTimeCheck> getLastTimeChecks() {
        EcmPair<HttpServerTimeCheck, HttpServerTimeCheck> result = new EcmPair<>(null, null);
        lock.readLock().lock();
        try {
            result.setFirst(lastSuccessfullTimeCheck);
            result.setSecond(lastTimeCheck);
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    private static void setLastSuccessfullTimeCheck(HttpServerTimeCheck timeCheck,
					boolean isMongoDbTimeShiftTooLarge) {
		lock.writeLock().lock();
		try {
			setLastSuccessfullTimeCheckUnsync(timeCheck, isMongoDbTimeShiftTooLarge);
			// The same object becomes both the last successful and the last check.
			lastTimeCheck = timeCheck;
		} finally {
			lock.writeLock().unlock();
		}
	}

	private static void setLastTimeCheck(HttpServerTimeCheck timeCheck, boolean isMongoDbTimeShiftTooLarge) {
		lock.writeLock().lock();
		try {
			// Re-stores the current successful check only to recompute write permission with the
			// new Mongo flag.
			setLastSuccessfullTimeCheckUnsync(lastSuccessfullTimeCheck, isMongoDbTimeShiftTooLarge);
			lastTimeCheck = timeCheck;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	
    /**
     * The write lock is held across the SystemDao call too, so readers wait until the flag is
     * stored.
     */
    public static void checkTimeStop() {
        lock.writeLock().lock();
        try {
            setLastSuccessfullTimeCheckUnsync(null, false);
            lastTimeCheck = null;
            EcmContext context = EcmConfigForMongoDbMaster
                    .getAdminContextWithMasterCounter();
            SystemDao.getInstance().setGeneralString(
                    "uct_urlCheckTimeStop:enabled", true, context);
        } finally {
            lock.writeLock().unlock();
        }
    }
	
	private static String getUrl() {
	    String value = EcmConfig.getFirstGeneralString("uct_url:");
	    if (value == null) {
	        return DEFAULT_URL;
	    }
	    return value;
	}
	
	
    private static String getProxyHost() {
        String value = EcmConfig.getFirstGeneralString("uct_httpProxyHost:");
        return value;
    }
    
    private static Integer getProxyPort() {
        String value = EcmConfig.getFirstGeneralString("uct_httpProxyPort:");
        if (value == null) {
            return null;
        }
        // A non-numeric value throws NumberFormatException, which execute catches as a failed
        // check.
        return Integer.parseInt(value);
    }

    private static void setLastSuccessfullTimeCheckUnsync(HttpServerTimeCheck timeCheck, boolean isMongoDbTimeShiftTooLarge) {
        // A null check counts as allowed; writes stop when the HTTP shift is TOO_LARGE or the
        // MongoDB shift is too large.
        boolean isWriteAllowed = isWriteOperationAllowed(timeCheck) && !isMongoDbTimeShiftTooLarge;
        boolean oldValue = EcmServerTime.isWriteAllowed();
        // EcmServerTime is updated only on a change.
        if (oldValue != isWriteAllowed) {
            EcmServerTime.setWriteAllowed(isWriteAllowed);
        }        
		lastSuccessfullTimeCheck = timeCheck; 
    }

    private static boolean isWriteOperationAllowed(
            HttpServerTimeCheck timeCheck) {
        if (timeCheck != null && timeCheck.getTimeShift() == HttpServerTimeCheck.TimeShift.TOO_LARGE) {
            return false;
        }
        return true;
    }

    /**
     * Integer division truncates, so a maxDiff of 45999 gives 45; -10 means there is no check or
     * the last request was not ok.
     */
    public static long getLastTimeDiffInSeconds() {
        HttpServerTimeCheck tmpLastCheck = getLastTimeCheck();
        if(tmpLastCheck != null && tmpLastCheck.isRequestOk()) {
            return tmpLastCheck.getMaxDiff()/1000;
        }
        return -10l;
    }

}
