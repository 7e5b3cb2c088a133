// Stand-in for the platform's XSS output encoder interface.
package com.sap.security.core.server.csi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public interface IXSSEncoder {

    CharSequence encodeHTML(CharSequence unsafe) throws UnsupportedEncodingException;

    void writeEncodedHTML(Writer out, CharSequence unsafe) throws IOException;
}
