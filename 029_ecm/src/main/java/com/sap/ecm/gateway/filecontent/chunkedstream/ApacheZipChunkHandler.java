/*
 * Base for the ZIP chunk reader and writer: keeps the directory and chunk size, and places the
 * archive under a fixed file name in that directory.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;

public class ApacheZipChunkHandler {
	protected final static String CONTENT_FILE_NAME = "content.data.zip";

	protected String path;

	protected int chunkSize;

	public ApacheZipChunkHandler(String path, int chunkSize) {
		this.path = path;
		this.chunkSize = chunkSize;
	}

	protected String getPathNameContent() {
		return path + File.separator + CONTENT_FILE_NAME;
	}

}
