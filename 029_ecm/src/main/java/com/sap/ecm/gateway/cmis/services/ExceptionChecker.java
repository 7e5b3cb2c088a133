/*
 * Sorts runtime exceptions raised during object deletion. One method decides whether a failure
 * only marks that object as not deleted or must abort the operation; the other converts any
 * runtime exception into a CmisRuntimeException, wrapping those that are not one already through
 * Tracer.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.log4j.Logger;

public class ExceptionChecker {
    private static Logger logger = Logger
	    .getLogger(ExceptionChecker.class);

    // exceptions that mark an object as not deleted instead of aborting the
    // whole delete operation
    public static boolean deleteObjectIsValidException(RuntimeException e) {
	// These instanceof checks also accept subclasses of the seven listed CMIS exception types. Any
	// other exception, including a bare CmisRuntimeException, returns false, and callers such as
	// FailedToDeleteDataMongo rethrow it.
	if (e instanceof CmisInvalidArgumentException) {
	    return true;
	}

	if (e instanceof CmisObjectNotFoundException) {
	    return true;
	}

	if (e instanceof CmisNotSupportedException) {
	    return true;
	}
	if (e instanceof CmisConstraintException) {
	    return true;
	}
	if (e instanceof CmisUpdateConflictException) {
	    return true;
	}
	if (e instanceof CmisPermissionDeniedException) {
	    return true;
	}
	if (e instanceof CmisVersioningException) {
	    return true;
	}
	return false;
    }

    public static CmisRuntimeException getCmisRuntimeException(RuntimeException e, String repositoryId, EcmContext context) 
    {
	// Instances are returned unchanged; anything else is wrapped with the repository id and
	// context and logged through this class's logger.
	if (e instanceof CmisRuntimeException) {
	    return (CmisRuntimeException) e;
	}
	return Tracer.createCmisRuntimeException(null, repositoryId, context, e, logger);
    }

}
