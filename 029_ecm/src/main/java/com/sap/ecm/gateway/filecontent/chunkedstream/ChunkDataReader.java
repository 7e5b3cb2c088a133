package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the stored chunks of one content item by chunk number, starting at 0. A null chunk is
 * treated by readers as end of content.
 */
public interface ChunkDataReader {

    public static final class Chunk {

        private InputStream is;
        private int chunkNo;

        protected Chunk(InputStream is, int chunkNo) {
            this.is = is;
            this.chunkNo = chunkNo;
        }

        public InputStream getInputStream() {
            return this.is;
        }

        /**
         * Widened to long from the int chunk number given at construction.
         */
        public long getChunkNo() {
            return chunkNo;
        }
    }

    public void close() throws IOException;
    public Chunk getChunk(int chunkNo) throws IOException;

}
