/*
 * Classifies a mime type by prefix, substring and exact matches against the text, XML, JSON, PDF,
 * RTF and office document families, ignoring case.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.Locale;

/**
 * Tells which mime types carry text that full-text extraction can index.
 */
public class EcmMimeTypeHelper {

	public static boolean isFullTextIndexable(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		// Lower-casing with a fixed locale makes "Application/PDF" match whatever the JVM's
		// default locale is.
		String m = mimeType.toLowerCase(Locale.ENGLISH);
		// The substring checks are broad: "image/svg+xml" and "application/atom+xml" both count
		// through "xml".
		return m.startsWith("text/") || m.contains("xml") || m.contains("json") || m.equals("application/pdf")
				|| m.equals("application/rtf") || m.equals("application/msword") || m.startsWith("application/vnd.ms-")
				|| m.startsWith("application/vnd.openxmlformats") || m.startsWith("application/vnd.oasis.opendocument");
	}
}
