/*
 * Opens an HttpURLConnection to the URL of a named destination plus a request path, using
 * properties served by LocalConfigurationServiceHelper. The destination's SystemProxy value, given
 * as host:port, picks an explicit HTTP proxy; otherwise the default ProxySelector decides.
 * Destinations with InternalSystemAuthentication get a ClientCertificate whose socket factory is
 * set on HTTPS connections. The connection is returned configured but not yet connected.
 */
package com.sap.cloud.runtime.impl.util.connectivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionInitializer {
	private static final Logger log = LoggerFactory.getLogger(ServerConnectionInitializer.class);

	public static HttpURLConnection createConnection(String destinationName, String requestPath, String token,
			String tenantId) throws IOException {
		// A null lookup result, from a bad name or a failed fetch, becomes an IOException here.
		Properties destinationProperties = LocalConfigurationServiceHelper.getDestinationProperties(destinationName);

		String destinationUrl = null;
		String proxy = null;
		if (null != destinationProperties) {
			destinationUrl = destinationProperties.getProperty("URL");
			proxy = destinationProperties.getProperty("SystemProxy");
		} else {
			String message = "Local configuration service failed to find properties for destination " + destinationName
					+ ".";
			logDebugMessage(message, null);
			throw new IOException(message);
		}
		validateDestinationUrl(destinationUrl);
		destinationUrl += requestPath;

		URL url;
		HttpURLConnection conn;
		url = new URL(destinationUrl);
		ClientCertificate clientCert = null;
		if (requiresSecureConnection(destinationProperties)) {
			// Building the certificate may throw a RuntimeException, which is not an IOException
			// and reaches the caller unchanged.
			clientCert = new ClientCertificate();
		}
		if (proxy != null && !proxy.isEmpty()) {
			// The first colon splits host and port, so proxy.local:3128 gives host proxy.local and
			// port 3128. A value without a colon falls back to the default proxy selection.
			int index = proxy.indexOf(":");
			if (index == -1) {
				logDebugMessage("Invalid proxy property: " + proxy, null);
				conn = initConnection(url, clientCert, null, null);
			} else {
				String proxyHost = proxy.substring(0, index);
				String proxyPort = proxy.substring(index + 1);
				conn = initConnection(url, clientCert, proxyHost, proxyPort);
			}
		} else {
			conn = initConnection(url, clientCert, null, null);
		}

		return conn;
	}

	static boolean requiresSecureConnection(Properties destinationProperties) {
		return "InternalSystemAuthentication".equals(destinationProperties.getProperty("Authentication"));
	}

	static void validateDestinationUrl(String destinationUrl) throws IOException {
		if (destinationUrl == null || destinationUrl.isEmpty()) {
			String message = "Missing destination URL";
			logDebugMessage(message, null);
			throw new IOException(message);
		}
	}

	static HttpURLConnection initConnection(URL url, ClientCertificate clientCert, String proxyHost, String proxyPort)
			throws IOException {
		Proxy proxy = getProxy(proxyHost, proxyPort, url);
		URLConnection urlc = url.openConnection(proxy);
		if (urlc instanceof HttpURLConnection) {
			HttpURLConnection connection = (HttpURLConnection) urlc;
			initializeConnectionProperties(connection);
			// The socket factory is set only on HTTPS connections; plain HTTP ignores the
			// certificate.
			setSSLSocketFactory(connection, clientCert);
			return connection;
		}
		throw new IOException("Unable to connect to server");
	}

	static void initializeConnectionProperties(HttpURLConnection connection) throws ProtocolException {
		HttpConnectionSetupHelper.setRequestMethod(connection);
		HttpConnectionSetupHelper.setConnectTimeout(connection);
		HttpConnectionSetupHelper.setReadTimeout(connection);
	}

	static Proxy getProxy(String proxyHost, String proxyPort, URL target) throws IOException {
		// A port that is not an integer, such as 80a or the empty port in proxy.local:, fails the
		// whole call with an IOException rather than skipping the proxy.
		if (proxyHost != null && proxyPort != null) {
			try {
				int proxyportInt = new Integer(proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyportInt));
				return proxy;
			} catch (NumberFormatException e) {
				String message = "The proxy port is set to a non-integer value. If the server is behind proxy it will not be visible and the authentication will fail.";
				logDebugMessage(message, e);
				throw new IOException(message, e);
			}
		}
		// With a host but no port, which createConnection never passes, NO_PROXY is used.
		if (proxyHost == null) {
			return determineProxy(target);
		}
		return Proxy.NO_PROXY;
	}

	static Proxy determineProxy(URL target) {
		ProxySelector proxySelector = ProxySelector.getDefault();
		URI uri;
		try {
			uri = target.toURI();
		} catch (URISyntaxException e) {
			// fall back to proxy being NO_PROXY in case the URL cannot be
			// parsed into an URI
			return Proxy.NO_PROXY;
		}
		List<Proxy> proxies = proxySelector.select(uri);
		return pickProxy(proxies);
	}

	/**
	 * The first DIRECT or HTTP entry wins; a list with only SOCKS entries falls back to NO_PROXY,
	 * a direct connection.
	 */
	static Proxy pickProxy(List<Proxy> proxies) {
		for (Proxy proxy : proxies) {
			if (proxy.type() == Proxy.Type.DIRECT || proxy.type() == Proxy.Type.HTTP) {
				return proxy;
			}
		}
		return Proxy.NO_PROXY;
	}

	static void setSSLSocketFactory(URLConnection urlc, ClientCertificate clientCert) {
		if (urlc instanceof HttpsURLConnection && clientCert != null) {
			SSLSocketFactory sf = clientCert.getSSLSocketFactory();
			if (sf != null) {
				((HttpsURLConnection) urlc).setSSLSocketFactory(sf);
			}
		}
	}

	/**
	 * Does nothing unless debug logging is on, so these messages appear only at debug level.
	 */
	static void logDebugMessage(String message, Exception e) {
		if(!log.isDebugEnabled()) {
			return;
		}

		if (e == null) {
			log.debug(message);
		} else {
			log.debug(message, e);
		}
	}

}
