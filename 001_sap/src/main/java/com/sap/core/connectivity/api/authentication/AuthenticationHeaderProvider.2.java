/*
 * Declares operations that build authentication headers for outgoing calls, one per single sign-on
 * or propagation scheme, several of them reading their settings from a destination configuration.
 */
package com.sap.core.connectivity.api.authentication;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.util.List;

public interface AuthenticationHeaderProvider 
{

 
  public abstract AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destConfiguration);

  public abstract List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destConfiguration);

  
  public abstract AuthenticationHeader getAppToAppSSOHeader(final String appToAppSSOTokenType);

  /**
   * Differs from getAppToAppSSOHeader only by the case of "to" and by the extra destination
   * configuration parameter, so callers must pick the name carefully.
   */
  public abstract AuthenticationHeader getApptoAppSSOHeader(final String appToAppSSOTokenType, final DestinationConfiguration destConfig);

  
  public abstract AuthenticationHeader getPrincipalPropagationHeader();
  
}
