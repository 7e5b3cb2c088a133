package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non thread safe class. Reads chunks from the ZIP file named by
 * {@link ZipChunkReader#CONTENT_FILE_NAME}. Each chunk is stored in an entry
 * named by the hex value of its offset (chunk number times chunk size) into the
 * unpacked content, so the first chunk is stored in the entry "0".
 */
public class ZipChunkReader extends ZipChunkHandler implements ChunkDataReader {
	/**
	 * Entries are looked up by the hex offset name written by ZipChunkWriter.
	 */
	static Logger LOG = LoggerFactory.getLogger(ZipChunkReader.class);

	private ZipFile zif;

	private InputStream currentEntryIS = null;

	public ZipChunkReader(String zipFilePath, int chunkSize) throws IOException {
		super(zipFilePath, chunkSize);
		// Fails with an IOException if the content file is missing or not a valid ZIP file.
		this.zif = new ZipFile(this.contentPath);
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
		long chunkOffset = chunkNo;
		// Multiplied as long so chunk numbers times chunk size beyond the int range do not
		// overflow; chunk 2 with size 4096 is entry "2000".
		chunkOffset *= this.chunkSize;
		String chunkName = Long.toHexString(chunkOffset);
		ZipEntry entry = this.zif.getEntry(chunkName);
		// A missing entry yields null instead of an exception.
		if (entry != null) {
			InputStream encryptedIS = zif.getInputStream(entry);
			chunk = new Chunk(encryptedIS, chunkNo);
		}
		return chunk;
	}

	public String toString() {
		return "ZipChunkReader(" + contentPath + ")";
	}

	/**
	 * Logs all entries of the content zip file below the given path at debug level.
	 */
	@SuppressWarnings("unused")
	public void logEntries(String path) {
		try {
			// Uses the given directory, not the one this reader was opened on.
			ZipFile zipFile = new ZipFile(getPathNameContent(path));
			Enumeration<? extends ZipEntry> enu = zipFile.entries();
			while (enu.hasMoreElements()) {
				ZipEntry entry = enu.nextElement();
				LOG.debug("Read ZIP entry " + entry.getName() + ", crc: " + entry.getCrc() + ", size: " + entry.getSize()
						+ ", compressed size: " + entry.getCompressedSize());
			}
		} catch (IOException e) {
			LOG.debug("Failed to read file " + getPathNameContent(path));
		}
	}

}
