/*
 * Unchecked CMIS runtime exception for disaster recovery authentication failures; it carries an
 * optional message and no other state.
 */
package com.sap.ecm.gateway.dr;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class DisasterRecoveryAuthenticationException extends CmisRuntimeException {
  private static final long serialVersionUID = 1L;

  public DisasterRecoveryAuthenticationException() {}

  public DisasterRecoveryAuthenticationException(String message) {
    super(message);
  }

}
