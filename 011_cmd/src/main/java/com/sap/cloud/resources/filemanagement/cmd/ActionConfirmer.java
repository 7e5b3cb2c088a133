package com.sap.cloud.resources.filemanagement.cmd;

import com.sap.cloud.resources.filemanagement.cmd.io.InputReader;

/**
 * Helper class for confirming a yes/no operation.
 * 
 */
public class ActionConfirmer {

    private final char confirmChar;
    private final String message;
    private final InputReader inputReader;

    /**
     * @param confirmChar
     *            - the character by which respond to the confirmation
     *            action
     * @param message
     *            - the confirmation message shown to the user in
     *            console
     * @param inputReader
     *            - reader for the command line
     */
    public ActionConfirmer(char confirmChar, String message, InputReader inputReader) {
        this.confirmChar = confirmChar;
        this.message = message;
        this.inputReader = inputReader;
    }

    /**
     * Asks the user if he wants to continue with a certain operation. It
     * prints a confirmation message to the console.
     * 
     * @return true if the user responds with the confirm character, false otherwise
     */
    public boolean confirm() {
        // The message is printed without a newline, so the answer is typed on the same line as the
        // prompt.
        System.out.println();
        System.out.print(message);

        String input = inputReader.readLine();
        // Only an exact one-character match confirms, so "Y", "yes" or " y" count as refusal. A
        // null line also counts as refusal.
        return Character.toString(confirmChar).equals(input);
    }
}
