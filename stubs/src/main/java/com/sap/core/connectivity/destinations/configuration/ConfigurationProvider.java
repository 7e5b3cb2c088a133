package com.sap.core.connectivity.destinations.configuration;

/**
 * Stand-in for the connectivity service's source of destination configurations; the local
 * code only hands it on.
 */
public interface ConfigurationProvider {
}
