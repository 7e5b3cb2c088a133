package com.sap.ecm.server.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneralSystemInfo
{

  public final static String  GENERAL_STRINGS                     = "generalStrings";

  public final static String  BLOCKED_TENANT_REPOS                = "blockedTenReps";

  public final static String  DELAYED_TENANT_REPOS                = "delayedTenReps";

  public final static String  REQUEST_RESTRICTED_TENANT_REPOS     = "requestRestrTenReps";

  public static final String  FULL_TEXT_SEARCH_ENABLED            = "fullTextSearchEnabled";

  public static final String  MAX_NUM_FOR_TEN_SEP                 = "maxNumForTenSep";

  public static final String  DISABLE_AUDIT_LOG                   = "disableAuditLog";

  public final static String  CHANGE_MASTER_PW                    = "changeMasterPw";

  public final static String  CHANGE_MASTER_PW_MESSAGE            = "changeMasterPwMessage";
  
  public final static String  CONTENT_STORE_IDENTIFIER            = "contentStoreIdentifier";

  /*
   * If set to true the user is logged in but only a warning is shown to change
   * the master password to further versions.
   */
  private boolean             changeMasterPw                      = false;

  private String              changeMasterPwMessage               = "";
  
  /**
   * Stays null until set, so callers must handle a missing identifier.
   */
  private String contentStoreIdentifier               = null;

  // if true audit log is disabled
  private boolean             disableAuditLog                     = Boolean.FALSE;

  // if true full text search is enabled on the server
  private boolean             fullTextSearchEnabled               = Boolean.FALSE;

  // the maximum number of different tenants for a repository to be tenant
  // separated
  private long                maxNumForTenantSep                  = 200;

  // entries have the form account_repositoryId_tenant_user
  private HashSet<String>    blockedTenantRepos             = null;

  // keys have the form repositoryId_tenant
  private HashMap<String, Long> delayedTenantRepos             = null;

  // keys have the form repositoryId_tenant
  private HashMap<String, Long> requestRestrictedTenantRepos  = null;

  private Set<String>         generalStrings                      = null;

  /*
   * Maps each prefix (including ':') of the general strings to their values.
   * It is rebuilt whenever the general strings are set.
   */
  private HashMap<String, HashSet<String>> prefixMap              = null;

  /**
   * @return the changeMasterPw
   */
  public boolean isChangeMasterPw()
  {
    return changeMasterPw;
  }

  /**
   * @param changeMasterPw
   *          the changeMasterPw to set
   */
  public void setChangeMasterPw(boolean changeMasterPw)
  {
    this.changeMasterPw = changeMasterPw;
  }

  /**
   * @return the changeMasterPwMessage
   */
  public String getChangeMasterPwMessage()
  {
    return changeMasterPwMessage;
  }

  /**
   * @param changeMasterPwMessage
   *          the changeMasterPwMessage to set
   */
  public void setChangeMasterPwMessage(String changeMasterPwMessage)
  {
    this.changeMasterPwMessage = changeMasterPwMessage;
  }

  /**
   * @return the contentStoreIdentifier
   */
  public String getContentStoreIdentifier()
  {
    return contentStoreIdentifier;
  }
  
  /**
   * @param contentStoreIdentifier
   *          the contentStoreIdentifier to set
   */
  public void setContentStoreIdentifier(String contentStoreIdentifier)
  {
    this.contentStoreIdentifier = contentStoreIdentifier;
  }

  /**
   * @return the disableAuditLog
   */
  public boolean isDisableAuditLog()
  {
    return disableAuditLog;
  }

  /**
   * @param disableAuditLog
   *          the disableAuditLog to set
   */
  public void setDisableAuditLog(boolean disableAuditLog)
  {
    this.disableAuditLog = disableAuditLog;
  }

  /**
   * @return the fullTextSearchEnabled
   */
  public boolean isFullTextSearchEnabled()
  {
    return fullTextSearchEnabled;
  }

  /**
   * @param fullTextSearchEnabled
   *          the fullTextSearchEnabled to set
   */
  public void setFullTextSearchEnabled(boolean fullTextSearchEnabled)
  {
    this.fullTextSearchEnabled = fullTextSearchEnabled;
  }

  /**
   * @return the maxNumForTenantSep
   */
  public long getMaxNumForTenantSep()
  {
    return (maxNumForTenantSep);
  }

  /**
   * @param maxNumForTenantSep
   *          the maxNumForTenantSep to set
   */
  public void setMaxNumForTenantSep(long maxNumForTenantSep)
  {
    this.maxNumForTenantSep = maxNumForTenantSep;
  }

  /**
   * @return the blockedTenantRepos
   */
  public HashSet<String> getBlockedTenantRepos()
  {
    return (blockedTenantRepos);
  }

  /**
   * @param blockedTenantRepos
   *          the blockedTenantRepos to set
   */
  public void setBlockedTenantRepos(HashSet<String> blockedTenantRepos)
  {
    this.blockedTenantRepos = blockedTenantRepos;
  }

  /**
   * Fills the three lists in parallel, so index i in each belongs to the same entry. Order follows
   * HashMap iteration and is not stable. Nothing is added when no map is set.
   */
  public void getDelayedTenantRepos(List<String> repoList, List<String> tenantList, List<Long> delayList)
  {
    if(getDelayedTenantRepos() != null)
    {
      String key;
      int pos;
      String repoId;
      String tenant;
      // iterate over delayed tenant repositories
      Iterator<Map.Entry<String, Long>> iterator = getDelayedTenantRepos().entrySet().iterator();
      Map.Entry<String, Long> next;
      while (iterator.hasNext())
      {
        next = iterator.next();
        key = next.getKey();
        // Splits at the last '_', so a repository id may contain '_' but the tenant may not.
        // "my_repo_t1" gives repo "my_repo" and tenant "t1". A key without '_' makes pos -1 and
        // substring throws.
        pos = key.lastIndexOf("_");
        repoId = key.substring(0, pos);
        tenant = key.substring(pos + 1, key.length());
        repoList.add(repoId);
        tenantList.add(tenant);
        delayList.add(next.getValue());
      }
    }
  }

  /**
   * Same parallel-list contract and key parsing as getDelayedTenantRepos(List, List, List). The
   * values are the maximum numbers of requests.
   */
  public void getRequestRestrictedTenantRepos(List<String> repoList, List<String> tenantList, List<Long> maxNumbersOfRequestsList)
  {
    if(getRequestRestrictedTenantRepos() != null)
    {
      String key;
      int pos;
      String repoId;
      String tenant;
      // iterate over request restricted tenant repositories
      Iterator<Map.Entry<String, Long>> iterator = getRequestRestrictedTenantRepos().entrySet().iterator();
      Map.Entry<String, Long> next;
      while (iterator.hasNext())
      {
        next = iterator.next();
        key = next.getKey();
        // Last '_' split, so the tenant part must not contain '_'.
        pos = key.lastIndexOf("_");
        repoId = key.substring(0, pos);
        tenant = key.substring(pos + 1, key.length());
        repoList.add(repoId);
        tenantList.add(tenant);
        maxNumbersOfRequestsList.add(next.getValue());
      }
    }
  }

  /**
   * @return the generalStrings
   */
  public Set<String> getGeneralStrings()
  {
    return (generalStrings);
  }

  /**
   * Gets all general strings as set with the given prefix.
   * 
   * @param prefix
   *          should end with ':' such that the general string can directly be
   *          cut after the prefix.
   * @return
   */
  public Set<String> getGeneralStrings(String prefix)
  {
    // Reads the field once into a local so a concurrent setGeneralStrings cannot swap the map
    // between the null check and the lookup. The prefix must include the trailing ':', e.g. "cfg:"
    // rather than "cfg".
    HashMap<String, HashSet<String>> tmpPrefixMap = prefixMap;
    if(tmpPrefixMap != null)
    {
      return tmpPrefixMap.get(prefix);
    }
    else
    {
      return null;
    }
  }

  /**
   * Gets the first general string from the general strings with the given
   * prefix.
   * 
   * @param prefix
   *          tells where is cut.
   * @return
   */
  public String getFirstGeneralString(String prefix)
  {
    Set<String> result = getGeneralStrings(prefix);
    if(result != null && !result.isEmpty())
    {
      return result.iterator().next();
    }
    else
    {
      return null;
    }
  }

  public boolean containsGeneralString(String s)
  {
    Set<String> tmpGeneralStrings = getGeneralStrings();
    if(tmpGeneralStrings != null && tmpGeneralStrings.contains(s))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @param generalStrings
   *          the generalStrings to set
   */
  public void setGeneralStrings(Set<String> generalStrings)
  {
    // The raw set is stored before the prefix map is rebuilt, so a reader can briefly see new
    // general strings with no prefix map yet; getGeneralStrings(prefix) then returns null.
    this.generalStrings = generalStrings;
    // remove existing prefix map if any
    prefixMap = null;
    if(generalStrings != null)
    {
      // create prefix map for efficient handling
      HashMap<String, HashSet<String>> tmpPrefixMap = new HashMap<>();
      String prefix;
      String value;
      HashSet<String> hashSet;
      for(String next : generalStrings)
      {
        // Splits at the first ':', so "a:b:c" goes under prefix "a:" with value "b:c". Strings
        // without ':' stay in generalStrings but are not reachable by prefix.
        int index = next.indexOf(":");
        if(index != -1)
        {
          // has prefix
          prefix = next.substring(0, index + 1);
          value = next.substring(index + 1, next.length());
          hashSet = tmpPrefixMap.get(prefix);
          if(hashSet == null)
          {
            hashSet = new HashSet<>();
            tmpPrefixMap.put(prefix, hashSet);
          }
          hashSet.add(value);
        }
      }
      prefixMap = tmpPrefixMap;
    }
  }

  /**
   * Fills the four lists in parallel. Each entry must hold at least three '_' separators, or
   * indexOf returns -1 and substring throws.
   */
  public void getBlockedTenantRepos(List<String> accountList, List<String> repoList, List<String> tenantList, List<String> userList)
  {
    if(getBlockedTenantRepos() != null)
    {

      int pos;
      String repId;
      String tenant;
      String user;
      String account;
      for(String next : getBlockedTenantRepos())
      {
        // account
        pos = next.indexOf("_");
        account = next.substring(0, pos);
        next = next.substring(pos + 1);
        // repository id
        pos = next.indexOf("_");
        repId = next.substring(0, pos);
        next = next.substring(pos + 1);
        // tenant
        pos = next.indexOf("_");
        tenant = next.substring(0, pos);
        // user id
        user = next.substring(pos + 1);
        accountList.add(account);
        repoList.add(repId);
        tenantList.add(tenant);
        userList.add(user);
      }
    }
  }

  // repository id can be the id of a repository or * as wildcard for all
  // repository ids
  public boolean isBlockedTenantRepo(String account, String repositoryId, String tenant, String user)
  {
    // Lookup order runs from most to least specific: exact user, then any user, any tenant, any
    // repository, and finally everything blocked. The first hit wins.
    if(getBlockedTenantRepos() == null || getBlockedTenantRepos().size() == 0)
    {
      return false;
    }
    else
    {
      // check the exact entry
      if(account == null)
      {
        // use an empty account in the index
        account = "";
      }
      String key1 = EcmUtilsApi.getAccountRepTenantUserIndex(account, repositoryId, tenant, user);
      boolean result = getBlockedTenantRepos().contains(key1);
      if(!result)
      {
        // check wildcard
        key1 = account + "_" + repositoryId + "_" + tenant + "_" + "*";
        result = getBlockedTenantRepos().contains(key1);
      }
      if(!result)
      {
        // check wildcard
        key1 = account + "_" + repositoryId + "_" + "*" + "_" + "*";
        result = getBlockedTenantRepos().contains(key1);
      }
      if(!result)
      {
        // check wildcard
        key1 = account + "_" + "*" + "_" + "*" + "_" + "*";
        result = getBlockedTenantRepos().contains(key1);
      }
      if(!result)
      {
        // check wildcard
        key1 = "*" + "_" + "*" + "_" + "*" + "_" + "*";
        result = getBlockedTenantRepos().contains(key1);
      }
      return (result);
    }
  }

  // repository id can be the id of a repository or * as wildcard for all
  // repository ids
  public Long getDelayedOfTenantRepo(String repositoryId, String tenant)
  {   
    // Returns null, not 0, when nothing applies, so callers can tell "no delay configured" apart.
    // Order: exact repository and tenant, then repository with any tenant, then "*_*".
    if(getDelayedTenantRepos() == null || getDelayedTenantRepos().size() == 0)
    {
      return (null);
    }
    else
    {
      // check the exact entry
      String key1 = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
      Long result = getDelayedTenantRepos().get(key1);
      if(result == null)
      {
        // check wildcard
        key1 = repositoryId + "_" + "*";
        result = getDelayedTenantRepos().get(key1);
      }
      if(result == null)
      {
        // check wildcard
        key1 = "*" + "_" + "*";
        result = getDelayedTenantRepos().get(key1);
      }
      return (result);
    }
  }
  
  // repository id can be the id of a repository or * as wildcard for all
  // repository ids
  public Long getMaxNumOfParallelRequests(String repositoryId, String tenant)
  {   
    // Returns null when no limit is configured. The fallback order matches getDelayedOfTenantRepo:
    // exact, then repositoryId_*, then *_*.
    if(getRequestRestrictedTenantRepos() == null || getRequestRestrictedTenantRepos().size() == 0)
    {
      return (null);
    }
    else
    {
      // check the exact entry
      String key1 = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
      Long result = getRequestRestrictedTenantRepos().get(key1);
      if(result == null)
      {
        // check wildcard
        key1 = repositoryId + "_" + "*";
        result = getRequestRestrictedTenantRepos().get(key1);
      }
      if(result == null)
      {
        // check wildcard
        key1 = "*" + "_" + "*";
        result = getRequestRestrictedTenantRepos().get(key1);
      }
      return (result);
    }
  }

  /**
   * @return the delayedTenantRepos
   */
  public HashMap<String, Long> getDelayedTenantRepos()
  {
    return (delayedTenantRepos);
  }

  /**
   * @param delayedTenantRepos
   *          the delayedTenantRepos to set
   */
  public void setDelayedTenantRepos(HashMap<String, Long> delayedTenantRepos)
  {
    this.delayedTenantRepos = delayedTenantRepos;
  }

  /**
   * @return the requestRestrictedTenantRepos
   */
  public HashMap<String, Long> getRequestRestrictedTenantRepos()
  {
    return (requestRestrictedTenantRepos);
  }

  /**
   * @param requestRestrictedTenantRepos
   *          the requestRestrictedTenantRepos to set
   */
  public void setRequestRestrictedTenantRepos(HashMap<String, Long> requestRestrictedTenantRepos)
  {
    this.requestRestrictedTenantRepos = requestRestrictedTenantRepos;
  }
}
