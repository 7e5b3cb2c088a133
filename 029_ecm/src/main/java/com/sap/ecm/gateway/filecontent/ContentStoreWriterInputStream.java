/*
 * Input side given to the content store writer thread. It reads the forked upload from a pipe
 * through the shared StreamForker, and the calls that go through the forker then check it for
 * destruction. When the writer needs to read the content a second time, rewind cancels the pipe
 * and switches the delegate to a rewindable stream taken from the forker's temporary file. commit
 * reports completion back to the forker, or destroys the whole fork when the forker says the data
 * is incomplete.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.PipedInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ContentStoreWriterInputStream extends RewindableInputStream {
  private StreamForker forker;
  /**
   * Null until the first rewind. Once it is set, close no longer closes anything, and later
   * rewinds go straight to this stream.
   */
  private volatile RewindableInputStream rewindableDelegate;

  ContentStoreWriterInputStream(StreamForker forker, PipedInputStream delegate) {
    super(forker, delegate);
    this.forker = forker;
  }

  public HttpServletRequest httpServletRequest() throws IOException {
    try {
      return forker.httpServletRequest();
    } catch (InterruptedException e) {
      throw new CmisRuntimeException(e.getMessage(), e);
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  protected void uncheckedClose() throws IOException {
    if (rewindableDelegate == null) {
      super.uncheckedClose();
    }
  }

  public void rewind() throws IOException {
    try {
      if (rewindableDelegate == null) {
        try {
          // Stops the forker feeding this pipe and closes the pipe before the delegate is swapped,
          // so reading resumes from the temporary file stream instead.
          cancel();
          setDelegate(forker.temporaryFileInputStream());
        } catch (InterruptedException e) {
          throw new CmisRuntimeException(e.getMessage(), e);
        }
      }

      rewindableDelegate.rewind();
    } finally {
      forker.checkForDestruction();
    }
  }

  private void cancel() throws IOException {
    forker.cancelFromContentStoreWriter();
    close();
  }

  private void setDelegate(RewindableInputStream rewindableDelegate) throws IOException {
    if (rewindableDelegate == null)
      throw new IOException("Temporary file writer thread terminated w/o setting rewindable input stream");
    super.setDelegate(rewindableDelegate);
    this.rewindableDelegate = rewindableDelegate;
  }

  public void setContentInfo(String contentStreamId, String repositoryId, String tenant) throws IOException {
    forker.setContentInfo(contentStreamId, repositoryId, tenant);
    forker.checkForDestruction();
  }

  public void commit() throws IOException {
    // A partial upload is never committed. The shared fork is destroyed with the same exception
    // before that exception is thrown to the caller.
    if (!forker.contentStoreWriterDataComplete()) {
      IOException e = new IOException("Data incomplete");
      destroy(e);
      throw e;
    }

    try {
      forker.commitFromContentStoreWriter();
    } catch (InterruptedException e) {
      throw new CmisRuntimeException(e.getMessage(), e);
    }
  }

  public void destroy(Throwable cause) {
    forker.destroy("Content Store Writer", cause);
  }

  @Override
  public String getMimeType() {
    return null;
  }
}
