/*
 * Serves configuration requests for security libraries by mapping the requested configuration path
 * to a file under a local runtime folder and returning its content as JSON. doGet accepts exactly
 * six file names and answers anything else with 404. Properties files are loaded into a Properties
 * object and serialized with Gson. JSON files are read as text and wrapped in a ConfigurationData
 * payload. For the UM properties name, a non-empty user provider header makes request headers the
 * source of the properties instead of the local file, and every branch ends in either sendResponse
 * or sendError.
 */
package com.sap.cloud.local.configuration.service.collector.web.security;

import com.google.gson.Gson;
import com.sap.cloud.local.configuration.service.api.ClientRequestContext;
import com.sap.core.jpaas.security.utils.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Simulates the configuration service behavior by reading security library configurations from local files.
 */
@WebServlet("/security")
public class LocalSecurityConfigurationCollector extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Each LOCAL_*_CONFIGURATION_FILE is a folder relative to the runtime folder. The matching
     * *_FILENAME values are both the configuration paths doGet accepts and the file names appended
     * to that folder, which is why they keep their leading slash.
     */
    protected static final String LOCAL_AUTH_CONFIGURATION_FILE = "config_master/com.sap.core.jpaas.security.auth.service";
    protected static final String AUTH_PROPS_FILENAME = "/tenant_session_cookie.properties";

    protected static final String LOCAL_SAML2_CONFIGURATION_FILE = "config_master/com.sap.core.jpaas.security.saml2.cfg";
    protected static final String SAML2_PROPS_FILENAME = "/saml2.properties";
    protected static final String SAML2_JSON_FILENAME = "/saml2_cfg.json";

    protected static final String LOCAL_UM_CONFIGURATION_FILE = "config_master/com.sap.core.jpaas.security.um.service";
    protected static final String UM_PROPS_FILENAME = "/um_cfg.props";

    protected static final String LOCAL_NEO_USERS_AND_GROUPS_CONFIGURATION_FILE = "config_master/com.sap.security.um.provider.neo.local";
    protected static final String NEOGROUPS_FILENAME = "/neogroups.json";
    protected static final String NEOUSERS_FILENAME = "/neousers.json";

    /**
     * Headers starting with this prefix become UM properties with the prefix cut off. The user
     * provider name header below also starts with it, so it is copied into the properties as well.
     */
    private static final String UM_CONFIGURATION_PROPERTY_NAMESPACE = "com.sap.cloud.security.um.";
    private static final String UM_CONFIGURATION_PROPERTY_USER_PROVIDER_NAME = "com.sap.cloud.security.um.user_provider_name";

    /**
     * System property naming the runtime installation folder. When it is unset, file lookups fall
     * back to "..", the parent of the working directory.
     */
    protected static final String PATH_TO_RUNTIME_PROP = "path.to.runtime.installation.folder";

    private static final Logger logger = Logger.getLogger(LocalSecurityConfigurationCollector.class);
    private static final String UTF_8 = "UTF-8";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // The context must already be stored under this attribute name when the servlet runs, and
        // its configuration path alone decides which branch answers.
        ClientRequestContext configurationRequestContext = (ClientRequestContext) request
                .getAttribute("com.sap.cloud.local.configuration.service.api.ClientRequestContext");

        if (logger.isDebugEnabled()) {
            logger.debug("Request for configuration " + configurationRequestContext.getConfigurationPath()
                    + ". Ignoring local destinations,  using local transport.");
        }

        // Matching is exact and case-sensitive, so "/SAML2.properties" falls through to the 404
        // branch. Both neo JSON names share one folder, and the requested path then picks the file
        // inside it.
        String requestedFile = configurationRequestContext.getConfigurationPath();
        if (requestedFile.equals(SAML2_PROPS_FILENAME)) {
            respondWithPropertiesFromLocalFile(response, configurationRequestContext, LOCAL_SAML2_CONFIGURATION_FILE);
        } else if (requestedFile.equals(SAML2_JSON_FILENAME)) {
            respondWithJsonObjectFromLocalFile(response, configurationRequestContext, LOCAL_SAML2_CONFIGURATION_FILE);
        } else if (requestedFile.equals(AUTH_PROPS_FILENAME)) {
            respondWithPropertiesFromLocalFile(response, configurationRequestContext, LOCAL_AUTH_CONFIGURATION_FILE);
        } else if (requestedFile.equals(NEOGROUPS_FILENAME)) {
            respondWithJsonObjectFromLocalFile(response, configurationRequestContext, LOCAL_NEO_USERS_AND_GROUPS_CONFIGURATION_FILE);
        } else if (requestedFile.equals(NEOUSERS_FILENAME)) {
            respondWithJsonObjectFromLocalFile(response, configurationRequestContext, LOCAL_NEO_USERS_AND_GROUPS_CONFIGURATION_FILE);
        } else if (requestedFile.equals(UM_PROPS_FILENAME)) {
            // A present, non-empty provider-name header builds the UM properties from headers. A
            // missing or empty header falls back to the local um_cfg.props file.
            if (request.getHeader(UM_CONFIGURATION_PROPERTY_USER_PROVIDER_NAME) != null && !request.getHeader(UM_CONFIGURATION_PROPERTY_USER_PROVIDER_NAME).isEmpty()) {

                if (logger.isDebugEnabled()) {
                    logger.debug("No configuration was found in domain db, but VM arguments " + UM_CONFIGURATION_PROPERTY_USER_PROVIDER_NAME
                            + " is provided.");
                }

                Properties properties = new Properties();

                Enumeration<String> headerNames = request.getHeaderNames();
                while (headerNames.hasMoreElements()) {

                    String headerName = headerNames.nextElement();

                    if (headerName.startsWith(UM_CONFIGURATION_PROPERTY_NAMESPACE)) {
                        // For example, the header "com.sap.cloud.security.um.user_provider_name"
                        // yields the key "user_provider_name".
                        String umPropertyName = headerName.substring(UM_CONFIGURATION_PROPERTY_NAMESPACE.length());
                        // Header values are expected to be Base64-encoded, and the decoded bytes
                        // are read as UTF-8 text.
                        String umPropertyValue = new String(Base64.decode(request.getHeader(headerName)), Charset.forName(UTF_8));

                        if (logger.isDebugEnabled()) {
                            logger.debug("We will use system property with name : [" + umPropertyName + "]");
                        }

                        // Here we are going after copying only the namespace, because only in that way we can be 100% sure this
                        // properties belong to UM.
                        properties.put(umPropertyName, umPropertyValue);
                    }
                }

                // Only the prefixed headers end up here. If no other header carries the prefix,
                // the result holds just the provider name entry.
                sendResponse(response, properties, Properties.class);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Neighter configuration in domain db nor VM arguments was founded so system file will be used.");
                }
                respondWithPropertiesFromLocalFile(response, configurationRequestContext, LOCAL_UM_CONFIGURATION_FILE);
            }
        } else {
            String message = "Requested unrecognized configuration file: " + requestedFile;
            sendError(HttpServletResponse.SC_NOT_FOUND, message, response);
        }
    }

    /**
     * Builds the path from the runtime folder, the given folder and the requested path. For
     * example, with no system property, the SAML2 folder and "/saml2.properties", the path is
     * "../config_master/com.sap.core.jpaas.security.saml2.cfg/saml2.properties" when "/" is the
     * separator. A missing file gives 404, and a read failure gives 500.
     */
    void respondWithPropertiesFromLocalFile(HttpServletResponse response, ClientRequestContext context, String relativePathToFile) throws IOException {
        // Received file name includes path, e.g. /foo.properties
        File localConfiguration = new File(System.getProperty(PATH_TO_RUNTIME_PROP, "..") + File.separator + relativePathToFile + context.getConfigurationPath());

        logger.debug("Looking for local configuration under " + localConfiguration);

        if (localConfiguration.exists()) {
            Properties properties = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(localConfiguration);
                // Properties.load on a byte stream decodes the file as ISO 8859-1, unlike the
                // UTF-8 reading used for JSON files.
                properties.load(fis);

                sendResponse(response, properties, Properties.class);
            } catch (IOException e) {
                String message = "Error reading file: " + localConfiguration.getPath() + ": " + e.getMessage();
                sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, response);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        logger.debug("Cannot close stream for file " + localConfiguration.getAbsolutePath(), e);
                    }
                }
            }
        } else {
            String message = "Configuration file [" + localConfiguration.getPath() + "] not found";
            sendError(HttpServletResponse.SC_NOT_FOUND, message, response);
        }
    }

    /**
     * Uses the same path rule as respondWithPropertiesFromLocalFile, but the file is not parsed.
     * Its text is re-encoded as UTF-8 bytes and handed to ConfigurationData, which is then
     * serialized through sendResponse. A missing file gives 404, and a read failure gives 400.
     */
    void respondWithJsonObjectFromLocalFile(HttpServletResponse response, ClientRequestContext context, String relativePathToFile) throws IOException {
        File localConfiguration = new File(System.getProperty(PATH_TO_RUNTIME_PROP, "..") + File.separator + relativePathToFile + context.getConfigurationPath());

        logger.debug("Looking for local configuration under " + localConfiguration);

        if (localConfiguration.exists()) {
            try {
                String fileContents = readFile(localConfiguration);
                ConfigurationData configData = new ConfigurationData();
                configData.setContent(fileContents.getBytes(UTF_8));
                sendResponse(response, configData, ConfigurationData.class);

            } catch (IOException e) {
                String message = "Failed to read local json file [" + localConfiguration.getPath() + ": " + e.getMessage();
                sendError(HttpServletResponse.SC_BAD_REQUEST, message, response);
            }
        } else {
            String message = "Configuration file [" + localConfiguration.getPath() + "] not found";
            sendError(HttpServletResponse.SC_NOT_FOUND, message, response);
        }
    }

    String buildJson(Object objectToJson, Class objectClass) {
        // Passing the class tells Gson which type to serialize the object as.
        String responseJson = new Gson().toJson(objectToJson, objectClass);
        if (logger.isDebugEnabled()) {
            logger.debug("Json response string successfully generated and not null: [" + (responseJson != null) + "].");
        }
        return responseJson;
    }

    /**
     * Reads the whole file into one string, decoding it as UTF-8.
     */
    String readFile(File file) throws IOException {
        BufferedReader reader = null;
        InputStreamReader isreader = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            isreader = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isreader);
            StringBuilder builder = new StringBuilder();

            // The 4096-character buffer only bounds each read. The loop runs until read returns
            // -1, so files of any length are read completely.
            char[] buffer = new char[4096];
            int read;
            // Read as characters, so line breaks are kept as they are in the file.
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (IOException exc) {
            // Any IOException goes to the caller after the finally block has closed the streams.
            throw exc;
        } finally {
            // The streams are closed from the outermost wrapper inward, and each close error is
            // swallowed so one failure cannot skip the remaining closes.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }

            if (isreader != null) {
                try {
                    isreader.close();
                } catch (IOException ignore) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    void sendResponse(HttpServletResponse response, Object content, Class contentClass) throws IOException {
        // The content type is set before getWriter, as the servlet API needs for it to take effect
        // on the writer. The writer is not flushed or closed here.
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(buildJson(content, contentClass));
    }

    void sendError(int responseCode, String message, HttpServletResponse response) throws IOException {
        // Every failure path in the servlet ends here, so the same text appears in the debug log
        // and in the error response sent to the client.
        logger.debug(message);
        response.sendError(responseCode, message);
    }
}
