/*
 * Handles two HTTP calls for simple DR. GET checks a token passed as the token parameter and
 * answers with a status only; POST to a path ending in /create reads a JSON RepositoryCreateInfo,
 * validates it and creates the repository. Creation runs locally through
 * MongoServiceCommandWrapper when the redirection manager reports no other cluster group for the
 * account and name, or is forwarded to that group through CmisClient. Token checks share a
 * per-servlet request counter that slows bursts, and POST responses carry JSON with either
 * repositoryId or error.
 */
package com.sap.ecm.gateway.simpledr;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.restadmin.impl.RestHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Servlet for simple DR to check an API token and create repositories.
 *
 */
public class SimpleDrServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Gson fills these fields from JSON keys of the same names; hash and salt are Base64-decoded
	 * in createRepositoryLocal.
	 */
	public static class KeyInfo {
		/** key id. */
		public String id;
		/** base64 encoded salt. */
		public String salt;
		/** base64 encoded key hash. */
		public String hash;
	}

	/**
	 * Request body of the create call, mapped by Gson from matching JSON keys; account, uniqueName
	 * and a non-empty keyHashes are required, while the other fields may be null.
	 */
	public static class RepositoryCreateInfo {

		/**
		 * the keystore key hashes
		 */
		public KeyInfo[] keyHashes;

		/**
		 * account the repository must be created for.
		 */
		public String account;

		/**
		 * the unique name of the repository on the given account.
		 */
		public String uniqueName;

		/**
		 * tenant id for the repository
		 */
		public String tenantId;

		/**
		 * the display name for the repository.
		 */
		public String displayName;

		/**
		 * description of the repository.
		 */
		public String description;

		/**
		 * applicationId for the repository.
		 */
		public String applicationId;

		/**
		 * indicate whether repository should support strong encryption.
		 */
		public Boolean strongEncryption;

		/**
		 * Hash algorithm names supported by own profiles.
		 */
		public String[] hashAlgorithms;

		/**
		 * indicate virus scan enabled
		 */
		public Boolean virusScan;

		/**
		 * optional repository id.
		 */
		public String repositoryId;

	}

	/**
	 * Together with timeLastRead, counts token checks in a fixed window of COUNT_PERIOD
	 * milliseconds for throttleIfTooManyRequests.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(0);
	private long timeLastRead = 0;
	private static final long COUNT_PERIOD = 1000;
	private static final int THRESHOLD = 10;
	private static final long SLEEP_TIME = 1000;

	private static final Logger LOG = Logger.getLogger(SimpleDrServlet.class);

	private static final int STREAM_COPY_BUFFER_SIZE = 16384;

	private static final String DEFAULT_ENCODING = "UTF-8";

	public SimpleDrServlet() {
		// Starts the first counting window at construction.
		timeLastRead = System.currentTimeMillis();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Received http message to check token: " + req.getRequestURI());
		}

		int httpStatusCode;
		final String tokenParameter = req.getParameter("token");
		// Responses have an empty body: 400 without a token, 200 for a known token, 404 otherwise.
		if ((tokenParameter == null) || (tokenParameter.length() == 0)) {
			LOG.warn("http message to check token contains no parameter 'token");
			httpStatusCode = HttpServletResponse.SC_BAD_REQUEST;
		}
		else {
			if (checkValidToken(tokenParameter)) {
				httpStatusCode = HttpServletResponse.SC_OK;
			}
			else {
				httpStatusCode = HttpServletResponse.SC_NOT_FOUND;
			}
		}
		resp.setStatus(httpStatusCode);
		resp.setContentLength(0);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Matches on getServletPath, so only a mapping whose servlet path ends in /create reaches
		// creation; any other POST gets 404 with a JSON error.
		if (request.getServletPath().endsWith("/create")) {
			createRepository(request, response);
		}
		else {
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "invalid servlet path");
		}
	}

	private void createRepository(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Gson gson = new Gson();
		RepositoryCreateInfo info = null;
		try {
			String json = null;
			String encoding = request.getCharacterEncoding();
			if (encoding == null) {
				encoding = DEFAULT_ENCODING;
			}
			ByteArrayOutputStream bufferedServerResponse = new ByteArrayOutputStream(STREAM_COPY_BUFFER_SIZE);
			// The whole body is buffered in memory before parsing; an empty body gives 400.
			RestHttpClient.copyStream(request.getInputStream(), bufferedServerResponse);
			byte[] bytes = bufferedServerResponse.toByteArray();
			if (bytes == null || bytes.length == 0) {
				sendError(response, HttpServletResponse.SC_BAD_REQUEST, "No body in request");
				return;
			}

			json = new String(bytes, DEFAULT_ENCODING);
			// Malformed JSON surfaces as JsonSyntaxException and becomes 400 carrying the parser
			// message.
			info = gson.fromJson(json, RepositoryCreateInfo.class);
		}
		catch (JsonSyntaxException parseException) {
			String message = "Parsing Exception: " + parseException.getMessage();
			Tracer.logInfo(LOG, message);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		// Checks run in order and stop at the first failure, each answering 400 with a JSON error.
		if (info.account == null) {
			String message = "Parameter account missing.";
			Tracer.logWarning(LOG, message, null);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		if (info.uniqueName == null) {
			String message = "Parameter uniqueName missing.";
			Tracer.logWarning(LOG, message, null);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		if (info.keyHashes == null) {
			String message = "Parameter info missing.";
			Tracer.logWarning(LOG, message, null);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		if ((info.keyHashes == null) || (info.keyHashes.length == 0)) {
			String message = "Parameter keyHashes missing.";
			Tracer.logWarning(LOG, message, null);
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
			return;
		}

		// Hash algorithm names are optional; when given, any name rejected by
		// EcmUtils.checkHashProfiles fails the whole request with 400.
		if (info.hashAlgorithms != null) {
			try {
				EcmUtils.checkHashProfiles(Arrays.asList(info.hashAlgorithms));
			}
			catch (CmisInvalidArgumentException e) {
				String message = "Invalid Hash Algorithms: " + Arrays.toString(info.hashAlgorithms);
				Tracer.logWarning(LOG, message, null);
				sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
				return;
			}
		}

		// A null URL means this cluster group is responsible; otherwise "/s" is appended to the
		// returned URL and creation is forwarded there.
		String url = ClusterGroupRepoRedirectionManager.getRedirectUrlForName(info.account, info.uniqueName);
		if (url == null) {
			createRepositoryLocal(response, info);
		}
		else {
			url = url + "/s";
			createRepositoryRemote(response, info, url);
		}
	}

	private void createRepositoryLocal(HttpServletResponse response, RepositoryCreateInfo info) throws IOException {
		try {
			// Each key entry's hash and salt are Base64-decoded and paired with its id, and the
			// list is passed on through the repository's additional settings.
			List<HashKeyInfo> hashKeyInfos = new ArrayList<HashKeyInfo>(info.keyHashes.length);
			for (KeyInfo hashKey : info.keyHashes) {
				byte[] hash = Base64.decodeBase64(hashKey.hash);
				byte[] salt = Base64.decodeBase64(hashKey.salt);
				hashKeyInfos.add(new HashKeyInfo(hash, salt, hashKey.id));
			}

			AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
			additionalSettings.setHashKeyInfos(hashKeyInfos);

			// A missing virusScan flag counts as disabled.
			Boolean virusScannerEnabled = (info.virusScan != null) ? info.virusScan : false;

			String repositoryId = MongoServiceCommandWrapper.configureRepositoryByVisibility(info.account, info.uniqueName, info.displayName, null, null,
					"protected", info.applicationId, info.description,
					info.tenantId, virusScannerEnabled, null, null, additionalSettings,
					info.strongEncryption, false, null);

			// Success answers 201 with a JSON object holding the new repository id.
			response.getWriter().println("{\"repositoryId\" : \"" + repositoryId + "\"}");
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_CREATED);
		}
		catch (Exception ex) {
			String message = "Repository creation failed for account " + info.account + " and name " + info.uniqueName + ": " + ex.getMessage();
			Tracer.logError(LOG, message, ex, null, null);
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			return;
		}
	}

	private void createRepositoryRemote(HttpServletResponse response, RepositoryCreateInfo info, String url) throws IOException {
		try {
			// Connects for the account at the target URL and creates the repository there from the
			// same RepositoryCreateInfo; the returned id is relayed in the same JSON shape as
			// local creation.
			CmisClient client = CmisClient.getInstance();
			client.connectForCreate(info.account, url);
			String repositoryId = client.createRepositoryRemote(info);
			response.getWriter().println("{\"repositoryId\" : \"" + repositoryId + "\"}");
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_CREATED);
		}
		catch (Exception ex) {
			// The error message names only the target URL; the exception itself goes to the log.
			String message = "Failed to create repository on remote site: " + url;
			Tracer.logError(LOG, message, ex, null, null);
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			return;
		}
	}

	private boolean checkValidToken(final String authToken) {
		LOG.debug("Checking simple DR check token request");

		// Throttling happens before the token lookup, so every check request counts toward the
		// window, valid or not.
		throttleIfTooManyRequests();
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// A null list means no tokens are configured; otherwise a token is valid only if one
		// stored entry equals authToken exactly.
		List<SimpleDrToken> tokens = SimpleDrTokenManager.getToken(authToken, context);
		if (tokens == null) {
			LOG.debug("No tokens configured for this landscape");
			return false;
		}

		// compare found token list with provided authToken
		for (SimpleDrToken entry : tokens) {
			String storedToken = entry.getToken();
			if (storedToken.equals(authToken)) {
				LOG.debug("Token is valid");
				return true;
			}
		}
		LOG.debug("Token is invalid");
		return false;
	}

	/**
	 * Shared by all error paths: writes a one-field JSON object with the message under "error" and
	 * sets the given status.
	 */
	private void sendError(HttpServletResponse response, int httpCode, String message) throws IOException {
		// the message is written as an escaped JSON string
		response.getWriter().println("{\"error\" : " + new Gson().toJson(message) + "}");
		response.setContentType("application/json");
		response.setStatus(httpCode);
	}

	/**
	 * A request more than COUNT_PERIOD after the window start opens a new window with count 1;
	 * otherwise the count rises. From the eleventh request in a window the calling thread sleeps
	 * SLEEP_TIME, so with eleven checks between 0 and 500 ms the eleventh waits 1000 ms. An
	 * interrupt during the sleep is only logged.
	 */
	private void throttleIfTooManyRequests() {
		long now = System.currentTimeMillis();
		int noRequests;
		if (now > timeLastRead + COUNT_PERIOD) {
			timeLastRead = now;
			requestCounter.set(1);
			noRequests = 1;
		}
		else {
			noRequests = requestCounter.incrementAndGet();
		}
		if (noRequests > THRESHOLD) {
			try {
				Thread.sleep(SLEEP_TIME);
			}
			catch (InterruptedException ex) {
				LOG.warn("Thread was interrupted.", ex);
			}
		}
	}

}
