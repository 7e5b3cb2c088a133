/*
 * Rewrites object data from the repository so that objects stored as plain cmis:document look like
 * versioned documents, and objects of the internal "sap:versioned" type look like cmis:document.
 * The list, tree, folder-children and object-info entry points each unwrap their container and
 * pass every object to adaptObject, which changes properties and allowable actions in place. Only
 * Mongo-backed implementations are adapted; any other implementation is left as is and, when
 * logWarning is true, logged as a warning. getAndAdaptObject fetches one object and adapts it, and
 * throws the caller's not-found exception unless the object is stored as cmis:document.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import com.sap.ecm.gateway.cmis.services.MongoServiceFilter;
import com.sap.ecm.gateway.cmis.services.ObjectInfoMongo;
import com.sap.ecm.gateway.cmis.services.VersioningServiceEcm;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyBooleanMongo;
import com.sap.ecm.gateway.data.property.PropertyIdMongo;
import com.sap.ecm.gateway.data.property.PropertyIntegerMongo;
import com.sap.ecm.gateway.data.property.PropertyStringMongo;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.log4j.Logger;

public class VersioningWrapperObjectHandler {
	
	private static Logger logger = Logger.getLogger(VersioningWrapperObjectHandler.class);
	
	/**
	 * Adapts each element in place. A null list does nothing, and a null element is skipped inside
	 * adaptObject.
	 */
	static void adaptObjectDataList(List<ObjectData> objectDataList, String repositoryId, boolean logWarning, EcmContext context) {
		if (objectDataList == null) {
			return;
		}
		for (ObjectData objectData : objectDataList) {
			adaptObject(objectData, repositoryId, logWarning, context);
		}
	}
	
	static void adaptObjectList(ObjectList objectList, String repositoryId, boolean logWarning, EcmContext context) {
		if (objectList == null || objectList.getObjects() == null) {
			return;
		}
		List<ObjectData> objects = objectList.getObjects();
		for (ObjectData objectData : objects) {
			adaptObject(objectData, repositoryId, logWarning, context);
		}
	}

	/**
	 * Walks the folder tree depth first, adapting each node's object before recursing into its
	 * children. A node without object data still has its children visited, and a null children
	 * list ends that branch.
	 */
	static void adaptDescendants(List<ObjectInFolderContainer> descendants, String repositoryId, boolean logWarning, EcmContext context) {
		if (descendants == null) {
			return;
		}

		for (ObjectInFolderContainer objectInFolderContainer : descendants) {
			ObjectInFolderData objectInFolderData = objectInFolderContainer.getObject();
			if (objectInFolderData != null) {
				ObjectData object = objectInFolderData.getObject();
				adaptObject(object, repositoryId, logWarning, context);
			}
			List<ObjectInFolderContainer> children = objectInFolderContainer.getChildren();
			adaptDescendants(children, repositoryId, logWarning, context);
		}
	}
	
	/**
	 * Adapts only the direct children. Entries must be non-null, because getObject is called on
	 * each one without a check.
	 */
	static void adaptObjectsInFolderList(ObjectInFolderList children, String repositoryId, boolean logWarning, EcmContext context) {
		if (children == null || children.getObjects() == null) {
			return;
		}
		
		List<ObjectInFolderData> childObjects = children.getObjects();
		for (ObjectInFolderData objectInFolderData : childObjects) {
			ObjectData object = objectInFolderData.getObject();
			adaptObject(object, repositoryId, logWarning, context);
		}
	}
	
	static void adaptObjectInfo(ObjectInfo objectInfo, String repositoryId, boolean logWarning, EcmContext context) {
		if (objectInfo == null) {
			return;
		}
		// Only ObjectInfoMongo is unwrapped. Its object is cast to ObjectDataMongo, so it must
		// hold that type, otherwise a ClassCastException follows.
		if(objectInfo instanceof ObjectInfoMongo){
			ObjectDataMongo objectDataMongo = (ObjectDataMongo) objectInfo.getObject();
			adaptObject(objectDataMongo, repositoryId, logWarning, context);
		} else {
			log(repositoryId, logWarning, context);
		}
		
	}
	
	static void adaptObject(ObjectData object, String repositoryId, boolean logWarning, EcmContext context) {
		if (object == null) {
			return;
		}
		if (object instanceof ObjectDataMongo) {
			ObjectDataMongo objectDataMongo = (ObjectDataMongo) object;
			// The type id is read before adaptProperties runs, which can replace a sap:versioned
			// type id with cmis:document. The value read here decides whether allowable actions
			// are changed.
			String typeId = (String) objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);
			adaptProperties(objectDataMongo.getPropertiesAsReference(), repositoryId, logWarning, context);
			adaptAllowableActions(objectDataMongo, typeId);
		} else {
			log(repositoryId, logWarning, context);
		}
	}

	/**
	 * Acts only on cmis:document objects and edits the action set in place, so that set must be
	 * mutable. Example: {CAN_GET_PROPERTIES, CAN_UPDATE_PROPERTIES, CAN_SET_CONTENT_STREAM}
	 * becomes {CAN_GET_PROPERTIES, CAN_CHECK_OUT, CAN_GET_ALL_VERSIONS}.
	 */
	static void adaptAllowableActions(ObjectDataMongo objectDataMongo, String typeId) {
		if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
			if (objectDataMongo.getAllowableActions() != null) {
				Set<Action> allowableActions = objectDataMongo.getAllowableActions().getAllowableActions();
				if (allowableActions != null) {
					// The content-stream actions are removed only when update-properties was
					// present. A document that has CAN_SET_CONTENT_STREAM without
					// CAN_UPDATE_PROPERTIES keeps it and does not gain CAN_CHECK_OUT.
					if (allowableActions.contains(Action.CAN_UPDATE_PROPERTIES)) {
						allowableActions.remove(Action.CAN_UPDATE_PROPERTIES);
						allowableActions.remove(Action.CAN_DELETE_CONTENT_STREAM);
						allowableActions.remove(Action.CAN_SET_CONTENT_STREAM);
						allowableActions.add(Action.CAN_CHECK_OUT);
					}
					if (allowableActions.contains(Action.CAN_GET_PROPERTIES)) {
						allowableActions.add(Action.CAN_GET_ALL_VERSIONS);
					}
				}
			}
		}
	}

	/**
	 * For cmis:document, each versioning property already present is overwritten with a fixed
	 * value, so the document reads as the latest major version; absent properties are not added.
	 * For sap:versioned, only the type id changes, to cmis:document. Non-Mongo properties are only
	 * logged.
	 */
	static void adaptProperties(Properties props, String repositoryId, boolean logWarning, EcmContext context) {
		if (props == null) {
			return;
		}
		if (props instanceof PropertiesMongo) {
			PropertiesMongo properties = (PropertiesMongo) props;
			
			String typeId = (String) properties.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);

			if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
				if (properties.containsProperty(PropertyIds.IS_LATEST_VERSION)) {
					PropertyBooleanMongo prop = DefaultPropertyFactory.createIsLatestVersionProp(true);
					properties.setProperty(prop);
				}
				// The version-series length is copied from the content stream length. When that
				// length is null, the existing series length stays as it was.
				if (properties.containsProperty("sap:versionSeriesContentLength")) {
					BigInteger length = (BigInteger) properties.getFirstValueOrNullOnlyOriginalData(PropertyIds.CONTENT_STREAM_LENGTH);
					if (length != null) {
						PropertyIntegerMongo prop = DefaultPropertyFactory.createVersionSeriesContentLengthProp(length);
						properties.setProperty(prop);
					}
				}
				if (properties.containsProperty(PropertyIds.IS_LATEST_MAJOR_VERSION)) {
					PropertyBooleanMongo prop = DefaultPropertyFactory.createIsLatestMajorVersionProp(true);
					properties.setProperty(prop);
				}
				if (properties.containsProperty(PropertyIds.IS_MAJOR_VERSION)) {
					PropertyBooleanMongo prop = DefaultPropertyFactory.createIsMajorVersionProp(true);
					properties.setProperty(prop);
				}
				if (properties.containsProperty(PropertyIds.VERSION_LABEL)) {
					// The label comes from the versioning service's label builder, called with
					// null.
					String versionLabel = VersioningServiceEcm.createVersionLabel(null);
					PropertyStringMongo prop = DefaultPropertyFactory.createVersionLabelProp(versionLabel);
					properties.setProperty(prop);
				}

			} else if ("sap:versioned".equals(typeId)) {
				PropertyIdMongo prop = DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value());
				properties.setProperty(prop);
			}
		} else {
			log(repositoryId, logWarning, context);
		}
	}
	
	/**
	 * When objectId is null, versionSeriesId is fetched as the object id instead. Only a Mongo
	 * object stored as cmis:document is adapted and returned; anything else, including
	 * sap:versioned, ends in throwing notFoundEx. That argument must therefore be non-null,
	 * otherwise the throw itself fails with NullPointerException. Example: objectId null and
	 * versionSeriesId "abc" fetch "abc", and if its type is sap:versioned the caller's exception
	 * is thrown.
	 */
	static ObjectData getAndAdaptObject(MongoServiceFilter mongoServiceFilter, String repositoryId, String objectId, String versionSeriesId, String filter, Boolean includeAllowableActions, Boolean includeAcl, RuntimeException notFoundEx, boolean logWarning) {
		ObjectData result = null;
		try {
			if (objectId == null && versionSeriesId != null) {
				objectId = versionSeriesId;
			}

			ObjectData object = mongoServiceFilter.getObject(repositoryId, objectId, filter, includeAllowableActions, null, null, null, includeAcl, null);

			if (object instanceof ObjectDataMongo) {
				ObjectDataMongo objectDataMongo = (ObjectDataMongo) object;
				String typeId = (String) objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);
				if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
					// Nested warnings are suppressed here, whatever logWarning says.
					adaptObject(objectDataMongo, repositoryId, false, mongoServiceFilter.getContext());
					result = objectDataMongo;
				}
			} else {
				log(repositoryId, logWarning, mongoServiceFilter.getContext());
			}
		} catch (CmisObjectNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			Tracer.logError(logger, "getAndAdaptObject failed for object: " + objectId, e, repositoryId, mongoServiceFilter.getContext());
			throw e;
		}

		if (result == null) {
			throw notFoundEx;
		}

		return result;
	}


	/**
	 * The warning carries a new CmisRuntimeException only so the log records a stack trace.
	 * Nothing is thrown.
	 */
	private static void log(String repositoryId, boolean logWarning, EcmContext context) {
		if (logWarning) {
			Tracer.logWarning(logger, "should not happen in repo: " + repositoryId, new CmisRuntimeException(), context);
		}
	}
}
