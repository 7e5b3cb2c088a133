// Stand-in for the audit log client's message text helpers (name=value pairs, comma separated).
package com.sap.core.service.auditlog.impl;

public final class Utils {

    private Utils() {
    }

    /** Escapes the separators of the message text. */
    public static String encodeString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace(",", "\\,").replace("=", "\\=");
    }

    /** Appends name=value (after a comma if addSeparator) unless value is null; tells whether a comma is due next. */
    public static boolean writeMessagePart(StringBuilder builder, boolean addSeparator, Object value, String name) {
        if (value == null) {
            return addSeparator;
        }
        if (addSeparator) {
            builder.append(",");
        }
        builder.append(name).append("=").append(value);
        return true;
    }
}
