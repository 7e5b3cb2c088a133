/*
 * Static helpers write paired start and finish trace messages for metafile, content, folder
 * creation, deletion and document writes on one shared logger. Folder and file steps log at debug
 * level, while deletions and document writes log at info level with the document id added. Each
 * helper checks the level before concatenating its message, so no string is built when that level
 * is off.
 */
package com.sap.ecm.gateway.filecontent.store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OperationTracer provides Traces for Operations performed on document files and folders.
 * 
 */
public class OperationTracer {

	/**
	 * Class-wide logger shared by every helper; the class holds no other state.
	 */
	private static Logger LOG = LoggerFactory.getLogger(OperationTracer.class);

	public static void traceWriteMetafile(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Metafile '" + path + "' start wrting" );
		}
	}

	public static void traceMetafileWritten(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Metafile '" + path + "' has been written" );
		}
	}

	public static void traceWriteContent(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Content for dir '" + path + "' start wrting" );
		}
	}

	public static void traceContentWritten(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Content for dir '" + path + "' has been written" );
		}
	}

	public static void traceStartMkdirs(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Folders for dir '" + path + "' start creating (mkdirs)");
		}
	}

	public static void traceMkdirsWritten(String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Folders for '" + path + "' have been created (mkdirs).");
		}
	}
	
	/**
	 * Delete and document-write traces use info level, so they stay visible when debug traces are
	 * off.
	 */
	public static void traceStartDelete(String path, String id) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Document dir '" + path + "' will be deleted (id='" + id + "')");
		}
	}

	public static void traceDeleted(String path, String id, boolean result) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Document dir '" + path + "' was successfully deleted (id='" + id + "')" + ", result: " + result + ")");
		}
	}

	public static void traceDocumentWrite(String path, String id) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Start writing document, dir '" + path + "' (id='" + id + "')");
		}
	}

	public static void traceDocumentWritten(String path, String id) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Document written, dir '" + path + "' (id='" + id + "')");
		}
	}

}
