/*
 * Gives the temporary file writer its side of the fork. It reads one pipe through the decorated
 * stream, reads the file name and MIME type stored by the OpenCMIS side, waits for the servlet
 * request and publishes its results into the StreamForker. Each publishing call checks for
 * destruction afterwards, so a failure in another party surfaces at the writer's next call.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class TemporaryFileWriterInputStream extends DecoratingInputStream {
  private StreamForker forker;

  public TemporaryFileWriterInputStream(
    StreamForker forker, 
    PipedInputStream delegate) {

    super(forker, delegate);
    this.forker = forker;
  }
  
  public String contentStreamFileNameFromOpenCmis() {
    return forker.contentStreamFileName();
  }
  
  public String contentStreamMimeTypeFromOpenCmis() {
    String mimeType = forker.contentStreamMimeTypeFromOpenCmis();
    return mimeType;
  }
  
  /**
   * Blocks until the request is handed over or released. The check in finally runs even after an
   * interrupt, and if the fork was destroyed its exception replaces the return value or the
   * CmisRuntimeException.
   */
  public HttpServletRequest httpServletRequest() throws IOException {
    try {
      return forker.httpServletRequest();
    } catch (InterruptedException exception) {
      throw new CmisRuntimeException(exception.getMessage(), exception);
    } finally {
      forker.checkForDestruction();
    }
  }
  
  public void setTemporaryFileInputStream(RewindableInputStream inputStream)
    throws IOException {
    
    forker.setTemporaryFileInputStream(inputStream);
    forker.checkForDestruction();
  }
  
  public void setContentStreamMimeType(String mimeType)
    throws IOException {
    
    forker.setContentStreamMimeTypeFromTemporaryFileWriter(mimeType);
    forker.checkForDestruction();
  }
  
  public void setContentStreamLength(long length) 
    throws IOException {
    
    forker.setContentStreamLength(length);
    forker.checkForDestruction();
  }
  
  public void setContentStreamHashesAsPropValues(List<String> hashes)
    throws IOException {
    
    forker.setContentStreamHashesAsPropValues(hashes);
    forker.checkForDestruction();
  }
  
  /**
   * Needs length, MIME type, hashes and temporary file stream all set. Otherwise the whole fork is
   * destroyed with the same exception that is thrown here, so the other parties stop waiting.
   */
  public void commit() throws IOException {
    if (!forker.temporaryFileWriterDataComplete()) {
      IOException e = new IOException("Data incomplete");
      destroy(e);
      throw e;
    }
    try {
      forker.commitFromTemporaryFileWriter();
    } catch (InterruptedException exception) {
      throw new CmisRuntimeException(exception.getMessage(), exception);
    }
  }
  
  public void destroy(Throwable cause) {
    forker.destroy("Temporary File Writer", cause);
  }
}
