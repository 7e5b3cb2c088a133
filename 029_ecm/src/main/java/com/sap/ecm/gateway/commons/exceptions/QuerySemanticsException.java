/*
 * Invalid-argument CMIS error type for queries that are semantically wrong; both constructors only
 * forward the message and optional cause to CmisInvalidArgumentException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class QuerySemanticsException extends CmisInvalidArgumentException {
  
  private static final long serialVersionUID = 4281124409964988392L;
  
  public QuerySemanticsException(String message) {
    super(message);
  }
  
  public QuerySemanticsException(String message, Throwable exc) {
    super(message, exc);
  }
  
}
