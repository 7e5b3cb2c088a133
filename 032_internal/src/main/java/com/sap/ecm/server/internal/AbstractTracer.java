package com.sap.ecm.server.internal;

import org.apache.log4j.Logger;

public abstract class AbstractTracer {

    /**
     * Shared logger; the static methods take their own logger argument, which hides this field.
     */
    protected static Logger logger = Logger.getLogger(AbstractTracer.class);
	
    /**
     * write log entry (error level) with catched exception
     * 
     * @param logger logger to write error
     * @param methodOrMessage message to write (will prefixed with 'Error: ')
     * @param e catched exception or <code>null</code>
     * @param repositoryId repository id or <code>null</code>
     * @param addToProblemCache <code>true</code> if cache should be filled
     * @param context ecm context or <code>null</code>
     */
    public static void logError(final Logger logger, final String methodOrMessage, final Throwable e, final String repositoryId,
        final boolean addToProblemCache, final AbstractEcmContext context) {
    	
        // Context values are appended even when they are null, so "account: null" can appear in
        // the message.
        String message = "Error: " + methodOrMessage;
        if (repositoryId != null) {
            message = message + " - " + "repository: " + repositoryId;
        }
        if (context != null) {
            message += " - account: " + context.getAccount();
            message += " - tenant: " + context.getTenant();
            message += " - user: " + context.getUsername();
        }
        // The problem cache gets the message with its context but no "Error: " prefix for a null
        // message; a null text still yields "Error: null".
        if (addToProblemCache) {
            ProblemCache.addError(message, e);
        }
        if (e != null) {
            logger.error(message, e);
        } else {
            logger.error(message);
        }
    }

    /**
     * write log entry (error level) with catched exception
     * 
     * @param logger logger to write error
     * @param methodOrMessage message to write
     * @param e catched exception or <code>null</code>
     * @param repositoryId repository id or <code>null</code>
     * @param context ecm context or <code>null</code>
     */
    public static void logError(final Logger logger, final String methodOrMessage, final Throwable e, final String repositoryId,
        final AbstractEcmContext context) {

        // This overload always adds the entry to the problem cache.
        logError(logger, methodOrMessage, e, repositoryId, true, context);
    }

    public static void logErrorIfExceptionNotNull(final Logger logger, final String methodOrMessage, final Throwable e, final String repositoryId,
         final AbstractEcmContext context) {
        // Does nothing when the exception is null.
        if (e != null) {
            logError(logger, methodOrMessage, e, repositoryId, context);
        }
    }
    
    /**
     * logs warning with stacktrace
     * 
     * @param logger      logger to write warning
     * @param message      message
     * @param ecmContext ecm context or null
     */
    public static void logWarningWithStacktrace(final Logger logger, final String message, final AbstractEcmContext ecmContext) {

        // The exception is thrown and caught here only so that the warning carries the current
        // stack trace.
        try {
            // generate exception to log stacktrace
            throw new EcmRuntimeException(message);
        } catch (final EcmRuntimeException e) {
            logWarning(logger, message, e, ecmContext);
        }
    }
    
    public static void logWarning(final Logger logger, final String message, final AbstractEcmContext ecmContext) {
        logWarning(logger, message, null, ecmContext);
    }

    public static void logWarning(final Logger logger, final String message, final Throwable e, final AbstractEcmContext ecmContext) {
        logWarning(logger, message, e, null, ecmContext);
    }

    /**
     * write log entry (warning level) with catched exception
     * 
     * @param logger logger to write warning
     * @param message message to write
     * @param e catched exception or <code>null</code>
     * @param repositoryId repository id or <code>null</code>
     * @param ecmContext ecm context or <code>null</code>
     */
    public static void logWarning(final Logger logger, final String message, final Throwable e, final String repositoryId,
        final AbstractEcmContext ecmContext) {
        logWarning(logger, message, e, repositoryId, true, ecmContext);
    }

    /**
     * write log entry (warning level) with catched exception
     * 
     * @param logger logger to write warning
     * @param message message to write
     * @param e catched exception or <code>null</code>
     * @param repositoryId repository id or <code>null</code>
     * @param addToProblemCache <code>true</code> if cache should be filled
     * @param ecmContext ecm context or <code>null</code>
     */
    public static void logWarning(final Logger logger, final String message, final Throwable e, final String repositoryId,
        final boolean addToProblemCache, final AbstractEcmContext ecmContext) {

        // Any failure while building or writing the warning is caught, so logging never throws to
        // the caller.
        try {

            String _message = message;
            if (repositoryId != null) {
                _message = _message + " - " + "repository: " + repositoryId;
            }

            if (ecmContext != null) {
                _message += " - account: " + ecmContext.getAccount();
                _message += " - tenant: " + ecmContext.getTenant();
                _message += " - user: " + ecmContext.getUsername();

                // Only the presence of a certificate subject or repository key is logged, never
                // its value.
                if (ecmContext.getCertificateSubject() != null) {
                    _message += " - certificate subject set ";
                }
                
                if (ecmContext.getRepositoryKey() != null) {
                    _message += " - repository key set ";
                }
            }

            if (addToProblemCache) {
                ProblemCache.addWarning(_message, e);
            }

            // write warning to logger
            if (e == null) {
                logger.warn(_message);
            } else {
                // The exception message is appended to the text, and the exception itself is
                // passed for its stack trace.
                logger.warn(_message + " - " + e.getMessage(), e);
            }

        } catch (final Exception ex) {

            // this guard code should never be reached ...
            // log error
            ProblemCache.addError(null, ex);
            // The fallback logs the failure at error level with no repository id.
            logErrorIfExceptionNotNull(logger, "Tracer.logWarning(...)", ex, null, ecmContext);
        }
    }

    /**
     * write log entry (info level) with reason
     * 
     * @param logger logger to write info
     * @param methodOrMessage message to write (will prefixed with 'Info: ')
     */
    public static void logInfo(final Logger logger, final String methodOrMessage) {
        // Info entries from this overload always go into the problem cache.
        logInfo(logger, methodOrMessage, null, null, true, null);
    }

    /**
     * write log entry (info level) with reason
     * 
     * @param logger logger to write info
     * @param methodOrMessage message to write (will prefixed with 'Info: ')
     * @param t exception or <code>null</code>
     * @param repositoryId repository id or <code>null</code>
     * @param addToCache <code>true</code> if cache should be filled
     * @param context ecm context or <code>null</code>
     */
    public static void logInfo(final Logger logger, final String methodOrMessage, final Throwable t, final String repositoryId,
        final boolean addToCache, final AbstractEcmContext context) {

        String message = "Info: " + methodOrMessage;
        if (repositoryId != null) {
            message = message + " - " + "repository: " + repositoryId;
        }
        if (context != null) {
            message += " - account: " + context.getAccount();
            message += " - tenant: " + context.getTenant();
            message += " - user: " + context.getUsername();
        }

        if (addToCache) {
            ProblemCache.addInfo(message, t);
        }

        if (t != null) {
            logger.info(message, t);
        } else {
            logger.info(message);
        }
    }
	
}
