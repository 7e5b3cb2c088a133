/*
 * Runs as a thread that asks the instance from TransactionLogger.getInstance() to remove and
 * compress its log, logging any exception so it does not escape run.
 */
package com.sap.ecm.gateway.commons.transactionlog;

import com.sap.ecm.server.internal.AbstractTracer;

import org.apache.log4j.Logger;

/**
 * Log cleaner for {@link TransactionLogger} removing and compressing the
 * transaction log
 * 
 */
public class TransactionLogCleaner extends Thread {

	private static final Logger LOG = Logger.getLogger(TransactionLogCleaner.class);
	private static Object synObject = new Object();

	@Override
	public void run() {

		// Locking the static object makes cleaner threads run one after another, so their
		// cleanings never overlap.
		synchronized (synObject) {
			try {
				TransactionLogger transactionLog = TransactionLogger.getInstance();
				transactionLog.removeAndCompress();
			} catch (Exception e) {
				AbstractTracer.logError(LOG, "Cannot clean transaction log", e, null, null);
			}
		}
	}

}
