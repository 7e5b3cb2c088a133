package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmPairComparatorSecond;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.mongodb.servlet.PingServlet;
import com.sap.ecm.gateway.mongodb.servlet.ServletUtil;
import com.sap.ecm.gateway.mongodb.servlet.VsiPingServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

/**
 * Counter for the number of parallel calls per account
 * 
 * This class has only static methods. The enter and leave methods are called
 * directly without objects.
 * 
 * 
 * 
 */
public class EcmResourceControlParallelThreads {

	private static Logger logger = Logger.getLogger(EcmResourceControlParallelThreads.class);

	// if the values in the configuration are not available, these values are used
	private static int maxRequestsDefault = 1200;
	private static int percMaxRequestsAccountDefault = 60;

	private static int percADefault = 95;
	private static int percBDefault = 95;

	private static int percZDefault = 80;

	// object used for synchronizing all access to the HashMap
	private static final Object mainSyncObject = new Object();

	// map that holds all current entry in progress
	private static HashMap<String, Integer> accountCounterMap = new HashMap<String, Integer>();

	// number of Calls in progress
	private static int numberOfCalls = 0;

	// marker to ensure initialization
	private static SystemDao initMarker = null;

	/**
	 * records the entering of a call for the specified account and stores in
	 * the info whether the call is allowed
	 */
	static void enterCall(EcmResourceControlParallelThreadsInfo info) {

		// Defaults to allowed with nothing to release, so every early return admits the call
		// without changing any counter.
		info.setAllowed(true);
		info.setRelease(false);

		initEcm();

		if (!isActive()) {

			return;

		}

		String account = info.getAccount();
		HttpServletRequest request = info.getRequest();
		boolean logError = info.isLogError();

		// A missing or blank account is not counted; the warning is skipped for the ping servlets.
		if ((account == null) || (account.trim().isEmpty())) {

			if (request != null) {

				String currentServletsClassName = ServletUtil.getCurrentServletsClassName(request);

				if (!currentServletsClassName.equals(PingServlet.class.getName())
						&& !currentServletsClassName.equals(VsiPingServlet.class.getName())) {

					StringBuffer url = request.getRequestURL();

					Tracer.logWarning(logger, new StringBuilder("enterCall with invalid parameter - account: ")
							.append(account).append(" - with URL: ").append(url).toString(), null, null, null);

				}

			} else {

				Tracer.logWarning(logger, new StringBuilder("enterCall with invalid parameter - account: ")
						.append(account).toString(), null, null, null);

			}

			return;

		}

		// varibles to store the current call counters for the current account
		// and the whole thing
		int sumCallsAccount = 0;
		int sumCalls = 0;

		// measure the time spent waiting for the synchronization
		long startTime = System.currentTimeMillis();

		// The account counter and the global total are updated in one lock, so they stay
		// consistent with each other.
		synchronized (mainSyncObject) {

			// get the current number of access from the current account
			Integer tmpCallsAccount = accountCounterMap.get(account);

			if (tmpCallsAccount == null) {

				tmpCallsAccount = Integer.valueOf(1);
			} else {

				tmpCallsAccount = Integer.valueOf(tmpCallsAccount.intValue() + 1);
			}

			accountCounterMap.put(account, tmpCallsAccount);

			// increment the number of calls
			numberOfCalls++;

			sumCallsAccount = tmpCallsAccount - 0;
			sumCalls = numberOfCalls - 0;

		}
		// synchronized (mainSyncObject)

		// since we have added the counting, we should probably remove it
		info.setRelease(true);

		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;

		if (duration >= 5) {

			Tracer.logWarning(logger,
					new StringBuilder("enterCall was slow: ").append(duration).append("ms").toString(), null, null,
					null);

		}

		// The limits are checked against the calls that were already running, excluding this one.
		sumCallsAccount = sumCallsAccount - 1;
		sumCalls = sumCalls - 1;

		if ((sumCallsAccount < 0) || (sumCalls < 0)) {

			Tracer.logError(logger,
					new StringBuilder("call counter less than 0 for account ").append(account)
							.append(" - sumCallsAccount: ").append(sumCallsAccount).append(" - sumCalls: ")
							.append(sumCalls).toString(),
					null, null, null);

		}

		boolean result = checkConditions(account, sumCallsAccount, sumCalls, logError);
		info.setAllowed(result);
	}

	/**
	 * evaluate all violation conditions and returns false if a condition has
	 * been met.
	 */
	private static boolean checkConditions(String account, int sumCallsAccount, int sumCalls, boolean logError) {

		try {

			boolean result = true;

			// optionally multiply 100 with an account specific factor (defined
			// by configuration)
			double accountFactor = getAccountFactor(account);

			// violation condition No.1 : maximum of calls reached for an
			// account
			if ((sumCallsAccount * 100) >= (getMaxRequests() * getPercMaxRequestsAccount() * accountFactor)) {

				if (logError) {

					Tracer.logWarning(logger,
							new StringBuilder("RC: Call should be rejected - account: ").append(account)
									.append(" - sumCallsAccount: ").append(sumCallsAccount).toString(),
							null);

				}

				result = false;

			}

			// violation condition No.2 : maximum of calls reached for an account
			// if the general system load is high enough
			if ((sumCallsAccount > 0) && (100 * sumCalls >= getPercZ() * getMaxRequests())) {

				// val1 >= (val2 - val3) * factor means account/percA + total/percB >= maxRequests
				// (times factor); the allowance per account shrinks as the total grows.
				int val1 = (100 * getPercB() * sumCallsAccount);
				int val2 = (getMaxRequests() * getPercA() * getPercB());
				int val3 = (100 * getPercA() * sumCalls);

				if (val1 >= ((val2 - val3) * accountFactor)) {

					if (logError) {

						Tracer.logWarning(logger,
								new StringBuilder("RC: Call should be rejected - account: ").append(account)
										.append(" - sumCallsAccount: ").append(sumCallsAccount).toString(),
								null);

					}

					result = false;

				}

			}

			return result;

		} catch (RuntimeException e) {

			Tracer.logError(logger, new StringBuilder("error in enter call condition for account ").append(account)
					.append(" - ").append(e.getMessage()).toString(), e, null, null);

			// Errors in the evaluation, such as unparsable configuration values, admit the call
			// rather than rejecting it.
			return true;

		}

	}

	/**
	 * removes the info fore the call that is terminated.
	 */
	static void removeCall(String account) {

		initEcm();

		if ((account == null) || (account.trim().isEmpty())) {

			return;

		}

		boolean noCounterValue = false;
		boolean lowAccountCounter = false;
		boolean lowNumCalls = false;

		synchronized (mainSyncObject) {

			Integer counter = accountCounterMap.get(account);

			if (counter != null) {

				int accountCounter = counter;

				// A counter of 1 or less removes the entry; a value below 1, or a missing entry,
				// is reported as an unmatched exit.
				if (accountCounter <= 1) {

					if (accountCounter < 1) {

						lowAccountCounter = true;

					}

					accountCounterMap.remove(account);
				} else {

					accountCounterMap.put(account, Integer.valueOf(accountCounter - 1));

				}

			} else {

				noCounterValue = true;
			}

			// The total never goes below zero; an extra exit is only logged.
			if (numberOfCalls > 0) {

				numberOfCalls--;

			} else {

				lowNumCalls = true;

			}

		}

		if (noCounterValue || lowAccountCounter || lowNumCalls) {

			Tracer.logError(logger,
					new StringBuilder("Exit without matching entry for account ").append(account).append(" - values: ")
							.append(noCounterValue).append(lowAccountCounter).append(lowNumCalls).toString(),
					null, null, true, null);

		}

	}

	/**
	 * gets info for accounts that have the most activ calls
	 * 
	 * @param maxNumOfAccounts
	 *            maximum number of accounts returned
	 * 
	 * @return list of accounts with their activ calls sorted by number of calls
	 */
	public static List<EcmPair<String, Integer>> getMostActiveAcccounts(int maxNumOfAccounts) {

		if (maxNumOfAccounts < 1) {

			throw new CmisInvalidArgumentException(
					new StringBuilder("maxNumOfAccounts to low: ").append(maxNumOfAccounts).toString());

		}

		// The map is copied under the lock so sorting happens without blocking enterCall.
		HashMap<String, Integer> copyAccountCounterMap = new HashMap<String, Integer>();

		synchronized (mainSyncObject) {

			if (accountCounterMap != null) {

				copyAccountCounterMap.putAll(accountCounterMap);

			}

		}

		LinkedList<EcmPair<String, Integer>> accountCounterList = new LinkedList<EcmPair<String, Integer>>();

		for (Map.Entry<String, Integer> nextEntry : copyAccountCounterMap.entrySet()) {

			accountCounterList.add(new EcmPair<String, Integer>(nextEntry.getKey(), nextEntry.getValue()));

		}

		// The false flag is passed to the comparator, which orders the accounts by call count.
		EcmPairComparatorSecond<String, Integer> comparator = new EcmPairComparatorSecond<String, Integer>(false);

		Collections.sort(accountCounterList, comparator);

		if (accountCounterList.size() <= maxNumOfAccounts) {

			return accountCounterList;

		}

		// subList is a view on the freshly built list, so it is not shared with other callers.
		return accountCounterList.subList(0, maxNumOfAccounts);
	}

	/**
	 * Resets all counters, including for calls still running; their later exits will then be
	 * logged as unmatched.
	 */
	public static void clear() {

		synchronized (mainSyncObject) {

			accountCounterMap.clear();

			numberOfCalls = 0;

		}

	}

	public static void fail429(ServletRequest request, ServletResponse response, String message, Throwable t)
			throws IOException {

		initEcm();

		if (!isActive()) {

			return;

		}

		Tracer.logWarning(logger, message, t, null);

		if (request instanceof HttpServletRequest) {

			HttpServletResponse httpResponse = (HttpServletResponse) response;
			// The 429 response is sent only when rate control is active and the request is HTTP;
			// otherwise nothing is sent.
			httpResponse.sendError(429, message);

		}

	}

	private static void initEcm() {

		// Unsynchronized lazy init; a race at worst calls SystemDao.getInstance more than once.
		if (initMarker == null) {

			initMarker = SystemDao.getInstance();

		}

	}

	private static boolean isActive() {

		// Rate control is active only when the "rc_stopMaxParallelThreads:enabled" entry is
		// present in the non-general configuration.
		return EcmConfig.containsNotGeneralString("rc_stopMaxParallelThreads:enabled");

	}

	private static int getMaxRequests() {
		String value = EcmConfig.getFirstGeneralString("rc_maxRequests:");
		if (value == null) {
			return maxRequestsDefault;
		} else {
			// Values that are not numbers throw NumberFormatException; checkConditions catches
			// this and admits the call.
			return Integer.parseInt(value);
		}
	}

	private static int getPercMaxRequestsAccount() {
		String value = EcmConfig.getFirstGeneralString("rc_percMaxRequestsAccount:");
		if (value == null) {
			return percMaxRequestsAccountDefault;
		} else {
			return Integer.parseInt(value);
		}
	}

	private static int getPercA() {
		String value = EcmConfig.getFirstGeneralString("rc_percA:");
		if (value == null) {
			return percADefault;
		} else {
			return Integer.parseInt(value);
		}
	}

	private static int getPercB() {
		String value = EcmConfig.getFirstGeneralString("rc_percB:");
		if (value == null) {
			return percBDefault;
		} else {
			return Integer.parseInt(value);
		}
	}

	private static int getPercZ() {
		String value = EcmConfig.getFirstGeneralString("rc_percZ:");
		if (value == null) {
			return percZDefault;
		} else {
			return Integer.parseInt(value);
		}
	}

	private static double getAccountFactor(String account) {
		// The factor is looked up per account; without an entry it is 1, and larger values raise
		// both limits.
		String value = EcmConfig.getFirstGeneralString(new StringBuilder("rc_accountFactor_").append(account).append(":").toString());
		if (value == null) {
			return 1d;
		} else {
			return Double.parseDouble(value);
		}
	}

	/**
	 * count how many calls are now active
	 * 
	 * @return call count
	 */
	public static int getNumberOfCalls() {

		// Read without the lock, so the value may be slightly out of date.
		return numberOfCalls;

	}

}
