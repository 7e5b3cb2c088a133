/*
 * Serves GET requests on /persistence by returning one data source's connection settings as JSON.
 * Each request reloads connection.properties from a fixed path under the folder named by a system
 * property, takes the ds name from a request attribute, and asks the shared ConfigurationHandler
 * for that data source's properties. The handler groups the properties only on its first call and
 * reuses that grouping for later requests, so later file contents are read but not regrouped.
 * Missing or empty results answer 404, and any exception answers 500.
 */
package com.sap.cloud.local.configuration.service.collector.persistence;

import com.google.gson.Gson;
import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/persistence")
public class PersistenceConfCollector extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(PersistenceConfCollector.class);
    
  //the system property that points to the home installation directory
    public static final String CONFIG_HOME = "path.to.runtime.installation.folder";
    public static final String servicesSearchString = "/services/";
    public static final String connectionPropertiesPath = "/config_master/connection_data/connection.properties";
    
    /**
     * One handler per servlet instance, so its cached grouping and named mode are shared by all
     * requests it serves.
     */
    private ConfigurationHandler confHandler = new ConfigurationHandler();
    
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	File localPersistenceConfiguration = new File(System.getProperty(CONFIG_HOME) + connectionPropertiesPath);
    	logger.debug("Looking for local configuration under " + localPersistenceConfiguration);
    	if(localPersistenceConfiguration.exists()) {
    		Properties properties = new Properties();
    		FileInputStream localPersistenceConfigStream = null;
    		try {
    			localPersistenceConfigStream = new FileInputStream(localPersistenceConfiguration);
    	    	properties.load(localPersistenceConfigStream);
    	    	
    	    	// get the requested properties set by ds name and write them in the response as json
    	    	String dsName = extractDsName(request);
    	    	// The ds name only matters if some configuration in the file defines one;
    	    	// otherwise the unnamed set is returned whatever the request asked for.
    	    	Properties requestedDsProps = confHandler.getPropertiesForDsName(properties, dsName);
    	    	// Both a missing set and a set with no valid property names answer 404.
    	    	if (requestedDsProps != null && !requestedDsProps.isEmpty()) {
    	    		String responseJson = buildJson(requestedDsProps, Properties.class);
    	    		response.setContentType("application/json");
    	    		PrintWriter out = response.getWriter();
    	    		out.print(responseJson);
    	    		out.flush();    	    			    	    			    		
    	    	} else {
    	    		logger.error("Requested properties for DS with name + [" + dsName + 
									"] could not be found. Adapt local connection.properties file.");
    	    		response.sendError(HttpServletResponse.SC_NOT_FOUND);
    	    	}
    		} catch (Exception e) {
    			// Any exception from loading, ds name extraction, lookup or serialization ends
    			// here, and its message goes to the client with the 500.
    			logger.error("Excetption occurred while trying to retrieve connection properties: ", e);
    			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    		} finally {
    			// The stream is closed in the finally block so it is released on success, 404 and
    			// error alike; a failed close is only logged.
    			if (localPersistenceConfigStream != null) {
    				try {
    					localPersistenceConfigStream.close();
    				} catch (IOException e) {
    					logger.debug("Cannot close stream for file " + localPersistenceConfiguration.getAbsolutePath(), e);
    				}
    			}
    		}
    		
    	} else {
    		logger.error("Cannot load Local connection.properties file.");
    		response.sendError(HttpServletResponse.SC_NOT_FOUND);
    	}
    }


	private String extractDsName(HttpServletRequest request) {
		// extract the configuration path from the request context attribute
		ClientRequestContext configurationRequestContext = 
				(ClientRequestContext) request.getAttribute("com.sap.cloud.local.configuration.service.api.ClientRequestContext");
		
		// remove leading slash character if there's one
		String configurationPath = configurationRequestContext.getConfigurationPath();
		// The length check leaves a lone "/" unchanged, while "/myds" becomes "myds", which must
		// match the ds name value in the file exactly.
		if (configurationPath.length() > 1 && configurationPath.charAt(0) == '/') {
			return configurationPath.substring(1);
		} else {
			return configurationPath;
		}
	}
	
	
	private static String buildJson(Object objectToJson, Class<Properties> objectClass) {
		// Gson writes the Properties as a flat JSON object of name to value pairs, password
		// included.
		String responseJson = new Gson().toJson(objectToJson, objectClass);
		if (logger.isDebugEnabled()) {
			logger.debug("Json response string successfully generated and not null: [" + (responseJson != null) + "].");
		}
		return responseJson;
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
	
}
