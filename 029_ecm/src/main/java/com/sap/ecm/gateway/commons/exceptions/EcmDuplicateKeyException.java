/*
 * Unchecked CMIS runtime error type for a duplicate key; both constructors only forward the
 * message and optional cause to CmisRuntimeException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class EcmDuplicateKeyException extends CmisRuntimeException {
	
  private static final long serialVersionUID = 1312931638029766443L;

  public EcmDuplicateKeyException(String message) {
    super(message);
  }

  public EcmDuplicateKeyException(String message, Throwable e) {
    super(message, e);
  }
}
