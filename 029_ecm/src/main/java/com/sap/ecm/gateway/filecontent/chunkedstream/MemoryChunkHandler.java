/*
 * Keeps chunked file content in memory, keyed by path, in a static map shared by every handler
 * instance. Constructing a handler registers an empty chunk list for its path.
 * getChunkOutputStream appends a fresh buffer per chunk, and getChunk copies a buffer's bytes into
 * a readable Chunk, so handlers for one path see each other's chunks.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryChunkHandler implements ChunkDataReader, ChunkDataWriter {

    static Logger LOG = LoggerFactory.getLogger(MemoryChunkHandler.class);

    // In-memory store of chunks per path, shared by all handler instances
    private static Map<String, List<ByteArrayOutputStream>> fileSystem = new HashMap<String, List<ByteArrayOutputStream>>();
    private String path;

    public MemoryChunkHandler(String path) {
        this.path = path;
        if (!fileSystem.containsKey(path)) {
            List<ByteArrayOutputStream> chunks = new ArrayList<ByteArrayOutputStream>();
            fileSystem.put(path, chunks);
        }
    }

    public OutputStream getChunkOutputStream(int chunkNo) throws IOException {
        List<ByteArrayOutputStream> chunks = fileSystem.get(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (chunks == null) {
            throw new IOException("Writing to unknown path " + this.path);
        }
        // Only numbers below the current count are rejected; the new buffer always goes at the
        // end, so its index equals chunks.size() before the add.
        if (chunkNo < chunks.size()) {
            throw new IOException("Writing illegal chunk " + chunkNo + " chunk already exists, size is " + chunks.size());
        }
        chunks.add(bos);
        return bos;
    }

    public void close() throws IOException {
    }

    public Chunk getChunk(int chunkNo) throws IOException {
        List<ByteArrayOutputStream> chunks = fileSystem.get(path);
        if (chunks == null) {
            throw new IOException("Reading from  unknown path " + path);
        }
        if (chunkNo >= 0 && chunkNo < chunks.size()) {
            // toByteArray copies the bytes written so far, so later writes to that buffer do not
            // appear in this Chunk.
            byte chunk[] = chunks.get(chunkNo).toByteArray();
            InputStream is = new ByteArrayInputStream(chunk);
            return new Chunk(is, chunkNo);
        } else {
            // An empty list returns null silently; with three chunks, asking for 3 logs an error
            // and still returns null.
            if (chunks.size() > 0) {
                LOG.error("trying to get an invalid chunk number, index " + chunkNo + ", but size is " + chunks.size());
            }
            return null;
        }
    }
}
