package com.sap.ecm.gateway.filecontent.store;

import java.io.IOException;

/**
 * A write to a partition of the content store failed on the store side.
 */
public class PartitionException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause must be an IOException, carrying the store's own error.
	 */
	public PartitionException(String message, IOException cause) {
		super(message, cause);
	}
}
