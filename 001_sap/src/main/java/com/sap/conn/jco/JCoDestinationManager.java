package com.sap.conn.jco;

/**
 * This class represents a destination manager.
 * Destinations are identified via their name used in {@link JCoDestinationManager#getDestination}.
 */

public abstract class JCoDestinationManager {

	protected JCoDestinationManager() {
		super();
	}

	/**
	 * The runtime's manager implements this. Both static getDestination methods end here.
	 */
	protected abstract JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException;

	/**
	 * Returns the destination with the given name from the JCo runtime.
	 *
	 * @param destinationName
	 * @return registered destination
	 * @exception JCoException
	 */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		// Passes null as the scope type. Throws NullPointerException if no JCo runtime is set.
		return JCo.getDestinationManager().getDestinationInstance(destinationName, null);
	}

	/**
	 * Returns the destination with the given name for the given scope type.
	 *
	 * @param destinationName
	 * @param scopeType
	 * @return registered destination
	 * @exception JCoException
	 *
	 */
	public static JCoDestination getDestination(String destinationName, String scopeType) throws JCoException
	{
		// The scope type is passed through unchanged; null behaves like the one-argument overload.
		return JCo.getDestinationManager().getDestinationInstance(destinationName, scopeType);
	}
}
