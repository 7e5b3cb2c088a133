/*
 * Supplies the reader and the writer that chunked streams use for one stored content.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;

public interface ChunkHandlerCreator {

   public ChunkDataReader getChunkReader() throws IOException;
    
   public ChunkDataWriter getChunkWriter() throws IOException;
}
