package com.sap.ecm.api;

/**
 * What a new repository is created with: its unique name, the key that opens it, who may see it
 * and the application it belongs to.
 */
public class RepositoryOptions {

    /**
     * Who may open the repository: PROTECTED needs the repository key (10 to 100 characters),
     * PUBLIC and ACCOUNT_PUBLIC take no key.
     */
    public enum Visibility {
        /**
         * getValue is the string sent as "visibility" in the create request.
         */
        PROTECTED("protected"), PUBLIC("public"), ACCOUNT_PUBLIC("accountpublic");

        private final String value;

        Visibility(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String uniqueName;
    /**
     * Sent both as a request header and in the JSON body when creating.
     */
    private String repositoryKey;
    /**
     * When null, the create request leaves the visibility field out.
     */
    private Visibility visibility;
    /**
     * Written to the create request as "appId" even when null.
     */
    private String applicationId;

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getRepositoryKey() {
        return repositoryKey;
    }

    public void setRepositoryKey(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
}
