/*
 * Update-conflict CMIS error type; both constructors only forward the message and optional cause
 * to CmisUpdateConflictException, so callers tell it apart only by its class.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;

public class BlockedDbException extends CmisUpdateConflictException
{
    private static final long serialVersionUID = -5987726088915958190L;

    public BlockedDbException(String message)
    {
        super(message);
    }

    public BlockedDbException(String message, Throwable e)
    {
        super(message, e);
    }
}
