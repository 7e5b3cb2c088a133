/*
 * Writes chunks into the content ZIP archive as one uncompressed entry per chunk. Each entry is
 * named by the hex offset, the same name the reader looks up. getChunkOutputStream opens an entry
 * on the single shared archive stream and returns a wrapper that tracks the byte count and CRC.
 * Because all entries share that stream, each returned stream must be closed before the next one
 * is requested. close completes the archive.
 */
package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheZipChunkWriter extends ApacheZipChunkHandler implements ChunkDataWriter {
	private static Logger LOG = LoggerFactory.getLogger(ApacheZipChunkWriter.class);

	private ZipArchiveOutputStream zos;

	/**
	 * Wraps one archive entry. Every write updates the CRC-32 and the byte count, and close sets
	 * both on the entry before closing it, because a STORED entry's compressed size equals its
	 * size.
	 */
	private static class ZipEntryOutputStream extends OutputStream {
		private int length = 0;
		private CRC32 crc32 = new CRC32();
		private ZipArchiveOutputStream zos;
		private ZipArchiveEntry ze;

		public ZipEntryOutputStream(ZipArchiveOutputStream zos, String entryName) throws IOException {
			this.zos = zos;
			this.ze = new ZipArchiveEntry(entryName);
			this.ze.setMethod(ZipArchiveOutputStream.STORED);
			zos.putArchiveEntry(this.ze);
		}

		@Override
		public void close() throws IOException {
			this.ze.setCrc(crc32.getValue());
			this.ze.setSize(length);
			this.ze.setCompressedSize(length);
			zos.closeArchiveEntry();
		}

		@Override
		public void flush() throws IOException {
			super.flush();
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			// Every write overload ends up here, so the CRC and length always cover exactly the
			// bytes passed to the archive.
			crc32.update(buf, off, len);
			zos.write(buf, off, len);
			this.length = this.length + len;
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(int b) throws IOException {
			// A single byte goes through the array path so that it is counted and checksummed too.
			byte[] buf = new byte[1];
			buf[0] = (byte) b;
			write(buf);
		}
	}

	public ApacheZipChunkWriter(String path, int chunkSize) throws IOException {
		super(path, chunkSize);
		this.chunkSize = chunkSize;
		// Opening the archive here means a bad path fails with an IOException from the
		// constructor.
		this.zos = new ZipArchiveOutputStream(new File(getPathNameContent()));
		this.zos.setLevel(ZipArchiveOutputStream.STORED);
	}

	@Override
	public OutputStream getChunkOutputStream(int chunkNo) throws IOException {
		// Same naming as the reader: chunkNo 2 with chunkSize 4096 gives offset 8192, so the entry
		// is "2000".
		String entryName = Long.toHexString(((long) chunkNo) * this.chunkSize);
		ZipEntryOutputStream os = new ZipEntryOutputStream(this.zos, entryName);
		return os;
	}

	@Override
	public void close() throws IOException {
		// Closing writes the archive's central directory; a reader can find the entries only after
		// this.
		this.zos.close();
	}
}
