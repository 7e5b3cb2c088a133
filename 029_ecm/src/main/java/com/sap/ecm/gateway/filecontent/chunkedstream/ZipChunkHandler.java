package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;

/**
 * Non thread safe class. The implementation is a chunk implementation built on
 * a ZIP file named by {@link ZipChunkHandler#CONTENT_FILE_NAME} in the given
 * directory. Each chunk is stored in an entry named by the hex value of its
 * offset (chunk number times chunk size) into the unpacked content, so the
 * first chunk is stored in the entry "0".
 */
public class ZipChunkHandler {
	/**
	 * Fixed name of the archive inside the given directory; the writer and reader must agree on
	 * it.
	 */
	protected final static String CONTENT_FILE_NAME = "content.data.zip";

	protected String contentPath;

	protected int chunkSize;

	public ZipChunkHandler(String path, int chunkSize) {
		// Resolved once at construction; later changes to the path have no effect.
		contentPath = getPathNameContent(path);
		this.chunkSize = chunkSize;
	}

	protected String getPathNameContent(String path) {
		return path + File.separator + CONTENT_FILE_NAME;
	}

}
