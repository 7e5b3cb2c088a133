package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.EcmKeystore;
import com.sap.ecm.server.internal.ServiceException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements EcmKeystore for the local landscape, where it is not supported.
 */
public class EcmKeystoreImpl implements EcmKeystore {

	@Override
	public SSLSocketFactory createSSLSocketFactory() throws GeneralSecurityException, IOException {
		// Always throws, so no SSL socket factory can ever be obtained from this keystore.
		throw new ServiceException("not implemented");
	}

}
