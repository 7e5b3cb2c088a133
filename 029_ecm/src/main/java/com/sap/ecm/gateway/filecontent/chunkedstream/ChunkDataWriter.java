package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands out one output stream per chunk number. Writers request numbers in increasing order
 * starting at 0, one call per chunk.
 */
public interface ChunkDataWriter {

    public static final class Chunk {
        private OutputStream outputStream;
        private int  chunkNo;

        protected Chunk(OutputStream os, int chunkNo) {
            this.outputStream = os;
            this.chunkNo = chunkNo;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }
    
        /**
         * Widened to long from the int chunk number given at construction.
         */
        public long getChunkNo() {
            return chunkNo;
        }
    }

	public Chunk getChunk(int chunkNo) throws IOException;
	public void close() throws IOException;

}
