package com.sap.ecm.gateway.commons.acl;

/**
 * Receives ACEs with permissions as persistence integer codes.
 */
public interface AclEcmToPersistenceConverter {

	void addAce(String principalId, int permission);
	
}
