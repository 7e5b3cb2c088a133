/*
 * Wraps a CMIS connection to the replication target for one tenant-repository job, and turns
 * target-side CMIS failures into checked exceptions that callers can branch on. The constructor
 * connects through CmisClient. If the first connect reports not found, it creates the remote
 * repository and connects again. Documents are created with content read from the local
 * MongoService store under the job's repository id, so a connected instance is needed before
 * createDocument is called. Lookups pass straight through to the CmisClient.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmInternalException;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class SimpleDrClient {

	public static class NameConflictException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class ParentNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public static class ObjectNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	private static Logger logger = Logger.getLogger(SimpleDrClient.class);

	private SimpleDrTenantRepoJob job;
	private String repositoryUniqueName;
	private MongoService mongoService;
	private CmisClient cmisClient;
	
	public SimpleDrClient(final SimpleDrTenantRepoJob job, final String repositoryUniqueName, 
			final MongoService mongoService) {
		this.job = job;
		this.repositoryUniqueName = repositoryUniqueName;
		this.mongoService = mongoService;
		cmisClient = CmisClient.getInstance();
		try {
			try {
				cmisClient.connect(job, this.repositoryUniqueName);
			} catch (CmisObjectNotFoundException e) {
				Tracer.logInfo(logger, "Creating remote repository. " + job);
				cmisClient.createRepo(job.getRepositoryId());
				Tracer.logInfo(logger, "Remote repository has been created. " + job);
				cmisClient.connect(job, this.repositoryUniqueName);
			}
		} catch (EcmInternalException e) {
			String message = "Connect failed. " + job;
			Tracer.logError(logger, message, e, null, null);
			throw new CmisRuntimeException(message, e);
		}
	}

	protected SimpleDrClient() {
	}

	/**
	 * Returns true only when the lookup yields a non-null object; a not-found exception counts as
	 * absent, while other CMIS errors propagate.
	 */
	public boolean doesObjectExist(final String objectId) {
		try {
			ObjectData objectData = getObject(objectId);
			if (objectData != null) {
				return true;
			}
			return false;
		}
		catch(CmisObjectNotFoundException e) {
			return false;
		}
	}

	public ObjectData getObject(final String objectId) {
		return cmisClient.getObject(objectId);
	}

	public ObjectData getObjectByPath(String path) {
		return cmisClient.getObjectByPath(path);
	}

	public void createDocument(final SimpleDrObject objectData, 
					final String parentId) throws NameConflictException, ParentNotFoundException {
		try {
			cmisClient.createDocument(parentId, objectData.getProperties(), 
							getContentStream(objectData), getVersioningState(objectData), null, null);
		} catch (CmisObjectNotFoundException e) {
			throw new ParentNotFoundException();
		} catch (CmisNameConstraintViolationException e) {
			throw new NameConflictException();
		}
	}

	public void createFolder(final SimpleDrObject objectData, final String parentId) throws NameConflictException, ParentNotFoundException {
		try {
			cmisClient.createFolder(objectData.getProperties(), parentId, null, null);
		} catch (CmisObjectNotFoundException e) {
			throw new ParentNotFoundException();
		} catch (CmisNameConstraintViolationException e) {
			throw new NameConflictException();
		}
	}

	public void deleteObject(String objectId) {
		try {
			// An object already missing on the target is ignored, so repeating a delete does not
			// raise an error.
			cmisClient.deleteObject(objectId, Boolean.TRUE);
		} catch (CmisObjectNotFoundException e) {
		}
	}

	/**
	 * Reads the stream from the local store by job repository id, object id and stream id; an
	 * object with no stream id gets null, which createDocument passes on as no content.
	 */
	private ContentStream getContentStream(final SimpleDrObject objectData) {
		String streamId = objectData.getContentStreamId();
		if (streamId == null) {
			return null;
		}
		return mongoService.getContentStream(
				job.getRepositoryId(), objectData.getObjectId(), streamId, null, null, null);
	}
	
	private VersioningState getVersioningState(final SimpleDrObject objectData) {
		// TODO versions
		return VersioningState.NONE;
	}

}
