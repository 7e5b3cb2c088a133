package com.sap.ecm.gateway.filecontent.chunkedstream;

import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.filecontent.store.StoreInputStream;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.log4j.Logger;

/**
 * Reads a byte range of content stored as fixed-size chunks, each optionally encrypted and
 * compressed on its own. Positions count unencrypted, uncompressed bytes.
 */
public class ChunkedInputStream extends StoreInputStream {
    
    static Logger LOG = Logger.getLogger(ChunkedInputStream.class);
    
    private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

	
	// current read position within the whole content
	private long offset;
	
	/**
	 * the data provider delivering the chunks
	 */
	private ChunkDataReader provider;
	

	// index of last byte not to read, exclusive. i.e. if length = len,
	// then limit = offset + len
	private long limit;
	
	//start offset of the chunk, inclusive
	private long chunkOffset = 0;
	
	// the input stream over the current chunk
	private InputStream currentEntryIS = null;
	
	/**
	 * number of unencrypted, uncompressed content bytes held by each chunk
	 */
	private int unencryptedChunkSize;
	
	
	/**
	 * Cipher used to decrypt an encrypted file. If null, encrypt has not been defined.
	 */
	private Cipher decipher;
	
	
	/**
	 * indicates whether compression was used
	 */
	private boolean compression;
	
	//path of the content stream, used in log messages
    private String path = null;
	
	public ChunkedInputStream(String path, ChunkDataReader dataProvider,long offset, long len, int unencryptedChunkSize, long contentlength, Cipher decipher, boolean isCompressed) throws IOException 
	{
		
		// determine the limit
        this.path = path;
		this.provider = dataProvider;
		this.decipher = decipher;
		// example , file size 100 bytes, offset 50, read len 20, then limit = 70,
		// which is index of the byte not to be read
		long uncompressedSize = contentlength;
		// A len of zero or less means read to the end; the limit is then clamped to the content
		// length.
		this.limit = len > 0 ? offset + len : uncompressedSize;
		if (this.limit > uncompressedSize) {
			this.limit = uncompressedSize;
		}
		
		//initialize the position
		this.chunkOffset = 0;
		this.offset = offset;
		this.unencryptedChunkSize = unencryptedChunkSize;
		this.compression = isCompressed;
		
		// open the chunk containing the start offset
		loadChunk(offset, true);

		// skip bytes if needed
		if (this.currentEntryIS != null) {
			skipBytesInChunk(offset - this.chunkOffset);
		}
	}

	@Override
    public int available() throws IOException 
	{
	    try
	    {
    		// return MIN(chunk size - bytes read in chunk, available overall)
    		long avail = this.unencryptedChunkSize - (this.offset - this.chunkOffset);
    
    		// Caps at bytes left in the requested range. Example: chunk size 100, offset 150,
    		// chunkOffset 100, limit 170 gives min(50, 20) = 20.
    		if (avail > this.limit - this.offset) {
    			avail = this.limit - this.offset;
    		}
    
    		// number of bytes available cannot be bigger than int.MAX
    		if (avail > Integer.MAX_VALUE) {
    			avail = Integer.MAX_VALUE;
    		}
    		return (int) avail;
	    }
	    catch (RuntimeException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.available() on path: " + this.path, e,null, null);
            throw e;
        }
	}

	
	@Override
    public void close() throws IOException {
	    try
	    {
    		super.close();
    		
    		if (currentEntryIS != null) {
    			currentEntryIS.close();
    		}
    		if (provider != null) {
    		    provider.close();
    		}
	    }
	    catch (RuntimeException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.close() on path: " + this.path, e,null, null);
            throw e;
        }
        catch (IOException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.close() on path: " + this.path, e,null, null);
            throw e;
        }
	}

	
	@Override
	public int read(byte b[], int off, int len) throws IOException 
	{
	    try
	    {
            int bytesToRead = 0;
            int bytesRead = 0;
    		try
    		{
        		// Ends the stream once the range is used up, even if the chunk still holds bytes.
        		if (availableTotal() == 0) {
        			return -1;
        		}
        		// A null stream means a requested chunk did not exist, or the end of content was
        		// reached.
        		if (this.currentEntryIS == null) {
        			return -1;
        		}
        		if (len > 0) {
        			// Never reads past the current chunk boundary or the range limit, so a single
        			// call returns bytes from one chunk only.
        			bytesToRead = Math.min(len, available());
        			try
                    {
                        if (profilingManager.isProfilingEnabled())
                        {
                            profilingManager.enter("%1$s Reading from disk, bytes: %2$d", this.getClass().getName(), bytesToRead);
                        }
            			bytesRead = this.currentEntryIS.read(b, off, bytesToRead);
                    }
                    finally
                    {
                        if (profilingManager.isProfilingEnabled())
                        {
                            profilingManager.exit();
                        }
                    }
        			if (bytesRead > 0) {
        				this.offset += bytesRead;
        			}
        			
        			// if that is the end of the chunk, switch to next chunk
        			if (this.offset % this.unencryptedChunkSize == 0) {
        				switchToNextChunk();
        			}
        		}
    		}
    		catch (IOException e)
    		{
    			throw new IOException("Error while reading from content store in path " + provider + ", chunk no: " + getChunkNo() + ", offset " + offset, e);
    		}
    
    		return bytesRead;
	    }
        catch (RuntimeException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.read(byte[] b, int off, int len) on path: " + this.path, e,null, null);
            throw e;
        }
	    catch (IOException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.read(byte[] b, int off, int len) on path: " + this.path, e,null, null);
            throw e;
        }
	}

	@Override
    public int read(byte b[]) throws IOException 
	{
		return read(b, 0, b.length);
	}
	
	@Override
	public int read() throws IOException 
	{
	    try
	    {
    		byte[] buf = new byte[1];
    		int len = read(buf);
    		if (len <= 0) {
    			return -1;
    		}
    
    		return buf[0] & 0xFF;
	    }
        catch (RuntimeException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.read() on path: " + this.path, e,null, null);
            throw e;
        }
        catch (IOException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.read() on path: " + this.path, e,null, null);
            throw e;
        }
	}

	
	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
    public long skip(long n) 
	{
	    try
	    {
    		// Skips are clamped to the limit, so the returned count may be smaller than n.
    		long nskip = this.offset + n;
    		if (nskip > this.limit) {
    			nskip = this.limit;
    		}
    
    		// n is the amount of skipped bytes
    		n = nskip - this.offset;
    		try
    		{
    			adjustOffset(nskip);
    		} 
    		catch (IOException e) 
    		{
    		    LOG.error("failed to find zip entry for offset " + this.offset + " with file size " + this.limit);
    			// On a seek failure the stream reports zero bytes skipped instead of throwing.
    			n = 0;
    		}
    		return n;
	    }
        catch (RuntimeException e)
        {
            AbstractTracer.logError(LOG,"ChunkedInputStream.skip() on path: " + this.path, e,null, null);
            throw e;
        }		
	}

	private void adjustOffset(long newOffset) throws IOException 
	{
        // Without force, this stays in the current chunk when the target lies inside it. Otherwise
        // it reopens the target chunk and resets offset to that chunk's start, so the skip below
        // is relative to it.
        loadChunk(newOffset, false);
		if (this.currentEntryIS == null) {
			this.offset = newOffset;
			return;
		}
		skipBytesInChunk(newOffset-this.offset);
	}


	/**
	 * read the first chunk and init the input streams
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
    private void readFirstEntry() throws IOException 
	{
		Chunk chunk = provider.getChunk(0);
		if (  chunk == null ) {
			currentEntryIS = null;
		  	this.chunkOffset = 0;
		}
		else {
			getCurrentInputStream(chunk);
			this.chunkOffset = 0;
		}
		
	}
	
	/**
	 * return total available bytes, which is limit minus offset.
	 * @return
	 */
	private long availableTotal() 
	{
		return this.limit - this.offset;
	}
	
	/**
	 * first, check if there is a need to load the chunk.
	 * 
	 * 
	 * @param newOffset the new absolute position within the content
	 * @param force if forced, the chunk will be reloaded and skipBytes called. 
	 *              This function is the entry point for opening the first chunk as well as switching chunks
	 * @throws IOException
	 */
	private void loadChunk(long newOffset, boolean force) throws IOException 
	{
		// if the given offset is larger than the chunk offset plus the unencrypted chunk size,
	    // we need to load a new chunk.
		if (this.chunkOffset + this.unencryptedChunkSize > newOffset && !force) {
			return;
		}
        
		// Example: chunk size 100 and offset 250 give chunk 2, starting at 200.
		int chunkNo = (int) (newOffset/this.unencryptedChunkSize);
		
		// switch chunk
		switchToChunk(chunkNo);
	}
	
	/**
	 * helper to open next chunk. In case that there are no more chunks,
	 * eofReached is called
	 * @throws IOException 
	 * 
	 */
	private void switchToNextChunk() throws IOException
	{
		long chunkOffset = this.chunkOffset + this.unencryptedChunkSize;
		
		// switch only if we did not read all chunks 
		if (chunkOffset < this.limit) { 
			
			int chunkNo = (int) (chunkOffset/this.unencryptedChunkSize);
			switchToChunk(chunkNo);
		}
		else {
			eofReached();
		}
	}

	
	private void switchToChunk(int chunkNo) throws IOException 
	{
    	if (this.currentEntryIS != null) {
    		this.currentEntryIS.close();
    		currentEntryIS = null;
    		// Each chunk was encrypted separately, so the cipher is finalized here to start fresh
    		// for the next chunk.
    		resetCipher();
    	}
    
    	//open the chunk
    	Chunk chunk = provider.getChunk(chunkNo);
    	if (chunk == null) {
    		eofReached();
    	}
    	else {
        	
    		getCurrentInputStream(chunk);
    		// chunk offset is start of the chunk, multiply chunk number by chunk size
     		this.chunkOffset = (long) chunkNo*this.unencryptedChunkSize;
     		this.offset = this.chunkOffset;
    	}
    }
    
    /**
     * Decryption wraps the raw stream, and inflation wraps that, the reverse of the order
     * ChunkedOutputStream writes in.
     */
    private void getCurrentInputStream(Chunk chunk) {
        
        InputStream eis;
        if (this.decipher != null)
        {
            eis = new CipherInputStream(chunk.getInputStream(), this.decipher); 
        }
        else
        {
            eis = chunk.getInputStream();
        }
        if (this.compression)
        {
            currentEntryIS = new InflaterInputStream(eis);
        }
        else
        {
            currentEntryIS = eis;
        } 
    }

    private void eofReached() throws IOException 
	{
		if (this.currentEntryIS != null) {
			this.currentEntryIS.close();
			resetCipher();
		}
		this.currentEntryIS = null;
		this.chunkOffset = 0;
	}
	
	/**
	 * Skip chunk is  called after seeking to a new position.
	 * The position after skipping becomes
	 * the offset if skipped ok. chunk init must have been called before
	 * @param toSkip number of bytes to skip within the current chunk
	 * @throws IOException 
	 */
	private void skipBytesInChunk(long toSkip) throws IOException 
	{
		long newOffset = this.offset+toSkip;
		// Skipping goes through the decrypting and inflating stream, so it counts uncompressed
		// bytes.
		while (toSkip > 0) {
			long skipped = this.currentEntryIS.skip(toSkip);
			if ( skipped <= 0) {
			    // skip made no progress, fall back to reading the bytes
			    skipBytesByReading(toSkip);
				toSkip = 0;
			}
			else {
				toSkip -= skipped;
			}
		}
		// The offset is set to the target even though the loop modifies toSkip.
		this.offset = newOffset;
	}

    /**
     * Method used for repositioning cipher instance when switching chunk input streams.
     * @throws IOException
     */
    private void resetCipher() throws IOException 
    {
        try 
        {
            if (this.decipher != null)
            {
                this.decipher.doFinal();
            }
        }
        catch (GeneralSecurityException e) 
        {

            LOG.error("Error when resetting cipher in switch chunk,cipher may be unstable exception: ", e);
            e.printStackTrace();
            throw new IOException("Error in reseting cipher when switching streams, ", e);
        }
    }

	private void skipBytesByReading(long toSkip) throws IOException 
	{
		final int MAX_CHUNK = 256*1024;
		int read = 1;
		
		byte[] buffer = new byte[MAX_CHUNK];
		
		
		// Uses a 256 KB buffer. The loop throws when data ends before the target is reached.
		for (long skipped = 0; skipped < toSkip; skipped += read) {
			int readLen = (int)Math.min(buffer.length, toSkip-skipped);
			read = this.currentEntryIS.read(buffer, 0, readLen);
			if (read <=0) {
				throw new IOException("Failed to skip in current chunk. Offset in chunk: "+toSkip);
			
			}
		}
	}
	
	private long getChunkNo()
	{
	    return this.chunkOffset/this.unencryptedChunkSize;
	}

    @Override
    public boolean isCompressible()
    {
        return compression;
    }

}
