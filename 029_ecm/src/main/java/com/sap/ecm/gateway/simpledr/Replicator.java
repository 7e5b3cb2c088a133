/*
 * Copies single objects of a repository from the local store to the remote cluster through a
 * SimpleDrClient. It creates missing parent folders recursively and settles name conflicts.
 * replicateObject loads the local object and skips it if it is missing locally, already exists
 * remotely, or is neither a document nor a folder; otherwise it creates the object under the same
 * parent id. A ParentNotFoundException leads to replication of the parent chain and one retry, and
 * a NameConflictException leads to resolution by path. Only the second factory supplies a
 * MainServerSynchronizer; without one, the main-server check is skipped.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.simpledr.SimpleDrClient.NameConflictException;
import com.sap.ecm.gateway.simpledr.SimpleDrClient.ParentNotFoundException;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class Replicator {

	private static Logger logger = Logger.getLogger(Replicator.class);

	private SimpleDrTenantRepoJob job;
	private String repositoryUniqueName;

	private SimpleDrClient client;
	private MongoService mongoService;
	private MainServerSynchronizer mainServerSynchronizer;

	/**
	 * Builds its own admin context for the job's tenant; no synchronizer is set, so instances from
	 * this factory never check for the main server.
	 */
	public static Replicator getInstance(SimpleDrTenantRepoJob job,
			String repositoryUniqueName) {
		EcmContext context = EcmConfigForMongoDbMaster
				.getAdminContextWithMasterCounter(job.getTenantId());
		MongoService mongoService = new MongoService(context);

		SimpleDrClient client = new SimpleDrClient(job, repositoryUniqueName,
				mongoService);

		return new Replicator(job, repositoryUniqueName, client, mongoService, null);
	}

	public static Replicator getInstance(SimpleDrTenantRepoJob job,
			String repositoryUniqueName, MongoService mongoService, MainServerSynchronizer mainServerSynchronizer) {
		SimpleDrClient client = new SimpleDrClient(job, repositoryUniqueName,
				mongoService);

		return new Replicator(job, repositoryUniqueName, client, mongoService, mainServerSynchronizer);
	}

	// Test use
	public static Replicator getTestInstance(SimpleDrTenantRepoJob job,
			String repositoryUniqueName, SimpleDrClient client,
			MongoService mongoService) {

		return new Replicator(job, repositoryUniqueName, client, mongoService, null);
	}

	private Replicator(SimpleDrTenantRepoJob job, String repositoryUniqueName,
			SimpleDrClient client, MongoService mongoService, MainServerSynchronizer mainServerSynchronizer) {

		this.job = job;
		this.repositoryUniqueName = repositoryUniqueName;
		this.client = client;
		this.mongoService = mongoService;
		this.mainServerSynchronizer = mainServerSynchronizer;
	}

	public void replicateObject(String objectId) {
		throwExceptionIfNotMainServer();
		ObjectData objectData = null;
		// A not-found exception and a null result are both treated as a local deletion; the object
		// is skipped with a log entry and no error.
		try {
			objectData = mongoService.getObject(job.getRepositoryId(), objectId, null, null, null, null, null, null, null);
		} catch (CmisObjectNotFoundException e) {
			Tracer.logWarning(logger, "Replication of object " + objectId
					+ " is skipped." 
					+ " The document was not found in the local cluster."
					+ " This happens if the object was deleted immediately after its creation"
					+ " and the delete operation overtakes the replication of the create operation. " + job, e, null);
			return;
		}

		if (objectData == null) {
			Tracer.logInfo(logger, "Replication of object " + objectId
					+ " is skipped."
					+ " The document does not exist in the local cluster. "
					+ job);
			return;
		}

		SimpleDrObject drObject = new SimpleDrObject(objectData);

		// The remote lookup by id comes first, so replicating an object that was already copied
		// does nothing.
		if (client.doesObjectExist(objectId)) {
			Tracer.logInfo(logger, "Replication of object " + objectId
					+ " is skipped."
					+ " The document already exists in the remote cluster. "
					+ job);

			return;
		} else if (drObject.isDocument()) {
			replicateDocumentWithParentCreationAndConflictResolution(drObject);
		} else if (drObject.isFolder()) {
			replicateFolderWithParentCreationAndConflictResolution(drObject);
		} else {
			Tracer.logInfo(logger, "Replication of object " + objectId
					+ " is skipped."
					+ " The object is neither a document nor a folder. " + job);
		}
	}

	/**
	 * Delegates directly, with no local lookup and no main-server check.
	 */
	public void deleteObject(String objectId) {
		client.deleteObject(objectId);
	}

	private void throwExceptionIfNotMainServer() {
		if (mainServerSynchronizer != null) {
			mainServerSynchronizer.throwExceptionIfNoMainServer();
		}
	}
	
	private void replicateDocumentWithParentCreationAndConflictResolution(
			SimpleDrObject localDocument) {

		try {
			replicateDocumentWithParentCreation(localDocument);
		} catch (NameConflictException e) {
			resolveDocumentNameConflict(localDocument);
		}
	}

	private void replicateDocumentWithParentCreation(
			SimpleDrObject localDocument) throws NameConflictException {

		// First tries the local parent id, which assumes the remote parent carries the same id as
		// the local one.
		try {
			String localParentId = localDocument.getParentId();
			client.createDocument(localDocument, localParentId);
		} catch (ParentNotFoundException e) {
			// The returned remote parent id can differ from the local one if the parent folder had
			// a name conflict and was matched to an existing remote folder by path, so the retry
			// uses the returned id.
			String remoteParentId = replicateParentFolder(localDocument);
			retryDocumentReplicationAfterParentCreation(localDocument, remoteParentId);
		}
	}

	private void retryDocumentReplicationAfterParentCreation(
			SimpleDrObject localDocument, String remoteParentId)
			throws NameConflictException {

		try {
			// Only one retry: a second missing parent becomes a CmisRuntimeException, while a
			// NameConflictException still reaches the caller's conflict resolution.
			client.createDocument(localDocument, remoteParentId);
		} catch (ParentNotFoundException e) {
			String message = "Retry of replication of document "
					+ localDocument.getObjectId() + " failed. "
					+ job + " Local parentId: " + localDocument.getParentId()
					+ " Remote parentId: " + remoteParentId;

			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}
	}

	private String replicateFolderWithParentCreationAndConflictResolution(
			SimpleDrObject localFolder) {

		try {
			return replicateFolderWithParentCreation(localFolder);
		} catch (NameConflictException e) {
			return resolveFolderNameConflict(localFolder);
		}
	}

	private String replicateFolderWithParentCreation(SimpleDrObject localFolder)
			throws NameConflictException {

		String localParentId = localFolder.getParentId();
		// Throwing here sends the folder to resolveFolderNameConflict, which maps it to the remote
		// folder at the same path instead of creating it.
		if (localParentId == null) { // If the parent is null the folder is
										// either the root or not connected to
										// the root:
			throw new NameConflictException();
		}

		try {
			client.createFolder(localFolder, localParentId);
			 
			// On success the remote folder keeps the local id, which is returned so children are
			// created under it.
			return localFolder.getObjectId();
		} catch (ParentNotFoundException e) {
			String remoteParentId = replicateParentFolder(localFolder);
			retryFolderReplicationAfterParentCreation(localFolder, remoteParentId);
			 
			return localFolder.getObjectId();
		}
	}

	private void retryFolderReplicationAfterParentCreation(
			SimpleDrObject localFolder, String remoteParentId)
			throws NameConflictException {

		try {
			client.createFolder(localFolder, remoteParentId);
		} catch (ParentNotFoundException e) {
			String message = "Retry of replication of folder "
					+ localFolder.getObjectId() + " failed. "
					+ job + ", local parentId: "
					+ localFolder.getParentId()
					+ ", remote parentId: " + remoteParentId;

			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}
	}

	private String replicateParentFolder(SimpleDrObject objectData) {

		String parentId = objectData.getParentId(); 		

		// No property filter is passed here, and any lookup failure propagates. Each missing
		// ancestor adds one recursion level until an existing remote parent or a parentless folder
		// is reached.
		ObjectData localParentData = mongoService.getObject(job.getRepositoryId(), parentId, null, null, null, null, null, null, null);
		SimpleDrObject localParent = new SimpleDrObject(localParentData);
		
		// Recursion in case of gazillions of levels below the parent:
		return replicateFolderWithParentCreationAndConflictResolution(localParent);
	}

	private String resolveFolderNameConflict(SimpleDrObject localFolder) {

		String localFolderId = localFolder.getObjectId();
		String remoteFolderId = getRemoteFolderId(localFolderId);

		// Equal ids mean this folder was replicated earlier; otherwise children of the local
		// folder go under the remote folder that has a different id at the same path.
		if (localFolderId.equals(remoteFolderId)) {
			Tracer.logInfo(logger, "Remote folder " + localFolderId
					+ " does already exist. " + job);
		} else {
			Tracer.logWarning(logger,
					"Name conflict during folder replication. " + job
							+ ", local folderId: " + localFolder.getObjectId()
							+ ", remote folderId: " + remoteFolderId, null);
		}

		return remoteFolderId;
	}

	private String getRemoteFolderId(String localFolderId) {

		// Asks for all properties of the local folder so that getPathOf can read its path.
		String filter = "*";
		ObjectData localFolderWithPath = mongoService.getObject(job.getRepositoryId(), 
				localFolderId, filter, null, null, null, null, null, null);
		String path = SimpleDrObject.getPathOf(localFolderWithPath);
		// The remote object is looked up by the local path, and its id, not the local one, is
		// returned.
		ObjectData remoteFolder = client.getObjectByPath(path);

		Tracer.logWarning(logger,
				"Local folder " + localFolderId
						+ " corresponds to remote folder "
						+ remoteFolder.getId() + ". " + job,
				null);

		return remoteFolder.getId();
	}

	private void resolveDocumentNameConflict(SimpleDrObject localDocument) {

		// Branch order: the remote object has disappeared, is a folder (error), is the same
		// object, loses to the local document, or wins.
		ObjectData remoteDocumentData = getRemoteDocumentWithSamePath(localDocument);
		SimpleDrObject remoteDocument = new SimpleDrObject(remoteDocumentData);

		if (remoteDocumentData == null) {
			// This could happen if deletes happened inbetween to remove the
			// conflict
			Tracer.logInfo(
					logger,
					"Remote object that had a name conflict with local document " +
							localDocument.getObjectId() + " has disappeared. " + job);
		} else if (remoteDocument.isFolder()) {
			String message = String.format(
					"Mixed name conflict between local document %s and remote folder %s. %s",
					localDocument.getObjectId(), remoteDocument.getObjectId()
					, job);
			CmisRuntimeException e = new CmisRuntimeException(message);
					
			Tracer.logError(logger, "Name conflict could not be resolved.", e, null, null);
					
			throw e;
			
		} else if (localDocument.getObjectId().equals(
				remoteDocument.getObjectId())) {
			String message = String
					.format("Remote document %s does already exist. %s",
							localDocument.getObjectId(), job.toString());
			Tracer.logInfo(logger, message);
		} else if (isLocalDocumentConflictWinner(localDocument,
				remoteDocument)) {
			String message = String
					.format("Local document %s wins conflict with remote object %s. Retrying replication. %s",
							localDocument.getObjectId(),
							remoteDocument.getObjectId(), job.toString());
			Tracer.logInfo(logger, message);

			// The losing remote object is deleted first; the document is then recreated under the
			// remote object's parent id, the folder where the conflict occurred.
			client.deleteObject(remoteDocument.getObjectId());

			String remoteParentId = remoteDocument.getParentId();
			retryDocumentReplicationAfterConflictResolution(localDocument,
					remoteParentId);

		} else {
			// The remote object wins; the local document is left unreplicated and no exception is
			// raised.
			Tracer.logInfo(logger, "No replication because of a name conflict with a tagged/younger remote object");
		}
	}

	private void retryDocumentReplicationAfterConflictResolution(
			SimpleDrObject localDocument, String remoteParentId) {

		try {
			client.createDocument(localDocument, remoteParentId);
		} catch (NameConflictException | ParentNotFoundException e) {
			String message = "Retried replication of document "
					+ localDocument.getObjectId() + " failed. "
					+ job
					+ " Local parentId: " + localDocument.getParentId()
					+ " Remote parentId: " + remoteParentId;

			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(
					"Retry of document replication failed", e);
		}
	}

	private ObjectData getRemoteDocumentWithSamePath(SimpleDrObject localDocument) {

		String name = localDocument.getName();
		String localParentId = localDocument.getParentId();

		String filter = "*";
		ObjectData localParentWithPath = mongoService.getObject(job.getRepositoryId(), localParentId, filter, null, null, null, null, null, null);
		if (localParentWithPath == null) {
			String message = String
					.format("Local parent %s of document %s not found. %s",
							localParentId, localDocument.getObjectId(),
							job.toString());
			CmisRuntimeException e = new CmisRuntimeException(message);

			Tracer.logError(logger, message, e, null, null);
			throw e;
		}
		
		String parentPath = SimpleDrObject.getPathOf(localParentWithPath);
		// Example: a document named a.txt whose local parent has the path /docs is looked up
		// remotely at /docs/a.txt.
		String path = parentPath + "/" + name;
		return client.getObjectByPath(path);
	}

	// Returns true if the victory for the local document at hand does not
	// violate the resolution rules
	private boolean isLocalDocumentConflictWinner(SimpleDrObject localObject,
			SimpleDrObject remoteObject) {

		// This method might be called if the replication of the remote item was
		// started after the replication of the local item

		boolean isLocalTagged = localObject.isTaggedAsFinal();
		boolean isRemoteTagged = remoteObject.isTaggedAsFinal();

		// Final tagged objects win arbitrarily
		if (isLocalTagged && !isRemoteTagged) {
			return true;
		} else if (!isLocalTagged && isRemoteTagged) {
			return false;
		} else {
			// For conflicts with objects of the same type, the younger object
			// must win
			return isLocalObjectYoungerThanRemoteObject(localObject,
					remoteObject);
		}
	}

	private boolean isLocalObjectYoungerThanRemoteObject(
			SimpleDrObject localObject, SimpleDrObject remoteObject) {

		long localCreationDate = localObject.getCreationDate();
		long remoteCreationDate = remoteObject.getCreationDate();

		// The strictly later creation date wins, so equal dates leave the remote object in place.
		if (localCreationDate > remoteCreationDate) {
			return true;
		} else {
			return false;
		}
	}
}
