package com.sap.core.connectivity.apiext.impl.authentication;

import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the connectivity service's single sign-on header provider. Locally there is no
 * identity provider to issue a token, so no header is added.
 */
public class AuthenticationHeaderProviderImpl implements AuthenticationHeaderProvider {

	@Override
	public AuthenticationHeader getAppToAppSSOHeader(String autStrategyType) {
		return null;
	}

	@Override
	public AuthenticationHeader getApptoAppSSOHeader(String audience, DestinationConfiguration destinationConfiguration) {
		return null;
	}

	@Override
	public AuthenticationHeader getPrincipalPropagationHeader() {
		return null;
	}

	@Override
	public AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destinationConfiguration) {
		return null;
	}

	@Override
	public List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destinationConfiguration) {
		return Collections.emptyList();
	}
}
