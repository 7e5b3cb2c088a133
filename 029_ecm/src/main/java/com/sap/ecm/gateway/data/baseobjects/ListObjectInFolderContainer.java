/*
 * An ArrayList of OpenCMIS ObjectInFolderContainer entries that also holds one ObjectDataMongo
 * folder alongside them.
 */
package com.sap.ecm.gateway.data.baseobjects;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;

public class ListObjectInFolderContainer extends ArrayList<ObjectInFolderContainer> {
	private static final long serialVersionUID = 7336218493522713001L;
	/**
	 * Stays null until setFolder runs, and list operations never touch it.
	 */
	private ObjectDataMongo folder;

	public ObjectDataMongo getFolder() {
		return folder;
	}

	public void setFolder(ObjectDataMongo folder) {
		this.folder = folder;
	}
}
