/*
 * Forwards each MultiDcService call to one MultiDcClient built from the connection info. When a
 * call throws DisasterRecoveryAuthenticationException, it logs a warning, asks
 * MultiDcAuthenticator to refresh the authentication and issues the same call again with the same
 * arguments. A second failure is not caught, so callers see it. createContent differs because its
 * body is a stream: it can only be resent if it can be rewound.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.dr.DisasterRecoveryAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Retries each request once with updated authentication after an authentication failure, e.g. when the
 * authentication has expired or a different DC has overwritten it.
 */
public class MultiDcAuthClient implements MultiDcService {

	/**
	 * Shared by all instances; each retry is logged through Tracer at warning level.
	 */
	private static Logger logger = Logger.getLogger(MultiDcAuthClient.class);

	/**
	 * The same client object serves both the first attempt and the retry; only the authentication
	 * is refreshed in between.
	 */
	private MultiDcClient client;

	public MultiDcAuthClient(MultiDcConnectionInfo connectionInfo) {
		this.client = new MultiDcClient(connectionInfo);
	}

	@Override
	public String ping() {
		try {
			return client.ping();
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request ping", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			// The retry sits in the catch block, outside the try, so an authentication failure
			// here goes straight to the caller and is never retried a third time.
			return client.ping();
		}
	}

	@Override
	public void activateStore(String clusterId, String masterPw, boolean force) {
		try {
			client.activateStore(clusterId, masterPw, force);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request activateStore", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			client.activateStore(clusterId, masterPw, force);
		}
	}

	@Override
	public void activatePartitions(List<String> partitions, String clusterId) {
		try {
			client.activatePartitions(partitions, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request activatePartitions", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			client.activatePartitions(partitions, clusterId);
		}
	}

	@Override
	public void createSpace(String verificationHash, String partition, String space, String clusterId) {
		try {
			client.createSpace(verificationHash, partition, space, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request createSpace", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			client.createSpace(verificationHash, partition, space, clusterId);
		}
	}

	@Override
	public void deleteSpace(String space, String clusterId) {
		try {
			client.deleteSpace(space, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request deleteSpace", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			client.deleteSpace(space, clusterId);
		}
	}

	/**
	 * A stream that supports mark is reset to its beginning before the retry; any other stream has
	 * been consumed by the first attempt, so the authentication error is passed on instead.
	 */
	@Override
	public void createContent(String space, String contentId, boolean compression, InputStream contentStream,
							  String key, String clusterId) {
		// Marking must happen before the first attempt, because the client reads the stream during
		// that call and the starting position is lost afterwards.
		if (contentStream.markSupported()) {
			// A read limit of Integer.MAX_VALUE keeps the mark valid however many bytes the first
			// attempt consumed.
			contentStream.mark(Integer.MAX_VALUE);
		}
		try {
			client.createContent(space, contentId, compression, contentStream, key, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			// Authentication is refreshed even when the stream cannot be rewound, so the caller's
			// next request starts with updated authentication.
			MultiDcAuthenticator.getUpdatedAuthentication();
			if (!contentStream.markSupported()) {
				throw e;
			}
			Tracer.logWarning(logger, "Retrying Multi DC request createContent", null);
			try {
				// If the mark has become invalid, reset throws IOException; it is wrapped
				// unchecked because this method declares no checked exceptions.
				contentStream.reset();
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
			client.createContent(space, contentId, compression, contentStream, key, clusterId);
		}
	}

	@Override
	public void deleteContent(String space, String contentId, String clusterId) {
		try {
			client.deleteContent(space, contentId, clusterId);
		} catch (DisasterRecoveryAuthenticationException e) {
			Tracer.logWarning(logger, "Retrying Multi DC request deleteContent", null);
			MultiDcAuthenticator.getUpdatedAuthentication();
			client.deleteContent(space, contentId, clusterId);
		}
	}
}
