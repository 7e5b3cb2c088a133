/*
 * Holds size figures for one repository tenant and renders the content and metadata sizes as
 * indented lines nested under a tenant block.
 */
package com.sap.ecm.consolecommands.output;

import org.apache.commons.io.FileUtils;

/**
 * 
 * This class contains the statistics of a particular repository.
 * 
 *
 */
public class Statistics {
	
	String tenantAlias;
	String repositoryId;
	String repositoryName;
    long contentSize;
    long metadataSize;
	
    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("      Content       : ");
		// byteCountToDisplaySize rounds down to whole units, so 1536 bytes shows as 1 KB.
		sb.append(FileUtils.byteCountToDisplaySize(contentSize));
		sb.append("\n");
		sb.append("      Metadata      : ");
		sb.append(FileUtils.byteCountToDisplaySize(metadataSize));
		sb.append("\n");

		return sb.toString();
	}

	public String getTenantAlias() {
		return tenantAlias;
	}
	
}
