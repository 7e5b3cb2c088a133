package com.sap.ecm.server.internal;

/*
 * Marker interface for exceptions signalling that a repository is blocked for changes.
 */
public interface RepoBlockedForChangesExceptionInterface
{

  // no methods
}
