/*
 * Not-supported CMIS error type for queries; QueryTooComplexException extends it, so a handler
 * catching this class also catches that one.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

public class QueryNotSupportedException extends CmisNotSupportedException {
  
  private static final long serialVersionUID = -2650835136480994051L;

  public QueryNotSupportedException(String message) {
    super(message);
  }
  
  public QueryNotSupportedException(String message, Throwable exc) {
    super(message, exc);
  }

}
