/*
 * Pairs a writer and a reader that map chunk numbers to numbered files in one folder, both built
 * with the same path and chunk size.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

public class MultipleFilesChunkCreator implements ChunkHandlerCreator {

	private MultipleFilesChunkReader reader;
	private MultipleFilesChunkWriter writer;
	
	/**
	 * Both sides are built at once; nothing here touches the file system.
	 */
	public MultipleFilesChunkCreator(String path, int chunkSize){
		this.writer = new MultipleFilesChunkWriter(path, chunkSize);
		this.reader = new MultipleFilesChunkReader(path, chunkSize);
	}
	@Override
	public ChunkDataReader getChunkReader(){
		return this.reader;
	}

	@Override
	public ChunkDataWriter getChunkWriter() {
		return this.writer;
	}

}
