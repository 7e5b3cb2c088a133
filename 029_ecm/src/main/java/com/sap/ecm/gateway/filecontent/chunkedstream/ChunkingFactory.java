package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

/**
 * Only the multiple-files and memory types are built here. Every other type returns null.
 */
public class ChunkingFactory {

	
	
	public enum ChunkDataHandlerType {
		SIMPLE_PROVIDER,
		MULTIPLE_FILES_PROVIDER,
		ZIP_PROVIDER,
		MEMORY_PROVIDER,
		APACHE_ZIP_PROVIDER
	}
	
	static public ChunkHandlerCreator getChunkHandler(ChunkDataHandlerType type, String path, int unencryptedChunkSize) throws IOException {
	
		if (type.equals(ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER)) {
		      ChunkHandlerCreator dataProvider = new MultipleFilesChunkCreator(path, unencryptedChunkSize);
		   	  return dataProvider;
		 }
		else if(type.equals(ChunkDataHandlerType.MEMORY_PROVIDER)){
			ChunkHandlerCreator dataProvider = new MemoryChunkCreator(path);
			return dataProvider;
		}
		return null;
	}
}
