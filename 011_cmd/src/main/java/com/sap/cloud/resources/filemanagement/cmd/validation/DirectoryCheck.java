/*
 * Rejects a --location path that names a directory, as one link of a ResourceCheck chain.
 */
package com.sap.cloud.resources.filemanagement.cmd.validation;

import java.io.File;

public class DirectoryCheck extends ResourceCheck {

    @Override
    protected void check(final String filePath) throws ResourceFileValidationException {
        final File file = new File(filePath);
        // A path that does not exist passes this check.
        if (file.isDirectory()) {
            throw new ResourceFileValidationException("The provided value for --location points to a directory. The value must point to a file.");
        }
    }
}
