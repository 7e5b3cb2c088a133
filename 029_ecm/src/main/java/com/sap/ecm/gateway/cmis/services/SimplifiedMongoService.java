/*
 * Forwards repository operations to one MongoService built from the given context, filling every
 * optional argument with null or false so callers pass only repository, target and content. Each
 * method returns the inner call's result as it comes back, except getChildren, which unwraps the
 * list. Repository setup does not use that instance; it goes through the static
 * MongoServiceCommandWrapper.configureRepository.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashSet;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;

public class SimplifiedMongoService {

	/**
	 * Created once in the constructor and shared by all five instance calls, so they all run under
	 * the same EcmContext.
	 */
	private MongoService mongoService;

	public SimplifiedMongoService(EcmContext ecmContext) {
		mongoService = new MongoService(ecmContext);
	}

	public ObjectData getObjectByPath(String repositoryId, String path) {
		ObjectData foundObject = mongoService.getObjectByPath(repositoryId, path, null, false, null, null, false,
				false, null);
		return foundObject;
	}

	public List<ObjectInFolderData> getChildren(String repositoryId, String folderId) {
		ObjectInFolderList childrenObject = mongoService.getChildren(repositoryId, folderId, null, null, false, null,
				null, false, null, null, null);
		// Only the object list is returned; paging data carried by ObjectInFolderList, such as
		// hasMoreItems and numItems, is dropped here.
		List<ObjectInFolderData> children = childrenObject.getObjects();
		return children;
	}

	public void deleteObject(String repositoryId, String objectId) {
		// The fixed true flag is the only non-null option this wrapper passes on delete.
		mongoService.deleteObject(repositoryId, objectId, true, null);
	}

	public String createFolder(String repositoryID, Properties properties, String folderID) {
		String createdFolderID = mongoService.createFolder(repositoryID, properties, folderID, null, null, null, null);
		return createdFolderID;
	}

	public String createDocument(String repositoryId, Properties properties, String folderId, ContentStream content) {
		String createdDocumentId = mongoService.createDocument(repositoryId, properties, folderId, content, null, null,
				null, null, null);
		return createdDocumentId;
	}

	public String configureRepository(String account, String repositoryName, String description,
			HashSet<String> tenants) {
		// repositoryName fills both the second and third parameters, so one value serves for both;
		// the tenant set is passed through as given.
		String repositoryId = MongoServiceCommandWrapper.configureRepository(account, repositoryName, repositoryName,
				description, null, null, null, true, tenants, false, null, null, null,
				false, null);
		return repositoryId;
	}
}
