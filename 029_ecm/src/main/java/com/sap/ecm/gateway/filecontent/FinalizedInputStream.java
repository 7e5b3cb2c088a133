/*
 * Carrier for the result of a finished upload, shaped as an InputStream. It holds the content
 * stream id, repository, tenant, start time, a possible exception and the content properties.
 * Every data-related stream method throws a CMIS runtime exception created through Tracer. Only
 * close is a no-op, so callers can close it like any stream while getting its data only through
 * the getters.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.util.ContentProperties;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class FinalizedInputStream extends InputStream {
	private static Logger logger = Logger
	    .getLogger(FinalizedInputStream.class);

	private String repositoryId;
	private String tenant;
	private String contentStreamId;
	private ContentProperties contentProperties;
	/**
	 * The zero default is always overwritten by the constructor.
	 */
	private long startTime = 0;
	private Exception exception;

	/**
	 * Package-private, so instances are created only from within this package.
	 */
	FinalizedInputStream(String contentStreamId, String mimeType,
	    Long length, List<String> hashes, String repositoryId, String tenant,
	    long startTime, Exception exception) {
		this.repositoryId = repositoryId;
		this.tenant = tenant;
		this.contentStreamId = contentStreamId;
		// Mime type, length and hash list are kept only inside this properties object and are read
		// back through getContentProperties.
		contentProperties = new ContentPropertiesImpl(mimeType, length, hashes);
		this.startTime = startTime;
		this.exception = exception;
	}

	@Override
	public int available() throws IOException {
		// Using the stream as data fails here, as it does in every other stream method except
		// close.
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public void close() throws IOException {
		// do nothing
	}

	@Override
	public void mark(int readLimit) {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public boolean markSupported() {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public int read() throws IOException {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public int read(byte[] b) throws IOException {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public void reset() throws IOException {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	@Override
	public long skip(long n) throws IOException {
		throw Tracer.createCmisRuntimeException("Method not supported",
		    null, null, null, logger);
	}

	public String getContentStreamId() {
		return contentStreamId;
	}

	public ContentProperties getContentProperties() {
		return contentProperties;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getTenant() {
		return tenant;
	}

	public long getStartTime() {
		return startTime;
	}

	public Exception getException() {
		return exception;
	}

}
