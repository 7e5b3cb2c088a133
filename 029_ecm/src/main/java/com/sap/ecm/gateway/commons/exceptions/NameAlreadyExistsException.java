/*
 * Name-constraint-violation CMIS error type for a name that already exists; both constructors only
 * forward the message and optional cause to CmisNameConstraintViolationException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;

public class NameAlreadyExistsException extends CmisNameConstraintViolationException
{
    private static final long serialVersionUID = -5269304347016405503L;

    public NameAlreadyExistsException(String message)
    {
        super(message);
    }

    public NameAlreadyExistsException(String message, Throwable e)
    {
        super(message, e);
    }
}
