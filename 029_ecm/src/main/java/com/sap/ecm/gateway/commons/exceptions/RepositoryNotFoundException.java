/*
 * Invalid-argument CMIS error type for a repository that is not found; both constructors only
 * forward the message and optional cause to CmisInvalidArgumentException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class RepositoryNotFoundException extends CmisInvalidArgumentException
{
    private static final long serialVersionUID = -5987726088915958190L;

    public RepositoryNotFoundException(String message)
    {
        super(message);
    }

    public RepositoryNotFoundException(String message, Throwable e)
    {
        super(message, e);
    }
}
