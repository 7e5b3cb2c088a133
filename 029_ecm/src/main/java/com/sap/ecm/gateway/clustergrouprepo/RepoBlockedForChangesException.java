/*
 * A CMIS invalid-argument exception carrying only a message and also typed as
 * RepoBlockedForChangesExceptionInterface, so it can be caught by either type.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.server.internal.RepoBlockedForChangesExceptionInterface;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class RepoBlockedForChangesException extends CmisInvalidArgumentException implements RepoBlockedForChangesExceptionInterface {

  private static final long serialVersionUID = 4287490974960682645L;
  
  public RepoBlockedForChangesException(String message) {
    super(message);
  }
}
