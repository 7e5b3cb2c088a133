/*
 * Routes repository administration calls either to the shared local implementation or to the admin
 * endpoint of another cluster. Per-repository operations ask ClusterGroupRepoRedirectionManager
 * for a redirect URL by account and repository name or id. A null URL means the call runs locally;
 * otherwise the REST admin path is appended and a new RestAdminRemoteImpl is built for that one
 * call. Account-wide operations (listing repositories, statistics, deleting all repositories) run
 * locally first, then call every forward URL of the account that is not the local cluster. All
 * instances share one static local delegate, created when the class loads.
 */
package com.sap.ecm.gateway.restadmin.api;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.restadmin.impl.RestAdminLocalImpl;
import com.sap.ecm.gateway.restadmin.impl.RestAdminRemoteImpl;
import com.sap.ecm.server.internal.EcmInternalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class RestAdminClusterImpl implements RestAdminApi {

	/**
	 * Every debug and info message is guarded by a level check, so the string concatenation only
	 * happens when that level is enabled.
	 */
	private static Logger LOG = Logger.getLogger(RestAdminClusterImpl.class);

	/**
	 * Slash is rejected in repository names, and only the create and rename paths check it.
	 * Routing looks repositories up by name and appends a URL path, which may be why a slash is
	 * kept out.
	 */
	private static final String ILLEGAL_CHAR = "/";

	/**
	 * Appended to a cluster base URL to form the remote admin endpoint: a base B becomes B +
	 * "/rest/ecmtrustedadmin/v1/", with no check for a trailing slash already on B.
	 */
	private final static String REST_ADMIN_PATH = "/rest/ecmtrustedadmin/v1/";

	/**
	 * Single local delegate shared by every instance and thread of this class; the methods below
	 * assume it is non-null.
	 */
	private static RestAdminLocalImpl instanceLocal;

	static {
		// Runs once at class load, so instanceLocal exists before any instance method can be
		// called.
		checkInit();
	}

	/**
	 * Synchronized null check: repeated calls still create only one RestAdminLocalImpl.
	 */
	private static synchronized void checkInit() {
		if (instanceLocal == null) {
			instanceLocal = new RestAdminLocalImpl();
		}
	}

	@Override
	public List<RepoInfo> getRepositories(final String account,
			final boolean onlyLocal, final boolean includeTenants)
			throws EcmInternalException {
		// Local repositories come first, then each remote cluster's list in the order of the
		// account's forward URLs; duplicates are not removed.
		List<RepoInfo> result = new ArrayList<RepoInfo>();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting local repositories for '" + account + "'");
		}
		try {
			// Passes onlyLocal=true so the local delegate answers only for this cluster; the
			// fan-out to other clusters happens below and not inside the delegate.
			List<RepoInfo> localRepos = instanceLocal.getRepositories(account, true, includeTenants);
			result.addAll(localRepos);
		} catch(EcmInternalException ex) {
			// An error whose message contains "No repositories found" counts as an empty local
			// result, so remote clusters are still asked; any other local error aborts the whole
			// call.
			if (!ex.getMessage().contains("No repositories found")) {
				throw ex;
			}
		}
		if (!onlyLocal) {
			// Null is passed because the bare cluster URLs are not needed here, only the endpoint
			// URLs.
			List<String> remoteUrls = getAllUrlsForAccount(account, null);
			if (!remoteUrls.isEmpty()) {
				for (String remoteUrl : remoteUrls) {
					// A new remote client is made for each URL, and no client is kept between
					// calls.
					RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(
							remoteUrl);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Getting remote repositories info for '"
								+ account + "' from: " + remoteUrl);
					}
					// onlyLocal=true makes each remote cluster report only its own repositories,
					// so it does not forward the request again. A failure on any remote propagates
					// and discards the repositories gathered so far.
					List<RepoInfo> repoInfos = instanceRemote
							.getRepositories(account, true, includeTenants);
					// A null remote answer adds nothing, while an empty list is added as is.
					if (repoInfos != null) {
						result.addAll(repoInfos);
					}
				}
			}
		}
		return result;
	}

	@Override
	public RepoInfo getRepository(final String account,
			final String repositoryName, boolean mapTenantIds)
			throws EcmInternalException {
		final RepoInfo repoInfo;
		// A null URL means the redirection manager has no redirect for this name, so the
		// repository is served by the local delegate.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repository info for '" + account + "'");
			}
			repoInfo = instanceLocal.getRepository(account, repositoryName, mapTenantIds);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repository info for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			repoInfo = instanceRemote.getRepository(account, repositoryName, mapTenantIds);
		}
		return repoInfo;
	}

	@Override
	public RepoInfo getRepositoryById(final String account,
			final String repositoryId, boolean mapTenantIds)
			throws EcmInternalException {
		final RepoInfo repoInfo;
		// Same routing as getRepository, but the redirect is looked up by repository id instead of
		// name.
		String url = getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repository info for '" + account + "'");
			}
			repoInfo = instanceLocal.getRepositoryById(account, repositoryId, mapTenantIds);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repository info for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			repoInfo = instanceRemote.getRepositoryById(account, repositoryId, mapTenantIds);
		}
		return repoInfo;
	}

	@Override
	public List<RepoInfoTenant> getRepositoryTenants(final String account,
			final String repositoryName) throws EcmInternalException {
		final List<RepoInfoTenant> repoInfoTenant;
		// Routed by repository name only, so every tenant query goes to the cluster that owns the
		// repository.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repo tenants info for '" + account + "'");
			}
			repoInfoTenant = instanceLocal.getRepositoryTenants(account, repositoryName);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repo tenant info for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			repoInfoTenant = instanceRemote.getRepositoryTenants(account, repositoryName);
		}
		return repoInfoTenant;
	}

	@Override
	public RepoInfoTenant getRepositoryTenants(final String account, final String repositoryName, final String tenantAlias)
			throws EcmInternalException {
		final RepoInfoTenant repoInfoTenant;
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repo tenants info for '" + account + "'");
			}
			repoInfoTenant = instanceLocal.getRepositoryTenants(account, repositoryName, tenantAlias);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Getting repo tenant info for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			repoInfoTenant = instanceRemote.getRepositoryTenants(account, repositoryName, tenantAlias);
		}
		return repoInfoTenant;
	}

	@Override
	public void createRepository(final String account,
			final RepositoryCreationInfo repoCreateInfo, final String user)
			throws EcmInternalException {
		// The name is checked before routing, so a name with a slash fails before any local or
		// remote work is done.
		validateRepositoryName(repoCreateInfo.uniqueName);

		// Routing uses the name of the repository being created, so a name that already has a
		// redirect entry is created on that remote cluster.
		String url = getUrlForRepository(account, repoCreateInfo.uniqueName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("creating local repository for '" + account + "'");
			}
			instanceLocal.createRepository(account, repoCreateInfo, user);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("creating remote repository info for '" + account
						+ "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.createRepository(account, repoCreateInfo, user);
		}
	}

	/**
	 * A null name passes. For example, "docs/a" is rejected with an EcmInternalException and an
	 * info log entry, while "docs-a" passes.
	 */
	private void validateRepositoryName(String uniqueName) throws EcmInternalException {
		if (uniqueName != null && uniqueName.contains(ILLEGAL_CHAR)) {
			String message = "Illegal character (/) in repository name.";
			if (LOG.isInfoEnabled()) {
				LOG.info("Exception in REST-Admin call: " + message);
			}
			throw new EcmInternalException(message);
		}
	}

	@Override
	public void addTenant(final String account, final AddTenantInfo tenantInfo,
			final String repositoryName) throws EcmInternalException {
		// The tenant goes to whichever cluster the redirect lookup names for the repository, or to
		// the local delegate when there is no redirect.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Adding tenant locally for '" + account + "'");
			}
			instanceLocal.addTenant(account, tenantInfo, repositoryName);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Adding tenant remotely for " + account + "' from: " + url);
			}

			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.addTenant(account, tenantInfo, repositoryName);
		}
	}

	@Override
	public void changeRepository(final String account,
			final RepositoryChangeInfo repoChangeInfo,
			final String repositoryName, final String user)
			throws EcmInternalException {
		// The new name is validated, but the call is routed by the current repositoryName, because
		// the redirect entry still refers to the old name.
		validateRepositoryName(repoChangeInfo.newUniqueName);
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Change repository for '" + account + "'");
			}
			instanceLocal.changeRepository(account, repoChangeInfo, repositoryName, user);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Change repository for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.changeRepository(account, repoChangeInfo, repositoryName, user);
		}
	}

	@Override
	public void changeTenantRepository(final String account,
			final RepositoryChangeInfo repoChangeInfo,
			final String repositoryName, final String tenantAlias, final String user)
			throws EcmInternalException {
		// Routed by repository name. tenantAlias is only passed through to the chosen
		// implementation and does not affect routing.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Change tenant repository for '" + account + "'");
			}
			instanceLocal.changeTenantRepository(account, repoChangeInfo, repositoryName, tenantAlias, user);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Change tenant repository for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.changeTenantRepository(account, repoChangeInfo, repositoryName, tenantAlias, user);
		}
	}

	@Override
	public void deleteTenantRepository(final String account, final String repositoryName,
			final String tenantAlias, final String repositoryKeyEncoded)
			throws EcmInternalException {
		// Interface entry point; delegates with a null tenantId.
		deleteTenantRepository(account, repositoryName, tenantAlias, null, repositoryKeyEncoded);
	}

	/**
	 * tenantId reaches only the local delegate. The remote branch calls the four-argument
	 * overload, which has no tenantId parameter.
	 */
	public void deleteTenantRepository(final String account, final String repositoryName,
			final String tenantAlias, final String tenantId, final String repositoryKeyEncoded)
			throws EcmInternalException {
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete tenant repository for '" + account + "'");
			}
			instanceLocal.deleteTenantRepository(account, repositoryName, tenantAlias,
					tenantId, repositoryKeyEncoded);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete tenant repository for " + account + "' from: "
						+ url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteTenantRepository(account, repositoryName,
					tenantAlias, repositoryKeyEncoded);
		}
	}

	@Override
	public void deleteRepository(final String account, final String repositoryName,
			final String repositoryKeyEncoded) throws EcmInternalException {
		// The encoded repository key is passed unchanged to whichever side owns the repository.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete repository for '" + account + "'");
			}
			instanceLocal.deleteRepository(account, repositoryName, repositoryKeyEncoded);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete repository for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteRepository(account, repositoryName, repositoryKeyEncoded);
		}
	}

	@Override
	public RepositoryResetKeyInfo resetRepositoryKey(final String account,
			final String repositoryName, final String user) throws EcmInternalException {
		final RepositoryResetKeyInfo info;

		// Returns the reset result from whichever side performed the reset.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Reset repository key for '" + account + "'");
			}
			info = instanceLocal.resetRepositoryKey(account, repositoryName, user);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Reset repository key for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.resetRepositoryKey(account, repositoryName, user);
		}
		return info;
	}

	@Override
	public StatisticsInfo[] getStatistics(String account, boolean onlyLocal) throws EcmInternalException {
		List<StatisticsInfo> result = new ArrayList<StatisticsInfo>();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting local statistics for '" + account + "'");
		}
		// Local statistics are requested with onlyLocal=true, and a null array is treated as no
		// entries.
		StatisticsInfo[] localStats = instanceLocal.getStatistics(account, true);
		if (localStats != null) {
			result.addAll(Arrays.asList(localStats));
		}
		if (!onlyLocal) {
			// Same fan-out as getRepositories, except that no local error is caught first: a local
			// failure stops the call before any remote is asked.
			List<String> remoteUrls = getAllUrlsForAccount(account, null);
			if (!remoteUrls.isEmpty()) {
				for (String remoteUrl : remoteUrls) {
					RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(
							remoteUrl);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Getting remote statistics info for '"
								+ account + "' from: " + remoteUrl);
					}
					StatisticsInfo[] remoteStats = instanceRemote.getStatistics(account, true);
					if (remoteStats != null) {
						result.addAll(Arrays.asList(remoteStats));
					}
				}
			}
		}
		// A zero-length array makes toArray allocate one of the list's size, so the caller always
		// gets an array, empty when nothing was found, and never null.
		return result.toArray(new StatisticsInfo[0]);
	}

	@Override
	public StatisticsInfo[] getStatistics(String account, String repositoryName) throws EcmInternalException {
		final StatisticsInfo[] info;

		// Per-repository statistics are routed by name like the other single-repository calls.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get statistics for '" + account + "'");
			}
			info = instanceLocal.getStatistics(account, repositoryName);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get statistics for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.getStatistics(account, repositoryName);
		}
		return info;
	}

	@Override
	public StatisticsInfo getStatistics(String account, String repositoryName, String tenantAlias)
			throws EcmInternalException {
		final StatisticsInfo info;

		// Routed by repository name; tenantAlias only selects the tenant on the chosen side.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get statistics for '" + account + "'");
			}
			info = instanceLocal.getStatistics(account, repositoryName, tenantAlias);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get statistics for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.getStatistics(account, repositoryName, tenantAlias);
		}
		return info;
	}

	@Override
	public List<String> getRepositoryCertSubjects(String account, String repositoryName)
			throws EcmInternalException {
		final List<String> certSubjects;

		// Certificate subjects live with the repository, so they are read from the cluster that
		// owns it.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get repository certs for '" + account + "'");
			}
			certSubjects = instanceLocal.getRepositoryCertSubjects(account, repositoryName);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get repository certs for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			certSubjects = instanceRemote.getRepositoryCertSubjects(account, repositoryName);
		}
		return certSubjects;
	}

	@Override
	public void addRepositoryCertSubjects(String account, String repositoryName, String subject)
			throws EcmInternalException {
		// The subject is added on the owning side; nothing is stored in this class.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Add repository certs for '" + account + "'");
			}
			instanceLocal.addRepositoryCertSubjects(account, repositoryName, subject);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Add repository certs for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.addRepositoryCertSubjects(account, repositoryName, subject);
		}
	}

	@Override
	public void deleteRepositoryCertSubjects(String account, String repositoryName)
			throws EcmInternalException {
		// Deletes all subjects for the repository on the owning side; there is no subject
		// parameter.
		String url = getUrlForRepository(account, repositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete repository certs for '" + account + "'");
			}
			instanceLocal.deleteRepositoryCertSubjects(account, repositoryName);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete repository certs for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteRepositoryCertSubjects(account, repositoryName);
		}
	}

    @Override
    public String exportRepository(String account, ExportInfo exportInfo) throws EcmInternalException {
		final String result;

		// An export is routed by exportInfo.sourceRepositoryName, so it runs where the source
		// repository lives.
		String url = getUrlForRepository(account, exportInfo.sourceRepositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Export repository for '" + account + "'");
			}
			result = instanceLocal.exportRepository(account, exportInfo);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Export for repository for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.exportRepository(account, exportInfo);
		}
		return result;

    }

	@Override
	public String importRepository(String account, ImportInfo exportInfo) throws EcmInternalException {
		final String result;

		// The import is also routed by sourceRepositoryName of the ImportInfo, so it runs on the
		// cluster that holds the named source repository.
		String url = getUrlForRepository(account, exportInfo.sourceRepositoryName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Import repository for '" + account + "'");
			}
			result = instanceLocal.importRepository(account, exportInfo);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Import for repository for " + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.importRepository(account, exportInfo);
		}
		return result;
	}

	@Override
	public List<JobDetails> getTransportJobs(String account, String repoName,
			String tenantAlias, Date since) throws EcmInternalException {
		final List<JobDetails> result;

		// Routed by repository name; tenantAlias and since are passed through unchanged for
		// filtering on the chosen side.
		String url = getUrlForRepository(account, repoName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get transport jobs for '" + account + "'");
			}
			result = instanceLocal.getTransportJobs(account, repoName, tenantAlias, since);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get transport jobs for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.getTransportJobs(account, repoName, tenantAlias, since);
		}
		return result;
	}

	@Override
	public JobDetails getTransportJob(String account, String repoName,
			String tenantAlias, String jobId) throws EcmInternalException {
		final JobDetails result;

		// Same routing as getTransportJobs, but returns the single job with the given jobId.
		String url = getUrlForRepository(account, repoName);
		if (url == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get transport jobs for '" + account + "'");
			}
			result = instanceLocal.getTransportJob(account, repoName, tenantAlias, jobId);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Get transport jobs for '" + account + "' from: " + url);
			}
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.getTransportJob(account, repoName, tenantAlias, jobId);
		}
		return result;
	}

	/**
	 * Public and static, so other code can resolve the same id-based endpoint; it returns null
	 * when the repository is local.
	 */
	public static String getUrlForRepositoryById(final String account, final String repositoryId) {
		String url = ClusterGroupRepoRedirectionManager
				.getRedirectUrlForRepoId(account, repositoryId);
		return addRestAdminPath(url);
	}

	public static String getUrlForRepository(final String account,
			final String repository) {
		// Name-based lookup; a null result stays null, which callers take to mean the local
		// delegate.
		String url = ClusterGroupRepoRedirectionManager
				.getRedirectUrlForName(account, repository);
		return addRestAdminPath(url);
	}

	/**
	 * Keeps null as null so the callers' null check still selects local handling; only a non-null
	 * base gets the admin path.
	 */
	private static String addRestAdminPath(String url) {
		if (url != null) {
			return url + REST_ADMIN_PATH;
		}
		return url;
	}

	/**
	 * Builds the admin endpoint URLs of every other cluster that serves the account. If
	 * clusterUrls is non-null, the bare base URLs are appended to it in the same order. Example:
	 * with local URL L and forward URLs [L/x, null, R], the result is [R + path] and clusterUrls
	 * gains [R].
	 */
	public static List<String> getAllUrlsForAccount(final String account, List<String> clusterUrls) {
		List<String> urls = new ArrayList<String>();
		List<String> remoteUrls = null;
		// If there is no local entry this is null and no forward URL is filtered out as local.
		String localClusterUrl = getLocalClusterUrl();
		// A null from the manager leaves the result empty, so callers can test isEmpty() without a
		// null check.
		remoteUrls = ClusterGroupRepoRedirectionManager.getForwardUrls(account);
		if (remoteUrls != null) {
			for (String remoteUrl : remoteUrls) {
				if (remoteUrl != null) {
					// The prefix match treats any forward URL that starts with the local base as
					// this cluster, which keeps calls from looping back here.
					boolean isLocalUrl = localClusterUrl != null && remoteUrl.startsWith(localClusterUrl);
					if (isLocalUrl) {
						continue;
					}
					urls.add(remoteUrl + REST_ADMIN_PATH);
					if (clusterUrls != null) {
						clusterUrls.add(remoteUrl);
					}
				}
			}
			// Both return paths return the same list, possibly empty and never null.
			return urls;
		}
		return urls;
	}

	public static String getLocalClusterUrl() {
		// No local entry means the local cluster URL is unknown, and null is returned.
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoManager.getClusterGroupRepoLocalEntry(false);
		if (localEntry == null) {
			return null;
		}
		return localEntry.getClusterUrl();
	}

	@Override
	public void deleteAllRepositoriesInAccount(String account, boolean onlyLocal) throws EcmInternalException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("delete all repositories for account '" + account + "'");
		}
		// The audit start is logged before any deletion. The stop entry is written only after the
		// local and all remote deletions succeed.
		AuditLog.startDeletingAllRepositoriesForClosedAccount(account);
		try{
			// Local repositories are deleted first with onlyLocal=true, so a local failure stops
			// the call before any remote cluster is contacted.
			instanceLocal.deleteAllRepositoriesInAccount(account, true);
			if (!onlyLocal) {
				List<String> remoteUrls = getAllUrlsForAccount(account, null);
				if (!remoteUrls.isEmpty()) {
					for (String remoteUrl : remoteUrls) {
						RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(
								remoteUrl);
						if (LOG.isDebugEnabled()) {
							LOG.debug("Delete remote repositories info for '"
									+ account + "' from: " + remoteUrl);
						}
						// Each remote deletes only its own repositories. The first remote failure
						// ends the loop, so later clusters are not contacted and the failure is
						// audited below.
						instanceRemote.deleteAllRepositoriesInAccount(account, true);
					}
				}
			}
			AuditLog.stopDeletingAllRepositoriesForClosedAccount(account);
		} catch(EcmInternalException ex) {
			// Checked failures are audited with their message and then rethrown unchanged.
			AuditLog.failedDeletingAllRepositoriesForClosedAccount(account, ex.getMessage());		
			throw ex;
		} catch(RuntimeException ex) {
			// Runtime failures are audited the same way; other Throwables, such as Errors, leave
			// no failure audit entry.
			AuditLog.failedDeletingAllRepositoriesForClosedAccount(account, ex.getMessage());		
			throw ex;
		}
	}
}
