/*
 * Presents a numbered series of files in one folder as a single byte stream, read in the order
 * name-1.extension, name-2.extension and so on. The series stops at the first number that has no
 * file. The first call to read, skip or available opens file 1. Each read that reaches the end of
 * a file closes it and moves on to the next file, and read returns -1 once no further file exists.
 */
package com.sap.ecm.gateway.commons.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JoinInputStream extends InputStream {
	private final File folder;
	private final String name;
	private final String extension;
	/**
	 * Number of the file currently open, starting at 1. It is 0 before the first file is opened.
	 */
	private int fileCounter;
	private InputStream currentFileStream;
	
	public JoinInputStream(File folder, String name, String extension) {
		this.folder = folder;
		this.name = name;
		this.extension = extension;
		this.fileCounter = 0;
		this.currentFileStream = null;
	}
	
	@Override
	public int available() throws IOException {
		if (currentFileStream == null) {
			openFirstFile();
		}

		return currentFileStream.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void mark(int readlimit) {
		// mark is not supported
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("Reset not supported!");
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (currentFileStream == null) {
			openFirstFile();
		}
		
		int result = currentFileStream.read(b, off, len);
		
		// When a file is exhausted, reading continues with the following files, so an empty file in
		// the middle does not end the stream early.
		while (result == -1 && openNextFile()) {
			result = currentFileStream.read(b, off, len);
		}
		
		return result;
	}

	@Override
	public int read() throws IOException {
		if (currentFileStream == null) {
			openFirstFile();
		}
		
		int result = currentFileStream.read();
		
		while (result == -1 && openNextFile()) {
			result = currentFileStream.read();
		}
		
		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		if (currentFileStream == null) {
			openFirstFile();
		}
		
		// Skips only within the current file and does not move on to the next one.
		return currentFileStream.skip(n);
	}

	@Override
	public void close() throws IOException {
		closeCurrentFile();
	}
	
	private void closeCurrentFile() throws IOException {
		if (currentFileStream != null) {
			currentFileStream.close();
		}
	}
	
	/**
	 * Throws IOException when name-1.extension does not exist, so an empty series fails on first
	 * access.
	 */
	private void openFirstFile() throws IOException {
		fileCounter = 0;
		if (! openNextFile()) {
			throw new IOException("No files found!");
		}
	}
	
	/**
	 * Increments the counter before building the file name, so the first call looks for
	 * name-1.extension. A missing file or a directory with that name ends the series.
	 */
	private boolean openNextFile() throws IOException {
		closeCurrentFile();

		fileCounter++;
		
		File file = new File(folder, name + "-" + fileCounter + "." + extension);
		
		if (! file.isFile()) {
			return false;
		}
		
		currentFileStream = new BufferedInputStream(new FileInputStream(file));
		
		return true;
	}
	
}
