/*
 * Forks one upload so that three parties work on it at once. An OpenCMIS-side output stream is
 * built over two bounded pipes, and a temporary file writer and a content store writer each read
 * one pipe through their own input stream. The writers' results and the content IDs are stored
 * here under the forker's lock, while blocking exchanges hand the servlet request and the
 * temporary file stream between threads. Each party ends with its commit method, which closes its
 * stream and waits until all three have committed or destroy was called. After destroy, waiting
 * and later commits throw the first stored cause.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StreamForker {
  private static final int KBYTE = 1024;
  /**
   * Default buffer per pipe is 10 * 1024 = 10240 bytes, used by the no-argument constructor.
   */
  private static final int PIPE_SIZE = 10 * KBYTE;
  private TemporaryFileWriterInputStream temporaryFileWriterInputStream;
  private ContentStoreWriterInputStream contentStoreWriterInputStream;
  private OpenCmisOutputStream openCmisOutputStream;
  
  private String contentStreamId;
  private String repositoryId;
  private String tenant;
  private String contentStreamFileName;
  private String contentStreamMimeTypeFromOpenCmis;
  private String contentStreamMimeTypeFromTemporaryFileWriter;
  private Long contentStreamLength;
  private List<String> contentStreamHashes;
  /**
   * Only passed on into the FinalizedInputStream. It is separate from the cause kept by the commit
   * coordinator, which is what commits and checkForDestruction throw.
   */
  private Exception contentStreamException;
  /**
   * Milliseconds taken once when construction finishes, and carried into every
   * FinalizedInputStream built later.
   */
  private long startTime = 0;

  /**
   * The two exchanges and the coordinator wait and notify on their own monitors, not on the
   * forker, so a thread blocked in one of them does not hold the forker's lock.
   */
  private RequestExchange requestExchange = new RequestExchange();
  private TemporaryFileInputStreamExchange temporaryFileInputStreamExchange = new TemporaryFileInputStreamExchange();
  private CommitCoordinator commitCoordinator = new CommitCoordinator();
  
  public StreamForker() throws IOException {
    this(PIPE_SIZE);
  }

  /**
   * Each pipe gets pipeSize bytes of buffer, and PipedInputStream rejects a size of zero or less
   * with IllegalArgumentException. Both pipes go to the OpenCMIS stream, while each reader stream
   * is built over exactly one of them.
   */
  public StreamForker(int pipeSize) throws IOException {
    PipedInputStream temporaryFileWriterPipedInputStream = new PipedInputStream(pipeSize);
    PipedInputStream contentStoreWriterPipedInputStream = new PipedInputStream(pipeSize);

    openCmisOutputStream = 
      new OpenCmisOutputStream(this, temporaryFileWriterPipedInputStream, contentStoreWriterPipedInputStream);
    temporaryFileWriterInputStream = 
      new TemporaryFileWriterInputStream(this, temporaryFileWriterPipedInputStream);
    contentStoreWriterInputStream = 
      new ContentStoreWriterInputStream(this, contentStoreWriterPipedInputStream);
    startTime = System.currentTimeMillis();
  }
  
  public OpenCmisOutputStream outputStreamForOpenCmis() {
    return openCmisOutputStream;
  }
  
  public TemporaryFileWriterInputStream inputStreamForTemporaryFileWriter() {
    return temporaryFileWriterInputStream;
  }
  
  public ContentStoreWriterInputStream inputStreamForContentStoreWriter() {
    return contentStoreWriterInputStream;
  }
  
  /**
   * Wakes every thread blocked in temporaryFileInputStream().
   */
  void setTemporaryFileInputStream(RewindableInputStream value) {
    temporaryFileInputStreamExchange.set(value);
  }
  
  /**
   * Blocks until a stream is set or the exchange is disabled by commitFromTemporaryFileWriter or
   * destroy; after a disable with no stream set, it returns null.
   */
  RewindableInputStream temporaryFileInputStream() 
    throws InterruptedException {
    return temporaryFileInputStreamExchange.get();
  }
  
  void setHttpServletRequest(HttpServletRequest value) {
    requestExchange.set(value);
  }
  
  /**
   * Unblocks httpServletRequest() without supplying a request, so callers get null unless
   * setHttpServletRequest ran first.
   */
  void releaseHttpServletRequest() {
    requestExchange.release();
  }
  
  /**
   * The setters and readers below share the forker's lock, so the completeness checks and
   * inputStreamForOpenCmis see a consistent set of values.
   */
  synchronized void setContentInfo(String contentStreamId, String repositoryId, String tenant) {
    this.contentStreamId = contentStreamId;
    this.repositoryId = repositoryId;
    this.tenant = tenant;
  }

  synchronized void setContentStreamFileName(String value) {
    contentStreamFileName = value;    
  }
  
  synchronized void setContentStreamMimeTypeFromTemporaryFileWriter(String value) {
    contentStreamMimeTypeFromTemporaryFileWriter = value;
  }
  
  synchronized void setContentStreamMimeTypeFromOpenCmis(String value) {
    contentStreamMimeTypeFromOpenCmis = value;
  }
  
  synchronized void setContentStreamLength(long value) {
    contentStreamLength = value;
  }
  
  synchronized void setContentStreamHashesAsPropValues(List<String> value) throws IOException {
    contentStreamHashes = value;
  }
  
  protected synchronized void setContentStreamException(Exception exception) {
    contentStreamException = exception;
  }
  
  HttpServletRequest httpServletRequest() throws InterruptedException {
    return requestExchange.get();
  }
  
  /**
   * True only once the temporary file stream, detected MIME type, length and hashes are all set.
   * It uses peek so the check never blocks on the exchange.
   */
  synchronized boolean temporaryFileWriterDataComplete() {
    if ((temporaryFileInputStreamExchange.peek() == null)
      || (contentStreamMimeTypeFromTemporaryFileWriter == null)
      || (contentStreamLength == null)
      || (contentStreamHashes == null)) {
      
      return false;
    }
    return true;
  }
  
  /**
   * True once content stream ID, repository ID and tenant have all been set through
   * setContentInfo.
   */
  synchronized boolean contentStoreWriterDataComplete() {
    if ((contentStreamId == null)
      || (repositoryId == null)
      || (tenant == null)) {
      
      return false;
    }
    return true;
  }
  
  /**
   * Closes this party's stream, then blocks until all three parties have committed or the fork was
   * destroyed; in the second case the stored cause is thrown.
   */
  public void commitFromOpenCmis() throws IOException, InterruptedException {
    openCmisOutputStream.unconditionalClose();
    commitCoordinator.commitFromOpenCmis();
  }
  
  /**
   * Disabling the exchange releases any thread still waiting in temporaryFileInputStream(), since
   * the writer has finished publishing once it commits.
   */
  public void commitFromTemporaryFileWriter() throws IOException, InterruptedException {
    temporaryFileWriterInputStream.unconditionalClose();
    temporaryFileInputStreamExchange.disable();
    commitCoordinator.commitFromTemporaryFileWriter();
  }
  
  void cancelFromContentStoreWriter() {
    openCmisOutputStream.cancelFromContentStoreWriter();
  }

  public void commitFromContentStoreWriter() throws IOException, InterruptedException {
    contentStoreWriterInputStream.unconditionalClose();
    commitCoordinator.commitFromContentStoreWriter();
  }
      
  /**
   * The cause is stored first, so a thread that fails on one of the streams closed next already
   * finds it through checkForDestruction. Releasing both exchanges leaves no thread blocked
   * waiting for a request or a temporary file stream.
   */
  public void destroy(String destroyingThread, Throwable cause) {
    commitCoordinator.destroy(destroyingThread, cause);
    openCmisOutputStream.unconditionalClose();
    temporaryFileWriterInputStream.unconditionalClose();
    contentStoreWriterInputStream.unconditionalClose();
    requestExchange.release();
    temporaryFileInputStreamExchange.disable();
  }
  
  /**
   * Returns normally unless destroy has stored a cause, which is then thrown.
   */
  void checkForDestruction() throws IOException {
    commitCoordinator.checkForDestruction();
  }
  
  /**
   * Precondition: setContentStreamLength must have run, because unboxing a null Long here throws
   * NullPointerException.
   */
  synchronized long contentStreamLength() {
    return contentStreamLength;
  }
  
  synchronized String contentStreamMimeTypeFromOpenCmis() {
    return contentStreamMimeTypeFromOpenCmis;
  }
  
  synchronized String contentStreamFileName() {
    return contentStreamFileName;
  }
  
  /**
   * Builds a new snapshot on each call under the lock. It carries the MIME type detected by the
   * temporary file writer, not the one supplied by OpenCMIS.
   */
  synchronized FinalizedInputStream inputStreamForOpenCmis() {
    return new FinalizedInputStream(
      contentStreamId, contentStreamMimeTypeFromTemporaryFileWriter, contentStreamLength, 
      contentStreamHashes, repositoryId, tenant,  startTime, contentStreamException);
  }
  
  /**
   * One-shot handoff of the servlet request: get blocks until set or release has been called once,
   * and later calls return at once.
   */
  private static class RequestExchange {
    private HttpServletRequest value;
    private boolean set = false;
    
    public synchronized void set(HttpServletRequest value) {
      this.value = value;
      release();
    }

    public synchronized void release() {
      set = true;
      notifyAll();
    }
    
    public synchronized HttpServletRequest get() throws InterruptedException {
      while (!set) {
        wait();
      }
      return value;
    }    
  }
  
  /**
   * One-shot handoff of the temporary file stream that can also be switched off, after which get
   * stops waiting.
   */
  private static class TemporaryFileInputStreamExchange {
    private boolean enabled = true;
    private RewindableInputStream value;

    public synchronized void set(RewindableInputStream value) {
      this.value = value;
      notifyAll();
    }

    public synchronized void disable() {
      enabled = false;
      notifyAll();
    }

    public synchronized RewindableInputStream get() 
      throws InterruptedException {
      
      // Returns the stream as soon as it is set, even after disable; if disable comes first with
      // no stream set, this returns null.
      while (enabled && (value == null)) {
        wait();
      }
      return value;
    }
    
    public synchronized RewindableInputStream peek() {
      return value;
    }
    
  }
  
  /**
   * Tracks which of the three parties have committed and the first destruction cause. All state is
   * guarded by this object's monitor, which wait releases while a party waits.
   */
  private static class CommitCoordinator {
    private boolean fromOpenCmis = false;
    private boolean fromTemporaryFileWriter = false;
    private boolean fromContentStoreWriter = false;
    
    private IOException destructionCause;
    private RuntimeException runtimeProblem;
    
    public synchronized void commitFromOpenCmis() throws IOException, InterruptedException {
      fromOpenCmis = true;
      waitForCompletion();
      checkForDestruction();
    }

    /**
     * The last party to commit finds the phase already complete and must call notifyAll, or the
     * earlier parties waiting below would never wake. The loop also re-checks after spurious
     * wakeups.
     */
    private void waitForCompletion() throws InterruptedException {
      if (commitPhaseComplete()) {
        notifyAll();
      }
      while (!commitPhaseComplete()) {
        wait();
      }
    }
    
    /**
     * Complete when all three parties have committed or destroy has stored a cause.
     */
    private boolean commitPhaseComplete() {
      if (!fromAll() && !causeStored()) {
        return false;
      }
      return true;
    }

    boolean fromAll() {
      if (fromOpenCmis
        && fromTemporaryFileWriter
        && fromContentStoreWriter) {
        return true;
      }
      return false;
    }
    
    private boolean causeStored() {
      if (destructionCause == null
        && runtimeProblem == null) {
        return false;
      }
      return true;
    }
    
    public synchronized void commitFromTemporaryFileWriter() 
      throws IOException, InterruptedException {

      fromTemporaryFileWriter = true;
      waitForCompletion();
      checkForDestruction();
    }
    
    public synchronized void commitFromContentStoreWriter() 
      throws IOException, InterruptedException {

      fromContentStoreWriter = true;
      waitForCompletion();
      checkForDestruction();
    }
    
    /**
     * Only the first destroy stores a cause and notifies; later calls change nothing, so every
     * party sees the earliest failure.
     */
    public synchronized void destroy(
      String destroyingThread, Throwable cause) {

      if (!causeStored()) {
        storeCause(destroyingThread, cause);
        notifyAll();
      }
    }
    
    /**
     * Example: destroy("Temporary File Writer", new IOException("Data incomplete")) stores an
     * IOException with message "Temporary File Writer: Data incomplete" that wraps the original. A
     * RuntimeException is kept unchanged, and a null cause yields the thread name followed by ":
     * No destruction cause specified".
     */
    private void storeCause(String destroyingThread, Throwable cause) {
      if (cause != null) {
        if (!(cause instanceof RuntimeException)) {
          destructionCause = 
            new IOException(causeMessage(destroyingThread, cause.getMessage()), cause);
        } else {
          runtimeProblem = (RuntimeException) cause;
        }
      } else {
        destructionCause = 
          new IOException(causeMessage(destroyingThread, "No destruction cause specified"), cause);
      }
    }
    
    private static String causeMessage(String destroyingThread, String causeMessage) {
      return destroyingThread +": " +causeMessage;
    }
    
    
    /**
     * At most one of the two fields is ever set, because storeCause sets one of them and destroy
     * calls it only once.
     */
    public synchronized void checkForDestruction() throws IOException {
      if (destructionCause != null) {
        throw destructionCause;
      }
      if (runtimeProblem != null) {
        throw runtimeProblem;
      }
    }
    
  }

	/**
	 * Time recorded at construction, in milliseconds since the epoch.
	 */
	public long getStartTime() {
		return startTime;
	}
  
}
