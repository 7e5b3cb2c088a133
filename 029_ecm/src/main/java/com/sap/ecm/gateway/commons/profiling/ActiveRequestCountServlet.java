/*
 * Answers GET with 200 when EcmResourceControlParallelThreads reports no calls in progress, and
 * otherwise with 412 plus a small body carrying that count, so a caller can poll until the
 * instance is idle.
 */
package com.sap.ecm.gateway.commons.profiling;

import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlParallelThreads;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActiveRequestCountServlet extends HttpServlet {
  
  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    int requestCount = EcmResourceControlParallelThreads.getNumberOfCalls();
    if (requestCount > 0) {
      resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      resp.setContentType("text/plain");
      PrintWriter pw = resp.getWriter();
      // The body is JSON-shaped with the count as a string, e.g. a count of 3 gives {
      // "active_connections":"3" }, sent as text/plain.
      pw.println( new StringBuilder("{ \"active_connections\":\"").append(requestCount).append("\" }").toString());
      pw.flush();
    }
    else {
      resp.setStatus(HttpServletResponse.SC_OK);
    }
  }
  
}
