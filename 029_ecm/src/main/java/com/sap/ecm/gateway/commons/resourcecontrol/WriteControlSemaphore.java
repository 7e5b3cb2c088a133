package com.sap.ecm.gateway.commons.resourcecontrol;

import java.util.concurrent.Semaphore;

/**
 * Semaphore whose permits can also be reduced from outside, to follow a changed limit.
 */
public class WriteControlSemaphore extends Semaphore {

	private static final long serialVersionUID = 1L;

	public WriteControlSemaphore(int permits, boolean fair) {
		super(permits, fair);
	}

	/**
	 * Semaphore.reducePermits is protected; this override only makes it public.
	 */
	@Override
	public void reducePermits(int reduction) {
		super.reducePermits(reduction);
	}
}
