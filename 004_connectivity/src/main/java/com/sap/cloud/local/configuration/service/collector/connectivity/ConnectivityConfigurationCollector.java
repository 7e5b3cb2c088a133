/*
 * Answers GET requests on two URL patterns by looking up a destination named by the request's
 * configuration path and returning its properties as JSON. doGet reads a ClientRequestContext from
 * a request attribute and passes it, with the runtime folder from a system property, to
 * getPropertiesFromLocalDestination. It then serializes the result with Gson. A missing or
 * rejected file gives status 404 and other read errors give 500, with the exception message as the
 * body.
 */
package com.sap.cloud.local.configuration.service.collector.connectivity;

import com.google.gson.Gson;
import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves a local destination configuration, read from a properties file under the
 * runtime installation folder, as JSON.
 */
@WebServlet({ "/connectivity", "/mail" })
public class ConnectivityConfigurationCollector extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final static Logger log = Logger.getLogger(ConnectivityConfigurationCollector.class);
	// Name of the system property holding the runtime installation folder; doGet reads it again on
	// every request.
	public static final String CONFIG_HOME = "path.to.runtime.installation.folder";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ClientRequestContext configurationRequestContext = (ClientRequestContext) req
				.getAttribute("com.sap.cloud.local.configuration.service.api.ClientRequestContext");

		if (log.isDebugEnabled()) {
			log.debug("Request for configuration " + configurationRequestContext.getConfigurationPath());
		}

		String json;
		int status;
		try {
			Properties configurationProperties = getPropertiesFromLocalDestination(
					System.getProperty(ConnectivityConfigurationCollector.CONFIG_HOME),
					configurationRequestContext.getConfigurationPath());

			json = buildJson(configurationProperties, Properties.class);
			status = HttpServletResponse.SC_OK;

		} catch (FileNotFoundException pnf) {
			// This catch comes before its parent IOException, so a missing or out-of-folder
			// destination maps to 404 rather than 500.
			json = pnf.getMessage();
			status = HttpServletResponse.SC_NOT_FOUND;
		} catch (IOException ioe) {
			json = ioe.getMessage();
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}

		resp.setContentType("application/json");
		resp.setStatus(status);

		// The encoding must be set before the writer is obtained to take effect
		resp.setCharacterEncoding("utf-8");
		PrintWriter out = resp.getWriter();
		out.print(json);
		out.flush();
	}

	private static String buildJson(Object object, Class<Properties> objectClass) {
		String responseJson = new Gson().toJson(object, objectClass);

		if (log.isDebugEnabled()) {
			log.debug("Json response string successfully generated and not null: [" + (responseJson != null) + "].");
		}
		return responseJson;
	}

	public static Properties getPropertiesFromLocalDestination(String configHome, String destinationName)
			throws FileNotFoundException, IOException {

		File destinationsFolder = new File(configHome + "/config_master/service.destinations");
		// The name is appended right after "destinations" with no separator, so a configuration
		// path of "/mail" gives ".../destinations/mail".
		File localConfiguration = new File(
				configHome + "/config_master/service.destinations/destinations" + destinationName);

		// The trailing separator makes the prefix check require a real child, so a sibling such as
		// "service.destinations2" does not match.
		String destinationsFolderPath = destinationsFolder.getCanonicalPath() + File.separator;
		// Canonical paths resolve ".." segments, so a name like "/../../x" that leaves the folder
		// fails here and is reported as not found.
		if (!localConfiguration.getCanonicalPath().startsWith(destinationsFolderPath)) {
			throw new FileNotFoundException("Configuration " + destinationName + " not found");
		}

		log.debug("Looking for local configuration under " + localConfiguration);
		InputStream localConfigInputStream = null;
		try {
			Properties properties = new Properties();
			// Throws FileNotFoundException when the file is absent, which doGet turns into 404.
			localConfigInputStream = new FileInputStream(localConfiguration);
			properties.load(localConfigInputStream);

			return properties;
		} finally {
			// The stream is null when opening failed, so only an opened stream is closed. A close
			// failure is only logged, so it cannot replace the loaded result or the original
			// exception.
			if (localConfigInputStream != null) {
				try {
					localConfigInputStream.close();
				} catch (IOException ioe) {
					log.debug("Could not close " + destinationName + " stream", ioe);
				}
			}
		}
	}
}
