/*
 * Checked exception with no fields or messages beyond those Exception itself provides.
 */
package com.sap.ecm.gateway.transfer;

public class TransferFolderCycleException extends Exception {
    private static final long serialVersionUID = 1L;
}
