/*
 * Declares one header source per single sign-on scheme; three of the five methods read a
 * destination configuration, and only the OAuth2 SAML bearer one returns a list.
 */
package com.sap.core.connectivity.api.authentication;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.util.List;

public interface AuthenticationHeaderProvider {

	AuthenticationHeader getAppToAppSSOHeader(String autStrategyType);

	/**
	 * Differs from the method name above only by letter case, so it is a separate method, not an
	 * overload.
	 */
	AuthenticationHeader getApptoAppSSOHeader(String audience, DestinationConfiguration destinationConfiguration);

	AuthenticationHeader getPrincipalPropagationHeader();

	AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destinationConfiguration);

	List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destinationConfiguration);

}
