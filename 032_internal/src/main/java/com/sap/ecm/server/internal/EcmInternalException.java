/*
 * Checked exception that writes a log entry every time it is constructed and can carry an HTTP
 * status from a remote call.
 */
package com.sap.ecm.server.internal;

import org.apache.log4j.Logger;

public class EcmInternalException extends Exception {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = Logger.getLogger(EcmInternalException.class);

  /**
   * 0 means no status was given, and logException then omits the status part.
   */
  private int httpStatus = 0;

  public int getHttpStatus() {
    return httpStatus;
  }


  /**
   * Logs at info level, only when enabled, with this exception as the throwable, bypassing
   * logException.
   */
  public EcmInternalException() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Ecm internal exception occured", this);
    }
  }

  public EcmInternalException(String message, Throwable t) {
    super(message, t);
    logException(message, 0, t);
  }

  public EcmInternalException(String message, Throwable t, int httpStatus) {
    super(message, t);
    this.httpStatus = httpStatus;
    logException(message, httpStatus, t);
  }

  public EcmInternalException(String message) {
    super(message);
    logException(message, 0, null);
  }

  public EcmInternalException(String message, int httpStatus) {
    super(message);
    this.httpStatus = httpStatus;
    logException(message, httpStatus, null);
  }

  public EcmInternalException(Throwable t) {
    super(t);
    logException(null, 0, t);
  }

  /**
   * Status 404 with message "x" gives "Ecm internal exception occured - Remote call response: 404
   * - message: x"; a status of 0 or a null message drops that part.
   */
  private static void logException(String message, int httpStatus, Throwable t) {
    StringBuilder sb = new StringBuilder();
    sb.append("Ecm internal exception occured");
    if(httpStatus != 0) {
      sb.append( new StringBuilder(" - Remote call response: ").append(httpStatus).toString() );
    }
    if(message != null) {
      sb.append(new StringBuilder(" - message: ").append(message).toString() );
    }
    AbstractTracer.logWarning(LOGGER, sb.toString(), t, null);
  }


}
