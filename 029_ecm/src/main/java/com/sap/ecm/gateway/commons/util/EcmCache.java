/*
 * Caches a single value and reloads it through the subclass's read once the timeout has passed.
 * get reads the volatile entry without locking, and only on expiry takes the lock and checks
 * again, so threads that arrive together trigger a single read. invalidate sets the current
 * entry's expiry to zero so the next get reloads. now() can be overridden to supply a different
 * clock.
 */
package com.sap.ecm.gateway.commons.util;

public abstract class EcmCache<E>
{
  private static class CacheEntry<E>
  {
    private E data;
    private long expirationDate;
  }

  private final Object lock = new Object();

  private long timeout;
  /**
   * Volatile so a thread reading outside the lock sees the new entry with its fields already set.
   */
  private volatile CacheEntry<E> entry;

  // ----------------------------------------------------------------------

  public EcmCache(long timeout)
  {
    this.timeout = timeout;
  }

  // ----------------------------------------------------------------------

  public E get(EcmContext context)
  {
    // A local copy, so the entry that is checked and the entry whose data is returned are the same
    // object even if another thread replaces the field meanwhile.
    CacheEntry<E> tmpEntry = entry;

    if(isExpired(tmpEntry))
    {
      synchronized(lock)
      {
        tmpEntry = entry;

        // Checked again inside the lock because another thread may have reloaded while this one
        // waited. If read throws, the old entry stays and the exception propagates.
        if(isExpired(tmpEntry))
        {
          tmpEntry = new CacheEntry<E>();
          tmpEntry.data = read(context);
          // Example: timeout 60000 and now 1000 give an expiry of 61000. Because isExpired uses a
          // strict comparison, the entry is still valid at exactly 61000.
          tmpEntry.expirationDate = now() + timeout;
          entry = tmpEntry;
        }
      }
    }

    return tmpEntry.data;
  }
  
  // ----------------------------------------------------------------------
  
  public void invalidate()
  {
  	if (entry != null)
  	{
  		// 0 makes the entry count as expired on the next get(), even within the same millisecond
  		entry.expirationDate = 0;
  	}
  }

  // ----------------------------------------------------------------------

  private boolean isExpired(CacheEntry<E> entry)
  {
    if(entry == null || entry.expirationDate < now())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // ----------------------------------------------------------------------

  protected abstract E read(EcmContext context);

  // ----------------------------------------------------------------------

  protected long now()
  {
    return System.currentTimeMillis();
  }
  
}
