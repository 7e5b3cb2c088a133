package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlWritesInfo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.acls.AclHelper;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.transfer.TransferManager;

import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.spi.AclService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * <p style="color:orange">
The ACL Service that is used to update the ACLs of objects.
 * Most of the complexity is caused by proper handling of versioned objects. 
</p>
 *
 */
public class AclServiceEcm extends AbstractServiceEcm implements AclService {

	private static Logger logger = Logger.getLogger(AclServiceEcm.class);
	public static final String VISIBLE_FAILED_DOCS = "Visible failed Docs: ";
	
	private ObjectServiceEcm objectServiceFacade;
	private NavigationServiceEcm navigationServiceFacade;

	/**
	 * Setup
	 * 
	 * @param context
	 * @param objectServiceFacade
	 * @param navigationServiceFacade
	 */
	public AclServiceEcm(
			EcmContext context,
			ObjectServiceEcm objectServiceFacade,
			NavigationServiceEcm navigationServiceFacade) {

		super(context);

		this.objectServiceFacade = objectServiceFacade;
		this.navigationServiceFacade = navigationServiceFacade;
	}

	/**
	 * Read ACL of the object
	 * 
	 * @param repositoryId
	 * @param objectId
	 * @param onlyBasicPermissions
	 * @param extension
	 */
	@Override
	public Acl getAcl(String repositoryId, String objectId,
			Boolean onlyBasicPermissions, ExtensionsData extension) {

		boolean aclCheck = true;
		// object exceptions are examined
		ObjectData object = objectServiceFacade.getObject(repositoryId,
				objectId, null, Boolean.FALSE, null, null, false, null, aclCheck);
		RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold((ObjectDataMongo) object, getContext());
		
		// get Acl
		Acl acl = object.getAcl();

		// A null flag means basic permissions only, so the full ACL comes back only when false is
		// passed.
		if (onlyBasicPermissions == null || onlyBasicPermissions) {
			// reduce to basic permissions
			acl = AclEcm.decorate(acl).reduceToBasicPermissions();
		}

		return acl;
	} // getAcl

	/* (non-Javadoc)
	 * @see org.apache.chemistry.opencmis.commons.spi.AclService#applyAcl(java.lang.String, java.lang.String, org.apache.chemistry.opencmis.commons.data.Acl, org.apache.chemistry.opencmis.commons.data.Acl, org.apache.chemistry.opencmis.commons.enums.AclPropagation, org.apache.chemistry.opencmis.commons.data.ExtensionsData)
	 */
	@Override
	public Acl applyAcl(String repositoryId, String objectId, Acl addAces,
			Acl removeAces, AclPropagation aclPropagation, ExtensionsData extension) {
		// A fresh counter starts at zero; callers that need the number of saves across calls use
		// the overload below.
		return applyAcl(repositoryId, objectId, addAces, removeAces, aclPropagation, extension, new Holder<Long>(new Long(0)));
	}
	
	/**
	 * Change the ACL of the object. Children get the same changes if object is folder
	 * 
	 * @param repositoryId
	 * @param objectId
	 * @param addAces
	 * @param removeAces
	 * @param aclPropagation
	 * @param extension
	 * @param numOfOps counter for number of saves
	 */
	public Acl applyAcl(String repositoryId, String objectId, Acl addAces,
			Acl removeAces, AclPropagation aclPropagation,
			ExtensionsData extension, Holder<Long> numOfOps) {

		// check Ace's
		AclHelper.checkAcl(addAces);
		AclHelper.checkAcl(removeAces);

		boolean aclCheck = true;
		// get mongo object 
		ObjectDataMongo object = objectServiceFacade.getObject(repositoryId,
				objectId, aclCheck);

		// insert Acl tree from root
		return applyAclInternal(repositoryId, object, addAces, removeAces, aclPropagation, numOfOps);

	}

	/**
	 * Change ACL recursively if needed
	 * @param repositoryId
	 * @param object
	 * @param addAces
	 * @param removeAces
	 * @param aclPropagation
	 * @param numOfOps
	 * @return
	 */
	private Acl applyAclInternal (String repositoryId, ObjectDataMongo object, Acl addAces,
			Acl removeAces, AclPropagation aclPropagation, Holder<Long> numOfOps) {

		try {
			// Propagation reaches the subtree for folders unless it is OBJECTONLY; any other
			// value, null included, takes the tree path.
			if (object.isFolder() && !AclPropagation.OBJECTONLY.equals(aclPropagation)) {
				// set mass operation flag (for bulk update)
				getContext().setMassOperation(true);
				// The tree walk reads children through an admin context, so listing does not
				// depend on the caller's read rights; each object is still checked for
				// CAN_APPLY_ACL before it is written.
				EcmContext tenantContext = 
				EcmConfigForMongoDbMaster
					.getAdminContextWithCopiedMasterCounter(
							getContext().getTenant(), 
							getContext().getUsername(),
							getContext());

				RepositoryDao repDao = 
				RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
				
				Holder<CmisBaseException> ignoredException = new Holder<CmisBaseException>();
				LinkedList<ObjectDataMongo> errorDocs = new LinkedList<>();
				
				// Permission and versioning failures in the subtree are collected rather than
				// thrown, so the walk updates every object it can before the single error below is
				// raised.
				Acl result = applyAclOnTree(repositoryId, object, addAces, removeAces, repDao, ignoredException, errorDocs, numOfOps, 0);
				
				if (ignoredException.getValue() != null) {
					StringBuffer message = createErrorMessage(errorDocs);

					throw new CmisPermissionDeniedException(message.toString());
				}
				
				return result;
			}			

			// single object only
			return applyAclOnObject(repositoryId, object, addAces, removeAces, false, numOfOps);
		} finally {
			// Resets the mass-operation flag on every exit, including exceptions, so later
			// operations in the same context are not run as bulk updates.
			getContext().setMassOperation(false);
		}

	}

	/**
	 * @param errorDocs
	 */
	private StringBuffer createErrorMessage(LinkedList<ObjectDataMongo> errorDocs) {
		// Example output: "Visible failed Docs: id1(name1),id2(name2)"; only objects the caller
		// may read properties of appear here.
		StringBuffer message = new StringBuffer(VISIBLE_FAILED_DOCS);
		int counter = 0;
		for (ObjectDataMongo objectDataMongo : errorDocs) {
			if (counter > 0) {
				message.append(",");
			}
			
			message.append(objectDataMongo.getId()).
			append("(").
			append(objectDataMongo.getFirstValueOrNull(PropertyIds.NAME)).
			append(")");
			++counter;
		}
		return message;
	}

	/** 
	 * Apply the ACL to an object and, for folders, to its whole subtree
	 * @param repositoryId
	 * @param object
	 * @param addAces
	 * @param removeAces
	 * @param numOfOps
	 * @param depth 
	 */
	private Acl applyAclOnTree(String repositoryId, ObjectDataMongo object, Acl addAces,
			Acl removeAces, RepositoryDao repDao, Holder<CmisBaseException> ignoredException, List<ObjectDataMongo> errorList, Holder<Long> numOfOps, int depth) {

		// Stops runaway recursion: a folder nested more than 150 levels below the starting object
		// is rejected with an invalid-argument error.
		if (depth > Const.MAX_HIERARCHY_DEPTH) {
			// depth too large
			String message = new StringBuilder("Depth too large for object path: ").append(depth).toString();
			Tracer.logWarning(logger, message, null, repositoryId, getContext());
			throw Tracer.createInvalidArgumentException(message, repositoryId,
					getContext(), null);		
		}
		
		// recursion for folders
		if (object.isFolder()) {
			// iterate thru tree first
			ObjectInFolderListMongo children = repDao.getChildren(object.getId(), null, null, false, null, null, null);

			if (children != null && children.getObjects() != null) {
				for (ObjectInFolderData nextChild : children.getObjects()) {
					applyAclOnTree(repositoryId,  (ObjectDataMongo) nextChild.getObject(), 
							addAces, removeAces, repDao, ignoredException, errorList, numOfOps, depth + 1);
				}
			}
		}
		
		// apply for current level
		//
		Acl result = null;
			
		try {
			result = applyAclOnObject (repositoryId, object, addAces, removeAces, true, numOfOps);
		} catch (CmisBaseException e) {
			// Only permission and versioning errors are collected; any other CMIS error stops the
			// whole tree update.
			if (e instanceof CmisPermissionDeniedException || e instanceof CmisVersioningException) {
				// record first exception
				if (ignoredException.getValue() == null) {
					ignoredException.setValue(e);
				}
				// record object if needed
				if (errorList.size() < 100) {
					if (AclEngine.isAllowableAction(getContext(), Action.CAN_GET_PROPERTIES, object)) {
						errorList.add(object);
					}
				}
			} else {
				// re-throw
				throw e;
			}
		}
				
		// Null when this object's own update failed; the caller throws in that case anyway.
		return result;
	}

	/** 
	 * Apply the ACL to a single object
	 * @param repositoryId
	 * @param object
	 * @param addAces
	 * @param removeAces
	 * @param propagated 
	 */
	private Acl applyAclOnObject(String repositoryId, ObjectData object, Acl addAces,
			Acl removeAces, boolean propagated, Holder<Long> numOfOps) {

	    EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
		try {
			EcmResourceControlManager.enterRcWrites(info);
		
		    // increase number of operations
			if (numOfOps != null) {
				// Every object visited, whether or not its save succeeds, adds one to the shared
				// counter, which drives the bulk throttling delay.
				long newVal = numOfOps.getValue() + 1;
				numOfOps.setValue(newVal);
				delayMassOperation(newVal);
			}
		    
			// no IsLatestVersion value means the object is not versioned
			ObjectDataMongo objectDataMongo = (ObjectDataMongo) object;		
			Boolean isLatestVersion = (Boolean) objectDataMongo
					.getFirstValueOrNullOnlyOriginalData(
							PropertyIds.IS_LATEST_VERSION);
		
			// Reads the original data only, so a missing IsLatestVersion marks an unversioned
			// object even if working data sets it.
			if (isLatestVersion == null) {
				return applyAclOnObjectNoVersioning (repositoryId, objectDataMongo, addAces, removeAces, propagated);
			} else {
				return applyAclOnObjectForVersioning(repositoryId, objectDataMongo, addAces, removeAces, propagated);
			}

		} finally {		
			EcmResourceControlManager.leaveRcWrites(info);
		}
	}

	/** 
	 * Apply the ACL to a single object that is not versioned
	 * @param repositoryId
	 * @param objectDataMongo
	 * @param addAces
	 * @param removeAces
	 * @param propagated 
	 */
	private Acl applyAclOnObjectNoVersioning(String repositoryId, ObjectDataMongo objectDataMongo, Acl addAces,
			Acl removeAces, boolean propagated) {
			
			// check permission
			AclEngine.checkAllowableAction(getContext(), Action.CAN_APPLY_ACL, objectDataMongo);

            // add to modification collection
            TransferManager.addObjectToModificationCollection(repositoryId, objectDataMongo, getContext());
            
			// use original ACL
			AclEcm oldAcl = objectDataMongo.getAclEcm();
			
			AclEcm objectAcl = objectDataMongo.getAclEcm();
			objectAcl.addRemoveAces(addAces, removeAces);
			objectDataMongo.setAcl(objectAcl);
			
	        RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(),  repositoryId);

            String owner = (String) objectDataMongo.getFirstValueOrNull("sap:owner");
	        repDao.addChangeLogEntry(objectDataMongo.getId(), ChangeType.SECURITY, oldAcl, objectDataMongo.getAcl(), owner, null);

	        objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
			// The object stays blocked until the unblock calls below, which also finish the save.
			String objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);

			        // audit log
			if (!propagated) {
				// Only the directly targeted object is audited; objects reached by propagation are
				// not logged individually.
				AuditLog.aclChanged(getContext(), repositoryId,
						objectDataMongo.getId(), objectDataMongo.getAcl(), addAces,
						removeAces, oldAcl);
			}
			        
            repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
            repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);

			// index content changes
			PersistenceWrapper.storeElasticSearchAsyncNoException(
					repDao, 
					objectDataMongo,
					null);
			
			// return Acl from mongo dataModel
			return objectDataMongo.getAcl(); 
	}
	
	/** 
	 * Apply the ACL to a single object for a versioned object
	 * @param repositoryId
	 * @param objectDataMongo
	 * @param addAces
	 * @param removeAces
	 * @param propagated 
	 */
	private Acl applyAclOnObjectForVersioning(String repositoryId, ObjectDataMongo objectDataMongo, Acl addAces,
			Acl removeAces, boolean propagated) {
		
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(),  repositoryId);
		
		Boolean isPwc = (Boolean) objectDataMongo.getFirstValueOrNull("sap:ispwc");		

		if (isPwc != null && isPwc.booleanValue()) {
			// handling for checked out node (which is part of a version series)
			String versionSeriesId = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.VERSION_SERIES_ID);

			// get latest version
			ObjectDataMongo lastVersionDataMongo = fetchLatestVersion(repositoryId, versionSeriesId);
			// reread pwc (with exception handling)
			objectDataMongo = objectServiceFacade.getObject(repositoryId, objectDataMongo.getId(), true);
			checkIfValidPwc(objectDataMongo, lastVersionDataMongo);
			
			// check permission
			AclEngine.checkAllowableAction(getContext(), Action.CAN_APPLY_ACL, objectDataMongo);
			
			AclEcm oldAcl = objectDataMongo.getAclEcm();
			
			AclEcm objectAcl = objectDataMongo.getAclEcm();
			objectAcl.addRemoveAces(addAces, removeAces);
			objectDataMongo.setAcl(objectAcl);
			
			// add to element fulltext
        	lastVersionDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
        	
			// The latest version, not the PWC, is what gets blocked, reindexed and unblocked; the
			// PWC is saved on its own through saveNewOldVersion.
			String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersionDataMongo, false);
			
			String owner = (String) objectDataMongo.getFirstValueOrNull("sap:owner");
			repDao.addChangeLogEntry(objectDataMongo.getId(), ChangeType.SECURITY, oldAcl, objectDataMongo.getAcl(), owner, null);
			
			// save pwc
			String pwcChangeToken = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);

			// Uses the PWC's own change token taken just above.
			repDao.saveNewOldVersion(objectDataMongo, pwcChangeToken, false);

			// audit log
			if (!propagated) {
				AuditLog.aclChanged(getContext(), repositoryId,
						objectDataMongo.getId(), objectDataMongo.getAcl(), addAces,
						removeAces, oldAcl);
			}			
			
	        repDao.prepareForUnblock(lastVersionDataMongo, objectChangeToken, false);
			// index content changes
			PersistenceWrapper.storeElasticSearchAsyncNoException(
					repDao, 
					lastVersionDataMongo,
					null);
	        repDao.unblockAndSaveNoPreparation(lastVersionDataMongo, objectChangeToken);
			
		} else {
			// no pwc, check if lastVersion
			checkIfLatestVersionAndNotCheckedOut(repositoryId, objectDataMongo, getContext().getAdditionalContextInfo().isAclForLastVersion());
			
			// check permission
			AclEngine.checkAllowableAction(getContext(), Action.CAN_APPLY_ACL, objectDataMongo);
			
			// add to modification collection
            TransferManager.addObjectToModificationCollection(repositoryId, objectDataMongo, getContext());

			AclEcm oldAcl = objectDataMongo.getAclEcm();
			
			AclEcm objectAcl = objectDataMongo.getAclEcm();
			objectAcl.addRemoveAces(addAces, removeAces);
			objectDataMongo.setAcl(objectAcl);
			
			String owner = (String) objectDataMongo.getFirstValueOrNull("sap:owner");
			repDao.addChangeLogEntry(objectDataMongo.getId(), ChangeType.SECURITY, oldAcl, objectDataMongo.getAcl(), owner, null);

			objectDataMongo.adaptIdent(repDao.getFullTextIndexedFromCache());
	        
			// blocking for security operations
			String objectChangeToken = repDao.blockAndSaveIfNotBlocked(objectDataMongo, false);

	        // audit log
			if (!propagated) {
				AuditLog.aclChanged(getContext(), repositoryId,
						objectDataMongo.getId(), objectDataMongo.getAcl(), addAces,
						removeAces, oldAcl);
			}
			
			repDao.prepareForUnblock(objectDataMongo, objectChangeToken, false);
            repDao.unblockAndSaveNoPreparation(objectDataMongo, objectChangeToken);

			// index content changes
			PersistenceWrapper.storeElasticSearchAsyncNoException(
					repDao, 
					objectDataMongo,
					null);
		}

		return objectDataMongo.getAcl(); 
	}

	/**
	 * Change the ACL of the object. Children get the same changes if object is folder
	 * 
	 * @param repositoryId
	 * @param objectId
	 * @param aces
	 * @param aclPropagation
	 * @param numOfOps counter for number of saves
	 */
	public Acl applyAcl(String repositoryId, String objectId, Acl aces,
			AclPropagation aclPropagation,
			Holder<Long> numOfOps) {

		// check Ace's
		AclHelper.checkAcl(aces);

		boolean aclCheck = true;
		// get mongo object 
		ObjectDataMongo object = objectServiceFacade.getObject(repositoryId,
				objectId, aclCheck);
		
		// insert Acl tree from root
		Acl addAces = object.getAclEcm().calculateAddAcesFromDiff(aces);
		Acl removeAces = object.getAclEcm().calculateRemoveAcesFromDiff(aces);
		return applyAclInternal(repositoryId, object, addAces, removeAces, aclPropagation, numOfOps);
	}
}
