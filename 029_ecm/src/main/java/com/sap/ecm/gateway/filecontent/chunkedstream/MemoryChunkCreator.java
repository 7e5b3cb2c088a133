/*
 * Keeps chunks in memory: its writer and reader both attach to the static map held by
 * MemoryChunkWriter under the same path, so chunks the writer fills become readable.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

public class MemoryChunkCreator implements ChunkHandlerCreator {

	private MemoryChunkReader memoryChunkReader;
	private MemoryChunkWriter memoryChunkWriter;

	/**
	 * Both sides register an empty chunk list only if the path is new; an existing list is kept.
	 */
	public MemoryChunkCreator(String path){
		memoryChunkWriter = new MemoryChunkWriter(path);
		memoryChunkReader = new MemoryChunkReader(path);
	}
	
	@Override
	public ChunkDataReader getChunkReader() throws IOException {
		return this.memoryChunkReader;
	}

	@Override
	public ChunkDataWriter getChunkWriter() throws IOException {
		return this.memoryChunkWriter;
	}

}
