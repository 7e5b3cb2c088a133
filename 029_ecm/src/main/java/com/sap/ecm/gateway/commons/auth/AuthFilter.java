/*
 * Supplies the decode step for the inherited auth filter, turning a Base64 credential string into
 * raw bytes with Apache Commons Codec.
 */
package com.sap.ecm.gateway.commons.auth;

import com.sap.ecm.server.internal.impl.AbstractAuthFilter;

import org.apache.commons.codec.binary.Base64;

public class AuthFilter extends AbstractAuthFilter {

	@Override
	protected byte[] decode(String credentialsBase64) {

		// decode credentials
		Base64 base64 = new Base64();
		byte[] decodedCredentialsByte = base64.decode(credentialsBase64);

		return decodedCredentialsByte;
	}

}
