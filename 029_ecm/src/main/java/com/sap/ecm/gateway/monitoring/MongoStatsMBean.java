/*
 * Read-only JMX view of one Mongo connection pool: usage counts, size limits, host and port.
 */
package com.sap.ecm.gateway.monitoring;

public interface MongoStatsMBean {
	
	int getCheckedOutCount();
	
	int getWaitQueueSize();
	
	int getSize();
	
	int getMaxSize();
		
	int getMinSize();
	
	String getHost();
	
	String getPort();
		
}
