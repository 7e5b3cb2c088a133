package com.sap.jpaas.service.securestore.local.keystore.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the local secure store's keystore initializer: loads the PKCS12 key store named by
 * the system property local.keystore.location (password: local.keystore.password); without that
 * file the store is empty.
 */
public class LocalKeystoreInitializer {

	static final String LOCATION_PROP = "local.keystore.location";
	static final String PASSWORD_PROP = "local.keystore.password";

	public static LocalKeystoreServiceImpl createActivationObject(Object reference)
			throws InterruptedException, IOException, GeneralSecurityException {
		char[] password = System.getProperty(PASSWORD_PROP, "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		String location = System.getProperty(LOCATION_PROP);
		if (location != null && new File(location).isFile()) {
			try (InputStream in = new FileInputStream(location)) {
				keyStore.load(in, password);
			}
		} else {
			keyStore.load(null, password);
		}
		return new LocalKeystoreServiceImpl(keyStore, password);
	}
}
