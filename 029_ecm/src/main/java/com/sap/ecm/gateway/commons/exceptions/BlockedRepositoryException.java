/*
 * Update-conflict CMIS error type for a blocked repository; both constructors only forward the
 * message and optional cause to CmisUpdateConflictException, adding no state.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;

public class BlockedRepositoryException extends CmisUpdateConflictException
{
    private static final long serialVersionUID = -5987726088915958190L;

    public BlockedRepositoryException(String message)
    {
        super(message);
    }

    public BlockedRepositoryException(String message, Throwable e)
    {
        super(message, e);
    }
}
