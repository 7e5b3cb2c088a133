/*
 * Output stream given to the OpenCMIS request thread; it copies each written byte into two pipes,
 * one feeding the temporary file writer and one feeding the content store writer. Each write,
 * flush and close first calls releaseHttpServletRequest on the shared StreamForker and finally
 * checks it for destruction. Failures are not thrown to the caller. They are recorded on the
 * forker as the content stream exception, and both pipes are replaced by a sink that discards
 * bytes, so the request can keep writing. getLength and getInputStream commit the OpenCMIS side of
 * the fork before asking the forker for the length or the stream.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.chemistry.opencmis.server.shared.RequestAwareTempStoreOutputStream;

public class OpenCmisOutputStream extends RequestAwareTempStoreOutputStream {
  private StreamForker forker;
  /**
   * Volatile so that a replacement with the discarding sink is seen at once by the thread that
   * writes.
   */
  private volatile OutputStream temporaryFileWriterOutputStream;
  private volatile OutputStream contentStoreWriterOutputStream;

  public OpenCmisOutputStream(StreamForker forker, PipedInputStream temporaryFileWriterInputStream, PipedInputStream contentStoreWriterInputStream) throws IOException {
    this.forker = forker;
    // The pipes are connected here, so neither PipedInputStream may already be connected, or the
    // constructor throws IOException.
    temporaryFileWriterOutputStream = new PipedOutputStream(temporaryFileWriterInputStream);
    contentStoreWriterOutputStream = new PipedOutputStream(contentStoreWriterInputStream);
  }

  public void close() {
    try {
      try {
        forker.releaseHttpServletRequest();
        uncheckedClose();
      } finally {
        forker.checkForDestruction();
      }
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }
  }

  /**
   * After this, writes go nowhere and closing does nothing, while the recorded exception keeps the
   * failure available through the forker.
   */
  void disconnectOutputStreamsDueTo(Exception cause) {
    forker.setContentStreamException(cause);
    disconnectTemporaryFileWriterOutputStream();
    disconnectContentStoreWriterOutputStream();
  }

  private void disconnectTemporaryFileWriterOutputStream() {
    temporaryFileWriterOutputStream = new NullOutputStream();
  }

  /**
   * Sink whose write ignores its byte. The inherited array writes call write for each byte, so
   * nothing is kept.
   */
  private static class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) throws IOException {
    }
  }

  private void disconnectContentStoreWriterOutputStream() {
    contentStoreWriterOutputStream = new NullOutputStream();
  }

  void uncheckedClose() throws IOException {
    temporaryFileWriterOutputStream.close();
    contentStoreWriterOutputStream.close();
  }

  void unconditionalClose() {
    try {
      uncheckedClose();
    } catch (IOException e) {
    }
  }

  public void flush() throws IOException {
    try {
      try {
        forker.releaseHttpServletRequest();
        temporaryFileWriterOutputStream.flush();
        contentStoreWriterOutputStream.flush();
      } finally {
        forker.checkForDestruction();
      }
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }
  }

  public void write(int b) throws IOException {
    try {
      try {
        forker.releaseHttpServletRequest();
        temporaryFileWriterOutputStream.write(b);
        // The temporary file pipe is written first and must succeed. A failure on the content
        // store pipe is tolerated only if, by the time of the check, the field already holds the
        // discarding sink, as after cancelFromContentStoreWriter.
        try {
          contentStoreWriterOutputStream.write(b);
        } catch (IOException e) {
          if (!contentStoreWriterOutputStreamDisconnected())
            throw e;
        }
      } finally {
        forker.checkForDestruction();
      }
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }
  }

  private boolean contentStoreWriterOutputStreamDisconnected() {
    return (contentStoreWriterOutputStream instanceof NullOutputStream);
  }

  public void write(byte[] b) throws IOException {
    try {
      try {
        forker.releaseHttpServletRequest();
        temporaryFileWriterOutputStream.write(b);
        try {
          contentStoreWriterOutputStream.write(b);
        } catch (IOException e) {
          if (!contentStoreWriterOutputStreamDisconnected())
            throw e;
        }
      } finally {
        forker.checkForDestruction();
      }
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    try {
      try {
        forker.releaseHttpServletRequest();
        temporaryFileWriterOutputStream.write(b, off, len);
        try {
          contentStoreWriterOutputStream.write(b, off, len);
        } catch (IOException e) {
          if (!contentStoreWriterOutputStreamDisconnected())
            throw e;
        }
      } finally {
        forker.checkForDestruction();
      }
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }
  }

  /**
   * Returns -1 instead of throwing when the commit or the length lookup fails. An
   * InterruptedException during commit is first wrapped in a CmisStorageException.
   */
  public long getLength() {
    try {
      try {
        commit();
      } catch (IOException e) {
        throw new CmisStorageException(e.getMessage(), e);
      }

      return forker.contentStreamLength();
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
      return -1;
    }
  }

  /**
   * Even when commit fails, the forker is still asked for its input stream, after the failure has
   * been recorded through disconnectOutputStreamsDueTo.
   */
  public InputStream getInputStream() {
    try {
      commit();
    } catch (Exception e) {
      disconnectOutputStreamsDueTo(e);
    }

    return forker.inputStreamForOpenCmis();
  }

  /**
   * Only the content store pipe is dropped; bytes keep flowing to the temporary file writer.
   */
  void cancelFromContentStoreWriter() {
    disconnectContentStoreWriterOutputStream();
  }

  private void commit() throws IOException {
    try {
      forker.commitFromOpenCmis();
    } catch (InterruptedException e) {
      throw new CmisStorageException(e.getMessage(), e);
    }
  }

  public void destroy(Throwable cause) {
    forker.destroy("OpenCMIS Request Thread", cause);
  }

  public void setFileName(String fileName) {
    forker.setContentStreamFileName(fileName);
  }

  public void setMimeType(String mimeType) {
    forker.setContentStreamMimeTypeFromOpenCmis(mimeType);
  }

  public void setHttpServletRequest(HttpServletRequest request) {
    forker.setHttpServletRequest(request);
  }

}
