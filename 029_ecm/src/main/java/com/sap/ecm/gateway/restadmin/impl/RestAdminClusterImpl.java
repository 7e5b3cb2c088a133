package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.server.internal.EcmInternalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Rest admin API that runs each request against the correct cluster node:
 * locally, or on the remote cluster the repository is redirected to.
 * 
 */
public class RestAdminClusterImpl implements RestAdminApi
{
	private static Logger LOG = Logger.getLogger(RestAdminClusterImpl.class);
	
	private static final String REST_ADMIN_PATH = "/rest/ecmtrustedadmin/v1/"; 
	/**
	 * Shared by all instances of this class; every local call goes through it.
	 */
	private static RestAdminApi instanceLocal;

	/**
	 * Calls checkInit()
	 */
	static
	{
		// Runs once on class load, so instanceLocal is set before any instance method uses it.
		checkInit();
	}
	
	/**
	 * performs the initialization of the instance fields as necessary
	 */
	synchronized private static void checkInit()
	{
		// Creates the local implementation only once; the method is synchronized so concurrent
		// callers cannot create two instances.
		if (instanceLocal == null)
			instanceLocal = new RestAdminImpl();
	}

	/**
	 * Get the registered repositories for an account.
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param onlyLocal - If true - list only the repositories registered locally.
	 * @param includeTenants - Whether to include the target tenants of each repository in addition to the repo info itself.
	 * @return List of info about repositories
	 * @throws EcmInternalException
	 */
	@Override
	public List<RepoInfo> getRepositories(String account, boolean onlyLocal, boolean includeTenants) throws EcmInternalException
	{
		List<RepoInfo> result = new ArrayList<RepoInfo>();
		if (LOG.isDebugEnabled())
			LOG.debug("Getting local repositories for '" + account + "'");

		try
		{
			// The local and remote calls always pass onlyLocal = true so each node reports only
			// its own repositories; passing false would make a remote node fan out again and
			// return repositories twice.
			List<RepoInfo> localRepos = instanceLocal.getRepositories(account, true, includeTenants);
			result.addAll(localRepos);
		}
		catch (EcmInternalException ex)
		{
			// A local "No repositories found" failure is treated as an empty local result so the
			// remote clusters are still queried; any other local error aborts the whole listing.
			// The check relies on the message text, and a null message would throw a
			// NullPointerException here.
			if (!ex.getMessage().contains("No repositories found"))
				throw ex;
		}

		if (!onlyLocal)
		{
			List<String> remoteUrls = getAllUrlsForAccount(account, null);
			if (!remoteUrls.isEmpty())
			{
				for (String remoteUrl : remoteUrls)
				{
					// get the repo from remote cluster node(s)
					RestAdminApi instanceRemote = new RestAdminRemoteImpl(remoteUrl);
					
					if (LOG.isDebugEnabled())
						LOG.debug("Getting remote repositories info for '" + account + "' from: " + remoteUrl);
					
					// A failure on any remote node propagates and discards everything gathered so
					// far, including the local results.
					List<RepoInfo> repoInfos = instanceRemote.getRepositories(account, true, includeTenants);
					// A remote node may answer with null; that counts as no repositories rather
					// than an error.
					if (repoInfos != null)
						result.addAll(repoInfos);
				}
				// Same result as the final return; the early return changes nothing.
				return result;
			}
		}
		
		return result;
	}

	/**
	 * Get info for a repository.
	 * @param account - The account ID.
	 * @param repositoryName - The name of the repository.
	 * @return info about the repository.
	 * @throws EcmInternalException
	 */
	@Override
	public RepoInfo getRepository(String account, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		RepoInfo repoInfo = null;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repository info for '" + account + "'");
			repoInfo = instanceLocal.getRepository(account, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repository info for '" + account + "' from: " + url);
			// A new remote client is built per call for the resolved URL; nothing is cached
			// between requests.
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			repoInfo = instanceRemote.getRepository(account, repositoryName);
		}
		return repoInfo;
	}

	/**
	 * Get info for a repository by its identifier (guid).
	 * @param account - The account ID.
	 * @param repositoryId - The ID of the repository.
	 * @return info about the repository.
	 * @throws EcmInternalException
	 */
	@Override
	public RepoInfo getRepositoryById(String account, String repositoryId) throws EcmInternalException {
		
		String url = getUrlForRepositoryById(account, repositoryId);
		RepoInfo repoInfo = null;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repository info for '" + account + "'");
			repoInfo = instanceLocal.getRepositoryById(account, repositoryId);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repository info for '" + account + "' from: " + url);
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			repoInfo = instanceRemote.getRepositoryById(account, repositoryId);
		}
		return repoInfo;		
	}

	/**
	 * Get list of tenant info for a repository
	 * @param account - The account ID.
	 * @param repositoryName - The name of the repository.
	 * @return list of tenant info 
	 * @throws EcmInternalException
	 */
	@Override
	public List<RepoInfoTenant> getRepositoryTenants(String account, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		List<RepoInfoTenant> repoInfoTenant = null;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repo tenants info for '" + account + "'");
			repoInfoTenant = instanceLocal.getRepositoryTenants(account, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repo tenant info for '" + account + "' from: " + url);
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			repoInfoTenant = instanceRemote.getRepositoryTenants(account, repositoryName);
		}
		return repoInfoTenant;
	}

	/**
	 * Get info for a tenant of a repository
	 * @param account - The account ID.
	 * @param repositoryName - The name of the repository.
	 * @param tenantAlias The alias of the tenant
	 * @return info of the tenant
	 * @throws EcmInternalException
	 */
	@Override
	public RepoInfoTenant getRepositoryTenants(String account, String repositoryName, String tenantAlias) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		RepoInfoTenant repoInfoTenant = null;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repo tenants info for '" + account + "'");
			repoInfoTenant = instanceLocal.getRepositoryTenants(account, repositoryName, tenantAlias);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Getting repo tenant info for '" + account + "' from: " + url);
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			repoInfoTenant = instanceRemote.getRepositoryTenants(account, repositoryName, tenantAlias);
		}
		return repoInfoTenant;
	}

	/**
	 * Create a new repository for an account.
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repoCreateInfo - The info of the repository to create.
	 * @param user - The user to display in audit-log entry.
	 * @throws EcmInternalException
	 */
	@Override
	public void createRepository(String account, RepositoryCreationInfo repoCreateInfo, String user) throws EcmInternalException
	{
		// Routing for a new repository uses its unique name, so a name already redirected to
		// another cluster is created there instead of locally.
		String url = getUrlForRepository(account, repoCreateInfo.uniqueName);
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("creating local repository for '" + account + "'");
			instanceLocal.createRepository(account, repoCreateInfo, user);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("creating remote repository info for '" + account + "' from: " + url);
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.createRepository(account, repoCreateInfo, user);
		}
	}

	/**
	 * add a target tenant to an existing repository.
	 * @param account - The account ID.
	 * @param tenantInfo - info of the tenant to add
	 * @param repositoryName - The name of the repository.
	 * @throws EcmInternalException
	 */
	@Override
	public void addTenant(String account, AddTenantInfo tenantInfo, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Adding tenant locally for '" + account + "'");
			instanceLocal.addTenant(account, tenantInfo, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Adding tenant remotely for " + account + "' from: " + url);
			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.addTenant(account, tenantInfo, repositoryName);
		}
	}

	/**
	 * change a repository of an account.
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repoChangeInfo - change info
	 * @param repositoryName - The name of the repository.
	 * @param user - The user to display in audit-log entry.
	 * @throws EcmInternalException
	 */
	@Override
	public void changeRepository(String account, RepositoryChangeInfo repoChangeInfo, String repositoryName, String user) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Change repository for '" + account + "'");
			instanceLocal.changeRepository(account, repoChangeInfo, repositoryName, user);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Change repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.changeRepository(account, repoChangeInfo, repositoryName, user);
		}
	}

	/**
	 * change a repository tenant of a repository
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repoChangeInfo - change info
	 * @param repositoryName - The name of the repository.
	 * @param tenantAlias The alias of the tenant
	 * @param user - The user to display in audit-log entry.
	 * @throws EcmInternalException
	 */
	@Override
	public void changeTenantRepository(String account, RepositoryChangeInfo repoChangeInfo, String repositoryName, String tenantAlias, String user) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Change tenant repository for '" + account + "'");
			instanceLocal.changeTenantRepository(account, repoChangeInfo, repositoryName, tenantAlias, user);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Change tenant repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.changeTenantRepository(account, repoChangeInfo, repositoryName, tenantAlias, user);
		}
	}

	/**
	 * delete a repository tenant of a repository
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repositoryName - The name of the repository.
	 * @param tenantAlias The alias of the tenant
	 * @param repositoryKeyEncoded - A repository secret key. must match the key stored in the repository.
	 * @throws EcmInternalException
	 */
	@Override
	public void deleteTenantRepository(String account, String repositoryName, String tenantAlias, String repositoryKeyEncoded) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete tenant repository for '" + account + "'");
			instanceLocal.deleteTenantRepository(account, repositoryName, tenantAlias, repositoryKeyEncoded);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete tenant repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteTenantRepository(account, repositoryName, tenantAlias, repositoryKeyEncoded);
		}
	}

	/**
	 * delete a repository.
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repositoryName - The repository name of the repository.
	 * @param repositoryKeyEncoded - A repository secret key. The secret key must be identical to the key stored.
	 * @throws EcmInternalException
	 */
	@Override
	public void deleteRepository(String account, String repositoryName, String repositoryKeyEncoded) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete repository for '" + account + "'");
			instanceLocal.deleteRepository(account, repositoryName, repositoryKeyEncoded);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteRepository(account, repositoryName, repositoryKeyEncoded);
		}
	}

	/**
	 * reset repository Secret Key.
	 * @param account - The account ID as registered in the Service Broker service configuration.
	 * @param repositoryName - The name of the repository whose key is reset.
	 * @param user - The user to display in audit-log entry.
	 * @return The new secret key.
	 * @throws EcmInternalException
	 */
	@Override
	public RepositoryResetKeyInfo resetRepositoryKey(String account, String repositoryName, String user) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		RepositoryResetKeyInfo info = null;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Reset repository key for '" + account + "'");
			info = instanceLocal.resetRepositoryKey(account, repositoryName, user);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Reset repository key for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.resetRepositoryKey(account, repositoryName, user);
		}
		return info;
	}

	/**
	 * Collects statistics from the local node and, unless onlyLocal is set, from every remote
	 * cluster of the account.
	 */
	@Override
	public StatisticsInfo[] getStatistics(String account, boolean onlyLocal) throws EcmInternalException
	{
		List<StatisticsInfo> result = new ArrayList<StatisticsInfo>();
		if (LOG.isDebugEnabled())
			LOG.debug("Getting local statistics for '" + account + "'");

		try
		{
			StatisticsInfo[] localStats = instanceLocal.getStatistics(account, true);
			if (localStats != null)
				result.addAll(Arrays.asList(localStats));
		}
		catch (EcmInternalException ex)
		{
			// Same rule as in getRepositories: only the "No repositories found" message is
			// swallowed, by text match, so remote statistics are still collected when the local
			// node has none.
			if (!ex.getMessage().contains("No repositories found"))
				throw ex;
		}

		if (!onlyLocal)
		{
			List<String> remoteUrls = getAllUrlsForAccount(account, null);
			if (!remoteUrls.isEmpty())
			{
				for (String remoteUrl : remoteUrls)
				{
					RestAdminApi instanceRemote = new RestAdminRemoteImpl(remoteUrl);
					if (LOG.isDebugEnabled())
						LOG.debug("Getting remote statistics info for '" + account + "' from: " + remoteUrl);
					// Remote nodes are asked with onlyLocal = true so they do not forward the
					// request again.
					StatisticsInfo[] remoteStats = instanceRemote.getStatistics(account, true);
					if (remoteStats != null)
						result.addAll(Arrays.asList(remoteStats));
				}
			}
		}

		// Local entries come first, then each remote cluster in the order returned by the
		// redirection manager; an empty array is returned when nothing is found.
		return result.toArray(new StatisticsInfo[0]);
	}

	/**
	 * Statistics for one repository, taken from whichever node serves it.
	 */
	@Override
	public StatisticsInfo[] getStatistics(String account, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		StatisticsInfo[] info;

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get statistics for '" + account + "'");
			info = instanceLocal.getStatistics(account, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get statistics for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.getStatistics(account, repositoryName);
		}
		return info;
	}

	/**
	 * Statistics for one tenant of a repository, routed by the repository name.
	 */
	@Override
	public StatisticsInfo getStatistics(String account, String repositoryName, String tenantAlias) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		StatisticsInfo info;
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get statistics for '" + account + "'");
			info = instanceLocal.getStatistics(account, repositoryName, tenantAlias);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get statistics for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			info = instanceRemote.getStatistics(account, repositoryName, tenantAlias);
		}
		return info;
	}

	/**
	 * Certificate subjects are read from the node that serves the repository.
	 */
	@Override
	public List<String> getRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);
		List<String> certSubjects;
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get repository certs for '" + account + "'");
			certSubjects = instanceLocal.getRepositoryCertSubjects(account, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get repository certs for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			certSubjects = instanceRemote.getRepositoryCertSubjects(account, repositoryName);
		}
		return certSubjects;
	}

	/**
	 * The subject is added on the node that serves the repository.
	 */
	@Override
	public void addRepositoryCertSubjects(String account, String repositoryName, String subject) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Add repository certs for '" + account + "'");
			instanceLocal.addRepositoryCertSubjects(account, repositoryName, subject);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Add repository certs for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.addRepositoryCertSubjects(account, repositoryName, subject);
		}
	}

	/**
	 * Deletes the certificate subjects on the node that serves the repository.
	 */
	@Override
	public void deleteRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repositoryName);

		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete repository certs for '" + account + "'");
			instanceLocal.deleteRepositoryCertSubjects(account, repositoryName);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Delete repository certs for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.deleteRepositoryCertSubjects(account, repositoryName);
		}
	}

	@Override
	public String exportRepository(String account, ExportInfo exportInfo) throws EcmInternalException
	{
		// Export is routed by the source repository's name.
		String url = getUrlForRepository(account, exportInfo.sourceRepositoryName);
		String result;
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Export repository for '" + account + "'");
			result = instanceLocal.exportRepository(account, exportInfo);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Export for repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.exportRepository(account, exportInfo);
		}
		return result;
	}

	@Override
	public String importRepository(String account, ImportInfo exportInfo) throws EcmInternalException
	{
		// Import is routed by the source repository name of the import info, not by a target name.
		String url = getUrlForRepository(account, exportInfo.sourceRepositoryName);
		String result;
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Import repository for '" + account + "'");
			result = instanceLocal.importRepository(account, exportInfo);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Import for repository for " + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.importRepository(account, exportInfo);
		}
		return result;
	}

	/**
	 * Transport jobs are listed from the node that serves the repository; tenantAlias and since
	 * are passed through unchanged.
	 */
	@Override
	public List<JobDetails> getTransportJobs(String account, String repoName, String tenantAlias, Date since) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repoName);
		List<JobDetails> result;
		
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get transport jobs for '" + account + "'");
			result = instanceLocal.getTransportJobs(account, repoName, tenantAlias, since);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get transport jobs for '" + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.getTransportJobs(account, repoName, tenantAlias, since);
		}
		return result;
	}
	
	/**
	 * Routed by repository name, like the job listing.
	 */
	@Override
	public JobDetails getTransportJob(String account, String repoName, String tenantAlias, String jobId) throws EcmInternalException
	{
		String url = getUrlForRepository(account, repoName);
		JobDetails result;
		
		if (url == null)
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get transport jobs for '" + account + "'");
			result = instanceLocal.getTransportJob(account, repoName, tenantAlias, jobId);
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Get transport jobs for '" + account + "' from: " + url);

			RestAdminApi instanceRemote = new RestAdminRemoteImpl(url);
			result = instanceRemote.getTransportJob(account, repoName, tenantAlias, jobId);
		}
		return result;
	}	
	
	/**
	 * Returns the rest admin URL of the cluster serving the repository with this identifier, or
	 * null when it is served locally.
	 */
	public static String getUrlForRepositoryById(String account, String repositoryId) {
		// Lookup by repository identifier instead of name; null again means the local node serves
		// it.
		String url = ClusterGroupRepoRedirectionManager.getRedirectUrlForRepoId(account, repositoryId);
		return addRestAdminPath(url);
	}

	/**
	 * @param account the cluster account identifier to get the cluster URL for
	 * @param repository the repository to check if it belongs in the other cluster
	 * @return the rest admin URL of the remote cluster if the repository is managed on a different cluster, null otherwise.
	 */
	public static String getUrlForRepository(String account, String repository)
	{
		// A null redirect URL means the repository is handled on this node; every
		// single-repository method below runs locally when this returns null.
		String url = ClusterGroupRepoRedirectionManager.getRedirectUrlForName(account, repository);
		return addRestAdminPath(url);
	}

	/**
	 * Appends the rest admin path to a cluster URL; null stays null.
	 */
	private static String addRestAdminPath(String url)
	{
		// Null passes through unchanged so that "local" stays null; a non-null cluster URL gets
		// the rest admin path appended, e.g. a cluster base URL plus "/rest/ecmtrustedadmin/v1/".
		if (url != null)
			return url + REST_ADMIN_PATH;
		return url;
	}

	/**
	 * gets the rest admin urls of the remote clusters, skipping the local cluster.
	 * @param account - The account ID associated with this entry.
	 * @param clusterUrls Optional. If not null, the remote cluster URLs are added to it.
	 * @return List of strings. Each string to a different remote server.
	 */
	public static List<String> getAllUrlsForAccount(String account, List<String> clusterUrls)
	{
		List<String> urls = new ArrayList<String>();

		List<String> remoteUrls = null;

		String localClusterUrl = getLocalClusterUrl();
		remoteUrls = ClusterGroupRepoRedirectionManager.getForwardUrls(account);
		// When the redirection manager has no forward URLs, an empty list is returned, never null,
		// so callers can test isEmpty() without a null check.
		if (remoteUrls != null)
		{
			for (String remoteUrl : remoteUrls)
			{
				// Null entries in the forward list are skipped rather than treated as local or
				// remote.
				if (remoteUrl == null)
					continue;

				// The local cluster is recognised by prefix, so a forward URL that merely extends
				// the local cluster URL is also treated as local and skipped. If no local entry
				// exists, localClusterUrl is null and every forward URL counts as remote.
				boolean isLocalUrl = localClusterUrl != null && remoteUrl.startsWith(localClusterUrl);
				if (!isLocalUrl)
				{
					// Returned URLs carry the rest admin path, while clusterUrls receives the bare
					// cluster URL; callers that need both forms pass a list and read it after the
					// call.
					urls.add(remoteUrl + REST_ADMIN_PATH);
					if (clusterUrls != null)
						clusterUrls.add(remoteUrl);
				}
			}
			return urls;
		}

		return urls;
	}

	/**
	 * Returns the URL of this cluster, or null when no local entry is registered.
	 */
	public static String getLocalClusterUrl()
	{
		// Passes false to getClusterGroupRepoLocalEntry; the result may be null, in which case no
		// local cluster URL is known.
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoManager.getClusterGroupRepoLocalEntry(false);
		if (localEntry == null)
			return null;
		else
			return localEntry.getClusterUrl();
	}

	/**
	 * Deletes every repository of the account locally and, unless onlyLocal is set, on every
	 * remote cluster, between audit start and stop entries.
	 */
	@Override
	public void deleteAllRepositoriesInAccount(String account, boolean onlyLocal) throws EcmInternalException
	{
		if (LOG.isDebugEnabled())
			LOG.debug("delete all repositories for account '" + account + "'");

		// The audit start entry is written before any deletion. If the local or a remote deletion
		// throws, the stop entry below is never written.
		AuditLog.startDeletingAllRepositoriesForClosedAccount(account);
		// Local repositories are deleted first and unconditionally; an exception here skips every
		// remote cluster.
		instanceLocal.deleteAllRepositoriesInAccount(account,true);

		if (!onlyLocal)
		{
			List<String> remoteUrls = getAllUrlsForAccount(account, null);
			if (!remoteUrls.isEmpty())
			{
				for (String remoteUrl : remoteUrls)
				{
					// One remote client per cluster URL, created fresh for each iteration.
					RestAdminApi instanceRemote = new RestAdminRemoteImpl(remoteUrl);
					if (LOG.isDebugEnabled())
						LOG.debug("Delete remote repositories info for '" + account + "' from: " + remoteUrl);
					// Remote clusters are processed one by one; a failure stops the loop, leaving
					// later clusters untouched while earlier ones are already deleted.
					instanceRemote.deleteAllRepositoriesInAccount(account, true);
				}
			}
		}
		AuditLog.stopDeletingAllRepositoriesForClosedAccount(account);
	}
}
