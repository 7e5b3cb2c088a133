/*
 * Puts a single retry around each DisasterRecoveryClient call. The first attempt uses the cached
 * authentication from DisasterRecoveryAuthenticator, and only a
 * DisasterRecoveryAuthenticationException triggers one more attempt with updated authentication. A
 * failure of the second attempt, and any other exception from the first, reaches the caller
 * unchanged. Callers never pass credentials; they are fetched from DisasterRecoveryAuthenticator
 * for each attempt.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.log4j.Logger;

public class DisasterRecoveryClientAuthenticationWrapper {

	private static Logger logger = Logger.getLogger(DisasterRecoveryClientAuthenticationWrapper.class);

	/**
	 * Defaults to a new DisasterRecoveryClient; the second constructor accepts any instance
	 * instead.
	 */
	private DisasterRecoveryClient client;

	public DisasterRecoveryClientAuthenticationWrapper() {
		this.client = new DisasterRecoveryClient();
	}

	public DisasterRecoveryClientAuthenticationWrapper(DisasterRecoveryClient client) {
		this.client = client;
	}

	private DisasterRecoveryAuthentication getAuthentication() {
		return DisasterRecoveryAuthenticator.getCachedAuthentication();
	}

	/**
	 * Called only after an authentication failure, to get the authenticator's updated credentials
	 * instead of the cached ones.
	 */
	private DisasterRecoveryAuthentication getAuthenticationForRetry() {
		return DisasterRecoveryAuthenticator.getUpdatedAuthentication();
	}

	public void activateStore(DisasterRecoveryInfo disasterRecoveryInfo, String clusterId, String pw, boolean force) throws IOException {
		try {
			client.activateStore(disasterRecoveryInfo, getAuthentication(), clusterId, pw, force);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying startDisasterRecovery request. ", null);
			// Exactly one retry: an authentication failure here is not caught again and reaches
			// the caller.
			client.activateStore(disasterRecoveryInfo, getAuthenticationForRetry(), clusterId, pw, force);
		}
	}

	public void activatePartitions(DisasterRecoveryInfo disasterRecoveryInfo, List<String> partitions, String clusterId) throws IOException {
		try {
			client.activatePartitions(disasterRecoveryInfo, getAuthentication(), partitions, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying activatePartitions request. ", null);
			client.activatePartitions(disasterRecoveryInfo, getAuthenticationForRetry(), partitions, clusterId);
		}
	}

	public void createSpace(DisasterRecoveryInfo disasterRecoveryInfo, String verificationHash, String partition, String space, String clusterId) throws IOException {
		try {
			client.createSpace(disasterRecoveryInfo, getAuthentication(), verificationHash, partition, space, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying createSpace request. ", null);
			client.createSpace(disasterRecoveryInfo, getAuthenticationForRetry(), verificationHash, partition, space, clusterId);
		}
	}

	/**
	 * Each attempt sends a stream newly opened by content, so a retry sends the full content again.
	 * Every stream opened here is closed here.
	 */
	public void replicateDocument(DisasterRecoveryInfo disasterRecoveryInfo, String space, ContentIdInfo contentItem, Supplier<InputStream> content, String key, TaskBlock block, EcmContext context, String clusterId)
			throws IOException {
		// The first stream is opened before the try so that the finally block closes whichever
		// stream is current when the method ends.
		InputStream contentStream = content.get();
		try {
			client.replicateDocument(disasterRecoveryInfo, getAuthentication(), space, contentItem, contentStream, key, block, context, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying replicateDocument request. ", null);
			// The first stream may already be partly consumed, so it is closed and replaced rather
			// than reused; reassigning contentStream lets the finally block close the replacement.
			IOUtils.closeQuietly(contentStream);
			contentStream = content.get();
			client.replicateDocument(disasterRecoveryInfo, getAuthenticationForRetry(), space, contentItem, contentStream, key, block, context, clusterId);
		} finally {
			IOUtils.closeQuietly(contentStream);
		}
	}

	public void deleteDocument(DisasterRecoveryInfo disasterRecoveryInfo, String space, String contentId, String clusterId) throws IOException {
		try {
			client.deleteDocument(disasterRecoveryInfo, getAuthentication(), space, contentId, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying deleteDocument request. ", null);
			client.deleteDocument(disasterRecoveryInfo, getAuthenticationForRetry(), space, contentId, clusterId);
		}
	}

	public void deleteSpace(DisasterRecoveryInfo disasterRecoveryInfo, String space, String clusterId) throws IOException {
		try {
			client.deleteSpace(disasterRecoveryInfo, getAuthentication(), space, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying deleteSpace request. ", null);
			client.deleteSpace(disasterRecoveryInfo, getAuthenticationForRetry(), space, clusterId);
		}
	}

}
