package com.sap.ecm.server.internal;

import java.io.InputStream;

/**
 * This interface handles virus scan of a file
 *
 */
 public interface EcmVirusHelper {

  /**
   * Scans a file for potential virus
   *
   * @param path
   * @param fileName
   * @param mimeType
   * @param documentLength
   * @param context
   * @throws EcmVirusException
   */
  public void scanFile(final String path, final String fileName, final String mimeType, final Long documentLength, final AbstractEcmContext context)throws EcmVirusException;

  /**
   * Scans bytes for potential virus
   *
   * @param byteData
   * @param byteLength
   * @param fileName
   * @param mimeType
   * @param length
   * @param context
   * @throws EcmVirusException
   */
  public void scanBytes(final byte[] byteData, final long byteLength, final String fileName, final String mimeType, final Long length, final AbstractEcmContext context)throws EcmVirusException;

  /**
   * Scans bytes for potential virus
   *
   * @param bytes
   * @throws EcmVirusException
   */
  public void scanBytes(final byte[] bytes) throws EcmVirusException;

  /**
   * Scans a byte stream for potential virus
   *
   * @param stream
   * @throws EcmVirusException
   */
  public String scanStream(final InputStream stream)throws EcmVirusException;

  /**
   * Gets virus scanner information
   *
   */
  public String getInfo() throws EcmVirusException;

}
