/*
 * Decodes quoted command arguments. A single quote cannot appear literally, so @! stands for it
 * and @@ for a literal @. Null and empty input come back unchanged.
 */
package com.sap.ecm.gateway.commands;

public class Encoder {

	private static final char REPLACED_CHAR = '\'';
	private static final char REPLACEMENT_CHAR = '!';
	private static final char ESCAPE_CHAR = '@';

	public static String decode(String input) {
		if (input == null || input.length() == 0) {
			return input;
		}
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < input.length(); i++) {
			char next = input.charAt(i);
			// After @, only @ or ! are allowed. Any other character throws, and a trailing @ makes
			// charAt go past the end and throw StringIndexOutOfBoundsException.
			if (next == ESCAPE_CHAR) {
				i++; // take next char
				char nextNext = input.charAt(i);
				if (nextNext == ESCAPE_CHAR) {
					result.append(ESCAPE_CHAR);
				} else if (nextNext == REPLACEMENT_CHAR) {
					result.append(REPLACED_CHAR);
				} else {
					// otherwise invalid
					throw new RuntimeException("invalid string");
				}
			} else if (next == REPLACED_CHAR) {
				throw new RuntimeException("invalid string");
			} else {
				result.append(next);
			}

		}

		return result.toString();
	}

	public static String help() {

		String message = "Character to excape ' - Escape character @ - Replacement character !";

		message += "\n\nInput 'ab@!c' results in String \"ab'c\" ";
		message += "\nInput 'ab!c' results in String \"ab!c\" ";
		message += "\nInput 'ab@@c' results in String \"ab@c\" ";
		message += "\nInput 'ab@@@!c' results in String \"ab@'c\" ";
		message += "\nInput of character ' inside of '...' is not allowed e.g. 'ab'c'";

		return message;
	}

}
