/*
 * Lists the operations a Multi DC client can request from the remote zone, each paired with a
 * fixed string that value() returns.
 */
package com.sap.ecm.gateway.multidc;

enum MultiDcOperation {
	PING("ping"),
	GET_ZONES("getZones"),
	GET_CONTENT_IDS("getContentIds"),
	GET_PARTITION_SIZES("getPartitionSizes"),
	ACTIVATE_STORE("activateStore"),
	ACTIVATE_NEW_PARTITIONS("activateNewPartitions"),
	ACTIVATE_PARTITION("activatePartition"),
	CREATE_SPACE("createSpace"),
	DELETE_SPACE("deleteSpace"),
	DELETE_EMPTY_FOLDERS("deleteEmptyFolders"),
	CREATE_CONTENT("createContent"),
	DELETE_CONTENT("deleteContent"),
	EXISTS_CONTENT("existsContent");
	
	private final String value;

	MultiDcOperation(String value) {
		this.value = value;
	}
	
    String value() {
        return value;
    }
} // MultiDcOperation
