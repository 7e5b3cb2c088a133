/*
 * Lists the steps of a repository transport in the order the synchronizer advances them;
 * START_CLEAN_UP can also be reached early when a check fails.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

public enum ClusterGroupRepoTransportState {
	INITIALIZED,
	COMPLETE_REPO_BLOCK_IN_SOURCE,
	COMPLETE_REPO_BLOCK_IN_TARGET,
	REPO_CREATED_IN_TARGET,
	CONTENT_COPIED,
	REPO_ACCOUNT_CHANGED_IN_SOURCE,
	REPO_ACCOUNT_CHANGED_IN_TARGET,
	REPO_UNBLOCKED_IN_TARGET,
	START_CLEAN_UP,
	SOURCE_SERVER_CLEANED_UP,
	TARGET_SERVER_CLEANED_UP,
	FINISHED
}
