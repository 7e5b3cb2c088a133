package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.apache.log4j.Logger;

/**
 * Splits written bytes into chunks holding chunkSize uncompressed bytes each. Each chunk is
 * compressed and then encrypted independently, so it can be read alone.
 */
public class ChunkedOutputStream extends OutputStream {

    static Logger LOG = Logger.getLogger(ChunkedOutputStream.class);

	private OutputStream currentStream;
	
	// chunk no, which is simply an increasing number starting at 0
	private int chunkNo;
	
	//output provider
	private ChunkDataWriter dataProvider;
	
	// the chunk size 
	private int chunkSize;
	
	/**
	 * Cipher used to encrypt the file.  If null, encrypt has not been defined.
	 */
	private Cipher encipher;

	
	/**
	 * indicates whether compression is active
	 */
	private boolean compression;
	
	// number of bytes written to the current chunk
	private int offsetInCurrentChunk;
	
    public ChunkedOutputStream(ChunkDataWriter dataProvider, int unencryptedChunkSize, Cipher encipher, boolean toCompress) throws IOException {
    	this.dataProvider = dataProvider;
    	this.encipher = encipher;
    	this.chunkSize = unencryptedChunkSize;
    	this.compression = toCompress;
    	    	
    	this.offsetInCurrentChunk = 0;
    	this.chunkNo = 0;
    	// Opens chunk 0 right away, so even empty content creates one chunk.
    	switchChunk();
    	
    }

	@Override
    public void close() throws IOException {
		if (this.currentStream != null) {
			this.currentStream.close();
			this.currentStream = null;
		}
	}
	
	@Override
    public void flush() throws IOException {
		this.currentStream.flush();
	}

	@Override
    public void write(byte b[], int off, int len) throws IOException {
		
		int writtenTotal = 0;
		while (writtenTotal < len) {
		  // no space in current chunk 
		  if (this.offsetInCurrentChunk == this.chunkSize) {
		      switchToNextChunk();
		  }
		  
		  // write as much as possible to the current chunk
		  int writingFragment = Math.min(len-writtenTotal, this.chunkSize-this.offsetInCurrentChunk);
		  this.currentStream.write(b, off+writtenTotal, writingFragment);
		  
		  writtenTotal += writingFragment;
	      this.offsetInCurrentChunk += writingFragment;
		}
	}
	
	@Override
    public void write(byte b[]) throws IOException  {
		write(b, 0, b.length);
	}
	
	@Override
    public void write(int b) throws IOException {
		byte[] ba = new byte[1]; 
		ba[0] = (byte)b;
   
		write(ba, 0, ba.length);
	}
	
	/**
	 * return the number of written chunks. If the index is 3, then the number of chunks written
	 * is 4
	 * @return
	 */
	public int getChunksWritten() {
	    // Counts the chunk that is currently open, including chunk 0 when nothing has been
	    // written.
	    return this.chunkNo+1;
	}
	
    private void switchToNextChunk() throws IOException
    {
		// reopen the chunk to write at 
		this.chunkNo++;
		
    	switchChunk();
    }
    
    private void switchChunk() throws IOException {
    	//close the current entry
    	if (this.currentStream != null) {
    		this.currentStream.close();
    		this.currentStream = null;
    		// Each chunk is encrypted from a fresh cipher state; ChunkedInputStream resets its
    		// cipher the same way.
    		resetCipher();
    	}
    	
    	// Asked for the output stream, since a handler that also reads serves read chunks from getChunk.
    	Chunk chunk = new Chunk(this.dataProvider.getChunkOutputStream(this.chunkNo), this.chunkNo);
    	getCurrentOutputStream(chunk);
    	this.offsetInCurrentChunk = 0;
    }
    
    private void getCurrentOutputStream(Chunk chunk) 
    {
        OutputStream os = chunk.getOutputStream();
        
        // optimize write performance by using bigger buffers
        os = new BufferedOutputStream(os, 256*1024);
        if (this.encipher != null) {       
            os = new CipherOutputStream(os, this.encipher);
        }
        if (this.compression) {
            os = new DeflaterOutputStream(os);
        }
        this.currentStream = os;
    }
    

    private void resetCipher() throws IOException 
    {
        try {
            if (this.encipher != null)
            {
                this.encipher.doFinal();
            }
        }
        catch (GeneralSecurityException e) 
        {

            LOG.error("Error when resetting cipher in switch chunk,cipher may be unstable exception: ", e);
            e.printStackTrace();
            throw new IOException("Error in reseting cipher when switching streams, ", e);
        }
    }
}
