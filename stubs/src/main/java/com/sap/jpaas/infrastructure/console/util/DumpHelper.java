// Stand-in for the console framework's output helper (outside code).
package com.sap.jpaas.infrastructure.console.util;

public final class DumpHelper {

    private DumpHelper() {
    }

    public static void dumpWithNewLine(String text) {
        System.out.println(text);
    }

    /** Prints the title, then each key and value pair of the list and the user, one a line. */
    public static void dumpOperationList(String user, String title, Object[] keyValuePairs) {
        System.out.println(title);
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            System.out.format("   %1$-10s: %2$s%n", keyValuePairs[i], keyValuePairs[i + 1]);
        }
        System.out.format("   %1$-10s: %2$s%n%n", "user", user);
    }
}
