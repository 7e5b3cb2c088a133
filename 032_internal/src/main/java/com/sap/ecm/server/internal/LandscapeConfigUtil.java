/*
 * Reads region, landscape and account settings through one shared lookup helper, and each getter
 * returns null when the key is set nowhere. Region is uppercased and landscape is normalized
 * before being returned.
 */
package com.sap.ecm.server.internal;

import java.util.Locale;

public final class LandscapeConfigUtil
{

  private static final String REGION_KEY = "HC_REGION";
  private static final String LANDSCAPE_KEY = "HC_LANDSCAPE";
  private static final String ACCOUNT_KEY = "HC_ACCOUNT";

  public static final String getRegion()
  {
    String region = getConfigValue(REGION_KEY);
    if(region != null)
    {
      // Locale.ENGLISH keeps the result independent of the default locale's casing rules.
      region = region.toUpperCase(Locale.ENGLISH);
    }
    return region;
  }

  public static final String getAccount()
  {
    return getConfigValue(ACCOUNT_KEY);
  }

  public static final String getLandscape()
  {
    String landscape = getConfigValue(LANDSCAPE_KEY);
    if(landscape != null && landscape.startsWith("dev"))
    {
      // Any value with this prefix, e.g. "dev2" or "devtest", becomes "dev".
      landscape = "dev";
    }
    return landscape;
  }

  // environment variable first, system property as fallback
  private static String getConfigValue(String key)
  {
    String value = System.getenv(key);
    if(value == null)
    {
      value = System.getProperty(key);
    }
    return value;
  }

}
