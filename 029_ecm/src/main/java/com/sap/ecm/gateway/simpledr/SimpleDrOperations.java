/*
 * Names three operation kinds: document creation, folder creation and deletion.
 */
package com.sap.ecm.gateway.simpledr;

public enum SimpleDrOperations {
	CREATE_DOC, CREATE_FOLDER, DELETE
}
