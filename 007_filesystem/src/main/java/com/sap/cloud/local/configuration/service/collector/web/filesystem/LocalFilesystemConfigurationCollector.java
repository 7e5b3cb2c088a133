/*
 * Serves a configuration file from the local runtime installation folder over HTTP GET, returning
 * its content wrapped in a JSON object. doGet takes the requested configuration path from a
 * request attribute and resolves it against the folder named by a system property. It rejects
 * paths that resolve outside that folder and files that do not exist. It then reads the file as
 * UTF-8 text, stores it as bytes in a FileData, and writes that object as JSON through Gson.
 */
package com.sap.cloud.local.configuration.service.collector.web.filesystem;

import com.google.gson.Gson;
import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/filesystem")
public class LocalFilesystemConfigurationCollector extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Request attribute key that doGet expects to hold the ClientRequestContext; it must be set
	 * before this servlet runs.
	 */
	static final String CLIENT_REQUEST_CONTEXT_ATTR_NAME = "com.sap.cloud.local.configuration.service.api.ClientRequestContext";
	static final String APPLICATION_JSON_CONTENT_TYPE = "application/json";
	/**
	 * System property naming the runtime installation folder; when it is unset, both path methods
	 * fall back to "..".
	 */
	static final String PATH_TO_RUNTIME_PROP = "path.to.runtime.installation.folder";
	static final String UTF_8 = "UTF-8";

	private static final Logger logger = Logger.getLogger(LocalFilesystemConfigurationCollector.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The context is used without a null check, so a request without this attribute fails with
		// a NullPointerException at the first getConfigurationPath call.
		final ClientRequestContext configurationRequestContext = (ClientRequestContext) request
				.getAttribute(CLIENT_REQUEST_CONTEXT_ATTR_NAME);

		if (logger.isDebugEnabled()) {
			logger.debug("Request for configuration " + configurationRequestContext.getConfigurationPath()
					+ ". Ignoring local destinations,  using local transport.");
		}

		final File localFile = new File(constructLocalFilePath(configurationRequestContext));
		// Any IOException raised while resolving canonical paths escapes doGet, because the try
		// block below covers only sending the file.
		if (!isInsideRuntimeFolder(localFile)) {
			final String message = "Configuration path [" + configurationRequestContext.getConfigurationPath()
					+ "] is outside of the runtime installation folder";
			logger.error(message);

			response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		if (!localFile.exists()) {
			final String message = "Local file [" + localFile.getAbsolutePath() + "] does not exist";
			logger.error(message);

			response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
			return;
		}

		// Read and encoding failures are reported as 400, not 500.
		try {
			sendLocalFile(response, localFile);
		} catch (IOException e) {
			final String message = "Failed to read local file [" + localFile.getAbsolutePath() + "].";
			logger.error(message, e);

			response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}
	}

	/**
	 * Constructs the full path of the configuration path, in the runtime
	 * installation folder.
	 */
	String constructLocalFilePath(final ClientRequestContext context) {
		// For example, with the property set to /opt/rt and a configuration path of conf/a.json,
		// the result is /opt/rt/conf/a.json; ".." segments in the path are not resolved here.
		final String localFilePath = System.getProperty(PATH_TO_RUNTIME_PROP, "..") + File.separator
				+ context.getConfigurationPath();
		return localFilePath;
	}

	/**
	 * Checks that the file resolves to a location within the runtime
	 * installation folder.
	 */
	private boolean isInsideRuntimeFolder(final File file) throws IOException {
		final File baseFolder = new File(System.getProperty(PATH_TO_RUNTIME_PROP, "..") + File.separator)
				.getCanonicalFile();
		// Canonical form resolves ".." and symbolic links, so /opt/rt/../etc/x becomes /etc/x and
		// fails. Path.startsWith compares whole name elements, so /opt/rt2 does not match /opt/rt.
		return file.getCanonicalFile().toPath().startsWith(baseFolder.toPath());
	}

	/**
	 * Read the local file and send it to the client.
	 */
	void sendLocalFile(final HttpServletResponse response, final File localFile)
			throws IOException, UnsupportedEncodingException {
		final String fileContent = readFile(localFile);

		final FileData fileData = prepareReturnContent(fileContent);

		sendResponse(response, fileData);
	}

	/**
	 * Read the file in the local file system.
	 */
	String readFile(final File file) throws IOException {
		// The resources close in reverse order when the block exits, including when an exception
		// is thrown.
		try (FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, UTF_8);
				BufferedReader reader = new BufferedReader(isr);) {
			StringBuilder builder = new StringBuilder();

			// The file is copied in chunks of up to 4096 chars; only the first read chars of each
			// chunk are valid.
			char[] buffer = new char[4096];
			int read;
			// Read as characters, so line breaks are kept as they are in the file.
			while ((read = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, read);
			}

			return builder.toString();
		}
	}

	FileData prepareReturnContent(final String fileContents) throws UnsupportedEncodingException {
		final FileData fileData = new FileData();
		// The text is encoded back to UTF-8 bytes, so the bytes sent match the decoded file text,
		// not necessarily the raw file bytes.
		fileData.setContent(fileContents.getBytes(UTF_8));

		return fileData;
	}

	/**
	 * Sends the response to the client instance.
	 */
	void sendResponse(final HttpServletResponse response, final FileData content)
			throws IOException {
		// The content type is set before getWriter so that it applies to the body written below.
		response.setContentType(APPLICATION_JSON_CONTENT_TYPE);
		final String jsonContent = buildJson(content);
		final PrintWriter out = response.getWriter();
		out.print(jsonContent);
	}

	/**
	 * Builds JSON response to the client.
	 */
	String buildJson(final FileData content) {
		final String responseJson = new Gson().toJson(content, FileData.class);
		if (logger.isDebugEnabled()) {
			// Only whether the JSON is non-null is logged, never the content itself.
			logger.debug("Json response string successfully generated and not null: [" + (responseJson != null) + "].");
		}
		return responseJson;
	}
}
