package com.sap.ecm.gateway.dr;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;

/**
 * Request stream of a disaster recovery replication: renews the task block while the content is
 * written, so that sending a large content does not let the block time out. A lost block ends the
 * request.
 */
public class DisasterRecoveryOutputStream extends FilterOutputStream {

	private final TaskBlock block;
	private final EcmContext context;

	public DisasterRecoveryOutputStream(BufferedOutputStream out, TaskBlock block, EcmContext context) {
		super(out);
		this.block = block;
		this.context = context;
	}

	@Override
	public void write(int b) throws IOException {
		// The block is renewed before each write, so a lost block stops the request before the
		// byte reaches the buffer.
		reblock();
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		reblock();
		out.write(b, off, len);
	}

	private void reblock() throws IOException {
		try {
			MongoDbTaskBlockingManager.reblock(block, context);
		} catch (MongoDbTaskBlockingManager.NoSuchBlockException | MongoDbTaskBlockingManager.AlreadyBlockedException e) {
			// write may throw only IOException, so the block exceptions are wrapped and kept as
			// the cause.
			throw new IOException(e.getMessage(), e);
		}
	}
}
