/*
 * Turns a system-configuration document read from MongoDB into an in-memory snapshot and answers
 * lookups against it. fromDbToGeneralSystemInfo copies each known field when it is present and
 * keeps the field defaults otherwise. It loads blocked, delayed and request-restricted entries
 * into collections keyed by underscore-joined identifiers. setGeneralStrings also indexes
 * "prefix:value" strings by their prefix for the prefix getters. Each lookup tries the exact key
 * first, then progressively broader "*" wildcard keys, and the list-filling getters split stored
 * keys back into parallel lists supplied by the caller.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralSystemInfo {
	
	protected static final String GENERAL_STRINGS = "generalStrings";
	protected static final String BLOCKED_TENANT_REPOS = "blockedTenReps";
	protected static final String DELAYED_TENANT_REPOS = "delayedTenReps";
	protected static final String REQUEST_RESTRICTED_TENANT_REPOS = "requestRestrTenReps";
	protected static final String FULL_TEXT_SEARCH_ENABLED = "fullTextSearchEnabled";
	protected static final String MAX_NUM_FOR_TEN_SEP = "maxNumForTenSep";
	protected static final String DISABLE_AUDIT_LOG = "disableAuditLog";
	protected static final String CHANGE_MASTER_PW = "changeMasterPw";
	protected static final String CHANGE_MASTER_PW_MESSAGE = "changeMasterPwMessage";
	protected static final String CONTENT_STORE_IDENTIFIER = "contentStoreIdentifier";
	
	
	protected boolean changeMasterPw = false;
	protected String changeMasterPwMessage = "";
	protected String contentStoreIdentifier = null;
	protected boolean disableAuditLog = Boolean.FALSE;
	protected boolean fullTextSearchEnabled = Boolean.FALSE;
	protected long maxNumForTenantSep = 200;
	protected HashSet<String> blockedTenantRepos = null;
	protected HashMap<String, Long> delayedTenantRepos = null;
	protected HashMap<String, Long> requestRestrictedTenantRepos = null;
	private Set<String> generalStrings = null;
	private HashMap<String, HashSet<String> > prefixMap = null;
	
	/**
	 * Fields absent from the document keep their defaults; a stored value of a different type
	 * makes the cast throw ClassCastException.
	 */
	public static GeneralSystemInfo fromDbToGeneralSystemInfo(DBObject dbo) {
		GeneralSystemInfo gSysInfo = new GeneralSystemInfo();
		Boolean bObj = null;
		String sObj = null;
		Number num = null;
		List<String> blockedTenRepos = null;
		com.mongodb.DBObject requestRestrTenRepos = null;
		DBObject delayedTenReposDb = null;

		bObj = (Boolean)dbo.get(CHANGE_MASTER_PW);
		if (bObj != null)
			gSysInfo.changeMasterPw = bObj.booleanValue();
		sObj = (String)dbo.get(CHANGE_MASTER_PW_MESSAGE);
		if (sObj != null)
			gSysInfo.changeMasterPwMessage = sObj;
		sObj = (String)dbo.get(CONTENT_STORE_IDENTIFIER);
		// A blank or whitespace-only identifier is ignored, so the field stays null.
		if((sObj != null) && !sObj.trim().isEmpty())
			gSysInfo.contentStoreIdentifier = sObj;
		bObj = (Boolean)dbo.get(DISABLE_AUDIT_LOG);
		// These two flags can only be switched on from the document; false or missing keeps the
		// default false.
		if (Boolean.TRUE.equals(bObj))
			gSysInfo.disableAuditLog = bObj.booleanValue();
		bObj = (Boolean)dbo.get(FULL_TEXT_SEARCH_ENABLED);
		if (Boolean.TRUE.equals(bObj))
			gSysInfo.fullTextSearchEnabled = bObj.booleanValue();
		num = (Number)dbo.get(MAX_NUM_FOR_TEN_SEP);
		if (num != null)
			gSysInfo.maxNumForTenantSep = num.longValue();
		// Goes through setGeneralStrings rather than the field so the prefix index is built as
		// well.
		List<String> generalStrings = (List<String>)dbo.get(GENERAL_STRINGS);
		if (generalStrings != null) {
			gSysInfo.setGeneralStrings(new HashSet<String>(generalStrings));
		}

		blockedTenRepos = (List<String>)dbo.get(BLOCKED_TENANT_REPOS);
		if (blockedTenRepos != null) {
			gSysInfo.blockedTenantRepos = new HashSet<String>(blockedTenRepos);
		}

		delayedTenReposDb = (DBObject)dbo.get(DELAYED_TENANT_REPOS);
		if (delayedTenReposDb != null){
			Set<String> keySet = delayedTenReposDb.keySet();
			// An empty sub-document leaves the map null, which the lookups treat the same as
			// having no entries.
			if ((keySet != null) && (keySet.size() > 0)){
				gSysInfo.delayedTenantRepos = new HashMap<String, Long>();
				for (String nextKey : keySet)
				{
					// Each value must be numeric; a null value would throw NullPointerException at
					// longValue.
					num = (Number)delayedTenReposDb.get(nextKey);
					gSysInfo.delayedTenantRepos.put(nextKey, num.longValue());
				}
			}
		}

		requestRestrTenRepos = (DBObject)dbo.get(REQUEST_RESTRICTED_TENANT_REPOS);
		if (requestRestrTenRepos != null){
			Set<String> keySet = requestRestrTenRepos.keySet();
			if ((keySet != null) && (keySet.size() > 0)){
				gSysInfo.requestRestrictedTenantRepos = new HashMap<String, Long>();
				for (String nextKey : keySet)
				{
					num = (Number)requestRestrTenRepos.get(nextKey);
					gSysInfo.requestRestrictedTenantRepos.put(nextKey, num.longValue());
				}
			}
		}
		return gSysInfo;	 
	}

	public boolean isChangeMasterPw() {
		return changeMasterPw;
	}

	public String getChangeMasterPwMessage() {
		return changeMasterPwMessage;
	}

	public String getContentStoreIdentifier() {
		return this.contentStoreIdentifier;
	}

	public boolean isDisableAuditLog() {
		return disableAuditLog;
	}

	public boolean isFullTextSearchEnabled() {
		return fullTextSearchEnabled;
	}
	
	public long getMaxNumForTenantSep() {
		return maxNumForTenantSep;
	}
	
	public HashSet<String> getBlockedTenantRepos() {
		return blockedTenantRepos;
	}
	
	/**
	 * Splits each key at its last underscore, so "repo_A_t1" yields repo "repo_A" and tenant "t1";
	 * the three lists are filled in step, so the same index belongs to one entry. A key without an
	 * underscore throws StringIndexOutOfBoundsException.
	 */
	public void getDelayedTenantRepos(List<String> repoList, List<String> tenantList, List<Long> delayList) {

		if(this.delayedTenantRepos == null)
			return;

    	for(Map.Entry<String,Long> next : this.delayedTenantRepos.entrySet()) {
    		String key = next.getKey();
    		int pos = key.lastIndexOf("_");
    		String repoId = key.substring(0, pos);
    		String tenant = key.substring(pos + 1, key.length());
    		repoList.add(repoId);
    		tenantList.add(tenant);
    		delayList.add(next.getValue());
    	}
	}
	
	public void getRequestRestrictedTenantRepos(List<String> repoList, List<String> tenantList, List<Long> maxNumbersOfRequestsList) {
		
		if(this.requestRestrictedTenantRepos == null)
			return;
		
    	for(Map.Entry<String,Long> next : this.requestRestrictedTenantRepos.entrySet()) {
    		String key = next.getKey();
    		int pos = key.lastIndexOf("_");
    		String repoId = key.substring(0, pos);
    		String tenant = key.substring(pos + 1, key.length());
    		repoList.add(repoId);
    		tenantList.add(tenant);
    		maxNumbersOfRequestsList.add(next.getValue());
    	}
	}	

	public Set<String> getGeneralStrings() {
		return generalStrings;
	}
	
	/**
	 * The prefix must include the trailing colon, e.g. "rc_maxRequests:". The map is read once
	 * into a local so that a concurrent setGeneralStrings cannot swap it between the null check
	 * and the get.
	 */
	public Set<String> getGeneralStrings(String prefix) {
		HashMap<String, HashSet<String>> tmpPrefixMap = prefixMap;
		if(tmpPrefixMap != null) {
			return tmpPrefixMap.get(prefix);
		}
			
		return null;
	}
	
	public String getFirstGeneralString(String prefix) {
		Set<String> result = getGeneralStrings(prefix);
		if((result == null) || result.isEmpty())
			return null;
		
		// With several values under one prefix, which one is returned depends on HashSet iteration
		// order.
		return result.iterator().next();
	}	
	
	public boolean containsGeneralString(String s) {
		Set<String> tmpGeneralStrings = getGeneralStrings();
		if((tmpGeneralStrings != null) && tmpGeneralStrings.contains(s))
			return true;
		
		return false;
	}

	/**
	 * Splits at the first colon and keeps the colon in the prefix, so "rc_percA:90" files "90"
	 * under "rc_percA:", and "a:b:c" files "b:c" under "a:". Strings without a colon stay in
	 * generalStrings but are not indexed. The new index is built in a local and assigned only when
	 * complete.
	 */
	public void setGeneralStrings(Set<String> generalStrings) {
		this.generalStrings = generalStrings;
		
		prefixMap = null;
		if (generalStrings != null) {
			HashMap<String, HashSet<String> > tmpPrefixMap = new HashMap<String, HashSet<String>>();
			for(String next : generalStrings) {
				int index = next.indexOf(":");
				if(index != -1) {
					String prefix = next.substring(0, index+1);
					String value = next.substring(index+1, next.length());
					
					HashSet<String> hashSet = tmpPrefixMap.get(prefix);
					
					if(hashSet == null) {
						hashSet = new HashSet<String>();
						tmpPrefixMap.put(prefix, hashSet);
					}
						
					hashSet.add(value);
				}
			}
			prefixMap = tmpPrefixMap;
		}
	}	
	
    /**
     * Splits each entry at its first three underscores, so "acc_rep_ten_u_x" gives account "acc",
     * repo "rep", tenant "ten" and user "u_x". Entries with fewer than three underscores throw
     * StringIndexOutOfBoundsException.
     */
    public void getBlockedTenantRepos(List<String> accountList, List<String> repoList, List<String> tenantList, List<String> userList)  {

		if(blockedTenantRepos != null) {
	    	for(String next : blockedTenantRepos) {
	    		
	    		int pos = next.indexOf("_");
	    		
	    		String account = next.substring(0, pos);
	    		next = next.substring(pos + 1);
	    		
	    		pos = next.indexOf("_");
	    		String repId = next.substring(0, pos);
	    		next = next.substring(pos + 1);
	    		
	    		pos = next.indexOf("_");
	    		String tenant = next.substring(0, pos);
	    		String user = next.substring(pos + 1);
	    		accountList.add(account);
	    		repoList.add(repId);
	    		tenantList.add(tenant);
	    		userList.add(user);
	    	}
		}
    }	

	/**
	 * Checks the exact key, then wildcards widening from any user, to any tenant, to any
	 * repository, to everything. The first hit wins.
	 */
	public boolean isBlockedTenantRepo(String account, String repositoryId, String tenant, String user) {
		
		if((blockedTenantRepos == null) || (blockedTenantRepos.size() == 0))
			return false;
		
		// A null account becomes empty, so the wildcard keys then begin with "_".
		if(account == null)
			account = "";
		
		String key1 = EcmUtils.getAccountRepTenantUserIndex(account, repositoryId, tenant, user);
		
		boolean result = blockedTenantRepos.contains(key1);
		if(result == false) {
			key1 = account + "_" + repositoryId + "_" + tenant + "_*";
			result = blockedTenantRepos.contains(key1);
		}

		if(result == false) {
			key1 = account + "_" + repositoryId + "_*_*";
			result = blockedTenantRepos.contains(key1);
		}
		
		if(result == false) {
			key1 = account + "_*_*_*";
			result = blockedTenantRepos.contains(key1);
		}
		
		if(result == false) {
			key1 = "*_*_*_*";
			result = blockedTenantRepos.contains(key1);
		}

    	return result;
	}

	/**
	 * Returns null when nothing matches. With entries "r1_*"=500 and "*_*"=100, repo r1 with any
	 * tenant lacking its own entry gets 500, and every other repo gets 100.
	 */
	public Long getDelayedOfTenantRepo(String repositoryId, String tenant) {

		if((delayedTenantRepos == null) || (delayedTenantRepos.size() == 0))
			return null;
		
		String key1 = EcmUtils.getRepTenantIndex(repositoryId, tenant);
		
		Long result = delayedTenantRepos.get(key1);
		if(result == null) {
			key1 = repositoryId + "_*" ;
			 result = delayedTenantRepos.get(key1);
		}
			
		if(result == null) {
			key1 = "*_*";
				result = delayedTenantRepos.get(key1);
		}
			
		return result;
	}

	/**
	 * Uses the same exact, then repo-wide, then global fallback as getDelayedOfTenantRepo, but
	 * over the request-restriction entries.
	 */
	public Long getMaxNumOfParallelRequests(String repositoryId, String tenant) {

		if((requestRestrictedTenantRepos == null) || (requestRestrictedTenantRepos.size() == 0))
			return null;
		
		String key1 = EcmUtils.getRepTenantIndex(repositoryId, tenant);

		Long result = requestRestrictedTenantRepos.get(key1);
		if(result == null) {
			key1 = repositoryId + "_*" ;
			 result = requestRestrictedTenantRepos.get(key1);
		}
			
		if(result == null) {
			key1 = "*_*";
				result = requestRestrictedTenantRepos.get(key1);
		}
			
		return result;
	}
	
} // end class GeneralSystemInfo
