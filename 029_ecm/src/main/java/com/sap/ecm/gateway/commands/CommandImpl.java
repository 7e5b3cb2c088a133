package com.sap.ecm.gateway.commands;
import org.apache.log4j.Logger;

/**
 * Holds the help texts for the ECM console commands as static strings. No instance state is kept,
 * so every piece of text here belongs to the class.
 */
public class CommandImpl
{
  /**
   * Public and static, so other classes can log under this class's category. Its output is
   * configured by the log4j settings for CommandImpl.
   */
  public static Logger logger = Logger.getLogger( CommandImpl.class );

  /**
   * The array order is the display order. Section headers start with "\n" so each group gets a
   * blank line before it. Every entry ends with "\n\t", so joining the entries puts each command
   * on its own tab-indented line. A new entry that lacks the trailing "\n\t" will run into the
   * next command on the same line. The first and last elements mark the start and end of the
   * listing, so new commands belong between them.
   */
  private static String [] MESSAGES =
  {
      "\n--- ECM Commands ---\n\t",

      "\n--- General information ---\n\t",

      "ecmHelp - decribes all ECM related commands\n\t",
      "ecmStatus [advanced (true/false) (optional, default = false)] - lists ecm status information\n\t",
      "ecmStat [-c fromCache (true/false) default = false] [-a account (only considered if fromCache is false)] -\n\t   provides statistical information about the currently used repositories; if fromCache is true only configured repositories are considered\n\t",
      "ecmList [-u <regular expression for unique repo name>] [-n <regular expression for repo name>] [-d <regular expression for repo description>] \n\t   [-a <regular expression for account>] [-r <repository ID>] [-da <after creation date in dd.MM.yyyy_HH:mm>] \n\t   [-db <before or no creation date in dd.MM.yyyy_HH:mm>] - list all (filtered) configuration entries \n\t",
      "ecmListAccounts - lists all accounts with at least one repository \n\t",
      
      "ecmShowRepository -r <repository ID> -t <tenantId> [-x] - shows information about specified tenant repository, (-x extended info) \n\t",
      "ecmShowRepoForName -a <account> -u <unique name> - shows information about specified repository \n\t",
      "ecmShowTenantAliasForId <tenantId> - shows tenant alias for tenant id \n\t",
      "ecmShowTenantIdForAlias <tenantAlias> - shows tenant id for tenant alias \n\t",
      "ecmShowInvalidAccounts [withUpdate (true/false) (optional, default = false)] - shows invalid accounts for which repositories exists \n\t",
      "ecmCheckAccount <account> - checks account \n\t",
      "ecmHelpEncoding - gives examples for encoding \n\t",
      "ecmBatch <inFileName> <outFileName> - executes all commands from inFileName and writes output to outFileName \n\t",

      "\n--- Create, add and delete repositories/tenants/data bases ---\n\t",

      "ecmCreateTest [-ac <account>] -n <repository name> -t <tenantId>  [-hp <comma separated list of hash algms. (MD5 SHA-1 SHA-256 etc.)]\n\t   [-ovi <comma seperated list of properties to search for old versions>] - test command to create a repository config entry and returns the repository ID \n\t",
      "ecmCreate [-ac <account>] -a <application id> [-u <repository unique name>] [-n <repository name>] [-k <repository key>] [-c <certificate subject>] [-d <description>] \n\t   -v <visibility (private, protected, public, accountpublic)> [-t <tenant>] [-s <content storage type (CONTENT_STORE, MONGO_DB)>] [-enc <encryption for content store true(default)/false>] \n\t   [-str <strong encryption for content store true/false(default)>] [-cl <change log time out duration in ms (disabled (default) if <= 0)>] \n\t   [-ft <full text search for specified tenant true/false(default)] [-fto <comma seperated list of search options>] \n\t   [-hp <comma separated list of hash algms. (MD5 SHA-1 SHA-256 etc.)] [-ovi <comma seperated list of properties to search for old versions>] - configures a new repository \n\t",
      "ecmDelete <repository ID> - deletes a repository config entry\n\t",
      "ecmMassDelete [-delete] [-a <regular expression for account>] [-u <regular expression for unique repo name>] [-n <regular expression for repo name>]\n\t    [-d <regular expression for repo description>]\n\t    - mass commando to list repository config entries specified by regular expressions without assigned tenants or to delete them if -delete option is specified.\n\t",
      "ecmAddTenants -r <repository ID> [-e <strong content encryption (true/false default is false)>] -t <comma seperated list of tenant IDs>\n\t    [-ft <full text search (true/false default is false)>] [-fto <comma seperated list of search options>] - give tenants access to a repository\n\t",
      "ecmRemoveTenants <repository ID> <space separated list of tenant IDs> - give access of tenants to a repository\n\t",
      "ecmMassRemoveTenants [-remove] [-a <reg ex for account>] [-u <reg ex for unique rep name>] [-n <reg ex for repo name>] [-d <reg ex for rep description>]\n\t    [-t <reg ex for tenant>] [-c <before creation date in dd.MM.yyyy_HH:mm>]\n\t    - mass command to list tenants assigned to repositories described by regular expressions or to remove them if -remove option is specified \n\t",
      "ecmCleanupDbs [-cleanup] [-r <repositoryId>] [-t <tenantId>] [-d <before deletion date in dd.MM.yyyy_HH:mm>] [-u <creating user>] \n\t    [-n <db name>]- lists the selected not referenced data base infos or cleans them if -cleanup is specified \n\t",
      "ecmCleanContentStoreRecycleBin - cleans up the recycle bin of the content store \n\t",
      "ecmDeleteReposOfClosedAccount -a account [-remove] - deletes all repositories of an closed account\n\t",
      "ecmRestoreDeletedRepos -a account -d <deleted since dd.MM.yyyy_HH:mm> - restores the tenant repos deleted since the specified date (not more than 14 day possible) \n\t",

      "\n--- Modify repository settings ---\n\t",

      "ecmSetKey -r <repository ID> -k <key> [-ar <add/remove/set key (true/false/unset) ] - sets/adds/removes the key of a repository\n\t",
      "ecmSetForRepository <repository ID> [-ac account][-u <unique name>] [-v enableVirusScanner (true/false) ] [-vae virusScannerAllowError (true/false)] \n\t    [-ar enable removal of outdated retentions (true/false) ] [-cl <enable change log (true/false)>] [-clt <change log timeout in hours (default 24 hours)>] \n\t    [-hp <comma separated list of hash algms. (MD5 SHA-1 SHA-256 etc.) or none to delete the entries>]\n\t    [-vs <versioning strategy> (0 = standard, 1 = visible pwcs in getChildren)] \n\t    [-ovi <comma seperated list of properties to search for old versions or none to delete the entries>] \n\t    [-ms <max num of allowed versions per series> (<= 1 means no restriction) ] - changes the specified parameters of a repository \n\t",
      "ecmSetVirusProfile <repositoryId> <tenantId or * for all> <enabled (true/false)> <virusScannerAllowFailure (true/false)> - enables/disables virus scanning \n\t",
      "ecmAddFullPermission <repositoryId> <tenantId> <user> <path to node>  - adds ALL permission to the specified node \n\t",
      "ecmChangeTenant <repositoryId> <oldTenantId> <newTenantId> - changes the tenant id\n\t",
      "ecmDeleteArchiveLinkCert <repositoryId> <tenantId>\n\t",
      "ecmPutArchiveLinkCert <repositoryId> <tenantId> <certificateMime64Encoded\n\t",

      "\n--- Admin settings ---\n\t",

      "ecmEnableContentStore <enable (true or false)> - enables/disables content store \n\t",
      "ecmActivatePartition <partition number> [-forced | -f] [-mode | -m <readwrite|readonly|nowrite>] - activates an NFS share mounted before for use by the content store.\n\t    The option -f[orced] suppresses recurring checks such as whether the share is set up for backups.\n\t    A partition already activated with option -forced can be activated once again without after backup had been set up\n\t    The option -m[mode] is used to enable/disable certain operations on the partition and must be readwrite, readonly or nowrite\n\t    If no mode is provided it is set to readwrite, option nowrite allows delete operations, readonly only read operations\n\t",
      "ecmAutomatePartition <partition number or * for all> [-auto | -a <true|false>] [-threshold | -t <threshold in GiB>] - sets configuration for the partition size check\n\t    Option '-auto false' switches the automatic size check off, '-auto true' switches the size check on\n\t    Option '-threshold <threshold in GiB>' overrides the default threshold of 4096 GiB for the size check\n\t",
      "ecmRunPartitionSizeCheck - checks the sizes of partitions and adjusts their mode if necessary\n\t",
      "ecmSetNumberOfMixedDbs <numOfMixedDbs> - sets the number of mixed dbs\n\t",
      "ecmDisableAuditLog <disable (true or false)> - disables audit log \n\t",
      "ecmSetGeneralString <encoded string (see ecmHelpEncode)> <set (true or false)> - sets or removes some string in the general system store \n\t",
      "ecmShowGeneralStrings - presents the strings currently stored in the general system store \n\t",
      "ecmSetContentRemovalDelay <delay (time in hours / must be larger than or equal to 24)> - set the delay for content deletion \n\t",
      "ecmShowContentRemovalDelay - shows the currently used content removal delay in hours and days\n\t",
      
      "ecmGetMaxNumOfAccountRepos <account> - shows account specific max number of repositories settings if available \n\t",
      "ecmSetMaxNumOfAccountRepos <account> <max number> - sets account specific max number of repositories \n\t",
      "ecmRemoveMaxNumOfAccountRepos <account> - removes account specific max number of repositories settings \n\t",
      "ecmShowAllMaxNumOfAccountRepos - shows all account specific settings of max number of repositories \n\t",

      "\n--- Misc (help for further command sets) ---\n\t",

      "ecmHelpFullText - help about commands with respect to full text search \n\t",
      "ecmHelpPassword - help about commands for setting and changing the password(s) for encrypting the content in the content store \n\t",
      "ecmHelpQuota - help about commands for quota\n\t",
      "ecmHelpModel - help about commands for handling type model information\n\t",
      "ecmHelpIndexes - help about creating and deleting repository specific indexes \n\t",
      "ecmHelpTransport - help about exporting/importing data\n\t",
      "ecmHelpTestData - help about commands for handling test data\n\t",
      "ecmHelpBackup - help about commands for backup and restore\n\t",
      "ecmHelpAccountMapping - help about commands for account mapping\n\t",
      "ecmHelpInternal - help for analyzing the internal state of an ECM server\n\t",
      "ecmHelpChangeType - help about commands for changing type cmis:document to sap:versioned \n\t",
      "ecmHelpExternalConfig - help about commands for changing the external configuration \n\t",
      "ecmHelpInternalConfig - help about commands for changing the internal configuration \n\t",
      "ecmHelpStatistics - help about commands for getting statistical information \n\t",
      "ecmHelpClusterRepo - help about commands for configuring several ECM cluster in a cluster group with repo distribution\n\t",
      "ecmHelpResourceControl - help about special commands for resource control \n\t",
      "ecmHelpCloudFoundry - help about special commands for the cloud foundry environment \n\t",
      "ecmHelpMultiDc - help about Multi DC \n\t",
      "ecmHelpSimpleDr - help about a quite basic replication of repositories from one ECM Cluster to another ECM Cluster Group (Simple Disaster Recovery) \n\t",
      "ecmHelpTransfer - help about transfer of repositories from one cluster into another, for example into a Multi DC system\n\t",
      "ecmHelpTemporary - help about temporarily used commands (could be deleted after some time)  \n\t",
      
      
      "\n--- ECM Commands END ---\n\t",
  };

  
  /**
   * A single concatenated string rather than an array, printed as one block. It ends with a bare
   * "\n" rather than "\n\t". Text written right after it therefore starts at column zero, not
   * tab-indented.
   */
  private static String MESSAGES_EXTERNAL_CONFIG = "\n--- ECM Commands for changing the external configuration ---\n\t" +
      "ecmExternalConfigGetEntries [-n namespace>] [-k <key>] [-v <value>] - return the specified external config entries \n\t" +
      "ecmExternalConfigInsert -n <namespace> -k <key> -v <value> - inserts an entry \n\t" +
      "ecmExternalConfigRemove -n <namespace> -k <key> -v <value> - removes an entry \n\t" +
      "\n";

  /**
   * Same layout as the external configuration help. The "(-v <value>)+" notation means the -v
   * option may be repeated, once per value. Here the text ends with a bare "\n".
   */
  private static String MESSAGES_INTERNAL_CONFIG = "\n--- ECM Commands for changing the internal configuration ---\n\t" +
      "ecmInternalConfigGetEntries [-n namespace>] [-k <key>] - return the specified internal config entries \n\t" +
      "ecmInternalConfigInsertSingleValue -n <namespace> -k <key> -v <value> [-writeMajority] - inserts an entry with a single value \n\t" +
      "ecmInternalConfigInsertMultiValues -n <namespace> -k <key> (-v <value>)+ [-writeMajority] - inserts an entry with a list of values \n\t" +
      "ecmInternalConfigUpdateSingleValue -n <namespace> -k <key> -v <value> [-writeMajority] - updates an entry with a single value \n\t" +
      "ecmInternalConfigUpdateMultiValues -n <namespace> -k <key> (-v <value>)+ [-writeMajority] - updates an entry with a list of values \n\t" +
      "ecmInternalConfigRemove [-n <namespace>] [-k <key>] [-writeMajority] - removes the specified entries \n\t" +
      "\n";

  /**
   * Long command descriptions are split across several "+" joined literals. Each literal must end
   * with "\n\t" or with a space, or the words of adjacent literals run together.
   * "ecmCreateRepTenData " keeps its trailing space for that reason. The final "\n" ends the block
   * at column zero.
   */
  private static String MESSAGES_TEST_DATA = "\n--- ECM Commands for handling test data ---\n\t" +
      "ecmCreateData -r <repositoryId> -t <tenantId> -td <treeDeep> -nb <numberOfBranches> -nd <numberOfDocuments> [-rn <root folder name (optional)>] \n\t"
      + "    [-sz <(lower limit of) size of content in bytes (optional)>] [-su <upper limit of size of content in bytes (optional)>] \n\t"
      + "    [-fs <folder with sample data (optional)>] [-tp <type (cmis:document, attachment (default) or performance)>] [-nt <number of threads>]"
      + "\n\t    [-rf <retry if failed (true/false default is false) ] [-dvd comma separated distribution of sap:tag values for documents]\n\t"
      + "    - creates test data folder structure\n\t" +
      "ecmExtractZip <repositoryId> <tenantId> <path to zip file> <target folder> - extracts the given zip file into the target folder\n\t" +
      "ecmCreateZip <repositoryId> <tenantId> <path to folder> <filename (otional)> - cretes a zip file for the given folder\n\t" +
      "ecmCalculateNodeCount <treeDeep> <numberOfBranches> <numberOfDocuments> - calculates number of nodes of test data folder structure\n\t" +
      "ecmCreateRepTenData " +
      "-ac <account> -pu <prefix for unique rep name> -nr <number of repositories> -pt <prefix for tenantId> -nt <number of tenants> \n\t"
      + "    -td <treeDeep> -nb <numberOfBranches> -nd <numberOfDocuments> -rn <root folder name> - creates account public test repositories with tenants and data\n\t" +
      "\n";
  
  /**
   * Unlike the blocks above, this text ends with "\n\t" and has no closing "\n". Anything printed
   * directly after it continues on a tab-indented line.
   */
  private static String MESSAGES_BACKUP = "\n--- ECM Commands for backup and restore ---\n\t" +
      "ecmWriteBlock <contentDbName> <seconds to wait> - blocks the specified data base and its corresponding meta data \n\t" +
      "ecmWriteUnblock <contentDbName> - unblocks the specified data base and its corresponding meta data \n\t" +
      "ecmWriteBlockList - lists the blocked dbs (only content dbs) \n\t" +
      "ecmWriteBlockTest <contentDbName> - checks if the data base and its corresponding meta data are blocked and no write takes place \n\t" +
      "ecmRemoveBlockedDbs <contentDbName> [<contentStoreDeletion (true/false default is false)>] - removes a blocked content db and its corresponding meta data \n\t" +
      "ecmReattachDbs <contentDbName> - reattaches a content db and its corresponding meta data \n\t" +
      "ecmShowRestoreColls <contentDbName> - lists the names of the collections to restore \n\t" +
      "ecmGetDeletedTenantRepo [-a <account>] [-r <repId>] [-u <unique repo name>] [-t <tenant ID>] [-s <deleted since dd.MM.yyyy_HH:mm>] [-b <deleted before dd.MM.yyyy_HH:mm>] \n\t"
      + "    [-c contentDbName] - list removed tenant repositories \n\t";

  /**
   * Ends with "\n\t" like the backup help. The default values named in the text (all, 10) are
   * written only in this string. If the command defaults change, this text has to be edited to
   * match.
   */
  private static String MESSAGES_STATISTICS = "\n--- ECM Commands for getting statistics ---\n\t" +
      "ecmGetLargestTenantRepos [-a <account>] [-d <dataType (meta/content/contentStore/contentMongo/all) default=all>] [-n <number of results (default=10)>] \n\t"
      + "    - returns the largest tenant repos \n\t" + 
      "ecmPushMeteringData - pushes the current statistics data in the cache to the metering service \n\t" +
      "ecmGetPartitionSizes - lists size information about the NFS volumes, including those of remote DCs (Multi Cloud) \n\t";
  
  /**
   * The [...]* markers in the strategy command mean the -r and -e options may be given several
   * times. The line starting with "    - might be dangerous" continues the description of
   * ecmRemoveClusterRepoAccount, not a separate command. It must stay directly after that entry.
   */
  private static String MESSAGES_CLUSTER_REPO = "\n--- ECM Commands for configuring different ECM cluster in a cluster group with repo distribution ---\n\t" +
      "ecmAddToClusterGroupRepo -mc <comma seperated list of mongo dbs (host:port)> -mu <mongo user> -mp <mongo pw> -cu <cluster URL> \n\t" +
      "    - adds the ECM cluster to the cluster group with the landscape DB located in the specified Mongo DB connection\n\t" +
      "ecmRemoveFromClusterGroupRepo - removes the ECM cluster from its cluster group\n\t" +
      "ecmUpdateClusterRepoSettings -mc <comma seperated list of mongo dbs (host:port)> -mu <mongo user> -mp <mongo pw> - changes the mongo db cluster settings \n\t" + 
      "ecmShowLocalClusterGroupRepoEntry - shows the local cluster group entry of the current cluster\n\t" +
      "ecmShowClusterGroupRepoEntries - shows the cluster group entries stored in the landscape db\n\t" +
      "ecmShowClusterRepos [-a <account>] - shows the repos for the current cluster stored in the landscape db\n\t" +
      "ecmShowAllClusterRepos -a <account> - shows the repos for the account in all clusters stored in the landscape db\n\t" +
      "ecmShowClusterForRepoById -a <account> -r <repositoryId> - shows the cluster entry for the repository in the landscape db\n\t" +
      "ecmShowClusterForRepoByName -a <account> -u <uniqueName> - shows the cluster entry for the repository in the landscape db\n\t" +
      "ecmRemoveClusterRepoAccount -a <account> -u <uniqueName> - removes the repo entry of the current cluster from the landscape db if possible\n\t" +
      "    - might be dangerous because subsequent restore of meta data only must be executed on this cluster \n\t" +
      "ecmShowClusterGroupRepoStrategy - shows the cluster selection strategy for new repos in the landscape db\n\t" +      
      "ecmSetClusterGroupRepoStrategy -c <cluster url for new repos> [-r <comma separated list of restricted accounts followed by # followed by regular expression for unique repo name>]* \n\t" +
      "    [-e <comma separated list of excluded accounts followed by # followed by regular expression for unique repo name>]* - sets the cluster selection strategy for new repos \n\t" +
      "ecmRemoveClusterGroupRepoStrategy - removes the cluster selection strategy for new repos in the landscape db\n\t";

  /**
   * Ends with "\n\t", so it can be followed directly by further indented output.
   */
  private static String MESSAGES_TEMP = "\n--- ECM Commands only temporarily used e.g. for upgrades ---\n\t" +
      "ecmArchiveLinkStartUpgrade -r <repositoryId> -t <tenantId> - upgrades repository (asynchronously) if no status is available \n\t" +
      "ecmArchiveLinkUpgradeStatus [-r <repositoryId>] [-t <tenantId>] - shows the current status of the selected upgrades\n\t" +
      "ecmArchiveLinkRemoveStatus [-r <repositoryId>] [-t <tenantId>] - removes the selected status entries\n\t";
  
  /**
   * Commands with positional arguments list them in the order they must be supplied. The bracketed
   * "[<tenant ID> or * for all]" marks the tenant as optional, with * meaning all tenants.
   * Continuation lines beginning with "    -" describe the command on the line above.
   */
  private static String MESSAGES_MODEL = "\n--- ECM Commands for type model operations ---\n\t" +
      "ecmUploadModelForTenant <repository ID> <tenant ID> <path in repository to folder with model files> <blocking (true/false)> <allowReplace (true/false)>\n\t" 
      + "    - uploads model information to tenant repository; blocking means synchronized update; allowReplace allows replacement of type definition\n\t" +
      "ecmUploadModelForRepository <repository ID> < file system path to folder with model files or 'nopath'>  <blocking (true/false)> <allowReplace (true/false)>\n\t"
      + "    - uploads model information to all tenant repositories; blocking means synchronized update; allowReplace allows replacement of type definition\n\t" +
      "ecmShowRepositoryModel <repository ID> [<tenant ID> or * for all] - presents repository model or model for tenant(s) repository if specified \n\t" +
      "ecmShowTypes <repository ID> <tenant ID> - presents the types of the repository \n\t" +
      "ecmDeleteType <repository ID> <tenant ID> <type ID> - removes the specified type from tenant repository\n\t" +
      "ecmDeleteTypeForRepository <repository ID> <type ID> - removes the specified type for all tenant repositories\n\t" + 
      "ecmClearModelCache <repository ID> <tenant ID> - clears the model cache on the server\n\t" +
      "ecmExportModel <repository ID> <tenant ID> <path to folder to store model files> - exports model information\n\t" +
      "ecmSetQueryable -r <repositoryId> -t <tenantId> (-p <propertyId>)+  - sets the property definitions on queryable \n\t" +
      "ecmSetNonQueryable -r <repositoryId> -t <tenantId> (-p <propertyId>)+  - sets the property definitions on non queryable \n\t" +
      "ecmMassSetQueryable [-set] [-a <reg ex for account>] [-u <reg ex for unique rep name>] [-n <reg ex for repo name>] [-d <reg ex for rep description>]\n\t    [-t <reg ex for tenant>] (-p <propertyId>)+  [-skip <skipCount>] [-max <maxTenantRepos>] - sets the property definitions on queryable \n\t" +
      "ecmMassSetNonQueryable [-set] [-a <reg ex for account>] [-u <reg ex for unique rep name>] [-n <reg ex for repo name>] [-d <reg ex for rep description>]\n\t"
      + "    [-t <reg ex for tenant>] (-p <propertyId>)+ [-skip <skipCount>] [-max <maxTenantRepos>] - sets the property definitions on non queryable \n\t";
  
  /**
   * The last entry has no trailing "\n\t" or "\n". Anything appended after this string would
   * continue on the same output line as the final command. Entries after the third are joined with
   * a leading "+" rather than a trailing one, but the resulting text is the same.
   */
  private static String MESSAGES_ACCOUNT_MAPPING = "\n--- ECM Commands for account mapping ---\n\t" +
      "ecmAddAccountMapping <account1> <application = appliance,component> <account2> - maps request under account1 and appication to requests under account2 \n\t" +
      "ecmRemoveAccountMapping <account1> <application = appliance,component> - removes the mapping of account1 and application to another account \n\t" +
      "ecmListAccountMapping - lists the current account mappings \n\t"
      + "ecmAddCertificateToAccountMapping -n <account-name> -a <account-id> -r <region> -c <regex of certificate subject> -i <issuer> -p <comma separated list of properties to extract from cert> - Add a mapping from an SSL client certificate to an account\n\t"
      + "ecmDeleteCertificateToAccountMapping -n <account-name> -a <account-id> -r <region> - Delete a mapping from an SSL client certificate to an account \n\t"
      + "ecmListCertificateToAccountMappings - List all mappings from SSL certificates to HCP accounts";
}
