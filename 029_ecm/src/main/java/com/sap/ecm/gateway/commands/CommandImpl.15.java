package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.simpledr.MongoDbSimpleDrAccountConfigHelper;
import com.sap.ecm.gateway.simpledr.MongoDbSimpleDrTenantRepoJobHelper;
import com.sap.ecm.gateway.simpledr.Replicator;
import com.sap.ecm.gateway.simpledr.SimpleDrAccountConfig;
import com.sap.ecm.gateway.simpledr.SimpleDrManager;
import com.sap.ecm.gateway.simpledr.SimpleDrSynchronizer;
import com.sap.ecm.gateway.simpledr.SimpleDrTenantRepoJob;
import com.sap.ecm.gateway.simpledr.SimpleDrToken;
import com.sap.ecm.gateway.simpledr.SimpleDrTokenManager;
import com.sap.ecm.gateway.simpledr.SimpleDrTrustedSource;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Operator console commands for simple DR and cluster group repositories; each public method named
 * with a leading underscore handles one command and reads its options from the interpreter.
 */
public class CommandImpl {
    
    public static Logger logger = Logger.getLogger(CommandImpl.class);
    
    public static final String ERROR;
    
    /**
     * Audit logging is attempted first and its failure is only traced, so a failing audit log
     * never stops the command itself. Any other failure is logged and printed to the console
     * instead of being thrown.
     */
    public void _ecmRemoveClusterGroupRepoStrategy(EcmCommandInterpreter intr) {
        
        try {
            String msg = null;
            try {
                msg = "_ecmRemoveClusterGroupRepoStrategy - ";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            ClusterGroupRepoManager.removeClusterGroupStrategy();
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrShowEnablements(EcmCommandInterpreter intr) {
        
        try {
            
            String msg = null;
            try {
                msg = "_ecmSimpleDrShowEnablements - ";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            List<SimpleDrAccountConfig> result = SimpleDrManager.getReplications();
            
            for (SimpleDrAccountConfig simpleDrAccountConfig : result) {
                intr.println();
                intr.println(simpleDrAccountConfig);
            }
            
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmHelpSimpleDr(EcmCommandInterpreter intr) {
        intr.println(MESSAGES_SIMPLE_DR);
    }
    
    public void _ecmSimpleDrAddTrustedSource(EcmCommandInterpreter intr) {
        
        try {
            String trustedSourceUrl = null;
            
            // Options are read as flag/value pairs until the interpreter returns null. An unknown
            // flag throws at once, so no audit entry is written and nothing is changed. A flag
            // given twice keeps its last value, and a flag at the end with no value leaves the
            // field null, which the check below rejects.
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-trustedSourceUrl")) {
                    trustedSourceUrl = intr.nextArgument();
                } else throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                // The audit entry is written before validation, so invalid calls with a missing or
                // blank URL are still recorded.
                msg = "_ecmSimpleDrAddTrustedSource " + " - trustedSourceUrl: " + trustedSourceUrl;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // Blank values count as missing: a URL made only of spaces prints the error text and
            // returns without calling the manager.
            if (trustedSourceUrl == null || trustedSourceUrl.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrManager.addTrustedSource(trustedSourceUrl);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
        
    }
    
        public void _ecmSimpleDrRemoveTrustedSource(EcmCommandInterpreter intr) {

            try {
                String trustedSourceUrl = null;
                
                // The same flag/value parsing as the add command; only -trustedSourceUrl is
                // accepted.
                for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                    if (key.equals("-trustedSourceUrl")) {
                        trustedSourceUrl = intr.nextArgument();
                    } else
                        throw new IllegalArgumentException("wrong argument: " + key);
                }
                
                String msg = null;
                try {
                    msg = "_ecmSimpleDrRemoveTrustedSource " + " - trustedSourceUrl: " + trustedSourceUrl;
                    MongoServiceCommandWrapper.auditLogOsgi(msg);
                } catch (Exception exc2) {
                    Tracer.logError(logger, msg, exc2, null, null);
                }
                
                // A null or whitespace-only URL prints the error text and skips the removal.
                if (trustedSourceUrl == null || trustedSourceUrl.trim().isEmpty()) {
                    intr.println(ERROR);
                    return;
                }
    
                SimpleDrManager.removeTrustedSource(trustedSourceUrl);
                
                intr.println("Done");
    
            } catch (Exception e) {
                logException(e, intr);
                intr.println("An error occured: " + e.getMessage());
            }
    
        }

        public void _ecmSimpleDrShowTrustedSources(EcmCommandInterpreter intr) {

            try {
                
                String msg = null;
                try {
                    msg = "_ecmSimpleDrShowTrustedSources " + " - ";
                    MongoServiceCommandWrapper.auditLogOsgi(msg);
                } catch (Exception exc2) {
                    Tracer.logError(logger, msg, exc2, null, null);
                }
                
                List<SimpleDrTrustedSource> result = SimpleDrManager.getTrustedSources();
                
                // An empty list prints only "Done". Each source is preceded by a blank line to
                // separate the entries.
                for (SimpleDrTrustedSource simpleDrTrustedSource : result) {
                    intr.println();
                    intr.println(simpleDrTrustedSource);
                }
    
                intr.println("Done");
    
            } catch (Exception e) {
                logException(e, intr);
                intr.println("An error occured: " + e.getMessage());
            }
        }
        
    public void _ecmSimpleDrEnableReplicationForAccount(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            String sourceUrl = null;
            String targetUrl = null;
            String targetAccount = null;
            
            // All four options are required; they may appear in any order, and the last occurrence
            // of a flag wins.
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-account")) {
                    accountName = intr.nextArgument();
                } else if (key.equals("-sourceUrl")) {
                    sourceUrl = intr.nextArgument();
                } else if (key.equals("-targetUrl")) {
                    targetUrl = intr.nextArgument();
                } else if (key.equals("-targetAccount")) {
                    targetAccount = intr.nextArgument();
                } else
                throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                // The audit text joins the fields with "- " and no space in front, so the values
                // run right after the previous one.
                msg = "_ecmSimpleDrEnableReplicationForAccount" + " - account: " + accountName + "- sourceUrl: " + sourceUrl + "- targetUrl: "
                        + targetUrl + "- targetAccount: " + targetAccount;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // Replication is enabled only when every one of the four values is non-blank;
            // otherwise nothing is written and the error text is shown.
            if (accountName == null || accountName.trim().isEmpty() || sourceUrl == null || sourceUrl.trim().isEmpty() || targetUrl == null
                    || targetUrl.trim().isEmpty() || targetAccount == null || targetAccount.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrManager.enableReplication(accountName, sourceUrl, targetUrl, targetAccount);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrDisableReplicationForAccount(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-account")) {
                    accountName = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                msg = "_ecmSimpleDrDisableReplicationForAccount" + " - account: " + accountName;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // A null or blank account prints the error text and does not call disableReplication.
            if (accountName == null || accountName.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrManager.disableReplication(accountName);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrShowReplicationJobs(EcmCommandInterpreter intr) {
        
        try {
            String msg = null;
            try {
                msg = "_ecmSimpleDrShowReplicationJobs - ";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // The jobs are read with the admin context of the master database. Unlike the other
            // listing commands, no "Done" follows the list, so an empty result prints nothing.
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<SimpleDrTenantRepoJob> entries = MongoDbSimpleDrTenantRepoJobHelper.getEntries(context);
            
            for (SimpleDrTenantRepoJob simpleDrTenantRepoJob : entries) {
                intr.println();
                intr.println(simpleDrTenantRepoJob.toString());
            }
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrInterruptReplication(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            String repositoryId = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                // This command uses the short flags -a and -r rather than the long names used by
                // the enable and disable commands.
                if (key.equals("-a")) {
                    accountName = intr.nextArgument();
                } else if (key.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                // No separator is put in front of "repositoryId: ", so it follows the account
                // value directly in the audit text.
                msg = "_ecmSimpleDrInterruptReplication" + " - account: " + accountName + "repositoryId: " + repositoryId;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // Both account and repository id must be non-blank before the interrupt is issued.
            if (accountName == null || accountName.trim().isEmpty() || repositoryId == null || repositoryId.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrManager.interruptReplication(accountName, repositoryId);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrContinueReplication(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            String repositoryId = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-a")) {
                    accountName = intr.nextArgument();
                } else if (key.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                // This audit text has no leading underscore, unlike the command name and the other
                // audit entries.
                msg = "ecmSimpleDrContinueReplication" + " - account: " + accountName + "repositoryId: " + repositoryId;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // Both values must be non-blank before replication is continued.
            if (accountName == null || accountName.trim().isEmpty() || repositoryId == null || repositoryId.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrManager.continueReplication(accountName, repositoryId);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrCreateToken(EcmCommandInterpreter intr) {
        
        try {
            String msg = null;
            try {
                msg = "_ecmSimpleDrCreateToken - ";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // The new token value is printed to the console as part of the success message.
            SimpleDrToken newToken = SimpleDrTokenManager.createNewToken();
            intr.println("Done: " + newToken.getToken());
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrShowToken(EcmCommandInterpreter intr) {
        
        try {
            String msg = null;
            try {
                msg = "_ecmSimpleDrShowToken - ";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // A null filter is passed, and the resulting list is printed with its own toString
            // form.
            List<SimpleDrToken> tokenList = SimpleDrTokenManager.getToken(null);
            
            intr.println(tokenList);
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrRemoveToken(EcmCommandInterpreter intr) {
        
        try {
            String token = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-token")) {
                    token = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            String msg = null;
            try {
                // The token value given on the command line is written into the audit entry.
                msg = "_ecmSimpleDrRemoveToken - " + "token: " + token;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // A blank token prints the error text and removes nothing.
            if (token == null || token.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            SimpleDrTokenManager.remove(token);
            
            intr.println("Done");
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrCopyRepoWithKey(EcmCommandInterpreter intr) {
        
        try {
            
            String sourceRepoId = null;
            String targetAccount = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {

                if (key.equals("-sourceRepoId")) {
                    sourceRepoId = intr.nextArgument();
                } else if (key.equals("-targetAccount")) {
                    targetAccount = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + key);
                }
            }

            String msg = null;
            try {
                // This audit text starts with two underscores, unlike the command name.
                msg = "__ecmSimpleDrCopyRepoWithKey - sourceRepoId: "+sourceRepoId+" - targetAccount: "+targetAccount;
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            // Both the source repository and the target account must be non-blank.
            if (sourceRepoId == null || sourceRepoId.trim().isEmpty() || 
                    targetAccount == null || targetAccount.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            // A copy failure is reported here as "Failed to create repository" and is not passed
            // to logException. Only failures outside this block reach the outer handler.
            try {
                String repoId = SimpleDrManager.copyRepo(sourceRepoId, targetAccount);
                intr.println("Repository created with id: " + repoId);
            } catch (Exception e) {
                intr.println("Failed to create repository: " + e.getMessage());
            }
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        } 
    }
    
    public void _ecmSimpleDrSynchronize(EcmCommandInterpreter intr) {
        
        // Audit logging happens outside the main try block; its failure is traced and the
        // synchronization still runs.
        String msg = null;
        try {
            msg = "_ecmSimpleDrSynchronize";
            MongoServiceCommandWrapper.auditLogOsgi(msg);
        } catch (Exception exc2) {
            Tracer.logError(logger, msg, exc2, null, null);
        }

        
        try {
            
            // The synchronizer is built with a null argument and run in the console thread; no
            // "Done" is printed on success.
            SimpleDrSynchronizer simpleDrSynchronizer = new SimpleDrSynchronizer(null);
            simpleDrSynchronizer.execute();
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmSimpleDrReplicate(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            String repositoryId = null;
            String repositoryUniqueName = null;
            String tenantId = null;
            String objectUniqueName = null;
            
            // The object name (-o) is optional; the other four options are required by the check
            // below.
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-a")) {
                    accountName = intr.nextArgument();
                } else if (key.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else if (key.equals("-u")) {
                    repositoryUniqueName = intr.nextArgument();
                } else if (key.equals("-t")) {
                    tenantId = intr.nextArgument();
                } else if (key.equals("-o")) {
                    objectUniqueName = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            // Validation runs before the audit entry here, so an invalid call leaves no audit
            // record, unlike the add, remove and enable commands.
            if (accountName == null || accountName.trim().isEmpty() || repositoryId == null || repositoryId.trim().isEmpty()
                    || repositoryUniqueName == null || repositoryUniqueName.trim().isEmpty() || tenantId == null || tenantId.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            String msg = null;
            try {
                msg = "_ecmSimpleDrReplicate";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            
            // Only the account name is used as a filter; the other criteria are passed as null.
            List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.getEntries(
                    accountName, null, null, null, context);
            
            // A null or empty result means DR is not set up for the account. This is both traced
            // and printed, and nothing is replicated.
            if (entries == null || entries.isEmpty()) {
                Tracer.logError(logger, "Simple DR is not enabled for account " + accountName, null, null, null);
                intr.println("Simple DR is not enabled for account " + accountName);
                return;
            }
            
            // Only the first matching configuration is used when several entries match.
            SimpleDrAccountConfig simpleDrAccountConfig = entries.get(0);
            
            // The job is built in memory from the stored URLs and target account, with a null
            // fourth argument and a 0L counter value. It is not read from the job store.
            SimpleDrTenantRepoJob simpleDrTenantRepoJob = new SimpleDrTenantRepoJob(
                    accountName, repositoryId, tenantId, null, 
                    simpleDrAccountConfig.getSourceUrl(), simpleDrAccountConfig.getTargetUrl(), 
                    0L, simpleDrAccountConfig.getTargetAccount());

            Replicator replicator = Replicator.getInstance(simpleDrTenantRepoJob, repositoryUniqueName);
            // objectUniqueName may be null here because -o is not required.
            replicator.replicateObject(objectUniqueName);
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }    
    
    public void _ecmSimpleDrShowReplicationStatus(EcmCommandInterpreter intr) {
        
        try {
            String accountName = null;
            String repositoryId = null;
            String tenantId = null;
            
            for (String key = intr.nextArgument(); key != null; key = intr.nextArgument()) {
                if (key.equals("-a")) {
                    accountName = intr.nextArgument();
                } else if (key.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else if (key.equals("-t")) {
                    tenantId = intr.nextArgument();
                } else
                    throw new IllegalArgumentException("wrong argument: " + key);
            }
            
            // All three values must be non-blank; as in the replicate command, the audit entry is
            // written only after this check passes.
            if (accountName == null || accountName.trim().isEmpty() || repositoryId == null || repositoryId.trim().isEmpty()
                   || tenantId == null || tenantId.trim().isEmpty()) {
                intr.println(ERROR);
                return;
            }
            
            String msg = null;
            try {
                msg = "_ecmSimpleDrShowReplicationStatus";
                MongoServiceCommandWrapper.auditLogOsgi(msg);
            } catch (Exception exc2) {
                Tracer.logError(logger, msg, exc2, null, null);
            }
            
            boolean hasAllDocumentsReplicated = SimpleDrManager.hasAllDocumentsReplicated(accountName, repositoryId, tenantId);
            // The result is shown as "ok" only when every document is reported as replicated; any
            // other outcome gives "not ok".
            String str = hasAllDocumentsReplicated ? "ok" : "not ok";
            
            intr.println("Replication Status: " + str);
            
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }
    
    public void _ecmHelpCloudFoundry(EcmCommandInterpreter intr) {
        intr.println(MESSAGES_CLOUD_FOUNDRY);
    }

}
