/*
 * Forms one node of a folder tree: the object at this node plus a list of child containers, each
 * of which can hold its own children.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;

public class ObjectInFolderContainerMongo extends AbstractExtensionMongo implements ObjectInFolderContainer {

	private ObjectInFolderData object;

	private List<ObjectInFolderContainer> children;

	public ObjectInFolderContainerMongo() {
	}

	public ObjectInFolderContainerMongo(ObjectInFolderData object) {
		super();
		setObject(object);
	}

	@Override
	public ObjectInFolderData getObject() {
		return object;
	}

	public void setObject(ObjectInFolderData object) {
		this.object = object;
	}

	@Override
	public List<ObjectInFolderContainer> getChildren() {
		// Returns null, not an empty list, until setChildren is called; the list is kept by
		// reference.
		return children;
	}

	public void setChildren(List<ObjectInFolderContainer> children) {
		this.children = children;
	}

}
