/*
 * The reusable per-thread record of one request: timestamps, network byte counters from VmInfo,
 * context strings, and a list of ProfilingData trees with a cursor on the open event. enter opens
 * a nested event under the cursor, exit finishes it and moves up, profile adds a leaf, and
 * enterService and exitService keep at most one service event open at a time. toString closes the
 * request if it is still open and renders a header, the parameters, the context, the trees and the
 * HTTP status; recycle clears the record for the next use.
 */
package com.sap.ecm.gateway.commons.profiling;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProfilingRequest {
  private static final String PAD = "  ";

  /**
   * isActive gates all recording and recycle does not touch it; inRequest is cleared by recycle,
   * and when it is false while active, enter and profile restart the record through the private
   * startRequest.
   */
  private boolean isActive = false;
  private boolean inRequest = false;
  /**
   * Count of open service events; enterService closes the previous one first, which keeps it at 0
   * or 1.
   */
  private int serviceCounter = 0;

  private long sequence;
  private long startTimestamp;
  private long endTimestamp;
  private ServletRequest servletRequest;
  private ServletResponse servletResponse;
  private long startNetworkBytesRead = 0;
  private long endNetworkBytesRead = 0;
  private long startNetworkBytesWritten = 0;
  private long endNetworkBytesWritten = 0;

  private List<ProfilingData> children = new LinkedList<ProfilingData>();
  private ProfilingEvent currentEvent;

  private String user;
  private String tenant;
  private String uniqueRepName;
  private String repository;
  private String account;
  private String application;

  /**
   * Starts with empty fields, and isActive stays false until startRequest.
   */
  public ProfilingRequest() {
    recycle();
  }

  public void startRequest(long sequence, ServletRequest request, ServletResponse response) {
    isActive = true;
    startTimestamp = System.currentTimeMillis();
    this.sequence = sequence;
    this.servletRequest = request;
    this.servletResponse = response;

    // VmInfo may return null, in which case the start counters keep their previous values, which
    // are 0 after recycle.
    long[] nb = VmInfo.getNetworkBytes();
    if (nb != null) {
      startNetworkBytesRead = nb[0];
      startNetworkBytesWritten = nb[1];
    }

    inRequest = true;
  }

  /**
   * Clears all recorded data and opens a new record with sequence 0 and no servlet objects, so the
   * output shows ? for the method and URL.
   */
  private void startRequest() {
    recycle();
    startRequest(0L, null, null);
  }

  public void finishRequest() {
    endTimestamp = System.currentTimeMillis();
    // A service left open is closed by a single exit call on the current event.
    if (serviceCounter > 0) {
      exitService();
    }

    long[] nb = VmInfo.getNetworkBytes();
    if (nb != null) {
      endNetworkBytesRead = nb[0];
      endNetworkBytesWritten = nb[1];
    }

    inRequest = false;
    isActive = false;
  }

  public void enterService(String msg, Object... data) {
    if (!isActive) {
      return;
    }
    // Starting a new service first closes the previous one, so services appear as siblings, not
    // nested ones; e.g. two calls in a row with nothing else open give two top-level Service
    // events.
    if (serviceCounter > 0) {
      exitService();
    }

    enter(msg, data);
    serviceCounter++;
  }

  public void enter(String msg, Object... data) {
    if (!isActive) {
      return;
    }
    if (!inRequest) {
      startRequest();
    }

    // With an open event, the new event nests under it and becomes the cursor; otherwise it starts
    // a new top-level tree.
    if (currentEvent != null) {
      currentEvent = currentEvent.createChildEvent(msg, data);
    } else {
      currentEvent = new ProfilingEvent(null, msg, data);
      children.add(currentEvent);
    }
  }

  public void profile(String msg, Object... data) {
    if (!isActive) {
      return;
    }
    if (!inRequest) {
      startRequest();
    }

    if (currentEvent != null) {
      currentEvent.profile(msg, data);
    } else {
      children.add(new ProfilingData(null, msg, data));
    }
  }

  /**
   * Moves the cursor to the parent, which is null for top-level events, so the next enter starts a
   * new tree; with no open event this does nothing.
   */
  public void exit() {
    if (!isActive) {
      return;
    }
    if (currentEvent != null) {
      currentEvent.finish();
      currentEvent = currentEvent.getParent();
    }
  }

  public void exitService() {
    if (!isActive) {
      return;
    }
    exit();
    serviceCounter--;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getTenant() {
    return tenant;
  }

  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  public String getUniqueRepName() {
    return uniqueRepName;
  }

  public void setUniqueRepName(String uniqueRepName) {
    this.uniqueRepName = uniqueRepName;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(String repository) {
    this.repository = repository;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public long geEndTimestamp() {
    return endTimestamp;
  }

  /**
   * Meaningful only after finishRequest; before that the end time is 0 and the result is negative.
   */
  public long getDuration() {
    return endTimestamp - startTimestamp;
  }

  /**
   * Leaves isActive and servletResponse unchanged; the manager calls this after finishRequest has
   * cleared isActive.
   */
  public void recycle() {
    sequence = -1;
    startTimestamp = 0;
    endTimestamp = 0;
    servletRequest = null;
    startNetworkBytesRead = 0;
    endNetworkBytesRead = 0;
    startNetworkBytesWritten = 0;
    endNetworkBytesWritten = 0;

    user = null;
    tenant = null;
    uniqueRepName = null;
    repository = null;
    children.clear();
    currentEvent = null;
    inRequest = false;
    serviceCounter = 0;

    account = null;
    application = null;
  }

  @Override
  public String toString() {
    // Rendering an open record closes it first, which sets its end time and network counters.
    if (inRequest) {
      finishRequest();
    }

    StringBuilder sb = new StringBuilder();

    String method = "?";
    String url = "?";
    Map<String, String[]> parameters = null;
    if (servletRequest instanceof HttpServletRequest) {
      HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
      method = httpServletRequest.getMethod();
      url = httpServletRequest.getRequestURL().toString();
      parameters = httpServletRequest.getParameterMap();
    }

    sb.append(sequence).append(":\n");
    sb.append("<").append(endTimestamp - startTimestamp).append(" ms> ").append(method).append(" ").append(url)
        .append("\n");
    sb.append("  Network:\n");
    // Byte deltas are divided by 1000 and rounded, e.g. 1499 bytes prints 1 kb and 1500 bytes
    // prints 2 kb.
    sb.append("    Read: ").append(Math.round((endNetworkBytesRead - startNetworkBytesRead) / 1000.0))
        .append(" kb\n");
    sb.append("    Written: ").append(Math.round((endNetworkBytesWritten - startNetworkBytesWritten) / 1000.0))
        .append(" kb\n");

    if (parameters != null && !parameters.isEmpty()) {
      sb.append("  Parameters:\n");
      for (Map.Entry<String, String[]> p : parameters.entrySet()) {
        sb.append("    ").append(p.getKey()).append(": ");
        for (int i = 0; i < p.getValue().length; i++) {
          if (i > 0) {
            sb.append(", ");
          }
          sb.append(p.getValue()[i]);
        }
        sb.append('\n');
      }
    }

    sb.append("  User: ").append(user).append("\n");
    sb.append("  Tenant: ").append(tenant).append("\n");
    sb.append("  Account: ").append(account).append("\n");
    sb.append("  Application: ").append(application).append("\n");
    sb.append("  Unique Rep Name: ").append(uniqueRepName).append("\n");
    sb.append("  Repository: ").append(repository).append("\n");

    // Each top-level entry gets one pad before its own text, and its children render at level 2
    // and deeper.
    for (ProfilingData child : children) {
      sb.append(PAD);
      child.addToLogString(sb, 1);
    }
    // The status is read at render time, after the chain has returned.
    if (servletResponse instanceof HttpServletResponse) {
      sb.append("  HTTP status: ").append(((HttpServletResponse) servletResponse).getStatus()).append("\n");
    }
    sb.append('\n');

    return sb.toString();
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public void setApplication(String application) {
    this.application = application;
  }
}
