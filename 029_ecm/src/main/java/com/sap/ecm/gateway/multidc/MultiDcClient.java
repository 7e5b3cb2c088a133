/*
 * Sends multi data-center operations to a remote gateway endpoint over HTTP and turns the replies
 * into Java values or exceptions. Each operation builds a URL from the configured base URL plus an
 * operation query parameter and its arguments, opens a connection through createConnection
 * (through an HTTP proxy when one is configured), and adds a Basic authorization header and any
 * Base64-encoded custom headers. It then accepts only response codes 200 or 201. Other codes and
 * IOExceptions are logged through Tracer and raised as CmisRuntimeException, with the server's
 * error stream text in the message. Content upload runs either in one createContent call or in
 * steps: prepareCreateContent, then writing to the returned stream, then terminateCreateContent or
 * abortCreateContent, with StateInfo carrying the open connection between the steps.
 */
package com.sap.ecm.gateway.multidc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.chemistry.opencmis.commons.impl.UrlBuilder;
import org.apache.log4j.Logger;

public class MultiDcClient {

	/**
	 * Both values are milliseconds, as HttpURLConnection expects, so every request waits up to 30
	 * seconds to connect and up to 30 seconds between reads. All operations apply the same pair.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;
	private static Logger logger = Logger.getLogger(MultiDcClient.class);

	/**
	 * Remote endpoint and optional proxy settings. The constructor rejects null, so this is never
	 * null, and every request reads its base URL from here.
	 */
	private MultiDcConnectionInfo connectionInfo;

	/**
	 * Carries the state of a streamed upload between prepareCreateContent and
	 * terminateCreateContent or abortCreateContent. It holds the already connected PUT connection,
	 * the buffered request body stream the caller writes content into, and the client that opened
	 * it, so the caller can finish the upload on that same client.
	 */
	public static class StateInfo {
		private final HttpURLConnection connection;
		private final OutputStream outputStream;
		private final MultiDcClient multiDcClient;

		public HttpURLConnection getConnection() {
			return connection;
		}

		public OutputStream getOutputStream() {
			return outputStream;
		}
		
		public MultiDcClient getMultiDcClient() {
			return multiDcClient;
		}

		public StateInfo(HttpURLConnection connection, OutputStream outputStream, MultiDcClient multiDcClient) {
			this.connection = connection;
			this.outputStream = outputStream;
			this.multiDcClient = multiDcClient;
		}

	}

	/**
	 * Package-private, so instances come from code in this package. A null connection info fails
	 * at once with CmisInvalidArgumentException instead of failing later when the first URL is
	 * built.
	 */
	MultiDcClient(MultiDcConnectionInfo connectionInfo) {
		if (connectionInfo == null) {
			throw new CmisInvalidArgumentException("Connection info is missing");
		}
		this.connectionInfo = connectionInfo;
	}
	// ############
	// Multi DC operations
	// ############

	void ping(MultiDcConnectionInfo callbackConnectionInfo) {

		// The operation name is taken before the try block so the catch handler can put it in its
		// message. When callbackConnectionInfo is null, the request carries only the authorization
		// header.
		String operation = MultiDcOperation.PING.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			// A fresh authorization value is fetched for every request. If no authentication is
			// available, getBasicAuthHeader throws CmisRuntimeException before any connection is
			// made.
			setHeader(connection, "Authorization", getBasicAuthHeader());

			// Sends the callback endpoint's zone, URL, proxy host and proxy port, each
			// Base64-encoded. setHeader drops a header whose encoded value is null or empty, so
			// unset callback fields are simply omitted.
			if (callbackConnectionInfo != null) {
				setEncodedHeader(connection, "X-EcmBackZone", callbackConnectionInfo.getZone());
				setEncodedHeader(connection, "X-EcmBackUrl", callbackConnectionInfo.getUrl());
				setEncodedHeader(connection, "X-EcmBackProxyHost", callbackConnectionInfo.getProxyHost());
				setEncodedHeader(connection, "X-EcmBackProxyPort", callbackConnectionInfo.getProxyPort());
			}

			connection.connect();

			// getResponseCode sends the request if needed and blocks for the status line. For
			// error statuses the body must then be read from getErrorStream, which is what
			// getErrorMessage does.
			int responseCode = connection.getResponseCode();
			// Only 201 Created and 200 OK count as success. This CmisRuntimeException is not an
			// IOException, so it passes through the catch block below unchanged instead of being
			// rewrapped.
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s", operation, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			// The reply body carries nothing the caller needs. It is read to the end and closed so
			// the stream is released.
			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed. ", operation);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Same request pattern as ping, without callback headers. On success the JSON body is parsed
	 * into MultiDcZones by readZones.
	 */
	MultiDcZones getZones() {

		String operation = MultiDcOperation.GET_ZONES.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s", operation, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			// readZones closes the reader itself, so the body stream is released even when parsing
			// fails.
			return readZones(connection);

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed. ", operation);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Lists the content ids of a space whose range lies between from and to. Both bounds travel
	 * unchanged as query parameters and are repeated in every failure message to help trace which
	 * range failed.
	 */
	Set<String> getContentIds(String space, long from, long to) {

		String operation = MultiDcOperation.GET_CONTENT_IDS.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			builder.addParameter("from", from);
			builder.addParameter("to", to);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s, space %s, from: %s, to: %s", operation, responseCode, message, space, from, to);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			// The response is a JSON array of strings. Gson builds a Set from it, so duplicate ids
			// in the reply collapse to one entry.
			return readContentIds(connection);

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s, from: %s, to: %s", operation, space, from, to);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Returns the remote side's partition sizes keyed by partition name, parsed from a JSON object
	 * by readPartitionSizes.
	 */
	Map<String, PartitionSize> getPartitionSizes() {

		String operation = MultiDcOperation.GET_PARTITION_SIZES.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s", operation, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			return readPartitionSizes(connection);

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed. ", operation);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * POST without a request body. The force parameter is added only when true, so with
	 * force=false the server sees no force parameter at all rather than "false".
	 */
	void activateStore(String masterPw, boolean force) {

		String operation = MultiDcOperation.ACTIVATE_STORE.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			if (force) {
				builder.addParameter("force", Boolean.toString(force));
			}
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("POST");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());
			// The password travels as a Base64-encoded header, not in the URL. If it is null,
			// encodeHeader yields null and the header is omitted.
			setEncodedHeader(connection, "X-EcmPassword", masterPw);

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s", operation, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed. ", operation);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Sends the partition-to-mode map as a JSON request body. Unlike the other POST operations
	 * this one enables output, because it writes a body.
	 */
	void activateNewPartitions(Map<String, PartitionManager.Mode> partitionModeMap) {

		String operation = MultiDcOperation.ACTIVATE_NEW_PARTITIONS.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("POST");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());
			setHeader(connection, "Content-Type", "application/json");

			// The connection is opened before the body is written. The body goes out through
			// getOutputStream and the response is read only after the writer is closed.
			connection.connect();

			// writing the body
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()), "UTF-8");

				// An anonymous TypeToken subclass keeps the generic Map<String,
				// PartitionManager.Mode> type, which erasure would otherwise hide from Gson when
				// it serializes the keys and enum values.
				final Type type = new TypeToken<Map<String, PartitionManager.Mode>>() {
				}.getType();
				Gson gson = new Gson();
				gson.toJson(partitionModeMap, type, writer);

				// Flushing pushes the buffered JSON through the BufferedOutputStream and the UTF-8
				// encoder. Closing in finally ends the request body even when serialization
				// throws.
				writer.flush();
			} finally {
				IOUtils.closeQuietly(writer);
			}

			// Asking for the response code only after the body stream is closed lets the request
			// complete before the status is read.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, response code: %s, message: %s", operation, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed. ", operation);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}
	
	/**
	 * Builds the query from partition plus optional mode and force. For example, partition "p1"
	 * with mode null and force false gives only operation and partition parameters. With mode "x"
	 * and force true, mode=x and force=true are added as well.
	 */
	void activatePartition(String partition, String mode, boolean force) {
		String operation = MultiDcOperation.ACTIVATE_PARTITION.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("partition", partition);
			if (mode != null) {
				builder.addParameter("mode", mode);
			}
			if (force) {
				builder.addParameter("force", Boolean.toString(force));
			}
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("POST");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, partition: %s, mode: %s, force: %s, response code: %s, message: %s", operation, partition, mode, force, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; partition: %s, mode: %s, force: %s", operation, partition, mode, force);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Creates a space in a partition. The verification hash goes as a Base64-encoded header and is
	 * left out when null.
	 */
	void createSpace(String verificationHash, String partition, String space) {

		String operation = MultiDcOperation.CREATE_SPACE.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			builder.addParameter("partition", partition);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("POST");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());
			setEncodedHeader(connection, "X-EcmVerificationHash", verificationHash);

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, space %s, partition %s, response code: %s, message: %s", operation, space, partition, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s, partition: %s", operation, space, partition);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Uses HTTP DELETE with the space as the only argument, and accepts 200 or 201 like the other
	 * operations.
	 */
	void deleteSpace(String space) {

		String operation = MultiDcOperation.DELETE_SPACE.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("DELETE");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_OK && responseCode != HttpServletResponse.SC_CREATED) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, space %s, response code: %s, message: %s", operation, space, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s", operation, space);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * The range bounds are sent unchanged as from and to. The parameter names mark from as
	 * included and to as excluded, so the server is expected to treat the range as half-open.
	 */
	void deleteEmptyFolders(String space, long fromTimestampIncluded, long toTimestampExcluded) {

		String operation = MultiDcOperation.DELETE_EMPTY_FOLDERS.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			builder.addParameter("from", fromTimestampIncluded);
			builder.addParameter("to", toTimestampExcluded);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("DELETE");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_OK && responseCode != HttpServletResponse.SC_CREATED) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, space %s, from: %s, to: %s, response code: %s, message: %s", operation, space, fromTimestampIncluded, toTimestampExcluded, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s, from: %s, to: %s", operation, space, fromTimestampIncluded, toTimestampExcluded);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * Maps the reply to three results: 200 or 201 means the content exists, 410 Gone means it does
	 * not, and any other status throws. The server therefore has to signal absence with 410 for
	 * this method to return false.
	 */
	boolean existsContent(String space, String contentId) {

		String operation = MultiDcOperation.EXISTS_CONTENT.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			builder.addParameter("contentId", contentId);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("GET");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpServletResponse.SC_OK || responseCode == HttpServletResponse.SC_CREATED) {
				IOUtils.consumeAndClose(connection.getInputStream());
				return true;
			}
			// 410 is an error status, so its body is on the error stream. It is consumed and
			// closed there, since reading getInputStream would throw.
			if (responseCode == HttpServletResponse.SC_GONE) {
				IOUtils.consumeAndClose(connection.getErrorStream());
				return false;
			}

			// Reaching this point means the status was neither success nor 410. The error text is
			// collected and raised like the other operations' failures.
			String message = getErrorMessage(connection);
			message = String.format("Multi DC operation failed. Operation: %s, space %s, contentId: %s, response code: %s, message: %s", operation, space, contentId, responseCode, message);
			Tracer.logError(logger, message, null, null, null);
			throw new CmisRuntimeException(message);

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s, contentId: %s", operation, space, contentId);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	/**
	 * One-shot upload: opens the PUT connection, copies all of contentStream into the chunked
	 * request body, and then checks the response. contentStream is read to its end but is not
	 * closed here, so the caller still owns it.
	 */
	void createContent(String repositoryId, String tenantId, String space, String contentId, boolean compression, InputStream contentStream, String key, String clusterId) {
		try {

			HttpURLConnection connection = prepareCreateContentInt(repositoryId, tenantId, space, contentId, compression, key, clusterId);
			
			OutputStream requestStream = null;
			// The complete flag tells the finally block how the copy ended. After a full copy the
			// body stream is closed so the request finishes. After any exception the connection is
			// disconnected instead, so a partial body is not finished as if it were whole.
			boolean complete = false;
			try {
				requestStream = new BufferedOutputStream(connection.getOutputStream());
				IOUtils.copy(contentStream, requestStream);
				requestStream.flush();
				complete = true;
			} finally {
				if (complete) {
					IOUtils.closeQuietly(requestStream);
				} else {
					connection.disconnect();
				}
			}

			// Runs only after a successful copy. It reads the status and throws
			// CmisRuntimeException unless it is 200 or 201.
			terminateCreateContentInt(space, contentId, connection);

		} catch (IOException e) {
			// The operation name is looked up here because, unlike the other methods, this one
			// does not hold it as a local variable outside the try.
			String operation = MultiDcOperation.CREATE_CONTENT.value();
			String message = String.format("Multi DC operation %s failed; space: %s, contentId: %s", operation, space, contentId);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}
	}

	/**
	 * Second step of a streamed upload. It closes the caller-filled output stream to end the
	 * chunked body, ignoring close errors, and then checks the response. IOExceptions from reading
	 * the status are not wrapped here; they go to the caller.
	 */
	public void terminateCreateContent(String space, String contentId, StateInfo info) throws IOException {
		OutputStream os = info.getOutputStream();
		if (os != null) {
			try {
				info.outputStream.close();
			} catch (Exception e) {
				// ignore
			}
		}
		terminateCreateContentInt(space, contentId, info.getConnection());
	}

	/**
	 * Abandons a streamed upload by disconnecting the connection, then tries to close its input
	 * stream. Any exception from that attempt is ignored, so the method finishes once the
	 * disconnect returns.
	 */
	public void abortCreateContent(StateInfo info) throws IOException {
		info.connection.disconnect();
		try {
			info.connection.getInputStream().close();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Shared end of both upload paths. The request body must already be closed before this is
	 * called, because getResponseCode waits for the server's reply.
	 */
	private void terminateCreateContentInt(String space, String contentId, HttpURLConnection connection) throws IOException {
		String operation = MultiDcOperation.CREATE_CONTENT.value();
		int responseCode = connection.getResponseCode();
		if (responseCode != HttpServletResponse.SC_CREATED && responseCode != HttpServletResponse.SC_OK) {
			String message = getErrorMessage(connection);
			message = String.format("Multi DC operation failed. Operation: %s, space: %s, contentId: %s, response code: %s, message: %s", operation, space, contentId, responseCode, message);
			Tracer.logError(logger, message, null, null, null);
			throw new CmisRuntimeException(message);
		}

		IOUtils.consumeAndClose(connection.getInputStream());
	}
	
	/**
	 * First step of a streamed upload. It returns with the PUT request connected and headers sent.
	 * The caller must write the content to StateInfo.getOutputStream and then call
	 * terminateCreateContent or abortCreateContent on the returned client. Connection failures
	 * propagate as raw IOExceptions, not CmisRuntimeException.
	 */
	public StateInfo prepareCreateContent(String repositoryId, String tenantId, String space, String contentId, boolean compression, String key, String clusterId)
	throws MalformedURLException, IOException, ProtocolException {
		HttpURLConnection connection = prepareCreateContentInt(repositoryId, tenantId, space, contentId, compression, key, clusterId);

		// The body stream is wrapped in a buffer so small writes from the caller are grouped
		// before they reach the chunked stream.
		BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
		StateInfo stateInfo = new StateInfo(connection, outputStream, this);
		
		return stateInfo;

	}

	/**
	 * Builds and connects the PUT request shared by createContent and prepareCreateContent,
	 * without writing any body.
	 */
	private HttpURLConnection prepareCreateContentInt(String repositoryId, String tenantId, String space, String contentId, boolean compression, String key, String clusterId)
			throws MalformedURLException, IOException, ProtocolException {
		String operation = MultiDcOperation.CREATE_CONTENT.value();
		UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
		builder.addParameter("operation", operation);
		builder.addParameter("repositoryId", repositoryId);
		builder.addParameter("tenantId", tenantId);
		builder.addParameter("space", space);
		builder.addParameter("contentId", contentId);
		// The compression flag is always sent, as the string "true" or "false", unlike force in
		// other operations, which is sent only when true.
		builder.addParameter("isCompressible", Boolean.toString(compression));
		String url = builder.toString();

		HttpURLConnection connection = createConnection(url);
		connection.setRequestMethod("PUT");
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// Chunked streaming has to be set before connect. It sends the body in chunks of at most
		// 64 * 1024 - 1 = 65535 bytes as it is written, instead of buffering the whole content in
		// memory to compute a Content-Length.
		connection.setChunkedStreamingMode(64 * 1024 - 1);

		setHeader(connection, "Authorization", getBasicAuthHeader());
		// Key and cluster id go as Base64-encoded headers. Each is left out when null.
		setEncodedHeader(connection, "X-EcmKey", key);
		setEncodedHeader(connection, "X-EcmClusterId", clusterId);

		connection.connect();
		return connection;
	}

	/**
	 * Deletes one content item by space and id. Unlike existsContent, a 410 reply here is treated
	 * as a failure.
	 */
	void deleteContent(String space, String contentId) {

		String operation = MultiDcOperation.DELETE_CONTENT.value();
		try {
			UrlBuilder builder = new UrlBuilder(connectionInfo.getUrl());
			builder.addParameter("operation", operation);
			builder.addParameter("space", space);
			builder.addParameter("contentId", contentId);
			String url = builder.toString();

			HttpURLConnection connection = createConnection(url);
			connection.setRequestMethod("DELETE");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);

			setHeader(connection, "Authorization", getBasicAuthHeader());

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpServletResponse.SC_OK && responseCode != HttpServletResponse.SC_CREATED) {
				String message = getErrorMessage(connection);
				message = String.format("Multi DC operation failed. Operation: %s, space: %s, contentId: %s, response code: %s, message: %s", operation, space, contentId, responseCode, message);
				Tracer.logError(logger, message, null, null, null);
				throw new CmisRuntimeException(message);
			}

			IOUtils.consumeAndClose(connection.getInputStream());

		} catch (IOException e) {
			String message = String.format("Multi DC operation %s failed; space: %s, contentId: %s", operation, space, contentId);
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}

	}

	// ############
	// Tools
	// ############

	private HttpURLConnection createConnection(String url) throws MalformedURLException, IOException {

		// The proxy is used only when both host and port are set. A host without a port, or the
		// reverse, falls back to a direct connection.
		String proxyHost = connectionInfo.getProxyHost();
		Integer proxyPort = connectionInfo.getProxyPortNumber();

		if (proxyHost != null && proxyPort != null) {
			// The Integer port is unboxed into the int that InetSocketAddress takes. It is
			// non-null at this point because of the check above.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			return (HttpURLConnection) new URL(url).openConnection(proxy);
		} else {
			return (HttpURLConnection) new URL(url).openConnection();
		}

	}

	/**
	 * Gets the current authentication from MultiDcAuthenticator on every call. A null result stops
	 * the request with a logged CmisRuntimeException rather than sending it unauthenticated.
	 */
	private String getBasicAuthHeader() {
		MultiDcAuthentication authentication = MultiDcAuthenticator.getAuthentication();
		if (authentication == null) {
			String message = "Could not get authentication token";
			Tracer.logError(logger, message, null, null, null);
			throw new CmisRuntimeException(message);
		}

		return authentication.getBasicAuthHeader1();
	}

	/**
	 * Null or empty values are skipped rather than sent as empty headers. This is what makes every
	 * optional header in this class drop out when its value is missing.
	 */
	private static void setHeader(HttpURLConnection connection, String name, String value) {

		if (value != null && !value.isEmpty()) {
			connection.setRequestProperty(name, value);
		}

	}

	/**
	 * Lets non-ASCII text travel in HTTP headers by turning it into Base64. A null value stays
	 * null, so setHeader skips the header.
	 */
	private static void setEncodedHeader(HttpURLConnection connection, String name, String value) {
		setHeader(connection, name, encodeHeader(value));
	}

	/**
	 * Converts the string to UTF-8 bytes and then to Base64. For example, "ab" becomes bytes 0x61
	 * 0x62 and then "YWI=".
	 */
	private static String encodeHeader(String value) {
		if (value != null) {
			byte[] bytes = IOUtils.toUTF8Bytes(value);
			return Base64.encodeBytes(bytes);
		}

		return null;

	}

	/**
	 * Parses the success body as UTF-8 JSON through MultiDcZones.fromJson. Read failures are
	 * wrapped in CmisRuntimeException, and the reader is always closed.
	 */
	private static MultiDcZones readZones(HttpURLConnection connection) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			return MultiDcZones.fromJson(reader);
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed response stream. ", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}

	}

	/**
	 * Uses a TypeToken so Gson builds a Set<String> rather than a raw collection. The Set
	 * implementation chosen is Gson's.
	 */
	private static Set<String> readContentIds(HttpURLConnection connection) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

			Gson gson = new Gson();
			Type stringSetType = new TypeToken<Set<String>>() {
			}.getType();
			Set<String> contentIds = gson.fromJson(reader, stringSetType);
			return contentIds;
			
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed response stream. ", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}

	}
	
	/**
	 * Same pattern as readContentIds, but it deserializes a JSON object into a map from partition
	 * name to PartitionSize.
	 */
	private Map<String, PartitionSize> readPartitionSizes(HttpURLConnection connection) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, PartitionSize>>() {
			}.getType();
			Map<String, PartitionSize> partitionSizeMap = gson.fromJson(reader, type);
			return partitionSizeMap;
			
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed response stream. ", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}

	}
	
	/**
	 * Collects the error body of a failed response as UTF-8 text for the exception message. It
	 * returns null when the connection has no error stream, which then appears as "null" in the
	 * formatted messages. A read failure throws its own CmisRuntimeException, which replaces the
	 * status-based message the caller would have raised.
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
