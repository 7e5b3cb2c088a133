package com.sap.ecm.gateway.multidc;

import java.io.InputStream;
import java.util.List;

/**
 * Operations of the multi DC service, with clusterId naming the cluster each call applies to.
 */
public interface MultiDcService {
	
	/**
	 * Pings the multi DC service.
	 */
	String ping();
	
    /**
     * Activates the store of the given cluster.
     * 
     * @param force  whether the activation is forced
     */
	void activateStore(final String clusterId, final String masterPw, boolean force);

    /**
     * Activates the given partitions for the cluster.
     */
	void activatePartitions(List<String> partitions, String clusterId);
	
    /**
     * Creates a space in the given partition.
     */
	void createSpace(String verificationHash, String partition, String space, String clusterId);	
	
	/**
     * Deletes a space.
     */
	void deleteSpace(String space, String clusterId);
	
	/**
     * Uploads the content stream as content of a space.
     */
	void createContent(String space, String contentId, boolean compress, InputStream contentStream, String key, String clusterId);

	/**
     * Deletes a content of a space.
     */
	void deleteContent(String space, String contentId, String clusterId);
}
