/*
 * Status values describing the outcome of a repository transport.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

public enum ClusterGroupRepoTransportInfo
{
    SOURCE_REPO_MISSING,
    SUCCESS,
    TARGET_REPO_ALREADY_EXISTS,
    SOURCE_REPO_CONTENT_IN_MONGODB;
}
