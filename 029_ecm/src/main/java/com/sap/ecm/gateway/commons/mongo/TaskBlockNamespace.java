/*
 * Namespaces that group task blocks; TaskBlock stores one per block.
 */
package com.sap.ecm.gateway.commons.mongo;

public enum TaskBlockNamespace {
    TASK_BLOCK_TEST, TASK_BLOCK_TEST_2, TASK_MULTI_DC_REPLICATE, DISASTER_RECOVERY, DISASTER_RECOVERY_TAKEOVER
}
