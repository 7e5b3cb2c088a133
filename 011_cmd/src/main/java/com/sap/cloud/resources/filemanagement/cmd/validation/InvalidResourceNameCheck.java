package com.sap.cloud.resources.filemanagement.cmd.validation;

/**
 * Checker class for checking the validity of the provided argument '--name', which indicates the name or the relative path of the resource.
 */
public class InvalidResourceNameCheck extends ResourceCheck {

    /**
     * Adds '/' to the file name set, so relative paths like "dir/a.txt" pass; an empty name fails.
     */
    private static final String SUPPORTED_CHARS_REGEX = "[a-zA-Z0-9\\.\\-/]+";

    @Override
    protected void check(final String resourceName) throws ResourceFileValidationException {
        // Unlike the file checks, the value is matched as given, not as a file path.
        if (!resourceName.matches(SUPPORTED_CHARS_REGEX)) {
            throw new ResourceFileValidationException(
                    "Invalid value in parameter --name. Resource name can contain characters from the following ranges: 'a' - 'z', 'A' - 'Z', '0' - '9', '.', '/', '-'");
        }
    }
}
