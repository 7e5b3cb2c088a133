/*
 * Unchecked CMIS runtime error type; both constructors only forward the message and optional cause
 * to CmisRuntimeException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ResetMasterException extends CmisRuntimeException {
  
  private static final long serialVersionUID = 1312931638029766443L;

  public ResetMasterException(String message) {
    super(message);
  }

  public ResetMasterException(String message, Throwable e) {
    super(message, e);
  }
}
