package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

/**
 * Lazily creates a reader and a writer on the same path using the interfaces ChunkDataReader and ChunkDataWriter to read chunk by chunk or write chunk by chunk.
 *
 */
public class ZipChunkCreator implements ChunkHandlerCreator {
	
	/**
	 * Cached after first creation, so repeated calls return the same instance and the file is
	 * opened only once per creator.
	 */
	private ZipChunkReader reader; 
	private ZipChunkWriter writer; 
	private String path;
	private int chunkSize;

	public ZipChunkCreator(String path, int chunkSize) throws IOException {
		this.path = path;
		this.chunkSize  = chunkSize;
	}

	public ChunkDataReader getChunkReader() throws IOException {
		if( reader == null) {
			reader = new ZipChunkReader(this.path, this.chunkSize);
		}
		return reader; 
	}

	/*
	 * @see com.sap.ecm.gateway.filecontent.chunkedstream.ChunkHandlerCreator#getChunkWriter()
	 */
	public ChunkDataWriter getChunkWriter() throws IOException {
		if( writer == null) {
			// Creating the writer truncates the content file, so create it before any reader on
			// the same path is opened.
			writer = new ZipChunkWriter(this.path, this.chunkSize);
		}
		return writer; 
	}
}
