/*
 * Reads a stream like PipeStreamReader, except that a line equal to DISCONNECT_SIGNAL_LINE is not
 * passed on. That line is recorded and interrupts the given thread instead. Disconnector prints
 * exactly this line to System.out.
 */
package com.sap.core.sdk.cmd;

import java.io.InputStream;

class InterruptingStreamHandler extends PipeStreamReader {

    static final String DISCONNECT_SIGNAL_LINE = InterruptingStreamHandler.class.getName() + "-DISCONNECT";

    private final Thread interruptedThread;

    private boolean didInterrupt = false;

    InterruptingStreamHandler(InputStream inStream, Thread interruptedThread) {
        super(inStream);
        this.interruptedThread = interruptedThread;
    }

    @Override
    void handleLine(String line) {
        if (line.equals(DISCONNECT_SIGNAL_LINE)) {
            didInterrupt = true;
            interruptedThread.interrupt();
        } else {
            super.handleLine(line);
        }
    }

    boolean didInterrupt() {
        return didInterrupt;
    }

}
