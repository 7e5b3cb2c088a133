package com.sap.core.connectivity.api.authentication;

/**
 * Declares no members, so any class can implement it without adding methods.
 */
public interface AuthenticationHeader {
}
