/*
 * Unchecked exception carrying only a message; because it extends CmisRuntimeException, code that
 * catches CmisRuntimeException also catches it.
 */
package com.sap.ecm.gateway.multidc;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class MultiDcAuthenticationException extends CmisRuntimeException {

	private static final long serialVersionUID = -8552707858740653075L;

	public MultiDcAuthenticationException(String message) {
		super(message);
	}

}
