/*
 * A servlet filter that decides for each request whether an /admin call belongs to another cluster
 * group and, if so, proxies it over HTTP(S) instead of passing it down the chain. doFilter takes
 * the account from the path, rewrites the URL to the trusted-admin path and asks
 * ClusterGroupManager for a target; a null target lets the request continue locally.
 * forwardRequest sends the method, filtered headers and body, then relays the status, headers and
 * body back. Set-Cookie values from remote replies are merged into one string kept in the HTTP
 * session and replayed on later forwarded requests from that session.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.clustergroup.ClusterGroupManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterForwardFilter implements Filter {

  private static final Logger LOG = LoggerFactory.getLogger(ClusterForwardFilter.class);
  private static final int BUFFER_SIZE = 4096;
  /**
   * Session attribute key: forwardResponseHeaders writes the merged cookie string here and
   * forwardRequestHeaders reads it back.
   */
  private static final String SESSION_ECM_COOKIES = "com.sap.ecm.cluster.cookies";
  /**
   * Set in init; while null, HTTPS connections keep their default socket factory.
   */
  private SSLSocketFactory sf;

  public class ClientCertificate {
    private static final String VM_CERT_ALIAS = "vm_cert"; //$NON-NLS-1$
    private SSLSocketFactory socketFactory;

    /**
     * Unchecked, so init's RuntimeException handler catches it, and the filter starts with a null
     * factory.
     */
    public class ClusterForwardException extends RuntimeException {

      private static final long serialVersionUID = 4507532339352569412L;

      public ClusterForwardException(String message) {
        super(message);
      }

      public ClusterForwardException(String message, Throwable cause) {
        super(message, cause);
      }

      public ClusterForwardException(Exception e) {
        super(e);
      }
    }

    public ClientCertificate() {
      try {
        ClusterForwardFilter.LOG.info("Created socket factory");
      } catch (Exception e) {
        throw new ClusterForwardException("Could not create socket factory: " + e.getMessage(), e);
      }
    }

    public SSLSocketFactory getSSLSocketFactory() {
      return socketFactory;
    }

    /**
     * Looks up an OSGi service through this class's bundle; throws if the bundle has no context,
     * and logs and returns null if no service of that type is registered. The inner getClass()
     * call is Object.getClass, not this method.
     */
    private <T> T getClass(Class<T> referenceType) {
      BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
      if (context == null) {
        throw new ClusterForwardException("Cannot get BundleContext");
      }
      ServiceReference<T> serviceReference = context.getServiceReference(referenceType);
      if (serviceReference == null) {
        ClusterForwardFilter.LOG.error("Cannot get service reference to " + referenceType
            + ". Corresponding bundle not started?");
        return null;
      }
      T result = (T) context.getService(serviceReference);
      return result;
    }
  }

  @Override
  public void init(FilterConfig cfg) throws ServletException {
    try {
      ClientCertificate clientCert = new ClientCertificate();
      this.sf = clientCert.getSSLSocketFactory();
      LOG.debug("SocketFactory with VM cert created.");
    } catch (RuntimeException ex) {
      LOG.error("Failed to get socket factory for VM cert", ex);
    }
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
      ServletException {
    // Non-HTTP requests are dropped without calling the chain or writing any response.
    if (!(req instanceof HttpServletRequest)) {
      LOG.error("Invalid request, request is not a HttpServletRequest!");
      return;
    }
    if (!(resp instanceof HttpServletResponse)) {
      LOG.error("Invalid request, response is not a HttpServletResponse!");
      return;
    }
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    // Null unless the servlet path is /admin; a null account is still passed to the redirect
    // lookup.
    String account = getAccountFromUrl(request, response);
    String redirectUrl = getRedirectUrl(request, account);
    if (redirectUrl != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Account " + account + " found in on other cluster group, forward to: " + redirectUrl);
      }
      forwardRequest(redirectUrl, request, response);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Account " + account + " found in this cluster group, do not forward.");
      }
      chain.doFilter(request, response);
    }
  }

  private void forwardRequest(String url, HttpServletRequest request, HttpServletResponse response) {
    try {
      LOG.info("forwarding request to: " + url);
      String method = request.getMethod();
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      if (conn instanceof HttpsURLConnection && this.sf != null) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(this.sf);
      }
      conn.setRequestMethod(method);
      conn.setDoInput(true);
      conn.setAllowUserInteraction(false);
      conn.setUseCaches(false);

      // The connection is opened but not yet connected, so these early 403 returns send nothing to
      // the remote host.
      Object attributeClientProperties = request.getAttribute("clientProperties");
      if (attributeClientProperties == null || !(attributeClientProperties instanceof Properties)) {
        LOG.error("No VM certificate found in request");
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      Properties clientProperties = (Properties) attributeClientProperties;
      String account = clientProperties.getProperty("account");
      if (account == null) {
        LOG.error("No account found in VM certificate");
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      // add the account taken from the VM certificate
      conn.addRequestProperty("SAP-Ecm-Account", account);

      // forward request headers and the cookies stored in the session
      forwardRequestHeaders(conn, request, response);

      // Only these methods carry a body. Chunked mode with 65535-byte chunks streams it without
      // buffering it to find a Content-Length, and it must be set before getOutputStream. Headers
      // were added above because none can be added once the stream is opened.
      if (method.equals("POST") || method.equals("PUT") || method.equals("DELETE")) {
        conn.setDoOutput(true);
        conn.setChunkedStreamingMode(65535);// 0xffff
        OutputStream out = conn.getOutputStream();
        copyStream(request.getInputStream(), out);
        out.flush();
      } else {
        conn.setDoOutput(false);
      }

      // For methods without a body, this call is what actually sends the request.
      int status = conn.getResponseCode();
      LOG.info("Received http status code: " + status);

      // forward the status code
      response.setStatus(status);

      // forward response headers
      forwardResponseHeaders(conn, request, response);

      // copy content
      if (conn.getContentLength() != 0) {
        // For error statuses getInputStream throws, so the error stream is tried first; it is null
        // on success, which falls back to the normal stream. An unknown length (-1) still copies;
        // only an explicit 0 skips.
        InputStream stream = conn.getErrorStream();
        if (stream == null) {
          stream = conn.getInputStream();
        }
        if (stream != null) {
          OutputStream out = response.getOutputStream();
          copyStream(stream, out);
          stream.close();
          out.flush();
        }
      }

      response.flushBuffer();
    } catch (Exception e) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Communication error: " + url, e);
      }
      try {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
      } catch (IOException e1) {
        LOG.info("Communication error when sending error: " + url, e);
      }
    }
  }

  private String getAccountFromUrl(HttpServletRequest request, HttpServletResponse response) {
    String account = null;
    String servletPath = request.getServletPath();
    // Only the /admin servlet path (any letter case) yields an account.
    if (servletPath.equalsIgnoreCase("/admin")) {
      account = getAccountFromAccountOperatorUrl(request, account);
    }
    return account;
  }

  private String getRedirectUrl(HttpServletRequest request, String account) {
    String newPath = "/ecmtrustedadmin";
    StringBuffer origUrl = request.getRequestURL();
    int index = origUrl.indexOf("/admin");
    if (index < 0) {
      return null;
    }
    origUrl.replace(index, index + 6, newPath);

    String queryString = request.getQueryString();
    if (queryString != null) {
      origUrl.append("?");
      origUrl.append(queryString);
    }
    String redirectUrl = ClusterGroupManager.getRedirectUrl(account, origUrl.toString());
    return redirectUrl;
  }

  private String getAccountFromAccountOperatorUrl(HttpServletRequest request, String account) {
    String[] segments = parseUrlSegments(request.getPathInfo());
    if (segments != null && segments.length > 0) {
      // Index 1 because the leading slash makes the first element empty. "/acc1/repos" splits to
      // ["", "acc1", "repos"], while "/" splits to an empty array, which takes the else branch.
      account = segments[1];
    } else {
      // this url doesn't contain the account
      LOG.info("AccountOperator url doesn't contain the account segment, path-info was '" + request.getPathInfo()
          + "'");
    }
    return account;
  }

  private static String[] parseUrlSegments(String pathInfo) {
    if (pathInfo == null) {
      // A null path gives an empty array, so the caller logs and keeps a null account.
      return new String[] {};
    }
    return pathInfo.split("/");
  }

  private void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int b = 0;
    // Reads until end of stream, but neither stream is closed here; the caller owns them.
    while ((b = in.read(buffer)) > -1) {
      out.write(buffer, 0, b);
    }
  }

  void forwardRequestHeaders(HttpURLConnection conn, HttpServletRequest request, HttpServletResponse response) {

    // copy request headers from original request (the outside client)
    Enumeration<String> headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String headerName = headerNames.nextElement();
      String lowerHeaderName = headerName.toLowerCase(Locale.ENGLISH);
      // Client cookies and credentials are not passed on, and no client header can duplicate the
      // account header set by forwardRequest, since addRequestProperty appends rather than
      // replaces.
      if (lowerHeaderName.startsWith("x-") || lowerHeaderName.startsWith("sap-")
          || lowerHeaderName.startsWith("cookie") || lowerHeaderName.startsWith("authorization")) {
        continue;
      }
      Enumeration<String> values = request.getHeaders(headerName);
      while (values.hasMoreElements()) {
        conn.addRequestProperty(headerName, values.nextElement());
      }
    }

    // add cookies stored in session for this forwarded request
    HttpSession session = request.getSession();
    String cookieStr = (String) session.getAttribute(SESSION_ECM_COOKIES);

    if (null != cookieStr) {
      // Replaces any Cookie value so that only the session-stored cookies reach the remote side.
      conn.setRequestProperty("Cookie", cookieStr);
    }

  }

  void forwardResponseHeaders(HttpURLConnection conn, HttpServletRequest request, HttpServletResponse response) {
    List<String> cookies = new ArrayList<String>();
    for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
      if (header.getKey() == null) {
        // this is the status line (headerName == null)
        continue;
      }

      String lowerHeaderName = header.getKey().toLowerCase(Locale.ENGLISH);
      // Framing and hop headers are dropped because the container sets its own for the relayed
      // body.
      if (lowerHeaderName.equals("transfer-encoding") || lowerHeaderName.equals("connection")
          || lowerHeaderName.equals("content-length") || lowerHeaderName.equals("via")) {
        continue;
      }

      for (String value : header.getValue()) {
        // Remote cookies are not passed to the client; they stay server-side in the session.
        if (lowerHeaderName.equals("set-cookie")) {
          cookies.add(value);
        } else {
          response.addHeader(header.getKey(), value);
        }
      }
    }

    // With no Set-Cookie headers, the cookie string stored earlier stays unchanged.
    if (cookies.isEmpty()) {
      return;
    }

    // Combine all cookies into one Cookie header for setting for further
    // forwarded requests.
    // The cookie string is stored in the session, so the cookies can be
    // replayed on later forwarded requests.

    StringBuilder sb = new StringBuilder();
    for (String cookie : cookies) {
      if (sb.length() > 0) {
        sb.append("; ");
      }
      // Attributes after the first semicolon are dropped. For example, "a=1; Path=/" and "b=2"
      // become "a=1; b=2".
      int x = cookie.indexOf(';');
      if (x >= 0) {
        sb.append(cookie.substring(0, x).trim());
      } else {
        sb.append(cookie.trim());
      }
    }

    HttpSession session = request.getSession();
    // Overwrites the stored value, so a reply with cookies replaces the whole earlier set rather
    // than merging with it.
    session.setAttribute(SESSION_ECM_COOKIES, sb.toString());
  }

}
