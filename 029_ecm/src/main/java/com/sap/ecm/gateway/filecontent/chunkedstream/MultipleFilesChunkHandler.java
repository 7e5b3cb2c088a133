package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;

public class MultipleFilesChunkHandler {
	
	
	protected String docFolderPath;
	
	protected int chunkSize;
	
	//filename base to be used with IDs appended
	protected static final String CONTENT_FILE_NAME_PREFIX="content.data";
	
	public MultipleFilesChunkHandler(String path, int chunkSize){
		this.docFolderPath = path;
		this.chunkSize = chunkSize;
	}
	
	protected String getPathNameContent(String path){
		return path + File.separator + CONTENT_FILE_NAME_PREFIX;
	}

	protected String getPathForChunk(int chunkNo) {
		
		//get the filename for the current document
		String filePath = docFolderPath + File.separator + CONTENT_FILE_NAME_PREFIX;
		//add number suffix, e.g. 000099
		filePath  = String.format("%s-%06d", filePath, chunkNo);
		
		return filePath; 
	}

	
}
