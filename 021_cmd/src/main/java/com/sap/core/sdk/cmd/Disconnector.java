package com.sap.core.sdk.cmd;

/**
 * Disconnects the input and error stream handlers after the specified timeout has expired.
 */
public class Disconnector extends Thread {

    private final PipeStreamReader outStreamHandler;
    private final PipeStreamReader errStreamHandler;

    private long startTime;

    /**
     * A contructor which takes the input and error handling streams.
     * @param outStreamHandler input stream handler
     * @param errStreamHandler error stream handler
     */
    public Disconnector(PipeStreamReader outStreamHandler, PipeStreamReader errStreamHandler) {
        this.outStreamHandler = outStreamHandler;
        this.errStreamHandler = errStreamHandler;
        this.setDaemon(true);
    }

    @Override
    public void run() {
        // The three second timeout is measured from when the thread starts, not from construction.
        startTime = System.currentTimeMillis();
        while (!disconnect()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Disconnects the stream handlers after timeout is detected.
     * @return true if disconnect condition was met, fasle in case timeout is not expired
     */
    private boolean disconnect() {
        if (disconnectCondition()) {
            // Detaching both handlers stops further output being forwarded from the child process
            // streams.
            outStreamHandler.setOutStream(null);
            errStreamHandler.setOutStream(null);
            // Printed on this process's own output; a matching InterruptingStreamHandler reading
            // that output reacts to it.
            System.out.println(InterruptingStreamHandler.DISCONNECT_SIGNAL_LINE);

            return true;
        }

        return false;
    }

    /**
     *
     * @return true if the current time is greater than the specified due time, false otherwise
     */
    private boolean disconnectCondition() {
        return System.currentTimeMillis() - startTime > 3000;
    }

}
