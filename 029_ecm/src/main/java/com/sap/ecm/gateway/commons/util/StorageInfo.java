/*
 * Holds storage statistics read from a MongoDB stats document: five sizes and an object count,
 * each fetched by key through getSize. A missing key or a null document leaves the sizes at 0 and
 * the object count at -1, while createInvalidStorageInfo sets every field to -1.
 */
package com.sap.ecm.gateway.commons.util;

import com.mongodb.BasicDBObject;

import org.apache.log4j.Logger;

public class StorageInfo {
	private static Logger logger = Logger.getLogger(StorageInfo.class);

	public static final String FILE_SIZE = "fileSize";
	public static final String DATA_SIZE = "dataSize";
	public static final String NUM_OF_OBJECTS = "numOfObjects";
	public static final String STORAGE_SIZE = "storageSize";
	public static final String INDEX_SIZE = "indexSize";
	public static final String NS_SIZE = "nsSizeMB";

	private long dataSize = 0;
	private long fileSize = 0;
	private long indexSize = 0;
	private long nsSize = 0;
	private long storageSize = 0;
	/**
	 * -1 means the count was not reported.
	 */
	private long numOfObjects = -1;

	public StorageInfo(BasicDBObject stat) {
		dataSize = getSize(stat, DATA_SIZE, 0);
		fileSize = getSize(stat, FILE_SIZE, 0);
		indexSize = getSize(stat, INDEX_SIZE, 0);
		nsSize = getSize(stat, NS_SIZE, 0);
		storageSize = getSize(stat, STORAGE_SIZE, 0);
		numOfObjects = getSize(stat, NUM_OF_OBJECTS, -1);
	}

	/**
	 * Returns defaultValue when stat or the key's value is null; any Number is narrowed with
	 * longValue (an Integer 42 gives 42L, a Double 3.7 gives 3), and any other type, such as the
	 * String "42", raises a CMIS runtime exception.
	 */
	private static long getSize(BasicDBObject stat, String key, long defaultValue) {
		long result = defaultValue;
		if (stat != null && stat.get(key) != null) {
			Object size = stat.get(key);
			if (size instanceof Number) {
				Number num = (Number) size;
				result = num.longValue();
			} else {
				throw Tracer.createCmisRuntimeException("not a number: " + size.getClass(), null, null, null, logger);
			}
		}
		return result;
	}

	public long getDataSize() {
		return dataSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getIndexSize() {
		return indexSize;
	}

	public long getNsSize() {
		return nsSize;
	}

	public long getStorageSize() {
		return storageSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}

	public void setNsSize(long nsSize) {
		this.nsSize = nsSize;
	}

	public void setStorageSize(long storageSize) {
		this.storageSize = storageSize;
	}

	public static StorageInfo createInvalidStorageInfo() {
		// A null stat is accepted because getSize checks for it; numOfObjects keeps its -1 default
		// here.
		StorageInfo result = new StorageInfo(null);
		result.setDataSize(-1L);
		result.setFileSize(-1L);
		result.setIndexSize(-1L);
		result.setNsSize(-1L);
		result.setStorageSize(-1L);
		return result;
	}

	public long getNumOfObjects() {
		return numOfObjects;
	}

	public void setNumOfObjects(long numOfObjects) {
		this.numOfObjects = numOfObjects;
	}
}
