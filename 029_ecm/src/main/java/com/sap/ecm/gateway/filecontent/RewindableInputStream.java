/*
 * Decorating input stream that subclasses can make readable again from the start through rewind,
 * and that may report a MIME type.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.InputStream;

public abstract class RewindableInputStream extends DecoratingInputStream {
  protected RewindableInputStream(StreamForker forker, InputStream delegate) {
    super(forker, delegate);
  }

  public abstract void rewind() throws IOException;
  
  public abstract String getMimeType();
}
