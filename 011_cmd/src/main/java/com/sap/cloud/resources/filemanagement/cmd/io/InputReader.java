package com.sap.cloud.resources.filemanagement.cmd.io;

/**
 * Interface providing a contract for reading from the standard input in the command line Resource File Management plugin.
 */
public interface InputReader {

    /**
     * Returns one line of input, without the line terminator.
     */
    String readLine();

}
