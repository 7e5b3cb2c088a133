/*
 * Checked exception carrying the user-facing message of a failed resource check.
 */
package com.sap.cloud.resources.filemanagement.cmd.validation;

public class ResourceFileValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceFileValidationException(String message) {
        super(message);
    }
}
