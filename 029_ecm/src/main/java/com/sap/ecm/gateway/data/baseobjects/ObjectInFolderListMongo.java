/*
 * Mutable CMIS ObjectInFolderList for the children of a folder, which also carries the data of the
 * parent folder. The no-argument constructor starts with an empty list, hasMoreItems false and no
 * item count. The three-argument constructor takes all three values as given, nulls included, and
 * objectToSize tolerates a null list.
 */
package com.sap.ecm.gateway.data.baseobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;

public class ObjectInFolderListMongo extends AbstractExtensionMongo implements ObjectInFolderList {

	private List<ObjectInFolderData> objects = new ArrayList<ObjectInFolderData>();
	private Boolean hasMoreItems = Boolean.FALSE;
	/**
	 * Has no default; it stays null until a constructor or setter sets it.
	 */
	private BigInteger numItems;
	/**
	 * Set only through setFolder; neither constructor fills it.
	 */
	private ObjectDataMongo folder;

	public ObjectInFolderListMongo() {
	}

	public ObjectInFolderListMongo(List<ObjectInFolderData> objects, BigInteger numItems, Boolean hasMoreItems) {
		this.objects = objects;
		this.numItems = numItems;
		this.hasMoreItems = hasMoreItems;
	}

	/** Number of entries of a list, 0 for null. */
	public static int objectToSize(ObjectInFolderList list) {
		if (list == null || list.getObjects() == null) {
			return 0;
		}
		// Counts the entries held in this list, not numItems.
		return list.getObjects().size();
	}

	@Override
	public List<ObjectInFolderData> getObjects() {
		// The list is returned as it is held, not copied, so changes the caller makes show in this
		// object.
		return objects;
	}

	public void setObjects(List<ObjectInFolderData> objects) {
		this.objects = objects;
	}

	@Override
	public Boolean hasMoreItems() {
		return hasMoreItems;
	}

	public void setHasMoreItems(Boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	/** The folder whose children these are. */
	public ObjectDataMongo getFolder() {
		return folder;
	}

	public void setFolder(ObjectDataMongo folder) {
		this.folder = folder;
	}

	@Override
	public BigInteger getNumItems() {
		return numItems;
	}

	public void setNumItems(BigInteger numItems) {
		this.numItems = numItems;
	}
}
