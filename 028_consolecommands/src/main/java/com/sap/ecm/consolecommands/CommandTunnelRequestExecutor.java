/*
 * Sends one REST call for a console command through the command tunnel and turns the HTTP reply
 * into either the response text or a CommandException. executeRequest validates the command's host
 * and builds a basic-auth client for the request URI. It then builds a GET, POST, PUT or DELETE
 * request from the stored method and parameters, runs it, and hands the response to consume.
 * consume throws with a tailored message for every status of 400 or above. The request URI
 * combines the host, the tunnel prefix, the account, the service name and the command path. Each
 * call creates its own client and shuts its connection manager down afterwards.
 */
package com.sap.ecm.consolecommands;

import com.google.gson.Gson;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.log4j.Logger;

public class CommandTunnelRequestExecutor {
  private Logger LOGGER = Logger.getLogger(CommandTunnelRequestExecutor.class);

  /**
   * Supplies host, user, password, account, service name and, for repository commands, the
   * repository name used in error messages.
   */
  private AbstractCommand command;
  /**
   * Appended unchanged after the versioned service path.
   */
  private final String cmdUrlPath;
  /**
   * Matched without regard to case against GET, POST, PUT and DELETE.
   */
  private String httpMethod = null;
  private String cmdTunnelShortUrl = null;
  /**
   * POST and PUT send the map as a JSON body. DELETE reads only the entry under "-k" and sends it
   * as a header. When the map is null, no body or key header is sent.
   */
  private HashMap<String, Object> parameters = null;

  /**
   * Prefix removed from messages extracted from HTML error pages.
   */
  private static final String ORG_APACHE_CXF_INTERCEPTOR_FAULT = "org.apache.cxf.interceptor.Fault: ";
  private static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  /**
   * Marker that precedes the message text in an HTML error page; the text up to the next "</u>" is
   * taken.
   */
  private static final String B_MESSAGE_B_U = "<b>message</b> <u>";

  /**
   * Variant without parameters, so POST and PUT carry no body and DELETE no key header.
   */
  public CommandTunnelRequestExecutor(String httpMethod, AbstractCommand command, String psaApiPath,
      String cmdTunnelShortUrl) {
    this(httpMethod, command, psaApiPath, cmdTunnelShortUrl, null);
  }

  public CommandTunnelRequestExecutor(String httpMethod, AbstractCommand command, String psaApiPath,
      String cmdTunnelShortUrl, HashMap<String, Object> parameters) {
    this.httpMethod = httpMethod;
    this.cmdUrlPath = psaApiPath;
    this.command = command;
    this.cmdTunnelShortUrl = cmdTunnelShortUrl;
    this.parameters = parameters;
  }

  /**
   * This method executes a REST request and returns the response of the server. In case of a response code >= 400,
   * a CommandException will be thrown with a message depending on the content type of the response.
   *
   * @return the response as a String object
   *
   * @throws CommandException
   */
  public String executeRequest() throws CommandException {
    String rc = null;
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(CommandTunnelRequestExecutor.class.getSimpleName() + ".executeRequest() called for command ["
          + command.getName() + "]");
    }
    // add space in the output of the console
    System.out.println("");

    // validate the host at first
    validateHost();

    HttpClient httpClient = null;

    try {
      // 1. build up the HttpClient to call a command on the ecm server
      httpClient = getClientWithBasicAuth();

      // 2. new HttpUriRequest with the concrete URI which will be used in the URL
      HttpUriRequest httpUriRequest = getHttpUriRequest(this.httpMethod, getRequestUri());

      // 3. execute call
      HttpResponse response;
      LOGGER.debug(" Request URI: " + httpUriRequest.getURI().toString());
      try {
        response = httpClient.execute(httpUriRequest);
      } catch (UnknownHostException e) {
        throw new CommandException(new UnknownHostException(httpUriRequest.getURI().toString()),
            Constants.EXIT_CODE_ANY_PROBLEM);
      }

      // error handling
      if (response == null) {
        LOGGER.error("Internal error: Response of " + httpUriRequest.toString() + " is empty.");
        throw new CommandException("Failed due to an internal error", Constants.EXIT_CODE_ANY_PROBLEM);
      }
      if (response.getStatusLine() == null) {
        LOGGER.error(" Internal error: Response StatusLine of " + httpUriRequest.toString() + " empty.");
        throw new CommandException("Failed due to internal error", Constants.EXIT_CODE_ANY_PROBLEM);
      }

      // 4. consume the result
      rc = consume(new HttpResponseContext(response, httpUriRequest, command));
    }
    catch (CommandException e) {
      throw e;
    } catch (Exception e) {
      // This call always throws, so rc is not returned on this path.
      wrappAndThrowCommandException("Unexpected exception occurred", e, Constants.EXIT_CODE_ANY_PROBLEM);
    } finally {
      // Runs on both success and failure, so no client is left with open connections after the
      // call.
      if (httpClient != null && httpClient.getConnectionManager() != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
    return rc;
  }

  /**
   * Example: account myAcc, no --service, and cmdUrlPath "repositories/" give
   * "/services/v1/instances/myAcc/ecm/v1/repositories/". That path is then joined to the tunnel
   * host by the two-argument overload.
   */
  String getRequestUri() {

    final String serviceName;
    // A null or empty service name falls back to "ecm".
    if (command.getServiceName() == null || command.getServiceName().length() == 0) {
      serviceName = Constants.ECM_URL_IDENTIFIER;
    } else {
      serviceName = command.getServiceName();
    }

    // path used to access the SAC API.
    // e.g. "/services/v1/instances/myAcc/ecm/v1/<cmdUrlPath>"
    String serviceUriPath = "/services/" + "v1" + "/instances/" + command.getAccount() + "/"
        + serviceName + "/" + Constants.ECM_URL_VERSION_1 + "/" + cmdUrlPath;

    return getRequestUri(command.getHost(), serviceUriPath);
  }

  /**
   * New URI structure with the command tunnel
   *
   * @param host
   *          the host to the documentserviceaccount
   * @param serviceUriPath
   *          the path to the SAC API
   *
   * @return the complete URI
   */
  String getRequestUri(String host, String serviceUriPath) {
    String cmdTunnelUrl = null;
    if (null == this.cmdTunnelShortUrl || this.cmdTunnelShortUrl.length() == 0) {
      cmdTunnelUrl = "services";
    } else {
      cmdTunnelUrl = this.cmdTunnelShortUrl;
    }

    String result = getCommandTunnelHost(host, cmdTunnelUrl);

    // The tunnel host always ends with "/", so one leading slash is dropped to avoid "//".
    if (serviceUriPath.startsWith("/")) {
      result += serviceUriPath.substring(1);
    } else {
      result += serviceUriPath;
    }
    return result;
  }

  /**
   * Compose the Command Tunnel host
   *
   * @param host
   * @param cmdTunnelUrl
   * @return
   */
  static String getCommandTunnelHost(String host, String cmdTunnelUrl) {
    final String HTTPS_PREFIX = "https://";
    final String HTTP_PREFIX = "http://";

    final String hostLower = host.toLowerCase(Locale.ENGLISH);

    String currentHttpsPrefix = null;

    // The scheme check ignores case because of the lowercasing. Only http and https are accepted;
    // anything else throws with exit code 255.
    if (hostLower.startsWith(HTTPS_PREFIX)) {
      currentHttpsPrefix = HTTPS_PREFIX;
    } else {
      if (hostLower.startsWith(HTTP_PREFIX)) {
        currentHttpsPrefix = HTTP_PREFIX;
      } else {
        throw new CommandException("Host '" + hostLower + "' does not start with '" + HTTPS_PREFIX + "' or with '"
            + HTTP_PREFIX + "'.", Constants.EXIT_CODE_ANY_PROBLEM);
      }
    }

    String result = currentHttpsPrefix + cmdTunnelUrl + "." + hostLower.substring(currentHttpsPrefix.length());
    // A trailing slash is guaranteed so that callers can append a path without adding a separator.
    if (!result.endsWith("/")) {
      result += "/";
    }
    return result;
  }

  /**
   * User and password come from the command, and the full request URI is passed along with them.
   */
  HttpClient getClientWithBasicAuth() throws URISyntaxException, MalformedURLException, ClientProtocolException,
      IOException {
    return HttpClientProvider.createClientWithBasicAuth(command.getUser(), command.getPassword(), getRequestUri());
  }

  /**
   * Always throws. The cause is wrapped in a new Exception with the same message, and that
   * Exception becomes the cause of the CommandException.
   */
  private void wrappAndThrowCommandException(String newMsg, Exception cause, int exitCode) {
    throw new CommandException(newMsg, new Exception(newMsg, cause), exitCode);
  }

  void validateHost() {
    String host = command.getHost();
    HttpClientProvider.validateHost(host);
  }

  /**
   * Returns the <code>HttpUriRequest</code> object.
   *
   * @return the HttpUriRequest object
   */
  private HttpUriRequest getHttpUriRequest(String httpMethod, String url) {
    if (httpMethod.equalsIgnoreCase("GET")) {
      return new HttpGet(url);
    } else if (httpMethod.equalsIgnoreCase("POST")) {
      return setStringEntity(new HttpPost(url));
    } else if (httpMethod.equalsIgnoreCase("PUT")) {
      return setStringEntity(new HttpPut(url));
    } else if (httpMethod.equalsIgnoreCase("DELETE")) {
      HttpDelete httpDelete = new HttpDelete(url);
      return setStringEntity(httpDelete);
    }
    return null;
  }



  /**
   * set string entities for HttpDelete
   *
   * @param httpDelete
   * @return
   */
  private HttpUriRequest setStringEntity(HttpDelete httpDelete) {
    BasicHttpParams params;
    httpDelete.addHeader("Content-Type", MIME_TYPE_APPLICATION_JSON + ";charset=utf-8");
    if (parameters != null) {
      Object repositorykey = parameters.get(Constants.PARAM_ECM_SHORT_KEY);
      if (repositorykey != null) {
        params = new BasicHttpParams();
        params.setParameter(Constants.HTTPHEADER_X_ECMREPKEY, repositorykey.toString());

        httpDelete.setParams(params);
        httpDelete.addHeader(Constants.HTTPHEADER_X_ECMREPKEY, repositorykey.toString());
      }
    }
    return httpDelete;
  }

  /**
   * set string entities for HttpPost/Put
   *
   * @param httpRequest
   * @return
   */
  private HttpUriRequest setStringEntity(HttpEntityEnclosingRequestBase httpRequest) {
    // Gson writes the whole map as one JSON object, so {uniqueName=r1} becomes
    // {"uniqueName":"r1"}. With null parameters the request has no entity.
    if (parameters != null) {
      Gson gson = new Gson();
      String json = gson.toJson(parameters);
      try {
        StringEntity stringEntity = new StringEntity(json, MIME_TYPE_APPLICATION_JSON, "UTF-8");
        // The constructor's content type is replaced by one that also names the charset.
        stringEntity.setContentType(MIME_TYPE_APPLICATION_JSON + ";charset=utf-8");
        stringEntity.setContentEncoding("UTF-8");
        httpRequest.setEntity(stringEntity);
      } catch (UnsupportedEncodingException ex) {
        LOGGER.error("Error in building Json entity for request.", ex);
        throw new CommandException("Error creating request.", ex, Constants.EXIT_CODE_ANY_PROBLEM);
      }
    }
    return httpRequest;
  }

  /**
   * Handles the {@link HttpResponse} object and returns the response as a string. If the http status code indicates
   * an error, a {@link CommandException} will be thrown with a detailed message.
   *
   * @param context
   *          the HttpResponseContext object
   *
   * @return the response as a String object
   * @throws CommandException
   */
  private String consume(HttpResponseContext context) throws CommandException {

    String msg = null;

    final int statusCode = context.getStatusCode();

    if (statusCode == 401) {
      // The 401 message names the user and the request URI so that the user can check the
      // credentials.
      msg = "The identity of user " + context.getCommand().getUser() + " could not be verified for "
          + context.getHttpUriRequest().getURI().toString() //
          + ".\n" //
          + "Please verify the supplied user name and password and execute the command again.";
    }
    else if (statusCode == 500) {
      msg = "An internal server error occurred.";
    }
    else if (statusCode == 503) {
      msg = "The server " + context.getHttpUriRequest().getURI().toString() + " is unavailable.";
    }
    else if (statusCode == 404) {
      // TODO: there are commands derived from AbstractCommand which have no repository - what message should we use?!
      if (context.getCommand() instanceof AbstractCommandRepository) {
        AbstractCommandRepository cmd = (AbstractCommandRepository) context.getCommand();
        msg = "Config entry with unique name " + cmd.getRepositoryName() + " does not exist.";
      } else {
        msg = "The uri " + context.getHttpUriRequest().getURI().toString() + " is not found.";
      }
    }
    else if (statusCode == 403) {
      msg = context.getResponseContentString();
      // The server's text is used unless it is missing or is an HTML page, which is replaced by a
      // fixed message.
      if (msg == null || msg.startsWith("<html")) {
        msg = "Authorization error - the execution was rejected.";
      }
    }
    else if (statusCode == 401) {
      msg = context.getResponseContentString();
      if (msg == null || msg.startsWith("<html")) {
        msg = "Authorization error - Invalid authentication credentials for the target resource.";
      }
    }
    else if (statusCode == 408 || statusCode == 504) {
      // Both 408 and 504 are reported as a timeout of the request URI.
      msg = "Request timeout for " + context.getHttpUriRequest().getURI().toString() + ".";
    }
    else if (statusCode >= 400) {
      // Any other status of 400 or above uses the response text, or a fixed message when there is
      // none.
      msg = context.getResponseContentString();
      if (msg == null) {
        msg = "An unexpected internal problem occurred.";
      }
    }

    if (msg != null) {
      throwCommandExceptionWithContentInfoAndLog(msg, context);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Command " + context.getHttpUriRequest().getURI() + " executed, response code: " + statusCode);
    }

    // Reached only for statuses below 400; the response content is the command's result.
    return context.getResponseContentString();
  }

  private void throwCommandExceptionWithContentInfoAndLog(String detailMsg, HttpResponseContext context) {
    throwCommandExceptionWithContentInfoAndLog(detailMsg, null, context);
  }


  /**
   * Handles an unexpected API response by determining information for incorporation in the exception message to be thrown.
   *
   * @param detailMsg
   * @param additionalLogMessage
   * @param context
   * @throws CommandException
   */
  private void throwCommandExceptionWithContentInfoAndLog(String detailMsg,
      String additionalLogMessage, HttpResponseContext context) {
    logResponseContent(detailMsg, additionalLogMessage, context);

    // A null or blank detail message starts as "", so the body text is not preceded by a stray
    // newline.
    String exceptionMsg = detailMsg == null || detailMsg.trim().length() == 0 ? "" : detailMsg;
    String responseContentTypeValue = context.getResponseContentTypeValue();
    if (responseContentTypeValue != null) {
      if (responseContentTypeValue.startsWith("text/plain")) {
        String responseContentString = context.getResponseContentString();
        if (responseContentString != null) {
          if (exceptionMsg.length() > 0) {
            exceptionMsg += '\n';
          }
          exceptionMsg += responseContentString;
        }
      } else if (responseContentTypeValue.startsWith("text/html")) {
        String responseContentString = context.getResponseContentString();
        int indexOf = responseContentString == null ? -1 : responseContentString.indexOf(B_MESSAGE_B_U);
        if (indexOf > 0) {
          final int indexOfEnd = responseContentString.indexOf("</u>", indexOf);
          if (indexOfEnd > indexOf) {
            exceptionMsg = responseContentString.substring(indexOf + B_MESSAGE_B_U.length(), indexOfEnd);
            if (exceptionMsg.startsWith(ORG_APACHE_CXF_INTERCEPTOR_FAULT)) {
              exceptionMsg = exceptionMsg.substring(ORG_APACHE_CXF_INTERCEPTOR_FAULT.length());
            }
          }
        }
      }
    }
    // If nothing usable was found, detailMsg is used as given.
    if ("".equals(exceptionMsg)) {
      exceptionMsg = detailMsg;
    }
    throw new CommandException(exceptionMsg, Constants.EXIT_CODE_ANY_PROBLEM);
  }

  /**
   * Logs a detailed exception message along with details on the related HTTP request and response
   *
   * @param detailedMsg
   * @param additionalLogMessage
   * @param context
   */
  private void logResponseContent(String detailedMsg, String additionalLogMessage, HttpResponseContext context) {
    LOGGER.error(detailedMsg);
    if (additionalLogMessage != null) {
      LOGGER.error(additionalLogMessage);
    }
    LOGGER.error("request URI: " + context.getHttpUriRequest().getURI().toString());
    LOGGER.error("request URI method: " + context.getHttpUriRequest().getMethod());
    LOGGER.error("statusCode: " + context.getStatusCode() + " " + getStatusCodeDetailMsg(context));
    LOGGER.error("contentType: " + context.getResponseContentTypeValue());
    LOGGER.error("content: " + context.getResponseContentString());
  }

  /**
   * Returns a label for 400, 401, 403, 404, 500, 502, 503 and 504. Other codes, such as 408, give
   * "", so the log shows only the number.
   */
  private String getStatusCodeDetailMsg(HttpResponseContext context) {
    if (context.getStatusCode() == 400) {
      return "SC_BAD_REQUEST : Server could not understand the request due to invalid syntax.";
    }
    if (context.getStatusCode() == 502) {
      return "SC_BAD_GATEWAY : Server got an invalid Response";
    }
    if (context.getStatusCode() == 403) {
      return "SC_FORBIDDEN : Client does not have access rights to the content";
    }
    if (context.getStatusCode() == 404) {
      return "SC_NOT_FOUND : Requested resource is not found";
    }
    if (context.getStatusCode() == 401) {
      return "SC_UNAUTHORIZED: Invalid authentication credentials for the target resource.";
    }
    if (context.getStatusCode() == 500) {
      return "SC_INTERNAL_SERVER_ERROR : The server encountered an unexpected condition.";
    }
    if (context.getStatusCode() == 503) {
      return "SC_SERVICE_UNAVAILABLE : The server is not ready to handle the request";
    }
    if (context.getStatusCode() == 504) {
      return "SC_GATEWAY_TIMEOUT : Timeout Error";
    }
    return "";

  }


}
