package com.sap.ecm.gateway.filecontent.chunkedstream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non thread safe class. Writes chunks into the ZIP file named by
 * {@link ZipChunkWriter#CONTENT_FILE_NAME}. Each chunk is stored in an entry
 * named by the hex value of its offset (chunk number times chunk size) into the
 * unpacked content, so the first chunk is stored in the entry "0".
 */
public class ZipChunkWriter extends ZipChunkHandler implements ChunkDataWriter {
	/**
	 * Entries use the stored method, so the bytes in the archive equal the chunk bytes.
	 */
	private static Logger LOG = LoggerFactory.getLogger(ZipChunkWriter.class);

	private final static String CONTENT_FILE_NAME = "content.data.zip";

	private FileOutputStream fos;
	private ZipOutputStream zos;

	private int entries = 0;

	private static class ZipEntryOutputStream extends OutputStream {
		private int length = 0;
		private CRC32 crc32 = new CRC32();
		private ZipOutputStream zos;
		ZipEntry ze;

		public ZipEntryOutputStream(ZipOutputStream container, String entryName) throws IOException {
			this.zos = container;
			this.ze = new ZipEntry(entryName);
			// Opening a new entry closes any still-open previous entry in ZipOutputStream.
			zos.putNextEntry(this.ze);
		}

		@Override
		public void close() throws IOException {
			// Size, compressed size and CRC are filled in from the counted data before the entry
			// is closed.
			this.ze.setCrc(crc32.getValue());
			this.ze.setSize(length);
			this.ze.setCompressedSize(length);
			zos.closeEntry();
		}

		@Override
		public void flush() throws IOException {
			super.flush();
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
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
			byte[] buf = new byte[1];
			buf[0] = (byte) b;
			write(buf);
		}
	}

	public ZipChunkWriter(String zipFilePath, int chunkSize) throws IOException {
		super(zipFilePath, chunkSize);
		this.fos = new FileOutputStream(this.contentPath);
		this.zos = new ZipOutputStream(fos);
		// Stored as level only; entries still use the stream's default method.
		this.zos.setLevel(ZipOutputStream.STORED);
	}

	protected String getPathNameContent(String path) {
		return path + File.separator + CONTENT_FILE_NAME;
	}

	@Override
	public OutputStream getChunkOutputStream(int chunkNo) throws IOException {
		String entryName = Long.toHexString(((long) chunkNo) * this.chunkSize);
		ZipEntryOutputStream os = new ZipEntryOutputStream(this.zos, entryName);
		// Counted so close can tell whether any chunk was written.
		this.entries++;
		return os;
	}

	public void close() throws IOException {
		// Writes an empty entry "0" so the archive is never empty and a reader can open it.
		if (this.entries == 0) {
			/* Ensure the archive contains at least one (empty) entry */
			OutputStream os = getChunkOutputStream(0);
			os.close();
		}
		if (this.zos != null) {
			// Closing the ZIP stream finishes the central directory; it must happen before closing
			// the file stream.
			this.zos.close();
			this.zos = null;
		}
		if (this.fos != null) {
			this.fos.close();
			this.fos = null;
		}
	}
}
