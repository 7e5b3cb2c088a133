package com.sap.ecm.gateway.restadmin.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side implementation of the RestAdminApi interface. The remote implementation will call the RESTful admin
 * interface of a remote ECM server. It will use Json to exchange the data.
 */
public class RestAdminRemoteImpl implements RestAdminApi {

	private static final String REPO_PATH = "/repositories";
	private static final String STATISTICS_PATH = "/statistics";
	private static final String TRANSPORT_PATH = "/transport";

	// X-EcmRepKeyEnc: A header set by clients with the encoded repository key
	public static final String HTTPHEADER_X_ECMREPKEY = "X-EcmRepKeyEnc";

	private String remoteUrlPrefix;

	// JSON
	private Gson gson;

	/**
	 * Default constructor
	 * 
	 * @param remoteUrl - The URL of the remote ECM server
	 */
	public RestAdminRemoteImpl(String remoteUrl) {
		gson = getGson();

		remoteUrlPrefix = remoteUrl;

		// clear trailing slash
		if (remoteUrlPrefix.endsWith("/")) {
			// Only one trailing slash is removed, so every path helper can add its own leading "/"
			// without producing "//". A null remoteUrl fails here with a NullPointerException.
			remoteUrlPrefix = remoteUrlPrefix.substring(0, remoteUrlPrefix.length() - 1);
		}
	}

	/**
	 * Dates go over the wire as a JSON string holding epoch milliseconds, e.g. "1700000000000",
	 * and not in Gson's default text format. The serializer and deserializer must stay symmetric,
	 * or values this client writes can't be read back.
	 */
	static Gson getGson() {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// special treatment of date
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
			        throws JsonParseException {
				// The value must be a JSON primitive that parses as a long. A JSON null or a
				// formatted date string fails here with an exception instead of yielding a Date.
				String date = json.getAsJsonPrimitive().getAsString();
				return new Date(Long.parseLong(date));
			}
		});
		gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			@Override
			public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
				return new JsonPrimitive(Long.toString(src.getTime()));
			}
		});
		final Gson gson = gsonBuilder.disableHtmlEscaping().create();
		return gson;
	}

	/**
	 * Returns the path for handling the repositories of a certain account.
	 * 
	 * @param account - The account of whose repositories should be handled
	 * @return String - The repository path
	 */
	private String getRepoPath(String account) {
		// The account is put into the path as given and is not encoded, unlike repository names. A
		// null account gives the literal segment "null".
		String url = remoteUrlPrefix + "/" + account + REPO_PATH;
		return url;
	}

	/**
	 * Returns the path for handling a certain repository of a certain account.
	 * 
	 * @param account - The account of whose repositories should be handled
	 * @param repositoryName - The name of the repository
	 * @return String - The repository path
	 */
	private String getRepoPath(String account, String repositoryName) {
		// Only the repository name is encoded as a path segment; the account prefix is left as it
		// is.
		String url = getRepoPath(account) + "/" + encodeUrlPath(repositoryName);
		return url;
	}

	/**
	 * Returns the path for handling the repositories of a certain account and a certain repositoryId.
	 * 
	 * @param account - The account of whose repositories should be handled
	 * @param repositoryId Id of the repository
	 * 
	 * @return String - The repository path
	 */
	private String getRepoIdPath(String account, String repositoryId) {
		// The repository id is appended without encoding, so it must already be valid in a URL
		// path.
		String url = getRepoPath(account) + "/id/" + repositoryId;
		return url;
	}

	/**
	 * Returns the path for handling the tenants of a certain repository
	 * 
	 * @param repositoryName - The repository, whose tenants should be handled
	 * @return String - The tenant path
	 */
	private String getRepoPathTenants(String account, String repositoryName) {
		String url = getRepoPath(account, repositoryName) + "/tenants";
		return url;
	}

	/**
	 * Returns the path for handling the tenants of a certain repository
	 * 
	 * @param repositoryName - The repository, whose tenants should be handled
	 * @param tenantAlias - The alias of the tenant
	 * @return String - The tenant path
	 */
	private String getRepoPathTenant(String account, String repositoryName, String tenantAlias) {
		// The tenant alias is appended without encoding, while the repository name before it is
		// encoded.
		String url = getRepoPath(account, repositoryName) + "/tenants/" + tenantAlias;
		return url;
	}

	/**
	 * Returns the path for handling the keys of a certain repository
	 * 
	 * @param repositoryName - The repository, whose keys should be handled
	 * @return String - The key path
	 */
	private String getRepoPathKey(String account, String repositoryName) {
		String url = getRepoPath(account, repositoryName) + "/key";
		return url;
	}

	/**
	 * Returns the path for handling the certificates of a certain repository
	 * 
	 * @param repositoryName - The repository, whose certificates should be handled
	 * @return String - The certificate path
	 */
	private String getRepoPathCert(String account, String repositoryName) {
		String url = getRepoPath(account, repositoryName) + "/certificates";
		return url;
	}

	/**
	 * Returns the path for handling the statistic of all repositories for a certain account.
	 * 
	 * @param account - The account of whose statistics should be handled
	 * @return String - The statistics path
	 */
	private String getStatisticsPath(String account) {
		String url = remoteUrlPrefix + "/" + account + STATISTICS_PATH;
		return url;
	}

	/**
	 * Returns the path for handling the statistic of a certain repository
	 * 
	 * @param account - The account of whose statistics should be handled
	 * @param repositoryName - The repository, whose statistics should be handled
	 * @return String - The statistics path
	 */
	private String getStatisticsPath(String account, String repositoryName) {
		String url = getStatisticsPath(account) + "/" + encodeUrlPath(repositoryName);
		return url;
	}

	/**
	 * Returns the path for handling the statistic of a certain tenant
	 * 
	 * @param account - The account of whose statistics should be handled
	 * @param repositoryName - The repository, whose statistics should be handled
	 * @param tenantAlias - The alias of the tenant
	 * @return String - The statistics path
	 */
	private String getStatisticsPath(String account, String repositoryName, String tenantAlias) {
		// As with the repository path, the tenant alias is not encoded here.
		String url = getStatisticsPath(account, repositoryName) + "/tenants/" + tenantAlias;
		return url;
	}

	/**
	 * Returns the path for handling the transport/transfer of repositories of a certain account
	 * 
	 * @return String - The transport path
	 */
	private String getTransportPath(String account) {
		String url = remoteUrlPrefix + "/" + account + TRANSPORT_PATH;
		return url;
	}

	/**
	 * Returns the path for exporting
	 * 
	 * @return String - The export path
	 */
	private String getTransportPathExport(String account) {
		String url = getTransportPath(account) + "/export";
		return url;
	}

	/**
	 * Returns the path for importing
	 * 
	 * @return String - The import path
	 */
	private String getTransportPathImport(String account) {
		String url = getTransportPath(account) + "/import";
		return url;
	}

	/**
	 * Returns the path for retrieving the jobs of a tenant.
	 * 
	 * @param account - The account of the jobs
	 * @param repositoryName - The repository name
	 * @param tenantAlias - The tenantAlias
	 * @return String - The jobs path
	 * 
	 */
	private String getTransportPathJobs(String account, String repositoryName, String tenantAlias) {
		// The repository name is encoded but the tenant alias is not. This path is also the base
		// for single-job URLs, so the query string must not be added here.
		String url = getTransportPath(account) + "/jobs/" + encodeUrlPath(repositoryName) + "/" + tenantAlias;

		return url;
	}

	/**
	 * Returns the path for retrieving the jobs for a given repositoryName and tenentAlias since a given date/time.
	 * 
	 * @param account The account of the jobs
	 * @param repositoryName The repository name
	 * @param tenantAlias The tenantAlias
	 * @param since Optional: since date
	 * @return String - path for retrieving these jobs
	 */
	private String getTransportPathJobs(String account, String repositoryName, String tenantAlias, Date since) {
		String url = getTransportPathJobs(account, repositoryName, tenantAlias);

		if (since != null) {
			// The pattern has no zone and uses the JVM default time zone, so the remote side reads
			// local wall-clock time, with seconds and no millis. For example,
			// "?since=2020-01-02T03:04:05". A new formatter is made on each call because
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String dateStr = formatter.format(since);
			// This string is not URL-encoded; the pattern only produces digits, '-', 'T' and ':'.
			url = url + "?since=" + dateStr;
		}

		return url;
	}

	/**
	 * Returns the path for retrieving a job by ID
	 * 
	 * @param account The account
	 * @param repositoryName The repository name
	 * @param tenantAlias The tenantAlias
	 * @param jobId Id of the job
	 * @return String - The job path
	 */
	private String getTransportPathJob(String account, String repositoryName, String tenantAlias, String jobId) {
		// The job id is appended after the tenant alias without encoding.
		String url = getTransportPathJobs(account, repositoryName, tenantAlias) + "/" + jobId;
		return url;
	}

	/**
	 * Creates the http client for the given URL
	 * 
	 * @param urlStr - The URL to be called
	 * @return RestHttpClient - The client for the URL
	 */
	private RestHttpClient getClientForUrl(String urlStr) {
		// A new client is made for each request, so no connection or status state is shared
		// between calls.
		RestHttpClient httpClient = new RestHttpClient(urlStr);
		return httpClient;
	}

	/**
	 * Helper method for executing some REST API requests
	 * 
	 * @param urlStr - The URL to be called
	 * @param method - The http method (POST, GET, DELETE etc.)
	 * @param jsonBody - The eventual message body
	 * @param ignore404 - If true, a 404 does not cause an exception
	 * @return String - The result is a json formated string
	 * @throws EcmInternalException
	 */
	private String doHttpCall(final String urlStr, final RestHttpClient.Method method, String jsonBody, boolean ignore404)
	        throws EcmInternalException {
		// Passing null headers means no extra headers are sent beyond what the client sets itself.
		return doHttpCall(urlStr, method, jsonBody, null, ignore404);
	}

	/**
	 * Helper method for executing some REST API requests
	 * 
	 * @param urlStr - The URL to be called
	 * @param method - The http method (POST, GET, DELETE etc.)
	 * @param jsonBody - The eventual message body
	 * @param headers - Additional http headers
	 * @param ignore404 - If true, a 404 does not cause an exception
	 * @return String - The result is a json formated string
	 * @throws EcmInternalException
	 */
	private String doHttpCall(final String urlStr, final RestHttpClient.Method method, final String jsonBody,
	        final Map<String, String> headers, boolean ignore404) throws EcmInternalException {
		RestHttpClient httpClient = getClientForUrl(urlStr);

		try {
			final String jsonResponse = httpClient.doRequest(method, jsonBody, headers);
			int httpStatusCode = httpClient.getHttpStatus();

			// in case of 404 and ignore404 = true
			if (ignore404 && httpStatusCode == 404) {
				return null;
			}

			// A 403 is raised as RestSecurityException so callers can tell it apart from other
			// failures. It is thrown even when ignore404 is set.
			if (httpStatusCode == 403) {
				throw new RestSecurityException("Got a forbidden on calling the remote URL " + urlStr + ", Status: "
				        + httpStatusCode + ", Error: " + httpClient.getErrorMessage());
			}

			// Statuses below 400, including 3xx, are treated as success, and the body is returned
			// as it is.
			if (httpStatusCode >= 400) {
				throw new EcmInternalException("Failed to call remote URL " + urlStr + ", Status: " + httpStatusCode + ", Error: "
				        + httpClient.getErrorMessage(), httpClient.getHttpStatus());
			}

			return jsonResponse;

		} catch (IOException ex) {
			// IO failures are wrapped together with whatever status and error message the client
			// recorded before the failure.
			throw new EcmInternalException("Remote REST call to ECM failed with status " + httpClient.getHttpStatus() + ", '"
			        + httpClient.getErrorMessage() + "'", ex, httpClient.getHttpStatus());
		}
	}

	@Override
	public List<RepoInfo> getRepositories(final String account, boolean onlyLocal, boolean includeTenants)
	        throws EcmInternalException {
		// List of repoinfo
		String url = getRepoPath(account);

		if (includeTenants) {
			url = url + "?includeTenants=true";
		}

		// This is the only lookup that passes ignore404=true, so a missing account path yields
		// null instead of an empty list.
		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, true);
		if (jsonResponse == null) {
			// null indicates that the remote URL was not found
			return null;
		}

		final Type listType = new TypeToken<ArrayList<RepoInfo>>() {
		}.getType();
		// An empty response body makes Gson return null here, not an empty list.
		List<RepoInfo> repoInfo = gson.fromJson(jsonResponse, listType);
		return repoInfo;
	}

	@Override
	public RepoInfo getRepository(final String account, final String repositoryName, final boolean mapTenantIds)
	        throws EcmInternalException {
		String url = getRepoPath(account, repositoryName);

		// With ignore404=false, a missing repository raises EcmInternalException carrying status
		// 404 instead of returning null.
		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		RepoInfo repoInfo = gson.fromJson(jsonResponse, RepoInfo.class);
		return repoInfo;
	}

	@Override
	public RepoInfo getRepositoryById(final String account, final String repositoryId, boolean mapTenantIds)
	        throws EcmInternalException {
		String url = getRepoIdPath(account, repositoryId);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		RepoInfo repoInfo = gson.fromJson(jsonResponse, RepoInfo.class);
		return repoInfo;
	}

	@Override
	public List<RepoInfoTenant> getRepositoryTenants(final String account, final String repositoryName)
	        throws EcmInternalException {
		String url = getRepoPathTenants(account, repositoryName);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		final Type listType = new TypeToken<ArrayList<RepoInfoTenant>>() {
		}.getType();
		List<RepoInfoTenant> repoInfo = gson.fromJson(jsonResponse, listType);
		return repoInfo;
	}

	@Override
	public RepoInfoTenant getRepositoryTenants(final String account, String repositoryName, String tenantAlias)
	        throws EcmInternalException {
		final String url = getRepoPathTenant(account, repositoryName, tenantAlias);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		RepoInfoTenant repoInfo = gson.fromJson(jsonResponse, RepoInfoTenant.class);
		return repoInfo;
	}

	@Override
	public void createRepository(final String account, final RepositoryCreationInfo repoCreateInfo, final String user)
	        throws EcmInternalException {
		final String url = getRepoPath(account);

		String jsonBody = gson.toJson(repoCreateInfo);

		doHttpCall(url, RestHttpClient.Method.POST, jsonBody, false);
	}

	@Override
	public void addTenant(final String account, final AddTenantInfo tenantInfo, final String repositoryName)
	        throws EcmInternalException {
		final String url = getRepoPathTenants(account, repositoryName);

		String jsonBody = gson.toJson(tenantInfo);

		doHttpCall(url, RestHttpClient.Method.POST, jsonBody, false);
	}

	@Override
	public void changeRepository(final String account, final RepositoryChangeInfo repoChangeInfo,
	        final String repositoryName, final String user) throws EcmInternalException {
		final String url = getRepoPath(account, repositoryName);

		String jsonBody = gson.toJson(repoChangeInfo);

		doHttpCall(url, RestHttpClient.Method.PUT, jsonBody, false);
	}

	@Override
	public void changeTenantRepository(final String account, final RepositoryChangeInfo repoChangeInfo,
	        final String repositoryName, final String tenantAlias, final String user) throws EcmInternalException {
		final String url = getRepoPathTenant(account, repositoryName, tenantAlias);

		String jsonBody = gson.toJson(repoChangeInfo);

		doHttpCall(url, RestHttpClient.Method.PUT, jsonBody, false);
	}

	@Override
	public void deleteTenantRepository(final String account, final String repositoryName, final String tenantAlias,
	        String repositoryKeyEncoded) throws EcmInternalException {
		final String url = getRepoPathTenant(account, repositoryName, tenantAlias);

		final Map<String, String> headers = new HashMap<String, String>();
		// The encoded repository key goes in a header and not in the URL, and the server needs it
		// to authorize the delete.
		headers.put(HTTPHEADER_X_ECMREPKEY, repositoryKeyEncoded);

		doHttpCall(url, RestHttpClient.Method.DELETE, null, headers, false);
	}

	public void deleteTenantRepository(final String account, final String repositoryName, final String tenantAlias,
	        String tenantId, String repositoryKeyEncoded) throws EcmInternalException {
		final String url = getRepoPathTenant(account, repositoryName, tenantAlias);

		final Map<String, String> headers = new HashMap<String, String>();
		headers.put(HTTPHEADER_X_ECMREPKEY, repositoryKeyEncoded);
		// The tenant header is only sent when an id is given. Without it, the request is the same
		// as the overload above.
		if (tenantId != null) {
			headers.put("X-EcmTenantInvAlias", tenantId);
		}

		doHttpCall(url, RestHttpClient.Method.DELETE, null, headers, false);
	}

	@Override
	public void deleteRepository(final String account, final String repositoryName, final String repositoryKeyEncoded)
	        throws EcmInternalException {
		final String url = getRepoPath(account, repositoryName);

		final Map<String, String> headers = new HashMap<String, String>();
		headers.put(HTTPHEADER_X_ECMREPKEY, repositoryKeyEncoded);

		doHttpCall(url, RestHttpClient.Method.DELETE, null, headers, false);
	}

	@Override
	public RepositoryResetKeyInfo resetRepositoryKey(final String account, final String repositoryName, final String user)
	        throws EcmInternalException {
		final String url = getRepoPathKey(account, repositoryName);

		final String jsonResponse = doHttpCall(url, RestHttpClient.Method.POST, null, false);
		final RepositoryResetKeyInfo keyInfo = gson.fromJson(jsonResponse, RepositoryResetKeyInfo.class);
		return keyInfo;
	}

	@Override
	public StatisticsInfo[] getStatistics(final String account, boolean onlyLocal) throws EcmInternalException {
		final String url = getStatisticsPath(account);


		// Because ignore404 is false, doHttpCall never returns null on a 404 here. The null check
		// below only catches a null body from the client.
		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		if (jsonResponse == null) {
			// null indicates that the remote URL was not found
			return null;
		}

		final Type listType = new TypeToken<ArrayList<StatisticsInfo>>() {
		}.getType();
		List<StatisticsInfo> statistics = gson.fromJson(jsonResponse, listType);
		// If Gson returned null for an empty body, this line throws a NullPointerException.
		return statistics.toArray(new StatisticsInfo[0]);
	}

	@Override
	public StatisticsInfo[] getStatistics(final String account, final String repositoryName) throws EcmInternalException {
		final String url = getStatisticsPath(account, repositoryName);


		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);
		if (jsonResponse == null) {
			// null indicates that the remote URL was not found
			return null;
		}
		final Type listType = new TypeToken<ArrayList<StatisticsInfo>>() {
		}.getType();
		final List<StatisticsInfo> statistics = gson.fromJson(jsonResponse, listType);
		return statistics.toArray(new StatisticsInfo[0]);
	}

	@Override
	public StatisticsInfo getStatistics(final String account, final String repositoryName, final String tenantAlias)
	        throws EcmInternalException {
		final String url = getStatisticsPath(account, repositoryName, tenantAlias);


		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);
		if (jsonResponse == null) {
			// null indicates that the remote URL was not found
			return null;
		}
		final StatisticsInfo statistics = gson.fromJson(jsonResponse, StatisticsInfo.class);
		return statistics;
	}

	@Override
	public List<String> getRepositoryCertSubjects(final String account, final String repositoryName)
	        throws EcmInternalException {
		String url = getRepoPathCert(account, repositoryName);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		final Type listType = new TypeToken<ArrayList<String>>() {
		}.getType();
		List<String> certs = gson.fromJson(jsonResponse, listType);
		return certs;
	}

	@Override
	public void addRepositoryCertSubjects(final String account, final String repositoryName, final String subject)
	        throws EcmInternalException {
		final String url = getRepoPathCert(account, repositoryName);

		final RepositoryAddCertSubjectInfo info = new RepositoryAddCertSubjectInfo();
		// The request body is a small wrapper object holding one certSubject field, not a bare
		// string.
		info.certSubject = subject;

		String jsonBody = gson.toJson(info);

		doHttpCall(url, RestHttpClient.Method.POST, jsonBody, false);
	}

	@Override
	public void deleteRepositoryCertSubjects(final String account, final String repositoryName)
	        throws EcmInternalException {
		final String url = getRepoPathCert(account, repositoryName);

		doHttpCall(url, RestHttpClient.Method.DELETE, null, false);
	}

	@Override
	public String exportRepository(final String account, final ExportInfo exportInfo) throws EcmInternalException {
		String url = getTransportPathExport(account);

		String jsonBody = gson.toJson(exportInfo);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.POST, jsonBody, false);

		JobInfo jobInfo = gson.fromJson(jsonResponse, JobInfo.class);
		// The response must contain a job object. A null or empty body makes jobInfo null and
		// throws here.
		return jobInfo.jobId;
	}

	@Override
	public String importRepository(final String account, final ImportInfo importInfo) throws EcmInternalException {
		String url = getTransportPathImport(account);

		String jsonBody = gson.toJson(importInfo);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.POST, jsonBody, false);

		JobInfo jobInfo = gson.fromJson(jsonResponse, JobInfo.class);
		return jobInfo.jobId;
	}

	@Override
	public List<JobDetails> getTransportJobs(String account, final String repoName, final String tenantAlias, Date since)
	        throws EcmInternalException {
		final String url = getTransportPathJobs(account, repoName, tenantAlias, since);

		String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		final Type listType = new TypeToken<ArrayList<JobDetails>>() {
		}.getType();
		List<JobDetails> jobs = gson.fromJson(jsonResponse, listType);

		return jobs;
	}

	@Override
	public JobDetails getTransportJob(String account, final String repoName, final String tenantAlias, final String jobId)
	        throws EcmInternalException {
		final String url = getTransportPathJob(account, repoName, tenantAlias, jobId);

		final String jsonResponse = doHttpCall(url, RestHttpClient.Method.GET, null, false);

		JobDetails job = gson.fromJson(jsonResponse, JobDetails.class);
		return job;
	}

	@Override
	public void deleteAllRepositoriesInAccount(final String account, final boolean onlyLocal) throws EcmInternalException {
		final String url = getRepoPath(account);
		// This issues a DELETE on the account's repository collection, which removes every
		// repository of the account. onlyLocal is not sent to the server.
		doHttpCall(url, RestHttpClient.Method.DELETE, null, false);
	}

	/**
	 * Encodes the given string as a URL path segment
	 * 
	 * @param s - The string to be encoded
	 * @return String - The encoded path
	 */
	private static String encodeUrlPath(String s) {
		try {
			// The single-argument path form of URI quotes illegal characters, and toASCIIString
			// percent-encodes non-ASCII ones. For example, "my repo" becomes "my%20repo". A '/' is
			// kept, though, so a name containing it adds path segments.
			return new URI(null, null, s, null).toASCIIString();
		} catch (final URISyntaxException e) {
			throw new IllegalStateException("Wrong syntax for URI string s=" + s, e);
		}
	}

}
