/*
 * Base input stream that forwards each operation to a replaceable delegate. For read, skip,
 * available, reset and close it then asks the shared StreamForker whether the fork was destroyed.
 * The check sits in a finally block, so it runs even when the delegate call throws. mark and
 * markSupported are forwarded without any check.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.InputStream;

public class DecoratingInputStream extends InputStream {
  private StreamForker forker;
  /**
   * Volatile so that a delegate swapped through setDelegate is seen by whichever thread reads
   * next.
   */
  private volatile InputStream delegate;

  public DecoratingInputStream(StreamForker forker, InputStream delegate) {
    this.forker = forker;
    this.delegate = delegate;
  }

  protected void setDelegate(InputStream delegate) throws IOException {
    this.delegate = delegate;
  }

  @Override
  public int available() throws IOException {

    try {
      return delegate.available();
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  public void close() throws IOException {

    try {
      uncheckedClose();
    } finally {
      forker.checkForDestruction();
    }
  }

  /**
   * Hook that lets subclasses change what closing means. Both close and unconditionalClose go
   * through it.
   */
  protected void uncheckedClose() throws IOException {
    delegate.close();
  }

  /**
   * Closes while ignoring any IOException, and skips the destruction check that close performs.
   */
  void unconditionalClose() {
    try {
      uncheckedClose();
    } catch (IOException e) {
    }
  }

  @Override
  public void mark(int readLimit) {
    delegate.mark(readLimit);
  }

  @Override
  public boolean markSupported() {
    return delegate.markSupported();
  }

  @Override
  public int read() throws IOException {

    try {
      return delegate.read();
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {

    try {
      return delegate.read(b, off, len);
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  public int read(byte[] b) throws IOException {

    try {
      return delegate.read(b);
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  public void reset() throws IOException {

    try {
      delegate.reset();
    } finally {
      forker.checkForDestruction();
    }
  }

  @Override
  public long skip(long n) throws IOException {

    try {
      return delegate.skip(n);
    } finally {
      forker.checkForDestruction();
    }
  }

}
