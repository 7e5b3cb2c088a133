/*
 * Builds account strings by escaping '/' in a space name, and repository keys as a reverse object
 * id, a '/' and that encoded account; getAccountFromKey returns everything after the first '/', or
 * the whole key if none exists.
 */
package com.sap.ecm.gateway.commons.util;

public class CloudFoundryUtils {

   public static final String DEFAULT_REPO_KEY_ID = "ecm_default_repo_key_id";

   public static final char REPLACED_CHAR = '/';

   private static ConfigurableEncoder encoder = new ConfigurableEncoder(REPLACED_CHAR, '#', '*');

   public static String createAccount(String space) {
      String accountSpaceEncoded = encoder.encode(space);
      return accountSpaceEncoded;
   }
   
   public static String createRepoKey(String accountOrgSpaceEncoded){
      return String.valueOf(EcmUtils.createReverseObjectId(false)) + REPLACED_CHAR + accountOrgSpaceEncoded;
   }
   
   public static String getAccountFromKey(String key){
      int index = key.indexOf('/');
      String accountOrgSpaceEncoded = key.substring(index + 1);
      return accountOrgSpaceEncoded;
   }

}
