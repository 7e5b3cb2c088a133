/*
 * Drains the temporary file writer's pipe into an OpenCMIS ThresholdOutputStream, which keeps
 * small content in memory and larger content in a temporary file, while computing one digest per
 * configured hash profile. Afterwards it publishes length, MIME type, hashes and a rewindable view
 * of the stored content through the input stream. It then scans the content for viruses if the
 * repository asks for it, and commits. Any exception is logged according to its kind and passed to
 * destroy, which ends the fork for all parties.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;

import java.io.File;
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
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.server.shared.ThresholdOutputStream;
import org.apache.chemistry.opencmis.server.shared.ThresholdOutputStream.ThresholdInputStream;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;

public class TemporaryFileWriterThread extends Thread {
	private static Logger logger = Logger.getLogger(TemporaryFileWriterThread.class);
	private static final Tika TIKA = new Tika();
	private TemporaryFileWriterInputStream inputStream;
	private RepositoryDao repDao;

  private List<String> hashProfiles;
  /**
   * Filled by writeToTempFile with one entry per hash profile, and read once the copy is done to
   * build the hash values.
   */
  private HashMap<String, DigestInputStream> digestMap = new HashMap<String, DigestInputStream>();

  private boolean virusScannerEnabled = false;
  private boolean virusScannerAllowFailure = false;
  private String virusScannerProfile = null;

  private String mimeType;
  private String fileName;

	public TemporaryFileWriterThread(
    TemporaryFileWriterInputStream inputStream, RepositoryDao repDao) {
		this.inputStream = inputStream;
		this.repDao = repDao;
	}
	
	/**
	 * Reads hash profiles and virus scanner settings from the repository info. run calls it after
	 * any replacement of repDao, so the settings come from that repository.
	 */
	private void init() {
    RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();

    this.hashProfiles = repInfo.getAdditionalSettings().getHashProfiles();

    this.virusScannerEnabled = repInfo.isVirusScannerEnabled();
    this.virusScannerAllowFailure = repInfo.isVirusScannerAllowFailure();
    this.virusScannerProfile = repInfo.getVirusScannerProfile();
  }

	@Override
	public void run() {
	  try {
      // Check for the dummy tenant
      EcmContext ecmContextOrig = repDao.getContext();
      // For the dummy tenant this blocks until the servlet request has been handed to the fork. It
      // then rebuilds repDao from a master context derived from that request.
      if (ecmContextOrig.getTenant().equals("dummyTenant")) {
        TenantApiHelper.inheritFromParentThread();
        EcmContext ecmContextMaster = EcmConfigForMongoDbMaster.getContextWithMasterCounterWithSimpleDr(inputStream.httpServletRequest());
        repDao = RepositoryDao.getRepositoryDao(ecmContextMaster, repDao.getRepositoryId());
      }

      init();

      File tempDir = EcmConfig.getTmpDir(false);
      int memoryThreshold = EcmConfig.getMaxFileSizeInMemoryOrDefaultInBytes();
      long maxContentSize = EcmConfig.getMaxContentSize();

      // Use OpenCMIS utility class to write the temporary file to create the
      // temporary file and get size and hash values
      ThresholdOutputStream out = new ThresholdOutputStream(
        tempDir, memoryThreshold, maxContentSize);
      writeToTempFile(out);

      ThresholdInputStream thresholdInputStream = null;
      try {
        thresholdInputStream = (ThresholdInputStream) out.getInputStream();
        inputStream.setContentStreamLength(thresholdInputStream.getLength());

        // Values the OpenCMIS side stored. The MIME type and name are only hints for detection,
        // and the name also appears in virus scanner messages.
        mimeType = inputStream.contentStreamMimeTypeFromOpenCmis();
        fileName = inputStream.contentStreamFileNameFromOpenCmis();
        String detectedMimeType = detectMimeType(thresholdInputStream, mimeType, fileName);
        inputStream.setContentStreamMimeType(detectedMimeType);
        
        // The digests are read only now, after the copy consumed the whole pipe, so each hash
        // covers every byte.
        List<String> hashes = EcmUtils.getHashesAsPropValues(digestMap, thresholdInputStream.getLength());
        inputStream.setContentStreamHashesAsPropValues(hashes);

 	      // The rewindable stream is published before the scan, but commit comes after it. If the
 	      // scan throws, commit never runs, and destroy makes the other parties' commits throw.
 	      RewindableThresholdInputStream rewindableThresholdInputStream =
	        new RewindableThresholdInputStream(thresholdInputStream);
          inputStream.setTemporaryFileInputStream(rewindableThresholdInputStream);

        scanForVirus(thresholdInputStream);

        inputStream.commit();
      } finally {
        thresholdInputStream.close();
      }
    } catch (CmisBaseException e) {
      if (e instanceof CmisPermissionDeniedException) {
				Tracer.logWarning(logger, "TemporaryFileWriterThread.run", e,
					repDao.getRepositoryId(), repDao.getContext());
      } else if (e instanceof CmisRuntimeException) {
				Tracer.logError(logger, "TemporaryFileWriterThread.run", e,
					repDao.getRepositoryId(), repDao.getContext());
			} else {
				AbstractTracer.logInfo(logger, "TemporaryFileWriterThread.run", e, repDao.getRepositoryId(),
			    true, repDao.getContext());
			}
			inputStream.destroy(e);

    } catch (Exception e) {
			Tracer.logError(logger, "TemporaryFileWriterThread.run", e,
				repDao.getRepositoryId(), repDao.getContext());
			inputStream.destroy(e);
    }
  }

  /**
   * Each profile is passed to MessageDigest.getInstance, so profiles must be algorithm names, and
   * an unknown one throws NoSuchAlgorithmException before any byte is copied. The digest streams
   * are chained, so with profiles MD5 then SHA-256 the loop reads from SHA-256(MD5(pipe)) and both
   * digests see the same bytes.
   */
  private void writeToTempFile(ThresholdOutputStream out)
    throws NoSuchAlgorithmException {

    InputStream wrappedInputStream = inputStream;
    if ((hashProfiles != null) && (!hashProfiles.isEmpty())) {
      for (String hashProfile: hashProfiles) {

        MessageDigest instance;
          instance = MessageDigest.getInstance(hashProfile);
        DigestInputStream digestInputStream =
          new DigestInputStream(wrappedInputStream, instance);

        digestMap.put(hashProfile, digestInputStream);
        wrappedInputStream = digestInputStream;
      }
    }

 	  // False only while out.write runs, so the catch can tell a failure writing the content apart
 	  // from a failure reading the pipe or closing out.
 	  boolean isRead = true;
    try {
  		byte buffer[] = new byte[65536];
			int b;
			// Copies in 64 KiB chunks until read returns -1 at end of stream.
			while ((b = wrappedInputStream.read(buffer)) > -1) {
				isRead = false;
				out.write(buffer, 0, b);
				isRead = true;
			}
			isRead = true;
			out.close();
  	} catch (Exception e) {
      // Permission denied is rethrown as it is, a write failure becomes CmisRuntimeException, and
      // a read or close failure becomes CmisInvalidArgumentException. Each path destroys out
      // first.
      if (e instanceof CmisPermissionDeniedException) {
				Tracer.logWarning(logger, "TemporaryFileWriterThread.run", e,
					repDao.getRepositoryId(), repDao.getContext());
  			out.destroy(e);
  			throw (CmisPermissionDeniedException) e;
			} else if (!isRead) {
				Tracer.logError(logger, "TemporaryFileWriterThread.run", e,
					repDao.getRepositoryId(), repDao.getContext());
  			out.destroy(e);
  			throw new CmisRuntimeException(e.getMessage(), e);
			} else {
				Tracer.logWarning(logger, "TemporaryFileWriterThread.run", e,
					repDao.getRepositoryId(), repDao.getContext());
  			out.destroy(e);
  			throw new  CmisInvalidArgumentException(e.getMessage(), e);
			}
    }
  }

  private void scanForVirus(ThresholdInputStream thresholdInputStream) {
    if (virusScannerEnabled) {
      // Obtained outside the try, so a scanner instance that cannot be obtained fails the upload
      // even when scanner failures are allowed.
      EcmVirusHelper vsiInstance = getVsiInstance(virusScannerProfile);
      try {
        // Content held in memory is scanned as bytes; otherwise the temporary file is scanned by
        // its absolute path.
        if (thresholdInputStream.isInMemory()) {
          vsiInstance.scanBytes(
            thresholdInputStream.getBytes(), thresholdInputStream.getLength(),
            repDao.getRepositoryId(), fileName, null,
            repDao.getContext());
        } else {
          vsiInstance.scanFile(
            thresholdInputStream.getTemporaryFile().getAbsoluteFile().getPath(),
            repDao.getRepositoryId(), fileName, null, repDao.getContext());
        }
      } catch (EcmVirusInfectionException e) {
        String message = "Virus found! File:" + fileName + " / Profile: "
          + virusScannerProfile + " / Message: " + e.toString();
				Tracer.logWarning(logger, message, e, repDao.getRepositoryId(),
					repDao.getContext());
        throw new CmisConstraintException("Virus found: " + e.getMessage(), e);
      } catch (Exception e) {
        String message = "Virus scanner problem! File:" + fileName + " / Profile: "
          + virusScannerProfile + " / Message: " + e.toString();
			  AbstractTracer.logError(logger, message, e, repDao.getRepositoryId(),
				  repDao.getContext());
        if (virusScannerAllowFailure) {
          return;
        }
        if (EcmConfig.containsGeneralString("enableVirusConstrainedEx:enabled")) {
          throw new CmisConstraintException(message, e);
        } else {
          throw new CmisRuntimeException(message, e);
        }
      }
    }
  }

  /**
   * The exception for a null instance is thrown inside the try, so the catch below catches it and
   * passes it into the generic "Cannot get virus scanner instance!" exception.
   */
  private EcmVirusHelper getVsiInstance(String vsProfileName) {
    try {
      EcmVirusHelper result =
        EcmVirusHelperImpl.getInstance(vsProfileName);
      if (result == null) {
        throw Tracer.createCmisRuntimeException("Invalid virus scanner profile: "
          + vsProfileName, null, null, null, logger);
      }
      return result;
    } catch (Exception e) {
      throw Tracer.createCmisRuntimeException(
        "Cannot get virus scanner instance!", null, null, e, logger);
    }
  }

  /**
   * Tika runs when the client gave no useful type, using the file name as an extra hint when
   * present; otherwise the client's type is only validated and trimmed. Example:
   * "application/octet-stream" goes to Tika, while " text/plain " comes back as "text/plain". A
   * null or blank result falls back to "application/octet-stream".
   */
  private String detectMimeType(
  	ThresholdInputStream thresholdInputStream, String mimeType, String fileName) throws IOException {
  	String detectedMimeType = null;
    if (useTika(mimeType)) {
      if (fileName != null) {
        detectedMimeType = TIKA.detect(thresholdInputStream, fileName);
      } else {
        detectedMimeType = TIKA.detect(thresholdInputStream);
      }
    } else {
      detectedMimeType = checkAndAdaptMimeType(mimeType);
    }

    if ((detectedMimeType == null) || (detectedMimeType.trim().length() == 0)) {
      detectedMimeType = "application/octet-stream";
    }

    return detectedMimeType;
  }

  /**
   * Requires a non-null value that, once trimmed, has at least three characters and a slash that
   * is neither first nor last. Examples: "text/plain" passes; "text/" fails because the slash at
   * index 4 is last; "/abc" fails with the slash at index 0; "abc" fails with no slash.
   */
  public static String checkAndAdaptMimeType(String mimeType) {
    if (mimeType == null) {
      throw new CmisInvalidArgumentException("Invalid MIME type: " + mimeType);
    }

    String trimMimeType = mimeType.trim();

    if (trimMimeType.length() < 3) {
      throw new CmisInvalidArgumentException("Invalid MIME type: " + mimeType);
    }

    int pos = trimMimeType.indexOf("/");
    if ((pos < 1) || (pos == (trimMimeType.length() - 1))) {
      throw new CmisInvalidArgumentException("Invalid MIME type: " + mimeType);
    }

    return trimMimeType;
  }

  /**
   * True for null, blank, or exactly "application/octet-stream" ignoring case. The value is not
   * trimmed here, so "application/octet-stream " with a trailing space returns false and is
   * trimmed by checkAndAdaptMimeType instead.
   */
  public static boolean useTika(String mimeType) {
  	if (mimeType == null || mimeType.trim().length() == 0)
  		return true;
  	if (mimeType.equalsIgnoreCase("application/octet-stream"))
  		return true;
  	
  	return false;
  }
}
