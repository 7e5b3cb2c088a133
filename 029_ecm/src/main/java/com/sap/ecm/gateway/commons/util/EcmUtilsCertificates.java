package com.sap.ecm.gateway.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads a JKS key store from the class path; null when there is none.
 */
public class EcmUtilsCertificates {

	public static KeyStore getKeyStore(String path, String password) throws GeneralSecurityException, IOException {
		// A path without a leading slash is resolved against this class's package. A missing
		// resource returns null rather than throwing.
		InputStream in = EcmUtilsCertificates.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// With a null password, the store is loaded without checking its integrity.
			keyStore.load(in, password == null ? null : password.toCharArray());
			return keyStore;
		} finally {
			// The stream is closed even when loading fails.
			in.close();
		}
	}
}
