/*
 * HTML-encodes text through the shared XSSEncoder, writing to a Writer or returning a String or
 * CharSequence. Each method fetches the encoder per call; if encoding raises
 * UnsupportedEncodingException, the error is logged and a fixed error message is written or
 * returned instead of the encoded text.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractLandscapeEncoder;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.security.core.server.csi.IXSSEncoder;
import com.sap.security.core.server.csi.XSSEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * This class converts strings to HTML-encoded ones.
 */
public class LandscapeEncoder extends AbstractLandscapeEncoder {

	final protected static Logger logger = Logger.getLogger(LandscapeEncoder.class);
		
	@Override
	public void writeEncodedHtml(Writer out, CharSequence unsafe) throws IOException {

		IXSSEncoder xss = XSSEncoder.getInstance();
		try {
			xss.writeEncodedHTML(out, unsafe);
		} catch (UnsupportedEncodingException e) {
			AbstractTracer.logError(logger, "Could not encode input", e, null, null);
			// The writer receives the error text in place of the input, so the caller's output
			// continues rather than failing.
			out.append("UnsupportedEncodingException occurred");
		}
	}
	
	@Override
	public String encodeHtml(String unsafe) {
        // A null String is encoded as the text null instead of failing, so encodeHtml((String)
        // null) returns the encoded form of "null".
        if (unsafe == null) {
            unsafe = "null";
        }
		IXSSEncoder xss = XSSEncoder.getInstance();
		try {
			return xss.encodeHTML(unsafe).toString();
		} catch (UnsupportedEncodingException e) {
			AbstractTracer.logError(logger, "Could not encode input", e, null, null);
			return "UnsupportedEncodingException occurred";
		}
	}

	@Override
	public CharSequence encodeHtml(CharSequence unsafe) {
		// Unlike the String overload, null is handed to the encoder unchanged, and the encoder's
		// CharSequence is returned without a toString conversion.
		CharSequence encode = null;
		IXSSEncoder xss = XSSEncoder.getInstance();
		try {
			encode = xss.encodeHTML(unsafe);
		} catch (UnsupportedEncodingException e) {
			AbstractTracer.logError(logger, e.getMessage(), e, null, null);
			encode = "UnsupportedEncodingException occurred";
		}
		return encode;
	}

}
