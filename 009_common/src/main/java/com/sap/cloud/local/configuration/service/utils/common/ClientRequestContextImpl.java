package com.sap.cloud.local.configuration.service.utils.common;

import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import io.netty.handler.codec.http.FullHttpRequest;

/**
 * Default implementation of context for client REST request. Data is mostly
 * filled from parsing a configuration REST-URI.
 * <p/>
 * Actual context may also be created by other implementations found through the service loader,
 * so it does not work using an inheritance scheme.
 * 
 */
public class ClientRequestContextImpl implements ClientRequestContext {

	private static final String SLASH = "/";

	/** Version for REST-API, see API v1. */
	protected String configurationRestVersion = null;

	/** ID of tenant for which the request was made. */
	protected String tenantId = null;

	/** Id of the service for which the request was made. */
	protected String serviceId = null;

	/**
	 * Configuration path of the request. If it does not end with a slash,
	 * the request is a configuration request; if it ends with a slash, it
	 * refers to an entity.
	 */
	protected String configurationPath = null;

	/**
	 * Stays null unless a level segment is parsed or a setter fills it. The parser relies on that
	 * null to detect an unknown level.
	 */
	protected ClientRequestContext.ConfigurationLevel configurationLevel = null;
	
	protected FullHttpRequest  originalHttpRequest = null;
			
	/**
	 * Used by the parser when no implementation is found through the service loader; every field
	 * starts as null.
	 */
	public ClientRequestContextImpl() {
	}

	/**
	 * @param version
	 *            version for REST-API, see API v1.
	 * @param tenantId
	 *            id of tenant for which the request was made.
	 * @param serviceId
	 *            id of the service for which the request was made.
	 * @param configurationPath
	 *            configuration path (partial or complete)
	 */
	public ClientRequestContextImpl(String version, String tenantId, String serviceId, String configurationPath) {
		this.configurationRestVersion = version;
		this.tenantId = tenantId;
		this.serviceId = serviceId;
		this.configurationPath = configurationPath;
	}

	public String getConfigurationRestVersion() {
		return configurationRestVersion;
	}

	public void setConfigurationRestVersion(String configurationRestVersion) {
		this.configurationRestVersion = configurationRestVersion;
	}

	public String getTenantId() {
		return tenantId;
	}

	@Override
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getServiceId() {
		return serviceId;
	}

	@Override
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getConfigurationPath() {
		return configurationPath;
	}

	@Override
	public void setConfigurationPath(String configurationPath) {
		this.configurationPath = configurationPath;
	}

	/**
	 * @return true if the request is configuration request, i.e. path does not end with slash.
	 */
	public boolean isConfigurationRequest() {
		// Throws NullPointerException when no path has been set, as after the no-argument
		// constructor. The parser always sets at least "/", so "/" alone counts as an entity
		// request.
		return !configurationPath.endsWith(SLASH);
	}

	/**
	 * Has no effect here; the flag is accepted and ignored.
	 */
	public void enableAddingComponentToConfigurationPath(boolean enabled) {
	}

	@Override
	public void setConfigurationLevel(ClientRequestContext.ConfigurationLevel configurationLevel) {
		this.configurationLevel = configurationLevel;
	}
	
	@Override
	public ClientRequestContext.ConfigurationLevel getConfigurationLevel() {
		return configurationLevel;
	}

	/**
	 * Stored as given; this class never reads or releases the request itself.
	 */
	public void setOriginalRequest(FullHttpRequest originalHttpRequest) {
		 this.originalHttpRequest = originalHttpRequest;
		
	}

	public FullHttpRequest getOriginalRequest() {

		return originalHttpRequest;
	}
}
