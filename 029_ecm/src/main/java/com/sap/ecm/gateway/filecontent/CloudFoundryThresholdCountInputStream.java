/*
 * Wraps another stream and counts the bytes that pass through read and skip, refusing to go beyond
 * a fixed maximum. Each read or skip first delegates and then adds the returned count. If the
 * running total would pass the limit, a CmisConstraintException is raised. The same method's catch
 * turns it, like any failure from the wrapped stream, into a logged CmisInvalidArgumentException
 * that is also kept for getClientError. The detected MIME type is only stored here, for callers
 * that set it. Mark, reset and close leave the wrapped stream alone.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.io.IOException;
import java.io.InputStream;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class CloudFoundryThresholdCountInputStream extends InputStream {

    private static Logger logger = Logger.getLogger(CloudFoundryThresholdCountInputStream.class);
    private RepositoryDao repDao;
    private InputStream inputStream;
    private long maxContentSize;
    /**
     * Bytes accepted so far; it never exceeds maxContentSize because the check runs before the
     * addition.
     */
    private long length = 0;
    private String detectedMimeType = null;
    /**
     * Null until a read or skip fails; then holds the exception last thrown to the caller, so code
     * that later catches a different error can still get this cause.
     */
    private CmisInvalidArgumentException clientError = null;

    public CloudFoundryThresholdCountInputStream(RepositoryDao repDao, InputStream inputStream, long maxContentSize) {
        this.repDao = repDao;
        this.inputStream = inputStream;
        this.maxContentSize = maxContentSize;
    }

    @Override
    public int hashCode() {
        return inputStream.hashCode();
    }

    @Override
    public int read(byte[] b) throws IOException {
        try {
            int tmpLength = inputStream.read(b);
            // The bytes are already in b when the count is checked. With a limit of 100 and 90
            // counted, a read of 20 makes 110, so the caller gets a CmisInvalidArgumentException
            // whose message is "Content too big!".
            checkAndAdaptLength(tmpLength);
            return tmpLength;
        } catch (Exception e) {
            throw setClientError(e, "CloudFoundryThresholdCountInputStream.read(byte[] b)");
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int tmpLength = inputStream.read(b, off, len);
            checkAndAdaptLength(tmpLength);
            return tmpLength;
        } catch (Exception e) {
            throw setClientError(e, "CloudFoundryThresholdCountInputStream.read(byte[] b, int off, int len)");
        }
    }

    @Override
    public int read() throws IOException {
        try {
            int result = inputStream.read();
            // A single-byte read returns the byte value, not a count, so one byte is counted
            // explicitly and end of stream (-1) adds nothing.
            if (result != -1) {
                checkAndAdaptLength(1);
            }
            return result;
        } catch (Exception e) {
            throw setClientError(e, "CloudFoundryThresholdCountInputStream.read()");
        }

    }

    @Override
    public long skip(long n) throws IOException {
        try {
            long result = inputStream.skip(n);
            // Skipped bytes count toward the limit as well.
            checkAndAdaptLength(result);
            return result;
        } catch (Exception e) {
            throw setClientError(e, "CloudFoundryThresholdCountInputStream.skip()");
        }
    }

    private CmisInvalidArgumentException setClientError(Exception e, String message) {
        if (repDao != null) {
            Tracer.logWarning(logger, message, e, repDao.getRepositoryId(), repDao.getContext());
        } else {
            Tracer.logWarning(logger, message, e, null, null);
        }
        clientError = new CmisInvalidArgumentException(e.getMessage(), e);
        return clientError;
    }

    private void checkAndAdaptLength(long tmpLength) {
        // Zero and -1 (end of stream) change nothing; a total equal to the limit is allowed, e.g.
        // 90 plus 10 with a limit of 100.
        if (tmpLength <= 0) {
            return;
        }
        if (length + tmpLength > maxContentSize) {
            throw new CmisConstraintException("Content too big!");
        }
        length += tmpLength;
    }

    @Override
    public boolean equals(Object obj) {
        return inputStream.equals(obj);
    }

    @Override
    public String toString() {
        return inputStream.toString();
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        // Only logs: the new CmisRuntimeException supplies the caller's stack trace, and the
        // wrapped stream is not closed here.
        Tracer.logWarning(logger, "CloudFoundryThresholdCountInputStream.close", new CmisRuntimeException(), null, null);
    }

    @Override
    public void mark(int readlimit) {
        // do nothing
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void reset() throws IOException {
        // do nothing
    }

    public long getLength() {
        return length;
    }

    public String getDetectedMimeType() {
        return detectedMimeType;
    }

    public void setDetectedMimeType(String detectedMimeType) {
        this.detectedMimeType = detectedMimeType;
    }

    public CmisInvalidArgumentException getClientError() {
        return clientError;
    }
}
