/*
 * Sends disaster recovery commands to a target system over HTTP: activating the store and
 * partitions, creating and deleting spaces, and uploading or deleting the content of single
 * documents. Every public method runs the same sequence. It builds the target URL with query
 * parameters, opens a connection through createConnection, and sets the method and timeouts. It
 * then adds the Authorization header and the Base64-encoded custom headers, connects, and checks
 * the status code. Only 200 and 201 count as success; a 401 raises
 * DisasterRecoveryAuthenticationException and any other status raises CmisRuntimeException, both
 * carrying the body read by getErrorMessage. The class keeps no state between calls.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.mongodb.servlet.DisasterRecoveryServlet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;

public class DisasterRecoveryClient {

	private static final String DELETE = "DELETE";
	private static final String POST = "POST";
	private static final String PUT = "PUT";
	/**
	 * Both timeouts are in milliseconds, so connecting and each read may wait up to 30 seconds
	 * before the call fails with an IOException.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Asks the target to activate the store, sending the password, the cluster id and the source
	 * landscape's Mongo user as encoded headers; any of these that is null is left out by
	 * setHeader.
	 */
	public void activateStore(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String clusterId, String pw, boolean force)
			throws DisasterRecoveryAuthenticationException, IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("operation", DisasterRecoveryServlet.POST_OPERATIONS.activateStore);
		// The force parameter is added only when true, so a false value leaves it off the URL
		// entirely.
		if (force) {
			builder.addParameter("force", Boolean.toString(force));
		}
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(POST);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		// No request body is sent; the query parameters and headers carry all the data.
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		setEncodedHeader(connection, "SAP-EcmPassword", pw);
		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);
		setEncodedHeader(connection, "sourceMongoUser", disasterRecoveryInfo.getSourceLandscapeMongoUser());

		connection.connect();

		// check response code
		int responseCode = connection.getResponseCode();
		// Both 201 and 200 count as success; every other status ends in one of the two exceptions
		// below.
		if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
			// A 401 gets its own exception type so the authentication wrapper can retry once with
			// renewed credentials.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(String.format(
						"Failed activating store for disaster recovery because of an authentication error. Response code: %s, message: %s", responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Failed activating store for disaster recovery. Response code: %s, message: %s", responseCode, errorMessage));
		}

		// Drains and closes the success body so HttpURLConnection can reuse the underlying
		// connection for keep-alive.
		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Asks the target to activate the given partitions. Each entry becomes its own partitionList
	 * parameter, so three partitions repeat the parameter three times; an empty list sends the
	 * operation with no partitionList at all.
	 */
	public void activatePartitions(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, List<String> partitions, String clusterId)
			throws DisasterRecoveryAuthenticationException, IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("operation", DisasterRecoveryServlet.POST_OPERATIONS.activatePartitions);
		for (String partition : partitions) {
			builder.addParameter("partitionList", partition);
		}
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(POST);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);

		connection.connect();

		// check response code
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(
						String.format("Failed activating partitions for disaster recovery because of an authentication error. Response code: %s, message: %s", responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Failed activating partitions for disaster recovery. Response code: %s, message: %s", responseCode, errorMessage));
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Asks the target to create a space inside a partition, passing the verification hash and
	 * cluster id as encoded headers rather than in the URL.
	 */
	public void createSpace(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String verificationHash, String partition, String space, String clusterId)
			throws DisasterRecoveryAuthenticationException, IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("operation", DisasterRecoveryServlet.POST_OPERATIONS.createSpace);
		builder.addParameter("space", space);
		builder.addParameter("partition", partition);
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(POST);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		setEncodedHeader(connection, "SAP-EcmVerificationHash", verificationHash);
		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);

		connection.connect();

		// check response code
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(String.format(
						"Failed creating space %s because of an authentication error. Response code: %s, message: %s", space, responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Failed creating space %s. Response code: %s, message: %s", space, responseCode, errorMessage));
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Checks that the content item carries compression info before any connection is opened, then
	 * delegates with the unboxed flag. A null compression value fails with
	 * CmisInvalidArgumentException, and nothing is sent.
	 */
	public void replicateDocument(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String space, ContentIdInfo contentItem,
			InputStream contentStream, String key, TaskBlock block, EcmContext context, String clusterId)
			throws DisasterRecoveryAuthenticationException, IOException {
		String contentId = contentItem.getContentId();
		Boolean compression = contentItem.getCompression();
		if (compression == null) {
			throw new CmisInvalidArgumentException(String.format("Content of document %s in space %s cannot be replicated, because the compression info is missing.", contentId,
					space));
		}
		replicateDocument(disasterRecoveryInfo, auth, space, contentId, contentStream, key, compression, clusterId, block, context);
	}

	/**
	 * Uploads one document's content with PUT. Unlike the POST operations, the URL carries no
	 * operation parameter, only space, id and the compressibility flag, e.g. isCompressible=true.
	 */
	private void replicateDocument(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String space, String contentId, InputStream contentStream,
			String key, boolean compression, String clusterId, TaskBlock block, EcmContext context)
			throws IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("space", space);
		builder.addParameter("id", contentId);
		builder.addParameter("isCompressible", Boolean.toString(compression));
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(PUT);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// Chunked streaming sends the body in chunks of up to 65535 bytes as it is written, so
		// content of unknown length is not buffered whole in memory and needs no Content-Length
		// header.
		connection.setChunkedStreamingMode(65535);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		// The key is sent only as a Base64 header of its UTF-8 bytes, never in the URL.
		setEncodedHeader(connection, "SAP-EcmKey", key);
		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);

		connection.connect();

		// send content
		DisasterRecoveryOutputStream requestStream = null;
		try {
			// Content is written through DisasterRecoveryOutputStream, which wraps the buffered
			// connection stream together with the task block and context; the caller's input
			// stream is read to its end, and closing it is left to the caller.
			requestStream = new DisasterRecoveryOutputStream(new BufferedOutputStream(connection.getOutputStream()), block, context);
			IOUtils.copy(contentStream, requestStream);
		} finally {
			// Closing the request stream flushes the buffer and finishes the chunked body, which
			// has to happen before getResponseCode below reads the server's reply.
			IOUtils.closeQuietly(requestStream);
		}

		// check response code
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(String.format(
						"Replication of document %s in space %s failed because of an authentication error. Response code: %s, message: %s", contentId, space, responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Replication of document %s in space %s failed. Response code: %s, message: %s", contentId, space, responseCode, errorMessage));
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Deletes one document's content in a space with DELETE, identified by the same space and id
	 * parameters that the upload uses.
	 */
	public void deleteDocument(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String space, String contentId, String clusterId)
			throws DisasterRecoveryAuthenticationException, IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("space", space);
		builder.addParameter("id", contentId);
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(DELETE);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);

		connection.connect();

		// check response code, both HTTP_OK and HTTP_CREATED are accepted
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(
						String.format("Failed deleting document %s in space: %s because of an authentication error, response code: %s, message: %s", contentId, space, responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Failed deleting document %s in space: %s, response code: %s, message: %s", contentId, space, responseCode, errorMessage));
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Deletes a whole space with DELETE; recycleSpace=true is always sent, so this method cannot
	 * issue the delete without it.
	 */
	public void deleteSpace(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryAuthentication auth, String space, String clusterId)
			throws DisasterRecoveryAuthenticationException, IOException {
		UrlBuilder builder = new UrlBuilder(disasterRecoveryInfo.getTargetSystemUrl());
		builder.addParameter("recycleSpace", Boolean.TRUE.toString());
		builder.addParameter("space", space);
		String url = builder.toString();
		HttpURLConnection connection = createConnection(url, disasterRecoveryInfo);

		// configure and open connection
		connection.setRequestMethod(DELETE);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);

		// set headers
		setHeader(connection, "Authorization", auth.getBasicAuthHeader());

		setEncodedHeader(connection, "SAP-EcmClusterId", clusterId);

		connection.connect();

		// check response code
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String errorMessage = getErrorMessage(connection);
				throw new DisasterRecoveryAuthenticationException(String.format(
						"Failed deleting space %s because of an authentication error, response code: %s, message: %s", space, responseCode, errorMessage));
			}
			String errorMessage = getErrorMessage(connection);
			throw new CmisRuntimeException(String.format("Failed deleting space %s, response code: %s, message: %s", space, responseCode, errorMessage));
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}

	/**
	 * Uses an HTTP proxy only when both host and port are set; otherwise the JVM's default proxy
	 * selection applies. A proxy port that is not a number makes getProxyPortNumber throw
	 * CmisInvalidArgumentException before any connection opens.
	 */
	private HttpURLConnection createConnection(String url, DisasterRecoveryInfo info) throws MalformedURLException, IOException {
		String proxyHost = info.getProxyHost();
		Integer proxyPort = info.getProxyPortNumber();
		if (proxyHost != null && proxyPort != null) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			return (HttpURLConnection) new URL(url).openConnection(proxy);
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Skips null and empty values, so an absent password, cluster id or key produces no header at
	 * all rather than an empty one.
	 */
	private static void setHeader(HttpURLConnection connection, String name, String value) {
		if ((value == null) || (value.isEmpty())) {
			return;
		}

		connection.setRequestProperty(name, value);
	}

	private static void setEncodedHeader(HttpURLConnection connection, String name, String value) {
		setHeader(connection, name, encodeHeader(value));
	}

	/**
	 * Encodes the value's UTF-8 bytes as Base64 so that non-ASCII text survives in a header; null
	 * stays null, and setHeader then skips it.
	 */
	private static String encodeHeader(String value) {
		if (value != null) {
			byte[] bytes = IOUtils.toUTF8Bytes(value);
			return Base64.encodeBytes(bytes);
		}

		return null;
	}

	/**
	 * Reads the error body as UTF-8 text for exception messages. It returns null when the server
	 * sent no error stream, and the message then shows null. Read failures become
	 * CmisRuntimeException, and both streams are closed in every case.
	 */
	private static String getErrorMessage(HttpURLConnection connection) {
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			in = connection.getErrorStream();
			if (in == null) {
				return null;
			}

			IOUtils.copy(in, out);

			return IOUtils.toUTF8String(out.toByteArray());
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed reading error stream. ", e);
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

}
