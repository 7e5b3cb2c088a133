/*
 * Carries out a tree delete as the callbacks of ObjectDataMongoTreeOperator. Children are listed
 * through RepositoryDao, each folder and document is deleted through ObjectServiceEcm, and every
 * failure lands in one shared FailedToDeleteDataMongo. The operate methods detect new failures by
 * comparing that collector's total before and after each delete, and they return a Boolean-like
 * flag. A folder whose subtree reported a failure is recorded as failed instead of being deleted.
 * Each delete runs between enterRcWrites and leaveRcWrites.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlWritesInfo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongoTreeOperator;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

public class DeleteTreeOperator extends ObjectDataMongoTreeOperator {

    private Boolean continueOnFailure;
    /**
     * Shared across all callbacks; its running failure total is the only signal the operate
     * methods use to decide success.
     */
    private FailedToDeleteDataMongo failed;

    private RepositoryDao repositoryDao;
    private ObjectServiceEcm objectServiceEcm;

    public DeleteTreeOperator(String repositoryId, Boolean continueOnFailure, FailedToDeleteDataMongo failed,
            ObjectServiceEcm objectServiceEcm, EcmContext context) {
        this.continueOnFailure = continueOnFailure;
        this.failed = failed;
        this.repositoryDao = RepositoryDao.getRepositoryDao(context, repositoryId);
        this.objectServiceEcm = objectServiceEcm;
    }

    /**
     * The root is never resolved here; any traversal that asks this operator for it gets
     * CmisNotSupportedException.
     */
    @Override
    public ObjectDataMongo getRootOfTree(String repositoryId, String folderId) {
        throw new CmisNotSupportedException();
    }

    /**
     * The depth argument is ignored; children come straight from the DAO by folder id.
     */
    @Override
    public List<ObjectDataMongo> getChildren(String repositoryId, ObjectDataMongo folder, int depth) {
        return this.repositoryDao.getChildren(folder.getId());
    }

    /**
     * If anything below failed, the folder is kept and recorded as failed, and that flag is passed
     * upward. Otherwise the folder is deleted, and a rise in the failure total turns the result
     * into true. For example, a total going from 2 to 3 returns true; with no change, the level's
     * incoming flag is returned unchanged.
     */
    @Override
    public Object operateFolder(String repositoryId, ObjectDataMongo folder, Object operationFailedOnLevel, Object operationFailedOnLevelBelow) {
        if (Boolean.TRUE.equals(operationFailedOnLevelBelow)) {
            this.failed.addWithAclCheck(folder, this.repositoryDao.getContext());
            return operationFailedOnLevelBelow;
        } else {
            EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
            try {
                // Entering and leaving are paired through finally, so a throwing delete still
                // releases the write bracket.
                EcmResourceControlManager.enterRcWrites(info);
                long failuresBefore = this.failed.getTotalNumOfFailures();
                this.objectServiceEcm.deleteFolderInTree(repositoryId, folder, this.continueOnFailure, this.failed);
                long failuresAfter = this.failed.getTotalNumOfFailures();
                if (failuresAfter > failuresBefore) {
                    return true;
                } else {
                    return operationFailedOnLevel;
                }
            } finally {
                EcmResourceControlManager.leaveRcWrites(info);
            }

        }
    }

    /**
     * Returns the incoming level flag, which may be null, unless this delete raised the failure
     * total, in which case it returns true.
     */
    @Override
    public Object operateDocument(String repositoryId, ObjectDataMongo document, Object operationFailedOnLevel) {
        EcmResourceControlWritesInfo info = new EcmResourceControlWritesInfo(getContext());
        try {
            EcmResourceControlManager.enterRcWrites(info);
            Boolean operationFailed = (Boolean)operationFailedOnLevel;
            long failuresBefore = this.failed.getTotalNumOfFailures();
            this.objectServiceEcm.deleteFileInTree(repositoryId, this.continueOnFailure, document, this.failed);
            long failuresAfter = this.failed.getTotalNumOfFailures();
            if (failuresAfter > failuresBefore) {
                operationFailed = true;
            }
            return operationFailed;
        } finally {
            EcmResourceControlManager.leaveRcWrites(info);
        }
    }

    /**
     * The context comes from the DAO built in the constructor, so it matches the repository being
     * deleted from.
     */
    @Override
    public EcmContext getContext() {
        return this.repositoryDao.getContext();
    }

}
