/*
 * Runs one direct simple DR step for a single object on its own thread. run builds a job from the
 * account configuration, repository and tenant with progress 0, and then copies or deletes the
 * object remotely through a Replicator. For CREATE_DOC it also removes the object's not-replicated
 * record once the copy returns. Any RuntimeException is logged and swallowed, so a failed document
 * keeps its record. Operation values other than the three handled do nothing.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

public class SimpleDrAsynOperation extends Thread {

    private static Logger logger = Logger.getLogger(SimpleDrAsynOperation.class);
    
    private SimpleDrAccountConfig accountConfig;
    private String tenant;
    private String repositoryUniqueName;
    private String repositoryId;
    private String objectId;
    private SimpleDrOperations operation;
    private EcmContext context;
    
    
    public SimpleDrAsynOperation(SimpleDrAccountConfig accountConfig, String tenant, String repositoryUniqueName, String repositoryId, String objectId, SimpleDrOperations operation, EcmContext context) {
        super("SimpleDrAsynOperation");
        this.accountConfig = accountConfig;
        this.tenant = tenant;
        this.repositoryUniqueName = repositoryUniqueName;
        this.repositoryId = repositoryId;
        this.objectId = objectId;
        this.operation = operation;
        this.context = context;
    }
    
    @Override
    public void run() {
        SimpleDrTenantRepoJob job = new SimpleDrTenantRepoJob(accountConfig.getAccount(),  
                repositoryId, tenant, null, 
                accountConfig.getSourceUrl(), accountConfig.getTargetUrl(), 0L, accountConfig.getTargetAccount());
        try {
            // This factory sets no synchronizer, so there is no main-server check, and it builds
            // its own admin context; the context field is used only to remove the not-replicated
            // record.
            Replicator replicator = Replicator.getInstance(job, repositoryUniqueName);
            if(operation == SimpleDrOperations.CREATE_DOC) {
                replicator.replicateObject(objectId);
                // Runs whenever replicateObject returns normally, including when it skipped the
                // object, so a skipped document's record is removed too.
                MongoDbSimpleDrNotReplicatedHelper.remove(accountConfig.getAccount(), repositoryId, tenant, objectId, context);
            }
            else if(operation == SimpleDrOperations.CREATE_FOLDER) {
                replicator.replicateObject(objectId);
            }
            else if(operation == SimpleDrOperations.DELETE) {
                // Deletion goes straight to the remote client, with no local lookup.
                replicator.deleteObject(objectId);     
            }      
        } catch (RuntimeException e) {
            // Failures end the thread here with an error log entry; nothing is rethrown or
            // retried.
            Tracer.logError(logger, "Direct replication failed. ObjectId: " + objectId + ", " + job, e, repositoryId, null);    
        } 
        
       
    }

}
