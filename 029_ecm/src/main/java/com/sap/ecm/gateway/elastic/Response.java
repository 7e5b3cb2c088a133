/*
 * Turns one HTTP exchange with an Elasticsearch node into either a parsed JSON body or a thrown
 * PersistenceException. The connection constructor checks the status first. A 503 becomes
 * ElasticNotAvailableException, and any other code of 400 or above becomes an index-specific or
 * general exception. Two codes are let through: 409, and a 404 whose error text does not start
 * with IndexMissingException. Only after that check is the body parsed, and only for 200, 201, 203
 * and 206, so the tolerated 409 and 404 leave body null. Server error text is read at most once
 * and cached in error.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.server.internal.PersistenceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Response {

	private HttpURLConnection connection;
	private Document body;
	private String request;
	private String error;

	/**
	 * Joins method, URL and body with spaces, dropping the body part when it is null; connection
	 * and body stay null here, so body() returns null for such a response.
	 */
	Response(String requestMethod, String requestUrl, String requestBody) {
		this.request = requestMethod + " " + requestUrl +
				(requestBody != null ? " " + requestBody.toString() : "");
	}

	public String toRequest() {
		return request;
	}

	public Document body() {
		return body;
	}

	/**
	 * saveChecked must run first, because it stores the connection that statusCodeOneOf and
	 * inputStream read, and it throws before any body is parsed.
	 */
	Response(HttpURLConnection connection) throws PersistenceException {
		saveChecked(connection);
		if (statusCodeOneOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED,
				HttpURLConnection.HTTP_NOT_AUTHORITATIVE, HttpURLConnection.HTTP_PARTIAL))
			body = Utils.fromJson(Utils.readerFor(inputStream()));
	}

	private void saveChecked(HttpURLConnection connection) throws PersistenceException {
		this.connection = connection;
		try {
			if (isErroneous()) {
				switch (statusCode()) {
				case HttpURLConnection.HTTP_UNAVAILABLE:
					throw new ElasticNotAvailableException(messageWith(errorCause()));
				default:
					throw exception();
				}
			}
		} catch (IOException e) {
			// Fails when getResponseCode cannot be read, for example when the connection itself
			// broke.
			throw new PersistenceException("Could not retrieve HTTP status", e);
		}
	}

	private boolean isErroneous() throws IOException {
		return isError() && ! isDocumentVersionConflict() && ! isDocumentNotFound();
	}

	private boolean isError() throws IOException {
		return statusCode() >= 400;
	}

	private int statusCode() throws IOException {
		return connection.getResponseCode();
	}

	private boolean isDocumentVersionConflict() throws IOException {
		return statusCode() == HttpURLConnection.HTTP_CONFLICT;
	}

	/**
	 * A 404 whose error says the whole index is missing still counts as an error, unlike a 404 for
	 * a single missing document.
	 */
	private boolean isDocumentNotFound() throws IOException {
		return statusCode() == HttpURLConnection.HTTP_NOT_FOUND && ! isIndexMissing();
	}

	private boolean isIndexMissing() throws IOException {
		return error() != null && error().startsWith("IndexMissingException");
	}

	/**
	 * Utils.errorFrom consumes the error stream, so the text is cached. The later checks
	 * isIndexMissing, isIndexAlreadyExists and missingIndex then reuse it instead of reading the
	 * stream again.
	 */
	private String error() {
		if (error == null)
			error = Utils.errorFrom(connection);
		return error;
	}

	private String messageWith(String cause) {
		return "Cannot access '" + connection.getURL() + "'" +
				(cause != null ? " - " + cause : "");
	}

	private String errorCause() {
		return Utils.messageFor(connection, error());
	}

	private PersistenceException exception() throws IOException {
		return isIndexMissing() ? new IndexMissingException(messageWith(missingIndex()))
				: isIndexAlreadyExists() ? new IndexAlreadyExistsException(messageWith(missingIndex()))
						: new PersistenceException(messageWith(errorCause()));
	}

	private boolean isIndexAlreadyExists() throws IOException {
		return error() != null && error().startsWith("IndexAlreadyExistsException");
	}

	/**
	 * Expects the pre-Elastic-2 form. For "IndexMissingException[[default-index] missing]", +2
	 * skips both opening brackets and the first ']' ends the name, giving "index 'default-index'
	 * missing"; without "[" and "]" the substring call throws.
	 */
	private String missingIndex() {
		int startOfIndexName = error().indexOf('[') + 2;
		int endOfIndexName = error().indexOf(']');
		return new StringBuilder("index '").append(error().substring(startOfIndexName, endOfIndexName))
				.append("' missing").toString();
	}

	/**
	 * Gives false when there is no connection or the status cannot be read, so the caller then
	 * skips reading a body.
	 */
	private boolean statusCodeOneOf(int... possibleStatusCodes) {
		if (connection != null) {
			try {
				int currentCode = statusCode();
				for (int possibleCode : possibleStatusCodes)
					if (currentCode == possibleCode)
						return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	private InputStream inputStream() throws PersistenceException {
		try {
			return connection.getInputStream();
		} catch (IOException e) {
			throw new PersistenceException("Could not retrieve input stream from HTTP connection", e);
		}
	}
}
