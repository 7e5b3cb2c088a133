/*
 * Marks whether a persisted object stays stored or is due for removal.
 */
package com.sap.ecm.gateway.hana;

public enum PersistenceState {
  STORED,
  TO_BE_REMOVED
}
