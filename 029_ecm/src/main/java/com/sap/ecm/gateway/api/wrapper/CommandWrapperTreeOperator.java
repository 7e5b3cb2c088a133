/*
 * Walks a folder tree through MongoService to count documents and folders and track depth,
 * printing progress to an optional EcmCommandPrinter. The counters are plain fields updated in
 * getRootOfTree and getChildren and read through the getters after a walk. getChildren returns
 * only subfolders, so documents are counted but never handed on, and both operate hooks return
 * null without doing anything.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commands.EcmCommandPrinter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongoTreeOperator;

import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class CommandWrapperTreeOperator extends ObjectDataMongoTreeOperator {
	
	long foundDocs = 0;
	long foundFolders = 0;
	/**
	 * Starts at 1, the depth of a tree holding only the root folder.
	 */
	long maxDepth = 1;

	private EcmCommandPrinter ecmCommandPrinter;
	private MongoService service;
	
	public CommandWrapperTreeOperator(String tenant, EcmCommandPrinter ecmCommandPrinter)
	{
		this.ecmCommandPrinter = ecmCommandPrinter;
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
		this.service = new MongoService(context);
	}
	
	
	@Override
	public ObjectDataMongo getRootOfTree(String repositoryId, String folderId) {
		ObjectDataMongo rootFolder = (ObjectDataMongo) this.service.getObject(repositoryId, folderId, null, null, null, null, null, null, null);
		// A non-folder id is rejected before anything is counted.
		if(!rootFolder.isFolder())
		{
			throw new CmisInvalidArgumentException("object is not a folder");
		}
		foundFolders++;
		return rootFolder;
	}


	@Override
	public List<ObjectDataMongo> getChildren(String repositoryId, ObjectDataMongo lastFolder, int depth) {
		ObjectInFolderList children = this.service.getChildren(repositoryId, lastFolder.getId(), null, null, null, null, null, null, null, null, null);
		
		List<ObjectDataMongo> result = new LinkedList<ObjectDataMongo>();
		
		if(children != null && children.getObjects() != null)
		{
			List<ObjectInFolderData> childObjectsInFolder = children.getObjects();
			for(ObjectInFolderData objectInFolderData : childObjectsInFolder)
			{
				ObjectDataMongo nextChild = (ObjectDataMongo) objectInFolderData.getObject();
				
				// Any child that is not a document is counted and returned as a folder.
				if(nextChild.isDocument())
				{
					foundDocs++;
				}
				else
				{
					foundFolders++;
					result.add(nextChild);	
				}
				
				// Progress is printed when the combined count hits a multiple of 1000, e.g. 600
				// documents and 400 folders.
				if(ecmCommandPrinter != null && (foundDocs + foundFolders) % 1000 == 0)
				{
					ecmCommandPrinter.println("Analyzed - " +" foundDocs: " + foundDocs + " - foundFolders: " + foundFolders + " - maxDepth: " + maxDepth);
				}
			}
		}
		
		// Only a level with subfolders raises the depth, e.g. depth 2 with subfolders gives
		// maxDepth 3; documents alone do not.
		if((!result.isEmpty()) && (depth+1 > maxDepth))
		{
			maxDepth = depth+1;
		}
		
		return result;
	}


	@Override
	public Object operateFolder(String repositoryId, ObjectDataMongo folder, Object currentFolderLevelObject,
	        Object lastFolderLevelObject) {
		
		// nothing to do at this moment ...
		// currently there is no need to collect informations or to write informations
		
		return null;
	}


	@Override
	public Object operateDocument(String repositoryId, ObjectDataMongo document, Object lastFolderLevelObject) {

		// nothing to do at this moment ...
		// currently there is no need to collect informations or to write informations
		
		return null;
	}


	public long getFoundDocs() {
		return foundDocs;
	}


	public long getFoundFolders() {
		return foundFolders;
	}


	public long getMaxDepth() {
		return maxDepth;
	}


	@Override
	public EcmContext getContext() {
		// The admin context built for the tenant in the constructor.
		return service.getContext();
	}

}
