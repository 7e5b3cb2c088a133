package com.sap.ecm.gateway.mongo.fulltext;

/**
 * Class for the collection of data about the indexing of a MIME type
 */
public class MimeTypeIndexingInfo {

    // Mime Type
    private String mimeType = null;
    
    // Number of data objects added
    private long counter = 0;

    // Total indexing time
    private long duration = 0;

    // Total size of the data objects
    private long size = 0;

    public MimeTypeIndexingInfo(String mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * One call per indexed object; e.g. add(2048, 30) twice gives counter 2, size 4096, duration
     * 60.
     */
    public void add(long additionalSize, long additionalDuration) {
        counter ++;
        duration += additionalDuration;
        size += additionalSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getCounter() {
        return counter;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }
    
    
    
}
