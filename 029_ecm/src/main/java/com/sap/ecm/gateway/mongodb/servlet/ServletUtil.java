/*
 * Static helpers for the admin servlets: read a JSON object from the request body using the
 * request's declared charset, mark a response as UTF-8 JSON, split the path info into segments,
 * and find the class of the servlet serving a request. The class lookup scans the container's
 * servlet registrations and stores each hit in a shared map keyed by servlet path.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ServletUtil {

	
  /**
   * Maps servlet path to servlet class name. It is filled only on a successful lookup, so an
   * unknown path rescans and throws every time.
   */
  private static ConcurrentHashMap<String, String> pathToClassCache = new ConcurrentHashMap<String, String>(50,0.75f,1);
  
  public static JSONObject parseJSON(HttpServletRequest request, HttpServletResponse response) throws ParseException, IOException {
    String encoding = request.getCharacterEncoding();
    // Without a declared charset the body cannot be decoded, so the request is rejected as an
    // invalid argument.
    if (encoding == null) {
      throw new CmisInvalidArgumentException("No encoding provided in request");
    }
    InputStream stream = request.getInputStream();

    InputStreamReader inputStreamReader = new InputStreamReader(stream, encoding);

    JSONParser parser = new JSONParser();
    return (JSONObject) parser.parse(inputStreamReader);
  }

  public static void setJSONResponse(HttpServletResponse response) {
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
  }
  
  public static String[] parseUrlSegments(HttpServletRequest request) {
    String pathInfo = request.getPathInfo();
    if (AccountOperatorServlet.StringUtils.isBlank(pathInfo)) {
      return new String[] {};
    }

    // Only the leading slash is removed. For example, "/a/b/" becomes "a/b/" and splits to
    // ["a","b"], because split drops trailing empty strings, while "/" yields an empty array.
    pathInfo = pathInfo.replaceFirst("/", "");
    if (pathInfo.equals("")) {
      return new String[] {};
    }

    return pathInfo.split("/");
  }
  
  public static String getCurrentServletsClassName(HttpServletRequest request){
    String result=null;
    String servletPath= request.getServletPath();
    result= pathToClassCache.get(servletPath);
    if (result!=null){
      return result;
    }
	 
    ServletContext servletContext = request.getServletContext();
    Collection<? extends ServletRegistration> servlets = servletContext.getServletRegistrations().values();	
    for (ServletRegistration servlet: servlets){
	  Collection<String> mappings=servlet.getMappings();
	  for (String mapping:mappings){
	    if (mapping.equals(servletPath)||mapping.equals(servletPath+"/*")){
	      String servletClassName= servlet.getClassName();
	      pathToClassCache.put(servletPath, servletClassName);
	      return servletClassName;
	    }
	  }
     }	   
    throw new IllegalStateException("Couldn't find servlet classname for servletPath="+servletPath);
  }	
}
