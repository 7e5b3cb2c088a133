/*
 * Writes one file per chunk in the document folder, naming each through getPathForChunk.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.FileOutputStream;
import java.io.IOException;

public class MultipleFilesChunkWriter extends MultipleFilesChunkHandler implements ChunkDataWriter {

	

	FileOutputStream fos = null;
	int noFiles = 0;
	
	protected MultipleFilesChunkWriter(String path, int chunkSize) {
		super(path, chunkSize);
	}

	@Override
	public void close() throws IOException {
		//nothing to release here, the chunk streams are closed by their users
	}

	@Override
	public Chunk getChunk(int chunkNo) throws IOException {
		String filePath = super.getPathForChunk(chunkNo);

		// FileOutputStream creates or truncates the file, so asking again for an existing chunk
		// number overwrites it; a missing folder makes this throw FileNotFoundException.
		FileOutputStream fileOutputStream = new FileOutputStream(filePath);		
		Chunk chunk = new Chunk(fileOutputStream,chunkNo);
		
		return chunk;
	}

}
