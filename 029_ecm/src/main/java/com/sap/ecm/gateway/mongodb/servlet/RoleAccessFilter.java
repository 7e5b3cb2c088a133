package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.server.internal.AbstractLandscapeEncoder;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.impl.DomainDBDestinationUtil;
import com.sap.ecm.server.internal.impl.LandscapeEncoder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Servlet filter that admits a request only when it names a well-formed account and an
 * authenticated user whom the domain DB reports as authorized for accessECM on that account; every
 * refusal is answered with 403 and plain text.
 */
public class RoleAccessFilter implements Filter {

  private static Logger logger = Logger.getLogger(RoleAccessFilter.class);
  
  public static final String ECM_ACCOUNT_HEADER = "X-Account";

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException {
    // Check request against Domain DB
    String currentServletsClassName = ServletUtil.getCurrentServletsClassName((HttpServletRequest) request);

    // AccountOperatorServlet takes the account from the URL instead of a header
    String account = "";
    // The servlet class is resolved first because it decides where the account comes from; this
    // throws IllegalStateException if no servlet mapping matches the servlet path.
    if (currentServletsClassName.equals(AccountOperatorServlet.class.getName())) {
      String[] segments = ServletUtil.parseUrlSegments((HttpServletRequest) request);
      if (segments != null && segments.length > 0) {
        account = segments[0];
      } else {
        logger.info("Account missing in request URL.");
      }
    } else {
      // X-Account is preferred; the plain Account header is only a fallback when X-Account is
      // absent or empty.
      account = ((HttpServletRequest) request).getHeader(ECM_ACCOUNT_HEADER);
      if (account == null || account.length() == 0) {
        account = ((HttpServletRequest) request).getHeader("Account");
      }
    }

    // Covers both a missing header (null) and an empty first URL segment, which stays "".
    if (account == null || account.length() == 0) {
      String msg = "Account information missing.";
      logger.info(msg);
      HttpServletResponse httpResp = (HttpServletResponse) response;
      httpResp.setStatus(403);
      httpResp.setContentType("text/plain");
      httpResp.getWriter().println("Error: Account information missing.");
      AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, "RoleAccessFilter: " + msg);
      return;
    }
    
    logger.info("Account " + account + " extracted from request.");
    
    // Authentication is checked after the account so that a missing account is reported even for
    // anonymous callers.
    Principal userPrincipal = ((HttpServletRequest) request).getUserPrincipal();
    if (userPrincipal == null) {
      String msg = "No authenticated User";
      logger.info(msg);
      HttpServletResponse httpResp = (HttpServletResponse) response;
      httpResp.setStatus(403);
      httpResp.setContentType("text/plain");
      httpResp.getWriter().println(msg);
      AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, "RoleAccessFilter: " + msg);
      return;
    }
    String userId = userPrincipal.getName();

    // The account is put unencoded into the domain DB request path below, so only 1 to 100 word
    // characters are accepted; "acme_01" passes, "acme/01" is refused. Unlike the other refusals,
    // this one writes no audit log entry.
    if( (account.length() >= 1) && (account.length() <= 100) && (account.matches("\\w+"))){
	//OK characters: letters, digits and _ 
    }
    else{
    	logger.info("Invalid Character in Account Name.");
		HttpServletResponse httpResp = (HttpServletResponse) response;
   	    httpResp.setStatus(403);
		httpResp.setContentType("text/plain");
		httpResp.getWriter().println("Error: Invalid Character in Account Name.");
    	return;
    }
    
    // determine if user has platform membership
    Boolean isMember = null;
    HttpResponse response2 = null;
    try {
      HttpClient client = DomainDBDestinationUtil.getDomainDBHttpClient();
      // make a new HttpGet for the given path
      HttpGet get = new HttpGet("/rest/permissions/accounts/" + account
          + "?userId=" + URLEncoder.encode(userId, "UTF-8")
          + "&operations=accessECM");
      response2 = client.execute(get);
      
      int returnCode = response2.getStatusLine().getStatusCode();
      if (returnCode != 200) {
          String msg = "Unable to check account authorization in System DB for account " + account + ", user " + userId + " Return Code is " + returnCode;

	  // A 404 still ends in 403, but the account is first set on an admin context instead of
	  // logging an error.
	  if( returnCode == 404){
              // unknown account: set up an admin context with master counter for it
	      EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter("unknownTenant", userId);  
	      adminContext.setAccount(account);
          } else{
              AbstractTracer.logError(logger, msg, null, null, null);
          }
    
          AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, "RoleAccessFilter: " + msg);
          HttpServletResponse httpResp = (HttpServletResponse) response;
          httpResp.setStatus(403);
          httpResp.setContentType("text/plain");
          // The message holds account and user id, so it is HTML-encoded before being written
          // back.
          httpResp.getWriter().println(encodeHtml(msg));
          return;
      }

      // The charset is taken from the entity's Content-Encoding header, falling back to ISO-8859-1
      // when none is given.
      final InputStreamReader inputStreamReader = new InputStreamReader(response2.getEntity().getContent(), this.getEncoding(response2));
      JSONParser parser = new JSONParser();
      JSONArray result = null;
      result = (JSONArray) parser.parse(inputStreamReader);
      // The response is expected to be a JSON array whose first object carries a Boolean
      // "authorized"; any other shape ends in the catch block as a 403.
      JSONObject resultObj = (JSONObject) result.get(0);
      isMember = (Boolean) resultObj.get("authorized");

    } catch (final Exception e) {
	String msg = "Unable to check account authorization in System DB for account " + account + ", user " + userId;
 	AbstractTracer.logError(logger, msg, e, null, null);
    	HttpServletResponse httpResp = (HttpServletResponse) response;
        httpResp.setStatus(403);
        httpResp.setContentType("text/plain");
        httpResp.getWriter().println(encodeHtml(msg + ": " + e.getMessage()));
        AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, "RoleAccessFilter: " + msg);
        return;
    } finally {
      if (response2 != null) {
        EntityUtils.consumeQuietly(response2.getEntity());
      }
    }

    // If "authorized" is absent, isMember stays null and unboxing throws NullPointerException
    // here, outside the try block.
    if( isMember == false ){     
	// No permissions
	String msg = "User " + userId + " is not a platform member.";
	logger.info(msg);
    	HttpServletResponse httpResp = (HttpServletResponse) response;
        httpResp.setStatus(403);
        httpResp.setContentType("text/plain");
        httpResp.getWriter().println(encodeHtml(msg));
        AuditLog.getInstance().forbiddenAccessAttemptForServletRequest(request, "RoleAccessFilter: " + msg);
    	return;
    }
    
	Properties properties = new Properties();
	properties.put("account", account);

	// Later servlets read the checked account from this request attribute.
	request.setAttribute("roleAccessFilterProperties", properties);
    chain.doFilter(request, response);
  }

  /**
   * Returns the entity's Content-Encoding value, or ISO-8859-1 when the entity or header is
   * missing.
   */
  private String getEncoding(final HttpResponse payload) {
    final HttpEntity entity = payload.getEntity();

    String result = null;
    if (entity != null) {
      final Header contentEncoding = entity.getContentEncoding();
      if (contentEncoding != null) {
        result = contentEncoding.getValue();
      }
    }

    return (result != null) ? result : "ISO-8859-1";
  }

  private CharSequence encodeHtml(CharSequence value){
   AbstractLandscapeEncoder encoder = new LandscapeEncoder();
   return encoder.encodeHtml(value);
  }

  @Override
  public void init(final FilterConfig config) throws ServletException {
  }
  
  /**
   * parses url segments
   */
  public static String[] parseUrlSegments(HttpServletRequest request) {
    String pathInfo = request.getPathInfo();
    if (AccountOperatorServlet.StringUtils.isBlank(pathInfo)) {
      return new String[] {};
    }

    // Only the leading slash is removed, so "/acct/repo" gives ["acct", "repo"], while "/" gives
    // an empty array.
    pathInfo = pathInfo.replaceFirst("/", "");
    if (pathInfo.equals("")) {
      return new String[] {};
    }

    return pathInfo.split("/");
  }
}
