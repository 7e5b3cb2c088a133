package com.sap.ecm.server.internal;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * servertime helper
 *
 */
public class EcmServerTime {

  /**
   * Read/write lock so many readers can check the flag together while a setter updates it
   * exclusively.
   */
  private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Starts as true, so writes are allowed until setWriteAllowed(false) is called.
   */
  private static boolean isWriteAllowed = true;

  /**
   * should the write be allowed
   * @throws EcmServerTimeException when server time is wrong
   */
  public static void checkWriteAllowed() {
    // Throws an unchecked exception, so callers need no throws clause and the write is aborted.
    if (!isWriteAllowed()) {
      throw new EcmServerTimeException("server time wrong");
    }
  }

  /**
   * get the servertime allowed flag
   * @return flag
   */
  public static boolean isWriteAllowed() {
    lock.readLock().lock();
    try {
      return isWriteAllowed;
    } finally {
      lock.readLock().unlock();
    }

  }

  /**
   * set the servertime allowed flag
   * @param isWriteAllowed
   */
  public static void setWriteAllowed(boolean isWriteAllowed) {
    lock.writeLock().lock();
    try {
      EcmServerTime.isWriteAllowed = isWriteAllowed;
    } finally {
      lock.writeLock().unlock();
    }
  }
}
