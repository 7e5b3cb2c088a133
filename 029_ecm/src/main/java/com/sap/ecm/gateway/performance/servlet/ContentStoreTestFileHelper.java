package com.sap.ecm.gateway.performance.servlet;

import java.io.File;

public class ContentStoreTestFileHelper {
    /**
     * The counter is not synchronized and starts again at 0 with each class load, so paths can
     * repeat across restarts and overwrite earlier documents.
     */
    private static int ID_COUNTER = 0;
    private static String ROOT_DIR = "/mnt/cs_shares/parttest";

    public static String generateDocumentPath() {
        return ROOT_DIR + File.separator + "DOC-" + String.valueOf(ID_COUNTER++);
    }
}
