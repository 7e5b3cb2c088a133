/*
 * Builds ZIP chunk readers and writers that share the stored directory and chunk size. Each call
 * makes a new instance, so nothing is cached or shared between calls.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

public class ApacheZipChunkCreator implements ChunkHandlerCreator {
	private String path;

	private int chunkSize;

	public ApacheZipChunkCreator(String path, int chunkSize) {
		this.path = path;
		this.chunkSize = chunkSize;
	}

	@Override
	public ChunkDataReader getChunkReader() throws IOException {
		ApacheZipChunkReader reader = new ApacheZipChunkReader(this.path, this.chunkSize);
		return reader; 
	}

	@Override
	public ChunkDataWriter getChunkWriter() throws IOException {
		ApacheZipChunkWriter writer = new ApacheZipChunkWriter(this.path, this.chunkSize);
		return writer; 
	}
}
