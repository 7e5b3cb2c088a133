/*
 * Implements the CMIS versioning operations on top of the repository data access layer. checkOut
 * copies the latest version of a series into a new private working copy (PWC) after enforcing
 * per-series version limits. checkIn first writes the caller's properties and content onto the
 * PWC, then stores the old latest version under its own id and promotes the PWC's properties to a
 * new latest version with a fresh object id. cancelCheckOut deletes the PWC and clears the
 * checked-out flags. The read methods resolve a version series and return its latest version or
 * all its versions. Each mutating path blocks the affected document with blockAndSaveIfNotBlocked,
 * edits it, unblocks it with the returned change token through prepareForUnblock and
 * unblockAndSaveNoPreparation, and then queues asynchronous search indexing.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.exceptions.TooManyVersionsException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.acls.AclHelper;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.dataobjects.ListObjectData;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.fulltext.PersistenceBackendType;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.transfer.TransferManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.commons.spi.VersioningService;
import org.apache.log4j.Logger;

/**
 * Every object read and update goes through the ObjectServiceEcm facade supplied at construction,
 * while repository writes use a RepositoryDao looked up per call from the context and repository
 * id.
 */
public class VersioningServiceEcm extends AbstractServiceEcm implements
		VersioningService{
	
	private static Logger logger = Logger.getLogger(VersioningServiceEcm.class);
	
	/**
	 * Fallback limit on old versions, used by getMaxNumOfVersions when there is no account or no
	 * matching config entry.
	 */
	private static int MAX_NUM_OF_VERSIONS = 500;
	
	private ObjectServiceEcm objectServiceFacade = null;
	
	public VersioningServiceEcm(EcmContext context, ObjectServiceEcm objectServiceFacade){
		super(context);
		this.objectServiceFacade = objectServiceFacade;
	}
	
	@Override
	public void checkOut(String repositoryId, Holder<String> objectId, ExtensionsData extension, 
		     Holder<Boolean> contentCopied){
		String objectChangeToken = null;
		boolean aclCheck = true;
		// Loaded with ACL checking on; the object must be the latest version of a series that is
		// not already checked out.
		ObjectDataMongo lastVersion = objectServiceFacade.getObject(repositoryId, objectId.getValue(), aclCheck);
		checkIfLatestVersionAndNotCheckedout(lastVersion);
		AclHelper.checkOutAllowed(lastVersion, getContext());
		RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(lastVersion, getContext());
		RetentionsAndHoldsHelper.throwExceptionIfActiveRetentionHoldOrDestructionDate(lastVersion, true, getContext());
		// Stamps the current time on the latest version and keeps the previous value, which is
		// written back after the PWC exists and before the final unblock and save.
		Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
		// A limit from the request context takes precedence; the repository's additional settings
		// are used only when the context gives none.
		Integer maxNumOfVersionsForAutoRemoval = getContext().getAdditionalContextInfo().getMaxNumOldVersionsAutoRemove();
		if (maxNumOfVersionsForAutoRemoval == null){
			maxNumOfVersionsForAutoRemoval = repInfo.getAdditionalSettings().getMaxNumOfVersions();
		}
		// A positive limit selects the auto-removal path based on the actual old-version list; a
		// null, zero or negative limit falls back to the account-wide count check.
		if (maxNumOfVersionsForAutoRemoval != null && maxNumOfVersionsForAutoRemoval > 0){
			List<ObjectDataMongo> oldVersion = objectServiceFacade.getOldVersions(repositoryId, lastVersion, null, true);
			// Counts the old versions plus the latest version against the limit. For example, with
			// a limit of 5 and 4 old versions, 4 + 1 >= 5, so removal is requested.
			if (oldVersion != null && oldVersion.size() + 1 >= maxNumOfVersionsForAutoRemoval){
				// Keeps the first limit - 2 entries of the old-version list and marks the rest for
				// deletion. With a limit of 5 and 4 old versions this is subList(3, 4), a single
				// entry.
				List<ObjectDataMongo> subListToDelete = oldVersion.subList(maxNumOfVersionsForAutoRemoval - 2, oldVersion.size());
				List<String> idsToDelete = new ArrayList<String>();
				// Ids are collected from the end of the sublist backwards, so the last list entry
				// comes first in idsToDelete.
				for (int i = 0; i < subListToDelete.size(); i++){
					int position = subListToDelete.size() - 1 - i;
					idsToDelete.add(subListToDelete.get(position).getId());
				}
				// Thrown before anything is blocked or written, so no PWC exists and the series is
				// unchanged. The exception carries the ids the caller is expected to remove.
				throw new TooManyVersionsException("Too many old versions for series: " + lastVersion.getId(), idsToDelete);
			}
			// Even without auto-removal, the account-wide limit from getMaxNumOfVersions still
			// applies to the list size.
			if (oldVersion != null){
				checkIfTooManyOldVersions(repInfo, oldVersion.size());
			}
		} else{
			ckeckGeneralMaxNumOfVersions(repDao, repInfo, lastVersion);
		}
		// The identity is adapted to the repository's full-text indexing setting before every
		// blockAndSave in this class.
		lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
		// Blocks the latest version and returns the change token that the later prepareForUnblock
		// and unblockAndSaveNoPreparation calls need.
		objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
		ObjectDataMongo pwc = new ObjectDataMongo();
		PropertiesMongo lastVersionProperties = (PropertiesMongo)lastVersion.getProperties();
		// The PWC starts as a copy of the latest version's properties with audit fields, flags and
		// version-specific properties replaced.
		PropertiesMongo pwcProperties = createPwcProperties(lastVersionProperties);
		// Retentions and holds are stripped from the PWC only; the latest version keeps its own.
		RetentionsAndHoldsHelper.removeRetentionsAndHolds(pwcProperties, getContext());
		String stableTranportId = null;
		// In a transport context with stable ids, the PWC reuses the checked-out id supplied by
		// the context instead of a generated one.
		if (getContext().isTranportContext() && getContext().isStableIds()){
			stableTranportId = getContext().getTransportVersionCheckedOutId();
		}
		pwc.setProperties(pwcProperties, stableTranportId);
		pwc.setQueryableTypes(lastVersion.getQueryableTypes());
		AclHelper.checkOutAddAclSettings(pwc, getContext());
		// The CREATED change-log entry is written before the PWC is inserted into the VERSIONS
		// collection.
		repDao.addChangeLogEntry(pwc, ChangeType.CREATED);
		repDao.syncInsertObjectDataObject(pwc, DocCollectionType.VERSIONS);
		setObjectInfo(pwc, repositoryId);
		// Marks the series as checked out on the latest version and records the new PWC id, so a
		// second checkOut fails the latest-version check.
		updateLastVersion(lastVersion, lastVersionProperties, pwc.getId());
		lastVersion.updateUncheckedOldVersionsPwc(oldValue);
		// Unblocking is a two-step sequence that uses the token from the earlier block.
		repDao.prepareForUnblock(lastVersion, objectChangeToken, false);
		repDao.unblockAndSaveNoPreparation(lastVersion, objectChangeToken);
		PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
		setObjectInfo(lastVersion, repositoryId);
		// On return, the caller's objectId holder contains the PWC id, and contentCopied is always
		// reported as true.
		updateHolder(objectId, pwc.getId());
		updateHolder(contentCopied, true);
	}
	
	/**
	 * Runs the cheap count query first and loads the full old-version list only when the count has
	 * already reached the account limit; the timing of both steps is recorded.
	 */
	private void ckeckGeneralMaxNumOfVersions(RepositoryDao repDao, RepositoryInfoMongo repInfo, ObjectDataMongo lastVersion){
		long startTime = System.currentTimeMillis();
		long numOfOldVersions = repDao.countOldVersions(lastVersion);
		long time1 = System.currentTimeMillis();
		long time2 = time1;
		try{
			// Both this check and checkIfTooManyOldVersions compare with >=, so a count equal to
			// the limit is enough to trigger the list load.
			int maxNumOfVersions = getMaxNumOfVersions(repInfo.getAccount());
			if (numOfOldVersions >= maxNumOfVersions){
				List<ObjectDataMongo> oldVersion = objectServiceFacade.getOldVersions(repDao.getRepositoryId(), 
						lastVersion, null, true);
				time2 = System.currentTimeMillis();
				if (oldVersion != null){
					checkIfTooManyOldVersions(repInfo, oldVersion.size());
				}
			}
		} finally{
			// Runs in finally, so slow checks are logged even when checkIfTooManyOldVersions
			// throws.
			logDuration(startTime, time1, time2, numOfOldVersions);
		}
	}
	
	/**
	 * Warns only when the total time exceeds one second. For example, with start 0, time1 300 and
	 * time2 1500, the total is 1500 and the logged parts are 300 and 1200. If no list was loaded,
	 * time2 equals time1 and the second part is 0.
	 */
	private void logDuration(long startTime, long time1, long time2, long numOfOldVersions){
		long duration = time2 - startTime;
		if (duration > 1000){
			long duration1 = time1 - startTime;
			long duration2 = time2 - time1;
			String message = "Checkout check numOldVersions - duration1: " + duration1 
					+ " - duration2: " + duration2 + " - numOfOldVersions: " + numOfOldVersions;
			Tracer.logWarning(logger, message, getContext());
		}
	}
	
	/**
	 * With the default limit of 500, a series with exactly 500 old versions is already rejected.
	 */
	private void checkIfTooManyOldVersions(RepositoryInfoMongo repInfo, long numOfOldVersions){
		int maxNumOfVersions = getMaxNumOfVersions(repInfo.getAccount());
		if (numOfOldVersions >= maxNumOfVersions){
			throw new CmisConstraintException("the version series has too many elements: " + numOfOldVersions
					+ " - max allowed: " + maxNumOfVersions);
		}
	}

	/**
	 * Lookup order is an account-specific config key, then the general "ver_maxNum:" key, then the
	 * constant. A null account skips both config lookups. A non-numeric config value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int getMaxNumOfVersions(String account) {
		if (account == null){
			return MAX_NUM_OF_VERSIONS;
		}
		String value = EcmConfig.getFirstGeneralString("ver_maxNumAccount_" + account + ":");
		if (value != null){
			return Integer.parseInt(value);
		}
		value = EcmConfig.getFirstGeneralString("ver_maxNum:");
		if (value != null){
			return Integer.parseInt(value);
		}
		return MAX_NUM_OF_VERSIONS;
	}
	
	/**
	 * Sets the checked-out flag and the PWC id on the latest version's properties, then sets them
	 * back on the object.
	 */
	private void updateLastVersion(ObjectDataMongo objectDataMongo, PropertiesMongo lastVersionProperties, String pwcId){
		AbstractPropertyMongo<?> propData = null;
		propData = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(true);
		lastVersionProperties.setProperty(propData);	
		propData = DefaultPropertyFactory.createVersionSeriesCheckedOutIdProp(pwcId);
		lastVersionProperties.setProperty(propData);
		objectDataMongo.setProperties(lastVersionProperties);
	}
	
	private PropertiesMongo createPwcProperties(PropertiesMongo oldProperties){
		// The copy constructor starts from all properties of the latest version; only the entries
		// below are overwritten or removed.
		PropertiesMongo newProperties = new PropertiesMongo(oldProperties);
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.setTimeInMillis( System.currentTimeMillis() );
		AbstractPropertyMongo<?> propData = null;
		// The creator, modifier and both dates are set to the current user and one shared
		// timestamp, so the creation date and modification date are equal.
		propData = DefaultPropertyFactory.createCreatedByProp(getContext().getUsername());
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createCreationDateProp(currentDate);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createLastModifiedByProp(getContext().getUsername());
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createLastModificationDateProp(currentDate);
		newProperties.setProperty(propData);
		// The PWC starts with change token "0" and is flagged as a PWC, not the latest version and
		// not the latest major version, in a checked-out series.
		propData = DefaultPropertyFactory.createChangeTokenProp("0");
		newProperties.setProperty(propData);	
		propData = DefaultPropertyFactory.createIsPwcProp(true);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsLatestVersionProp(false);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsLatestMajorVersionProp(false);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(true);
		newProperties.setProperty(propData);
		// Parent ids, block date, series content length, check-in comment and version label are
		// not carried into the PWC.
		newProperties.removeProperty("sap:blockdate");
		newProperties.removeProperty("sap:parentIds");
		newProperties.removeProperty("sap:versionSeriesContentLength");
		newProperties.removeProperty("cmis:checkinComment");
		newProperties.removeProperty("cmis:versionLabel");
		return newProperties;
	}
	
	/**
	 * checks if the object is the latest version in a version series and the series is not checked out
	 */
	private void checkIfLatestVersionAndNotCheckedout(ObjectDataMongo objectDataMongo){
		Boolean isLatestVersion = (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isLatestVersion");
		Boolean isCheckedOut = (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData("cmis:isVersionSeriesCheckedOut");
		// A missing isLatestVersion value counts as not latest, while a missing checked-out value
		// counts as not checked out. Only the original stored data is consulted.
		if (isLatestVersion == null || !isLatestVersion || (isCheckedOut != null && isCheckedOut)){
			throw new CmisVersioningException("The object with id " + objectDataMongo.getId() + " is not the latest version or already checked out");
		}
	}

	/**
	 * cancels the checkout action and deletes the private working copy
	 */
	@Override
	public void cancelCheckOut(String repositoryId, String pwcId, ExtensionsData extension){
		boolean aclCheck = true;
		ObjectDataMongo pwcDataMongo = objectServiceFacade.getObject(repositoryId, pwcId, aclCheck);
		checkIfPwc(pwcDataMongo, true);
		String versionSeriesId = (String)pwcDataMongo.getFirstValueOrNull("cmis:versionSeriesId");
		ObjectDataMongo lastVersion = fetchLatestVersion(repositoryId, versionSeriesId);
		// The PWC is read again after the latest version is fetched, and this fresh copy is the
		// one validated and deleted.
		pwcDataMongo = objectServiceFacade.getObject(repositoryId, pwcId, aclCheck);
		checkIfValidPwc(pwcDataMongo, lastVersion);
		AclHelper.cancelCheckOut(pwcDataMongo, getContext());
		// The checked-out flag and the PWC id are cleared on the in-memory latest version before
		// it is blocked and saved.
		resetLastVersion(lastVersion);
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		repDao.addChangeLogEntry(pwcDataMongo, ChangeType.DELETED);
		// Removes the PWC's content size from the series total kept on the latest version.
		lastVersion.addOrSubtractVersionSeriesContentSize(pwcDataMongo, false);
		Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
		lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
		String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
		// The PWC's content is deleted only when the latest version does not share it.
		repDao.deleteNodeContentIfNotShared(pwcDataMongo, lastVersion);
		lastVersion.updateUncheckedOldVersionsPwc(oldValue);
		repDao.prepareForUnblock(lastVersion, objectChangeToken, false);
		repDao.unblockAndSaveNoPreparation(lastVersion, objectChangeToken);
		PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
	}
	
	private void resetLastVersion(ObjectDataMongo lastVersionDataMongo){
		PropertiesMongo pm = (PropertiesMongo)lastVersionDataMongo.getProperties();
		AbstractPropertyMongo<?> propData = null;
		propData = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(false);
		pm.setProperty(propData);
		propData = DefaultPropertyFactory.createVersionSeriesCheckedOutIdProp(null);
		pm.setProperty(propData);
		lastVersionDataMongo.setProperties(pm);
	}

	/**
	 * Checks in a private working copy object.
	 */
	@Override
	public void checkIn(String repositoryId, Holder<String> objectId, Boolean major,
	          Properties externalProperties, ContentStream contentStream, String checkinComment,
	          List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension){
		// The standard CMIS entry point delegates with a content-size holder starting at 0, and
		// the reported size is discarded.
		Holder<Long> contentSizeHolder = new Holder<Long>(0l);
		checkIn(repositoryId, objectId, major,
		          externalProperties, contentStream, checkinComment,
		          policies, addAces, removeAces, contentSizeHolder, extension);
	}
	
	public void checkIn(String repositoryId, Holder<String> objectId, Boolean major,
	          Properties externalProperties, ContentStream contentStream, String checkinComment,
	          List<String> policies, Acl addAces, Acl removeAces, Holder<Long> contentSizeHolder, ExtensionsData extension){
		// Both ACL arguments are validated before any object is loaded.
		AclHelper.checkAcl(addAces);
		AclHelper.checkAcl(removeAces);
		boolean aclCheck = true;
		ObjectDataMongo pwcDataMongo = objectServiceFacade.getObject(repositoryId, objectId.getValue(), aclCheck);
		checkIfPwc(pwcDataMongo);
		String versionSeriesId = (String)pwcDataMongo.getFirstValueOrNull("cmis:versionSeriesId");
		ObjectDataMongo lastVersion = fetchLatestVersion(repositoryId, versionSeriesId);
		// The incoming CMIS properties are converted to internal form and checked against the
		// latest version before the PWC is touched.
		PropertiesMongo properties = PropertiesMongo.convertExternalToInternal(externalProperties);
		CmisVersionAdapter.checkPropertiesForUpdate(repositoryId, lastVersion, properties, getContext(), extension);
		AclHelper.checkInAllowed(lastVersion, pwcDataMongo, addAces, removeAces, properties, getContext());
		//update properties of the PWC
		if (properties != null && properties.getPropertyList() != null && properties.getPropertyList().size() != 0){
			//we want to avoid that the ownership is transfered to the person who does the checkin
			PropertiesMongo propertiesWithoutOwner = new PropertiesMongo(properties);
			// The owner property is stripped from the copy applied to the PWC. The original
			// properties still supply the owner that checkInInternal hands to the ACL update.
			propertiesWithoutOwner.removeProperty("sap:owner");
			objectServiceFacade.updateProperties(repositoryId, objectId, null, propertiesWithoutOwner, extension);		
		}
		if (contentStream != null){
			// Content is written to the PWC with overwrite set to true, and its size is reported
			// through contentSizeHolder.
			objectServiceFacade.setContentStream(repositoryId, objectId, true, null, contentStream, contentSizeHolder, extension);		
		}
		String owner = null;
		if (properties != null){
			// Stays null when no properties were passed, and the owner then comes from the latest
			// version in updateLastVersionFromPwc.
			owner = (String)properties.getFirstValueOrNull("sap:owner");
		}
		//work on lastVersion
		checkInInternal(repositoryId, objectId, versionSeriesId, extension, addAces, removeAces, owner, checkinComment);
	}			
	
	/**
	 * Turns the updated PWC into the new latest version. The parent folder is blocked only on
	 * rename; the finally block releases it if a later step fails.
	 */
	private void checkInInternal(String repositoryId, Holder<String> pwcId, String versionSeriesId, ExtensionsData extension, 
			Acl addAces, Acl removeAces, String owner, String checkinComment){
		ObjectDataMongo parent = null;
		String parentChangeToken = null;
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		try{
			// Both objects are reloaded here so that the property and content updates made in
			// checkIn are seen.
			ObjectDataMongo lastVersion = fetchLatestVersion(repositoryId, versionSeriesId);
			boolean aclCheck = true;
			ObjectDataMongo pwcDataMongo = objectServiceFacade.getObject(repositoryId, pwcId.getValue(), aclCheck);
			checkIfValidPwc(pwcDataMongo, lastVersion);
			AclHelper.checkInRecheck(pwcDataMongo, getContext());
			// The PWC is recorded for the transfer manager before any change to the series.
			TransferManager.addObjectToModificationCollection(repositoryId, pwcDataMongo, getContext());
			boolean aclCheckForParent = false;
			String pwcName = (String)pwcDataMongo.getFirstValueOrNull("cmis:name");
			// A parent is returned only when the PWC name differs from the latest version's name.
			// It is blocked and the new name is checked for uniqueness inside it.
			parent = fetchParentIfRenamed(repositoryId, pwcName, lastVersion, aclCheckForParent);
			if (parent != null){
				parent.adaptIdent(repDao.getFullTextIndexedFromCache());
				parentChangeToken = repDao.blockAndSaveIfNotBlocked(parent, false);
				objectServiceFacade.checkIfNameExists(repositoryId, parent.getId(), pwcName);
			}
			// Same time stamp and restore pattern as in checkOut, bracketing the block of the
			// latest version.
			Long oldValue = lastVersion.updateUncheckedOldVersionsPwc(System.currentTimeMillis());
			lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
			String objectChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
			// createNewOldVersion copies the properties of lastVersion and keeps its id,
			// so the current latest version is stored as an old version under the same id.
			ObjectDataMongo newOldVersion = createNewOldVersion(lastVersion);
			String oldOwner = (String)lastVersion.getFirstValueOrNull("sap:owner");
			Acl oldAcl = lastVersion.getAcl();
			// Stores the former latest version as an old version under its unchanged id.
			repDao.updateVersion(newOldVersion);
			// The latest-version object now carries the PWC's properties, and newOldVersion's id
			// is written as its next-version id.
			updateLastVersionFromPwc(pwcDataMongo, lastVersion, newOldVersion.getId());
			AclHelper.checkInInternalUpdateAcl(lastVersion, addAces, removeAces, owner, getContext());	
			String newOwner = (String)lastVersion.getFirstValueOrNull("sap:owner");
			// Change-log order is an UPDATED entry for the former version with the ACL and owner
			// before and after, then CREATED for the new latest version, then DELETED for the PWC.
			repDao.addChangeLogEntry(newOldVersion.getId(), ChangeType.UPDATED, oldAcl, lastVersion.getAcl(), oldOwner, newOwner);
			repDao.addChangeLogEntry(lastVersion, ChangeType.CREATED);
			repDao.addChangeLogEntry(pwcDataMongo, ChangeType.DELETED);
			// The former version's id is queued for de-indexing and removal from all persistence
			// backends.
			PersistenceWrapper.insertOrUpdateDeindexCollectionNoException(repDao, newOldVersion.getId(), null);
			PersistenceWrapper.toBeRemovedNoException(repDao, newOldVersion.getId(), PersistenceBackendType.ALL);
			//store the check-in comment on the new latest version
			if (checkinComment != null){
				lastVersion.setProperty(DefaultPropertyFactory.createCheckInComment(checkinComment));
			}
			lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
			// Saves the promoted object again under the existing block, producing a new token that
			// the unblock calls below must use.
			objectChangeToken = repDao.reblockAndSave(lastVersion, objectChangeToken, false);
			
			AuditLog.ownerChanged(getContext(), repositoryId, lastVersion.getId(), newOwner, oldOwner);
			AuditLog.aclChanged(getContext(), repositoryId, lastVersion.getId(), lastVersion.getAcl(), addAces, 
					removeAces, oldAcl);
			// Only the PWC node is removed; its content is left in place.
			repDao.deleteNodeNotContent(pwcDataMongo);
			lastVersion.updateUncheckedOldVersionsPwc(oldValue);
			repDao.prepareForUnblock(lastVersion, objectChangeToken, false);
			repDao.unblockAndSaveNoPreparation(lastVersion, objectChangeToken);
			PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
			// Releases the parent on success. The token is set to null so the finally block does
			// not unblock the parent a second time.
			if (parent != null){
				repDao.prepareForUnblock(parent, parentChangeToken, false);
				repDao.unblockAndSaveNoPreparation(parent, parentChangeToken);
				PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parent, null);
				parentChangeToken = null;
			}
			setObjectInfo(lastVersion, repositoryId);
			pwcId.setValue(lastVersion.getId());
		} finally{
			// A non-null token here means an exception occurred after the parent was blocked, so
			// the parent is unblocked and reindexed before the exception propagates.
			if (parentChangeToken != null){
				repDao.prepareForUnblock(parent, parentChangeToken, false);
				repDao.unblockAndSaveNoPreparation(parent, parentChangeToken);
				PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, parent, null);
			}
		}
	}
	
	/**
	 * Builds the old-version record from the latest version's properties. Latest and checked-out
	 * flags are cleared, series-level properties are dropped, and the id is kept.
	 */
	private ObjectDataMongo createNewOldVersion(ObjectDataMongo objectDataMongo){
		ObjectDataMongo versioningDataMongo = new ObjectDataMongo();
		PropertiesMongo pm = (PropertiesMongo)objectDataMongo.getProperties();
		AbstractPropertyMongo<?> propData = null;
		propData = DefaultPropertyFactory.createIsLatestVersionProp(false);
		pm.setProperty(propData);
		propData = DefaultPropertyFactory.createIsLatestMajorVersionProp(false);
		pm.setProperty(propData);
		propData = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(null);
		pm.setProperty(propData);
		propData = DefaultPropertyFactory.createVersionSeriesCheckedOutIdProp(null);
		pm.setProperty(propData);
		pm.removeProperty("sap:parentIds");
		pm.removeProperty("sap:owner");
		pm.removeProperty("sap:blockdate");
		pm.removeProperty("sap:versionSeriesContentLength");
		// In a transport context, the old version takes the name the context supplies for the
		// previous version.
		if (getContext().isTranportContext()){
			String nameOfVersionBefore = getContext().getNameOfVersionBefore();			
			pm.setProperty(DefaultPropertyFactory.createNameProp(nameOfVersionBefore));
		}
		versioningDataMongo.setProperties(pm);
		versioningDataMongo.setId(objectDataMongo.getId());
		versioningDataMongo.setQueryableTypes(objectDataMongo.getQueryableTypes());
		return versioningDataMongo;
	}
	
	private void updateLastVersionFromPwc(ObjectDataMongo pwcDataMongo, ObjectDataMongo lastVersionDataMongo, String newVersionId){
		// Series-level values are read from the latest version before its properties are replaced
		// by the PWC's.
		AbstractPropertyMongo<?> parentIds = lastVersionDataMongo.getProperty("sap:parentIds");
		String owner = (String)lastVersionDataMongo.getFirstValueOrNull("sap:owner");
		BigInteger versionSeriesContentLength = (BigInteger)lastVersionDataMongo.getFirstValueOrNull("sap:versionSeriesContentLength");
		String oldVersionLabel = (String)lastVersionDataMongo.getFirstValueOrNull("cmis:versionLabel");
		PropertiesMongo newProperties = (PropertiesMongo)pwcDataMongo.getProperties();
		AbstractPropertyMongo<?> propData = null;
		// The PWC flag is cleared, and the promoted object is marked as latest and latest major in
		// a series that is no longer checked out.
		propData = DefaultPropertyFactory.createIsPwcProp(null);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsLatestVersionProp(true);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsLatestMajorVersionProp(true);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createIsVersionSeriesCheckedOutProp(false);
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createVersionSeriesCheckedOutIdProp(null); 
		newProperties.setProperty(propData);
		propData = DefaultPropertyFactory.createNextVersionIdProp(newVersionId); 
		newProperties.setProperty(propData);
		if (parentIds != null){
			newProperties.setProperty(parentIds);
		}
		// The owner of the series carries over to the new latest version, even when it is null.
		propData = DefaultPropertyFactory.createOwnerProp(owner);
		newProperties.setProperty(propData);
		if (versionSeriesContentLength != null){
			propData = DefaultPropertyFactory.createVersionSeriesContentLengthProp(versionSeriesContentLength);
			newProperties.setProperty(propData);
		}
		TransferManager.replaceProperties(newProperties, getContext());
		lastVersionDataMongo.setProperties(newProperties);
		String docId = null;
		// The new object id comes from the transport context when stable ids are used, otherwise
		// from the "X-EcmTrObjectId" transfer property, otherwise a newly generated reverse id.
		if (getContext().isTranportContext() && getContext().isStableIds() && getContext().getTransportObjectId() != null){
			docId = getContext().getTransportObjectId();
		} else if (getContext().isTransferContext() && getContext().getTransferProps() != null && getContext().getTransferProps().get("X-EcmTrObjectId")
				 != null){
			docId = getContext().getTransferProps().get("X-EcmTrObjectId");
		} else{
			docId = EcmUtils.createReverseObjectId(false);
		}
		lastVersionDataMongo.setProperty(DefaultPropertyFactory.createObjectIdProp(docId));
		// The label is incremented only outside transport and transfer contexts. For example, "3"
		// becomes "4", and a missing old label leaves the label unset.
		if (oldVersionLabel != null && !(getContext().isTranportContext()) && !(getContext().isTransferContext())){
			String newLabel = createVersionLabel(oldVersionLabel);
			lastVersionDataMongo.setProperty(DefaultPropertyFactory.createVersionLabelProp(newLabel));
		}
		lastVersionDataMongo.setQueryableTypes(pwcDataMongo.getQueryableTypes());
	}	
	
	/**
	 * Only the first parent id of the latest version is used, loaded with the given ACL-check
	 * flag.
	 */
	private ObjectDataMongo fetchParentIfRenamed(String repositoryId, String pwcName, ObjectDataMongo lastVersionDataMongo, boolean aclCheckForParent){
		ObjectDataMongo parent = null;
		String lastVersionName = (String)lastVersionDataMongo.getFirstValueOrNull("cmis:name");
		if (!(lastVersionName.equals(pwcName))){
			ArrayList<String> parents = lastVersionDataMongo.getParents();
			String parentId = parents.get(0);
			parent = objectServiceFacade.getObject(repositoryId, parentId, aclCheckForParent);
		}
		return parent;
	}
	
	/*
	 * Returns the Object Data of the Latest Version.
     */
	@Override
	public ObjectData getObjectOfLatestVersion(String repositoryId,
	         String objectId, String versionSeriesId, Boolean major,
	         String filter, Boolean includeAllowableActions,
	         IncludeRelationships includeRelationships, String renditionFilter,
	         Boolean includePolicyIds, Boolean includeAcl, ExtensionsData extension){
		// When no series id is given, it is read from the object, which is loaded with ACL
		// checking on.
		if (versionSeriesId == null){
			boolean aclCheck = true;
			versionSeriesId = extractVersionSeriesId(repositoryId, objectId, aclCheck);
		}
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		ObjectDataMongo lastVersion = repDao.getLastVersion(versionSeriesId);
		AclHelper.getObjectAllowed(lastVersion, getContext());
		// The checked-out-by value is computed only as needed for the filter and is then passed on
		// to the facade's output adaptation.
		String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(lastVersion, filter);
		objectServiceFacade.adaptObjectToParameterSettings(lastVersion, repositoryId, filter, includeAllowableActions, 
				null, checkedOutBy, extension);
		return lastVersion;
	}
	
	/*
	 * Returns the Properties of the Latest Version.
     */
		public Properties getPropertiesOfLatestVersion(String repositoryId,
	         String objectId, String versionSeriesId, Boolean major,
	         String filter, ExtensionsData extension){			
		if (versionSeriesId == null){
			boolean aclCheck = true;
			versionSeriesId = extractVersionSeriesId(repositoryId, objectId, aclCheck);
		}
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		ObjectDataMongo lastVersion = repDao.getLastVersion(versionSeriesId);
		// Unlike getObjectOfLatestVersion, this path also enforces the retention check and applies
		// CmisVersionAdapter to the properties.
		RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(lastVersion, getContext());
		AclHelper.getObjectAllowed(lastVersion, getContext());
		String checkedOutBy = repDao.getCheckedOutByPropIfNeeded(lastVersion, filter);
		objectServiceFacade.adaptObjectToParameterSettings(lastVersion, repositoryId, filter, null, 
				null, checkedOutBy, extension);
		CmisVersionAdapter.adaptProperties(repositoryId, lastVersion, getContext(), extension);
		return lastVersion.getProperties();
	}
	
	/**
	 * returns a list of all version objects inclusive the last version
	 */
	@Override
	public List<ObjectData> getAllVersions(String repositoryId, String objectId,
	          String versionSeriesId, String filter, Boolean includeAllowableActions, ExtensionsData extension){
		// In a transfer context, the "X-EcmTrVersionSeriesId" transfer property supplies the
		// series id before falling back to a lookup through the object.
		if (versionSeriesId == null && getContext().isTransferContext() && getContext().getTransferProps() != null){
			versionSeriesId = getContext().getTransferProps().get("X-EcmTrVersionSeriesId");
		}
		if (versionSeriesId == null){
			boolean aclCheck = true;
			versionSeriesId = extractVersionSeriesId(repositoryId, objectId, aclCheck);
		}
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
		ObjectDataMongo lastVersion = repDao.getLastVersion(versionSeriesId);
		RetentionsAndHoldsHelper.throwExceptionIfOutdatedAndNoHold(lastVersion, getContext());
		AclHelper.getObjectAllowed(lastVersion, getContext());
		List<ObjectDataMongo> oldVersions = objectServiceFacade.getOldVersions(repositoryId, 
				lastVersion, includeAllowableActions, true);
		ListObjectData result = new ListObjectData();
		String checkedOutBy = null;
		int start = 0;
		// A PWC, when present, is expected at index 0 of the old versions. The result order is the
		// PWC if visible, then the latest version, then the remaining old versions.
		if (oldVersions.size() > 0){
			ObjectDataMongo firstOld = oldVersions.get(0);
			checkedOutBy = repDao.getCheckedOutByPropIfNeeded(firstOld, filter);
			Boolean isPwc = (Boolean)firstOld.getFirstValueOrNull("sap:ispwc");
			if (isPwc != null && isPwc){
				start = 1;
				boolean pwcAllowedToSee = true;
				// An inaccessible PWC is left out of the result instead of failing the whole call,
				// and start still skips it in the loop below.
				try{
					AclHelper.getObjectAllowed(firstOld, getContext());
				} catch (CmisObjectNotFoundException e){
					pwcAllowedToSee = false;
				}
				if (pwcAllowedToSee){
					String typeId = (String)firstOld.getFirstValueOrNull("cmis:objectTypeId");
					TypeDefinition typeDef = repDao.getTypeDefinition(typeId);
					List<String> secondaryTypeIds = firstOld.getSecondaryTypeIds();
					List<TypeDefinition> secondaryTypes = TypeCache.getInstance().
							getSecondaryTypeDefinitionsAsList(repositoryId, repDao.getCacheInfo().getTenantInfo(), 
									secondaryTypeIds, getContext());
					firstOld.filterProperties(filter, typeDef, secondaryTypes, null, checkedOutBy, getContext().isHintNoPath());
					result.add(firstOld);
				}
			}
		}
		// checkedOutBy stays null when there are no old versions; otherwise it was derived from
		// the first old entry.
		objectServiceFacade.adaptObjectToParameterSettings(lastVersion, repositoryId, filter, includeAllowableActions, 
				null, checkedOutBy, extension);
		result.add(lastVersion);
		for (int i = start; i < oldVersions.size(); i++){
			ObjectDataMongo nextOld = oldVersions.get(i);
			String typeId = (String)nextOld.getFirstValueOrNull("cmis:objectTypeId");
			TypeDefinition typeDef = repDao.getTypeDefinition(typeId);
			nextOld.filterProperties(filter, typeDef, null, null, checkedOutBy, getContext().isHintNoPath());
			// Every old version in the result is given the latest version's ACL.
			nextOld.setAcl(lastVersion.getAcl());
			result.add(nextOld);
		}
		return result;
	}
	
	
	/**
	 * Loads the object with the given ACL flag and fails with CmisObjectNotFoundException when it
	 * has no version series id.
	 */
	private String extractVersionSeriesId(String repositoryId, String objectId, boolean aclCheck) {
		ObjectDataMongo tmpObjectData = objectServiceFacade.getObject(repositoryId, objectId, aclCheck);
		String versionSeriesIdInternal = (String)tmpObjectData.getFirstValueOrNull("cmis:versionSeriesId");
		if (versionSeriesIdInternal == null){
			throw new CmisObjectNotFoundException("Object with id: " + objectId + " has no version series id");
		}
		return versionSeriesIdInternal;
	}

	/**
	 * A null label yields "1"; otherwise the label is parsed as a decimal integer and incremented,
	 * so "7" becomes "8". Non-numeric text makes the Integer constructor throw
	 * NumberFormatException.
	 */
	public static String createVersionLabel(String labelBefore){
		if (labelBefore == null){
			return "1";
		}
		Integer intNow = new Integer(labelBefore) + 1;
		return String.valueOf(intNow);
	}

}
