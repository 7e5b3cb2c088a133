/*
 * Invalid-argument CMIS error type for a binding that already exists; both constructors only
 * forward the message and optional cause to CmisInvalidArgumentException.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class BindingAlreadyExistsException extends CmisInvalidArgumentException
{
    private static final long serialVersionUID = 6527297388022992848L;

    public BindingAlreadyExistsException(String message)
    {
        super(message);
    }

    public BindingAlreadyExistsException(String message, Throwable e)
    {
        super(message, e);
    }
}
