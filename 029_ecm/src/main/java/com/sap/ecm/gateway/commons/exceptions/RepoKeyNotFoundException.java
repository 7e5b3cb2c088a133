/*
 * Unchecked CMIS runtime error type for a repository key that is not found; both constructors only
 * forward the message and optional cause.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class RepoKeyNotFoundException extends CmisRuntimeException
{
    private static final long serialVersionUID = -6090859513284707142L;

    public RepoKeyNotFoundException(String message)
    {
        super(message);
    }

    public RepoKeyNotFoundException(String message, Throwable e)
    {
        super(message, e);
    }
}
