/*
 * Declares HTML encoding of text, either returned as a String or CharSequence or streamed straight
 * into a Writer.
 */
package com.sap.ecm.server.internal;

import java.io.IOException;
import java.io.Writer;

public abstract class AbstractLandscapeEncoder {

	public abstract void writeEncodedHtml(Writer writer, CharSequence input) throws IOException;

	public abstract String encodeHtml(String input);
	public abstract CharSequence encodeHtml(CharSequence input);
}
