/*
 * Wraps every request passing through the filter chain. It tags the request and the log4j MDC with
 * a sequential correlation id, brackets the call with ProfilingManager start and finish, and swaps
 * the thread context class loader to this class's loader while the chain runs. HTTP responses are
 * wrapped so that any code setting status 500 logs its stack. Exceptions from the chain are logged
 * as warnings, except client aborts, and then rethrown; the MDC id is removed in every case.
 */
package com.sap.ecm.gateway.commons.profiling;

import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.AuditLogForwarder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Filter to enable profiling via the filter chain as well as adding log correlation ids
 *
 */
public class ProfilingFilter implements Filter {
  private static Logger logger = Logger.getLogger(ProfilingFilter.class);

  /** Counter to correlate log statements */
  private static AtomicLong logCorrelationCounter = new AtomicLong();
  
  /** Name of the log corrleation id attribute added to ServletRequest */
  public static final String LOG_CORRELATION_ATTRIBUTE_NAME = "ecmid";
  
  /**
   * marker to check if the SystemDao is initialized
   */
  private static SystemDao initMarker = null;

  /**
   * Shared singleton; its level decides whether startRequest and finishRequest record anything.
   */
  private final ProfilingManager profilingManager = ProfilingManager.getInstance();

  @Override
  public void init(FilterConfig config) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    try {
      // once we get a servlet request we want to make sure that the systemdao is initialized
      if (initMarker == null) {
        // Only the lookup result is kept, and its non-null value skips the call on later requests.
        initMarker = SystemDao.getInstance();
      }

      addLogCorrelationIds(request);

      // Must come before chain.doFilter so the per-thread ProfilingRequest is active when servlet
      // code calls enter or profile; finishRequest below closes it.
      profilingManager.startRequest(request, response);

      Thread currentThread = Thread.currentThread();
      ClassLoader oldContextLoader = currentThread.getContextClassLoader();
      // The chain runs with this class's loader as context loader; the old loader is restored only
      // when the chain returns normally, because the restore is not in the finally block.
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      // Passes the AuditLog singleton to AuditLogForwarder before any servlet code runs.
      AuditLogForwarder.setAuditLogIfNull(AuditLog.getInstance());

      if (response instanceof HttpServletResponse) {
        // Status changes made downstream pass through BlameResponseWrapper, which logs a stack
        // trace for 500.
        HttpServletResponse httpServletResponse = new BlameResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, httpServletResponse);
      } else {
        // response unknown
        chain.doFilter(request, response);
      }

      currentThread.setContextClassLoader(oldContextLoader);

      // Read after the chain returns; a 500 is logged once more here as a summary warning, on top
      // of any stack trace from the wrapper.
      if (response instanceof HttpServletResponse) {
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        int status = httpServletResponse.getStatus();
        if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
          // Log internal error as warning for the requests which did not fail as soap request
          AbstractTracer.logWarning(logger, "ProfilingFilter.doFilter: internal server error on non-soap call", null,
              null, false, null);
        }
      }

      // Skipped when the chain throws, so in that case the thread's ProfilingRequest is neither
      // written nor recycled here.
      profilingManager.finishRequest();
    } catch (IOException e) {
      // Client aborts are matched on the class name text, so an exception whose class string
      // contains ClientAbortException is rethrown without a log entry.
      String classString = e.getClass().toString();
      if (!classString.contains("ClientAbortException")) {
        AbstractTracer.logWarning(logger,
            "ProfilingFilter.doFilter - IOException - message: " + e.getMessage() + " - class: " + classString, e,
            null);
      }
      throw e;
    } catch (ServletException e) {
      // Here the abort is detected in the message text, not in the class.
      if (e.getMessage() != null && e.getMessage().contains("ClientAbortException")) {
        // a ClientAbortException wrapped in a ServletException is not traced
      } else {
        AbstractTracer.logWarning(logger,
            "ProfilingFilter.doFilter - ServletException - message: " + e.getMessage() + " - class: " + e.getClass(), e,
            null);
      }
      throw e;
    } catch (RuntimeException e) {
      AbstractTracer.logWarning(logger,
          "ProfilingFilter.doFilter - RuntimeException - message: " + e.getMessage() + " - class: " + e.getClass(), e,
          null);
      throw e;
    } finally {
      // Runs on every outcome so a pooled thread does not carry this id into the next request's
      // log lines; the request attribute is left in place.
      removeLogCorrelationIds(request);
    }
  }

  private static void addLogCorrelationIds(ServletRequest request) {
    // The counter is static and atomic, so ids are unique within the JVM: the first request gets
    // ecmid_0 and the next ecmid_1.
    String id = new StringBuilder("ecmid_").append(logCorrelationCounter.getAndIncrement()).toString();
    request.setAttribute(LOG_CORRELATION_ATTRIBUTE_NAME, id);
    org.apache.log4j.MDC.put(LOG_CORRELATION_ATTRIBUTE_NAME, id);
  }

  private static void removeLogCorrelationIds(ServletRequest request) {
    org.apache.log4j.MDC.remove(LOG_CORRELATION_ATTRIBUTE_NAME);
  }

  /**
   * Whenever code sets status 500 or sends error 500, logs a warning with a fresh Throwable whose
   * stack points to the caller, then passes the call on unchanged.
   */
  private static class BlameResponseWrapper extends HttpServletResponseWrapper {
    private static Logger logger = Logger.getLogger(BlameResponseWrapper.class);

    public BlameResponseWrapper(HttpServletResponse response) {
      super(response);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
      blameInternalServerError(sc, msg);
      super.sendError(sc, msg);
    }

    @Override
    public void sendError(int sc) throws IOException {
      blameInternalServerError(sc, null);
      super.sendError(sc);
    }

    @Override
    public void setStatus(int sc, String sm) {
      blameInternalServerError(sc, sm);
      super.setStatus(sc, sm);
    }

    @Override
    public void setStatus(int sc) {
      blameInternalServerError(sc, null);
      super.setStatus(sc);
    }

    private void blameInternalServerError(int sc, String msg) {
      if (sc == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
        Throwable t = new Throwable("This stack set a HTTP 500");
        logger.warn("Advanced BLAME technology", t);
      }
    }
  }
}
