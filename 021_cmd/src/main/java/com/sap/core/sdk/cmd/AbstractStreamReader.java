/*
 * Reads its stream line by line on a separate thread, using the platform default charset, and
 * passes each line in order to handleLine until end of stream. An IOException ends the loop and is
 * passed once to handleReadException.
 */
package com.sap.core.sdk.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads an inout stream and handles the events.
 */
public abstract class AbstractStreamReader extends Thread {

    private final InputStream is;

    /**
     * AbstractStreamReader contructor.
     * @param is the input stream
     */
    AbstractStreamReader(InputStream is) {
        this.is = is;
        // As a daemon, this thread does not stop the JVM from exiting while it is still blocked in
        // a read.
        setDaemon(true);
    }

    @Override
    public void run() {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        try {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {

                handleLine(line);
            }
        } catch (IOException ioex) {
            handleReadException(ioex);
        }
    }

    abstract void handleLine(String line);

    abstract void handleReadException(IOException ioex);
}
