package com.sap.ecm.gateway.commons.util;

/**
 * class to be used by unit test, so that the boolean state can be switched by the
 * test itself.
 */
public class ReadTestHelper {
    
    /**
     * One static instance is shared by all callers in the JVM, so test mode changes are global.
     */
    private static TestHelper testHelper = new TestHelper();
    
    public static void enableTestMode(int numOfOps, boolean disable) {
        testHelper.enableTestMode(numOfOps, disable);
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

    public static void setException(RuntimeException runtimeException) {
        testHelper.setException(runtimeException);
    }
}
