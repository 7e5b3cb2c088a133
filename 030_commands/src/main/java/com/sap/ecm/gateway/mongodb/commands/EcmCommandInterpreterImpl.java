/*
 * Adapts an Equinox console CommandInterpreter to the EcmCommandInterpreter interface, forwarding
 * argument reads and printing unchanged to the wrapped interpreter.
 */
package com.sap.ecm.gateway.mongodb.commands;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class EcmCommandInterpreterImpl implements EcmCommandInterpreter {
	private CommandInterpreter intr;
	
	/**
	 * Protected, so only classes in this package or subclasses can create the wrapper.
	 */
	protected EcmCommandInterpreterImpl(CommandInterpreter intr) {
		this.intr = intr;
	}

	@Override
	public String nextArgument() {
		return intr.nextArgument();
	}

	@Override
	public void println(String text) {
		intr.println(text);
	}

	@Override
	public void println() {
		intr.println();
	}

	@Override
	public void println(Object obj) {
		intr.println(obj);
	}
}
