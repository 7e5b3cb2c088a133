package com.sap.core.services.accessor.lifecycle;

/**
 * This interface represents an internal component's lifecycle.
 */

public interface InternalComponentLifecycle {
	
	/**
	 * Starting a component.
	 */
	public void start();
	
	
	/**
	 * Stopping a component.
	 */
    public void stop();
}
