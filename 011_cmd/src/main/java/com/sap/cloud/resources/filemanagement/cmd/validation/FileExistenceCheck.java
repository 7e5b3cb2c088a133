package com.sap.cloud.resources.filemanagement.cmd.validation;

import java.io.File;
import java.text.MessageFormat;

/**
 * Checker class for checking the existence of a provided via the command line argument '--location' resource path.
 */
public class FileExistenceCheck extends ResourceCheck {

    @Override
    public void check(final String filePath) throws ResourceFileValidationException {
        final File file = new File(filePath);

        // Fails for a missing path; a directory passes here, so DirectoryCheck must also run.
        if (!file.exists()) {
            // The doubled quotes are MessageFormat escapes that print single quotes around the
            // path.
            throw new ResourceFileValidationException(MessageFormat.format("Invalid value in parameter --location. File ''{0}'' was not found.", filePath));
        }
    }

}
