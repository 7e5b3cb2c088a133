/*
 * Holds one process-wide flag that says whether this landscape is the disaster recovery target. A
 * shared read-write lock guards every read and write, so readers see the latest value that was
 * written.
 */
package com.sap.ecm.gateway.dr;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DisasterRecoveryLandscapeCache {

	private static boolean isRecoveryLandscape = false;
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	static boolean isRecoveryLandscape() {
		lock.readLock().lock();
		try {
			return isRecoveryLandscape;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	static void setRecoveryLandscape(boolean isRecoveryLandscape) {
		lock.writeLock().lock();
		try {
			DisasterRecoveryLandscapeCache.isRecoveryLandscape = isRecoveryLandscape;
		} finally {
			lock.writeLock().unlock();
		}
	}
	
}
