/*
 * Invalid-argument CMIS error that also carries the id of the conflicting repository, set by both
 * constructors and read back through getRepositoryId.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class RepositoryAlreadyExistsException extends CmisInvalidArgumentException
{
    private static final long serialVersionUID = -5987726088915958190L;

	/**
	 * Stored exactly as passed, so it is null when the caller passes null.
	 */
	private String repId;

    public RepositoryAlreadyExistsException(String message, String repId)
    {
        super(message);
        this.repId = repId;
    }

    public RepositoryAlreadyExistsException(String message, String repId, Throwable e)
    {
        super(message, e);
        this.repId = repId;
    }
    
    public String getRepositoryId() {
    	return repId;
    }
}
