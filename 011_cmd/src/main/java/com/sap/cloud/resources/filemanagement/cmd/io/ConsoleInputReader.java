package com.sap.cloud.resources.filemanagement.cmd.io;

import java.io.Console;

/**
 * Adapts a java.io.Console to InputReader so input reading can be swapped out.
 */
public class ConsoleInputReader implements InputReader {
    
    private final Console console;

    public ConsoleInputReader(final Console console) {
        this.console = console;
    }

    @Override
    public String readLine() {
        return console.readLine();
    }

}
