/*
 * Adapts a list of CMIS objects to the ObjectList interface. It is built either from objects plus
 * paging values or from an ObjectInFolderListMongo, unwrapping each entry's object and copying its
 * item count and more-items flag. A folder can be attached later; neither constructor sets it.
 */
package com.sap.ecm.gateway.data.baseobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;

public class ObjectListMongo extends AbstractExtensionMongo implements ObjectList {
	private List<ObjectData> objects;
	private Boolean hasMoreItems;
	private BigInteger numItems;
	private ObjectDataMongo folder;
	
	/**
	 * The given list is stored by reference, so later changes made by the caller show through
	 * getObjects.
	 */
	public ObjectListMongo(List<ObjectData> objects, Boolean hasMoreItems, BigInteger numItems) {
		this.objects = objects;
		this.numItems = numItems;
		this.hasMoreItems = hasMoreItems;
	}
	
	public ObjectListMongo(ObjectInFolderListMongo objectInFolderList) {
		this.objects = new ArrayList<ObjectData>();
		for (ObjectInFolderData next : objectInFolderList.getObjects()) {
			this.objects.add(next.getObject());
		}
		this.numItems = objectInFolderList.getNumItems();
		this.hasMoreItems = objectInFolderList.hasMoreItems();
	}

	@Override
	public List<ObjectData> getObjects() {
		return objects;
	}

	@Override
	public Boolean hasMoreItems() {
		return hasMoreItems;
	}

	@Override
	public BigInteger getNumItems() {
		if (numItems == null) {
			return null;
		} else {
			return numItems;
		}
	}

	public ObjectDataMongo getFolder() {
		return folder;
	}

	public void setFolder(ObjectDataMongo folder) {
		this.folder = folder;
	}
}
