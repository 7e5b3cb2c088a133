/*
 * Hands out chunks by number for reading; ChunkedInputStream treats null as end of content.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

public interface ChunkDataReader {

    public void close() throws IOException;
    public Chunk getChunk(int chunkNo) throws IOException;

}
