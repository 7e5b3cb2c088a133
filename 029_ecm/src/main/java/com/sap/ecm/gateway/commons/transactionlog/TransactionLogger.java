/*
 * Owns the single transaction log file and the request-attribute plumbing that feeds it. Request
 * code stores a main TransactionInfos, and optionally additional ones, on the request through the
 * static helpers. log then builds one field list from the request data, the entry fields and the
 * log4j correlation id. The synchronized write appends that list as one '#'-separated UTF-8 line,
 * prefixed by a local timestamp, to ecm_transaction.log in the relative log directory. The stream
 * opens lazily; once the line count passes its limit, the file is renamed to an _01 backup, which
 * removeAndCompress can gzip.
 */
package com.sap.ecm.gateway.commons.transactionlog;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.AbstractTransactionLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class TransactionLogger extends AbstractTransactionLogger {

	private static final String ECM_TRANS_LOG_ENTRIES = "ecmTransLogEntries";
	private static final String ECM_ADD_TRANS_LOG_ENTRIES = "ecmAddTransLogEntries";
	public static long HUNDRED_THOUSAND = 100000;
	public static final int MAX_NUM_OF_FILES = 20;
  
  private static final Logger LOG = Logger.getLogger(TransactionLogger.class);
  private static final String PATH_LOG_DIR = "log";
  private static final TransactionLogger INSTANCE = new TransactionLogger();
  private static final String TRANSACTION_FILE_PREFIX = "ecm_transaction";
  private static final String TRANSACTION_FILE_SUFFIX = ".log";
  private static final String TRANSACTION_FILE = TRANSACTION_FILE_PREFIX + TRANSACTION_FILE_SUFFIX;
  private static final byte SEPARATOR = '#';

  private File logDir = null;
  private File trancactionFile = null;
  private OutputStream logStream = null;
  /**
   * Counts lines against the rotation limit; it is recomputed from the file size whenever the
   * stream is reopened.
   */
  private long counter = 0;

  public static TransactionLogger getInstance() {
    return INSTANCE;
  }

  private TransactionLogger() {
  }

  /**
   * Inserts the timestamp at the head of the given list, so the caller's list is changed. Any
   * failure, a failed rotation included, is logged and closes the stream, so that line is lost and
   * the next call reopens the file.
   */
  synchronized public void write(LinkedList<String> values) {
    try {
      deleteOrReplaceFile();
      initLogStream();

      // add timestamp
      final String timestamp = getFormatedTimestamp();
      values.addFirst(timestamp);

      for (int i = 0; i < values.size(); i++) {
        if (i > 0)
          logStream.write(SEPARATOR);

        // Null values are written as the text null.
        final byte[] value = (values.get(i) == null ? "null" : values.get(i)).getBytes("UTF-8");

        logStream.write(value);
      }
      logStream.write('\n');
      logStream.flush();
      counter++;

    } catch (final Exception e) {
      AbstractTracer.logError(LOG, "Cannot write transaction log", e, null, null);
      close();
    }
  }

  /**
   * Formats local time as yyyy-MM-dd HH:mm:ss; Calendar months start at 0, hence the +1.
   */
  private String getFormatedTimestamp() {
    final GregorianCalendar cal = new GregorianCalendar();
    final StringBuilder sb = new StringBuilder();
    sb.append(cal.get(Calendar.YEAR));
    sb.append('-');
    sb.append(padTwo(cal.get(Calendar.MONTH) + 1));
    sb.append('-');
    sb.append(padTwo(cal.get(Calendar.DAY_OF_MONTH)));
    sb.append(' ');
    sb.append(padTwo(cal.get(Calendar.HOUR_OF_DAY)));
    sb.append(':');
    sb.append(padTwo(cal.get(Calendar.MINUTE)));
    sb.append(':');
    sb.append(padTwo(cal.get(Calendar.SECOND)));
    return sb.toString();
  }

  /**
   * Pads single digits with a zero: 7 becomes "07", while 12 stays "12".
   */
  private String padTwo(final int x) {
    return new StringBuilder(x < 10 ? "0" : "").append(x).toString();
  }

  /**
   * Leaves logStream null so that the next write opens the file again.
   */
  public void close() {
    if (logStream != null) {
      try {
        EcmUtils.close(logStream);
        logStream = null;
      } catch (final Exception e) {
        AbstractTracer.logError(LOG, "Cannot write transaction log", e, null, null);
      }
    }
  }

  private void deleteOrReplaceFile() throws IOException, ParseException {
    // Runs only while a stream is open; rotation happens at the start of the first write after the
    // counter exceeds 200000.
    if (logStream != null && (counter > getMaxNumberOfWrites())) {
      logStream.close();
      logStream = null;
      String newName = TRANSACTION_FILE_PREFIX;

      newName += "_01";

      newName += TRANSACTION_FILE_SUFFIX;

      File newFile = new File(PATH_LOG_DIR, newName);

      // Only one backup is kept: an existing _01 file is deleted before the current file takes its
      // name.
      if (newFile.exists()) {
        boolean isDeleted = newFile.delete();

        if (!isDeleted) {
          throw new CmisRuntimeException("could not delete file " + newName);
        }
      }

      newFile = new File(PATH_LOG_DIR, newName);
      // After the rename, initLogStream opens a new ecm_transaction.log whose length of 0 resets
      // the counter to 0.
      boolean renamed = trancactionFile.renameTo(newFile);

      if (!renamed) {
        throw new CmisRuntimeException("could not rename file to " + newName);
      }
    }
  }

  private void initLogStream() throws FileNotFoundException {
    if (logStream == null) {
      if (logDir == null) {
        logDir = getLogDir();
        logDir.mkdir();
      }

      trancactionFile = new File(logDir, TRANSACTION_FILE);

      final long length = trancactionFile.length();
      // Estimates the lines already written at 250 bytes each (50,000,000 / 200,000). A 5,000,000
      // byte file gives a counter of 20,000, so appending after a restart still rotates near the
      // limit.
      counter = length * getMaxNumberOfWrites() / getMaxSize();
      // Append mode keeps earlier records when the file is reopened.
      logStream = new BufferedOutputStream(new FileOutputStream(trancactionFile, true));
    }
  }

  /**
   * Compresses the backup file left by the rotation into "ecm_transaction_01.log.gz" and removes the
   * plain backup; nothing happens when there is no backup.
   */
  public synchronized void removeAndCompress() throws IOException {
    final File backup = new File(PATH_LOG_DIR, TRANSACTION_FILE_PREFIX + "_01" + TRANSACTION_FILE_SUFFIX);
    if (!backup.exists()) {
      return;
    }
    final File compressed = new File(PATH_LOG_DIR, backup.getName() + ".gz");
    try (java.io.InputStream in = new java.io.FileInputStream(backup);
        OutputStream out = new java.util.zip.GZIPOutputStream(new FileOutputStream(compressed))) {
      final byte[] buffer = new byte[64 * 1024];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
    }
    // Deleting after the try means both streams are closed and the gzip data is complete; an
    // existing .gz is replaced because FileOutputStream truncates it.
    if (!backup.delete()) {
      throw new CmisRuntimeException("could not delete file " + backup.getName());
    }
  }

  private File getLogDir() {
    return new File(PATH_LOG_DIR);
  }

  /**
   * The size below only feeds the counter estimate; rotation itself is driven by the line count.
   */
  private long getMaxNumberOfWrites() {
    return 2 * HUNDRED_THOUSAND;
  }

  private long getMaxSize() {
    return 500 * HUNDRED_THOUSAND;
  }

  /**
   * Keeps the first main entry of a request. When one exists, the operation is not important and
   * test mode is off, the old entry is returned and the request is left untouched. Otherwise the
   * new entry replaces the attribute and is returned.
   */
  public static TransactionInfos setTransLogInfo(final HttpServletRequest httpRequest, final TransactionInfos transactionInfosOld,
          final TransactionInfos transactionInfos, final boolean importantOperation) {
    if (!importantOperation && transactionInfosOld != null && !EcmConfig.runsInTestMode()) {
      return transactionInfosOld;
    }
    setTransLogInfo(httpRequest, transactionInfos);
    return transactionInfos;
  }

  public static TransactionInfos getTransLogInfo(final ServletRequest servletRequest) {
    if (servletRequest != null) {
      return (TransactionInfos) servletRequest.getAttribute(ECM_TRANS_LOG_ENTRIES);
    }
    return null;
  }

  private static void setTransLogInfo(final HttpServletRequest httpRequest, final TransactionInfos transactionInfos) {
    if (httpRequest != null) {
      httpRequest.setAttribute(ECM_TRANS_LOG_ENTRIES, transactionInfos);
    }
  }

  /**
   * Appends to the request's list, creating a LinkedList on first use; setting the attribute again
   * is what stores a newly created list. A null request is ignored.
   */
  public static void addAdditionalTransLogInfo(final HttpServletRequest httpRequest, final TransactionInfos transactionInfos) {
    if (httpRequest != null) {
      List<TransactionInfos> additionalTransLogInfos = getAdditionalTransLogInfos(httpRequest);
      if (additionalTransLogInfos == null) {
        additionalTransLogInfos = new LinkedList<TransactionInfos>();
      }
      additionalTransLogInfos.add(transactionInfos);
      httpRequest.setAttribute(ECM_ADD_TRANS_LOG_ENTRIES, additionalTransLogInfos);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<TransactionInfos> getAdditionalTransLogInfos(final ServletRequest servletRequest) {
    if (servletRequest != null) {
      return (List<TransactionInfos>) servletRequest.getAttribute(ECM_ADD_TRANS_LOG_ENTRIES);
    }
    return null;
  }

  /**
   * This field order is the column order of the log line, so changing it shifts every column after
   * the request fields.
   */
  public static List<String> convertToTransLogInfo(final TransactionInfos transactionInfos) {
    final List<String> transLogInfo = new ArrayList<String>();
    transLogInfo.add(transactionInfos.getMethod());
    transLogInfo.add(transactionInfos.getRepositoryId());
    transLogInfo.add(transactionInfos.getInfoOne());
    transLogInfo.add(transactionInfos.getInfoTwo());
    transLogInfo.add(transactionInfos.getSize());
    transLogInfo.add(Long.toString(transactionInfos.getDuration()));
    transLogInfo.add(transactionInfos.getHosts());
    return transLogInfo;
  }

  /**
   * The columns, after the timestamp that write adds, are: account, application, tenant, alias,
   * user, milliseconds since start, status, "METHOD URL", the seven entry fields when logEntries
   * is non-null, and the MDC ecmid value or "null".
   */
  public void log(final String account, final String application, final String tenant, final String tenantAlias, final String user,
          final String method, final String url, final int status, final long start, final TransactionInfos logEntries) {

    final long end = System.currentTimeMillis();
    final LinkedList<String> parList = new LinkedList<String>();
    parList.add(account);
    parList.add(application);
    parList.add(tenant);
    parList.add(tenantAlias);
    parList.add(user);
    parList.add(String.valueOf(end - start));
    parList.add(String.valueOf(status));
    // String.valueOf turns a null method into "null" instead of failing.
    parList.add(new StringBuilder(String.valueOf(method)).append(" ").append(url).toString());

    if (logEntries != null) {
      final List<String> entryList = TransactionLogger.convertToTransLogInfo(logEntries);
      parList.addAll(entryList);
    }

    final Object logCorrelationObject = MDC.get("ecmid");
    final String logCorrelationId = logCorrelationObject == null ? "null" : logCorrelationObject.toString();
    parList.add(logCorrelationId);

    write(parList);

  }

}
