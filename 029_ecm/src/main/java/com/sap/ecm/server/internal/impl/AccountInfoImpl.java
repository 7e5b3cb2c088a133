/*
 * Local-landscape AccountInfo, held as a single eagerly created instance, that refuses every
 * account lookup by throwing EcmInternalException.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AccountInfo;
import com.sap.ecm.server.internal.EcmInternalException;

/**
 * This class implements AccountInfo for the local landscape. It's thread
 * safe.
 */
public class AccountInfoImpl implements AccountInfo {
	    /**
	     * Built once during class initialisation, so getInstance always returns this same object
	     * and never null.
	     */
	    private static final AccountInfo INSTANCE = createInstance();

	    public static synchronized AccountInfo getInstance() {
	        return INSTANCE;
	    }

	    private static synchronized AccountInfo createInstance() {
	        return new AccountInfoImpl();
	    }

	    private AccountInfoImpl() {
	    }

		@Override
		public Account getAccountInfo(String accountName) throws EcmInternalException {
			// Every call fails, whatever accountName is, null included.
			throw new EcmInternalException("Method getAccountInfo() not implemented in local environment");
		}

}
