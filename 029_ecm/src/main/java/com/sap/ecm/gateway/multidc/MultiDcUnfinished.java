/*
 * Records one piece of content by zone, content database name and content id, together with the
 * time the record was created. All three strings are required and nothing changes after
 * construction. The package-private constructor takes any creation time, while the public one
 * stamps the current time.
 */
package com.sap.ecm.gateway.multidc;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MultiDcUnfinished {
    
    private String zone;
    private String contentDbName;  // store
    private String contentId;
    
    private long creationTime = 0;


	/**
	 * creationTime is taken as given, in milliseconds since the epoch, with no range check.
	 */
	MultiDcUnfinished(String zone, String contentDbName, String contentId, long creationTime) {
        if ((zone == null) || (contentDbName == null) || (contentId == null)) {
            throw new CmisInvalidArgumentException("At least on parameter is null");
        }
        
        this.zone = zone;
        this.contentDbName = contentDbName;
        this.contentId = contentId;
        this.creationTime = creationTime;
    }

	public MultiDcUnfinished(String zone, String contentDbName, String contentId) {
        this(zone, contentDbName, contentId, System.currentTimeMillis());
    }

    public String getZone() {
        return zone;
    }

    public String getContentDbName() {
        return contentDbName;
    }

    public String getContentId() {
        return contentId;
    }

    public long getCreationTime() {
        return creationTime;
    }
    /**
     * Renders the time in the JVM's default time zone via Date.toString; toString uses the same
     * form.
     */
    public String getReadableCreationTime() {
    	return new Date(creationTime).toString();
    }


    @Override
    public String toString() {
        return String.format("MultiDcUnfinished [zone=%s, contentDbName=%s, contentId=%s, creationTime=%s]",
        		zone, contentDbName, contentId, getReadableCreationTime());
    }

    
}
