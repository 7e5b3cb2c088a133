package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Returns the url(s) for redirection or forwarding of requests. 
 * 
 *
 */
public class ClusterGroupRepoRedirectionManager {

    /**
     * Matches a URL that starts with http or https followed by a dotted four-part numeric host and
     * optional port, up to and including the first slash of the path.
     */
    private static Logger logger = Logger.getLogger(ClusterGroupRepoRedirectionManager.class);
    private static Pattern ipPattern = Pattern.compile("https?:\\/\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?\\/");
        
    /**
     * Returns the cluster URL of every cluster entry, or null when this node has no local entry;
     * the account parameter is not used for the lookup.
     */
    public static List<String> getForwardUrls(String account) {

    	EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    	// Set before the lookup so that a problem with the master does not reset it during this
    	// call.
    	context.setNoResetMasterException(true);
    	
    	ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
    	
    	if (localEntry == null) return null;

    	ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);

    	List<ClusterGroupRepoClusterEntry> clusterEntries = ClusterGroupRepoClusterEntryHelper.getEntries(localEntry, clusterContext);
    	
    	List<String> result = new LinkedList<String>();

    	for (ClusterGroupRepoClusterEntry clusterGroupRepoClusterEntry : clusterEntries) {
			result.add(clusterGroupRepoClusterEntry.getClusterUrl());
		}
    	
    	return result;
    }
    
    /**
     * Null from getForwardUrls passes through unchanged so callers can tell "no cluster group"
     * from an empty list.
     */
    public static List<String> getForwardUrls(String account, String originalUrl) {

    	List<String> forwardUrls = getForwardUrls(account);

    	if (forwardUrls == null) return null;
    	
    	List<String> result = new LinkedList<String>();

    	for (String nextUrl : forwardUrls) {
    		String completeRedirectUrl = getCompleteRedirectUrl(account, originalUrl, nextUrl);
			result.add(completeRedirectUrl);    		
		}
    	
    	return result;
    }
    
	
	/**
	 * Returns the redirect URL for the account and repository id. 
	 * The method returns null if no redirection entry could be found or the redirect URL matches the current URL. 
	 * 
	 * @param account		Account/Suite ID
	 * @param repositoryId	Repository ID
	 * @return				The base URL of the redirect cluster
	 */
	public static String getRedirectUrlForRepoId(String account, String repositoryId) {

		return getRedirectUrl(account, null, repositoryId);
	}
    	
	/**
	 * Returns the redirect URL for the account and unique repository name. 
	 * The method returns null if no redirection entry could be found or the redirect URL matches the current URL. 
	 * 
	 * @param account		Account/Suite ID
	 * @param uniqueRepoName The unique repository name 
	 * @return				The base URL of the redirect cluster
	 */
	public static String getRedirectUrlForName(String account, String uniqueRepoName) {

		return getRedirectUrl(account, uniqueRepoName, null);
	}

	/** 
	 * Returns the redirect URL for the account and unique repository name and the original URL. 
	 * The method returns null if no redirection entry could be found or the redirect URL matches the current URL. 
	 * 
	 * @param account		Account/Suite ID
	 * @param uniqueName	The unique repository name 
	 * @param originalUrl	The original URL of the request
	 * @return				The complete URL including server, path and request data 
	 */
	public static String getRedirectUrlForNameWithOriginalUrl(String account, String uniqueName, String originalUrl) {
		String redirectBaseUrl = getRedirectUrlForName(account, uniqueName);
		
		return getCompleteRedirectUrl(account, originalUrl, redirectBaseUrl);
	}
	
	/** 
	 * Returns the redirect URL for the account and repository id.
	 * The method returns null if no redirection entry could be found or the redirect URL matches the current URL. 
	 * 
	 * @param account		Account/Suite ID
	 * @param repositoryId	Repository ID
	 * @param originalUrl	The original URL of the request
	 * @return				The complete URL including server, path and request data 
	 */
	public static String getRedirectUrlForRepoIdWithOriginalUrl(String account, String repositoryId, String originalUrl) {
		String redirectBaseUrl = getRedirectUrlForRepoId(account, repositoryId);

		return getCompleteRedirectUrl(account, originalUrl, redirectBaseUrl);
	}
	
	/**
	 * A null base URL yields a null result but is still logged when info logging is enabled.
	 */
	private static String getCompleteRedirectUrl(String account, String originalUrl, String redirectBaseUrl) {
		String result = null;
		if (redirectBaseUrl != null) {
			result = getCompleteRedirectUrl(originalUrl, redirectBaseUrl);
		}
		
		if (logger.isInfoEnabled()) {
			logRedirectInfo(account, originalUrl, redirectBaseUrl, result);	
		}
		
		return result;
	}

	private static void logRedirectInfo(String account, String originalUrl, String redirectBaseUrl,
			String resultUrl) {
		Tracer.logInfo(logger, new StringBuilder("ClusterGroupRepoRedirectionManager: redirection URL for ")
				.append(originalUrl)
				.append(" in account ").append(account)
				.append(" with redirectBaseUrl ").append(redirectBaseUrl)
				.append(" is ").append(resultUrl).toString());
	}
	
	public static String getCompleteRedirectUrl(String originalUrl, String redirectBaseUrl) {
		String newUrl;
		
		Matcher matcher = ipPattern.matcher(originalUrl);

		if (matcher.lookingAt()) {
			// the URL contains an IP prefix - remove the prefix until 
			// the path begins and replace by the redirect base URL   
			int index = matcher.end();
			// matcher.end() points just past the matched slash, so index-1 keeps that slash; the
			// base URL must therefore not end in one.
			newUrl = redirectBaseUrl + originalUrl.substring(index-1);
		} else {      
			// modify the sub-domain in the URL 
			int index = redirectBaseUrl.indexOf(".");
			String newPrefix = redirectBaseUrl.substring(0,index);

			index  = originalUrl.indexOf(".");
			String oldPrefix = originalUrl.substring(0,index);

			// remove sub-domains suffix
			index = oldPrefix.indexOf("-");
			if (index > 0) 
				oldPrefix = oldPrefix.substring(0,index);

			// replace the prefix sub-domain
			newUrl = originalUrl.replaceFirst(oldPrefix, newPrefix);
 
		}
		
		return newUrl; 
	}
	
	private static String getRedirectUrl(String account, String uniqueName, String repositoryId) {
		
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);

		if (localEntry == null) return null;
		
		String redirectUrl = null;
		ClusterGroupRepoAccountEntry entry = null;
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);

		if (uniqueName != null) {
			entry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, account, uniqueName, clusterContext);
		} else {
			entry = ClusterGroupRepoAccountEntryHelper.getEntryByRepositoryId(localEntry, account, repositoryId, clusterContext);	
		}
		
		if (entry != null) {
			redirectUrl = entry.getClusterUrl(); 
		}

		// An explicit account entry wins; the distribution strategy is consulted only when none
		// exists and the local entry is initialized.
		if ((redirectUrl == null) && !localEntry.getInitialized()) {
			// the cluster is not initialized
			return null;
		} else if (redirectUrl == null) {
			redirectUrl = getUrlFromDistributionStrategy(localEntry, account, uniqueName, clusterContext);
		} 			
		
		// Redirecting to the own cluster URL is suppressed so a request is never sent back to
		// where it already is.
		if ((redirectUrl != null) && !localEntry.getClusterUrl().equals(redirectUrl)) {
			return redirectUrl;
		}
		
		// there is no entry or the current url matches the redirect url, return null	
		return null;
	}

	/**
	 * Returns the cluster URL for new repositories, or null when no strategy exists or the rules
	 * keep this account and name out.
	 */
	private static String getUrlFromDistributionStrategy(ClusterGroupRepoLocalEntry localEntry, String account,
			String uniqueName, ClusterGroupRepoGlobalContext clusterContext) {
		
		ClusterGroupRepoStrategyEntry strategyEntry = ClusterGroupRepoStrategyHelper.getStrategyEntry(localEntry, clusterContext);
		
		if (strategyEntry == null) {
			return null;
		}	
		
		List<EcmPair<List<String>, String>> restrictedAccountsNamePatternList = strategyEntry.getRestrictedAccountsNamePatternList();
		List<EcmPair<List<String>, String>> excludedAccountsNamePatternList = strategyEntry.getExcludedAccountsNamePatternList();
		
		// With both lists empty every account and name goes to the new-repo cluster.
		if ((restrictedAccountsNamePatternList == null || restrictedAccountsNamePatternList.isEmpty()) &&
				(excludedAccountsNamePatternList == null || excludedAccountsNamePatternList.isEmpty()) ) {
			// both lists are empty - this means no matter what the account and name, the 
			// data might go to the cluster
			
			return strategyEntry.getClusterUrlForNewRepos();
		}
		else 
		if (restrictedAccountsNamePatternList != null && !restrictedAccountsNamePatternList.isEmpty()) {
			// check to which cluster the new account must be added
			
			for (EcmPair<List<String>, String> next : restrictedAccountsNamePatternList) {
				List<String> restrictedAccounts = next.getFirst();
				
				String namePattern = next.getSecond();
				
				if (restrictedAccounts.contains(account)) {
					if (namePattern == null) {
						// we found the account: stop the search
						return strategyEntry.getClusterUrlForNewRepos();
					}
					else {
						// String.matches requires the whole name to match the pattern; a null name
						// never matches a non-null pattern.
						if (uniqueName != null && uniqueName.matches(namePattern)) {
							// the account and name pattern match: stop the search
							return strategyEntry.getClusterUrlForNewRepos();
						}
						// else: name pattern does not match
					}
				}
				// else: continue loop
			}
			
			// we never found the account or name pattern
			return null;
		}
		else {
			// we have an excluded list
			
			for (EcmPair<List<String>, String> next : excludedAccountsNamePatternList) {
				List<String> excludedAccounts = next.getFirst();
				
				String namePattern = next.getSecond();
				
				if (excludedAccounts.contains(account)) {
					if (namePattern == null) {
						// we found the account: stop the search
						return null;
					}
					else {
						if (uniqueName != null && uniqueName.matches(namePattern)) {
							// the account and name pattern match: stop the search
							return null;
						}
						// else: name pattern does not match
					}
				}
				// else: continue loop
			}
			
			// we never found the account or name pattern
			String result = strategyEntry.getClusterUrlForNewRepos();
			return result;
		}
	}
}
