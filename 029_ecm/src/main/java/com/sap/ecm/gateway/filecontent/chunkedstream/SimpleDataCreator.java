package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

/**
 * Provides one {@link SimpleDataProvider} on the given file region as both reader and writer.
 *
 */
public class SimpleDataCreator implements ChunkHandlerCreator {
	/**
	 * One provider is shared, so reader and writer share the same mapped stream and closing either
	 * closes both.
	 */
	private SimpleDataProvider sdp;
	
	public SimpleDataCreator(String path, int offset,int len) throws IOException {
		this.sdp = new SimpleDataProvider(path,offset,len);
	}

	@Override
	public ChunkDataReader getChunkReader() throws IOException {
		return this.sdp;
	}

	@Override
	public ChunkDataWriter getChunkWriter() throws IOException {
		return this.sdp;
	}

}
