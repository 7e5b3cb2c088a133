package com.sap.ecm.gateway.transfer;

/**
 * The parent of a transferred object does not exist (yet) in the target repository.
 */
public class TransferParentNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Also kept as fields, readable without parsing the message.
	 */
	private final String parentId;
	private final String objectId;

	public TransferParentNotFoundException(String parentId, String objectId) {
		// Both ids go into the message; a null id is printed as "null".
		super("parent " + parentId + " of object " + objectId + " not found");
		this.parentId = parentId;
		this.objectId = objectId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getObjectId() {
		return objectId;
	}
}
