package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands out one output stream per chunk number. Writers request numbers in increasing order
 * starting at 0, one call per chunk. An implementation gives either form; each is made from the other.
 */
public interface ChunkDataWriter {

	public default Chunk getChunk(int chunkNo) throws IOException {
		return new Chunk(getChunkOutputStream(chunkNo), chunkNo);
	}

	public default OutputStream getChunkOutputStream(int chunkNo) throws IOException {
		return getChunk(chunkNo).getOutputStream();
	}

	public void close() throws IOException;

}
