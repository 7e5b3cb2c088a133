/*
 * Console interface the commands use to read arguments and print.
 */
package com.sap.ecm.gateway.commands;

public interface EcmCommandInterpreter {

	public String nextArgument();

	public void println();

	public void println(String message);

	public void println(Object message);
}
