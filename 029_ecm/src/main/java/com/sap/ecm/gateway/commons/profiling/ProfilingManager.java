/*
 * A process-wide singleton that collects one profiling tree per request thread and appends
 * qualifying trees to log/profiling.log. The filter calls startRequest and finishRequest around
 * each request. Between those calls, application code calls enter, exit, enterService, exitService
 * and profile, which record only at level FINE, and the setters for user, tenant, repository and
 * similar fields, which record at any level except OFF. finishRequest passes the thread's
 * ProfilingRequest to write, which drops it unless it passes the user, tenant, repository and
 * duration filters, then recycles it for that thread's next request.
 */
package com.sap.ecm.gateway.commons.profiling;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class ProfilingManager {
  private static final Logger LOG = Logger.getLogger(ProfilingManager.class);

  /**
   * setLevel accepts any int: a value other than these three still passes the OFF checks but not
   * the FINE-only checks.
   */
  public static final int PROFILING_OFF = 0;
  public static final int PROFILING_BASIC = 1;
  public static final int PROFILING_FINE = 2;

  private static final ProfilingManager INSTANCE = new ProfilingManager();

  private static final SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ");

  /**
   * Read on every call without a lock, so a change takes effect in the middle of a request; e.g.
   * switching to OFF between start and finish leaves that request unwritten.
   */
  private AtomicInteger level = new AtomicInteger(0);
  /**
   * Sequence numbers start at 1 because incrementAndGet is used.
   */
  private AtomicLong counter = new AtomicLong(0);

  /**
   * An empty set means no filtering on that field; the sets are accessed only inside the
   * synchronized setFilters and write.
   */
  private final Set<String> userFilter = new HashSet<String>();
  private final Set<String> tenantFilter = new HashSet<String>();
  private final Set<String> repositoryFilter = new HashSet<String>();
  private long durationFilter = 0;

  /**
   * Opened lazily by writeToLogStream and reset to null after a failed write, so the next write
   * reopens the file.
   */
  private static FileOutputStream logStream = null;
  private long logSize = 0;
  private AtomicLong logMaxSize = new AtomicLong(10485760); // Default value 10 MB

  /**
   * Each thread reuses one ProfilingRequest, created on first use and recycled after each write.
   */
  private final ThreadLocal<ProfilingRequest> threadProfile = new ThreadLocal<ProfilingRequest>() {
    @Override
    protected ProfilingRequest initialValue() {
      return new ProfilingRequest();
    }
  };

  public static ProfilingManager getInstance() {
    return INSTANCE;
  }

  public void setLevel(int level) {
    this.level.set(level);
  }

  public int getLevel() {
    return level.get();
  }

  public boolean isProfilingEnabled() {
    if (level.get() != PROFILING_OFF) {
      return true;
    }
    return false;
  }

  public void setMaximumFileSize(long size) {
    logMaxSize.set(size);
  }

  public long getMaximumFileSize() {
    return logMaxSize.get();
  }

  /**
   * A null collection leaves that filter unchanged, while an empty one clears it; the duration is
   * always replaced. The change is logged only when a set's contents differ, not when only the
   * duration changes.
   */
  public synchronized void setFilters(Collection<String> users, Collection<String> tenants,
      Collection<String> repositories, long duration) {
    boolean changed = false;
    if (users != null) {
      changed = differs(users, userFilter);
      userFilter.clear();
      userFilter.addAll(users);
    }
    if (tenants != null) {
      changed = changed || differs(tenants, tenantFilter);
      tenantFilter.clear();
      tenantFilter.addAll(tenants);
    }
    if (repositories != null) {
      changed = changed || differs(repositories, repositoryFilter);
      repositoryFilter.clear();
      repositoryFilter.addAll(repositories);
    }
    durationFilter = duration;

    StringBuilder sb = new StringBuilder("Filter change:\n");
    sb.append("  User filter: ").append(userFilter).append("\n");
    sb.append("  Tenant filter: ").append(tenantFilter).append("\n");
    sb.append("  Repository filter: ").append(repositoryFilter).append("\n");
    sb.append("  Duration filter: ").append(duration).append(" ms\n\n");

    try {
      if (changed) {
        String date = sdf.format(new Date());
        writeToLogStream(date + sb.toString());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Order-insensitive comparison: sizes first, then each set member is looked up in the
   * collection. Duplicates in coll make the sizes differ, so [a, a] against {a} counts as changed.
   */
  private boolean differs(Collection<String> coll, Set<String> set) {
    if (coll == null && set == null) {
      return false;
    } else if (coll == null && set != null) {
      return true;
    } else if (coll != null && set == null) {
      return true;
    } else {
      if (coll.size() != set.size()) {
        return true;
      } else {
        for (String next : set) {
          if (!coll.contains(next)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void startRequest(ServletRequest request, ServletResponse response) {
    // The reset happens before the level check, so it runs for every request even when profiling
    // is off.
    VmInfo.resetThreadStackDumpCounters();
    if (level.get() == PROFILING_OFF) {
      return;
    }
    // Sequence numbers come from the shared counter, so they increase across all threads in start
    // order.
    threadProfile.get().startRequest(counter.incrementAndGet(), request, response);
  }

  public void finishRequest() {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    ProfilingRequest pr = threadProfile.get();
    pr.finishRequest();
    write(pr);
    // Recycled after write so the thread starts its next request empty; write has already read the
    // fields through toString.
    pr.recycle();
  }

  public void enter(String action, Object... data) {
    if (level.get() != PROFILING_FINE) {
      return;
    }
    threadProfile.get().enter(action, data);
  }

  public void enterService(Object... data) {
    if (level.get() != PROFILING_FINE) {
      return;
    }

    // Each call closes the previously open service event; see ProfilingRequest.enterService.
    threadProfile.get().enterService("Service", data);
  }

  public void profile(String msg, Object... data) {
    if (level.get() != PROFILING_FINE) {
      return;
    }
    threadProfile.get().profile(msg, data);
  }

  public void exit() {
    if (level.get() != PROFILING_FINE) {
      return;
    }
    threadProfile.get().exit();
  }

  public void exitService() {
    if (level.get() != PROFILING_FINE) {
      return;
    }
    threadProfile.get().exitService();
  }

  public void setUser(String user) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setUser(user);
  }

  public void setTenant(String tenant) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setTenant(tenant);
  }

  public void setUniqueRepName(String uniqueRepName) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setUniqueRepName(uniqueRepName);
  }

  public void setRepository(String repository) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setRepository(repository);
  }

  /**
   * Synchronized so filter reads and file writes from many request threads don't interleave. A
   * request is written only if each non-empty filter contains its value and it lasted at least
   * durationFilter; e.g. a 500 ms filter drops a 499 ms request and keeps a 500 ms one.
   */
  private synchronized void write(ProfilingRequest pr) {
    if (!userFilter.isEmpty() && !userFilter.contains(pr.getUser())) {
      return;
    }
    if (!tenantFilter.isEmpty() && !tenantFilter.contains(pr.getTenant())) {
      return;
    }
    if (!repositoryFilter.isEmpty() && !repositoryFilter.contains(pr.getRepository())) {
      return;
    }
    if (durationFilter > pr.getDuration()) {
      return;
    }

    try {
      String date = sdf.format(new Date(pr.getStartTimestamp()));
      writeToLogStream(date + pr.toString());
    } catch (IOException e) {
      // Clearing the field makes the next write reopen the file; the old stream is not closed
      // here.
      logStream = null;
      LOG.error("Could not write to profiling log: " + e.getMessage(), e);
    }
  }

  private void writeToLogStream(String s) throws IOException {
    if (logStream == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Creating new profiling.log.");
      }
      File profDir = new File("log");
      profDir.mkdir();
      File profFile = new File(profDir, "profiling.log");
      // An existing file is appended to, so its current length seeds the size count used for
      // rotation.
      logSize = profFile.isFile() ? profFile.length() : 0;
      logStream = new FileOutputStream(profFile, true);
    }
    byte[] bytes = s.getBytes("UTF-8");
    logStream.write(bytes);
    logStream.flush();
    logSize += bytes.length;

    // Rename the current log to profiling.log.old and create a new empty profiling.log when the max file size is
    // reached
    if (logSize > logMaxSize.get()) {
      logStream.close();
      File profDir = new File("log");
      File profFile = new File(profDir, "profiling.log");
      File profNext = new File(profDir, "profiling.log.old");
      // Only one older generation is kept: the previous .old file is deleted before the rename.
      profNext.delete();
      profFile.renameTo(profNext);
      // Reopened without append because the file was just moved away; the size count restarts at
      // 0.
      logStream = new FileOutputStream(profFile);
      logSize = 0;
    }
  }

  public void setAccount(String account) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setAccount(account);
  }

  public void setApplication(String application) {
    if (level.get() == PROFILING_OFF) {
      return;
    }
    threadProfile.get().setApplication(application);
  }
}
