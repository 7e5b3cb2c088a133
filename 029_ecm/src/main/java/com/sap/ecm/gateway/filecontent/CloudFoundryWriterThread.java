/*
 * Worker thread that consumes an upload stream once to gather what the repository needs about its
 * content. It loads the repository's hash profiles and virus-scanner flags, stacks one
 * DigestInputStream per hash profile on the source and puts a size-limiting counter on top. The
 * MIME type comes either from the virus scanner or from Tika, and the rest of the stream is then
 * drained so the digests and the length cover all of the content. The results and a non-rewindable
 * stream are handed back to the source before commit, and any failure ends in destroy with the
 * exception.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmVirusException;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;

public class CloudFoundryWriterThread extends Thread {

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static Logger logger = Logger.getLogger(CloudFoundryWriterThread.class);
    private static final Tika TIKA = new Tika();
    private TemporaryFileWriterInputStream inputStream;
    private RepositoryDao repDao;
    private List<String> hashProfiles;
    /**
     * Maps each hash profile name to the DigestInputStream computing it; filled by wrapInputStream
     * and read only after the stream is drained.
     */
    private HashMap<String, DigestInputStream> digestMap = new HashMap<String, DigestInputStream>();
    private boolean virusScannerEnabled = false;
    private boolean virusScannerAllowFailure = false;

    public CloudFoundryWriterThread(TemporaryFileWriterInputStream inputStream, RepositoryDao repDao) {
        this.inputStream = inputStream;
        this.repDao = repDao;
    }

    /**
     * Must run before wrapInputStream, which reads hashProfiles.
     */
    private void init() {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        hashProfiles = repInfo.getAdditionalSettings().getHashProfiles();
        virusScannerEnabled = repInfo.isVirusScannerEnabled();
        virusScannerAllowFailure = repInfo.isVirusScannerAllowFailure();
    }

    @Override
    public void run() {
        try {
            // For the tenant "dummyTenant", a context is built from the request carried by the
            // source stream, and the DAO is looked up again for the same repository id, so init
            // reads the settings of the resolved repository.
            if (repDao.getContext().getTenant().equals("dummyTenant")) {
                EcmContext context = EcmConfigForMongoDbMaster
                        .getContextWithMasterCounterWithSimpleDr(inputStream.httpServletRequest());
                repDao = RepositoryDao.getRepositoryDao(context, repDao.getRepositoryId());
            }
            init();
            CloudFoundryThresholdCountInputStream thresholdCountInputStream = wrapInputStream();
            readInputStream(thresholdCountInputStream);
            // These setters run only after the stream is fully drained, since length and hashes
            // are final only then; commit comes last.
            inputStream.setContentStreamMimeType(thresholdCountInputStream.getDetectedMimeType());
            inputStream.setContentStreamLength(thresholdCountInputStream.getLength());
            List<String> hashes = EcmUtils.getHashesAsPropValues(digestMap, thresholdCountInputStream.getLength());
            inputStream.setContentStreamHashesAsPropValues(hashes);
            // The stream handed over throws on both rewind and getMimeType.
            CloudFoundryRewindableInputStream rewindableInputStream = new CloudFoundryRewindableInputStream();
            inputStream.setTemporaryFileInputStream(rewindableInputStream);
            inputStream.commit();
        } catch (CmisBaseException e) {
            // Runtime exceptions are logged as errors; constraint and argument exceptions, such as
            // too-large content or a found virus, are logged only as warnings.
            if (e instanceof CmisRuntimeException) {
                Tracer.logError(logger, "TemporaryFileWriterThread.run", e, repDao.getRepositoryId(),
                        repDao.getContext());
            } else {
                Tracer.logWarning(logger, "TemporaryFileWriterThread.run", e, repDao.getRepositoryId(),
                        repDao.getContext());
            }
            inputStream.destroy(e);
        } catch (Exception e) {
            Tracer.logError(logger, "TemporaryFileWriterThread.run", e, repDao.getRepositoryId(), repDao.getContext());
            inputStream.destroy(e);
        }
    }

    private CloudFoundryThresholdCountInputStream wrapInputStream() throws NoSuchAlgorithmException {
        long maxContentSize = EcmConfig.getMaxContentSize();
        InputStream wrappedInputStream = inputStream;
        // With no profiles the counter wraps the source directly and digestMap stays empty. Each
        // new digest stream wraps the previous one, so with profiles MD5 and SHA-256 the chain is
        // counter, SHA-256, MD5, source, and every byte read through the counter updates both
        // digests.
        if (hashProfiles != null && !hashProfiles.isEmpty()) {
            // create DigestInputStreams for each hash
            for (String hashProfile : hashProfiles) {
                // An unsupported profile name throws NoSuchAlgorithmException here.
                MessageDigest instance = MessageDigest.getInstance(hashProfile);
                DigestInputStream digestInputStream = new DigestInputStream(wrappedInputStream, instance);
                digestMap.put(hashProfile, digestInputStream);
                wrappedInputStream = digestInputStream;
            }
        }
        CloudFoundryThresholdCountInputStream thresholdCountInputStream = new CloudFoundryThresholdCountInputStream(
                repDao, wrappedInputStream, maxContentSize);
        return thresholdCountInputStream;
    }

    private void readInputStream(CloudFoundryThresholdCountInputStream thresholdCountInputStream)
            throws IOException, NoSuchAlgorithmException {
        String detectedMimeType = null;
        // Both branches read from the counter, so bytes consumed during detection are counted and
        // hashed like the rest.
        if (virusScannerEnabled) {
            detectedMimeType = virusScanningWithMimeTypeDetection(thresholdCountInputStream);
        } else {
            detectedMimeType = detectMimeTypeWithTika(thresholdCountInputStream);
        }
        thresholdCountInputStream.setDetectedMimeType(detectedMimeType);
        readRestOfStream(thresholdCountInputStream);
    }

    private void readRestOfStream(InputStream in) throws NoSuchAlgorithmException {
        try {
            // Reads in 64 KiB blocks and discards the data; the loop ends only when read returns
            // -1.
            byte[] buffer = new byte[65536];
            while (in.read(buffer) > -1) {
            }
        } catch (IOException e) {
            Tracer.logWarning(logger, "TemporaryFileWriterThread.run", e, repDao.getRepositoryId(), repDao.getContext());
            throw new CmisInvalidArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The MIME type reported by the scanner is reconciled with the type given through OpenCMIS.
     */
    private String virusScanningWithMimeTypeDetection(
            CloudFoundryThresholdCountInputStream thresholdCountInputStream) {
        String detectedMimeType = virusScan(thresholdCountInputStream);
        String mimeType = inputStream.contentStreamMimeTypeFromOpenCmis();
        String result = findCorrectMime(detectedMimeType, mimeType);
        return result;
    }

    /**
     * A declared type other than empty or octet-stream wins, but it must pass
     * checkAndAdaptMimeType; otherwise the detected type is kept, falling back to octet-stream.
     * Declared "text/plain" with detected "application/pdf" gives "text/plain"; declared
     * "application/octet-stream" with detected "image/png" gives "image/png"; both null gives
     * "application/octet-stream".
     */
    private String findCorrectMime(String detectedMimeType, String mimeType) {
        if (!isEmptyOrOctedStream(mimeType)) {
            detectedMimeType = checkAndAdaptMimeType(mimeType);
        }
        if (isEmptyOrOctedStream(detectedMimeType)) {
            detectedMimeType = APPLICATION_OCTET_STREAM;
        }
        return detectedMimeType;
    }

    private String virusScan(CloudFoundryThresholdCountInputStream thresholdCountInputStream) {
        try {
            String foundMimeType = virusScanExternal(thresholdCountInputStream, null, null);
            return foundMimeType;
        } catch (EcmVirusInfectionException e) {
            String fileName = inputStream.contentStreamFileNameFromOpenCmis();
            String message = new StringBuilder("Virus found! File:").append(fileName).append(" - Message: ")
                    .append(e.toString()).toString();
            Tracer.logWarning(logger, message, e, repDao.getRepositoryId(), repDao.getContext());
            throw new CmisConstraintException(new StringBuilder("Virus found: ").append(e.getMessage()).toString(), e);
        } catch (Exception e) {
            // If the counter recorded a failure, such as the size limit being passed during
            // scanning, that exception is thrown instead of a scanner error.
            if (thresholdCountInputStream.getClientError() != null) {
                // client error
                throw thresholdCountInputStream.getClientError();
            } else {
                String fileName = inputStream.contentStreamFileNameFromOpenCmis();
                String message = new StringBuilder("Virus scanner problem! File:").append(fileName).append(" - Message: ")
                        .append(e.toString()).toString();
                AbstractTracer.logError(logger, message, e, repDao.getRepositoryId(), repDao.getContext());
                // When failures are allowed, the upload proceeds with octet-stream as the detected
                // type, so a declared type can still win in findCorrectMime.
                if (virusScannerAllowFailure) {
                    return APPLICATION_OCTET_STREAM;
                }
                // The general configuration string decides whether a scanner failure is reported
                // as a constraint exception or a runtime exception.
                if (EcmConfig.containsGeneralString("enableVirusConstrainedEx:enabled")) {
                    throw new CmisConstraintException(message, e);
                } else {
                    throw new CmisRuntimeException(message, e);
                }
            }
        }
    }

    /**
     * Here inputStream is the parameter, the counter passed by virusScan, not the field. An
     * EcmVirusException from the scanner is rethrown as EcmVirusInfectionException, which
     * virusScan treats as an infection.
     */
    private String virusScanExternal(InputStream inputStream, String mimeType, String fileName)
            throws EcmVirusInfectionException, IOException {
        EcmVirusHelper virusHelper = EcmVirusHelperImpl.getInstance();
        try {
            String foundType = virusHelper.scanStream(inputStream);
            return foundType;
        } catch (EcmVirusException virusException) {
            throw new EcmVirusInfectionException(virusException);
        }
    }

    private String detectMimeTypeWithTika(CloudFoundryThresholdCountInputStream thresholdCountInputStream)
            throws IOException {
        // Tika detects the type from the leading bytes read through the counter.
        String detectedMimeType = TIKA.detect(thresholdCountInputStream);
        String mimeType = inputStream.contentStreamMimeTypeFromOpenCmis();
        String result = findCorrectMime(detectedMimeType, mimeType);
        return result;
    }

    /**
     * Returns the trimmed type if it has at least three characters and a slash that is neither
     * first nor last; otherwise throws CmisInvalidArgumentException, also for null. " text/plain "
     * gives "text/plain", while "/ab" and "ab/" are rejected.
     */
    public static String checkAndAdaptMimeType(String mimeType) {
        if (mimeType == null) {
            throw new CmisInvalidArgumentException(new StringBuilder("Invalid MIME type: ").append(mimeType).toString());
        }
        String trimMimeType = mimeType.trim();
        if (trimMimeType.length() < 3) {
            throw new CmisInvalidArgumentException(new StringBuilder("Invalid MIME type: ").append(mimeType).toString());
        }

        int pos = trimMimeType.indexOf("/"); //$NON-NLS-1$
        if (pos < 1 || pos == (trimMimeType.length() - 1)) {
            throw new CmisInvalidArgumentException(new StringBuilder("Invalid MIME type: ").append(mimeType).toString());
        }
        return trimMimeType;

    }

    /**
     * True for null, blank, or octet-stream in any letter case; findCorrectMime uses it both to
     * ignore uninformative declared types and to apply the fallback.
     */
    public static boolean isEmptyOrOctedStream(String mimeType) {
        if (mimeType == null || mimeType.trim().length() == 0
                || mimeType.equalsIgnoreCase(APPLICATION_OCTET_STREAM)) {
            return true;
        }
        return false;
    }
}
