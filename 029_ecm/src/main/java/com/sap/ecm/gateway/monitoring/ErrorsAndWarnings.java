/*
 * JMX bean that reports counts and texts of recent errors and warnings. The counts come from
 * parsing the text that MongoServiceCommandWrapper.showErrorsOrWarnings returns for a per-type
 * start date, which advances on every second call. The show methods read ProblemCache directly.
 * Integer.MAX_VALUE is returned whenever a count cannot be determined.
 */
package com.sap.ecm.gateway.monitoring;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.server.internal.ProblemCache;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Get number of errors and warnings since last check call
 */
public class ErrorsAndWarnings implements ErrorsAndWarningsMBean {

	private static final Logger log = Logger.getLogger(ErrorsAndWarnings.class);

	private long lastCheckDateNumberOfErrors;
	private boolean resetLastCheckDateNumberOfErrors = false;

	private long lastCheckDateNumberOfWarnings;
	private boolean resetLastCheckDateNumberOfWarnings = false;

	@Override
	public int getNumberOfErrors() {
		return numberOfErrorsOrWarnings("errors");
	}

	@Override
	public int getNumberOfWarnings() {
		return numberOfErrorsOrWarnings("warnings");
	}

	private int numberOfErrorsOrWarnings(String infoType) {
		List<String> failedProcesses = new LinkedList<String>();
		boolean backProcessesAreRunning = MongoServiceCommandWrapper.backProcessesAreRunning(failedProcesses);
		if (!backProcessesAreRunning) {
			// Stopped background processes yield Integer.MAX_VALUE rather than a count, and the
			// check date is left untouched.
			return Integer.MAX_VALUE;
		}

		// get "last" check date
		long lastCheckDateNumberOf = getAndResetLastCheckNumberOfDate(infoType);

		// get errors/warnings
		String errors = MongoServiceCommandWrapper.showErrorsOrWarnings(lastCheckDateNumberOf, infoType);

		// interpret result
		if (errors == null || errors.isEmpty()) {
			log.error("Could not obtain last errors from ServiceCommandWrapper. Result was null or empty.");
			return Integer.MAX_VALUE;
		}
		if (errors.startsWith("no problems found")) {
			return 0;
		}
		if (errors.startsWith("Number of problems: ")) {
			try {
				// The number runs from the prefix to the first newline, so "Number of problems:
				// 5\n..." gives 5. Without a newline indexOf returns -1, substring throws, and the
				// catch returns Integer.MAX_VALUE.
				String numberOfProblems = errors.substring("Number of problems: ".length(), errors.indexOf("\n"));
				int problems = Integer.parseInt(numberOfProblems);
				return problems;
			} catch (Exception e) {
				log.error("Could not parse number of problems.", e);
				return Integer.MAX_VALUE;
			}
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public String showErrors(int amount) {
		LinkedList<ProblemCache.ProblemCacheEntry> errors = ProblemCache.getErrors(0);
		StringBuilder sb = new StringBuilder();
		// Takes up to amount entries from the tail of the list; an amount of 0 or less yields an
		// empty string, and a shorter list yields all its entries.
		for (int i = 0; i < amount && !errors.isEmpty(); i++) {
			ProblemCache.ProblemCacheEntry last = errors.removeLast();
			sb.append(last.toString()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String showWarnings(int amount) {
		LinkedList<ProblemCache.ProblemCacheEntry> errors = ProblemCache.getWarnings(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < amount && !errors.isEmpty(); i++) {
			ProblemCache.ProblemCacheEntry last = errors.removeLast();
			sb.append(last.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * The flag flips on every call, and the date moves to now only on calls made while the flag is
	 * set. Starting from 0: call 1 returns 0; call 2 returns 0 and sets the date to now, T2; call
	 * 3 returns T2; call 4 returns T2 and sets T4. So consecutive pairs of calls share one start
	 * date, and errors and warnings keep separate state.
	 */
	private long getAndResetLastCheckNumberOfDate(String infoType) {
		long result;
		if ("errors".equals(infoType)) {
			result = lastCheckDateNumberOfErrors;
			if (resetLastCheckDateNumberOfErrors) {
				lastCheckDateNumberOfErrors = System.currentTimeMillis();
			}
			resetLastCheckDateNumberOfErrors = !resetLastCheckDateNumberOfErrors;
		} else {
			result = lastCheckDateNumberOfWarnings;
			if (resetLastCheckDateNumberOfWarnings) {
				lastCheckDateNumberOfWarnings = System.currentTimeMillis();
			}
			resetLastCheckDateNumberOfWarnings = !resetLastCheckDateNumberOfWarnings;
		}
		return result;
	}

	@Override
	public String hello() {
		return "hello";
	}
}
