/*
 * Value holder for content metadata: MIME type, length, hash property values and an optional file
 * name, all set once by a constructor and only read afterwards. The three-argument constructor
 * leaves fileName null.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.util.ContentProperties;

import java.util.List;

public class ContentPropertiesImpl implements ContentProperties {
    
    private String mimeType;
    private Long length;
    private List<String> hashes; 
    private String fileName;
    
    public ContentPropertiesImpl(String mimeType, Long length, List<String> hashes) {
        this.mimeType = mimeType;
        this.length = length;
        this.hashes = hashes;
    }

    public ContentPropertiesImpl(String mimeType, Long length, List<String> hashes, String fileName) {
        this.mimeType = mimeType;
        this.length = length;
        this.hashes = hashes;
        this.fileName = fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long length() {
        // Unboxes the stored Long, so a null length throws NullPointerException here.
        return length;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public List<String> getHashesAsPropValues() {
        return hashes;
    }

}
