/*
 * Unchecked exception for resource control; both constructors pass the message, and the cause if
 * given, straight to RuntimeException.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

public class ResourceControlException extends RuntimeException
{

    private static final long serialVersionUID = 688592811064213470L;

    public ResourceControlException(String message)
    {
        super(message);
    }

    public ResourceControlException(String message, Throwable e)
    {
        super(message, e);
    }
}
