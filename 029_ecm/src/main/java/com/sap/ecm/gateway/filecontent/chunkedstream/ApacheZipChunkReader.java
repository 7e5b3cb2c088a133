/*
 * Reads chunks back from the content ZIP archive, which the constructor opens once. A chunk number
 * becomes the hex string of its byte offset, and that string names the archive entry; the entry's
 * stream is wrapped as a Chunk. A chunk number with no entry yields null. close releases the
 * archive, so chunks can only be served before it.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheZipChunkReader extends ApacheZipChunkHandler implements ChunkDataReader {
	static Logger LOG = LoggerFactory.getLogger(ApacheZipChunkReader.class);

	private ZipFile zif;

	private InputStream currentEntryIS = null;

	public ApacheZipChunkReader(String path, int chunkSize) throws IOException {
		super(path, chunkSize);
		this.zif = new ZipFile(this.getPathNameContent());
	}

	@Override
	public void close() throws IOException {
		if (this.currentEntryIS != null) {
			this.currentEntryIS.close();
			this.currentEntryIS = null;
		}
		if (zif != null) {
			zif.close();
			zif = null;
		}
	}

	@Override
	public Chunk getChunk(int chunkNo) throws IOException {
		Chunk chunk = null;
		// Widening to long before the multiply keeps large offsets from overflowing int. For
		// example, chunkNo 3 with chunkSize 65536 gives 196608, so the entry name is "30000".
		long chunkOffset = chunkNo;
		chunkOffset *= this.chunkSize;
		String chunkName = Long.toHexString(chunkOffset);
		ZipArchiveEntry entry = this.zif.getEntry(chunkName);
		// When no entry exists for this offset, chunk stays null, so the caller gets null rather
		// than an exception.
		if (entry != null) {
			// This stream reads from the open archive, so the archive must stay open until the
			// chunk has been read.
			InputStream encryptedIS = zif.getInputStream(entry);
			chunk = new Chunk(encryptedIS, chunkNo);
		}
		return chunk;
	}

	/**
	 * Logs all entries of the content zip file at debug level.
	 */
	@SuppressWarnings("unused")
	public void logEntries(String path) {
		// Opens a separate handle on the archive only to list its entries; a failure to read it is
		// just logged at debug level.
		try {
			ZipFile zipFile = new ZipFile(getPathNameContent());
			Enumeration<ZipArchiveEntry> enu = zipFile.getEntries();
			while (enu.hasMoreElements()) {
				ZipArchiveEntry entry = enu.nextElement();
				LOG.debug("Read ZIP entry " + entry.getName() + ", crc: " + entry.getCrc() + ", size: " + entry.getSize()
						+ ", compressed size: " + entry.getCompressedSize());
			}
		} catch (IOException e) {
			LOG.debug("Failed to read file " + getPathNameContent());
		}
	}

}
