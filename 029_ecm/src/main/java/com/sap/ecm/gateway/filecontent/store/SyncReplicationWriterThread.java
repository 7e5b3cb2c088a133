/*
 * Writes content to an output stream on its own thread, in lockstep with a producer: each
 * writeLock permit lets one chunk be written, and a readLock permit then tells the producer the
 * chunk may be refilled. A negative chunk length ends the loop and flushes the stream, and
 * wasSuccessful reports whether a write failed.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public class SyncReplicationWriterThread extends Thread {
	public static class FileChunk {
		private byte[] buffer;
		private int pos;
		private int len;
		
		public FileChunk(byte[] buffer, int pos, int len) {
			this.buffer = buffer;
			this.pos = pos;
			this.len = len;
		}

		/**
		 * Lets the producer reuse one chunk, and a negative length marks the end of the content.
		 */
		public void setLength(int len) {
			this.len = len;
		}
	}
	
	private static Logger LOGGER = Logger.getLogger(SyncReplicationWriterThread.class);
	private OutputStream outputStream;
	private FileChunk chunk;
	private Semaphore writeLock;
	private Semaphore readLock;
	private Exception exception;
	
	public SyncReplicationWriterThread(OutputStream outputStream, Semaphore writeLock, Semaphore readLock) {
		this.outputStream = outputStream;
		this.writeLock = writeLock;
		this.readLock = readLock;
		this.exception = null;
	}
	
	/**
	 * Must be set before writeLock is first released, since run reads the chunk as soon as it
	 * acquires a permit.
	 */
	public void setBuffer(FileChunk chunk) {
		this.chunk = chunk;
	}

	@Override
	public void run() {
		int lenTotal = 0;
		try {
			// a negative chunk length signals the end of the content
			for (boolean done = false; !done; ) {
				this.writeLock.acquire();
				if (chunk.len >= 0) {
					lenTotal += chunk.len;
					this.outputStream.write(chunk.buffer, chunk.pos, chunk.len);
				}
				else {
					done = true;
				}
				this.readLock.release();
			}
			this.outputStream.flush();
			Tracer.logInfo(LOGGER, "Synchronous content replication after writing " + lenTotal + " bytes", null, null, false, null);			
		} catch (IOException | InterruptedException ex) {
			this.exception = ex;
			// Releases readLock so a producer waiting to refill the buffer is not left blocked
			// after the failure.
			this.readLock.release();
			Tracer.logError(LOGGER, "Error in synchronous content replication after writing " + lenTotal + " bytes", ex, null, null);			
		}
	}
	
	boolean wasSuccessful() {
		return this.exception == null;
	}
}
