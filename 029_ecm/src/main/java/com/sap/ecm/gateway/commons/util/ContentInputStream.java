/*
 * Wraps uploaded content in a rewindable stream of known length, buffered by the OpenCMIS
 * ThresholdOutputStream either in memory or in a temp file. The constructor works in a fixed
 * order: it buffers the source, settles the MIME type with Tika or checks the one given,
 * virus-scans when asked, and finally chains one DigestInputStream per hash profile. Failures in
 * MIME handling and scanning close the buffered data before the exception leaves. All reads pass
 * through the outermost wrapper, so every byte read updates every digest, and rewind resets the
 * digests together with the buffer.
 */
package com.sap.ecm.gateway.commons.util;

import com.sap.ecm.gateway.filecontent.RewindableInputStream;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmUtilsApi;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.EcmVirusScannerException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.chemistry.opencmis.server.shared.ThresholdOutputStream;
import org.apache.chemistry.opencmis.server.shared.ThresholdOutputStream.ThresholdInputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;

public class ContentInputStream extends RewindableInputStream implements ContentProperties {

    private final static Logger logger = Logger.getLogger(ContentInputStream.class);
    
    /**
     * A single static Tika instance serves MIME detection for all instances.
     */
    private static final Tika TIKA = new Tika();
    
    /**
     * Holds the buffered bytes; length, the in-memory flag and rewind all come from it.
     */
    private final ThresholdInputStream thresholdInputStream;
    
    /**
     * Always the outermost wrapper of the chain; it is replaced while the digest chain is built.
     */
    private InputStreamWrapper stream;
    
    private final String detectedMimeType;
    private final boolean isChunk;
    private final String fileName;
    private final long length;
    private final boolean isInMemory;
    /**
     * Keyed by algorithm name; stays null when no hash profiles are given.
     */
    private HashMap<String, DigestInputStream> digestMap = null;
    /**
     * Set once hashing is active, since skipped bytes would bypass the digests and mark/reset
     * would feed bytes to them twice.
     */
    private boolean disableSkipping = false;
    
    public ContentInputStream(InputStream sourceStream, String fileName, String mimeType,
            File tempDir, int memoryThreshold, long maxContentSize, boolean isChunk, boolean virusScan,
            boolean virusScannerAllowFailure, String vsProfileName, List<String> hashProfiles, String repositoryId, EcmContext context) throws NoSuchAlgorithmException {
        // Every read, skip, mark and close method is overridden here, so reads are served from
        // this class's own fields.
        super(null, null);
        
        if (sourceStream == null) {
            throw new CmisInvalidArgumentException("Content stream parameter has an empty input stream!");
        }

        this.fileName = fileName;

        // An already buffered source is used as is, with no copy.
        if (sourceStream instanceof ThresholdInputStream) {
            thresholdInputStream = (ThresholdInputStream) sourceStream;
            stream = new InputStreamWrapper(thresholdInputStream);
        } else {
            ThresholdOutputStream out = null;
            out = new ThresholdOutputStream(tempDir, memoryThreshold, maxContentSize);
            try {
                // Copies in 64 KiB blocks; the output stream decides between memory and a temp
                // file under tempDir.
                byte[] buffer = new byte[64 * 1024];
                int b;

                while ((b = sourceStream.read(buffer)) > -1) {
                    out.write(buffer, 0, b);
                }

                // The output is closed to end writing before its buffered data is read back as an
                // input stream.
                out.close();
                thresholdInputStream = (ThresholdInputStream) out.getInputStream();
                stream = new InputStreamWrapper(thresholdInputStream);
            } catch (CmisBaseException cbe) {
                out.destroy(cbe);
                throw cbe;
            } catch (Exception e) {
                out.destroy(e);
                throw new CmisStorageException("Could not process content!", e);
            }
        }

        this.isChunk = isChunk;
        // Length and the in-memory flag are captured once here and never refreshed.
        length = thresholdInputStream.getLength();
        isInMemory = thresholdInputStream.isInMemory();

        // Chunks skip both MIME handling and the virus scan, so getMimeType returns null for them.
        if (this.isChunk) {
            detectedMimeType = null;
        } else {
            try {
                final String trimMimeType = (mimeType == null ? null : mimeType.trim());
                if (stream == null)
                    Tracer.logError(logger, "stream is null", null, repositoryId, context);

                // A null, blank or "application/octet-stream" type (any case) is detected from the
                // content, with the file name as a hint when present.
                if (mimeType == null || trimMimeType.length() == 0
                        || trimMimeType.equalsIgnoreCase(Const.APPLICATION_OCTET_STREAM)) {
                    if (fileName != null) {
                        detectedMimeType = TIKA.detect(stream, fileName);
                    } else {
                        detectedMimeType = TIKA.detect(stream);
                    }
                } else {
                    // A given type must have at least three characters and a slash neither first
                    // nor last: "a/b" passes, while "ab", "/pdf", "text/" and "text" are rejected.
                    // The trimmed value is kept.
                    if (trimMimeType.length() < 3) {
                        throw new CmisInvalidArgumentException("Invalid MIME type: " + mimeType);
                    }

                    int pos = trimMimeType.indexOf("/");
                    if (pos < 1 || pos == trimMimeType.length() - 1) {
                        throw new CmisInvalidArgumentException("Invalid MIME type: " + mimeType);
                    }

                    detectedMimeType = trimMimeType;
                }
                
            } catch (CmisBaseException cbe) {
                closeInteral();
                throw cbe;
            } catch (Exception e) {
                closeInteral();
                throw Tracer.createCmisRuntimeException("MIME type detection failed!", null, null, e, logger);
            }
        }
        
        // The scan works on the buffered bytes or temp file directly rather than on the stream.
        if (virusScan && !this.isChunk) {
            EcmVirusHelper vsiInstance = getVsiInstance(vsProfileName);
            
            try {
                if(thresholdInputStream.isInMemory()) 
                    vsiInstance.scanBytes(thresholdInputStream.getBytes(), thresholdInputStream.getLength(), repositoryId, fileName, null, context);
                else
                    vsiInstance.scanFile(thresholdInputStream.getTemporaryFile().getAbsoluteFile().getPath(), repositoryId, fileName, null, context);
                
            } catch (EcmVirusScannerException e) {
                Tracer.logWarning(logger, "virus scanner exception for file " + fileName, e, repositoryId, context);
                
                // With failures allowed, the content is taken unscanned and still hashed below.
                if(!virusScannerAllowFailure) {
                    closeInteral();
                    throw new CmisRuntimeException(e.getMessage(), e);
                }
                
            } catch (EcmVirusInfectionException e) {
                final String message = "Virus found! Profile: " + vsProfileName + " / Message: " + e.toString();
                Tracer.logWarning(logger, message, e, repositoryId, context);
                
                closeInteral();
                throw new CmisConstraintException("Virus found: " + e.getMessage(), e);
                
            } catch (Exception e) {
                final String message = "Virus scanner problem for file " + fileName + "! Profile: " + vsProfileName + " / Message: " + e.toString();
                AbstractTracer.logError(logger, message, e, repositoryId, context);
                
                if(!virusScannerAllowFailure) {
                	closeInteral();
                    throw new CmisConstraintException(message,e);
                }
            }
        }

        // Digests are set up last, so hashing starts with the first read by the caller.
        initDigestInputStreams(hashProfiles);

    }

    /**
     * Rebuilds the chain from the buffered stream, discarding the wrapper used during detection.
     * Each profile wraps the current outermost wrapper, so for [MD5, SHA-256] the result is
     * Wrapper(SHA-256 digest(Wrapper(MD5 digest(Wrapper(buffer))))), and one read updates both
     * digests.
     */
    private void initDigestInputStreams(List<String> hashProfiles) throws NoSuchAlgorithmException {
        stream = new InputStreamWrapper(thresholdInputStream);
        
        if (hashProfiles == null || hashProfiles.isEmpty())
            return;
        
        digestMap = new HashMap<String, DigestInputStream>();
        
        for (String hashProfile : hashProfiles) {
            // An unknown algorithm name throws NoSuchAlgorithmException out of the constructor.
            MessageDigest instance = MessageDigest.getInstance(hashProfile);
            DigestInputStream digestInputStream = new DigestInputStream(stream, instance);
            // A repeated name keeps only its last digest in the map, though both stay in the
            // chain.
            digestMap.put(hashProfile, digestInputStream);
            stream = new InputStreamWrapper(digestInputStream);
        }
        
        disableSkipping = true;
    }

    public String getMimeType() {
        return detectedMimeType;
    }

    public long length() {
        return length;
    }

    public boolean isChunk() {
        return isChunk;
    }

    /**
     * Digests are reset so that a full re-read after rewinding yields the same hashes as the first
     * read.
     */
    public void rewind() throws IOException {
        if (digestMap != null) {
            for (Entry<String, DigestInputStream> next : digestMap.entrySet()) {
                next.getValue().getMessageDigest().reset();
            }
        }
        thresholdInputStream.rewind();
    }

    /**
     * While hashing, this logs an error and reports 0 available bytes.
     */
    public int available() throws IOException {
        if (disableSkipping) {
            AbstractTracer.logError(logger, "ContentInputStream.mark", null,null,null);
            return 0;
        }
        return stream.available();
    }

    public synchronized void mark(int readlimit) {
        if (disableSkipping) {
            AbstractTracer.logError(logger, "ContentInputStream.mark",null,null,null);
        } else {
            stream.mark(readlimit);
        }
    }

    /**
     * While hashing, reset only logs and neither moves the position nor throws.
     */
    public synchronized void reset() throws IOException {
        if (disableSkipping) {
            AbstractTracer.logError(logger, "ContentInputStream.reset",null,null,null);
        } else {
            stream.reset();
        }
    }

    /**
     * While hashing, nothing is skipped and -1 is returned.
     */
    public long skip(long n) throws IOException {
        if (disableSkipping) {
            AbstractTracer.logError(logger, "ContentInputStream.skip",null,null,null);
            return -1;
        }

        return stream.skip(n);
    }

    /**
     * Returning false while hashing tells callers not to use mark and reset.
     */
    public boolean markSupported() {
        if (disableSkipping) {
            AbstractTracer.logError(logger, "ContentInputStream.mark",null,null,null);
            return false;
        }

        return stream.markSupported();
    }

    /**
     * Reading through the outermost wrapper is what feeds the digests.
     */
    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    public void close() throws IOException {
        closeInteral();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isInMemory() {
        return isInMemory;
    }

    /**
     * Closes the outermost wrapper without its caller check; the close then passes down the chain
     * to the buffered stream, and an IOException is only logged.
     */
    protected void closeInteral() {
        try {
            stream.closeWithoutLogging();
        } catch (IOException ioe) {
            AbstractTracer.logError(logger, "Closing temp file failed: " + ioe.getMessage(), ioe, null, null);
        }
    }

    /**
     * A null result is thrown inside the try, so it is caught below and replaced by a new "Cannot
     * get virus scanner instance!" exception built from it.
     */
    protected EcmVirusHelper getVsiInstance(final String vsProfileName) {
        try {
            EcmVirusHelper result = EcmVirusHelperImpl.getInstance(vsProfileName);
            if (result == null) {
                throw Tracer.createCmisRuntimeException("Invalid virus scanner profile: " + vsProfileName, null, null, null, logger);
            }
            return result;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException("Cannot get virus scanner instance!", null, null, e, logger);
        }
    }

    /**
     * Both hash getters pass the digest map, which is null without hash profiles, and the length
     * captured at construction.
     */
    @Override
    public List<String> getHashesAsPropValues() {
        List<String> result = EcmUtils.getHashesAsPropValues(digestMap, length());
        return result;
    }
    
    public Map<String, byte[]> getHashes() {
        Map<String, byte[]> result = EcmUtils.getHashes(digestMap, length());
        return result;
    }
    
    /**
     * A FilterInputStream whose close reports unexpected callers.
     */
    private static class InputStreamWrapper extends FilterInputStream {
        private static final Logger LOG = Logger.getLogger(InputStreamWrapper.class);

        public InputStreamWrapper(InputStream in) {
            super(in);
        }

        /**
         * The stack is captured only when ERROR logging is on; an error is logged unless the call
         * comes through EcmUtils.close or a JDBC executeUpdate, and the stream is closed either
         * way.
         */
        @Override
        public void close() throws IOException {
            if (LOG.isEnabledFor(Level.ERROR)) {
                Throwable t = new Throwable("Advanced BLAME technology");
                String stackTraceAsString = EcmUtilsApi.getStackTraceAsString(t);

                if (!stackTraceAsString.contains("EcmUtils.close(") &&
                        !stackTraceAsString.contains("com.sap.db.jdbc.CallableStatementSapDB.executeUpdate(")) {
                    LOG.error("Someone closed this stream where he shouldn't", t);
                }
            }

            super.close();
        }

        public void closeWithoutLogging() throws IOException {
            super.close();
        }
    }
}
