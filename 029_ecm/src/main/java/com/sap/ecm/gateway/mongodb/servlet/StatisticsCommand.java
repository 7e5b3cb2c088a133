/*
 * Answers a GET with repository size statistics as a JSON array. The constructor used fixes the
 * scope: every repository of an account, one repository, or one tenant of one repository. For a
 * single repository, the cluster registry decides whether the numbers come from the local Mongo
 * statistics or from the remote instance that holds it. The account-wide listing merges both
 * sources. getStatisticsAsJSON shapes every entry, local or remote. A null or empty result is
 * reported as 404.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.util.StatPair;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.StatisticsInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminClusterImpl;
import com.sap.ecm.gateway.restadmin.impl.RestAdminRemoteImpl;
import com.sap.ecm.gateway.restadmin.impl.RestAdminUtil;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Admin Command for repository statistics of an account.
 */
public class StatisticsCommand extends AdminCommand {

  /**
   * Keys for the two size fields that getStatisticsAsJSON writes into each entry.
   */
  public static final String JSON_METADATASIZE = "metadatasize";
  public static final String JSON_CONTENTSIZE = "contentsize";
  public static final String JSON_STORAGETYPE = "storageType";
  public static final String JSON_STORAGETYPE_CONTENT = "content";
  public static final String JSON_STORAGETYPE_METADATA = "metadata";
  
  /**
   * A null repositoryId or tenantId widens the scope that doGet queries.
   */
  private String account, repositoryId, tenantId;
  
  /**
   * Narrowest scope: the statistics of one tenant within one repository.
   */
  public StatisticsCommand(String account, String repositoryId, String tenantId) {
    this.account = computeAccount(account);
    this.repositoryId = repositoryId;
    this.tenantId = tenantId;
  }
  
  /**
   * One repository, with one entry per tenant.
   */
  public StatisticsCommand(String account, String repositoryId) {
    this.account = computeAccount(account);
    this.repositoryId = repositoryId;
  }
  
  /**
   * Whole account: local repositories plus those reported by every cluster URL registered for the
   * account.
   */
  public StatisticsCommand(String account) {
    this.account = computeAccount(account);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);

    PrintWriter pw = response.getWriter();
    try
    {
      JSONArray statistics;
      // repositoryId is checked first, so tenantId only matters when a repository is given.
      if (repositoryId == null)
      {
        statistics = getStatistics(account);
      }
      else
      {
        if (tenantId == null)
          statistics = getStatistics(account, repositoryId);
        else
          statistics = getStatistics(account, repositoryId, tenantId);
      }
      ServletUtil.setJSONResponse(response);
      // A null result comes from a local lookup that found no matching repository or tenant. An
      // empty array means the account has no statistics. Both cases answer 404.
      if ((statistics != null) && !statistics.isEmpty())
      {
        statistics.writeJSONString(pw);
        response.setStatus(HttpServletResponse.SC_OK);
      }
      else
      {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (EcmInternalException ex)
    {
      // EcmInternalException, mostly from the remote admin calls, is turned into an error response
      // by the inherited sendErrorForEcmException.
      sendErrorForEcmException(ex, response);
    }
  }

  @SuppressWarnings("unchecked")
  private static JSONArray getStatistics(String account) throws EcmInternalException {
    // Local entries come first, followed by the entries from each remote URL in the order
    // getAllUrlsForAccount returns them.
    JSONArray output = new JSONArray();

    // get from local manager and from the cluster-wide information all repositories with statistics
    output.addAll(getStatisticsLocal(account));
    List<String> urlsForAccount = com.sap.ecm.gateway.restadmin.api.RestAdminClusterImpl.getAllUrlsForAccount(account, null);
    if (!urlsForAccount.isEmpty())
    {
      for (String remoteUrl : urlsForAccount)
      {
        RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(remoteUrl);
        try {
          RestAdminApi.StatisticsInfo[] statsFromClusterGroup = instanceRemote.getStatistics(account, true);
          if (statsFromClusterGroup != null)
          {
            for (StatisticsInfo si: statsFromClusterGroup)
            {
              // Remote instances report a tenant alias. It is mapped back to a tenant id through
              // TenantMapperUtil so that every entry carries a tenantId field.
              JSONObject obj = getStatisticsAsJSON(si.repositoryName, si.repositoryId, TenantMapperUtil.getTenantIdFromAliasOrUnknown(si.tenantAlias), si.metadataSize, si.contentSize);
              output.add(obj);
            }
          }
        }
        catch(EcmInternalException ex){
          // An instance whose error message contains "No repositories found" is skipped so the
          // listing goes on. Any other error propagates and the entries collected so far are
          // discarded.
          if (! ex.getMessage().contains("No repositories found")) throw ex; // in this case we don't want to fail
        }
      }
    }
    
    return output;
  }
  
  @SuppressWarnings("unchecked")
  private static JSONArray getStatisticsLocal(String account) {
    // The map is keyed by repository id, then by tenant id, and each StatPair holds the metadata
    // and content statistics of that tenant.
    HashMap<String, HashMap<String, StatPair>> statistics = getLocalStatisticsFromMongo(account);
    final JSONArray output = new JSONArray();
    
    // determine the local information
      for (String localRepId : statistics.keySet()) {
        // iterate over all tenants
        HashMap<String, StatPair> statPairForRepositoryPerTenant = statistics.get(localRepId);
        for(String tenantId: statPairForRepositoryPerTenant.keySet()){
          StatPair statPair = statPairForRepositoryPerTenant.get(tenantId);
          // A missing statistic leaves its size at 0. The unique name is read only from the
          // metadata statistic, so without it the name stays null and is omitted from the JSON.
          long metaDataSize = 0;
          long contentSize = 0;
          String repUniqueName = null;
          DbStatistic metaDataStat = statPair.getMetaDataStat();
          DbStatistic contentStat = statPair.getContentStat();
          if (metaDataStat != null) {
            metaDataSize = metaDataStat.getAmount();
            repUniqueName = metaDataStat.getRepositoryUniqueName();
          }
          if (contentStat != null) {
            contentSize = contentStat.getAmount();
          }
          JSONObject obj = getStatisticsAsJSON(repUniqueName, localRepId, tenantId, metaDataSize, contentSize);
          output.add(obj);
      }
    }  
    return output;
  }
  
  // get statistics for this repos
  private static JSONArray getStatistics(String account, String repositoryId) throws EcmInternalException {
    // A null URL means the cluster registry does not place this repository elsewhere, so the local
    // statistics are used.
    String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
    if (url == null)
    {
      return getStatisticsLocal(account, repositoryId);
    }
    
    RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
    // The remote statistics call takes the repository name, so the name is fetched first by id.
    RepoInfo repoInfo =  instanceRemote.getRepositoryById(account, repositoryId, false);
    
    instanceRemote = new RestAdminRemoteImpl(url);
    StatisticsInfo[] stats = instanceRemote.getStatistics(account, repoInfo.name);
    
    JSONArray jsonArray = new JSONArray();
    for (StatisticsInfo si: stats)
    {
      JSONObject jsonObject = getStatisticsAsJSON(si.repositoryName, si.repositoryId, TenantMapperUtil.getTenantIdFromAliasOrUnknown(si.tenantAlias), si.metadataSize, si.contentSize);
      jsonArray.add(jsonObject);
    }
    return jsonArray;
  }

  // get statistics for this repos
  private static JSONArray getStatisticsLocal(String account, String repositoryId) {
    
    HashMap<String, HashMap<String, StatPair>> statistics = getLocalStatisticsFromMongo(account);
    // An unknown repository id returns null, which doGet answers with 404.
    HashMap<String, StatPair> statPairForRepositoryPerTenant = statistics.get(repositoryId);
    if (statPairForRepositoryPerTenant != null) {
      final JSONArray output = new JSONArray();
      for(String tenant: statPairForRepositoryPerTenant.keySet()) {
        StatPair statPair = statPairForRepositoryPerTenant.get(tenant);
        long metaDataSize = 0;
        long contentSize = 0;
        String repUniqueName = null;
        DbStatistic metaDataStat = statPair.getMetaDataStat();
        DbStatistic contentStat = statPair.getContentStat();
        if (metaDataStat != null) {
          metaDataSize = metaDataStat.getAmount();
          repUniqueName = metaDataStat.getRepositoryUniqueName();
        }
        if (contentStat != null) {
          contentSize = contentStat.getAmount();
        }
        JSONObject obj = getStatisticsAsJSON(repUniqueName, repositoryId, tenant, metaDataSize, contentSize);
        output.add(obj);
      }
      return output;
    }
    else {
      return null; // not found
    }
  }
  
  // get statistics for this repos
  private static JSONArray getStatistics(String account, String repositoryId, String tenantId) throws EcmInternalException {
        
    String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
    if (url == null)
    {
      return getStatisticsLocal(account, repositoryId, tenantId);
    }
    
    RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
    RepoInfo repoInfo =  instanceRemote.getRepositoryById(account, repositoryId, false);
    
    // The remote call expects the tenant alias, but the JSON entry keeps the tenantId the caller
    // passed in.
    String tenantAlias = TenantMapperUtil.getTenantAliasFromId(tenantId);
    instanceRemote = new RestAdminRemoteImpl(url);
    StatisticsInfo result = instanceRemote.getStatistics(account, repoInfo.name, tenantAlias);
    
    JSONObject jsonObject = getStatisticsAsJSON(result.repositoryName, result.repositoryId, tenantId, result.metadataSize, result.contentSize);
    JSONArray arr = new JSONArray();
    arr.add(jsonObject);
    return arr;
  }
  
  private static JSONArray getStatisticsLocal(String account, String repositoryId, String tenantId) {

    HashMap<String, HashMap<String, StatPair>> statistics = getLocalStatisticsFromMongo(account);
    HashMap<String, StatPair> statPairForRepositoryPerTenant = statistics.get(repositoryId);
    if (statPairForRepositoryPerTenant != null) {
      // The repository exists but this tenant has no statistics, so null is returned, which leads
      // to 404.
      StatPair statPair  = statPairForRepositoryPerTenant.get(tenantId);
      if (statPair != null) {
        long metaDataSize = 0;
        long contentSize = 0;
        String repUniqueName = null;
        DbStatistic metaDataStat = statPair.getMetaDataStat();
        DbStatistic contentStat = statPair.getContentStat();
        if (metaDataStat != null) {
          metaDataSize = metaDataStat.getAmount();
          repUniqueName = metaDataStat.getRepositoryUniqueName();
        }
        if (contentStat != null) {
          contentSize = contentStat.getAmount();
        }
        JSONObject obj = getStatisticsAsJSON(repUniqueName, repositoryId, tenantId, metaDataSize, contentSize);
        JSONArray arr = new JSONArray();
        arr.add(obj);
        return arr;
      }
      else {
        return null; // not found
      }
    }
    else {
      return null; // not found
    }
  }
  
  @SuppressWarnings("unchecked")
  private static JSONObject getStatisticsAsJSON(String uniqueName,
      String repositoryId,
      String tenantId,
      long metaDataSize, 
      long contentSize) {
    JSONObject obj = new JSONObject();
    // The uniqueName key is left out when the name is blank, for example null when no metadata
    // statistic exists. For instance, (null, "r1", "t1", 10, 0) gives
    // {"id":"r1","tenantId":"t1","metadatasize":10,"contentsize":0}.
    if (StringUtils.isNotBlank(uniqueName)) {
      obj.put("uniqueName", uniqueName);
    }
    obj.put("id", repositoryId);
    obj.put("tenantId", tenantId);
    obj.put(JSON_METADATASIZE, metaDataSize);
    obj.put(JSON_CONTENTSIZE, contentSize);
    return obj;
  }

  private static HashMap<String, HashMap<String, StatPair>> getLocalStatisticsFromMongo(
      String account) {
    // Each call builds its own admin context bound to the account and hands it to
    // RestAdminUtil.getStatisticsForAccount.
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    HashMap<String, HashMap<String, StatPair>> statistics = RestAdminUtil.getStatisticsForAccount(account, context);
    return statistics;
  }
}
