package com.sap.ecm.consolecommands.output;

/**
 * This class contains the information needed for a password reset key for a
 * particular user in a particular tenant of a particular repository.
 */
public class ResetKeyInfo {

	/**
	 * Public fields with no accessors, so callers read and write them directly.
	 */
	public String uniqueName;
	public String key;

}
