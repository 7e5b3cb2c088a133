/*
 * Subclass of ElasticException that only passes a message and an optional cause to its superclass.
 */
package com.sap.ecm.gateway.elastic;

public class TransientElasticException extends ElasticException {

	private static final long serialVersionUID = 8852740264004322147L;

	public TransientElasticException(String message) {
		super(message);
	}

	public TransientElasticException(String message, Throwable cause) {
		super(message, cause);
	}
}
