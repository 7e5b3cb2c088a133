/*
 * Adapts the common HTTP destination service, supplied through setHttpDestinationService, to the
 * older destination service interface. Each lookup wraps the common destination in an anonymous
 * object that forwards createHttpClient and getName and stubs the other methods. getType reports
 * the type string that the factory matches when it picks this service.
 */
package com.sap.core.connectivity.httpdestination.factory;

import com.sap.core.connectivity.api.DestinationException;
import com.sap.core.connectivity.httpdestination.api.HttpDestination;
import com.sap.core.connectivity.httpdestination.api.HttpDestinationService;
import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.DestinationConfiguration;

import org.apache.http.client.HttpClient;

@Deprecated
public class HttpDestinationServiceImpl implements HttpDestinationService {

	private DestinationConfiguration configuration;
	private com.sap.core.connectivity.httpdestination.common.HttpDestinationService httpDestinationService;

	@Override
	public DestinationConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(DestinationConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public HttpDestination getDestination(String destinationName) throws ConfigurationException {
		// A null name skips the lookup, and the method returns null rather than throwing.
		if (destinationName != null) {
			try {
				final com.sap.core.connectivity.api.http.HttpDestination destination = httpDestinationService
						.getHttpDestination(destinationName);
				// The wrapper captures the looked-up destination, so later calls keep using it
				// even after the backing service is unset.
				return new HttpDestination() {

					@SuppressWarnings("deprecation")
					@Override
					public HttpClient createHttpClient() {
						try {
							return destination.createHttpClient();
						} catch (DestinationException ex) {
							// This override declares no checked exception, so the
							// DestinationException is wrapped in an unchecked one.
							throw new IllegalArgumentException(ex);
						}
					}

					@Override
					public String getName() {
						return destination.getName();
					}

					@Override
					public String getAuthenticationType() {
						throw new UnsupportedOperationException();
					}

					@Override
					public String getAttribute(String name) {
						return null;
					}

					@Override
					public void close() {

					}

				};
			} catch (IllegalArgumentException ex) {
				// An IllegalArgumentException from the lookup becomes the ConfigurationException
				// that this interface declares.
				throw new ConfigurationException(ex.getMessage(), ex);
			}
		}
		return null;
	}

	@Override
	public HttpDestination getDestination(String destinationName, boolean isLocalDestinationOnly)
			throws ConfigurationException {
		// The local-only flag is dropped, so both overloads return the same result for a given
		// name.
		return getDestination(destinationName);
	}

	@Override
	public String getType() {
		return HttpDestinationService.TYPE;
	}

	protected void setHttpDestinationService(
			com.sap.core.connectivity.httpdestination.common.HttpDestinationService httpDestinationService) {
		this.httpDestinationService = httpDestinationService;
	}

	protected void unsetHttpDestinationService(
			com.sap.core.connectivity.httpdestination.common.HttpDestinationService httpDestinationService) {
		this.httpDestinationService = null;
	}

}
