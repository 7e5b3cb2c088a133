package com.sap.ecm.gateway.performance.servlet;

import java.io.File;

public class ContentStoreTestFileHelper {
    /**
     * The counter is incremented under the class lock and starts again at 0 with each class load;
     * the load time is part of each path so paths do not repeat across restarts.
     */
    private static int ID_COUNTER = 0;
    private static final long LOAD_TIME = System.currentTimeMillis();
    private static String ROOT_DIR = "/mnt/cs_shares/parttest";

    public static synchronized String generateDocumentPath() {
        return ROOT_DIR + File.separator + "DOC-" + LOAD_TIME + "-" + String.valueOf(ID_COUNTER++);
    }
}
