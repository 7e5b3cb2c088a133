/*
 * Turns a client request URI into a ClientRequestContext by checking the segments before
 * "/services/" and then splitting off the service id and configuration path. getRequestContext
 * first gets a context object from selectClientRequestContextImpl and then fills it in step by
 * step. Any invalid URI stops it with an IllegalStateException, so a caller never receives a
 * half-filled context.
 */
package com.sap.cloud.local.configuration.service.utils.common;

import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import java.util.ServiceLoader;

import org.apache.log4j.Logger;

/**
 * Parser of request path. Assumes that at least up to path segment =services=is
 * inclusive the same.
 * 
 */

public class ClientRequestParser {

	public static final String CHECK_THE_API = "Check the Local Configuration Service API";
	static final String COMMON_ERROR_MSG = "Given request path does not conform to the local configuration service API.";
	static final String ERROR_MSG_INCORRECT_SEGMENTS_COUNT = COMMON_ERROR_MSG + "Reason: incorrect segments count before services";
	static final String ERROR_MSG_INCORRECT_TENANT = COMMON_ERROR_MSG + "Reason: Incorrect tenant configuration.";
	static final String ERROR_MSG_INCORRECT_LEVEL = COMMON_ERROR_MSG + "Reason: Incorrect configuration level.";

	static final String CONFIGURATION_SERVICE_ID = "config";
	
	static final String SERVICES = "/services/";
	static final String TENANT_KEY = "tenant";
	static final String LEVEL_KEY = "level";
	static final String[] SUPPORTED_VERSIONS = { "v1" };
	/**
	 * Positions in the array of segments before "/services/", for the layout
	 * v1/tenant/{id}/level/{level}.
	 */
	static final int VERSION_INDEX = 0;
	static final int TENANT_KEY_INDEX = 1;
	static final int TENANT_VALUE_INDEX = TENANT_KEY_INDEX + 1;
	static final int LEVEL_KEY_INDEX = TENANT_VALUE_INDEX + 1;
	static final int LEVEL_VALUE_INDEX = LEVEL_KEY_INDEX + 1;
	/**
	 * Allowed segment counts are 1 (version only), 3 (adding the tenant pair) and 5 (adding the
	 * level pair).
	 */
	static final int NO_TENANT_PARTS_COUNT = 1;
	static final int ONLY_TENANT_PARTS_COUNT = NO_TENANT_PARTS_COUNT + 2;
	static final int TENANT_AND_LEVEL_PARTS_COUNT = ONLY_TENANT_PARTS_COUNT + 2;

	private static final String SLASH = "/";

	/** Client logger */
	private static final Logger logger = Logger.getLogger(ClientRequestParser.class);

	/**
	 * Parses original client request URI and produces
	 * {@link ClientRequestContext} object.
	 * 
	 * @param requestUri
	 *            original REST request URI.
	 * @return {@link ClientRequestContext} object.
	 */
	public static ClientRequestContext getRequestContext(String requestUri) {

		if (requestUri == null || requestUri.length() == 0) {
			logger.error("Request path is empty");
			throw new IllegalStateException("Request path is empty");
		}
		
		// The context is selected before validation so that each setter below writes into the same
		// object.
		ClientRequestContext configurationRequest = selectClientRequestContextImpl();

		int rawServicesIndex = requestUri.indexOf(SERVICES);
		if (rawServicesIndex == -1) {
			logger.error("Request path " + requestUri + " doesn't specify " + SERVICES);
			throw new IllegalStateException("Request path " + requestUri + " doesn't specify " + SERVICES);
		}
		// For "/v1/tenant/t1/services/config/a", this gives "/v1/tenant/t1". Stripping the leading
		// slash keeps split from producing an empty first segment.
		String fromStartOfUriToLevel = requestUri.substring(0, rawServicesIndex);
		if (fromStartOfUriToLevel.startsWith(SLASH)) {
			fromStartOfUriToLevel = fromStartOfUriToLevel.substring(1);
		}

		// String.split drops trailing empty strings, so "v1/tenant/" yields two parts and fails
		// the count check below.
		String[] uriPartsBeforeServices = fromStartOfUriToLevel.split(SLASH);
		int partsCount = uriPartsBeforeServices.length;

		// A URI starting directly with "/services/" splits to one empty segment, which fails the
		// version comparison.
		if (partsCount == 0 || !uriPartsBeforeServices[VERSION_INDEX].equals(SUPPORTED_VERSIONS[VERSION_INDEX]) 
				|| (partsCount != NO_TENANT_PARTS_COUNT && partsCount != ONLY_TENANT_PARTS_COUNT && partsCount != TENANT_AND_LEVEL_PARTS_COUNT)) {
			throw new IllegalStateException(ERROR_MSG_INCORRECT_SEGMENTS_COUNT + " Request path [" + requestUri + "]; segments count ["
					+ partsCount + "]." + CHECK_THE_API);
		}
		
		// Part counts 3 and 5 both carry a tenant pair. An empty tenant value, as in
		// "v1/tenant//level/X", is rejected.
		if (partsCount > 1) {
			if (!uriPartsBeforeServices[TENANT_KEY_INDEX].equals(TENANT_KEY)
					|| uriPartsBeforeServices[TENANT_VALUE_INDEX].isEmpty()) {
				throw new IllegalStateException(ERROR_MSG_INCORRECT_TENANT + " Request path [" + requestUri + "]; Tenant key: ["
						+ uriPartsBeforeServices[TENANT_KEY_INDEX] + "]; Tenant id: [" + uriPartsBeforeServices[TENANT_VALUE_INDEX]
						+ "]. " + CHECK_THE_API);
			}
			configurationRequest.setTenantId(uriPartsBeforeServices[TENANT_VALUE_INDEX]);
			
			if (partsCount == TENANT_AND_LEVEL_PARTS_COUNT) {
				if (!LEVEL_KEY.equals(uriPartsBeforeServices[LEVEL_KEY_INDEX])) {
					throw new IllegalStateException(ERROR_MSG_INCORRECT_LEVEL + " Request path [" + requestUri
							+ "]; Level key: [" + uriPartsBeforeServices[LEVEL_KEY_INDEX] + "]; Configuration level: ["
							+ uriPartsBeforeServices[LEVEL_VALUE_INDEX] + "]" + CHECK_THE_API);
				}
				// The level must exactly match an enum constant name, so the comparison is
				// case-sensitive.
				for(ClientRequestContext.ConfigurationLevel cf : ClientRequestContext.ConfigurationLevel.values() )
					if( cf.name().equals(uriPartsBeforeServices[LEVEL_VALUE_INDEX]) ) {
						configurationRequest.setConfigurationLevel(cf);
						break;
					}
				// This works only if the context had no level before the loop; a null level
				// afterwards means no name matched.
				if( configurationRequest.getConfigurationLevel() == null ) {
					throw new IllegalStateException(ERROR_MSG_INCORRECT_LEVEL + " Request path [" + requestUri
							+ "]; Level key: [" + uriPartsBeforeServices[LEVEL_KEY_INDEX] + "]; Configuration level: ["
							+ uriPartsBeforeServices[LEVEL_VALUE_INDEX] + "]" + CHECK_THE_API);
				}
			}
		}

		String fromServicesUri = requestUri.substring(rawServicesIndex);

		int serviceIdStart = SERVICES.length();
		// For "/services/config/a/b", serviceIdStart is 10, serviceIdEnd is 16, serviceId is
		// "config" and the path is "/a/b".
		int serviceIdEnd = fromServicesUri.indexOf(SLASH, serviceIdStart);
		String serviceId = null;
		String configurationPath = SLASH;
		// With no slash after the service id, as in "/services/config", the service id stays null
		// and the path defaults to "/".
		if (serviceIdEnd > 0) {
			serviceId = fromServicesUri.substring(serviceIdStart, serviceIdEnd);
			configurationPath = fromServicesUri.substring(serviceIdEnd);
		}
		configurationRequest.setServiceId(serviceId);
		configurationRequest.setConfigurationPath(configurationPath);

		return configurationRequest;
	}

	/**
	 * Returns the first implementation that ServiceLoader finds; if none is registered, it falls
	 * back to ClientRequestContextImpl.
	 */
	private static ClientRequestContext selectClientRequestContextImpl() {
		ServiceLoader<ClientRequestContext> impls = ServiceLoader
				.load(ClientRequestContext.class);
		for (ClientRequestContext loadedImpl : impls) {
			if (loadedImpl != null) {
				return loadedImpl;
			}
		}
		return new ClientRequestContextImpl();
	}

}
