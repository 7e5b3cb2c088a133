/*
 * Moves folder trees between the repository and zip archives stored as documents, in both
 * directions, through MongoService. extractFile reads a stored zip entry by entry, recreates each
 * entry's folder path under the target folder with getCreateFolder, and stores each file entry
 * there as a new document. createZip walks a folder recursively with addFolderToStream, builds the
 * archive in memory and stores it as a document in that same folder. Each public method first
 * stores its repositoryId in a field that the private helpers read, so the helpers rely on a
 * public method having set it.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.LastModifiedContentStreamImpl;

public class DataExtractor {
	private MongoService mongoService;
	/**
	 * Set at the start of extractFile and createZip and read by getCreateFolder and
	 * addFolderToStream instead of being passed as a parameter.
	 */
	private String repositoryId;

	public DataExtractor(EcmContext context) {
		mongoService = new MongoService(context);
	}

	/**
	 * Extract a zip file into the given target folder.
	 */
	public void extractFile(String repositoryId, String source, String target) {
		this.repositoryId = repositoryId;
		// Check if the target folder exists; will throw an exception if not
		ObjectData targetFolder = mongoService.getObjectByPath(repositoryId, target, null, null, null, null, null, null, null);
		// And there the source file
		ObjectData zipFile = mongoService.getObjectByPath(repositoryId, source, null, null, null, null, null, null, null);
		// Only the source's type is checked; the target only has to resolve as a path.
		if (zipFile.getBaseTypeId() != BaseTypeId.CMIS_DOCUMENT) {
			throw new IllegalArgumentException("Source is not a document.");
		}
		// Now unzip the file
		try {
			ContentStream contentStream = mongoService.getContentStream(repositoryId, zipFile.getId(), null, null, null, null);
			// Entries come in archive order, so a file may arrive before any directory entry for
			// its folder; getCreateFolder creates missing folders on demand for that case.
			ZipInputStream zipStream = new ZipInputStream(contentStream.getStream());
			ZipEntry zipEntry = zipStream.getNextEntry();
			// Directory entries create folders; file entries are stored in their parent folder
			ObjectData currentFolder = null;
			while (zipEntry != null) {
				String filepath = zipEntry.getName();
				// Throws CmisInvalidArgumentException for a name such as 'a/../b' before any
				// folder or document is created for that entry.
				checkEntryName(filepath);
				if (zipEntry.isDirectory()) {
					// Folder entry
					currentFolder = getCreateFolder(filepath, targetFolder.getId(), target);
				} else {
					// An index above 0 means the entry has a parent path: 'docs/a/x.txt' gives
					// parent 'docs/a' and name 'x.txt'. A leading slash only ('/x.txt', index 0)
					// or no slash (-1) puts the file straight into the target folder.
					if (filepath.lastIndexOf('/') > 0) {
						String parentPath = filepath.substring(0, filepath.lastIndexOf('/'));
						currentFolder = getCreateFolder(parentPath, targetFolder.getId(), target); 
					} else {
						currentFolder = targetFolder;
					}
					MimetypesFileTypeMap mtft = new MimetypesFileTypeMap();
					// The type is guessed from the entry name's extension, not from its bytes.
					String mimeType = mtft.getContentType(zipEntry.getName());
					// The ZipInputStream itself is the content, so createDocument reads only the
					// current entry's bytes; the size comes from the entry header and is -1 when
					// the archive does not record it.
					ContentStream entryStream = new LastModifiedContentStreamImpl(filepath.substring(filepath.lastIndexOf('/') + 1, filepath.length()), 
							                                                      BigInteger.valueOf(zipEntry.getSize()), mimeType, zipStream, null);
					PropertiesMongo properties = new PropertiesMongo();
					properties.setProperty(DefaultPropertyFactory.createNameProp(filepath.substring(filepath.lastIndexOf('/') + 1, filepath.length())));					
					properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));					
					mongoService.createDocument(repositoryId, properties, currentFolder.getId(), entryStream, null, null, null, null, null);				
				}
				// Moving to the next entry closes the current one, so each document must be fully
				// stored before this call.
				zipEntry = zipStream.getNextEntry();
			}
			EcmUtils.close(contentStream.getStream());			
		} catch (IOException e) {
			throw new CmisRuntimeException("Error extracting file", e);			
		}
	}

	/**
	 * Throws on the first '/'-separated segment equal to '..'; empty segments from doubled or
	 * leading slashes pass.
	 */
	private static void checkEntryName(String name) {
		for (String segment : name.split("/")) {
			if ("..".equals(segment)) {
				throw new CmisInvalidArgumentException("Invalid zip entry name: " + name);
			}
		}
	}

	/**
	 * Walks name one segment at a time below parentPath, looks up each prefix by path and creates
	 * the folder when the lookup throws CmisObjectNotFoundException. parentId is carried forward,
	 * so each new folder goes into the previous one. For 'a/b' under '/t' it resolves '/t/a', then
	 * '/t/a/b'.
	 */
	private ObjectData getCreateFolder(String name, String parentId, String parentPath) {
		// A directory entry such as 'a/b/' splits to 'a' and 'b', because split drops the trailing
		// empty string.
		String[] path = name.split("/");
		String fullPath = parentPath;
		ObjectData targetFolder = null;
		for (int i = 0; i < path.length; i++) {
			if (path[i] != null) {
				// Avoids a double slash when the parent path is the root '/'.
				if (!fullPath.endsWith("/")) {
					fullPath = fullPath + "/" + path[i]; 
				} else {
					fullPath = fullPath + path[i];
				}
				try {
					targetFolder = mongoService.getObjectByPath(repositoryId, fullPath, null, null, null, null, null, null, null);
					parentId = targetFolder.getId();
				} catch (CmisObjectNotFoundException e) {				
					targetFolder = null;
					PropertiesMongo properties = new PropertiesMongo();
					properties.setProperty(DefaultPropertyFactory.createNameProp(path[i]));					
					properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_FOLDER.value()));					
					parentId = mongoService.createFolder(repositoryId, properties, parentId, null, null, null, null);
				}										
			}
		}
		// Null when the last segment was created in this call, because createFolder returns only
		// an id, so the folder is fetched by its full path.
		if (targetFolder == null) {
			targetFolder = mongoService.getObjectByPath(repositoryId, fullPath, null, null, null, null, null, null, null);			
		}
		return targetFolder;
	}

	/**
	 * Zip all objects within the given folder and store the zip as a document in that folder.
	 */
	public void createZip(String repositoryId, String directory, String fileName) {	
		this.repositoryId = repositoryId;
		// Without a file name, one is taken from the last path segment: '/' gives 'root.zip',
		// '/docs/reports' gives 'reports.zip', and a path without a slash is used whole.
		if (fileName == null || fileName.length() == 0) {
			// No filename given, create one from the folder name
			if (directory.equals("/")) {
				fileName = "root.zip";
			}
			else {
				if (directory.lastIndexOf('/') < 0) {
					fileName = directory + ".zip";					
				} else {
					fileName = directory.substring(directory.lastIndexOf('/') + 1, directory.length()) + ".zip";
				}
			}
		}
		ObjectData sourceFolder = mongoService.getObjectByPath(repositoryId, directory, null, null, null, null, null, null, null);
		// The folder's own cmis:name becomes the top directory inside the archive, so entries look
		// like 'reports/x.txt'.
		String name = ((PropertyData)sourceFolder.getProperties().getProperties().get("cmis:name")).getFirstValue().toString();
		try {
			// The archive is built entirely in memory so that its size is known for the content
			// stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream outStream = new ZipOutputStream(out);
			addFolderToStream(sourceFolder, outStream, name);
			// Closing writes the zip's central directory, so out must not be read before this.
			outStream.close();
			ByteArrayInputStream stream = new ByteArrayInputStream(out.toByteArray());
			ContentStream contentStream = new LastModifiedContentStreamImpl(fileName, BigInteger.valueOf(out.size()), "application/zip", stream, null);
			PropertiesMongo props = new PropertiesMongo();
			props.setProperty(DefaultPropertyFactory.createNameProp(fileName));			
			props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp("cmis:document"));
			mongoService.createDocument(repositoryId, props, sourceFolder.getId(), contentStream, VersioningState.NONE, null, null, null, null);
		} catch (FileNotFoundException e) {
			throw new CmisRuntimeException("Error creating zip file", e);			
		} catch (IOException e) {
			throw new CmisRuntimeException("Error creating zip file", e);			
		}
	}

	/**
	 * Adds each document below sourceFolder as an entry named path + '/' + its cmis:name, and
	 * recurses into subfolders with the extended path. Folders add no entries of their own, so
	 * empty folders do not appear in the archive.
	 */
	private void addFolderToStream(ObjectData sourceFolder, ZipOutputStream outStream, String path) {
		ObjectInFolderList children = mongoService.getChildren(repositoryId, sourceFolder.getId(), null, null, true, IncludeRelationships.NONE, null, false, BigInteger.valueOf(-1), BigInteger.valueOf(0), null);
		try {
			for (ObjectInFolderData child : children.getObjects()) {
				String name = ((PropertyData)child.getObject().getProperties().getProperties().get("cmis:name")).getFirstValue().toString();
				if (child.getObject().getBaseTypeId().equals(BaseTypeId.CMIS_FOLDER)) {
					addFolderToStream(child.getObject(), outStream, path + "/" + name);
				} else {
					outStream.putNextEntry(new ZipEntry(path + "/" + name));
					byte[] buffer = new byte[1024];
					ContentStream entryStream = mongoService.getContentStream(repositoryId, child.getObject().getId(), null, null, null, null);
					int len;
					// Copies in 1 KB chunks until read returns no more bytes.
					while ((len = entryStream.getStream().read(buffer)) > 0) {
						outStream.write(buffer, 0, len);
					}
					EcmUtils.close(entryStream.getStream());
					outStream.closeEntry();
				}
			}
		} catch (FileNotFoundException e) {
			throw new CmisRuntimeException("Error creating zip file", e);			
		} catch (IOException e) {
			throw new CmisRuntimeException("Error creating zip file", e);			
		}
	}
	


}
