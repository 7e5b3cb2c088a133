/*
 * Drives the OSGi console of a local server over a TCP SocketChannel with a minimal Telnet
 * exchange. connect must come first: it opens the channel, allocates both direct buffers and runs
 * the handshake. The handshake answers the server's terminal-type request once, then blocks until
 * the received data ends with the prompt, and a timer interrupts it after HANDSHAKE_TIMEOUT ms.
 * command then writes the text plus a line separator and reads until the prompt appears again,
 * echoing output according to Echo. Sending and receiving reuse one buffer, so calls must not
 * overlap.
 */
package com.sap.core.sdk.cmd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple Telnet client which is designed to work with OSGi Console.
 */
public class Console {

    /**
     * OFF prints nothing and ON prints printable received characters. DEBUG also prints each
     * byte's decimal value and the handshake step.
     */
    enum Echo {
        OFF, ON, DEBUG
    }

    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    static final String CMD_EXIT = "exit";
    static final String CMD_CLOSE = "close";

    // Telnet commands
    private static final int C_IAP = 0xFF;
    private static final int C_WILL = 0xFB;
    private static final int C_DO = 0xFD;
    private static final int C_SUB_BEGIN = 0xFA;
    private static final int C_SUB_END = 0xF0;
    private static final int C_SUB_VAL = 0x00;
    // Telnet options
    private static final int C_TT = 0x18;
    // Telnet handshake transmission sequences
    private static final int[] BYTES_TT_REQUEST = { C_IAP, C_DO, C_TT };
    // Characters of OSGi console prompt "osgi> "
    private static final int[] BYTES_OSGI_PROMPT = { 0x6F, 0x73, 0x67, 0x69, 0x3E, 0x20 };
    private static final int OSGI_PROMPT_LENGTH = BYTES_OSGI_PROMPT.length;
    // In case of message overflow while searching for the prompt, the next OSGI_PROMPT_LENGTH bytes need to be
    // searched for the prompt again. Therefore two subsequent OSGI_PROMPT_LENGTH bytes have to be present in a
    // single buffer.
    private static final int PROMPT_SPLIT_BUFFER_SIZE = 2 * OSGI_PROMPT_LENGTH;

    private static final int BUFFER_SIZE = 1024;
    private static final int HANDSHAKE_TIMEOUT = 5000;

    private String host;
    private int port;
    private SocketChannel channel;
    private ByteBuffer buffer;
    private ByteBuffer promptSplitBuffer;
    /**
     * Volatile because the timer thread clears it to end the handshake loop on the reading thread.
     */
    private volatile boolean handshaking;
    private Echo echo = Echo.OFF;

    Console(String host, int port) {
        this.host = host;
        this.port = port;
    }

    void connect() throws IllegalStateException {
        connectToEquinoxConsole();
        performHandshake();
    }

    void command(String command) throws IllegalStateException {
        boolean ignoreReadExceptions = false;
        // exit and close get an extra line separator, on top of the one sendCommand adds. Any read
        // failure after them, including end-of-stream, returns quietly instead of throwing.
        if (CMD_EXIT.equals(command) || CMD_CLOSE.equals(command)) {
            command = command + LINE_SEPARATOR;
            ignoreReadExceptions = true;
        }

        sendCommand(command);
        readChannel(ignoreReadExceptions);
    }

    void close() throws IllegalStateException {
        closeChannel();
    }

    void setEcho(Echo echo) {
        this.echo = echo;
    }

    private void connectToEquinoxConsole() {
        try {
            channel = SocketChannel.open();
            channel.connect(new InetSocketAddress(host, port));

            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            promptSplitBuffer = ByteBuffer.allocateDirect(PROMPT_SPLIT_BUFFER_SIZE);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Error during connect to local server instance console at localhost:" + port, e);
        }
    }

    private void performHandshake() {
        handshaking = true;
        boolean terminalTypeSent = false;
        boolean success = false;

        // handshake timeout
        final Timer timer = new Timer(true);
        // The task interrupts the calling thread. A thread blocked in SocketChannel.read then gets
        // ClosedByInterruptException, which also closes the channel and is rethrown below as
        // IllegalStateException.
        TimerTask timerTask = new HandshakeTimerTask(Thread.currentThread());
        timer.schedule(timerTask, HANDSHAKE_TIMEOUT);

        try {
            buffer.clear();
            do {
                // blocking read
                int count = channel.read(buffer);
                if (count == -1) {
                    throw new IllegalStateException("Error during console handshake: channel has reached end-of-stream");
                }

                // The buffer is not flipped, so its limit is the capacity. contains therefore
                // scans everything received so far, which finds a request split across reads.
                // terminalTypeSent makes sure the reply goes out only once.
                if (!terminalTypeSent && contains(buffer, BYTES_TT_REQUEST)) {
                    if (echo == Echo.DEBUG) {
                        System.out.println("Sending Terminal Type: ANSI");
                    }
                    terminalTypeSent = true;
                    // Clearing before and after the reply drops the bytes received so far, so the
                    // prompt check restarts with the next read.
                    buffer.clear();
                    sendTerminalType();
                    buffer.flip();
                    channel.write(buffer);
                    buffer.clear();
                }

                if (bufferEndsWithPrompt()) {
                    success = true;
                    break;
                }
            } while (handshaking);

            // Reached only when the timer cleared handshaking and the loop ended without seeing
            // the prompt.
            if (!success) {
                throw new IllegalStateException("Error during console handshake");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error during console handshake", e);
        } finally {
            timer.cancel();
        }
    }

    private boolean contains(ByteBuffer buffer, int[] content) {
        // Each byte is masked with 0xFF so it compares in the range 0 to 255 against the int
        // constants. For example, byte -1 becomes 255 and matches C_IAP. Position is ignored and
        // only the limit bounds the scan.
        for (int i = 0; i < buffer.limit() - content.length + 1; i++) {
            boolean contained = true;

            for (int j = 0; j < content.length; j++) {
                if ((buffer.get(i + j) & 0xFF) != content[j]) {
                    contained = false;
                    break;
                }
            }

            if (contained) {
                return true;
            }
        }

        return false;
    }

    private void readChannel(boolean ignoreException) {
        try {
            buffer.clear();
            promptSplitBuffer.clear();
            // The zero fill leaves position and limit at PROMPT_SPLIT_BUFFER_SIZE, so until an
            // overflow occurs, contains scans bytes that can never match.
            promptSplitBuffer.put(new byte[PROMPT_SPLIT_BUFFER_SIZE]);
            do {
                // may overflow
                boolean bufferOverflow = false;
                // A full buffer is printed and reused from index 0, and its last
                // OSGI_PROMPT_LENGTH bytes move to the front of promptSplitBuffer. Example: the
                // 1024-byte buffer ends with the first 2 prompt bytes and the next read starts
                // with the other 4. promptSplitBuffer then holds the whole prompt at indices 4 to
                // 9.
                if (!buffer.hasRemaining()) {
                    bufferOverflow = true;
                    buffer.flip();
                    showBuffer();
                    buffer.clear();
                    promptSplitBuffer.clear();
                    // clear only resets position and limit, so the absolute reads at indices 1018
                    // to 1023 still see the old data.
                    copyToPromptSplitBuffer(BUFFER_SIZE - OSGI_PROMPT_LENGTH, OSGI_PROMPT_LENGTH); // copy last bytes
                }

                // blocking read
                int count = channel.read(buffer);
                if (count == -1) {
                    if (ignoreException) {
                        return;
                    }
                    throw new IllegalStateException("Error during channel read: channel has reached end-of-stream");
                }

                // in case of overflow, attach new (partly overlapping) data to prompt buffer
                if (bufferOverflow) {
                    // Appends at most OSGI_PROMPT_LENGTH of the new bytes, which start at index 0
                    // after the clear.
                    copyToPromptSplitBuffer(0, count);
                }
            } while (!(bufferEndsWithPrompt() || contains(promptSplitBuffer, BYTES_OSGI_PROMPT)));

            buffer.flip();
            showBuffer();
        } catch (Exception e) {
            if (ignoreException) {
                return;
            }
            throw new IllegalStateException("Error during channel read", e);
        }
    }

    private void showBuffer() {
        if (echo != Echo.OFF) {
            while (buffer.hasRemaining()) {
                // Consumes the flipped buffer up to its limit, printing bytes 32 to 127 and
                // whitespace. In DEBUG mode every byte is also printed on its own line as its
                // value in parentheses, for example (255).
                int read = buffer.get() & 0xFF;
                if ((read > 31 && read < 128) || Character.isWhitespace(read)) {
                    System.out.print((char) read);
                }
                if (echo == Echo.DEBUG) {
                    System.out.println("  (" + read + ")");
                }
            }
        }
    }

    private void copyToPromptSplitBuffer(int index, int length) {
        for (int i = 0; i < Math.min(OSGI_PROMPT_LENGTH, length); i++) {
            promptSplitBuffer.put(buffer.get(index + i));
        }
    }

    /**
     * Checks the OSGI_PROMPT_LENGTH bytes just before position, which is the end of the data read
     * so far.
     */
    private boolean bufferEndsWithPrompt() {
        int position = buffer.position();
        if (position < OSGI_PROMPT_LENGTH) {
            return false;
        }

        position -= OSGI_PROMPT_LENGTH;
        for (int i = 0; i < OSGI_PROMPT_LENGTH; i++) {
            if (buffer.get(position + i) != BYTES_OSGI_PROMPT[i]) {
                return false;
            }
        }
        return true;
    }

    private void sendCommand(String command) {
        buffer.clear();

        // put command and line separator in byte buffer
        buffer.put(command.getBytes());
        for (byte separatorByte : LINE_SEPARATOR.getBytes()) {
            buffer.put(separatorByte);
        }

        buffer.flip();
        try {
            channel.write(buffer);
        } catch (IOException e) {
            throw new IllegalStateException("Error while sending command " + command, e);
        }
    }

    /**
     * Only fills the shared buffer, and performHandshake flips and writes it. The order is WILL
     * for the terminal-type option, subnegotiation begin, C_SUB_VAL followed by the type value
     * bytes, then subnegotiation end.
     */
    private void sendTerminalType() {
        sendWill(C_TT);
        sendSubBegin(C_TT);
        sendSubValue(0x41, 0x4E, 0x53, 0x49);
        sendSubEnd();
    }

    private void sendWill(int code) {
        buffer.put((byte) C_IAP);
        buffer.put((byte) C_WILL);
        buffer.put((byte) code);
    }

    private void sendSubBegin(int code) {
        buffer.put((byte) C_IAP);
        buffer.put((byte) C_SUB_BEGIN);
        buffer.put((byte) code);
    }

    private void sendSubValue(int... code) {
        buffer.put((byte) C_SUB_VAL);
        for (int c : code) {
            buffer.put((byte) c);
        }
    }

    private void sendSubEnd() {
        buffer.put((byte) C_IAP);
        buffer.put((byte) C_SUB_END);
    }

    private void closeChannel() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error while closing telnet connection", e);
        }
    }

    private class HandshakeTimerTask extends TimerTask {

        private Thread thread;

        private HandshakeTimerTask(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            // The flag is cleared before the interrupt, so an iteration that is already past its
            // read stops at the loop condition.
            if (handshaking) {
                handshaking = false;
                thread.interrupt();
            }
        }
    }

}
