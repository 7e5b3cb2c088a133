package com.sap.cloud.resources.filemanagement.cmd.io;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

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
        if (console == null) {
            // no terminal (e.g. redirected input): the answer is read from standard input
            try {
                return new BufferedReader(new InputStreamReader(System.in)).readLine();
            } catch (IOException e) {
                return null;
            }
        }
        return console.readLine();
    }

}
