/*
 * Abstract callbacks for walking a folder tree of ObjectDataMongo: subclasses supply the context,
 * the root, a bounded child list per folder, and per-folder and per-document operations that take
 * and return a running result object.
 */
package com.sap.ecm.gateway.data.baseobjects;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;

public abstract class ObjectDataMongoTreeOperator {
	
	public abstract EcmContext getContext();
	
	public abstract ObjectDataMongo getRootOfTree(String repositoryId, String rootId);

	public abstract List<ObjectDataMongo> getChildren(String repositoryId, ObjectDataMongo folder, int maxChildren);
	
	public abstract Object operateFolder(String repositoryId, ObjectDataMongo folder, Object param, Object operationResult);
	
	public abstract Object operateDocument(String repositoryId, ObjectDataMongo folder, Object operationResult);

}
