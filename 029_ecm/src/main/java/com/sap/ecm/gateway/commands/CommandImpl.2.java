package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.api.wrapper.StatisticsCommandWrapper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;
import org.apache.log4j.Logger;

/**
 * Console command handlers for the gateway; each public method named with a leading underscore
 * handles one command, reads its arguments from the interpreter, writes an audit entry and prints
 * the result or the error text.
 */
public class CommandImpl {

    /**
     * Each help section starts with a header line and ends with a tab, so sections joined into
     * SIGNATURE stay separated and indented.
     */
    private static String MESSAGES_INTERNAL = "\n--- ECM Commands for analyzing the internal state of an ECM server ---\n"
            + "\tecmInternal [advanced (true/false) (optional, default = false)] - list internal information about the ECM server\n"
            + "\tecmShowErrors <date as dd.MM.yyyy_HH:mm or * for all> <errors(default)/warnings/infos> - lists at most the last 20 errors/warnings/infos after the specified date \n"
            + "\tecmVsiTest - checks if the virus scanner is working correctly\n"
            + "\tecmVsiStatus - some info like virus scanner vendor\n"
            + "\tecmGetMostActiveAccounts <maxNumOfAccounts> - presents the accounts using most of the http threads \n"
            + "\tecmAnalyze -r <repositoryId> -t <tenantId> -p <path to folder> -c <read content true/false default=false> - analyzes to nodes starting at the specified path \n"
            + "\tecmAnalyzeStop - stops the execution of ecmAnalyze \n"
            + "\tecmAnalyzeDepth -r <repositoryId> -t <tenantId> -o <object ID> - analyzes the depth of the hierarchy below the specified object \n"
            + "\tecmCheckRepositoryKey -r <repositoryId> -t <tenantId> -k <key> - checks if the repository key is valid\n"
            + "\tecmGetObjectInfo <repositoryId> <tenantId> <object ID> - provides the info about the object \n"
            + "\tecmGetObjectInfoByPath <repositoryId> <tenantId> <path> - provides the info about the object \n"
            + "\tecmCountNodes -r <repositoryId> -t <tenantId> [-n <node type>] [-b <base type>] [-s <start mod date in dd.MM.yyyy_HH:mm>] \n"
            + "\t    [-u <until mod date in dd.MM.yyyy_HH:mm>] - counts the number of specified nodes \n"
            + "\tecmDownloadContent <repositoryId> <tenantId> <object ID> <storage location> <filename> - downloads the content to the storage location \n"
            + "\tecmObjectDelete -r <repositoryId> -t <tenantId> -o <object ID>  - deletes the specified object \n"
            + "\tecmTreeDelete -r <repositoryId> -t <tenantId> -o <folder ID>  - deletes the specified folder with all its successors \n"
            + "\tecmGetCpuUsage -p process - returns the cpu usage of the provided process \n"
            + "\tecmStartPerformanceTest [-n <numOfItems default=10>] [-s <sleep time in ms default=2000>] [-b <border to report in ms default=3000>] - makes some simple performance tests\n"
            + "\tecmStopPerformanceTest - stops currently running performance tests\n"
            + "\tecmCreateErrors <type (errors, warnings or infos)> <number of problems to create> - creates the specified number of problems \n"
            + "\tecmSetTenantSeparationBorder <number> - determines when to separate tenants from repository entries  \n"
            + "\tecmSetWriteConcern <number of writes> <write type = s(to server)|j(to server with journal)|f(to server with fsync)> - defines write concern \n"
            + "\tecmCleanEmptyFoldersInContentStore -r <repositoryId> -t <tenantId> -s <start date in dd.MM.yyyy_HH:mm>  \n"
            + "\t    -u <until date in dd.MM.yyyy_HH:mm (must be more than 3 day ago)> - removes empty folders in the content store file system of the specified time period\n"
            + "\tecmBackProcesses <enable (true or false)> - enables or disables background processes except the main server synchronizer \n"
            + "\tecmBackProcessRun <process (baseSynchronizer, dataCleaner, contentStoreStat, statisticsCache)> - runs the selected background process once \n"
            + "\tecmBackProcessesAreRunning - checks if all background processes are running \n"
            + "\tecmSimulateReadContent (-a <AccountPrefix>/<numOfAccounts>/<numOfThreadsPerAccount>/<bytesPerMilliPerThread>)+  \n"
            + "\t    -c <numOfCores> -u <bytesPerMilliForCoreUsagePercentage> [-v <variant v1 or v2 default=v1>] [-t <updateTimeInMillis default = 10000ms>] - simulates content read scenario\n"
            + "\tecmSimulateReadContentStop - stops read simulation  \n"
            + "\tecmSimulateWriteContent -a <delayBetweenWritesForAccount> - simulates content write scenario. \n"
            + "\tecmSimulateWriteContentStop - stops write simulation  \n"
            + "\tecmEnableProfiling <enable (true or false)> <duration border (integer)> <optional user list (comma separated list of user ids)> - enables disables profiling for specified users \n"
            + "\tecmCheckTime [<url>] - checks the time returned by a head request to the url (e.g. https://www.google.com) and the ECM server check info \n"
            + "\tecmCheckTimeStop - stops the background process checking the ECM server time via a http request \n"
            + "\tecmGetMongoServerStatus - returns the server status of one Mongo DB \n"
            + "\tecmMongoDbInfos - returns infos about found addresses, member and replication set config \n"
            + "\tecmGetSystemVariables <varName> - returns system environment variables (omit varName to show all) \n"
            + "\tecmGetSystemProperties <varName> - returns system properties (omit varName to show all) \n"
            + "\t";

    private static String MESSAGES_CHANGE_TYPE = "\n--- ECM Commands for changing type of objects from cmis:document to sap:versioned ---\n"
            + "\tecmChangeTypeForTenantRepo -r <repositoryId> -t <tenantId> [-w <sql statement (see ecmHelpEncode)>] [-l <limit (default=1000)>] \n"
            + "\t    - changes the type of specified object from cmis:document to sap:versioned; always runs in background\n"
            + "\tecmChangeTypeForObject <repositoryId> <tenantId> <object ID> - changes type of object from cmis:document to sap:versioned \n"
            + "\t";

     private static String MESSAGES_RESOURCE_CONTROL = "\n--- ECM Commands for resource control ---\n"
            + "\tecmBlockTenantRepo <account or *> <repository ID or * for all> <tenantId or * for all> <user or * for all> <block (true or false)> - blocks access to repositories\n"
            + "\tecmShowBlockedTenantRepos - lists the blocked repositories \n"
            + "\tecmDelayTenantRepo <repository ID or * for all> <tenantId or * for all> <delay time in milli seconds (removed if <= 0)> - add a delay to cmis calls to the repository \n"
            + "\tecmShowDelayedTenantRepos - lists the delayed tenant repositories \n"
            + "\tecmRestrictParallelRequests <repository ID or * for all> <tenantId or * for all> <max number of requests (removed if <= 0)> - restricts number of parallel requests \n"
            + "\tecmShowRequestRestricted - lists the tenant repositories with restricted parallel requests \n"
            + "\tecmCmisWriteBlock -a <account or *> -r <repository ID or * for all> -t <tenantId or * for all> - blocks cmis write requests for account \n"
            + "\tecmCmisWriteUnblock -a <account or *> - unblocks cmis write requests for account \n"
            + "\tecmShowCmisWriteBlocks - shows blocks for cmis write requests \n"
            + "\t";

    private static String MESSAGES_QUOTA = "\n--- ECM Commands for quota ---\n"
            + "\tecmAddDisableQuota <account> - disables quota and maximal number of repository restrictions for account \n"
            + "\tecmRemoveDisableQuota <account> - removes the account from the list of accounts with disabled quota \n"
            + "\tecmListDisableQuota - lists the account with disabled quota \n"
            + "\t";

    private static String MESSAGES_INDEXES = "\n--- ECM Commands for indexes ---\n"
            + "\tecmAddIndex <repository ID> <addQueryableType (true or false)> <space separated list of property IDs> \n"
            + "\t    - creates a compound index of the specified properties for all tenant repositories preceeded by queryable types if set on true \n"
            + "\tecmRemoveIndex <repository ID> <addQueryableType (true or false)> <space separated list of property IDs> \n"
            + "\t    - removes the index build of the specified properties preceeded by queryable types if set on true \n"
            + "\tecmShowAddRemIndexes <repository ID> [<tenant ID> or * for all] - shows the additional/removed indexes for the repository or the specified tenant repositories \n"
            + "\tecmShowIndexes <repository ID> <tenant ID> - shows indexes for the tenant repository \n"
            + "\tecmRefreshIndexes <repository ID> - reforces indexes of repository and its tenant repositories \n"
            + "\t";

    private static String MESSAGES_TRANSPORT = "\n--- ECM Commands exporting/importing data ---\n"
            + "\tecmExport -r <repository ID> -t <tenant> -p <path to export folder> [-s <split size in megabyte (default = 1000)> ] \n"
            + "\t    [-sy <synchronously true/false(default)] - exports data to folder \n"
            + "\tecmExportToRepo -r <repository ID> -t <tenant> -tr <target repository ID> -tt <target tenant> -p <path to export folder>\n"
            + "\t    [-s <split size in megabyte (default = 1000)> ] [-sy <synchronously true/false(default)]  - exports data to folder in target repository \n"
            + "\tecmImport -r <repository ID> -t <tenant> -p <path to import folder> [-s <stable ids true/false(default)] [-ty <import types true/false(default)] \n"
            + "\t    [-rs <change root settings true/false(default)] [-m <merge true/false(default)] [-cr <create conflict report true/false(default)] \n"
            + "\t    [-sy <synchronously true/false(default)] - imports data into repository \n"
            + "\tecmImportFromRepo -r <repository ID> -t <tenant> -sr <source repository ID> -st <source tenant> -p <path to import folder> \n"
            + "\t    [-s <stable ids true/false(default)] [-ty <import types true/false(default)] [-rs <change root settings true/false(default)]\n"
            + "\t    [-m <merge true/false(default)] [-sy <synchronously true/false(default)] - imports data into repository \n"
            + "\tecmTransportState -r <repository ID> -t <tenant> - returns transport state of repository \n"
            + "\tecmTransportJobState -r <repository ID> -t <tenant> -i <identifier> - returns transport state of repository \n"
            + "\tecmTransportHistory -r <repository ID> -t <tenant> -d <date as dd.MM.yyyy_HH:mm or * for all> - returns all transport events since date\n"
            + "\t";

    private static String MESSAGES_PASSWORD = "\n--- ECM Commands for setting and changing the password(s) for encrypting the content in the content store ---\n"
            + "\tecmSetMasterPassword <password> <repeated password> - sets the initial master password for this ECM cluster\n"
            + "\tecmChangeMasterPassword <old password> <new password> <repeated new password> - changes the master password for this ECM cluster\n"
            + "\tecmTriggerMasterPasswordChange - restarts a not finished key transcription in a short timeframe \n"
            + "\tecmCheckMasterPasswordChange <password> - checks the status of a master password change and if provided password is the latest \n"
            + "\tecmRestoreMasterPasswords <space separated list of passwords starting with the newest and ending with the oldest> - restores the passwords \n"
            + "\tecmGetPathForMasterPassword - gets the path for which the master password is stored in the System DB\n"
            + "\tecmCheckMasterPasswordSync <with blocking true/false> <space separated list of passwords starting with the newest and ending with the oldest>  \n"
            + "\t    - checks if the tenant repository keys are encrypted by the provided password(s) \n"
            + "\tecmCheckMasterPasswordStateSync [-b <with blocking true/false default=false>] [-a <account>] [-u <regex for unique repo name>] \n"
            + "\t     - checks if the tenant repository keys are encrypted by the last master password\n"
            + "\tecmResetMasterPasswordSync <with blocking true/false> <with check true/false> <space separated list of passwords starting with the newest and ending with the oldest> \n"
            + "\t     - sets the password with/without check\n"
            + "\tecmUpdateTenantRepoKeysSync [-a <account>] [-u <regex for unique repo name>] - updates the keys of the tenant repos to the last master password\n"
            + "\tecmResetHash -r <repositoryId> -t <tenantId> - resets the hash of the key of the tenant repo in the content store with respect to the current master password\n"
            + "\tecmShowMongodbPass - display current Mongodb and elastic search password \n"
            + "\tecmSetMongodbUsrPass -mu <mongodbUserId> -mp <mongodbPassword> - stores mongodb user id and password in domain db\n"
            + "\tecmSetMongoElasticUsrPass -mu <mongodbUserId> -mp <mongodbPassword> -eu <elasticSerachUserId> -ep <elastickSearchPassword> - stores mongodb and elastic search user id and password in domain db\n"
            + "\t";

    private static String MESSAGES_CLOUD_FOUNDRY = "\n--- ECM Commands for Cloud Foundry ---\n"
            + "\tecmCfCreate -o <org> -sp <space> -si <service instance ID> - create a service instance, i.e. a repository with one default tenant \n"
            + "\tecmCfDelete -si <service instance ID> - deletes a service instance, i.e. a repository \n"
            + "\tecmCfBind -si <service instance ID>  -bi <binding ID> - creates a binding to a service instance, i.e. a repository \n"
            + "\tecmCfUnbind -si <service instance ID> -bi <binding ID> - removes a binding from a service instance, i.e. a repository \n"
            + "\t";

    private static String MESSAGES_SIMPLE_DR = "\n--- ECM Commands for Simple Disaster Recovery (SDR) ---\n"
            + "\tecmSimpleDrAddTrustedSource -trustedSourceUrl <base URL of trusted ECM Cluster of Cluster Group> - adds URL to verify tokens, e.g. https://replication.example \n"
            + "\tecmSimpleDrRemoveTrustedSource -trustedSourceUrl <base URL of trusted ECM Cluster of Cluster Group> - removes URL to verify tokens, e.g. https://replication.example \n"
            + "\tecmSimpleDrShowTrustedSources - shows trusted source URLs \n"
            + "\tecmSimpleDrEnableReplicationForAccount -account <account> -sourceUrl <source URL> -targetUrl <target URL> -targetAccount <account> - enables SDR for all repositories of the account  \n"
            + "\tecmSimpleDrDisableReplicationForAccount -account <account> - disables SDR for all repositories of the account  \n"
            + "\tecmSimpleDrShowEnablements - shows the current enablements \n"
            + "\tecmSimpleDrShowReplicationJobs - shows the replication state of the different jobs \n"
            + "\tecmSimpleDrInterruptReplication -a <account> -r <repositoryId or *> - interrupt replication for a repository or all repos of the account \n"
            + "\tecmSimpleDrContinueReplication -a <account> -r <repositoryId or *> - continue replication for a repository or all repositories of an account \n"
            + "\tecmSimpleDrCreateToken - creates token \n"
            + "\tecmSimpleDrShowToken - lists token \n"
            + "\tecmSimpleDrRemoveToken -token <token> - removes token \n"
            + "\tecmSimpleDrCopyRepoWithKey -sourceRepoId <repoId> -targetAccount <account> - creates a copy of a repository in the target account \n"
            + "\tecmSimpleDrSynchronize - starts one run of the SimpleDrSynchronizer\n"
            + "\tecmSimpleDrReplicate -a <account> -r <repositoryId> -u <repository unique name> -t <tenantId> -o <objectId> - replicates a single object\n"
            + "\tecmSimpleDrShowReplicationStatus -a <account> -r <repositoryId> -t <tenantId> - shows whether all documents of a tenant repository are replicated\n"
            + "\tecmTestCmisClient -a <account> -n <repo-name> -k <repo-key> - create a document on the configured replication system for this account and repository \n"
            + "\t";

    private static String MESSAGES_S3 = "\n--- ECM Commands for S3 ---\n"
            + "\ts3DeleteObject -k <s3 key> deletes an S3 object for the given key \n"
            + "\ts3ShowKeys -p <prefix> shows the s3 keys matching the given prefix \n"
            + "\t";
    
    /**
     * Accepts only the exact lower-case strings "true" and "false", since Boolean.toString yields
     * those; "TRUE", "yes", "1" or a missing token (null) all throw IllegalArgumentException
     * naming the option.
     */
    static Boolean nextBooleanArgument(String name, EcmCommandInterpreter intr) {
        String boolString = intr.nextArgument();
        if (Boolean.TRUE.toString().equals(boolString)) {
            return Boolean.TRUE;
        } else if (Boolean.FALSE.toString().equals(boolString)) {
            return Boolean.FALSE;
        } else {
            // Null input also lands here, because neither equals check matches null, so the
            // message then reads "Wrong argument: null".
            throw new IllegalArgumentException("Wrong argument: " + boolString + ". Expected a boolean (true|false) after: " + name);
        }
    }

    /**
     * Starts empty so the static block below can append every help section; it must be declared
     * before that block, or the block would append to a field not yet initialized.
     */
    private static String SIGNATURE = "";

    // Concatenates all help texts into the full command signature
    static {
        // MESSAGES is read here but declared elsewhere, so its array and each of its elements must
        // already be initialized when this block runs; Java runs static initializers in textual
        // order, so the help strings above are set before this loop, and a null element would be
        // appended as the text "null".
        for (int i = 0; i < MESSAGES.length; i++) {
            SIGNATURE += MESSAGES[i];
        }
    }

    /**
     * Built from SIGNATURE at class initialization, so it reflects only what the static block had
     * appended by then; later changes to SIGNATURE do not reach it.
     */
    public static final String ERROR = "Wrong Signature \n\t" + SIGNATURE;

    public static final String DONE = "Done";
    
    /**
     * Reads the next token as a long for the option given in name; null and unparsable input both
     * end in IllegalArgumentException, so callers need no null check on the result.
     */
    private static Long nextLongArgument(String name, EcmCommandInterpreter intr) {
        String longString = intr.nextArgument();
        // A missing value gets its own message instead of reaching Long.parseLong, so the user
        // sees which option lacked its number.
        if (longString == null) {
            throw new IllegalArgumentException("Missing value. Expected a number after: " + name);
        } else {
            try {
                // Long.parseLong throws NumberFormatException, a subclass of
                // IllegalArgumentException, for empty text, signs alone, non-digits or values
                // outside the long range (for example "9223372036854775808"), and the catch below
                // turns each into one message naming the option.
                return Long.parseLong(longString);               
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Wrong value: " + longString + ". Expected a number after: " + name);
            }
        }
    }
      
    public static Logger logger = Logger.getLogger(CommandImpl.class);
    
    /**
     * Audit logging must never stop a command, so any failure is logged with the audit text and
     * swallowed.
     */
    static void writeAuditLog(String auditMessage) {
        try {
            MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
        } catch (Exception e) {
            Tracer.logError(logger, auditMessage, e, null, null);
        }    
    }
    
	/**
	 * Scans the fixed EICAR test pattern; with a working scanner the scan throws
	 * EcmVirusInfectionException, so that exception is the success path and a normal return means
	 * nothing was reported.
	 */
	public void _ecmVsiTest(EcmCommandInterpreter intr) {
		EcmVirusHelper instance = null;
		try {
            String auditMessage = null;
            // Same audit pattern as writeAuditLog, kept inline: the audit failure is logged and
            // the test continues.
            try {
                auditMessage = "_ecmVsiTest - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);                
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            instance = EcmVirusHelperImpl.getInstance();

			instance.scanBytes(EcmVirusHelperImpl.VIRUS_EICAR);

		} catch (EcmVirusInfectionException eve) {
			CommandImpl.logException(eve);
			intr.println("Virus Scanner is enabled and found the test virus. Message: " + eve.getMessage());
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured. See log file for details: " + e.getMessage());
			return;
		}
	}

	/**
	 * Prints the scanner information text returned by the helper; any failure in obtaining the
	 * helper or its info is logged and reported instead.
	 */
	public void _ecmVsiStatus(EcmCommandInterpreter intr) {
		EcmVirusHelper instance = null;
		try {
            String auditMessage = null;
            try {
                auditMessage = "_ecmVsiStatus - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);                
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            instance = EcmVirusHelperImpl.getInstance();

			String info = instance.getInfo();

			intr.println(info);

		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured. See log file for details: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Options: -a account (default null), -d data type (default "all"), -n number of results
	 * (default 10); they may come in any order, and a repeated option overrides the earlier one.
	 */
	public void _ecmGetLargestTenantRepos(EcmCommandInterpreter intr) {
	    try {
	        String account = null;
	        String dataType = "all";
	        int numberOfResults = 10;

	        // Consumes tokens until nextArgument returns null; each option consumes its value as
	        // the next token, so a trailing option without a value sets that field to null.
	        for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
	            if (argument.equals("-a")) {
	                account = intr.nextArgument();
	            } else if (argument.equals("-d")) {
	                dataType = intr.nextArgument();
	            } else if (argument.equals("-n")) {
	                String num = intr.nextArgument();
	                // A missing or non-numeric value makes Integer.parseInt throw
	                // NumberFormatException, which the outer catch reports to the user; the value
	                // is not range-checked, so zero or negative counts are passed on unchanged.
	                numberOfResults = Integer.parseInt(num);
	            } else {
	                // Unknown tokens abort before anything is audited or queried, so a typo never
	                // runs the query with defaults.
	                throw new IllegalArgumentException("wrong argument: " + argument);
	            }
	        }
	        
            String auditMessage = null;
            try {
                // Only the account goes into the audit text; data type and result count are not
                // recorded.
                auditMessage = "_ecmGetLargestTenantRepos - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);                
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
	        
	        String result =  StatisticsCommandWrapper.getLargestTenantRepos(account, dataType, numberOfResults);
	        intr.println(result);
	    } catch (Exception e) {
	        CommandImpl.logException(e, intr);
	        intr.println("An error occured: " + e.getMessage());
	    }
	}
}
