// Stand-in for the connectivity runtime's destination checks; only the destination types are used.
package com.sap.core.connectivity.destinations.validation;

public final class DestinationValidation {

    public enum DestinationType {
        HTTP, RFC, LDAP, MAIL
    }

    private DestinationValidation() {
    }
}
