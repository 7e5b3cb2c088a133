package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.log4j.Logger;

/**
 * The replicator replicates single objects or query results from the source repository to the target repository.
 * It updates the progress after replicating the objects of a query result.
 */
public class TransferReplicator {

    private static final List<String> STANDARD_TYPE_IDS = Arrays.asList(
            "cmis:folder", 
            "cmis:document", 
            "cmis:secondary",
            "sap:versioned",
            "cmis:rm_destructionRetention",
            "cmis:rm_clientMgtRetention",
            "cmis:rm_hold");
    
    private static Logger logger = Logger.getLogger(TransferReplicator.class);
    
    private TransferJob job;
    private TransferSource source;
    private TransferProgressor progressor;
    private TransferTarget target;
    private MainServerSynchronizer mainServerSynchronizer;
    
    public TransferReplicator(TransferJob job, TransferSource source, TransferProgressor progressor, TransferTarget target,
            MainServerSynchronizer mainServerSynchronizer) {
        this.job = job;        
        this.source = source;
        this.progressor = progressor;
        this.target = target;
        this.mainServerSynchronizer = mainServerSynchronizer;
    }
    
    public void replicateTenantRepository(long startDate, long endDate) {
        throwExceptionIfNotMainServer();
        long nextStartDate = startDate;
            
        // Each query returns a page of items and the start date for the next page. The loop ends
        // once that date reaches endDate. If a page returns a date that is not later, this loop
        // does not move forward.
        while (nextStartDate < endDate) {
            // Query the next page
            EcmPair<List<TransferItem>, Long> pair = source.query(nextStartDate, endDate);
            List<TransferItem> items = pair.getFirst();
            nextStartDate = pair.getSecond();
            for (TransferItem item : items) {
                try {
                    replicateObject(item.getVersionSeriesId(), item.getObjectId());
                    // In case the replication was successful the progress is recorded
                    progressor.updateProgressConditionally(item.getModificationDate());
                } catch (RuntimeException e) {
                    // Log the error. Call the progressor to update the error info.
                    String message = new StringBuilder("Error during transfer of an object. ")
                        .append(job).append(", ").append(item).toString();
                    Tracer.logError(logger, message, e, job.getRepositoryId(), source.getTenantContext());
                    progressor.updateProgressAndErrorInfo(item, e);
                    // A return here skips the final updateProgress(endDate), so the recorded
                    // progress stays at the failed item.
                    return; //do not continue replication if an error occurred
                }
            }
        }

        // After all items of a partition have been replicated, the progress
        // must be updated, even if the last queried object was in an earlier partition.
        progressor.updateProgress(endDate);
        
    }
    
    public void replicateObject(String versionSeriesId, String objectId) {
        throwExceptionIfNotMainServer();
        TransferObject transferObject = source.getLocalObject(objectId);
        // Null local object and null series id means an unversioned document or folder that is
        // gone in the source. A null local object with a series id means a version series that
        // changed or was removed, and the whole series is synchronized.
        if (transferObject == null && versionSeriesId == null) {
            deleteFolderOrUnversionedDocument(objectId);
        } else if (transferObject == null && versionSeriesId != null) {
            replicateVersionSeriesWithNameConflictResolution(versionSeriesId);
        } else if (source.isVersionable(transferObject.getObjectTypeId())) {
            replicateVersionSeriesWithNameConflictResolution(transferObject.getVersionSeriesId());
        } else {
            replicate(transferObject);
        }

    }
    
    /*
     * Replicates a folder or an unversioned document object from the source to the target repository.
     * This method handles name conflicts and folder cycles in the target repository.
     */
    private void replicate(TransferObject transferObject) {
        replicateWithNameConflictResolution(transferObject);
    }
    
    /*
     * Deletes an object by its id which does not exist in the source repository.
     * If the target is a version series which is checked out, the deletion will fail with a CmisConstraintException.
     * If the target is a folder and it is not empty, the deletion will fail. The folder deletion is postponed by adding
     * the folder to the source modification collection. So it will be deleted when the deletions are synchronized.
     * If the target is a folder and its empty, the deletion will succeed. If the target object does not exist, no deletion
     * is necessary.
     */
    private void deleteFolderOrUnversionedDocument(String objectId){
        TransferObject targetObject = target.getObjectById(objectId);
        // A missing target object counts as already deleted.
        if (targetObject == null){
            return;
        }
        
        try {
            target.deleteObject(objectId, false);
        } catch(CmisConstraintException e) {
            // The constraint exception occurs both if the target is a checked out version series
            // and for folders if they are not empty.
            boolean isNotEmpty = false;
            // The same exception is thrown for a checked-out series, so only a folder that still
            // has a child is treated as postponed.
            if (targetObject.isFolder()) {
                TransferObject child = target.getFirstChild(objectId);
                isNotEmpty = (child != null);
            }
            if (isNotEmpty) {
                // In this case the folder deletion was postponed since the folder was not empty.
                // The replication must continue. The folder deletion is ensured by adding the folder to
                // the source modification collection.
                String message = new StringBuilder("Deletion of target folder ")
                                .append(objectId).append(" has been postponed, because it is not empty.")
                                .toString();
                Tracer.logInfo(logger, message);
                // A null series id marks the entry as unversioned. The folder is queued again and
                // its deletion is retried later instead of stopping the run.
                source.addObjectToModificationCollection(null, objectId);
            } else {
                // In this case the object could not be deleted for another reason.
                // The replication is aborted.
                throw e;
            }
        }
    }
    
    public void cleanupTemporaryFolders() {
        TransferTempFolderManager tempFolderManager = new TransferTempFolderManager(target);
        tempFolderManager.cleanupEmptyTempFolders();
    }
    
    /*
     * Retries to create or update of the object, if a name conflict was handled.
     * If the second attempt fails, the error message will be logged and a CmisRuntimeException will be thrown.
     */
    private void replicateWithNameConflictResolution(TransferObject transferObject) {
        try {
            replicateWithCycleResolution(transferObject);
        } catch (TransferNameConflictException e) {
            // A name conflict occurs if an object with the same name already exists in the target parent.
            resolveNameConflict(e);
            try {
                replicateWithCycleResolution(transferObject);
            } catch (TransferNameConflictException e1) {
                //The retry was not successful. When the error occurred a second time, it is
                //logged and a CmisRuntimeException is thrown
                String message = new StringBuilder("Retry of replication of object failed")
                                .append(" after a name conflict was resolved. ")
                                .append(job)
                                .append(", objectId: ")
                                .append(transferObject.getObjectId())
                                .append(", name: ")
                                .append(e1.getName())
                                .append(", parentId: ")
                                .append(e1.getTargetParentId())
                                .toString();
                Tracer.logError(logger, message, e1, null, null);
                throw new CmisRuntimeException(message, e1);
            }
        }
    }
    
    /*
     * Retries to create or update of a version series, if a name conflict was handled.
     * If the second attempt fails, the error message will be logged and a CmisRuntimeException will be thrown.
     */
    private void replicateVersionSeriesWithNameConflictResolution(String versionSeriesId) {
        // Replicate the entire version series
        try {
            replicateVersionSeriesWithParentCreation(versionSeriesId);
        } catch (TransferNameConflictException e) {
            // A name conflict occurs if an object with the same name already exists in the target parent.
            resolveNameConflict(e);
            try {
                replicateVersionSeriesWithParentCreation(versionSeriesId);
            } catch (TransferNameConflictException e1) {
                //The retry was not successful. When the error occurred a second time, it is
                //logged and a CmisRuntimeException is thrown
                String message = new StringBuilder("Retry of replication of version series failed")
                                    .append(" after a name conflict was resolved. ")
                                    .append(job)
                                    .append(", versionSeriesId: ")
                                    .append(versionSeriesId)
                                    .append(", name: ")
                                    .append(e1.getName())
                                    .append(", parentId: ")
                                    .append(e1.getTargetParentId())
                                    .toString();
                Tracer.logError(logger, message, e1, null, null);
                throw new CmisRuntimeException(message, e1);
            }            
        }
    }
    
    /*
     * Resolves a name conflict with an object in the target system that has the same name as the object
     * to be replicated. The conflict is resolved by moving the conflicting object to a temporary folder
     * and marking it for a later replication.
     */
    private void resolveNameConflict(TransferNameConflictException e) {
        // Determine the name conflict object
        TransferObject conflictObject = getTargetConflictObject(e.getTargetParentId(), e.getName());
        // If the conflicting object is already gone, nothing is moved, and the caller still
        // retries once.
        if (conflictObject == null) {
            String message = new StringBuilder("While resolving a name conflict, the conflicting object was not found. ")
                                .append(e.toLogString())
                                .append(", ")
                                .append(job)
                                .toString();
            Tracer.logInfo(logger, message);
            return;
        }
        
        // If the conflict object is checked out, the check out is cancelled in order to avoid conflicts
        // later in the replication process
        boolean isVersionable = source.isVersionable(conflictObject.getObjectTypeId());
        // The checkout is cancelled before the move, so later replication of that series does not
        // run into its working copy.
        if (isVersionable && conflictObject.isVersionSeriesCheckedOut()) {
            target.cancelCheckOut(conflictObject.getVersionSeriesCheckedOutId());
        }
        
        // The conflicting object is added to the source modification collection to be replicated again later.
        // The versionSeriesId is only non-null for versioned objects
        String versionSeriesId = isVersionable ? conflictObject.getVersionSeriesId() : null;
        // The conflicting object is queued before it is moved, so it is replicated back to its
        // proper place later. The series id is passed only for versionable types.
        source.addObjectToModificationCollection(versionSeriesId, conflictObject.getObjectId());       
        
        // Use the temp folder manager to create the temporary folder for the conflicting object.
        TransferObject temporaryFolder = new TransferTempFolderManager(target).createTempFolder();
        
        try {
            // In the temporary subfolder the name conflict is resolved
            target.handleMoveObject(conflictObject.getObjectId(), conflictObject.getParentId(),
                                    temporaryFolder.getObjectId(), conflictObject.getName());
        
        } catch (TransferFolderCycleException | TransferParentNotFoundException | TransferNameConflictException ex) {
            // Any failure of the move is fatal. Retrying the original replication would only hit
            // the same conflict again.
            throw new CmisRuntimeException("Failed to resolve name conflict, because move to temporary folder failed. ", ex);
        }
    }
    
    /*
     * Returns the conflict object of a name conflict that has the same path in the target system as the
     * source object which is transferred.
     */
    private TransferObject getTargetConflictObject(String parentId, String name) {
        TransferObject remoteParent = target.getObjectById(parentId);
        if (remoteParent == null) {
            String message = new StringBuilder("Remote parent not found; parentId: ")
                                    .append(parentId)
                                    .append(", ")
                                    .append(job)
                                    .toString();
            throw new CmisRuntimeException(message);
        }
        String remoteParentPath = remoteParent.getPath();
        if (remoteParentPath == null || remoteParentPath.isEmpty()){
            String message = new StringBuilder("Path of remote parent is null or empty; parentId: ")
                                    .append(parentId)
                                    .append(", ")
                                    .append(job)
                                    .toString();
            throw new CmisRuntimeException(message);
        }
        // This avoids a double slash under the root. For parent "/" and name "a" the path is "/a".
        // For parent "/x" it is "/x/a".
        String remotePath = remoteParentPath.endsWith("/") ? 
                                new StringBuilder(remoteParentPath).append(name).toString()
                                : new StringBuilder(remoteParentPath).append("/").append(name).toString();
        
        TransferObject remoteObject = target.getObjectByPath(remotePath);
        if (remoteObject == null) {
            String message = new StringBuilder("Remote conflict object not found; remote path: ")
                                    .append(remotePath)
                                    .append(", ")
                                    .append(job)
                                    .toString();
            throw new CmisRuntimeException(message);
        }
        return remoteObject;
    }

    /*
     * Retries the replication if a folder cycle occurs the first time. The folder cycle is resolved
     * by replicating the source parent chain of the object before the retry.
     */
    private void replicateWithCycleResolution(TransferObject transferObject) throws TransferNameConflictException {
        try {
            replicateWithParentCreation(transferObject);
        } catch (TransferFolderCycleException e) {
            // The cycle is resolved from the source parent of the object, not the object itself.
            // After that, the replication is retried once.
            resolveFolderCycle(transferObject.getParentId(), null);
            try {
                replicateWithParentCreation(transferObject);
            } catch (TransferFolderCycleException e1) {
                // If the folder cycle occurs a second time it is aborted with a runtime exception
                String message = new StringBuilder("Retry of replication of object ")
                                .append(transferObject.getObjectId())
                                .append(" failed after a folder cycle was resolved. ")
                                .append(job)
                                .append(", parentId: ")
                                .append(transferObject.getParentId())
                                .toString();
                Tracer.logError(logger, message, e1, null, null);
                throw new CmisRuntimeException(message, e1);
            }
        }
    }
    
    /*
     * Replicates one parent folder after another in order to resolve a folder cycle preventing an object to be moved.
     * The method is called recursively, until the folder tree of an object corresponds to the folder tree
     * of its parent in the source system.
     */
    private void resolveFolderCycle(String objectId, List<String> infiniteLoopProtection) {
        if (objectId == null) {
            // the end of the recursion is reached
            return;
        }
        // The list is shared across all recursion levels and records every id visited on the way
        // to the root.
        if (infiniteLoopProtection == null) {
            infiniteLoopProtection = new LinkedList<>();
        }
        // An id seen again means the source parent chain loops. Without this check the recursion
        // would never end.
        if (infiniteLoopProtection.contains(objectId)) {
            throw new CmisRuntimeException
                (new StringBuilder("Failed to resolve folder cycle in the target system.")
                        .append(" Check whether there is already a folder cycle in the source system. ")
                        .append(job).append(", objectId: ")
                        .append(objectId).append(", cycle length: ")
                        .append(infiniteLoopProtection.size()).toString());
        }
        infiniteLoopProtection.add(objectId);
        
        TransferObject localObject = source.getLocalObject(objectId);
        if (localObject == null) {
            String message = new StringBuilder("Path of ").append(objectId)
                    .append(" could not be synchronized")
                    .append(", because the local object was not found. ")
                    .append(job)
                    .toString();
            throw new CmisRuntimeException(message);
        }
        String localParentId = localObject.getParentId();
        
        // Replicate the parent recursively before the folder cycle can be resolved
        resolveFolderCycle(localParentId, infiniteLoopProtection);
        
        // Determine the target object
        TransferObject remoteObject = target.getObjectById(objectId);
        if (remoteObject == null) {
            replicate(localObject);
        } else {
            String remoteParentId = remoteObject.getParentId();
            // Only folders whose target parent differs from the source parent are replicated
            // again. A null local parent means the root, which is never moved.
            if (localParentId != null && !localParentId.equals(remoteParentId)) {
                // The parent of the folder has been updated in order to resolve the folder cycle 
                replicate(localObject);
            }
        }
        
    }
    
    /*
     * Retries the replication if the parent is missing the first time.
     * The missing parent is replicated from the source before the retry.
     */
    private void replicateWithParentCreation(TransferObject transferObject)
            throws TransferFolderCycleException,TransferNameConflictException {
        try {
            createOrUpdateObject(transferObject);
        } catch(TransferParentNotFoundException e) {
            // The parent is replicated with the full cycle and conflict handling, which can
            // recurse up the chain of missing ancestors. Then exactly one retry follows.
            replicateParent(e);
            try {
                createOrUpdateObject(transferObject);
            } catch (TransferParentNotFoundException e1) {
                // If the parent is missing a second time the replication is aborted with a runtime exception
                String message = new StringBuilder("Retry of replication of object ")
                                .append(transferObject.getObjectId())
                                .append(" failed after missing parent was created. ")
                                .append(job)
                                .append(", parentId: ")
                                .append(transferObject.getParentId())
                                .toString();
                Tracer.logError(logger, message, e1, null, null);
                throw new CmisRuntimeException(message, e1);
            }
        }
    }
    
    /*
     * Retries the replication of a version series if the parent is missing the first time.
     */
    private void replicateVersionSeriesWithParentCreation(String versionSeriesId)
            throws TransferNameConflictException {
        // Retry the entire replication of the version series
        try {
            replicateVersionSeries(versionSeriesId);
        } catch(TransferParentNotFoundException e) {
            replicateParent(e);
            try {
                replicateVersionSeries(versionSeriesId);
            } catch (TransferParentNotFoundException e1) {
                // If the parent is missing a second time the replication is aborted with a runtime exception
                String message = "Retry of replication of version series failed after missing parent was created - versionSeriesId: "
                        + versionSeriesId;
                Tracer.logError(logger, message, e1, null, null);
                throw new CmisRuntimeException(message, e1);
            }
        }
    }
    
    private void replicateParent(TransferParentNotFoundException e) {
        String parentId = e.getParentId();
        String objectId = e.getObjectId();
        TransferObject parentObject = source.getLocalObject(parentId);
        // A parent missing in the source cannot be recreated, so replication stops.
        if (parentObject == null) {
            String message = String.format
                    ("Replication of parent failed, because the local parent was not found; objectId: %s, parentId: %s, job: %s", 
                            objectId, parentId, job);
            throw new CmisRuntimeException(message);
        }
        // Recursively call the replication of the parent which is a regular replication which might
        // trigger the recursive replication of the whole sub tree, if it was deleted in the target system.
        replicate(parentObject);
    }
    
    /*
     * Creates or updates an object in the target system based on the source object.
     * Depending on whether the object exists in the target system and on its base type 
     * a document or folder will be created or updated.
     */
    private void createOrUpdateObject(TransferObject sourceObject)
            throws TransferParentNotFoundException,TransferFolderCycleException, TransferNameConflictException {
        String objectId = sourceObject.getObjectId();
        String parentId = sourceObject.getParentId();

        // Validate that all necessary objects exist and 
        // determine local and remote objects
        boolean targetObjectExists = target.doesObjectExist(objectId);
        TransferObject targetParent = target.getObjectById(parentId);
        
        // The parent is checked before the object type, so a missing parent always shows up as the
        // exception that the parent-creation retry handles.
        if (targetParent == null) {
            throw new TransferParentNotFoundException(parentId, objectId);
        }

        if (sourceObject.isDocument()) {
            if (targetObjectExists) {
                updateDocument(sourceObject);
            } else {
                createDocument(sourceObject, targetParent);
            }
        } else if (sourceObject.isFolder()) { 
            if (targetObjectExists) {
                updateFolder(sourceObject);
            } else {
                createFolder(sourceObject, targetParent);
            }
        } else {
            String message = new StringBuilder("Object cannot be transferred, because its base type is not supported. ")
                .append(sourceObject).append(", ").append(job).toString();
            Tracer.logInfo(logger, message);
            throw new CmisRuntimeException(message);
        }
    }

    /*
     * Creates a document in the target repository with the properties, content stream and ACLs of the
     * source document. The content stream is closed in any case.
     */
    public void createDocument(TransferObject sourceObject, TransferObject targetParent) 
            throws TransferNameConflictException {
        ContentStream contentStream = null;
        try {
            Acl acl = sourceObject.getObjectData().getAcl();
            // The target parent ACL is passed along with the source ACL, so the target can build
            // the new ACL from both.
            Acl targetParentAcl = targetParent.getObjectData().getAcl();
            contentStream = source.getContentStream(sourceObject);
            target.createDocument(sourceObject, contentStream, acl, targetParentAcl);
        } finally {
            // The stream is closed even when the create throws, including on name conflicts that
            // lead to a retry.
            IOUtils.closeQuietly(contentStream);
        }
    }

    /*
     * Creates a folder in the target repository with the properties and ACLs of the source folder.
     */
    public void createFolder(TransferObject sourceObject, TransferObject targetParent) 
            throws TransferNameConflictException {
        Acl acl = sourceObject.getObjectData().getAcl();
        Acl targetParentAcl = targetParent.getObjectData().getAcl();
        target.createFolder(sourceObject, acl, targetParentAcl);
    }
    
    /*
     * Updates a document in the target repository with the properties and ACLs of the source document.
     * Throws a TransferParentNotFoundException if the target document could not be updated, because
     * a move was necessary and the parent does not exist. In this case, the replication of the parent leads
     * to a recursive replication of the whole sub tree since the object is moved into a missing target folder.
     * 
     * The update also includes the content stream, which is updated if and only if the modification date
     * differs.
     */
    public void updateDocument(TransferObject sourceObject)
            throws TransferParentNotFoundException,TransferFolderCycleException, TransferNameConflictException {
        String objectId = sourceObject.getObjectId();
        String newParentId = sourceObject.getParentId();

        // Determine local and remote objects        
        TransferObject targetObject = target.getObjectById(objectId);
        // The target object is expected to exist here, because the caller checked doesObjectExist
        // first.
        String oldParentId = targetObject.getParentId();
        
        // Update the properties based on the time modified of the source and target object.
        // With this approach a document is updated if and only if its modification dates differ.
        if (targetObject.getModificationDate() != sourceObject.getModificationDate()) {
            target.updateProperties(sourceObject, targetObject);
            setOrDeleteContentStream(sourceObject);
        }        

        // The move runs on every update, not only when dates differ, so a parent change is applied
        // even when nothing else changed. It can throw the parent-not-found, cycle and
        // name-conflict exceptions that the retry wrappers above handle.
        target.handleMoveObject(objectId, oldParentId, newParentId, sourceObject.getName());
        
        // Update ACL's. If the ACL are up-to-date, nothing will be done.
        target.updateAcl(sourceObject, targetObject);
    }

    private void setOrDeleteContentStream(TransferObject transferObject) {
        ContentStream contentStream = null;
        try {
            contentStream = source.getContentStream(transferObject);
            target.setOrDeleteContentStream(transferObject.getObjectId(), transferObject.getProperties(), contentStream);
        } finally {
            IOUtils.closeQuietly(contentStream);
        }
    }

    /*
     * Updates a folder in the target repository with the properties and ACLs of the source folder.
     * Throws a TransferParentNotFoundException if the target folder could not be updated, because
     * a move was necessary and the parent does not exist. In this case, the replication of the parent leads
     * to a recursive replication of the whole sub tree since the object is moved into a missing target folder.
     */
    public void updateFolder(TransferObject sourceObject)
            throws TransferParentNotFoundException,TransferFolderCycleException, TransferNameConflictException {
        String objectId = sourceObject.getObjectId();
        String newParentId = sourceObject.getParentId();

        // Determine local and remote objects        
        TransferObject targetObject = target.getObjectById(objectId);
        String oldParentId = targetObject.getParentId();
        
        // Update the properties based on the time modified of the source and target object.
        // With this approach a folder is updated if and only if its modification dates differ.
        if (targetObject.getModificationDate() != sourceObject.getModificationDate()) {
            target.updateProperties(sourceObject, targetObject);
        }
        
        // Update the parent if it has changed
        target.handleMoveObject(objectId, oldParentId, newParentId, sourceObject.getName());
        
        // Update ACL's. If the ACL are up-to-date, nothing will be done.
        target.updateAcl(sourceObject, targetObject);
    }
    
    /*
     * Replicates a version series: creates it if necessary, adds new versions, removes deleted versions,
     * moves it and updates its ACL.
     * If anything in the target system has changed in a way which would cause a replication error,
     * an exception will be thrown and causes an abortion of the whole replication.
     */
    private void replicateVersionSeries(String versionSeriesId)
            throws TransferParentNotFoundException, TransferNameConflictException { 

        List<ObjectData> sourceVersions = source.getAllVersions(versionSeriesId);
        List<ObjectData> targetVersions = target.getAllVersions(versionSeriesId);
        
        // If both source and target version series are empty, return without doing anything.
        if (sourceVersions.isEmpty() && targetVersions.isEmpty()) {
            return;
        }

        // Cancel the check out of the current target version if it is a PWC
        if (!targetVersions.isEmpty()) {
            // Only the first, current entry is checked for a private working copy. Once it is
            // cancelled it is taken out of the list, so it is neither compared as a version nor
            // deleted as one.
            TransferObject version = new TransferObject(targetVersions.get(0));
            if (version.isPrivateWorkingCopy()) {
                target.cancelCheckOut(version.getObjectId());
                //the PWC has also been removed from the list of all versions
                targetVersions.remove(0);
            }                
        }

        // Ignore the current source version if it is a PWC
        if (!sourceVersions.isEmpty()) {
            // A source private working copy is never replicated. Removing it here keeps it out of
            // both subtractions and out of the content stream map.
            TransferObject version = new TransferObject(sourceVersions.get(0));
            if (version.isPrivateWorkingCopy()) {
                //the PWC is also not part of the list of all versions
                sourceVersions.remove(0);
            }
        }
        
        // After the working copy is dropped the source can be empty while the target is not. Then
        // the whole target series is deleted through its current version, with all versions at
        // once.
        if (sourceVersions.isEmpty() && !targetVersions.isEmpty()) {
            // Remove all versions from the target system if the version
            // series has been removed in the source system
            ObjectData currentTargetVersion = targetVersions.get(0);
            target.deleteObject(currentTargetVersion.getId(), true /*delete all versions*/);
            return;
        }

        // Nothing remains to replicate if the source held only a private working copy
        if (sourceVersions.isEmpty()) {
            return;
        }

        // Determine all versions which need to be added to the target system and which versions need to be removed
        List<ObjectData> versionsToAdd = substractVersionList(sourceVersions, targetVersions);
        List<ObjectData> versionsToRemove = substractVersionList(targetVersions, sourceVersions);

        String someTargetObjectId = null;
        // Bootstrap if the version series does not exist in the target system
        if (targetVersions.isEmpty()) {
            // Use the first (oldest) version to be created
            ObjectData firstSourceVersionData = versionsToAdd.remove(versionsToAdd.size() - 1);
            TransferObject firstSourceVersion = new TransferObject(firstSourceVersionData);
            createFirstVersion(firstSourceVersion);
            someTargetObjectId = firstSourceVersion.getObjectId();
        } else {
            someTargetObjectId = targetVersions.get(0).getId();
        }
        
        // Iterate over all new source versions and check them in the target version series.
        Map<String, String> sourceContentStreamIdMap = computeContentStreamIdMap(sourceVersions);
        // The lists hold versions newest first. Reversing checks in the oldest missing version
        // first, so the target series gets the same order as the source. For source [v3, v2, v1]
        // with v1 already bootstrapped, the check-ins are v2 and then v3.
        Collections.reverse(versionsToAdd); // sort versions starting with the oldest version
        for (ObjectData version : versionsToAdd) {
            TransferObject sourceVersion = new TransferObject(version);
            // The latest target version is read again on every pass, because each check-in makes a
            // new latest version that the next check-out must start from.
            TransferObject latestTargetVersion = target.getLatestVersion(someTargetObjectId, versionSeriesId);
            createVersion(sourceVersion, latestTargetVersion, sourceContentStreamIdMap);
        }
        
        // Remove deleted versions from the target system
        // Sort versions starting with the oldest version
        Collections.reverse(versionsToRemove); 
        for (ObjectData version : versionsToRemove) {
            target.deleteObject(version.getId(), false);
        }
        
        // The source list is not empty at this point. The empty cases returned above, and
        // bootstrapping only added to the target.
        TransferObject latestSourceVersion = new TransferObject(sourceVersions.get(0));
        // Any object id of the series is enough to look up its latest version. The source id is
        // used because the target keeps the same object ids.
        String anyTargetObjectId = latestSourceVersion.getObjectId();
        TransferObject latestTargetVersion = target.getLatestVersion(anyTargetObjectId, versionSeriesId);
        
        // Update the version series parent if it has changed (e.g. last version has been moved to another folder)        
        try {
            target.handleMoveObject(latestTargetVersion.getObjectId(), latestTargetVersion.getParentId(),
                    latestSourceVersion.getParentId(), latestTargetVersion.getName());
        } catch (TransferFolderCycleException e) {
            // A cycle while moving a series is not retried here. It stops the replication.
            throw new CmisRuntimeException("Move of version series failed. ", e);
        }
        
        // Update ACL's. If the ACL are up-to-date, nothing will be done.
        target.updateAcl(latestSourceVersion, latestTargetVersion);
    }

    /*
     * Creates the first version in the target system based on the source object.
     */
    private void createFirstVersion(TransferObject firstSourceVersionObject)
            throws TransferParentNotFoundException, TransferNameConflictException {
        try {
            createOrUpdateObject(firstSourceVersionObject);
        } catch (TransferFolderCycleException e) {
            // A cycle while creating the first version is not retried here. It stops the
            // replication.
            throw new CmisRuntimeException("Replication of first version failed. ", e);
        }
    }

    /*
     * Replicates a new version from the source to the target system.
     * @param sourceVersion the new version in the source system
     * @param latestTargetVersion the latest version in the target system
     * @param sourceContentStreamIdMap the map from the object ids of the source versions to their content stream ids
     */
    private void createVersion(TransferObject sourceVersion, TransferObject latestTargetVersion, 
                               Map<String, String> sourceContentStreamIdMap) throws TransferNameConflictException {
        // get private working copy of the target
        String targetPwcId = target.checkOut(latestTargetVersion.getObjectId());
        String sourceContentStreamId = sourceVersion.getContentStreamId();
        String targetContentStreamId = latestTargetVersion.getContentStreamId();
        // The next version id of a version is the next older one in the source series. Its content
        // stream id decides whether the content changed, so unchanged content is not uploaded
        // again.
        String previousSourceVersionId = sourceVersion.getNextVersionId();
        String previousSourceContentStreamId = sourceContentStreamIdMap.get(previousSourceVersionId);
        // If the source version does not have a content stream, but the latest target version
        // does have a content stream, the target content stream has to be removed. 
        if (sourceContentStreamId == null && targetContentStreamId != null) {
            target.setOrDeleteContentStream(targetPwcId, sourceVersion.getProperties(), null);
            target.checkIn(targetPwcId, latestTargetVersion, sourceVersion, null);
        } else if (sourceContentStreamId == null || sourceContentStreamId.equals(previousSourceContentStreamId)) {
            // If the source version has no content stream or the same content stream id as the next older
            // source version, the content stream has not been modified. Then the new target version
            // is just checked in in order to preserve the content stream.
            target.checkIn(targetPwcId, latestTargetVersion, sourceVersion, null);
        } else {
            // The source version has a content stream and it is different from the content stream of the
            // next older source version. Then the content stream is checked in with the new version.
            ContentStream contentStream = null;
            try {
                contentStream = source.getContentStream(sourceVersion);
                target.checkIn(targetPwcId, latestTargetVersion, sourceVersion, contentStream);
            } finally {
                IOUtils.closeQuietly(contentStream);
            }
        }
    }

    /*
     * Calculate 'versions minus versionsToRemove'
     */
    private List<ObjectData> substractVersionList(List<ObjectData> versions, List<ObjectData> versionsToRemove) {
        List<ObjectData> result = new LinkedList<>();      
        // The lookup in a list is linear, so this is quadratic in the number of versions.
        List<String> idsToRemove = new ArrayList<>(versionsToRemove.size());
        for (ObjectData versionToRemove : versionsToRemove) {
            idsToRemove.add(versionToRemove.getId());
        }
        for (ObjectData version : versions) {
            if (!idsToRemove.contains(version.getId())) {
                result.add(version);
            }
        }
        return result;
    }
    
    private Map<String, String> computeContentStreamIdMap(List<ObjectData> dataList) {
        Map<String, String> streamIdMap = new HashMap<String, String>();
        for (ObjectData data : dataList) {
            TransferObject transferObject = new TransferObject(data);
            // The key is the object id, and a null value means the version has no content stream.
            streamIdMap.put(transferObject.getObjectId(), transferObject.getContentStreamId());
        }
        return streamIdMap;
    }
    
    public void replicateModel() {
        throwExceptionIfNotMainServer();
        // Model replication runs once per job. The flag is set only after all types succeeded, so
        // a failure causes a full retry that skips types which already exist.
        if (job.isModelReplicated()) {
            return;
        }        
        // The type tree is walked with parents before children, so a subtype is created only after
        // its parent type.
        List<TypeDefinitionContainer> containers = source.getMongoService().getTypeDescendants(
                        job.getRepositoryId(), null, null, true, null);
        for (TypeDefinitionContainer container : containers) {
            replicateTypeDefinitionContainer(container);
        }
        progressor.updateModelReplicated(true);
    }

    private void replicateTypeDefinitionContainer(TypeDefinitionContainer container) {
        TypeDefinition typeDefinition = container.getTypeDefinition();
        replicateTypeDefinition(typeDefinition);
        List<TypeDefinitionContainer> children = container.getChildren();
        for (TypeDefinitionContainer child : children) {
            replicateTypeDefinitionContainer(child);
        }
        
    }

    private void replicateTypeDefinition(TypeDefinition typeDefinition) {
        throwExceptionIfNotMainServer();
        // The standard types in STANDARD_TYPE_IDS are never created in the target.
        if (isStandardType(typeDefinition.getId())) {
            return;
        }
        try {
            target.getTypeDefinition(job.getRepositoryId(), typeDefinition.getId());
        } catch (CmisObjectNotFoundException e) {
            // The type does not exist in the target repository yet, so it is created there.
            AbstractTypeDefinitionMongo mutableTypeDefinition = copyTypeWithoutInheritedPropertyDefinitions(typeDefinition);
            target.createType(job.getRepositoryId(), mutableTypeDefinition);
        }
    }

    private AbstractTypeDefinitionMongo copyTypeWithoutInheritedPropertyDefinitions(TypeDefinition typeDefinition) {
        AbstractTypeDefinitionMongo mutableTypeDefinition = 
                AbstractTypeDefinitionMongo.copyToMutable(typeDefinition, true);
        Map<String, AbstractPropertyDefinitionMongo<?>> propertyDefinitions = 
                mutableTypeDefinition.getPropertyDefinitionsAsReference();
        Map<String, PropertyDefinition<?>> nonHeritedPropertyDefinitions = 
                new LinkedHashMap<String, PropertyDefinition<?>>();
        for(Map.Entry<String, AbstractPropertyDefinitionMongo<?>> entry : propertyDefinitions.entrySet()) {
            AbstractPropertyDefinitionMongo<?> propertyDefinition = entry.getValue();
            if (!propertyDefinition.isInherited()) {
                nonHeritedPropertyDefinitions.put(entry.getKey(), propertyDefinition);
            }
        }
        mutableTypeDefinition.setPropertyDefinitions(nonHeritedPropertyDefinitions);
        return mutableTypeDefinition;
    }

    private boolean isStandardType(String typeId) {
        return STANDARD_TYPE_IDS.contains(typeId);
    }
    
    private void throwExceptionIfNotMainServer() {
        // A null synchronizer turns off the check that this is the main server.
        if (mainServerSynchronizer != null) {
            mainServerSynchronizer.throwExceptionIfNoMainServer();
        } 
    }

}
