/*
 * Narrower query error type: because it extends QueryNotSupportedException, handlers for that
 * class or for CmisNotSupportedException also catch it.
 */
package com.sap.ecm.gateway.commons.exceptions;

public class QueryTooComplexException extends QueryNotSupportedException {
  
  private static final long serialVersionUID = -302825655669034610L;

  public QueryTooComplexException(String message) {
    super(message);
  }
  
  public QueryTooComplexException(String message, Throwable exc) {
    super(message, exc);
  }

}
