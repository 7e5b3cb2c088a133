/*
 * Groups static disaster-recovery steps that take a target system URL or a tenant repository
 * entry; the method bodies hold no statements, so calls have no effect and share no state.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.Iterator;

public class DisasterRecoveryToDos {

	public static void checkConnection(String targetSystemUrl) {

		
	}

	public static void setRemoteContentStoreMasterPassword(String targetSystemUrl) {

		
	}

	public static void checkTargetConsistency(String targetSystemUrl) {

		
	}

	public static void stopReplication(DisasterRecoveryTenantRepoInfo entry) {

		
	}

	public static void startReplication() {

		
	}

	public static void replicate(DisasterRecoveryTenantRepoInfo entry, String contentStreamId,
			EcmContext ecmContext) {

		
	}

	public static Iterator<String> getDocumentsIterator(String space, String contentStreamId,
			EcmContext tenantContext) {

		// Callers get null rather than an empty iterator, so they must check for null before
		// calling hasNext.
		return null;
	}

}
