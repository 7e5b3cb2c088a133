/*
 * Maps a handler type to a ChunkHandlerCreator built over the given path. The chunk size is passed
 * on only to the multiple-files and zip creators; the memory creator ignores it.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

/**
 * The simple provider needs a file region, not a chunk size, so it is not built here and returns null.
 */
public class ChunkingFactory {

	
	
	public enum ChunkDataHandlerType {
		SIMPLE_PROVIDER,
		MULTIPLE_FILES_PROVIDER,
		ZIP_PROVIDER,
		MEMORY_PROVIDER,
		APACHE_ZIP_PROVIDER
	}
	
	/**
	 * Compares with equals on the type, so a null type throws NullPointerException instead of
	 * reaching the null return.
	 */
	static public ChunkHandlerCreator getChunkHandler(ChunkDataHandlerType type, String path, int unencryptedChunkSize) throws IOException {
	
		if (type.equals(ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER)) {
		      ChunkHandlerCreator dataProvider = new MultipleFilesChunkCreator(path, unencryptedChunkSize);
		   	  return dataProvider;
		 }
		else if(type.equals(ChunkDataHandlerType.MEMORY_PROVIDER)){
			ChunkHandlerCreator dataProvider = new MemoryChunkCreator(path);
			return dataProvider;
		}
		else if(type.equals(ChunkDataHandlerType.ZIP_PROVIDER)){
			return new ZipChunkCreator(path, unencryptedChunkSize);
		}
		else if(type.equals(ChunkDataHandlerType.APACHE_ZIP_PROVIDER)){
			return new ApacheZipChunkCreator(path, unencryptedChunkSize);
		}
		// Reached for SIMPLE_PROVIDER, so callers must check for null before asking for a reader
		// or writer.
		return null;
	}
}
