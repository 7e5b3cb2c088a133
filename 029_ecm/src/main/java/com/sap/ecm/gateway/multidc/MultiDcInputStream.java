package com.sap.ecm.gateway.multidc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;

/**
 * Content stream of a multi-DC replication: renews the task block while the content is read, so
 * that copying a large content does not let the block time out. A lost block ends the copy.
 */
public class MultiDcInputStream extends FilterInputStream {

	private final TaskBlock block;
	private final EcmContext context;

	public MultiDcInputStream(InputStream in, TaskBlock block, EcmContext context) {
		super(in);
		this.block = block;
		this.context = context;
	}

	@Override
	public int read() throws IOException {
		// The block is renewed before each read, so a lost block stops the copy before more data
		// is read.
		reblock();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		reblock();
		return super.read(b, off, len);
	}

	private void reblock() throws IOException {
		try {
			MongoDbTaskBlockingManager.reblock(block, context);
		} catch (MongoDbTaskBlockingManager.NoSuchBlockException | MongoDbTaskBlockingManager.AlreadyBlockedException e) {
			// read may throw only IOException, so the block exceptions are wrapped and kept as the
			// cause.
			throw new IOException(e.getMessage(), e);
		}
	}
}
