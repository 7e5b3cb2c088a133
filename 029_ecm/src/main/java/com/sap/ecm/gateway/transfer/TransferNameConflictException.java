package com.sap.ecm.gateway.transfer;

/**
 * Thrown if the target parent folder contains already an object with the same
 * name (value for property cmis:name). The exception contains some additional
 * data about the conflict.
 * 
 */
public class TransferNameConflictException extends Exception {

	private static final long serialVersionUID = 1L;
	private String objectId;
	private String targetParentId;
	private String name;

	/**
	 * Without arguments all three conflict fields stay null, which toLogString then prints as
	 * "null".
	 */
	public TransferNameConflictException() {
		super();
	}

	public TransferNameConflictException(String objectId, String targetParentId, String name) {
		super();
		this.objectId = objectId;
		this.targetParentId = targetParentId;
		this.name = name;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getTargetParentId() {
		return targetParentId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Conflict details go only into this string; the exception message itself is empty.
	 */
	public String toLogString() {
		return String.format("TransferNameConflictException [objectId=%s, targetParentId=%s, name=%s]", objectId, targetParentId, name);
	}

}
