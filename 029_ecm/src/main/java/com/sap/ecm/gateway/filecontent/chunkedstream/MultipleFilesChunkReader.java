package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MultipleFilesChunkReader extends MultipleFilesChunkHandler implements ChunkDataReader {

	public MultipleFilesChunkReader(String docFolderPath, int chunkSize) {
		super(docFolderPath, chunkSize);
	}

	@Override
	public void close() throws IOException {
		//nothing to release here, the chunk streams are closed by their users
		
	}

	@Override
	public Chunk getChunk(int chunkNo) throws IOException {
		
		String filePath = super.getPathForChunk(chunkNo);
		// A missing chunk file returns null, so
		// ChunkedInputStream sees the end of content, not an error.
		if (!new File(filePath).exists()) {
			return null;
		}
		FileInputStream fis =  new FileInputStream(filePath);
				
		Chunk chunk = new Chunk(fis, chunkNo);
		return chunk;
	}

	@Override
	public String toString() {
		return "MultipleFilesChunkReader for path: " + this.docFolderPath + "chunk size: " + this.chunkSize;
	}

	
}
