/*
 * Static facade over one shared TestHelper: every caller sees and changes the same test-mode
 * state, and each method only forwards to it.
 */
package com.sap.ecm.gateway.commons.util;

public class WriteTestHelper {
	
	private static TestHelper testHelper = new TestHelper();
	

	public static void enableTestMode(int numOfOps, boolean disableAfterException) {
		testHelper.enableTestMode(numOfOps, disableAfterException);
	}


	public static void enableSilentTestMode(int numOfOps, boolean disable) {
		testHelper.enableSilentTestMode(numOfOps, disable);
	}
	
	public static void cancelTestMode() {
		testHelper.cancelTestMode();
	}
	

	public static boolean checkTestmode() {
		return testHelper.checkTestmode();
	}


	public static int getNumOfOperations() {
		return testHelper.getNumOfOperations();
	}
	

}
