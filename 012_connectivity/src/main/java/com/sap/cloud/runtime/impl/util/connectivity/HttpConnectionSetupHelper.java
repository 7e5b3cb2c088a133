/*
 * Static setters that put the same GET method, JSON Accept header and timeouts on an
 * HttpURLConnection; callers pick which ones to apply, and they must run before the connection is
 * opened.
 */
package com.sap.cloud.runtime.impl.util.connectivity;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpConnectionSetupHelper {

	static final String HTTP_METHOD_GET = "GET";
	static final String HTTP_HEADER_ACCEPT = "Accept";
	static final String APPLICATION_JSON = "application/json";

	// timeouts are in milliseconds
	static final int CONNECT_TIMEOUT = 30 * 1000; // 30 sec
	static final int READ_TIMEOUT = 60 * 1000; // 60 sec

	public static void setRequestMethod(HttpURLConnection connection) throws ProtocolException {
		connection.setRequestMethod(HTTP_METHOD_GET);
	}

	public static void setAcceptHeader(HttpURLConnection connection) {
		connection.setRequestProperty(HTTP_HEADER_ACCEPT, APPLICATION_JSON);
	}

	public static void setConnectTimeout(HttpURLConnection connection) {
		connection.setConnectTimeout(CONNECT_TIMEOUT);
	}

	public static void setReadTimeout(HttpURLConnection connection) {
		connection.setReadTimeout(READ_TIMEOUT);
	}

}
