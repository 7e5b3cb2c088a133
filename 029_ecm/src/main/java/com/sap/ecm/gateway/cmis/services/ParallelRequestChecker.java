/*
 * Limits concurrent requests per repository and tenant, using a static map from a
 * repository-tenant key to the number of requests in progress. enter reads the configured maximum
 * from SystemDao outside any lock, then counts or rejects the request under the class lock.
 * release lowers the count and drops the key when it reaches zero.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.util.HashMap;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;

public class ParallelRequestChecker {
  private static HashMap<String, Integer> numOfRequests = new HashMap<>();

  /**
   * Returns false without counting when no positive maximum is configured; each true result is to
   * be matched by one release call.
   */
  public static boolean enter(final String repositoryId, final String tenant) {
    Long maxNumOfParallelRequests = SystemDao.getInstance().getMaxNumOfParallelRequests(repositoryId, tenant);
    if (maxNumOfParallelRequests == null || maxNumOfParallelRequests <= 0)
      return false;

    String repTenantIndex = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
    enterSynchronized(repTenantIndex, maxNumOfParallelRequests);
    return true;
  }

  public static void release(final String repositoryId, final String tenant) {
    String repTenantIndex = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
    releaseSynchronized(repTenantIndex);
  }

  private static synchronized void releaseSynchronized(final String repTenantIndex) {
    // A release with no count for the key does nothing, so the count never goes below zero.
    Integer oldValue = numOfRequests.get(repTenantIndex);
    if (oldValue != null) {
      oldValue = oldValue - 1;
      if (oldValue > 0)
        numOfRequests.put(repTenantIndex, oldValue);
      else
        numOfRequests.remove(repTenantIndex);
    }
  }

  private static synchronized void enterSynchronized(final String repTenantIndex, final Long maxNumOfParallelRequests) {
    Integer oldValue = numOfRequests.get(repTenantIndex);
    // With a maximum of 2, a count of 2 throws CmisConstraintException, while a count of 1 goes up
    // to 2.
    if (oldValue != null && oldValue >= maxNumOfParallelRequests) {
      throw new CmisConstraintException("the maximal number of parallel requests for this tenant repository is exceeded");
    }
    if (oldValue == null) {
      numOfRequests.put(repTenantIndex, 1);
    } else {
      numOfRequests.put(repTenantIndex, oldValue + 1);
    }
  }
}
