/*
 * The two states an entry can have: stored, or marked for removal.
 */
package com.sap.ecm.gateway.fulltext;

public enum PersistenceState {
    STORED,
    TO_BE_REMOVED;
}
