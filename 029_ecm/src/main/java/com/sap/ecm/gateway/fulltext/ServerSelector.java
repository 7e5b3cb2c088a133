/*
 * Contract for choosing a server, reporting unavailable hosts, and counting servers.
 */
package com.sap.ecm.gateway.fulltext;

public interface ServerSelector {
	
	public String server();
	public void unavailable(String host, Exception e);
	public int numberOfServers();

}
