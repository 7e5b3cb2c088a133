package com.sap.ecm.gateway.commons.resourcecontrol;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bson.types.ObjectId;

/**
 * Used while the read content test switch is on: registers each read of the account like
 * ResourceControlInputStream does, also for reads without an account, and delays nothing.
 */
public class TestResourceControlInputStream extends FilterInputStream {

	private final String account;
	/**
	 * One id per stream, so enter and release are paired for this stream within the account.
	 */
	private final String id = ObjectId.get().toString();

	public TestResourceControlInputStream(InputStream content, String account) {
		super(content);
		this.account = account;
	}

	@Override
	public int read() throws IOException {
		ResourceControlInputStream.enterRead(account, id);
		int read = super.read();
		// Released at end of stream, as a caller may read to the end and never call close.
		if (read < 0) {
			ResourceControlInputStream.relelaseRead(account, id);
		}
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		ResourceControlInputStream.enterRead(account, id);
		int read = super.read(b, off, len);
		if (read < 0) {
			ResourceControlInputStream.relelaseRead(account, id);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		// Also released here, for a stream closed before its end.
		ResourceControlInputStream.relelaseRead(account, id);
		super.close();
	}
}
