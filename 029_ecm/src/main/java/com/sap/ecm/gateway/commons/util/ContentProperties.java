/*
 * Read-only view of content: length, MIME type, file name, hash values.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.List;

public interface ContentProperties {
    public long length();

    public String getMimeType();

    public String getFileName();
    
    public List<String> getHashesAsPropValues();
}
