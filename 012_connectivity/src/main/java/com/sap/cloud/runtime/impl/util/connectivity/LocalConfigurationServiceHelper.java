/*
 * Fetches named connectivity destinations as Properties from a configuration service on localhost
 * and keeps them in a shared, synchronized least-recently-used cache. getDestinationProperties
 * checks the cache first. Only on a miss or an expired entry does it build the URL from a system
 * property, open a GET connection with JSON and timeout settings, and parse the JSON body with
 * Gson. I/O failures are logged and become a null result rather than an exception, so callers must
 * check for null.
 */
package com.sap.cloud.runtime.impl.util.connectivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that bundles access to the local configuration server.
 */
public class LocalConfigurationServiceHelper {

	private static final Logger log = LoggerFactory.getLogger(LocalConfigurationServiceHelper.class);

	static final String CONFIG_SERVER_PORT_PROP = "config.server.port";

	static final String REQUEST_URL = "http://localhost:%s/config/v1/services/connectivity/%s";
	static final String BASIC_ERROR_MESSAGE = "Could not retrieve %s destination";
	static final String TIMEOUT_ERROR_MESSAGE = "Connection to local configuration service times out: ";

	/**
	 * Cache for max. the last 8 most recently accessed destinations. Can be
	 * modified by editing the capacity passed to the LruCache constructor
	 */
	static final Map<String, TTLCacheEntry<Properties>> cachedDestinations = Collections
			.synchronizedMap(new LruCache<String, TTLCacheEntry<Properties>>(8));

	/** 5 minutes old destinations are removed from cache */
	static final long CACHE_ENTRY_MAX_AGE_MILLIS = 1000 * 60 * 5;

	/**
	 * Returns destination properties for the destination with the given name.
	 * The destination properties are fetched from the local configuration
	 * service.
	 * 
	 * @param destinationName
	 *            the name of the destination.
	 * @return the retrieved destination properties or <code>null</code>.
	 */
	public static Properties getDestinationProperties(String destinationName) {

		Properties destinationProperties;
		TTLCacheEntry<Properties> cachedDestination = cachedDestinations.get(destinationName);
		// An expired entry is not removed here; a successful fetch overwrites it under the same
		// key, while a failed fetch leaves it in place and returns null.
		if ((null == cachedDestination) || cachedDestination.hasExpired()) {
			if (log.isDebugEnabled()) {
				log.debug("Retrieving <{}> destination from local configuration service.", destinationName);
			}
			destinationProperties = getDestinationPropsFromLocalConfigService(destinationName);
			// A failed lookup is not cached, so the next call asks the service again.
			if (destinationProperties != null) {
				cachedDestination = new TTLCacheEntry<Properties>(destinationProperties, CACHE_ENTRY_MAX_AGE_MILLIS);
				cachedDestinations.put(destinationName, cachedDestination);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Retrieving <{}> destination from cache.", destinationName);
			}
			destinationProperties = cachedDestination.getValue();
		}

		if (log.isDebugEnabled()) {
			log.debug("Retrieved destination property names: {}",
					destinationProperties == null ? null : destinationProperties.stringPropertyNames());
		}

		return destinationProperties;
	}

	public static Properties getDestinationPropsFromLocalConfigService(String destinationName) {
		Properties properties;

		// Null or empty names are rejected before any network call.
		if (!isDestinationNameValid(destinationName)) {
			log.error("Destination name not provided");
			return null;
		}

		String urlString = constructRequestUrl(destinationName);
		HttpURLConnection connection = null;
		try {
			connection = createConnection(urlString);
			properties = readPropertiesFromResponse(connection);
		} catch (SocketTimeoutException e) {
			// Timeouts are caught first because SocketTimeoutException is a subclass of
			// IOException; they get the extra timeout text in the log.
			traceError(e, destinationName, TIMEOUT_ERROR_MESSAGE);
			properties = null;
		} catch (IOException e) {
			traceError(e, destinationName);
			properties = null;
		} finally {
			// Disconnecting in finally releases the connection whether reading succeeded or
			// failed.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return properties;
	}

	static boolean isDestinationNameValid(String destinationName) {
		if (destinationName == null || destinationName.isEmpty()) {
			return false;
		}
		return true;
	}

	static String constructRequestUrl(String destinationName) {
		String port = System.getProperty(CONFIG_SERVER_PORT_PROP);
		String urlString = String.format(REQUEST_URL, port, destinationName);
		return urlString;
	}

	/**
	 * params[0] is the destination name. An optional params[1] is appended after a period, as in
	 * "Could not retrieve x destination. Connection to local configuration service times out: ";
	 * otherwise the message ends with a colon before the exception.
	 */
	static void traceError(IOException e, String... params) {
		log.error(String.format(BASIC_ERROR_MESSAGE, params[0])
				+ (params.length > 1 ? ". " + params[1] : ": "), e);
	}

	static HttpURLConnection createConnection(String urlString) throws MalformedURLException, IOException {
		URL connectionUrl = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) connectionUrl.openConnection();
		initializeConnectionProperties(connection);
		return connection;
	}

	static void initializeConnectionProperties(HttpURLConnection connection) throws ProtocolException {
		HttpConnectionSetupHelper.setRequestMethod(connection);
		HttpConnectionSetupHelper.setAcceptHeader(connection);
		HttpConnectionSetupHelper.setConnectTimeout(connection);
		HttpConnectionSetupHelper.setReadTimeout(connection);
	}

	static Properties readPropertiesFromResponse(HttpURLConnection connection) throws IOException, JsonSyntaxException {
		Properties properties = null;
		int responseCode = connection.getResponseCode();
		// Status 200 to 399 counts as success; any other code becomes an IOException that the
		// caller logs and turns into null. A JsonSyntaxException from Gson is unchecked and is not
		// among the caught types, so malformed JSON propagates to the caller of
		// getDestinationProperties.
		if (responseCode >= 200 && responseCode < 400) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "utf-8"));

			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();

			String rawProperties = builder.toString();

			// A blank body or the literal JSON null would make Gson return null, so both are
			// turned into an IOException instead.
			if (null == rawProperties || rawProperties.isEmpty() || rawProperties.equals("null")) {
				throw new IOException("Failed to get destination, empty response for URL "
						+ connection.getURL());
			}

			if (log.isInfoEnabled()) {
				log.info("Raw properties read, length: " + rawProperties.length());
			}

			// Properties is a Map, so Gson reads a flat JSON object into key-value pairs.
			properties = new Gson().fromJson(rawProperties, Properties.class);
		} else {
			throw new IOException("Failed to get destination, http status code " + responseCode
					+ " for URL " + connection.getURL());
		}
		return properties;
	}

}
