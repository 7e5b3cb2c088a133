/*
 * Prints each line read from a stream, and any read error, to a PrintStream that can be set later.
 */
package com.sap.core.sdk.cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

class PipeStreamReader extends AbstractStreamReader {
	private PrintStream outs;

	PipeStreamReader(InputStream is) {
		super(is);
	}

	/**
	 * Synchronized with the handlers; lines that arrive while no stream is set are dropped.
	 */
	synchronized void setOutStream(PrintStream outs) {
		this.outs = outs;
	}

	@Override
	synchronized void handleLine(String line) {
		if(outs != null)
			outs.println(line);
	}

	@Override
	synchronized void handleReadException(IOException ioex) {
		if(outs != null)
			ioex.printStackTrace(outs);
	}
}
