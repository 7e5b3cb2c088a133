package com.sap.ecm.gateway.filecontent.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for reading and writing of meta files, and for
 * checking the existence of a document directory.
 */
public class PropertyFileManager {
	private static Logger LOG = LoggerFactory.getLogger(PropertyFileManager.class);
	
	/**
	 * Used for declaring the file type
	 */
	public static final String META_NAME = "meta.properties";
	
	private static final String PREFIX = "com.sap.ecm.contentstore.";
	private static final String META_COMMENT = "Properties file for meta information of Content Store. DO NOT EDIT!";
	private static final String META_FILE_FORMAT_VERSION = "1.0";
	private static final String META_FILE_FORMAT_VERSION_KEY = "metaformat.version";

	/**
	 * Creates a meta file
	 * 
	 * @param file
	 * @param properties
	 * @throws IOException
	 */
	public void writeMetaFile(File file, Map<String, String> properties)
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			Properties props = new Properties();
			props.put(META_FILE_FORMAT_VERSION_KEY, META_FILE_FORMAT_VERSION);
			for (Map.Entry<String, String> option : properties.entrySet()) {
				props.put(PREFIX + option.getKey(), option.getValue());
			}
			props.store(fos, META_COMMENT);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (file != null && file.exists()) {
				FileUtils.setWritableForAll(file);				
			}
		}
	}

	/**
	 * Writes a meta file with a known Name within the given path, 
	 * replacing any existing file.
	 * @param path
	 * @param properties
	 * @throws IOException
	 */
	public void writeDefaultMetaFile(String path, Map<String, String> properties) throws IOException {
		String metaNamePath = getPathNameMeta(path);
		createDocumentDirIfNotExists(path);
		File f = new File(metaNamePath);
		writeMetaFile(f, properties);
	}

	/**
	 * Checks the meta file layout, and reads the properties.
	 * 
	 * @param path of the Meta-properties file 
	 * @return A Map<String, String> with all read properties
	 * @throws IOException
	 */
	public Map<String, String> loadMetaFile(String path) throws IOException {
		File f = new File(path);
		return loadMetaFile(f);
	}

	/**
	 * Loads the meta file from default location
	 * @param path
	 * @return The read properties
	 * @throws IOException
	 */
	public Map<String, String> loadDefaultMetaFile(String path) throws IOException {
		String metaNamePath = getPathNameMeta(path);
		return loadMetaFile(metaNamePath);		
	}
	
	/**
	 * Reads the content of a meta file
	 * @param f
	 * @return The read properties
	 * @throws IOException
	 */
	public Map<String, String> loadMetaFile(File f) throws IOException {
		FileInputStream fis = new FileInputStream(f);
		Map<String, String> options = new HashMap<String, String>();

		try {
			Properties props = new Properties();
			props.load(fis);
			Object ver = props.get(META_FILE_FORMAT_VERSION_KEY);
			if ((ver != null) && (ver.equals(META_FILE_FORMAT_VERSION))) {
				for (Object key : props.keySet()) {
					String propVal = props.getProperty((String) key);

					if (((String) key).length() > PREFIX.length()) {
						String enumKey = ((String) key).substring(PREFIX.length());
						options.put(enumKey, propVal);
					}
				}

				return options;
			}

			LOG.error("Unknown format version in metadata file " + ver);
			throw new IOException("unknown format in metdata file");
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * If path Folder does not exist, create it
	 * 
	 * @param path Path of Directory
	 * @return True
	 * @throws IOException 
	 */
	public boolean createDocumentDirIfNotExists(String path) throws IOException {
		boolean ok = true;

		File f = new File(path);
		if (!f.exists()) {
			FileUtils.mkdirsAndSetWritableForAll(f);
		}

		return ok;
	}

	/**
	 * Checks for existence of the meta file in a certain path
	 * @param path
	 * @return True if the file exists and can be read
	 */
	public boolean doesPropertyFileExist(String path) {
		String metaName = getPathNameMeta(path);
		return new File(metaName).canRead();
	}

	/**
	 * @param path Path aka "partition base directory"
	 * @return The Path of the meta Information of the Document
	 */
	private static String getPathNameMeta(String path) {
		return path + File.separator + META_NAME;
	}

	/**
	 * Creates an empty temporary metadata file next to the eventual metadata file location
	 * @param partitionPath
	 * @return The temporary file
	 * @throws IOException
	 */
	public File createTemporaryMetadataFile(String partitionPath) throws IOException {
		return File.createTempFile("meta", ".tmp", new File(partitionPath));
	}

	/**
	 * Creates a metadata file object with the name of the path and the META_NAME included
	 * @param path
	 * @return The file object
	 * @throws IOException
	 */
	public File createDefaultMetadataFile(String path) throws IOException {
		String metaNamePath = getPathNameMeta(path);
		File result = new File(metaNamePath);
		return result;		
	}
}
