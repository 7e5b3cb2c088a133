/*
 * Content stream built from a file name, length, MIME type, input stream and last-modified date,
 * all passed unchanged to LastModifiedContentStreamImpl. It adds the ContentLengthContentStream
 * interface so callers can recognize it by that type.
 */
package com.sap.ecm.gateway.commons.util;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.commons.data.ContentLengthContentStream;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.LastModifiedContentStreamImpl;

/**
 * EcmLastModifiedContentStream class
 * 
 */
public class EcmLastModifiedContentStream extends LastModifiedContentStreamImpl implements ContentLengthContentStream
{
  private static final long serialVersionUID = -4076694552899077290L;

  public EcmLastModifiedContentStream(String fileName, BigInteger contentStreamLength, String mimeType, InputStream stream, GregorianCalendar lastModified)
  {
    super(fileName, contentStreamLength, mimeType, stream, lastModified);
  }  
}
