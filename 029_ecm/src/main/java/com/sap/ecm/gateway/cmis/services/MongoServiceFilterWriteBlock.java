/*
 * Keeps per-account blocks on CMIS writes in the internal config collection n_block_cmis_writes,
 * reached through a keyed cache. Each entry is keyed by account and holds an encoded two-item list
 * of repository id and tenant, where "*" matches any value. isWriteBlocked reads cached entries
 * only. It checks the entry stored under the account "*", which applies to every account, before
 * the caller's own entry.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelperWithKeyCache;
import com.sap.ecm.gateway.commons.util.CacheUtil;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.LinkedList;
import java.util.List;

public class MongoServiceFilterWriteBlock {
  protected static MongoDbInternalConfigHelperWithKeyCache blockedWritesCache = new MongoDbInternalConfigHelperWithKeyCache("n_block_cmis_writes",
      new CacheUtil<>(5 * 60 * 1000L, 1000L));

  /**
   * The values must go in as repository id, then tenant, because isWriteBlocked reads them at
   * indexes 0 and 1 in that order.
   */
  public static void insertCmisWriteBlock(final String account, final String repositoryId, final String tenant, final EcmContext context) {
    LinkedList<String> values = new LinkedList<String>();
    values.add(repositoryId);
    values.add(tenant);
    String encodeList = EcmUtils.encodeList(values);
    blockedWritesCache.insert(account, encodeList, context);
  }

  public static void removeCmisWriteBlock(final String account, final EcmContext context) {
    blockedWritesCache.remove(account, context);
  }

  public static InternalConfigEntry getCmisWriteBlock(final String account, final EcmContext context) {
    return blockedWritesCache.getEntry(account, context);
  }

  public static List<InternalConfigEntry> getCmisWriteBlocks(final EcmContext context) {
    return blockedWritesCache.getEntries(context);
  }

  /**
   * Returns false whenever any argument is null. An entry ["*", "t1"] blocks every repository of
   * tenant t1: repository r1 with tenant t1 is blocked, while r1 with tenant t2 is not.
   */
  public static boolean isWriteBlocked(final String account, final String repositoryId, final String tenant, final EcmContext context) {
    if (account != null && repositoryId != null && tenant != null) {
      InternalConfigEntry cachedEntry = blockedWritesCache.getCachedEntry("*", context);
      if (cachedEntry != null) {
        List<String> values = cachedEntry.getValues();
        String storedRepId = values.get(0);
        if (storedRepId.equals("*") || storedRepId.equals(repositoryId)) {
          String storedTenant = values.get(1);
          if (storedTenant.equals("*") || storedTenant.equals(tenant)) {
            return true;
          }
        }
      }
      cachedEntry = blockedWritesCache.getCachedEntry(account, context);
      if (cachedEntry != null) {
        List<String> values = cachedEntry.getValues();
        String storedRepId = values.get(0);
        if (storedRepId.equals("*") || storedRepId.equals(repositoryId)) {
          String storedTenant = values.get(1);
          if (storedTenant.equals("*") || storedTenant.equals(tenant)) {
            return true;
          }
        }
      }
      return false;
    } else {
      return false;
    }
  }
}
