/*
 * Logs a runtime exception together with the repository id and context, then rethrows it. CMIS
 * exceptions keep their own type, and any other runtime exception is wrapped in a
 * CmisRuntimeException carrying the same message and cause.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class VersioningWrapperLogHelper {

	public static void logAndThrowRuntimeException(Logger logger, RuntimeException e, String repositoryId, EcmContext context) {
		Tracer.logError(logger, e.getMessage(), e, repositoryId, context);
		if(e instanceof CmisBaseException) {
			throw e;
		} else {
			throw new CmisRuntimeException(e.getMessage(), e);
		}
	}
}
