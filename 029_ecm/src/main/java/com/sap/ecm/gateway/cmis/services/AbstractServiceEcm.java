/*
 * Shared base for the CMIS service implementations, holding the checks and helpers they call
 * around reads and writes. It guards versioning state (private working copy, latest version,
 * checked out) and the root folder, merges and builds property sets, and computes allowable
 * actions. Allowable actions are chosen by base type and version flags, and each candidate is
 * filtered through the ACL engine. Per instance, it caches object infos filled by the
 * setObjectInfo overloads and read by getObjectInfoFromCache. It also accumulates operation names
 * and sizes in operationList and opCounter until addTransactionInfo writes them to the transaction
 * log and resets both.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.exceptions.BlockedException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.transactionlog.TransactionInfos;
import com.sap.ecm.gateway.commons.transactionlog.TransactionLogger;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentProperties;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectInFolderContainer;
import com.sap.ecm.gateway.data.baseobjects.ListObjectParentDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.dataobjects.AllowableActionsMongo;
import com.sap.ecm.gateway.data.dataobjects.ListObjectData;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.typedefinition.DocumentTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.FolderTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.mongo.repository.TypeAndPropertiesValidatorEcm;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class AbstractServiceEcm {
	
	/**
	 * Shared static logger, passed to the Tracer helpers when building exceptions and logging
	 * retry conflicts.
	 */
	private static Logger logger = Logger.getLogger(AbstractServiceEcm.class);
	
	/**
	 * Never null after construction; it is passed on to repository lookups, ACL checks and every
	 * ObjectInfoMongo built here.
	 */
	private EcmContext context;
	
	/**
	 * Object infos keyed by object id, living as long as this service instance; a later put for
	 * the same id replaces the earlier entry.
	 */
	private HashMap<String, ObjectInfoMongo> objectInfoCache = new HashMap<String, ObjectInfoMongo>();
	
	/**
	 * Entries have the form operation_size; null means nothing has been recorded since the last
	 * flush. addTransactionOperation creates it lazily and addTransactionInfo sets it back to
	 * null.
	 */
	protected List<String> operationList = null;
	
	/**
	 * Running sum of the sizes passed to addTransactionOperation since the last flush, reset to 0
	 * together with operationList.
	 */
	protected long opCounter = 0L;
	
	
	/**
	 * A null context is rejected at once with a runtime exception built by Tracer, so the other
	 * methods can use getContext() without a null check.
	 */
	public AbstractServiceEcm(EcmContext context) {
		if (context == null) {
			throw Tracer.createCmisRuntimeException("context not set", null, context, null, logger);
		}
		this.context = context;
	}
	public EcmContext getContext() {
		return context;
	}

	
	
	/**
	 * Reads only the original data, not pending changes; a missing latest-version flag means the
	 * object is not versionable and counts as true.
	 */
	public static boolean isLatestOrNoVersion(ObjectDataMongo objectData) {
		Boolean isLatestVersion = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
		if (isLatestVersion == null) return true;
		return isLatestVersion;
	}
	
	/**
	 * throw and exception if the object is not PWC else do nothing - throw CmisVersioningException
	 * @param pwcDataMongo
	 */
	public static void checkIfPwc(ObjectDataMongo pwcDataMongo) {
		// Delegates with false, so a non-PWC object raises CmisVersioningException rather than
		// CmisInvalidArgumentException.
		checkIfPwc(pwcDataMongo, false);
	}
	/**
	 * throw and exception if the object is not PWC else wise do nothing
	 * @param pwcDataMongo
	 * @param throwInvalidArgumentException - if true do not throw CmisVersioningException but throw CmisInvalidArgumentException else throw CmisVersioningException
	 */	
	public static void checkIfPwc(ObjectDataMongo pwcDataMongo, boolean throwInvalidArgumentException) {
		// The flag is read with getFirstValueOrNull rather than the original-data-only getter; a
		// missing value and false are both treated as not a PWC.
		Boolean isPwc = (Boolean) pwcDataMongo.getFirstValueOrNull("sap:ispwc");
		if ( isPwc != null && isPwc == true ) {
			// everything is o.k. - do nothing
			return;
		}
		// Callers choose the exception type, so the same check can report a bad argument or a
		// versioning conflict depending on the operation.
		if (throwInvalidArgumentException)
			throw new CmisInvalidArgumentException("The object with id " + pwcDataMongo.getId() + " is not the private working copy");
		throw new CmisVersioningException("The object with id " + pwcDataMongo.getId() + " is not a private working copy");
	}
	/**
	 * Resolves the repository DAO for this service's context and returns whatever getLastVersion
	 * yields for the version series, without further checks.
	 */
	public ObjectDataMongo fetchLatestVersion(String repositoryId, String versionSeriesId) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		ObjectDataMongo lastVersionDataMongo = repDao.getLastVersion(versionSeriesId);
		return lastVersionDataMongo;
	}
	/**
	 * throw and exception if PWC is not the last valid PWC (last version of the ver series is not checkedOut			   
	 * @param pwcDataMongo
	 * @param lastVersionDataMongo
	 */
	public static void checkIfValidPwc(ObjectDataMongo pwcDataMongo, ObjectDataMongo lastVersionDataMongo) {
		// The PWC is valid only if the last version records exactly this id as the checked-out
		// copy. For example, a series checked out as p1 rejects a passed PWC p2, and a series with
		// no checked-out id rejects every PWC.
		String checkedOutId = (String) lastVersionDataMongo.getFirstValueOrNull("cmis:versionSeriesCheckedOutId");
	    if ( checkedOutId != null && checkedOutId.equals(pwcDataMongo.getId()) ){
	    	// everything is o.k. - do nothing		              
	    	return;
	    }
	    throw new CmisVersioningException("The object with id " + pwcDataMongo.getId() + " is not the valid private working copy the document with id " + lastVersionDataMongo.getId());
	    
	}
	
	/**
	 * Update objectData properties but not property values would be removed from objectData properties
	 * @param objectDataMongo objectData to be updated 
	 * @param properties properties
	 * @return updated properties
	 */
	public static PropertiesMongo updateProperties(ObjectDataMongo objectDataMongo, PropertiesMongo properties) {
		// Changes are made on the property container obtained from the object, and that same
		// container is returned, so the caller sees the updated set on both.
		PropertiesMongo pm = (PropertiesMongo) objectDataMongo.getProperties();

		// With no new properties, the existing set is returned unchanged.
		if (properties == null) {
			return pm;
		}
		// Each incoming property with at least one value overwrites the existing one; a null or
		// empty value list removes it instead. For example, a description sent with an empty list
		// deletes the description, and removing an absent property is not an error.
		for (PropertyData<?> p : properties.getPropertyList()) {
			// delete empty properties, set others
			if (p.getValues() != null && p.getValues().size() > 0) {
				pm.setProperty(p);
			} else {
				pm.removeProperty(p); // do not set properties with no values!
										// means delete a property which is not
										// set is no error...
			}
		}
        return pm;
	}
		
	/**
	 * Unlike checkFolderModel, there is no separate name-value check here; the validator gets null
	 * and false for its extra arguments, the same values the folder check passes.
	 */
	public void checkDocumentModel(String repositoryId, 
			                       TenantInfoMongo tenantInfo, 
			                       PropertiesMongo properties,
			                       DocumentTypeDefinitionMongo docTypeDef, 
			                       PropertiesMongo newProperties) {
		TypeAndPropertiesValidatorEcm.checkModel(repositoryId, tenantInfo, properties, docTypeDef, null, newProperties, false, getContext());
		
	}
	public void checkFolderModel(String repositoryId, 
			                     TenantInfoMongo tenantInfo,
			                     PropertiesMongo properties, 
			                     FolderTypeDefinitionMongo folderTypeDef, 
			                     PropertiesMongo newProperties) {
    	// The name value is checked on its own before the full model check runs against the folder
    	// type definition.
    	TypeAndPropertiesValidatorEcm.checkNamePropertyValue(properties);
		TypeAndPropertiesValidatorEcm.checkModel(repositoryId, tenantInfo, properties, folderTypeDef, null, newProperties, false, getContext());
		
	}
	
	/**
	 * Builds a fresh property set that always contains the same five content-stream properties:
	 * MIME type, length, file name, stream id and hash. These carry values when content is given
	 * and are null otherwise.
	 */
	public static PropertiesMongo createContentProperties(String repositoryId, ContentProperties contentPorperties, String contenStreamId, String docName) {
		
		PropertiesMongo pm = new PropertiesMongo();
		
		AbstractPropertyMongo<?> p;
		if (contentPorperties != null) {
			p = DefaultPropertyFactory.createContentStreamMimeTypeProp(contentPorperties.getMimeType());
			pm.setProperty(p);	
			// The length reported by ContentProperties is wrapped in a BigInteger, the type used
			// for the CMIS integer property.
			BigInteger contentLength = BigInteger.valueOf(contentPorperties.length());
			p = DefaultPropertyFactory.createContentStreamLengthProp(contentLength);
			pm.setProperty(p);
			
			String fileName = contentPorperties.getFileName();
			// With no file name in the content properties, the document name is used, so a stream
			// uploaded without a name still gets one.
			if (fileName == null) {
				fileName = docName;
			}
			p = DefaultPropertyFactory.createContentStreamFileNameProp(fileName);
			pm.setProperty(p);	
			
			p = DefaultPropertyFactory.createContentStreamIdProp(contenStreamId);
			pm.setProperty(p);	
					
			List<String> hashesAsPropValues = contentPorperties.getHashesAsPropValues();
			// A null or empty hash list yields a hash property holding a single null string;
			// otherwise every hash value is stored.
			if (hashesAsPropValues == null || hashesAsPropValues.isEmpty()) {
				
				p = DefaultPropertyFactory.createContentStreamHashProp((String) null);
				pm.setProperty(p);
			}
			else {
				p = DefaultPropertyFactory.createContentStreamHashProp(hashesAsPropValues);
				pm.setProperty(p);
			}
			
			
		}
		else { // no content
			// With no content, each of the five properties is still set, carrying a null value.
			p = DefaultPropertyFactory.createContentStreamMimeTypeProp(null);
			pm.setProperty(p);	
			p = DefaultPropertyFactory.createContentStreamLengthProp(null);
			pm.setProperty(p);
			p = DefaultPropertyFactory.createContentStreamFileNameProp(null);
			pm.setProperty(p);
			p = DefaultPropertyFactory.createContentStreamIdProp(null);
			pm.setProperty(p);
			p = DefaultPropertyFactory.createContentStreamHashProp((String) null);
			pm.setProperty(p);
		}
			

		return pm;		
		
	}
	


	public static AllowableActions getAllowableActions(String repositoryId, EcmContext context, ObjectDataMongo objectData) {
		
		// The base type id is read including original data and converted to the CMIS enum, which
		// decides between the folder and document action sets.
		String baseTypeIdString = (String) objectData.getFirstValueOrNullIncludeOriginalData(PropertyIds.BASE_TYPE_ID);
		BaseTypeId baseTypeId = BaseTypeId.fromValue(baseTypeIdString);
		
		Set<Action> actions = null;
		
		switch (baseTypeId) {
		case CMIS_FOLDER:
			actions = createAllowableFolderActions(context, objectData);
			break;
		case CMIS_DOCUMENT:
			actions = createAllowableFileActions(context, objectData);
			break;
		// Base types other than folder and document leave the action set null, and that null is
		// what the returned object holds.
		default:
			// NOP
			break;
		}
		AllowableActionsMongo aa = new AllowableActionsMongo();
		aa.setAllowableActions(actions);
		return aa;	
	}
	
	/**
	 * Chooses a candidate action set from three flags: latest version, series checked out, and the
	 * private-working-copy flag. Each action is added only if AclEngine allows it for this context
	 * and object.
	 */
	private static Set<Action> createAllowableFileActions(EcmContext context, ObjectDataMongo objectData) {
		
		Set<Action> actions = new HashSet<Action>();
		Boolean isLatestVersion = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
		Boolean isCheckedOut    = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
		Boolean isPwc           = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData("sap:ispwc");
		
		// A missing latest-version flag marks a non-versioned document. It gets the full edit set,
		// including setting and deleting the content stream, and the retention and hold helper may
		// then remove entries.
		if (isLatestVersion == null) {
			// not versioned
			addActionIfAllowed(actions, context, objectData, Action.CAN_APPLY_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_OBJECT);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
			addActionIfAllowed(actions, context, objectData, Action.CAN_MOVE_OBJECT);
			addActionIfAllowed(actions, context, objectData, Action.CAN_SET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_UPDATE_PROPERTIES);
			
			 RetentionsAndHoldsHelper.filterAllowedActions(actions, objectData.getPropertiesAsReference(), context);
		} else if (isLatestVersion && (isCheckedOut == null || isCheckedOut == false) ) {


				// Latest version with the series not checked out: check-out is offered, but
				// content-stream changes and property updates are not, and a retention filter
				// specific to this state runs afterwards. A null checked-out flag lands here, so
				// the next branch never unboxes a null.
				addActionIfAllowed(actions, context, objectData, Action.CAN_APPLY_ACL);
				addActionIfAllowed(actions, context, objectData, Action.CAN_CHECK_OUT);
				addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_OBJECT);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ALL_VERSIONS);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
				addActionIfAllowed(actions, context, objectData, Action.CAN_MOVE_OBJECT);

			
			// The filter receives the object's property map and may remove actions that retention
			// or holds forbid.
			RetentionsAndHoldsHelper.filterAllowedActionsLatestVersionNotCheckedOut(actions,objectData.getPropertiesAsReference(),context);
		} else if (isLatestVersion && isCheckedOut) {
			// Latest version of a checked-out series is read-only apart from ACL reads; applying
			// an ACL is offered only when the context enables ACLs for the last version.
			if (context.getAdditionalContextInfo().isAclForLastVersion()) {
				addActionIfAllowed(actions, context, objectData, Action.CAN_APPLY_ACL);
			}
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ALL_VERSIONS);	
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
				addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
			
			
		} else if (!isLatestVersion && isPwc != null && isPwc ) { 
			// A non-latest object flagged as PWC is the working copy, so check-in, cancel
			// check-out, and content and property edits are offered here.
			addActionIfAllowed(actions, context, objectData, Action.CAN_APPLY_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_CANCEL_CHECK_OUT);
			addActionIfAllowed(actions, context, objectData, Action.CAN_CHECK_IN);
			addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_OBJECT);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ALL_VERSIONS);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
			addActionIfAllowed(actions, context, objectData, Action.CAN_SET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_UPDATE_PROPERTIES);
			
			 
			
			
		} else if (!isLatestVersion && isCheckedOut != null && isCheckedOut == false) {
			// An older version in a series that is not checked out may still be deleted and read,
			// but not edited.
			addActionIfAllowed(actions, context, objectData, Action.CAN_DELETE_OBJECT);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ALL_VERSIONS);
			
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
			
			
		} else {
		// invalid state
			if (isLatestVersion) {
				String message = "Object with id " + objectData.getId() 
								+ " is in wrong state: " + "isLatestVersion: " +isLatestVersion 
								+ " isCheckedOut: " + isCheckedOut + " isPwc: " +isPwc;
				throw Tracer.createCmisRuntimeException(message, null, context, null, logger);
			}
			// Remaining non-latest objects, such as older versions while the series is checked out
			// or with the checked-out flag missing, get only read actions and cannot be deleted.
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ACL);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_ALL_VERSIONS);
			
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_CONTENT_STREAM);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, objectData, Action.CAN_GET_PROPERTIES);
			
		}
		return actions;
		
	}
	
	/**
	 * Candidate actions pass through this single gate, so the ACL engine decides the final set and
	 * a candidate it denies is simply left out.
	 */
	private static void addActionIfAllowed(Set<Action> actions, EcmContext context, ObjectDataMongo objectData, Action action ) {
		if (AclEngine.isAllowableAction(context, action, objectData) ) {
			actions.add(action);
		}		
	}	
	/**
	 * The root folder gets the same set as other folders minus delete, delete tree, get folder
	 * parent and move, because those make no sense for the top of the tree.
	 */
	private static Set<Action> createAllowableFolderActions(EcmContext context, ObjectDataMongo folder) {
		
		Set<Action> actions = new HashSet<Action>();
		if (folder.isRootFolder()) {
			addActionIfAllowed(actions, context, folder, Action.CAN_CREATE_DOCUMENT);
			addActionIfAllowed(actions, context, folder, Action.CAN_CREATE_FOLDER);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_CHILDREN);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_DESCENDANTS);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_FOLDER_TREE);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_PROPERTIES);
			addActionIfAllowed(actions, context, folder, Action.CAN_UPDATE_PROPERTIES);
			addActionIfAllowed(actions, context, folder, Action.CAN_APPLY_ACL);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_ACL);

		} 
		else {//not root folder	
			
			addActionIfAllowed(actions, context, folder, Action.CAN_CREATE_DOCUMENT);
			addActionIfAllowed(actions, context, folder, Action.CAN_CREATE_FOLDER);
			addActionIfAllowed(actions, context, folder, Action.CAN_DELETE_OBJECT);
			addActionIfAllowed(actions, context, folder, Action.CAN_DELETE_TREE);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_CHILDREN);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_DESCENDANTS);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_FOLDER_PARENT);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_FOLDER_TREE);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_OBJECT_PARENTS);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_PROPERTIES);
			addActionIfAllowed(actions, context, folder, Action.CAN_MOVE_OBJECT);
			
			addActionIfAllowed(actions, context, folder, Action.CAN_UPDATE_PROPERTIES);
			addActionIfAllowed(actions, context, folder, Action.CAN_APPLY_ACL);
			addActionIfAllowed(actions, context, folder, Action.CAN_GET_ACL);
		}
		
		return actions;	
	}
	
	
	/**
	 * A null holder is ignored, so callers can pass output parameters that the client did not
	 * request.
	 */
	public static <T> void updateHolder(Holder<T> holder, T value) {
		if (holder != null) {
			holder.setValue(value);
		}		
	}
	
	/**
	 * Rejects every operation on the root folder, whatever it changes; the instance overload below
	 * allows some property updates.
	 */
	public static void checkIfRootFolder(String repositoryId, ObjectDataMongo objectData) {
		if ((objectData.isRootFolder() ) ) {
			throw new CmisInvalidArgumentException("This operation is not supported for the root folder: " + objectData.getId()
					+ " - repository: " + repositoryId);			
		}
	}
	
	
	/**
	 * Non-root objects always pass. On the root folder only description, owner and tags may be
	 * updated, and any other key throws with that key in the message. Null or empty properties on
	 * the root throw too; for example, a set of description and name fails on name.
	 */
	protected void checkIfRootFolder(String repositoryId, ObjectDataMongo objectData, PropertiesMongo properties) {
		
		if ( objectData.isRootFolder() ) {			
			if (properties != null) {
				Map<String, AbstractPropertyMongo<?>> propMap = properties.getPropertiesAsReference();
				if (propMap != null && propMap.size() > 0) {
					for( String key: propMap.keySet()) {
						if (key.equals(PropertyIds.DESCRIPTION) ||
							key.equals("sap:owner")   ||
							key.equals("sap:tags")) {
							continue;
						}
						throw new CmisInvalidArgumentException(
								"This operation is not supported for the root folder: " + objectData.getId()
								+ " - repository: " + repositoryId + " and property " + key);	
					}
					// only description, owner and tags may be changed on the root folder
					return;
				}
			}
			
			throw new CmisInvalidArgumentException("This operation is not supported for the root folder: " + objectData.getId()
					+ " - repository: " + repositoryId);
		}
	}
	
	/**
	 * The index i is the zero-based attempt number. Every attempt but the last logs the conflict
	 * and sleeps RETRY_TIMEOUT, and the last rethrows the caught exception. If NUM_OF_WRITE_TRIALS
	 * were 3, attempts 0 and 1 would sleep and attempt 2 would throw.
	 */
	public static void sleepOrThrowException(int i, BlockedException e, String repositoryId, EcmContext context) {
		if (i < Const.NUM_OF_WRITE_TRIALS - 1) {
			// try again			
			Tracer.logInfo(logger, 
					"write blocking conflict: ", e, repositoryId, false, context);
		
			EcmUtils.sleep(Const.RETRY_TIMEOUT);
		} else {
			// throw the exception
			throw e;
		}		
	}
   /**
    * Both the holder and its value must be present; each case gets its own message.
    */
   protected void checkParameterObjectId(Holder<String> objectId){
	   if (objectId == null) throw new CmisInvalidArgumentException("Object ID is null");
	   if (objectId.getValue() == null) throw new CmisInvalidArgumentException("Value of Object ID is null");
   }
   /**
    * Non-versionable objects, with no latest-version flag, always pass. Versionable ones must be
    * the latest version, and unless allowCheckedOut is set their series must not be checked out; a
    * null checked-out flag counts as not checked out.
    */
   protected void checkIfLatestVersionAndNotCheckedOut(String repositoryId, ObjectDataMongo objectData, boolean allowCheckedOut) {
		Boolean isLatestVersion = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
		if (isLatestVersion != null) { // versionable
			// check last version
			if (!isLatestVersion) {
				throw new CmisVersioningException("Operation on object " + objectData.getId()
						+ " in repository " + repositoryId + " failed because object is not the latest version");	
			}
			if (allowCheckedOut ) {
				return;
			}
			Boolean isCheckedOut = (Boolean) objectData.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
			if (isCheckedOut != null && isCheckedOut == true) {
				throw new CmisVersioningException("Operation on object " + objectData.getId()
						+ " in repository " + repositoryId + " failed because object is currently checked out");
				
			}
		}
	}
	/**
	 * Returns null for ids that no setObjectInfo call has stored.
	 */
	public ObjectInfo getObjectInfoFromCache(String objectId) {
		if (objectInfoCache == null) return null;
		return objectInfoCache.get(objectId);
	}
	
	/**
	 * Builds the info from the object, repository and this context, and stores it under the id the
	 * info reports.
	 */
	public void setObjectInfo(ObjectDataMongo objectData, String repositoryId){
		if (objectInfoCache != null ) {
			ObjectInfoMongo objectInfo = new ObjectInfoMongo(objectData, repositoryId, context);
			objectInfoCache.put(objectInfo.getId(), objectInfo);
		}
	}
	/**
	 * Caches every child object first and then the containing folder when the list carries one;
	 * each entry is cast to the object-data type, so other implementations would fail with
	 * ClassCastException.
	 */
	public void setObjectInfo(ObjectInFolderListMongo objectList, String repositoryId){
		if (objectInfoCache != null && objectList != null) {
			for (ObjectInFolderData next : objectList.getObjects()) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo)next.getObject();
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(nextDataMongo, repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
			if (objectList.getFolder() != null) {
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(objectList.getFolder(), repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
		}
	}
	
	/**
	 * Caches every parent and then the child the parent list was built for, if present.
	 */
	public void setObjectInfo(ListObjectParentDataMongo objectList, String repositoryId){
		if (objectInfoCache != null && objectList != null) {
			for (ObjectParentData next : objectList) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo)next.getObject();
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(nextDataMongo, repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
			if (objectList.getChild() != null) {
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(objectList.getChild(), repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
		}
	}
	
	/**
	 * Flat list: each entry is cached in turn, and there is no folder entry to add.
	 */
	public void setObjectInfo(ListObjectData objectList, String repositoryId){
		if (objectInfoCache != null && objectList != null) {
			for (ObjectData next : objectList) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo)next;
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(nextDataMongo, repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
			
		}
	}	
	/**
	 * Walks the tree depth-first, caching each node before recursing into its children and finally
	 * adding the folder. Each child list is cast to ListObjectInFolderContainer, so every level
	 * must be of that type or a ClassCastException follows.
	 */
	public void setObjectInfo(ListObjectInFolderContainer objectList, String repositoryId){
		if (objectInfoCache != null && objectList != null) {
			for (ObjectInFolderContainer next : objectList) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo)next.getObject().getObject();
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(nextDataMongo, repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
				List<ObjectInFolderContainer> children = next.getChildren();
				if (children != null) 
					setObjectInfo((ListObjectInFolderContainer)children, repositoryId);
			}
			if (objectList.getFolder() != null) {
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(objectList.getFolder(), repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
		}
	}
	
	/**
	 * Caches each object in the list and then the folder, when the list has one.
	 */
	public void setObjectInfo(ObjectListMongo objectList, String repositoryId){
		if (objectInfoCache != null && objectList != null) {
			for (ObjectData next : objectList.getObjects()) {
				ObjectDataMongo nextDataMongo = (ObjectDataMongo)next;
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(nextDataMongo, repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
			if (objectList.getFolder() != null) {
				ObjectInfoMongo objectInfo = new ObjectInfoMongo(objectList.getFolder(), repositoryId, context);
				objectInfoCache.put(objectInfo.getId(), objectInfo);
			}
		}
	}

	
	/**
	 * Read from the general configuration on each call; a missing value gives 100, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private static long getMassOperationBorder() {
		String value = EcmConfig.getFirstGeneralString("massOpBorder:");
		if (value == null ) {
			return 100L;
		}
		return Long.parseLong(value);
	}
	
	/**
	 * Configured delay passed to EcmUtils.sleep; a missing value gives 50, and a non-numeric value
	 * throws NumberFormatException.
	 */
	private static long getMassOperationDelay() {
		String value = EcmConfig.getFirstGeneralString("massOpDelay:");
		if (value == null ) {
			return 50L;
		}
		return Long.parseLong(value);
	}
	
	/**
	 * Sleeps only when the count strictly exceeds the border; with the default 100, a count of 150
	 * sleeps and a count of 100 does not.
	 */
	protected void delayMassOperation(long numOfOps) {
		
		if (numOfOps > getMassOperationBorder()) {
			EcmUtils.sleep(getMassOperationDelay());
		}
	}
	/**
	 * Writes nothing unless an operation was recorded. The list is joined with commas, elapsed
	 * time is measured from startTime, and the record is attached to the current HTTP request. For
	 * example, operations query_20 and update_5 are logged with a count of 25.
	 */
	protected void addTransactionInfo(String repositoryId, long startTime, String method) {
		if (operationList != null) {
			String tmpOps = EcmUtils.stringListToCommaSeparatedString(operationList);
			TransactionInfos transactionInfos = new TransactionInfos(method, repositoryId, tmpOps, null, opCounter, System.currentTimeMillis() - startTime, getContext().getAdditionalContextInfo().getHosts());
			TransactionLogger.addAdditionalTransLogInfo(getContext().getHttpRequest(), transactionInfos);
			
			// write and reset
			operationList = null;
			opCounter = 0L;
		}
	}
	
	/**
	 * Adds size to the running counter and records operation_size; for example, ("query", 20)
	 * appends query_20 and adds 20.
	 */
	protected void addTransactionOperation(String operation, int size) {
		opCounter += size;
		
		if (operationList == null) {
			operationList = new LinkedList<String>();
		}
		operationList.add(operation + "_" + size);
	}
	
	
	
	

}
