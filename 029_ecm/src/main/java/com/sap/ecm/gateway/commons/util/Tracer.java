/*
 * Builds debug trace text for method entry and exit, and creates exceptions whose messages carry
 * repository, account, tenant and user details. Entry and exit messages are only built when the
 * logger has debug enabled. When debug is off, traceExit can still warn about an exception, but
 * only if the method name matches a configured prefix. All exception factories share
 * enrichMessage, and some of them also log the exception or record it in ProblemCache. Profiling
 * settings are kept in static fields and pushed to the ProfilingManager singleton on every
 * updateProfilingInfo call.
 */
package com.sap.ecm.gateway.commons.util;

import com.mongodb.DuplicateKeyException;
import com.sap.ecm.gateway.commons.exceptions.BlockedException;
import com.sap.ecm.gateway.commons.exceptions.BlockedRepositoryException;
import com.sap.ecm.gateway.commons.exceptions.EcmDuplicateKeyException;
import com.sap.ecm.gateway.commons.exceptions.ResetMasterException;
import com.sap.ecm.gateway.commons.exceptions.UpdateFailedException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.ProblemCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Utility class to help controlled tracing
 *
 */
public class Tracer extends AbstractTracer{

	/**
	 * trace that the method has been entered together with some of
	 * it's parameters
	 * @param logger 
	 * @param method
	 * @param messageObjects
	 * @param wbContext
	 */
	public static void traceEntrance(Logger logger, String method, Object[] messageObjects, EcmContext wbContext){
		// Parameter text is built only when debug is enabled. Any failure here, including one from
		// the context getters, is logged as an error and never reaches the caller.
		try{	if(logger.isDebugEnabled()){
					StringBuffer traceBuffer = getMessage(logger, messageObjects);
					// Example: method save for user u with a single Integer 5 parameter gives
					// "\nEntering: save for user u\nclass java.lang.Integer: 5\nEntered!!!".
					logger.debug(new StringBuilder("\nEntering: ").append(method).append(" for user ").append(wbContext.getUsername()).append(traceBuffer.toString()).append("\nEntered!!!").toString());
				}
		}catch(Exception ex){
			logger.error("Error logging and tracing", ex);
		}
	}
	
	public static StringBuffer getMessage(Logger logger, Object[] messageObjects) {
		StringBuffer traceBuffer = new StringBuffer();
        // A null array yields an empty buffer. Otherwise each element gets its own line, formatted
        // by message, so a null element shows as -null-.
        if(messageObjects!=null){
            for(int i = 0; i<messageObjects.length; i++){
            	traceBuffer.append(new StringBuilder("\n").append(message(messageObjects[i], logger)).toString());
            }
            return traceBuffer;
        }else{
        	return traceBuffer;
        }
	}

	/**
	 * create a String with class of the object and the return of it's toString
	 * method
	 * @param object 
	 * @param logger 
	 * @return String
	 */
	private static String message(Object object, Logger logger){
		// Null gives the fixed marker and never touches the logger.
		if(object==null){
			return "-null-";
		}

		// Class.toString puts "class " before the name, so an Integer 5 becomes "class
		// java.lang.Integer: 5".
		String className = object.getClass().toString();
		String objectString= null;
		try{
			// A toString that throws is logged and replaced by a fixed text, so one bad parameter
			// cannot abort the whole trace.
			objectString = object.toString();
		}catch(Exception e){
			logger.error(e);
			objectString="No information available";
		}
		return new StringBuilder(className).append(": ").append(objectString).toString();
	}
	
	public static void logInfo(Logger logger, String message){
		// Adds no context details and leaves the level check to the logger.
		logger.info(message);
	}

	public static void logDebug(Logger logger, String message, Throwable e, EcmContext wbContext){
		// Returning early means the context getters and string building run only when the message
		// will actually be written.
		if(logger.isDebugEnabled() == false){
			return;
		}
		try{
			if(wbContext != null){
				message += " - account: "+wbContext.getAccount();
				message += " - tenant: "+wbContext.getTenant();
				message += " - user: "+wbContext.getUsername();
				// Only the presence of the certificate subject and the repository key is noted;
				// their values never enter the message.
				if(wbContext.getCertificateSubject() != null){
					message += " - certificate subject set ";
				}
				if(wbContext.getRepositoryKey() != null){
					message += " - repository key set ";
				}
						
			}
			
			// The throwable overload is used only when an exception is given, so a null e adds no
			// stack trace.
			if(e == null){
				logger.debug(message);
			}else{
				logger.debug(message, e);
			}
		}catch(Exception ex){
			// Failures while building or writing the message go to AbstractTracer instead of being
			// rethrown.
			AbstractTracer.logErrorIfExceptionNotNull(logger, "Tracer.logWarning(...)", ex, null, wbContext);
		}
	}

	/**
	 * trace that the method was left together with some of it's parameters and
	 * some more information
	 * @param logger
	 * @param methodName
	 * @param result
	 * @param correctException
	 * @param repositoryId
	 * @param wbContext
	 */
	public static void traceExit(Logger logger, String methodName, Object result, Throwable correctException, String repositoryId, EcmContext wbContext){
		try{
			// With debug on, every exit is traced. With it off, only exceptions from methods whose
			// names match a configured prefix are reported.
			if(logger.isDebugEnabled()){
				String enteringText = new StringBuilder("\nLeaving: ").append(methodName).toString();
				// Example: repository r1 and a context with account a, tenant t and user u give
				// "\nLeaving: m - repository: r1 - account: a - tenant t - user u". Here tenant
				// and user have no colon, unlike enrichMessage.
				if(repositoryId != null){
					enteringText = new StringBuilder(enteringText).append(" - repository: ").toString()
						+ repositoryId;
				}
				if(wbContext != null){
					enteringText = new StringBuilder(enteringText).append(" - account: ").toString()
						+ wbContext.getAccount();
					enteringText = new StringBuilder(enteringText).append(" - tenant ").toString()
						+ wbContext.getTenant();
					enteringText = new StringBuilder(enteringText).append(" - user ").toString()
						+ wbContext.getUsername();
				}
				// When both an exception and a result are given, two entries are written: first
				// the exception with its stack trace followed by Left!!!, then the result text.
				if(correctException != null){
					logger.debug(enteringText, correctException);
					logger.debug("\nLeft!!!");
				}
				if(result != null){
					logger.debug(new StringBuilder(enteringText).append("\n").toString()
						+ message(result, logger) + "\nLeft!!!");
				}
				// The bare leaving line is written only when neither branch above fired, so each
				// debug exit produces at least one entry.
				if(result == null && correctException == null){
					logger.debug(new StringBuilder(enteringText).append("\nLeft!!!").toString());
				}
			}else{
				// Debug is off in this branch, so this is the only way an exception passed to
				// traceExit gets logged, and only for configured methods.
				if(traceCorrectException(methodName, correctException)){
					logWarning(logger, methodName, correctException, repositoryId, false, wbContext);
				}
			}
		}catch(Exception ex){
			logger.error("Error logging and tracing", ex);
		}
	}

	/**
	 * check if the correct exception should really be traced or not
	 * @param methodName
	 * @param correctException
	 * @return boolean
	 */
	private static boolean traceCorrectException(String methodName, Throwable correctException){
		// Without both an exception and a method name there is nothing to match.
		if(correctException == null || methodName == null){
			return false;
		}
		// Entries under this key act as method-name prefixes; for example, an entry create matches
		// createDocument. A null or empty set turns this tracing off.
		Set<String> traceSet = EcmConfigApi.getGeneralStringsFromCache("ecmTraceMethodException:");
		if(traceSet == null || traceSet.isEmpty()){
			return false;
		}
		
		for(String entry: traceSet){
			// The first matching prefix returns true, and null entries are skipped.
			if(entry != null && methodName.startsWith(entry)){
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Holds the profiling settings last passed to updateProfilingInfo. They start as an empty user
	 * list, border -1 and disabled.
	 */
	private static List<String> PROFILING_USER_SET = new ArrayList<String>();
	private static Long PROFILING_BORDER = new Long(-1);
	private static Boolean PROFILING_ENABLED = false;

	public static void updateProfilingInfo(List<String> userSet,
			Long border, Boolean enabled ){
		// Values are stored as given, so the getters return exactly what the caller passed,
		// including a null enabled flag.
		PROFILING_USER_SET = userSet;
		PROFILING_BORDER = border;
		PROFILING_ENABLED = enabled;
		
		ProfilingManager profilingManager = ProfilingManager.getInstance();
		// A null or false flag maps to level 0, and true maps to level 2.
		profilingManager.setLevel(enabled == null ? 0 : (enabled.booleanValue() ? 2 : 0 ));
		// border is unboxed here, so it must not be null. The user list is passed as the first
		// filter and the two middle filters stay null.
		profilingManager.setFilters( userSet, null, null, border.longValue() == 0 ? 0 : border.longValue());
	}
	
    public static List<String> getProfilingUserSet() {
		return PROFILING_USER_SET;
	}

	public static Long getProfilingBorder() {
		return PROFILING_BORDER;
	}

	public static Boolean isProfilingEnabled() {
		return PROFILING_ENABLED;
	}
	
	/**
	 * Immutable holder for a start time captured while profiling a call.
	 */
	public static class ProfilingResult {
	    private long startTime;
	    public ProfilingResult(long startTime) {
	        this.startTime = startTime;
	    }
	    public long getStartTime() {
	        return startTime;
	    }
	}

	/**
	 * Same as the full variant, logged under Tracer's own logger.
	 */
	public static CmisRuntimeException createCmisRuntimeException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		// Reports by default: the exception is logged as an error and added to ProblemCache.
		return createCmisRuntimeException(message, repositoryId, wbContext, ex, true, Logger.getLogger(Tracer.class));
	}

	public static CmisRuntimeException createCmisRuntimeException(String message, String repositoryId, EcmContext wbContext, Throwable ex, boolean reportToProblemCache){
		// Pass false to build the exception without logging it or recording it.
		return createCmisRuntimeException(message, repositoryId, wbContext, ex, reportToProblemCache, Logger.getLogger(Tracer.class));
	}

	public static CmisRuntimeException createCmisRuntimeException(String message, String repositoryId, EcmContext wbContext, Throwable ex, Logger logger){
		// Reports by default, but logs under the caller's logger instead of Tracer's.
		return createCmisRuntimeException(message, repositoryId, wbContext, ex, true, logger);
	}
	
	public static CmisRuntimeException createCmisRuntimeException(String message, String repositoryId, EcmContext wbContext, Throwable ex, boolean reportToProblemCache, Logger logger){
		// Example: message Read failed, repository r1 and a context with account a, tenant t and
		// user u become "Read failed - repository: r1 - account: a - tenant: t - user: u". A cause
		// with message timeout then appends " - timeout".
		message = enrichMessage(message, repositoryId, wbContext);
		
		CmisRuntimeException cmisRuntimeException = null;
		if(ex == null){
			cmisRuntimeException = new CmisRuntimeException(message);			
		}else{
			// The cause is kept in the chain and its message is appended. A cause with a null
			// message makes the text end in " - null".
			cmisRuntimeException = new CmisRuntimeException(message + " - " + ex.getMessage(), ex);
		}
		
		// Logging and the ProblemCache error go together; with false the exception is only built
		// and returned.
		if(reportToProblemCache){
			logger.error(message, cmisRuntimeException);
			ProblemCache.addError(null, cmisRuntimeException);
		}
		
		return cmisRuntimeException;
	}

	public static EcmDuplicateKeyException createDuplicateKeyException(String message, String repositoryId, EcmContext wbContext, DuplicateKeyException ex){
		// This factory neither logs nor records; it only enriches the text and wraps the cause.
		message = enrichMessage(message, repositoryId, wbContext);
		
		EcmDuplicateKeyException duplicateKeyException = null;
		if(ex == null){
			duplicateKeyException = new EcmDuplicateKeyException(message);
		}else{
			duplicateKeyException = new EcmDuplicateKeyException(message + " - " + ex.getMessage(), ex);
		}
		
		return duplicateKeyException;
	}

	public static ResetMasterException createResetMasterException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		message = enrichMessage(message, repositoryId, wbContext);
		
		ResetMasterException resetMasterException = null;
		if(ex == null){
			resetMasterException = new ResetMasterException(message);
		}else{
			resetMasterException = new ResetMasterException(message + " - " + ex.getMessage(), ex);
		}
		
		// The error log depends on EcmConfig.logErrorInCloudOnly, but the ProblemCache error is
		// recorded on every call.
		if(EcmConfig.logErrorInCloudOnly()){
			logger.error(message, resetMasterException);			
		}
		ProblemCache.addError(null, resetMasterException);
		
		return resetMasterException;
	}

	public static BlockedException createBlockedException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		message = enrichMessage(message, repositoryId, wbContext);
		
		BlockedException blockedException = null;
		if(ex == null){
			blockedException = new BlockedException(message);			
		}else{
			blockedException = new BlockedException(message + " - " + ex.getMessage(), ex);
		}
		
		// Recorded in ProblemCache as a warning, not an error, and not logged.
		ProblemCache.addWarning(null, blockedException);
		
		return blockedException;
	}

	public static BlockedRepositoryException createBlockedRepositoryException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		// Builds the exception only; nothing is logged or recorded.
		message = enrichMessage(message, repositoryId, wbContext);
		
		BlockedRepositoryException blockedRepositoryException = null;
		if(ex == null){
			blockedRepositoryException = new BlockedRepositoryException(message);			
		}else{
			blockedRepositoryException = new BlockedRepositoryException(message + " - " + ex.getMessage(), ex);
		}
		
		return blockedRepositoryException;
	}

	public static UpdateFailedException createUpdateFailedException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		message = enrichMessage(message, repositoryId, wbContext);
		
		UpdateFailedException updateFailedException = null;
		if(ex == null){
			updateFailedException = new UpdateFailedException(message);
		}else{
			updateFailedException = new UpdateFailedException(message + " - " + ex.getMessage(), ex);
		}
		// Recorded in ProblemCache as a warning before it is returned, without a log entry.
		ProblemCache.addWarning(null, updateFailedException);
		return updateFailedException;
	}
	
	public static CmisInvalidArgumentException createInvalidArgumentException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		// This factory and the two CMIS factories below only enrich the message and wrap the
		// cause; nothing is logged or recorded.
		message = enrichMessage(message, repositoryId, wbContext);
		
		CmisInvalidArgumentException invalidArgumentException = null;
		if(ex == null){
			invalidArgumentException = new CmisInvalidArgumentException(message);
		}else{
			invalidArgumentException = new CmisInvalidArgumentException(message + " - " + ex.getMessage(), ex);
		}
		return invalidArgumentException;
	}
	
	public static CmisObjectNotFoundException createObjectNotFoundException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		// Same pattern: enriched text, optional cause, no side effects.
		message = enrichMessage(message, repositoryId, wbContext);
		
		CmisObjectNotFoundException objectNotFoundException = null;
		if(ex == null){
			objectNotFoundException = new CmisObjectNotFoundException(message);
		}else{
			objectNotFoundException = new CmisObjectNotFoundException(message + " - " + ex.getMessage(), ex);
		}
		return objectNotFoundException;
	}

	public static CmisConstraintException createConstraintException(String message, String repositoryId, EcmContext wbContext, Throwable ex){
		// Same pattern: enriched text, optional cause, no side effects.
		message = enrichMessage(message, repositoryId, wbContext);
		
		CmisConstraintException constraintException = null;
		if(ex == null){
			constraintException = new CmisConstraintException(message);
		}else{
			constraintException = new CmisConstraintException(message + " - " + ex.getMessage(), ex);
		}
		return constraintException;
	}

	private static String enrichMessage(String message, String repositoryId, EcmContext wbContext) {
		// A null message becomes empty, so a call with only a context gives text starting " -
		// account: ".
		if(message == null){
			message = "";
		}
		// The repository part and the context part are appended independently, each only when its
		// value is non-null.
		if(repositoryId != null){
			message = new StringBuilder(message).append(" - repository: ").toString()
				+ repositoryId;
		}
		if(wbContext != null){
			message = new StringBuilder(message).append(" - account: ").toString()
				+ wbContext.getAccount();
			message = new StringBuilder(message).append(" - tenant: ").toString()
				+ wbContext.getTenant();
			message = new StringBuilder(message).append(" - user: ").toString()
				+ wbContext.getUsername();
		}
		return message;
	}
	
	
}
