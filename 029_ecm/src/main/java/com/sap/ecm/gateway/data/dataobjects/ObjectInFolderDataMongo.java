/*
 * Holds one child object of a folder listing together with its path segment, for the CMIS
 * ObjectInFolderData interface. Both values are set by the caller and returned as given.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;

public class ObjectInFolderDataMongo extends AbstractExtensionMongo implements ObjectInFolderData {

	private ObjectData object;
	/**
	 * Stays null unless setPathSegment is called; SearchHelper sets it only when path segments are
	 * requested.
	 */
	private String pathSegment;

	public ObjectInFolderDataMongo() {
	}

	public ObjectInFolderDataMongo(ObjectData object) {
		this.object = object;
	}

	@Override
	public ObjectData getObject() {
		return object;
	}

	public void setObject(ObjectData object) {
		this.object = object;
	}

	@Override
	public String getPathSegment() {
		return pathSegment;
	}

	public void setPathSegment(String pathSegment) {
		this.pathSegment = pathSegment;
	}
}
