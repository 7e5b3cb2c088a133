/*
 * Joins numbered parts stored in the repository into one input stream. Part N is found by building
 * the name "name-N.extension" and looking it up in the supplied map of names to object ids. Its
 * content is fetched through the mongo service and wrapped in a buffer. Numbering starts at 1 and
 * stops at the first name the map lacks, so a gap ends the stream. The first part is opened lazily
 * by the first read, available or skip call, and each read moves on to the next part once the
 * current one is exhausted.
 */
package com.sap.ecm.gateway.cmis.services;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

public class JoinInputStreamMongo extends InputStream {

	private final MongoService mongoService;
	private final String repositoryId;
	/**
	 * Maps part names to object ids; it is only queried with names of the form built in
	 * openNextFile.
	 */
	private final HashMap<String, String> nameObjectIdMap;
	private final String name;
	private final String extension;
	
	/**
	 * Number of the part currently open, counting from 1; it stays 0 until the first part is
	 * opened.
	 */
	private int fileCounter;
	private InputStream currentFileStream;
	
	public JoinInputStreamMongo(MongoService mongoService, String repositoryId, HashMap<String, String> nameObjectIdMap, 
			String name, String extension) {
		super();
		this.mongoService = mongoService;
		this.repositoryId = repositoryId;
		this.nameObjectIdMap = nameObjectIdMap;
		this.name = name;
		this.extension = extension;
		fileCounter=0;
		currentFileStream = null;
	}

	@Override
	public int available() throws IOException {
		if (currentFileStream==null)
			openFirstFile();
		return currentFileStream.available();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void mark(int readlimit) {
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
		if (currentFileStream==null)
			openFirstFile();
		// When a part is exhausted, reading continues with the following parts, so a call returns -1
		// only after the last part is exhausted.
		int result = currentFileStream.read(b, off, len);
		while (result==-1 && openNextFile()) {
			result = currentFileStream.read(b, off, len);
		}
		return result;
	}

	@Override
	public int read() throws IOException {
		if (currentFileStream==null)
			openFirstFile();
		int result = currentFileStream.read();
		while (result==-1 && openNextFile()) {
			result = currentFileStream.read();
		}
		return result;
	}

	/**
	 * Skips within the current part only, so it never moves into the next part and can skip fewer
	 * than n bytes.
	 */
	@Override
	public long skip(long n) throws IOException {
		if (currentFileStream==null)
			openFirstFile();
		return currentFileStream.skip(n);
	}

	@Override
	public void close() throws IOException {
		closeCurrentFile();
	}
	
	private void closeCurrentFile() throws IOException {
		if (currentFileStream!=null)
			currentFileStream.close();
	}
	
	/**
	 * Resets the numbering so that openNextFile opens part 1; if there is no part 1 this throws an
	 * IOException.
	 */
	private void openFirstFile() throws IOException {
		fileCounter = 0;
		if (!openNextFile())
			throw new IOException("No files found!");
	}

	private boolean openNextFile() throws IOException {
		closeCurrentFile();
		++fileCounter;
		// With name "report", extension "txt" and counter 2, this builds "report-2.txt".
		String newName = new StringBuilder(String.valueOf(name)).append("-").append(fileCounter).append(".").append(extension).toString();
		String nextId = nameObjectIdMap.get(newName);
		if (nextId==null)
			return false;
		ContentStream contentStream = mongoService.getContentStream(repositoryId, nextId, null, null, null, null);
		currentFileStream = new BufferedInputStream(contentStream.getStream());
		return true;
	}
}
