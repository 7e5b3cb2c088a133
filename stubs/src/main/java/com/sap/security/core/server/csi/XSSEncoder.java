// Stand-in for the platform's XSS output encoder: HTML-escapes markup characters.
package com.sap.security.core.server.csi;

import java.io.IOException;
import java.io.Writer;

public class XSSEncoder implements IXSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static IXSSEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public CharSequence encodeHTML(CharSequence unsafe) {
        StringBuilder sb = new StringBuilder(unsafe.length() + 16);
        for (int i = 0; i < unsafe.length(); i++) {
            char c = unsafe.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb;
    }

    @Override
    public void writeEncodedHTML(Writer out, CharSequence unsafe) throws IOException {
        out.append(encodeHTML(unsafe));
    }
}
