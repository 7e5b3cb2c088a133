/*
 * Declares the named arguments a command accepts and fills them from the interpreter's token
 * stream. Each add method creates either a required argument with no default or an optional one
 * with a default, registers it, and returns it so the caller can read its value after read. read
 * consumes tokens as name/value pairs, then checks that every required argument has a value.
 */
package com.sap.ecm.gateway.commands.signature;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Signature {

	private static final String PREFIX = "-";

	private List<Argument<?>> argumentList;
	private Map<String, Argument<?>> argumentMap;

	public Signature() {
		argumentList = new LinkedList<Argument<?>>();
		argumentMap = new HashMap<String, Argument<?>>();
	}

	public StringArgument addStringArgument(String name, String shortCut) {
		StringArgument arg = new StringArgument(name, shortCut, true, null);
		addArgument(arg);
		return arg;
	}
	
	public StringArgument addOptionalStringArgument(String name, String shortCut, String defaultValue) {
		StringArgument arg = new StringArgument(name, shortCut, false, defaultValue);
		addArgument(arg);
		return arg;
	}

	public BooleanArgument addBooleanArgument(String name, String shortCut) {
		BooleanArgument arg = new BooleanArgument(name, shortCut, true, null);
		addArgument(arg);
		return arg;
	}

	public BooleanArgument addOptionalBooleanArgument(String name, String shortCut, Boolean defaultValue) {
		BooleanArgument arg = new BooleanArgument(name, shortCut, false, defaultValue);
		addArgument(arg);
		return arg;
	}
	
	public LongArgument addLongArgument(String name, String shortCut) {
		LongArgument arg = new LongArgument(name, shortCut, true, null);
		addArgument(arg);
		return arg;
	}
	
	public LongArgument addOptionalLongArgument(String name, String shortCut,  Long defaultValue) {
		LongArgument arg = new LongArgument(name, shortCut, false, defaultValue);
		addArgument(arg);
		return arg;
	}
	
	/**
	 * Registers under the name and, if present, the short name, each with the dash prefix, so
	 * addStringArgument("path", "p") answers to -path and -p; a repeated key replaces the earlier
	 * argument in the map.
	 */
	private void addArgument(Argument<?> arg) {
		argumentList.add(arg);
		argumentMap.put(PREFIX + arg.getName(), arg);
		if(arg.hasShortName()) {
			argumentMap.put(PREFIX + arg.getShortName(), arg);
		}
	}

	/**
	 * A name with no following value passes null to setStringValue, which leaves a string argument
	 * null and makes boolean and long arguments throw. Each error is printed to the interpreter
	 * before it is thrown, and the required check runs only after all pairs are consumed.
	 */
	public void read(EcmCommandInterpreter intr) {
		String arg = intr.nextArgument();
		while (arg != null) {
			String argVal = intr.nextArgument();
			Argument<?> a = argumentMap.get(arg);
			if (a == null) {
				String message = "Wrong argument: " + arg;
				intr.println(message);
				throw new IllegalArgumentException(message);
			} else {
				a.setStringValue(argVal);
			}
			arg = intr.nextArgument();
		}

		for (Argument<?> a : argumentList) {
			if (a.isRequired() && a.getValue() == null) {
				String message = "Required argument " + a.getName()
						+ " is missing";
				intr.println(message);
				throw new IllegalArgumentException(message);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < argumentList.size(); i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(argumentList.get(i).toString());
		}
		return b.toString();
	}

}
