/*
 * Rejects a file name with characters outside ASCII letters, digits, dots and hyphens, as one
 * ResourceCheck chain link.
 */
package com.sap.cloud.resources.filemanagement.cmd.validation;

import java.io.File;

/**
 * Checker class for checking the validity of the name of the file.
 */
public class InvalidFilenameCheck extends ResourceCheck {

    private static final String SUPPORTED_CHARS_REGEX = "[a-zA-Z0-9\\.-]+";

    @Override
    protected void check(final String filePath) throws ResourceFileValidationException {
        final File file = new File(filePath);
        // Only the last path element is matched, so 'docs/my file.txt' fails on its space while
        // directory names go unchecked.
        final boolean containsUnsupportedCharacters = !file.getName().matches(SUPPORTED_CHARS_REGEX);

        if (containsUnsupportedCharacters) {
            throw new ResourceFileValidationException("File name of the resource must be in English. Rename the file or specify the --name argument using characters from the following ranges: 'a' - 'z', 'A' - 'Z', '0' - '9', '.', '-'");
        }
    }
}
