/*
 * The two kinds of local transport entry: a source-repository block and a target-repository block.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

public enum ClusterGroupRepoTransportLocalEntryTypes
{
    SOURCE_CLUSTER_BLOCK_SOURCE_REPO_CHANGES,
    TARGET_CLUSTER_BLOCK_TARGET_REPO_CHANGES;
}
