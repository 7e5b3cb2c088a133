/*
 * Asks a DR service over HTTPS whether an account has PDR enabled. The account is validated,
 * path-encoded, and appended to a fixed account path with a verify-only query. The base is a
 * configured service URL if one exists; otherwise it is an https host formed by prefixing the host
 * from DisasterRecoveryManager. The HTTP status alone decides the answer. Unexpected statuses and
 * IOExceptions become CmisRuntimeException.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.restadmin.impl.RestHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class DisasterRecoveryAccountClient {

	private static final String HTTPS = "https";
	private static final String DRSERVICE_ACCOUNT = "drservice.int.";
	private static final String DRSERVICE_ACCOUNT_PATH = "/drservice_s2s/v1/accounts/";
	private static final String VERIFY_ONLY_QUERY = "?verifyOnly=true";

	private static Logger logger = Logger.getLogger(DisasterRecoveryAccountClient.class);

	/**
	 * Returns <code>true</code> if PDR is enabled for the given account,
	 * otherwise <code>false</code>.
	 */
	public boolean isPremiumDisasterRecoveryEnabled(String account) {
		// Validation runs before the URL is built, so a blank account fails with an
		// invalid-argument error and no request is made.
		validateAccount(account);
		String url = getDrServiceUrlForAccount(account).toString();
		try {
			RestHttpClient client = new RestHttpClient(url);
			// Sends a GET without a body; only the status code is inspected afterwards.
			client.doRequest(RestHttpClient.Method.GET, null, null);
			int statusCode = client.getHttpStatus();
			// 200 means enabled and 204 means not enabled. 404 is logged as missing DR information
			// and is also treated as not enabled.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				return true;
			} else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
				return false;
			} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				String message = String.format("No DR information for account %s. URL: %s, Status: %s", account, url, statusCode);
				Tracer.logError(logger, message, null, null, null);
				return false;
			} else {
				// Any other status, such as 500, is raised together with the client's error
				// message.
				throw new CmisRuntimeException("Failed getting DR account information. URL: " + url + ", Status: " + statusCode
						+ ", Error: " + client.getErrorMessage());
			}
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed getting DR account information, because of an IOException. URL: " + url + ", Error: "
					+ e.getMessage(), e);
		}

	}

	private URL getDrServiceUrlForAccount(String account) {
		account = encodeUrlPath(account);
		// A configured base URL takes precedence. Without one, a host h becomes drservice.int.h
		// and the URL is built with the https scheme.
		String drServiceBaseUrl = EcmConfig.getFirstGeneralString("dr_service_url:");
		if (drServiceBaseUrl == null) {
			String host = DisasterRecoveryManager.getHost();
			host = DRSERVICE_ACCOUNT + host;
			try {
				return new URL(HTTPS, host, DRSERVICE_ACCOUNT_PATH + account + VERIFY_ONLY_QUERY);
			} catch (MalformedURLException e) {
				String message = String.format(
						"Failed getting DR account information, because the URL is malformed. Host: %s, Account: %s, Error: %s", host,
						account, e.getMessage());
				throw new CmisRuntimeException(message, e);
			}
		} else {
			try {
				// The base URL is concatenated as is, so a base ending in a slash produces a
				// double slash before the account path.
				return new URL(drServiceBaseUrl + DRSERVICE_ACCOUNT_PATH + account + VERIFY_ONLY_QUERY);
			} catch (MalformedURLException e) {
				String message = String.format(
						"Failed getting DR account information, because the URL is malformed. Base URL: %s, Account: %s, Error: %s",
						drServiceBaseUrl, account, e.getMessage());
				throw new CmisRuntimeException(message, e);
			}
		}

	}

	private void validateAccount(String account) {
		if (account == null || account.trim().isEmpty()) {
			throw new CmisInvalidArgumentException("Account name is null or empty");
		}
	}

	// uri.toString() produces a URI-encoded string, which is needed for the URL
	// constructor.
	private static String encodeUrlPath(String s) {
		try {
			// Only the path component is set, so characters not allowed in a path are
			// percent-encoded: "my acct" becomes "my%20acct" and "?" becomes "%3F", while "/" is
			// left unchanged.
			URI uri = new URI(null, null, s, null);
			return uri.toString();
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Wrong syntax for URI string s=" + s, e);
		}
	}

}
