package com.sap.ecm.gateway.performance.servlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Generated test content of a given length and an output stream that discards what is written,
 * for the content store performance checks.
 */
public class ContentStoreTestUtils {

    /**
     * Readable text (compresses well): a fixed line repeated up to the given length.
     */
    public static class TextDataTestInputStream extends InputStream {
        /**
         * ASCII only, so every byte is below 128 and read() can return it as it is, within 0..255.
         */
        private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog 0123456789.\n".getBytes(StandardCharsets.US_ASCII);
        /**
         * Bytes still to deliver; a size of zero or below gives end of stream on the first read.
         */
        private long remaining;
        /**
         * Wraps to 0 after the newline, so the line continues across calls.
         */
        private int pos = 0;

        public TextDataTestInputStream(long size) {
            this.remaining = size;
        }

        @Override
        public int read() {
            if (remaining <= 0) {
                return -1;
            }
            remaining--;
            byte b = TEXT[pos];
            pos = (pos + 1) % TEXT.length;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            if (remaining <= 0) {
                return -1;
            }
            // Never more than remaining, so the last read is short; e.g. size 100 and len 64 give
            // 64, then 36, then -1.
            int n = (int) Math.min(len, remaining);
            for (int i = 0; i < n; i++) {
                buf[off + i] = TEXT[pos];
                pos = (pos + 1) % TEXT.length;
            }
            remaining -= n;
            return n;
        }
    }

    /**
     * Random bytes (do not compress) up to the given length.
     */
    public static class RandomDataTestInputStream extends InputStream {
        private Random random = new Random();
        private long remaining;

        public RandomDataTestInputStream(long size) {
            this.remaining = size;
        }

        @Override
        public int read() {
            if (remaining <= 0) {
                return -1;
            }
            remaining--;
            // nextInt(256) keeps the value in 0..255 as read() requires.
            return random.nextInt(256);
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            if (remaining <= 0) {
                return -1;
            }
            int n = (int) Math.min(len, remaining);
            byte[] data = new byte[n];
            random.nextBytes(data);
            System.arraycopy(data, 0, buf, off, n);
            remaining -= n;
            return n;
        }
    }

    /**
     * Discards all bytes; the buffer passed to write is not looked at.
     */
    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] buf, int off, int len) {
        }
    }
}
