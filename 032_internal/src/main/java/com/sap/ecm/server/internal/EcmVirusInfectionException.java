/*
 * Subclass of EcmVirusException, so a catch of EcmVirusException also catches it; it is built only
 * with a cause, optionally plus a message.
 */
package com.sap.ecm.server.internal;

public class EcmVirusInfectionException extends EcmVirusException {
  private static final long serialVersionUID = 6975579350128869309L;

  public EcmVirusInfectionException(Throwable cause) {
    super(cause);
  }

  public EcmVirusInfectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
