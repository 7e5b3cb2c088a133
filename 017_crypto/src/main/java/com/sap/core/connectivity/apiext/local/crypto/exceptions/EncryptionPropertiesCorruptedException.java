/*
 * Checked corruption exception that can carry the names of the properties that failed, which
 * callers read back through getFailedProperties.
 */
package com.sap.core.connectivity.apiext.local.crypto.exceptions;

import java.util.List;

public class EncryptionPropertiesCorruptedException extends EncryptionCorruptedException{

  private static final long serialVersionUID = 1L;
  
  private List<String> failedProperties;

  public EncryptionPropertiesCorruptedException(final String message) {
    super(message);
  }

  public EncryptionPropertiesCorruptedException(final String message, final List<String> failedProp) {
    super(message);
    this.failedProperties = failedProp;
  }

  
  /**
   * Null after the message-only constructor; otherwise the same list reference that was passed in.
   */
  public List<String> getFailedProperties(){
    return this.failedProperties;
  }
}
