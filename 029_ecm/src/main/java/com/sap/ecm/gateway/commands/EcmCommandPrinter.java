/*
 * Adapts an EcmCommandInterpreter to CommandPrinter by passing each println call straight to it.
 */
package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.commons.api.CommandPrinter;

public class EcmCommandPrinter implements CommandPrinter {
	EcmCommandInterpreter intr = null;

	public EcmCommandPrinter(EcmCommandInterpreter intr) {
		this.intr = intr;
	}

	@Override
	public void println(Object o) {
		intr.println(o);
	}
}
