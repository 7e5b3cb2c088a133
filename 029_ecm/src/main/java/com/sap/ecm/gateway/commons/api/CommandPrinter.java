/*
 * Takes lines of command output; EcmUtils.printlnToOutput writes to a registered printer instead
 * of standard out.
 */
package com.sap.ecm.gateway.commons.api;

public interface CommandPrinter {

	void println(Object line);
}
