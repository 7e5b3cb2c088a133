/*
 * Three values naming content storage restrictions, including NONE.
 */
package com.sap.ecm.gateway.commons.util;

public enum ContentStorageTypeRestriction {
    CONTENT_STORE,
    MONGO_DB,
    NONE;
}
