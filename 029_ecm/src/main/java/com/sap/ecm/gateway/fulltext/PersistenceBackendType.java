/*
 * Lists the backend choices HANA and ELASTIC_SEARCH, plus an ALL value.
 */
package com.sap.ecm.gateway.fulltext;

public enum PersistenceBackendType {
    HANA, ELASTIC_SEARCH, ALL;
}
