/*
 * Writes a byte stream across a numbered series of files, each holding at most size bytes, placed
 * in folder and named name-N.extension with N counting from 1. Both write forms open the first
 * file lazily and roll over through openNextFile when the next bytes would pass the limit, and the
 * array form can spread one call across several files. openNextFile closes the previous stream,
 * records its file in createdFiles and refuses to overwrite an existing file; after such a clash
 * every later open rethrows the same exception. The last file is recorded only by close, so
 * getCreatedFiles is complete only after close.
 */
package com.sap.ecm.gateway.commons.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SplitOutputStream extends OutputStream {

	// Name
	private final File folder;
	private final String name;
	private final String extension;
	
	// max size
	private final long size;
	private int fileCounter;
	
	// current file
	private File currentFile;
	private OutputStream currentFileStream;
	private long currentFileSize;

	/**
	 * Once set, it blocks every later file switch, so the series never continues past a name
	 * clash.
	 */
	private IOException fileExistsException = null;
	
	// internal list of all created files
	private List<File> createdFiles = new ArrayList<File>();

	// constructor
	public SplitOutputStream(final File folder, final String name, final String extension, final long size) {
		super();
		this.folder = folder;
		this.name = name;
		this.extension = extension;
		this.size = size;
		this.currentFileStream = null;
		this.fileCounter = 0;
	}
	
	// delegate the write functions and check if they are ok
	
	@Override
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(final byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		if (currentFileStream == null) {
			openNextFile();
		}
		// Splits a write that overflows the current file. With size 10, 7 bytes already written
		// and len 15, 3 bytes fill the current file, then the loop opens a file for 10 bytes and
		// another for the last 2.
		if (currentFileSize + len  > size){
			int firstPartSize = (int) (size-currentFileSize);
			if (firstPartSize > 0 ){
				currentFileStream.write(b, off, firstPartSize);
				currentFileSize+= firstPartSize;
			}
			int nextOffset = off + firstPartSize;
			int nextPartSize;
			int leftLen = len - firstPartSize;
			while (leftLen > 0){
				openNextFile();
				nextPartSize = (int) Math.min(size, leftLen);
				currentFileStream.write(b, nextOffset, nextPartSize);
				currentFileSize+= nextPartSize;
				nextOffset = nextOffset + nextPartSize;
				leftLen = leftLen - nextPartSize;
			}
		} else {
			currentFileStream.write(b, off, len);
			currentFileSize += len;
		}
	}

	@Override
	public void write(final int b) throws IOException {
		if (currentFileStream == null) {
			openNextFile();
		}
		// A single byte that would take the file past size goes to a fresh file instead.
		if (currentFileSize + 1  > size) {
			openNextFile();
		}
		
		this.currentFileStream.write(b);
		currentFileSize++;
	}

	@Override
	public void flush() throws IOException {
		if (currentFileStream != null) {
			currentFileStream.flush();
		}
	}

	@Override
	public void close() throws IOException {
		closeCurrentFile();
		// add last file to created files
		if (currentFile != null && fileExistsException == null) {
			createdFiles.add(currentFile);
			currentFile = null;
		}
	}

	public long getFileCounter() {
		return fileCounter;
	}

	private void closeCurrentFile() throws IOException {
		// close old file
		if(currentFileStream != null) {
			currentFileStream.flush();
			currentFileStream.close();
		}
		// Reset here so each newly opened file starts counting from zero.
		currentFileSize = 0;
	}

	private void openNextFile() throws IOException {
		if (fileExistsException != null) {
			throw fileExistsException;
		}
		
		// close the current file
		closeCurrentFile();
		
		// increase counter
		fileCounter++;
		
		// add current file to created files
		if (currentFile != null) {
			createdFiles.add(currentFile);
		}

		currentFile = new File(folder, name + "-" + fileCounter + "." + extension);
		if (currentFile.exists()) {
			// remember the failure so that every further write fails as well
			fileExistsException = new IOException("File '" + currentFile.getName() + "' already exists!");
			throw fileExistsException;
		}
		currentFileStream = new BufferedOutputStream(new FileOutputStream(currentFile));
	}

	public List<File> getCreatedFiles() {
		return createdFiles;
	}
}
