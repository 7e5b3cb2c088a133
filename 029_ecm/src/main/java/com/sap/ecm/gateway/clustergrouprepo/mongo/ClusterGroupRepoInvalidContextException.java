/*
 * Checked exception thrown when a cluster context holds a Mongo client wrapper that no longer
 * matches the cached one; it also carries the repo-blocked marker interface.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

import com.sap.ecm.server.internal.RepoBlockedForChangesExceptionInterface;

public class ClusterGroupRepoInvalidContextException extends Exception 
	implements RepoBlockedForChangesExceptionInterface {
	
	private static final long serialVersionUID = 4287490974960682645L;

	public ClusterGroupRepoInvalidContextException(String message) {
		super(message);
	}

}
