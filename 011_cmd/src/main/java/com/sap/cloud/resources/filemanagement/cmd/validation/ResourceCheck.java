package com.sap.cloud.resources.filemanagement.cmd.validation;

/**
 * Abstract class for file resource checkers that provides a contract for validators to be put in a chain.
 */
public abstract class ResourceCheck {

    /**
     * Null ends the chain; each link holds at most one successor.
     */
    protected ResourceCheck next;

    /**
     * Replaces any previous successor, so chains are built by linking in order.
     */
    public void setNext(final ResourceCheck resourceCheck) {
        this.next = resourceCheck;
    }

    /**
     * Method that checks if the file under the provided file path complies with the specific checker requirements.
     * Additionally calls the next checker if it is not null.
     * @param filePath - the path of the resource of relevance.
     * @throws ResourceFileValidationException - with a message accompanied if the file does not comply with the demands of the relevant checker.
     */
    public void validate(String filePath) throws ResourceFileValidationException {
        // A failure throws here and stops the chain, so only the first failing check is reported.
        check(filePath);

        if (this.next != null) {
            // Each link receives the same unchanged value.
            this.next.validate(filePath);
        }
    }

    /**
     * Method for validating a resource.
     * @param filePath - the path of the resource.
     * @throws ResourceFileValidationException - if the resource is not valid.
     */
    protected abstract void check(String filePath) throws ResourceFileValidationException;
}
