/*
 * Reads chunks back from the in-memory map that MemoryChunkWriter fills, looking up the path's
 * chunk list on every call. Each chunk comes back as a new ByteArrayInputStream over a copy of the
 * bytes written so far, so reading neither consumes nor changes the stored data.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryChunkReader implements ChunkDataReader{

	static Logger LOG = LoggerFactory.getLogger(MemoryChunkWriter.class);
	private String path;

	/**
	 * Registering an empty list for a new path makes reads before any write return null instead of
	 * throwing.
	 */
	public MemoryChunkReader(String path) {
		this.path = path;
		Map<String, List<ByteArrayOutputStream>> fileSystem = MemoryChunkWriter
				.getFileSystem();
		if (!fileSystem.containsKey(path)) {
			List<ByteArrayOutputStream> chunks = new ArrayList<ByteArrayOutputStream>();
			fileSystem.put(path, chunks);
		}
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public Chunk getChunk(int chunkNo) throws IOException {
		Map<String, List<ByteArrayOutputStream>> fileSystem = MemoryChunkWriter
				.getFileSystem();

		List<ByteArrayOutputStream> chunks = fileSystem.get(this.path);
		if (chunks == null) {
			throw new IOException("Reading from  unknown path " + this.path);
		} else if (chunkNo >= 0 && chunkNo < chunks.size()) {
			ByteArrayOutputStream bos = chunks.get(chunkNo);
			byte[] chunk = bos.toByteArray();
			InputStream is = new ByteArrayInputStream(chunk);
			Chunk result = new Chunk(is, chunkNo);
			return result;
		} else {
			// An empty list means nothing was written yet, so null is returned without logging; an
			// out-of-range number on a non-empty list is logged, e.g. chunk 3 when 3 chunks exist.
			if (chunks.size() > 0) {
				LOG.error("trying to get an invalid chunk number, index "
						+ chunkNo + ", but size is " + chunks.size());
			}
			return null;
		}
	}

}
