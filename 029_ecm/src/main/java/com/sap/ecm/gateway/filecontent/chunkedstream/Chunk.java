package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One chunk of a content item: the stream to read it ({@link ChunkDataReader}) or to write it
 * ({@link ChunkDataWriter}), and its chunk number.
 */
public final class Chunk {

    /**
     * Only one of the two streams is set, depending on the constructor used. The other stays null.
     */
    private InputStream is;
    private OutputStream outputStream;
    private int chunkNo;

    /**
     * Protected constructors in a final class mean only code in this package can create chunks.
     */
    protected Chunk(InputStream is, int chunkNo) {
        this.is = is;
        this.chunkNo = chunkNo;
    }

    protected Chunk(OutputStream os, int chunkNo) {
        this.outputStream = os;
        this.chunkNo = chunkNo;
    }

    public InputStream getInputStream() {
        return this.is;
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
