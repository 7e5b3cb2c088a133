/*
 * Tracks DestinationProvider services in the OSGi registry between bundle start and stop, and
 * exposes them as a static map keyed by each provider's destination type. getDestinationProviders
 * fills that map lazily from the tracker's current references, so start must run before it is
 * called.
 */
package com.sap.core.connectivity.local.destinations;

import com.sap.core.connectivity.destinations.DestinationProvider;
import com.sap.core.connectivity.destinations.validation.DestinationValidation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	/**
	 * Created in start and closed in stop; static so getDestinationProviders can reach it without
	 * an Activator instance.
	 */
	private static ServiceTracker<DestinationProvider, ServiceReference<DestinationProvider>> destinationProviderServiceTracker;
	/**
	 * Concurrent map shared by all callers; a provider whose destination type matches an existing
	 * key replaces that entry.
	 */
	private static Map<DestinationValidation.DestinationType, DestinationProvider> destinationProviders = new ConcurrentHashMap<>();

	/*
	 * (non-Javadoc)
	 *
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework. BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		destinationProviderServiceTracker = new ServiceTracker<>(context, DestinationProvider.class, null);
		destinationProviderServiceTracker.open();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework. BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		if (destinationProviderServiceTracker != null) {
			destinationProviderServiceTracker.close();
		}
	}

	public static Map<DestinationValidation.DestinationType, DestinationProvider> getDestinationProviders() {
		ServiceReference<DestinationProvider>[] destinationProviderServiceReferences = destinationProviderServiceTracker
				.getServiceReferences();
		// the tracker returns null rather than an empty array when no providers are registered
		if (destinationProviderServiceReferences == null) {
			return destinationProviders;
		}
		// Refills only when the cached count differs from the tracked count, e.g. two references
		// against one cached entry triggers a pass over both.
		if (destinationProviders.size() != destinationProviderServiceReferences.length) {
			for (ServiceReference<DestinationProvider> serviceReference : destinationProviderServiceReferences) {

				DestinationProvider destinationProvider = (DestinationProvider) destinationProviderServiceTracker.getService(serviceReference);
				destinationProviders.put(destinationProvider.getDestinationType(), destinationProvider);
			}
		}
		return destinationProviders;
	}

}
