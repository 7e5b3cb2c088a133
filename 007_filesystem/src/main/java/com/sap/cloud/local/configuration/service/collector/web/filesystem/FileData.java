package com.sap.cloud.local.configuration.service.collector.web.filesystem;

/**
 * Body of a file answer; Gson writes it as {"content":[bytes]}.
 */
public class FileData {

	private byte[] content;

	public void setContent(byte[] content) {
		this.content = content;
	}
}
