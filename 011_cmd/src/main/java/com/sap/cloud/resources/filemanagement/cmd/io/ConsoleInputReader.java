package com.sap.cloud.resources.filemanagement.cmd.io;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Adapts a java.io.Console to InputReader so input reading can be swapped out.
 */
public class ConsoleInputReader implements InputReader {
    
    private final Console console;

    private static InputStream stdin;
    private static BufferedReader stdinReader;

    public ConsoleInputReader(final Console console) {
        this.console = console;
    }

    @Override
    public String readLine() {
        if (console == null) {
            // no terminal (e.g. redirected input): the answer is read from standard input
            try {
                return stdinReader().readLine();
            } catch (IOException e) {
                return null;
            }
        }
        return console.readLine();
    }

    /** One reader per standard input stream, so read-ahead input stays for the next answer. */
    private static synchronized BufferedReader stdinReader() {
        if (stdin != System.in) {
            stdin = System.in;
            stdinReader = new BufferedReader(new InputStreamReader(stdin));
        }
        return stdinReader;
    }

}
