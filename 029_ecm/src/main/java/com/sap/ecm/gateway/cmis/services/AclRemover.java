/*
 * Clears access control lists from result objects of several shapes so they are returned without
 * ACL data. Each method walks its structure, casts the contained object data to ObjectDataMongo
 * and calls setAclToNull on it. The folder-tree variant recurses into child containers and also
 * clears the folder attached to a ListObjectInFolderContainer. The two public methods clear only
 * when the caller did not request ACLs, while the package-level ones clear unconditionally.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.data.baseobjects.ListObjectInFolderContainer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectParentDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;

/**
 * Remover of ACLs from results
 */
public class AclRemover {

	/**
	 * Remove ACLs from object in folder list
	 * 
	 * @param objectList
	 */
	static void removeAclsOfObjectInFolderList(ObjectInFolderListMongo objectList) {
		// A null list is a no-op, and every listed object must be an ObjectDataMongo or the cast
		// throws ClassCastException.
		if (objectList != null) {
			for (ObjectInFolderData next : objectList.getObjects()) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo) next.getObject();
				nextDataMongo.setAclToNull();
			}

			// The folder attached to the list is cleared as well, so it is also returned without
			// an ACL.
			if (objectList.getFolder() != null) {
				objectList.getFolder().setAclToNull();
			}
		}
	}

	/**
	 * Remove ACLs from object parent list data mongo
	 * 
	 * @param objectList
	 */
	static void removeAclsOfListObjectParentData(ListObjectParentDataMongo objectList) {
		if (objectList != null) {
			for (ObjectParentData next : objectList) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo) next.getObject();
				nextDataMongo.setAclToNull();
			}

			// The child whose parents were listed is cleared along with its parents.
			if (objectList.getChild() != null) {
				objectList.getChild().setAclToNull();
			}
		}
	}

	/**
	 * Remove ACLs from a list object in folder container
	 * 
	 * @param objectList
	 */
	static void removeAclsOfListObjectInFolderContainer(List<ObjectInFolderContainer> objectList) {
		if (objectList != null) {
			for (ObjectInFolderContainer objectInFolderContainer : objectList) {
				ObjectInFolderData object = objectInFolderContainer.getObject();
				// A container may lack an object or its data; that level is skipped, but its
				// children are still processed.
				if (object != null) {
					ObjectData objectData = object.getObject();
					if (objectData != null) {
						((ObjectDataMongo) objectData).setAclToNull();
					}
				}

				List<ObjectInFolderContainer> children = objectInFolderContainer.getChildren();

				// The recursion goes one level deeper per container, and a null children list ends
				// that branch through the null check at the top.
				removeAclsOfListObjectInFolderContainer(children);
			}

			// Only this list type carries a folder; plain lists need nothing more.
			if (objectList instanceof ListObjectInFolderContainer) {
				ListObjectInFolderContainer objectListInternal = (ListObjectInFolderContainer) objectList;

				if (objectListInternal.getFolder() != null) {
					objectListInternal.getFolder().setAclToNull();
				}
			}
		}
	}

	/**
	 * Remove ACLs from an object
	 * 
	 * @param objectData
	 * @param includeAcl
	 */
	public static void removeAclsOfObjectDataMongo(ObjectDataMongo objectData, Boolean includeAcl) {
		
		// A null includeAcl counts as false, so the ACL is kept only when the caller passed TRUE.
		if ((includeAcl == null || !includeAcl) && objectData != null) {
			objectData.setAclToNull();
		}
	}

	/**
	 * Remove ACLs from object list
	 * 
	 * @param objectList
	 * @param includeAcl
	 */
	public static void removeAclOfObjectDataList(List<ObjectData> objectList, boolean includeAcl) {
		// Here the flag is a primitive, so clearing happens exactly when includeAcl is false.
		if (!includeAcl && objectList != null) {
			for (ObjectData objectData : objectList) {
				((ObjectDataMongo) objectData).setAclToNull();
			}
		}
	}

}
