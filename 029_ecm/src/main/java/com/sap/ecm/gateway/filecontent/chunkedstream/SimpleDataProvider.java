package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Implementation for {@link ChunkDataReader} and {@link ChunkDataWriter} which reads a region of a file
 * through a memory mapped buffer as a single chunk. No output stream is provided.
 */
public class SimpleDataProvider implements ChunkDataReader, ChunkDataWriter {
	/**
	 * Reads a file region through a memory-mapped buffer and serves it as chunk 0; any later chunk
	 * number yields null.
	 */
	private String fileName;

	long offset;
	long length;

	
	private static class MappedByteBufferBackedStream extends InputStream {
	    ByteBuffer buf;

	    public MappedByteBufferBackedStream(MappedByteBuffer buf) {
	        this.buf = buf;
	    }

	    public void close() throws IOException {
	    	super.close();
	    }
	    
	    public synchronized int read() throws IOException {
	        if (!buf.hasRemaining()) {
	            return -1;
	        }
	        return buf.get() & 0xFF;
	    }

	    public synchronized int read(byte[] bytes, int off, int len) throws IOException {
	        // Returns -1 at the end of the region; otherwise returns at most the remaining bytes.
	        if (!buf.hasRemaining()) {
	            return -1;
	        }
	        len = Math.min(len, buf.remaining());
	        buf.get(bytes, off, len);
	        return len;
	    }
	}
	MappedByteBufferBackedStream mappedIS;

	FileChannel channel = null;
	FileInputStream fis;
	
	boolean chunkConsumed=false;

	public SimpleDataProvider(String fileName,long offset,long len) throws IOException {
		this.fileName=fileName;
		File f = new File(fileName);
		if( ! f.canRead()) {
			throw new IOException("Cannot read file " + fileName);
		}
		
		long totalSize = f.length();
		// An offset equal to the file size is allowed and leads to an empty region.
		if( offset > totalSize) {
			throw new IOException("Cannont get input stream on " + fileName + " with offset " + offset + ". Offset is bigger than file size.");
		}
		// A length of zero or less means the rest of the file after the offset; for a 100-byte
		// file with offset 40 that is 60 bytes.
		if(len <= 0) {
			len = totalSize -offset;
		} else if( len > totalSize-offset ) {
			throw new IOException("Cannont get input stream on " + fileName + " with len " + len + ". Length after offset " + offset + " is bigger than file size.");
		}
		
		this.length=len;
		this.offset=offset;
		this.fileName=fileName;
		this.fis=new FileInputStream(fileName);

		this.channel = this.fis.getChannel();
		// The mapping stays valid after the channel is closed, until the buffer is garbage
		// collected.
		MappedByteBuffer mappedBuffer = this.channel.map(FileChannel.MapMode.READ_ONLY, offset, len );

		this.mappedIS = new MappedByteBufferBackedStream(mappedBuffer);
	}

	@Override
	public void close() throws IOException {
		if(channel != null) {
			channel.close();
		}
		if(this.fis != null) {
			this.fis.close();
		}
	};

	@Override
	public Chunk getChunk( int chunkNo) throws IOException {
		// Chunk 0 always returns the same stream, so a second call continues where the first reading
		// stopped. There are no further chunks.
		if (chunkNo > 0) {
			return null;
		}
		Chunk chunk = new Chunk(mappedIS,0);
		return chunk;
	}

	@Override
	public OutputStream getChunkOutputStream(int chunkNo) throws IOException {
		// Always null: this provider cannot write chunks.
		return null;
	}


}
