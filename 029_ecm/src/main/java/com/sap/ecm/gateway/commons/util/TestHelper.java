/*
 * Injects failures for tests: after a set number of successful checkTestmode calls it throws the
 * stored exception or a generic CMIS runtime exception, or returns false in silent mode.
 */
package com.sap.ecm.gateway.commons.util;

import org.apache.log4j.Logger;

public class TestHelper {
	private static Logger logger = Logger.getLogger(TestHelper.class);

	private boolean testMode = false;
	private int numOfOperations = 0;
	private boolean disableAfterException = false;
	private boolean silent = false;
	private RuntimeException exceptionSet;

	public void enableTestMode(int numOfOps, boolean disable) {
		testMode = true;
		numOfOperations = numOfOps;
		disableAfterException = disable;
		silent = false;
	}
	
	public void enableSilentTestMode(int numOfOps, boolean disable) {
		testMode = true;
		numOfOperations = numOfOps;
		disableAfterException = disable;
		silent = true;
	}

	public void cancelTestMode() {
		testMode = false;
		silent = false;
		exceptionSet = null;
	}

	boolean checkTestmode() {
		if (testMode) {
			// With enableTestMode(2, true), the first two calls return true and count down to 0,
			// the third throws and ends test mode, and the fourth returns true; with disable
			// false, every call from the third on throws.
			if (numOfOperations <= 0) {
				if (disableAfterException) {
					testMode = false;
				}
				if(silent){
					return false;
				}
				if (exceptionSet != null) {
					throw exceptionSet;
				} else {
					throw Tracer.createCmisRuntimeException("Error generated in testmode", null, null, null, logger);
				}
			} else {				
				numOfOperations--;
			}
		}
		return true;
	}

	public int getNumOfOperations() {
		return numOfOperations;
	}

	public void setException(RuntimeException runtimeException) {
		this.exceptionSet = runtimeException;
	}
	
}
