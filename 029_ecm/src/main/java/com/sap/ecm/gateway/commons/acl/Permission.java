/*
 * Ranks access levels by numeric code so that a higher code implies every lower one, and converts
 * between constants, their "cmis:" or "sap:" strings and their codes; the "cmis:" constants are
 * the basic permissions, and the others can be rounded down or up to one of them by declaration
 * order.
 */
package com.sap.ecm.gateway.commons.acl;

/**
 * Provides the set of local permissions. The local permissions are a strict super set of the global ("cmis:") permissions.
 */
public enum Permission {

    READ("cmis:read", 10),
    FILE_PLUS_READ("sap:file", 15),
    WRITE("cmis:write", 20),
    DELETE_PLUS_WRITE("sap:delete", 25),
    ALL("cmis:all", 30),
    HIDDEN_OWNER("sap:hiddenOwner", 40);

    private transient String string;

    private int code;

    Permission(String external, int code) {
        this.string = external;
        this.code = code;
    }

    public String toString() {
        return string;
    }

    /**
     * Linear search on the exact, case-sensitive string; null input returns null, and any other
     * unknown string throws EnumConstantNotPresentException.
     */
    public static Permission fromString(String string) {
        if (string != null) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].string.equals(string)) {
                    return values()[i];
                }
            }
            throw new EnumConstantNotPresentException(Permission.class, string);
        } else {
            return null;
        }
    }

    public static boolean isPresent(String string) {
        try {
            fromString(string);
            return true;
        } catch (EnumConstantNotPresentException e) {
            return false;
        }
    }

    public int toCode() {
        return code;
    }

    /**
     * Only exact codes match; e.g. 12 lies between READ (10) and FILE_PLUS_READ (15) and throws.
     */
    public static Permission fromCode(int code) {
        for (int i = 0; i < values().length; i++) {
            if (code == values()[i].toCode()) {
                return values()[i];
            }
        }
        throw new EnumConstantNotPresentException(Permission.class, Integer.toString(code));
    }

    public static boolean isPresent(int code) {
        try {
            fromCode(code);
            return true;
        } catch (EnumConstantNotPresentException e) {
            return false;
        }
    }

    public boolean isBasicPermission() {
        return string.startsWith("cmis:");
    }

    public boolean isSapPermission() {
        return !isBasicPermission();
    }

    /**
     * A null requirement is always met. Example: DELETE_PLUS_WRITE (25) implies WRITE (20) but not
     * ALL (30).
     */
    public boolean implies(Permission otherPermission) {
        if (otherPermission != null) {
            return toCode() >= otherPermission.toCode();
        } else {
            return true;
        }
    }

    /**
     * Strict ordering, true only when this code is higher than the other: WRITE truly implies
     * READ, but not WRITE.
     */
    public boolean trulyImplies(Permission otherPermission) {
        if (otherPermission != null) {
            return !otherPermission.implies(this);
        } else {
            return true;
        }
    }

    /**
     * Returns the nearest global permission at or below this one.
     */
    public Permission reduceToBasicPermission() {
        // Relies on declaration order matching code order: FILE_PLUS_READ reduces to READ,
        // HIDDEN_OWNER to ALL.
        for (int i = ordinal(); i >= 0; i--) {
            if (values()[i].isBasicPermission()) {
                return values()[i];
            }
        }
        return this;
    }

    /**
     * Returns the nearest global permission at or above this one, or this permission if there is none.
     */
    public Permission augmentToBasicPermission() {
        // FILE_PLUS_READ becomes WRITE and DELETE_PLUS_WRITE becomes ALL; HIDDEN_OWNER, last and
        // not basic, stays itself.
        for (int i = ordinal(); i < values().length; i++) {
            if (values()[i].isBasicPermission()) {
                return values()[i];
            }
        }
        return this;
    }
}
