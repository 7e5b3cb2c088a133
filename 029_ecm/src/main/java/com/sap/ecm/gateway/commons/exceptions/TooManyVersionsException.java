/*
 * Constraint CMIS error that carries the ids of the oldest versions alongside its message, so a
 * handler can act on those versions.
 */
package com.sap.ecm.gateway.commons.exceptions;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;

public class TooManyVersionsException extends CmisConstraintException
{
    private static final long serialVersionUID = -1L;

    private List<String> idsOfOldestVersions;

    public TooManyVersionsException(String message, List<String> idsOfOldestVersions)
    {
        super(message);
        // The list reference is kept as passed, so later changes by the caller show through
        // getIdsOfOldestVersions.
        this.idsOfOldestVersions = idsOfOldestVersions;
    }
    
    public List<String> getIdsOfOldestVersions()
    {
        return this.idsOfOldestVersions;
    }
}
