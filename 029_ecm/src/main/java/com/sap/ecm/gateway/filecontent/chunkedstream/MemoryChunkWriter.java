/*
 * Stores each chunk as a ByteArrayOutputStream appended to a per-path list in a static map that
 * MemoryChunkReader also reads. Chunk numbers must be requested in increasing order: a number
 * below the list size is rejected as already written.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryChunkWriter implements ChunkDataWriter {
	
	static Logger LOG = LoggerFactory.getLogger(MemoryChunkWriter.class);
	/**
	 * Shared by every writer and reader of every path; nothing in these classes removes entries,
	 * so stored chunks stay in memory.
	 */
	private static Map<String , List<ByteArrayOutputStream>> fileSystem = new HashMap<String, List<ByteArrayOutputStream>>();
	private String path;
	
	public static Map<String , List<ByteArrayOutputStream>> getFileSystem(){
		return fileSystem;
	}

	public MemoryChunkWriter(String path){
		this.path = path;
		if(!fileSystem.containsKey(path)){
			List<ByteArrayOutputStream> chunks = new ArrayList<ByteArrayOutputStream>();
			fileSystem.put(path, chunks);
		}
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public Chunk getChunk(int chunkNo) throws IOException {
		List<ByteArrayOutputStream> byteContainers = fileSystem.get(this.path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(byteContainers == null){
			throw new IOException("Writing to unknown path " + this.path);
		}else if(chunkNo < byteContainers.size()){
			throw new IOException("Writing illegal chunk " + chunkNo + " chunk already exists, size is " + byteContainers.size());
		}
		final Chunk chunk = new Chunk(bos, chunkNo);
		// The stream is stored before any bytes arrive, so a reader sees only what has been
		// written to it so far.
		byteContainers.add(bos);
		return chunk;
	}

}
