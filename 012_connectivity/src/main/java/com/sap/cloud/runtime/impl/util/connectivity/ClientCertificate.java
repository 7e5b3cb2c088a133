/*
 * Builds a TLSv1.2 socket factory that presents the entry stored under the vm_cert alias of a
 * local keystore service as its client certificate. The constructor does all the work once, so
 * every getter call returns the same factory. Any failure, including a null result, surfaces as a
 * RuntimeException instead of a half-built object.
 */
package com.sap.cloud.runtime.impl.util.connectivity;

import com.sap.jpaas.service.securestore.local.keystore.LocalKeystoreService;
import com.sap.jpaas.service.securestore.local.keystore.internal.LocalKeystoreInitializer;
import com.sap.jpaas.service.securestore.local.keystore.internal.LocalKeystoreServiceImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCertificate {
	static final String VM_CERT_ALIAS = "vm_cert";
	private static final String PROTOCOL_TYPE = "TLSv1.2";
	private static final Logger log = LoggerFactory.getLogger(ClientCertificate.class);
	private SSLSocketFactory socketFactory;

	public ClientCertificate() {
		try {
			socketFactory = createSSLSocketFactory();
			if (socketFactory == null) {
				throw new RuntimeException("Could not create socket factory, was null.");
			}
			log.info("Created socket factory");
		} catch (Exception e) {
			throw new RuntimeException("Could not create socket factory: " + e.getMessage(), e);
		}
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return socketFactory;
	}

	SSLSocketFactory createSSLSocketFactory() throws GeneralSecurityException, IOException, ClassNotFoundException {

		// A null service, which happens when its creation is interrupted, makes this method return
		// null, and the constructor turns that into an exception.
		LocalKeystoreService lksService = getLocalKeystoreService();

		if (lksService == null) {
			log.error("LocalKeystoreService reference was null");
			return null;
		}

		KeyStore.Entry vmcertEntry = lksService.getEntry(VM_CERT_ALIAS);

		if (vmcertEntry == null) {
			log.error("VM Certificate Entry was null");
			return null;
		}

		// The entry is copied into a fresh in-memory JKS store protected by a throwaway
		// 20-character random password; the same array must unlock both setEntry and the key
		// manager factory, or key extraction fails.
		char[] passwd = new char[20];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < passwd.length; i++) {
			// choose a random character
			passwd[i] = (char) random.nextInt(65535);
		}

		KeyStore newKeystore = KeyStore.getInstance("JKS");
		newKeystore.load(null, passwd);
		newKeystore.setEntry("clientCert", vmcertEntry, new KeyStore.PasswordProtection(passwd));

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		keyManagerFactory.init(newKeystore, passwd);

		// the default trust managers are used since TrustManagers is set to null
		SSLContext ctx = SSLContext.getInstance(PROTOCOL_TYPE);
		// The null random source lets the provider pick its default.
		ctx.init(keyManagerFactory.getKeyManagers(), null, null);

		return ctx.getSocketFactory();
	}

	LocalKeystoreService getLocalKeystoreService() throws IOException, GeneralSecurityException {
		LocalKeystoreServiceImpl impl = null;
		try {
			// An InterruptedException is logged and yields null rather than propagating.
			impl = LocalKeystoreInitializer.createActivationObject(null);
		} catch (InterruptedException e) {
			log.error("LocalKeystoreInitializer fails to create an object", e);
		}
		return (LocalKeystoreService) impl;
	}

}
