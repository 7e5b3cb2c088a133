package com.sap.cloud.local.configuration.service.collector.web.security;

/**
 * Body of a JSON configuration answer; Gson writes it as {"content":[bytes]}.
 */
public class ConfigurationData {

	private byte[] content;

	public void setContent(byte[] content) {
		this.content = content;
	}
}
