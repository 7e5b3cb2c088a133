/*
 * Adapts a ThresholdInputStream to the RewindableInputStream type by passing reads, rewind and
 * close straight to the wrapped stream.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;

import org.apache.chemistry.opencmis.server.shared.ThresholdOutputStream.ThresholdInputStream;

/**
 * Rewindable view of content buffered in a ThresholdInputStream (memory or temporary file).
 */
public class RewindableThresholdInputStream extends RewindableInputStream {

	private final ThresholdInputStream thresholdInputStream;

	public RewindableThresholdInputStream(ThresholdInputStream thresholdInputStream) {
		// The superclass gets null for both arguments; the reads, rewind and close used by callers
		// are overridden to go to thresholdInputStream instead.
		super(null, null);
		this.thresholdInputStream = thresholdInputStream;
	}

	@Override
	public void rewind() throws IOException {
		thresholdInputStream.rewind();
	}

	@Override
	public String getMimeType() {
		// Always null, so callers must take the MIME type from elsewhere.
		return null;
	}

	@Override
	public int read() throws IOException {
		return thresholdInputStream.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return thresholdInputStream.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		thresholdInputStream.close();
	}
}
