/*
 * Wraps a TransferClient for the receiving side of a transfer. CMIS not-found errors become null,
 * false or empty results, and name-constraint and invalid-argument errors are handed to
 * TransferManager for conversion into transfer-specific exceptions. getInstanceAndConnect produces
 * a ready instance: if the first connect reports the remote repository as missing, it creates that
 * repository and connects again. Creation, move, property update and check-in reuse the source's
 * object ids and parent ids on the target, so both sides must share ids. hasAclChanged decides
 * whether an ACL must be reapplied by comparing one permission per principal.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmInternalException;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class TransferTarget
{
    private static Logger logger = Logger.getLogger(TransferTarget.class);

    /**
     * Obtained from TransferClient.getInstance in the constructor and used for every remote call.
     */
    private TransferClient transferClient = null;

    /**
     * The public constructor alone leaves the instance unconnected, so this factory is the way to
     * get a usable target.
     */
    public static TransferTarget getInstanceAndConnect(TransferJob job, String repositoryUniqueName)
    {
        TransferTarget instance = new TransferTarget();
        instance.connect(job, repositoryUniqueName);
        return instance;
    }

    public TransferTarget()
    {
        transferClient = TransferClient.getInstance();
    }

    /**
     * Only EcmInternalException is wrapped into a CmisRuntimeException. A not-found error from the
     * second connect propagates unchanged.
     */
    private void connect(TransferJob job, String repositoryUniqueName)
    {
        try
        {
            try
            {
                transferClient.connect(job, repositoryUniqueName);
            }
            catch (CmisObjectNotFoundException e)
            {
                Tracer.logInfo(logger, "Creating remote repository. " + job);
                // The repository is created under the job's repository id, while the connect uses
                // the unique name.
                transferClient.createRepo(job.getRepositoryId());
                Tracer.logInfo(logger, "Remote repository has been created. " + job);

                // connect again after creating the repo.
                transferClient.connect(job, repositoryUniqueName);
            }
        }
        catch (EcmInternalException e)
        {
            String message = "Connect failed. " + job;
            Tracer.logError(logger, message, e, null, null);
            throw new CmisRuntimeException(message, e);
        }
    }

    public boolean doesObjectExist(String objectId)
    {
        // Delegates to getObjectById, so a not-found error counts as absent.
        if (getObjectById(objectId) != null)
        {
            return true;
        }
        return false;
    }

    public TransferObject getObjectById(String objectId)
    {
        ObjectData objectData = null;
        try
        {
            objectData = transferClient.getObject(objectId);
        }
        catch (CmisObjectNotFoundException e)
        {
            return null;
        }
        return (objectData == null) ? null : new TransferObject(objectData);
    }

    public boolean doesObjectExistAtPath(String path)
    {
        TransferObject transferObject = getObjectByPath(path);
        if (transferObject != null)
        {
            return true;
        }
        return false;
    }
    
    public TransferObject getObjectByPath(String path)
    {
        ObjectData objectData = null;
        try
        {
            objectData = transferClient.getObjectByPath(path);
        }
        catch (CmisObjectNotFoundException e)
        {
            return null;
        }
        return (objectData == null) ? null : new TransferObject(objectData);
    }
    
    public ObjectInFolderList getChildren(String folderId)
    {
        // Requests up to 100 children of the folder.
        return transferClient.getChildren(folderId, BigInteger.valueOf(100));
    }

    public TransferObject getFirstChild(String folderId)
    {
        // Requests a single child, which is enough to tell whether the folder is empty. A null
        // list or an empty list gives null.
        ObjectInFolderList children = transferClient.getChildren(folderId, BigInteger.valueOf(1));
        if (children == null || children.getObjects().size() == 0)
        {
            return null;
        }
        return new TransferObject(children.getObjects().get(0).getObject());
    }

    public void deleteObject(String objectId, boolean allVersions)
    {
        try
        {
            // Deleting an object that is already gone counts as done, so a repeated delete does
            // not fail.
            transferClient.deleteObject(objectId, allVersions);
        }
        catch (CmisObjectNotFoundException e)
        {
            // ignore, the object is already gone.
        }
    }

    public void createDocument(TransferObject sourceObject, ContentStream contentStream, Acl addAces, Acl removeAces) throws TransferNameConflictException
    {
        String parentId = sourceObject.getParentId();

        Properties properties = sourceObject.getProperties();
        try
        {
            // The source's parent id is used directly as the target parent, which requires the
            // target to use the same object ids as the source.
            transferClient.createDocument(parentId, properties, contentStream, null, addAces, removeAces);
        }
        catch (CmisNameConstraintViolationException e)
        {
            // Passes the source's id, parent and name to TransferManager to describe the conflict.
            TransferManager.convertToNameConflictException(e, sourceObject.getObjectId(), sourceObject.getParentId(), sourceObject.getName());
        }
    }

    public void createFolder(TransferObject sourceObject, Acl addAces, Acl removeAces) throws TransferNameConflictException
    {
        String parentId = sourceObject.getParentId();
        if (parentId == null)
        {
            throw new CmisRuntimeException("Replication of folder failed, because source parentId is null. A potential reason could be that source and target repository have different repositoryIds. The target repository must not be created manually. objectId=" + sourceObject.getObjectId());
        }

        Properties properties = sourceObject.getProperties();
        try
        {
            // Name conflicts in the catch below are described with the source folder's id, parent
            // and name.
            transferClient.createFolder(properties, parentId, addAces, removeAces);
        }
        catch (CmisNameConstraintViolationException e)
        {
            TransferManager.convertToNameConflictException(e, sourceObject.getObjectId(), sourceObject.getParentId(), sourceObject.getName());
        }
    }

    /**
     * Does nothing when the new parent is null or equals the old one. A new parent missing on the
     * target raises TransferParentNotFoundException before any move is tried.
     */
    public void handleMoveObject(String objectId, String oldParentId, String newParentId, String name) throws TransferParentNotFoundException, TransferFolderCycleException,
            TransferNameConflictException
    {
        if (newParentId == null || newParentId.equals(oldParentId))
        {
            return;
        }

        TransferObject targetParent = getObjectById(newParentId);
        if (targetParent == null)
        {
            throw new TransferParentNotFoundException(newParentId, objectId);
        }

        try
        {
            transferClient.moveObject(objectId, oldParentId, newParentId);
        }
        catch (CmisNameConstraintViolationException e)
        {
            // The new parent is reported because that is where the name clashed.
            TransferManager.convertToNameConflictException(e, objectId, newParentId, name);
        }
        catch (CmisInvalidArgumentException e)
        {
            // An invalid argument from the move is handed to TransferManager to be reported as a
            // folder cycle.
            TransferManager.convertToFolderCycleException(e);
        }
    }

    public void updateAcl(TransferObject sourceObject, TransferObject targetObject)
    {
        Acl sourceAcl = sourceObject.getObjectData().getAcl();
        Acl targetAcl = targetObject.getObjectData().getAcl();

        // The ACL is only applied when hasAclChanged finds a difference, which saves a remote call
        // for unchanged objects.
        if (hasAclChanged(sourceAcl, targetAcl))
        {
            transferClient.applyAcl(sourceObject.getObjectId(), sourceObject.getObjectData().getAcl(), targetObject.getObjectData().getAcl());
        }
    }

    /**
     * Treats two ACLs as equal only if they have the same number of entries and each source
     * principal maps to exactly one identical permission on the target. A null ACL equals only
     * another null. If the target lists a principal twice, the later entry wins in the map.
     * Example: source [P: read] and target [P: read] give false, while a target of [P: read,
     * write] gives true because it holds two permissions.
     */
    public static boolean hasAclChanged(Acl sourceAcl, Acl targetAcl)
    {
        if (sourceAcl == null)
        {
            return targetAcl != null;
        }
        else if (targetAcl == null)
        {
            return true;
        }

        List<Ace> sourceAces = sourceAcl.getAces();
        List<Ace> targetAces = targetAcl.getAces();
        if (sourceAces.size() != targetAces.size())
        {
            return true;
        }

        Map<String, List<String>> targetAceMap = new HashMap<String, List<String>>();
        for (Ace targetAce : targetAces)
        {
            targetAceMap.put(targetAce.getPrincipalId(), targetAce.getPermissions());
            targetAce.getPrincipalId();
        }

        for (Ace sourceAce : sourceAces)
        {
            List<String> sourcePermissions = sourceAce.getPermissions();

            List<String> targetPermissions = targetAceMap.get(sourceAce.getPrincipalId());

            if ((sourcePermissions == null) || (sourcePermissions.size() != 1) || (targetPermissions == null) || (targetPermissions.size() != 1))
            {
                return true;
            }

            String sourcePermission = sourcePermissions.get(0);
            String targetPermission = targetPermissions.get(0);

            if ((sourcePermission == null) || (targetPermission == null) || !sourcePermission.equals(targetPermission))
            {
                return true;
            }
        }

        return false;
    }

    public void updateProperties(TransferObject sourceObject, TransferObject targetObject) throws TransferNameConflictException
    {
        try
        {
            // The target's current properties are passed along with the source's properties, which
            // serve as the desired values.
            transferClient.updateProperties(sourceObject.getObjectId(), targetObject.getProperties(), sourceObject.getProperties());
        }
        catch (CmisNameConstraintViolationException e)
        {
            // The conflict is reported under the target object's parent, where the rename took
            // place.
            TransferManager.convertToNameConflictException(e, sourceObject.getObjectId(), targetObject.getParentId(), sourceObject.getName());
        }
    }

    public void setOrDeleteContentStream(String objectId, Properties properties, ContentStream contentStream)
    {
        transferClient.setOrDeleteContentStream(objectId, properties, contentStream);
    }

    public List<ObjectData> getAllVersions(String versionSeriesId)
    {
        try
        {
            // A version series that is not found yields an empty list, which is immutable.
            return transferClient.getAllVersions(null, versionSeriesId);
        }
        catch (CmisObjectNotFoundException e)
        {
            return Collections.emptyList();
        }
    }

    public TransferObject getLatestVersion(String objectId, String versionSeriesId)
    {
        return new TransferObject(transferClient.getLatestVersion(objectId, versionSeriesId));
    }

    public String checkOut(String objectId)
    {
        return transferClient.checkOut(objectId);
    }

    public void cancelCheckOut(String pwcObjectId)
    {
        transferClient.cancelCheckOut(pwcObjectId);
    }

    /**
     * Checks in the private working copy using the target version's properties, the source
     * version's properties and content, and the source's check-in comment.
     */
    public void checkIn(String targetPwcId, TransferObject targetVersion, TransferObject sourceVersion, ContentStream contentStream) throws TransferNameConflictException
    {
        Properties targetProperties = targetVersion.getProperties();
        Properties sourceProperties = sourceVersion.getProperties();
        String checkInComment = sourceVersion.getCheckInComment();
        try
        {
            transferClient.checkIn(targetPwcId, targetProperties, sourceProperties, contentStream, checkInComment);
        }
        catch (CmisNameConstraintViolationException e)
        {
            // The conflict is reported with the source version's id and name and the target
            // version's parent.
            TransferManager.convertToNameConflictException(e, sourceVersion.getObjectId(), targetVersion.getParentId(), sourceVersion.getName());
        }
    }

    public void createType(String repositoryId, TypeDefinition type)
    {
        transferClient.createType(repositoryId, type);
    }

    public TypeDefinition getTypeDefinition(String repositoryId, String typeId)
    {
        return transferClient.getTypeDefinition(repositoryId, typeId);
    }
}
