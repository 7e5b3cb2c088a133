package com.sap.ecm.gateway.commands;
import com.sap.ecm.gateway.dr.DisasterRecoveryActivationSynchronizer;
import com.sap.ecm.gateway.dr.DisasterRecoveryManager;
import com.sap.ecm.gateway.dr.DisasterRecoverySynchronizer;
import com.sap.ecm.gateway.dr.DisasterRecoveryTakeoverManager;
import com.sap.ecm.gateway.dr.DisasterRecoveryTakeoverStateHelper;
import com.sap.ecm.gateway.dr.DisasterRecoveryTenantRepoInfo;
import com.sap.ecm.gateway.dr.DisasterRecoveryTenantRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportManager;
import org.apache.log4j.Logger;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.api.wrapper.StatisticsCommandWrapper;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;
import com.mongodb.CommandResult;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.mongo.accessors.HttpServerTimeCheck;
import com.sap.ecm.gateway.mongo.repository.EcmMongoDbSynchronizer;
import com.sap.ecm.gateway.mongo.repository.EcmServerTimeSynchronizer;
import com.sap.ecm.gateway.mongo.repository.MongoDbServerTimeCollection;
import com.sap.ecm.server.internal.EcmServerTime;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import com.sap.ecm.gateway.commons.mongo.ExternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import java.util.Set;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.accessors.GeneralCleanupSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.InvalidAccountEntry;
import com.sap.ecm.gateway.mongo.accessors.InvalidAccountEntryHelper;
import com.sap.ecm.server.internal.AccountInfo;
import com.sap.ecm.server.internal.impl.AccountInfoImpl;
import java.util.Collection;
import java.util.HashSet;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import java.util.regex.Pattern;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.gateway.api.wrapper.CommandWrapperTreeOperator;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.commons.mongo.DeletedRepoEntry;
import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import java.util.Map;
import java.util.Properties;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.server.internal.EcmUtilsApi;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.mongodb.servlet.CertificateAccountMapping;
import com.sap.ecm.gateway.mongodb.servlet.CertificateToAccountMapper;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoAccountEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoClusterEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoStrategyEntry;
import com.sap.ecm.gateway.mongo.repository.BackendDao;
import com.sap.ecm.gateway.mongo.repository.StatisticsCacheSynchronizer;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizeCaches;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizes;
import com.sap.ecm.server.internal.EcmMetering;
import com.sap.ecm.server.internal.impl.EcmMeteringImpl;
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
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.api.wrapper.ArchiveLinkUpgrader;
import com.sap.ecm.gateway.api.wrapper.CloudFoundryCommandWrapper;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.Member;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.simpledr.CmisClient;
import com.sap.ecm.server.internal.CloudFoundryConsoleCommandWrapper;
import com.sap.ecm.server.internal.impl.CloudFoundryConsoleCommandWrapperImpl;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.mongo.domaindb.MongoDBPasswordManager;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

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
      "ecmSetContentStoreIdentifier <identifier> - sets the identifier the content store marks its partitions with \n\t",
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
      "ecmHelpDisasterRecovery - help about the replication to a recovery landscape (Disaster Recovery) \n\t",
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



  public void _ecmCreateData(EcmCommandInterpreter intr) {
    try {
      String repositoryId = null;
      String tenantId = null;
      String treeDeep = null;
      String numberOfBranches = null;
      String numberOfDocuments = null;
      String rootFolderName = null;
      String contentSize = null;
      String upperContentSize = null;
      String sampleFolder = null;
      String type = null;
      int numOfThreads = 1;
      boolean retryIfFailed = false;
      String docTagValueDist = null;

      // Flags are read as flag/value pairs: each recognised flag consumes the next argument as its
      // value. An unknown flag throws, and the outer catch prints the message, so no data is
      // created.
      for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
        if (argument.equals("-r")) {
          repositoryId = intr.nextArgument();
        }
        else if (argument.equals("-t")) {
          tenantId = intr.nextArgument();
        }
        else if (argument.equals("-td")) {
          treeDeep = intr.nextArgument();
        }
        else if (argument.equals("-nb")) {
          numberOfBranches = intr.nextArgument();
        }
        else if (argument.equals("-nd")) {
          numberOfDocuments = intr.nextArgument();
        }
        else if (argument.equals("-rn")) {
          rootFolderName = intr.nextArgument();
        }
        else if (argument.equals("-sz")) {
          contentSize = intr.nextArgument();
        }
        else if (argument.equals("-su")) {
          upperContentSize = intr.nextArgument();
        }
        else if (argument.equals("-fs")) {
          sampleFolder = intr.nextArgument();
        }
        else if (argument.equals("-tp")) {
          type = intr.nextArgument();
        }
        else if (argument.equals("-nt")) {
          // A missing or non-numeric thread count throws NumberFormatException here. The outer
          // catch reports it before any generator starts.
          numOfThreads = Integer.parseInt(intr.nextArgument());
        }
        else if (argument.equals("-rf")) {
          retryIfFailed  = Boolean.parseBoolean(intr.nextArgument());
        }
        else if (argument.equals("-dvd")) {
            docTagValueDist  = intr.nextArgument();
          }
        else {
          throw new IllegalArgumentException("wrong argument: " + argument);
        }
      }

      // Without -rn a timestamped name is used, so repeated runs do not reuse the same root
      // folder.
      if (rootFolderName == null) {
        rootFolderName = "TestDataFolder" + System.currentTimeMillis();
      }

      String auditMessage = null;
      // Audit failures are only logged. The command goes on even when the audit entry could not be
      // written.
      try {
        auditMessage = "_ecmCreateData - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // one generator thread per requested thread, each with its own root folder
      List<ParallelDataGenerator> dataGeneratorList = new ArrayList<ParallelDataGenerator>();
      // A thread count of zero or less creates no generators, and the command still reports
      // "Done".
      for(int i = 0; i < numOfThreads; i++) {
        // Each generator gets a distinct folder by index. For example, -rn Docs -nt 3 gives
        // Docs_0, Docs_1 and Docs_2.
        String testFolderName = rootFolderName + "_" + i;
        ParallelDataGenerator dataGenerator =
          new ParallelDataGenerator(repositoryId, tenantId, treeDeep, numberOfBranches, numberOfDocuments, testFolderName, contentSize,
                 upperContentSize, sampleFolder, type, retryIfFailed, docTagValueDist);
        dataGeneratorList.add(dataGenerator);
      }

      // All generators are built before any is started, so a failing constructor aborts the
      // command before any thread runs.
      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        dataGenerator.start();
        // Starts are staggered by one second. With 4 threads the last one starts about 3 seconds
        // after the first.
        EcmUtils.sleep(1000L);
      }

      // Waits in list order, polling every 5 seconds. The command returns only after every
      // generator reports finished, so a generator that never finishes blocks the console.
      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        while(!dataGenerator.isFinished()) {
          EcmUtils.sleep(5000L);
        }
      }

      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        dataGenerator.getExecption();
      }

      intr.println("Done: Testdata created");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCreateRepTenData(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String prefixUniqueRepName = null;
      Integer numOfReps = null;
      String prefixTenants = null;
      Integer numOfTenants = null;
      Integer treeDepth = null;
      Integer numOfBranches = null;
      Integer numOfDocs = null;
      String rootfolderName = null;

      // Numeric flags go through new Integer, so a non-numeric value throws NumberFormatException
      // and is reported by the outer catch. Flags that are not given stay null and are passed on
      // as null.
      for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
        if (argument.equals("-ac")) {
          account = intr.nextArgument();
        }
        else if (argument.equals("-pu")) {
          prefixUniqueRepName = intr.nextArgument();
        }
        else if (argument.equals("-nr")) {
          numOfReps = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-pt")) {
          prefixTenants = intr.nextArgument();
        }
        else if (argument.equals("-nt")) {
          numOfTenants = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-td")) {
          treeDepth = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-nb")) {
          numOfBranches = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-nd")) {
            numOfDocs = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-rn")) {
          rootfolderName = intr.nextArgument();
        }
        else {
          throw new IllegalArgumentException("wrong argument: " + argument);
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateRepTenData - account: " + account + " - prefixUniqueRepName: " + prefixUniqueRepName +
          " - numOfReps: " + numOfReps + " - prefixTenants: " + prefixTenants + " - numOfTenants: " + numOfTenants;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // All collected values, including nulls for omitted flags, are handed on unchanged.
      MongoServiceCommandWrapper.ecmCreateRepTenData(account, prefixUniqueRepName, numOfReps, prefixTenants, numOfTenants,
                                                     treeDepth, numOfBranches, numOfDocs, rootfolderName);
      intr.println("Done: Repositories created");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmExtractZip(EcmCommandInterpreter intr) {
    try {
      // Arguments are positional: repository, tenant, source, target. Any that are missing are
      // null.
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();
      String source = intr.nextArgument();
      String target = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmExtractZip - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - source: " + source + " - target: " + target;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.extractZip(repositoryId, tenantId, source, target);
      intr.println("Done");
    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmCreateZip(EcmCommandInterpreter intr) {
    try {
      // Arguments are positional: repository, tenant, folder, file name.
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();
      String folder = intr.nextArgument();
      String filename = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateZip - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - folder: " + folder + " - filename: " + filename;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.createZip(repositoryId, tenantId, folder, filename);
      intr.println("Done");
    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmCalculateNodeCount(EcmCommandInterpreter intr) {
    try {
      // Groups digits in thousands, so 1234567 prints as "1,234,567" (the separator depends on the
      // default locale).
      DecimalFormat formatter = new DecimalFormat("###,###");

      // Arguments are positional: depth, branches, documents. They are passed on as strings and
      // parsed by the wrapper.
      String treeDeep = intr.nextArgument();
      String numberOfBranches = intr.nextArgument();
      String numberOfDocuments = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCalculateNodeCount - treeDeep: " + treeDeep + " - numberOfBranches: " + numberOfBranches + " - numberOfDocuments: " + numberOfDocuments;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      long count = MongoServiceCommandWrapper.calculateNumberOfNodes(treeDeep, numberOfBranches, numberOfDocuments);
      intr.println("Number of nodes to create = " + formatter.format(count));

    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmStatus(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean advanced = false;
      if( booleanString != null) {
        // Only the exact lowercase string "true" turns on advanced output. "TRUE", "yes", a
        // missing argument or any other value all mean false.
        if( Boolean.TRUE.toString().equals(booleanString) ) {
          advanced = true;
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmStatus - advanced: " + advanced;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      intr.println("ECM Status\n");

      intr.println("MongoDB Information");

      for(String statusline : MongoServiceCommandWrapper.getEcmStatus(advanced)) {
        intr.println(statusline);
      }
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmInternal(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean advanced = false;
      if( booleanString != null) {
        // Same rule as in _ecmStatus: only the exact string "true" enables advanced output.
        if( Boolean.TRUE.toString().equals(booleanString) ) {
          advanced = true;
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmInternal - advanced: " + advanced;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      intr.println("ECM Internal Status\n");

      for(String statusline : MongoServiceCommandWrapper.getInternalStatus(advanced)) {
        intr.println(statusline);
      }

    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmShowErrors (EcmCommandInterpreter intr) {
    try {
      String dateString = intr.nextArgument();

      // A missing date is reported as a ParseException at offset 0 and goes through the same catch
      // as a malformed date.
      if( dateString == null) {
        throw new ParseException("no date value provided", 0);
      }

      // "*" selects everything since a fixed early date
      if( "*".equals(dateString) ) {
        dateString = "01.01.2001_01:01";
      }

      // Expects day.month.year_hour:minute, with day first and a 24-hour clock. The format is
      // lenient by default, so out-of-range fields roll over instead of failing.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
      Date dateBefore = sdf.parse(dateString);

      String errorsWarningsInfos  = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowErrors - dateBefore: " + dateBefore +
        " - errorsWarningsInfos: " + errorsWarningsInfos;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // The date is passed as epoch milliseconds in the server's default time zone.
      String errorDescription =  MongoServiceCommandWrapper.showErrorsOrWarnings(dateBefore.getTime(), errorsWarningsInfos);
      intr.println(errorDescription);
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCreateErrors(EcmCommandInterpreter intr) {
    try {
      // Expects a kind argument followed by a count.
      String errorsWarningsInfos  = intr.nextArgument();
      // A missing or non-numeric count throws NumberFormatException here, before the null check
      // below, and is reported by the outer catch.
      Long numOfErrors = Long.parseLong(intr.nextArgument());

      if( errorsWarningsInfos == null || numOfErrors == null ) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateErrors - errorsWarningsInfos: " + errorsWarningsInfos +
            " - numOfErrors: " + numOfErrors;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.createErrors(errorsWarningsInfos, numOfErrors);
      intr.println("Done: Problems created ");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmGetMostActiveAccounts(EcmCommandInterpreter intr) {
    try {
      // A missing or non-numeric account limit throws NumberFormatException, which the outer catch
      // reports.
      int maxNumOfAccounts = Integer.parseInt(intr.nextArgument());

      String auditMessage = null;
      try {
        auditMessage = "_ecmGetMostActiveAccounts - maxNumOfAccounts: " + maxNumOfAccounts;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<EcmPair<String, Integer>> result = MongoServiceCommandWrapper.getMostActiveAccounts(maxNumOfAccounts);

      intr.println("Most active accounts:");
      // Each pair holds the account first and its thread count second.
      for(EcmPair<String, Integer> ecmPair : result) {
        intr.println("Account: " + ecmPair.getFirst() + " - " + "Threads: " + ecmPair.getSecond());
      }

      intr.println("Done");
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcesses(EcmCommandInterpreter intr) {
    try {
      String enableStrings  = intr.nextArgument();

      // Only the exact strings "true" and "false" are accepted. Anything else, or no argument,
      // prints the error text and changes nothing.
      boolean enabled = false;
      if( enableStrings == null) {
        intr.println(ERROR);
        return;
      }
      else if( Boolean.TRUE.toString().equals(enableStrings) ) {
        enabled = true;
      }
      else if( Boolean.FALSE.toString().equals(enableStrings) ) {
        enabled = false;
      }
      else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmBackProcesses - enabled: " + enabled;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.enableBackProcs(enabled);
      intr.println("Done: Background processes enabled/disabled ");
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcessRun(EcmCommandInterpreter intr) {
    try {
      String process  = intr.nextArgument();

      // A process name is required. Without one, nothing is audited or started.
      if(process == null) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmBackProcessRun - process: " + process;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.backProcessRun(process);
      intr.println("Done: Background processes started: ");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcessesAreRunning(EcmCommandInterpreter intr) {
    try {
      // This list is passed in so its contents can be printed when not all background processes
      // are running.
      List<String> failedProcesses = new LinkedList<String>();
      boolean areRunning = MongoServiceCommandWrapper.backProcessesAreRunning(failedProcesses);
      if(areRunning) {
        intr.println("OK: Background processes are running");
      }
      else {
        intr.println("ERROR: Not all background processes are running - failed processes: " + failedProcesses);
      }
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCheckTime(EcmCommandInterpreter intr) {
    try {
      String url = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckTime - url: " + url;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }


      // The URL is optional. Without it, only the cached results below are shown and no new check
      // is made.
      if(url != null) {
        HttpServerTimeCheck checkTime = EcmServerTimeSynchronizer.checkTime(url);
        intr.println("Response of provided URL:");
        intr.println(checkTime.toString());
      }

      intr.println();
      EcmPair<HttpServerTimeCheck, HttpServerTimeCheck> lastTimeChecks = EcmServerTimeSynchronizer.getLastTimeChecks();
      // The first entry of the pair is the last successful check, the second the last attempted
      // one. Either can be null before any check has run.
      HttpServerTimeCheck lastSuccess = lastTimeChecks.getFirst();
      intr.println("Last successfull server check:");
      if(lastSuccess != null) {
        intr.println(lastSuccess.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      HttpServerTimeCheck lastCall = lastTimeChecks.getSecond();
      intr.println("Last server check:");
      if(lastCall != null) {
        intr.println(lastCall.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      MongoDbServerTimeCollection lastServerTimeColl = EcmMongoDbSynchronizer.getLastServerTimeColl();
      intr.println("Last Mongo DB checks:");
      if(lastServerTimeColl != null) {
        intr.println(lastServerTimeColl.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      // Printed last, after all the stored check results it is shown alongside.
      intr.println("!!! IS WRITE ALLOWED? " + EcmServerTime.isWriteAllowed());
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCheckTimeStop(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckTimeStop";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      EcmServerTimeSynchronizer.checkTimeStop();
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmGetMongoServerStatus(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmGetMongoServerStatus - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      CommandResult severStatus = MongoServiceCommandWrapper.getSeverStatus();

      intr.println(severStatus);
      // Assumes "localTime" in the status document is a Date. Any other type throws
      // ClassCastException, which the catch below reports after the raw status has already been
      // printed.
      Date serverDate = (Date) severStatus.get("localTime");

      intr.println("Date: " + serverDate);

    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmTouchAll(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmTouchAll - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.touchAll();

      intr.println("touched");

    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }


     

   
   
   
   /**
    * Prints the statistics text for an optional account. Flags: -a <account> and -c true|false.
    * With neither flag, account stays null and fromCache is false.
    */
   public void _ecmStat (EcmCommandInterpreter intr)
   {
     try
     {
       String account = null;
       boolean fromCache = false;

       // nextArgument() returns null when the arguments run out, which ends the loop. A flag given
       // last, with no value, therefore gets null as its value.
       for (String arg = intr.nextArgument (); arg != null; arg = intr.nextArgument ()) {
         if (arg.equals ("-a")) {
           account = intr.nextArgument ();
         }
         else if (arg.equals ("-c")) {
           // Only the exact lowercase strings "true" and "false" are accepted. "TRUE", an empty
           // string or a missing value (null) all fail with an IllegalArgumentException.
           String tmp = intr.nextArgument ();
           if ("true".equals(tmp)) {
             fromCache = true;
           }
           else if ("false".equals(tmp)) {
             fromCache = false;
           }
           else {
             throw new IllegalArgumentException(
                 "wrong value for cache: " + tmp);
           }

         }
         else {
           // Any unknown token aborts the whole command before anything is audited or queried.
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // msg is assigned before the audit call so that the trace below still carries the text if
       // auditing fails.
       String msg = null;
       try {
         msg = "_ecmStat - fromCache: " + fromCache + " - account: " + account;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // The header is printed before the lookup, so on a failure it appears above the error line.
       intr.println("ECM Statistics\n");
       String result = MongoServiceCommandWrapper.getStatisticsAsString(fromCache, account);
       
       intr.println(result);
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
   }
   
   /**
    * Prints the fixed usage text held in SIGNATURE.
    */
   public void _ecmHelp (EcmCommandInterpreter intr)
   {
     try
      {  
         intr.println (SIGNATURE);
      }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
   }
   
   /**
    * Lists repository config entries filtered by regular expressions (-n, -d, -u, -a), by
    * repository id (-r) and by a time window (-da since, -db before). Repeating a flag keeps only
    * its last value.
    */
   public void _ecmList (EcmCommandInterpreter intr)
   {
     try
     {
       String repUniqueNameRegEx = null;
       String repNameRegEx = null;
       String repDescrRegEx = null;
       String accountRegEx = null;
       String repositoryId = null;
       Date since = null;
       Date before = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           repNameRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-d")) {
           repDescrRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-u")) {
           repUniqueNameRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-a")) {
           accountRegEx = intr.nextArgument();
         }
         else if (arg.equals ("-r")) {
           repositoryId = intr.nextArgument ();
         }
         else if (arg.equals ("-da")) {
           // A missing date is reported as a ParseException, so it goes through the same error
           // path as a malformed one.
           String dateString = intr.nextArgument ();
           if (dateString == null)
             throw new ParseException ("no date value provided", 0);

           // The format is day.month.year, then an underscore, then 24-hour hours:minutes. A new
           // formatter is built for each use because SimpleDateFormat keeps mutable parse state.
           // It is lenient by default, so an out-of-range field rolls over into the next unit
           // instead of failing. parse(String) also ignores text after a valid prefix.
           SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy_HH:mm");
           since = sdf.parse (dateString);
         }
         else if (arg.equals ("-db")) {
           String dateString = intr.nextArgument ();
           if (dateString == null)
             throw new ParseException ("no date value provided", 0);

           SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy_HH:mm");
           before = sdf.parse (dateString);
         }
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // The date window is not part of the audit text. Only the regex and id filters are logged.
       String msg = null;
       try {
         msg = "_ecmList - accountRegEx: " + accountRegEx 
             + " - repUniqueNameRegEx: " + repUniqueNameRegEx 
             + " - repNameRegEx: " + repNameRegEx
             + " - repDescrRegEx: " + repDescrRegEx
             + " - repositoryId: " + repositoryId;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // The regex and id filters are applied by the wrapper query. since and before are applied
       // only while printing each entry.
       List<RepositoryConfigEntry> entries = MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, 
           repDescrRegEx, repositoryId);
       
       // This is the count of entries returned by the query, before the date window is applied. It
       // can be larger than the number of entries that actually get printed.
       int numOfRepositories = entries.size(); 
       int numOfTenantRepositories = 0;
       
       intr.println ("Config Entries");

       for (RepositoryConfigEntry e : entries) {
         // The cast assumes every entry is a RepositoryConfigEntryMongo. Any other type throws
         // ClassCastException, which the outer catch reports, after earlier entries have already
         // been printed. The returned int is summed as the tenant-repository count.
         int tmpNum = printConfigEntry(intr, ((RepositoryConfigEntryMongo)e), false, since, before);
         numOfTenantRepositories += tmpNum;
       }
       
       intr.println();
       intr.println("Number of Repositories: " + numOfRepositories + " - Number of Tenant-Repositories: " + numOfTenantRepositories);
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Prints each account name on its own line, in the iteration order of the returned set. No
    * arguments are read.
    */
   public void _ecmListAccounts (EcmCommandInterpreter intr)
   {
     try
     {      
       String msg = null;
       try {
         msg = "_ecmListAccounts";
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       Set<String> result = MongoServiceCommandWrapper.getAccounts();
       for(String string : result){
         intr.println(string);
       }
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Shows one repository. Both -r <repositoryId> and -t <tenantId> are required. -x takes no
    * value and asks for extended output.
    */
   public void _ecmShowRepository (EcmCommandInterpreter intr)
   {
     try
     {
       String repositoryId = null;
       String tenantId = null;
       boolean extended = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-r")) {
           repositoryId = intr.nextArgument ();
         }
         else if (arg.equals ("-t")) {
           tenantId = intr.nextArgument ();
         }  
         else if (arg.equals ("-x")) {
           extended = true;
         }
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // The audit entry is written even when a required id is missing and nothing is queried.
       String msg = null;
       try {
         msg = "_ecmShowRepository - repositoryId: " + repositoryId 
             + " - tenantId: " + tenantId 
             + " - extended: " + extended;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // If either id is missing, the wrapper is not called and only ERROR is printed.
       if (repositoryId != null && tenantId != null){
         List<String> result = MongoServiceCommandWrapper.showRepository(repositoryId, tenantId, extended);
        
         for(String string : result){
           intr.println(string);
         }
       }
      
       else {
         intr.println(ERROR);
       }
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }
   
   /**
    * Looks up a repository by account (-a) and unique name (-u). Either one may be null if its
    * flag is omitted, and it is passed on as null.
    */
   public void _ecmShowRepoForName (EcmCommandInterpreter intr)
   {
     try
     {
       String uniqueName = null;
       String account = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-a")) {
           account = intr.nextArgument ();
         }
         else if (arg.equals ("-u")) {
           uniqueName = intr.nextArgument ();
         }          
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       String msg = null;
       try {
         msg = "_ecmShowRepoForName - account: " + account 
             + " - uniqueName: " + uniqueName;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
      
       RepositoryConfigEntry result = MongoServiceCommandWrapper.showRepositoryForName(account, uniqueName);  
         // No date window is applied here. A null result passes the cast unchanged and is handed
         // to printConfigEntry as null.
         printConfigEntry(intr, ((RepositoryConfigEntryMongo)result), false, null, null);
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Prints internal config entries for the optional namespace (-n) and key (-k). It prints "Done"
    * even when nothing matched.
    */
   public void _ecmInternalConfigGetEntries (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigGetEntries - nameSpace: " + nameSpace
             + "key: " + key;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       List<InternalConfigEntry> result = MongoServiceCommandWrapper
           .getInternalConfigEntries (nameSpace, key);

       for (InternalConfigEntry e : result) {
         intr.println (e.toString());
       }

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Inserts one value. -writeMajority takes no value and is passed on as the write flag. Null is
    * forwarded for any of -n, -k or -v that is left out.
    */
   public void _ecmInternalConfigInsertSingleValue (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigInsertSingleValue - nameSpace: " + nameSpace
             + "key: " + key + "value: " + value;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertInternalConfigEntriesSingleValue (
           nameSpace, key, value, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Same arguments as the single-value insert, but calls the update operation.
    */
   public void _ecmInternalConfigUpdateSingleValue (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigUpdateSingleValue - nameSpace: " + nameSpace
             + "key: " + key + "value: " + value;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.updateInternalConfigEntriesSingleValue (
           nameSpace, key, value, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Each -v appends one value, so the list keeps command-line order and may contain duplicates. A
    * trailing -v with no value appends null. With no -v at all, an empty list is passed on.
    */
   public void _ecmInternalConfigInsertMultiValues (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       List<String> values = new LinkedList<String>();
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           values.add (intr.nextArgument ());
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigInsertMultiValues - nameSpace: " + nameSpace
             + "key: " + key + "values: " + values;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertInternalConfigEntriesMultiValues (
           nameSpace, key, values, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Value handling is the same as in the multi-value insert: repeated -v accumulate in order.
    */
   public void _ecmInternalConfigUpdateMultiValues (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       List<String> values = new LinkedList<String>();
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           values.add (intr.nextArgument ());
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigUpdateMultiValues - nameSpace: " + nameSpace
             + "key: " + key + "values: " + values;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.updateInternalConfigEntriesMultiValues (
           nameSpace, key, values, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Removes internal entries by namespace (-n) and key (-k). Null is forwarded for any omitted
    * flag.
    */
   public void _ecmInternalConfigRemove (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigRemove - nameSpace: " + nameSpace + "key: "
             + key;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.removeInternalConfigEntries (nameSpace, key,
           writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Reads external config entries filtered by namespace, key and value. Each flag is optional and
    * forwarded as null when absent.
    */
   public void _ecmExternalConfigGetEntries (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       // Only the namespace is recorded in the audit entry. Key and value are not logged.
       String msg = null;
       try {
         msg = "_ecmExternalConfigGetEntries - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       List<ExternalConfigEntry> result = MongoServiceCommandWrapper
           .getExternalConfigEntries (nameSpace, key, value);

       for (ExternalConfigEntry e : result) {
         intr.println (e.toString());
       }

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Inserts an external entry. As with reading, only the namespace reaches the audit log.
    */
   public void _ecmExternalConfigInsert (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmExternalConfigInsert - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertExternalConfigEntries (nameSpace, key,
           value);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Removes external entries that match namespace, key and value. Null is forwarded for any flag
    * left out.
    */
   public void _ecmExternalConfigRemove (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       // The key and value used for the removal do not appear in the audit text.
       String msg = null;
       try {
         msg = "_ecmExternalConfigRemove - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.removeExternalConfigEntries (nameSpace, key,
           value);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }




  /**
   * Creates a repository from flag/value pairs such as "-u name -k key -ft true". Flags may come
   * in any order; a repeated flag overwrites the earlier value, except that "-enc" and "-cl" only
   * ever switch a setting one way.
   */
  public void _ecmCreate(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String repositoryUniqueName = null;
      String repositoryDisplayName = null;
      String repositoryKey = null;
      String certSubject = null;
      String visibility = null;
      String appId = null;
      String description = null;
      String tenant = null;
      String contentStorageTypeRestriction = null;
      long changeLogTimeout = 0;
      boolean isStrongEncryption = false;
      boolean fullTextSearch = false;
      Set<String> fullTextOptions = null;
      List<String> oldVersionIndexes = null;

      AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();

      String nextArgument = intr.nextArgument();
      while (nextArgument != null) {
        // Each recognised flag consumes the following argument as its value. A flag at the very
        // end yields a null value, which is stored as null rather than rejected.
        if (nextArgument.equals("-ac")) {
          account = intr.nextArgument();
        } else if (nextArgument.equals("-u")) {
          repositoryUniqueName = intr.nextArgument();
        } else if (nextArgument.equals("-n")) {
          repositoryDisplayName = intr.nextArgument();
        } else if (nextArgument.equals("-k")) {
          repositoryKey = intr.nextArgument();
        } else if (nextArgument.equals("-c")) {
          certSubject = intr.nextArgument();
        } else if (nextArgument.equals("-v")) {
          visibility = intr.nextArgument();
        } else if (nextArgument.equals("-a")) {
          appId = intr.nextArgument();
        } else if (nextArgument.equals("-d")) {
          description = intr.nextArgument();
        } else if (nextArgument.equals("-t")) {
          tenant = intr.nextArgument();
        } else if (nextArgument.equals("-s")) {
          contentStorageTypeRestriction = intr.nextArgument();
        } else if (nextArgument.equals("-enc")) {
          // Only an explicit false disables encryption; "true", any other text or a missing value
          // leaves the default in AdditionalRepositorySettings untouched.
          String encrytionString = intr.nextArgument();
          boolean encrytion = Boolean.parseBoolean(encrytionString);
          if (encrytion == false) {
            additionalSettings.setEnableEncryption(false);
          }
        } else if (nextArgument.equals("-cl")) {
          String changeLogTimeoutString = intr.nextArgument();
          // A non-numeric value throws NumberFormatException, which the outer catch reports. Zero
          // or a negative timeout is accepted but does not enable the change log.
          changeLogTimeout = Long.parseLong(changeLogTimeoutString);
          if (changeLogTimeout > 0L) {
            additionalSettings.enableChangeLog(true, changeLogTimeout, true);
          }
        } else if (nextArgument.equals("-str")) {
          String isStrongEncryptionString = intr.nextArgument();
          isStrongEncryption = Boolean.parseBoolean(isStrongEncryptionString);
        } else if (nextArgument.equals("-ft")) {
          String fullSearchString = intr.nextArgument();
          fullTextSearch = Boolean.parseBoolean(fullSearchString);
        } else if (nextArgument.equals("-fto")) {
          String optionsString = intr.nextArgument();
          // Replaces, not merges, any options from an earlier "-fto"; the "es" entry added below
          // is applied after parsing and so survives.
          fullTextOptions = EcmUtils.commaSeparatedStringToSet(optionsString);
        } else if (nextArgument.equals("-ovi")) {
          String propertiesString = intr.nextArgument();
          oldVersionIndexes = EcmUtils
              .commaSeparatedStringToList(propertiesString);
          additionalSettings.setOldVersionIndexes(oldVersionIndexes);
        } else if (nextArgument.equals("-hp")) {
          String hashProfileCommaSeparated = intr.nextArgument();
          List<String> hashProfileList = EcmUtils
              .commaSeparatedStringToList(hashProfileCommaSeparated);
          additionalSettings.setHashProfiles(hashProfileList);
        } else {
          throw new IllegalArgumentException("wrong argument: "
              + nextArgument);
        }
        nextArgument = intr.nextArgument();
      }

      // Audit logging is best effort: a failure here is traced and the create still proceeds. The
      // repository key and certificate subject are left out of the message.
      String auditMessage = null;
      try {
        auditMessage = "_ecmCreate - account: " + account
            + " - repositoryUniqueName: " + repositoryUniqueName
            + " - repositoryDisplayName: " + repositoryDisplayName
            + " - description: " + description 
            + " - tenant: " + tenant + " - contentStorageTypeRestriction: "
            + contentStorageTypeRestriction + " - fullTextSearch: "
            + fullTextSearch + " - fullTextOptions: " + fullTextOptions
            + " - oldVersionsIndexes: " + oldVersionIndexes;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // Full-text search always implies the "es" option, whether or not "-fto" was given. Example:
      // "-ft true -fto a" ends with {a, es}; "-ft true" alone ends with {es}.
      if (fullTextSearch) {
        if (fullTextOptions == null) {
          fullTextOptions = new HashSet<String>();
        }
        if (!fullTextOptions.contains("es")) {
          fullTextOptions.add("es");
        }
      }

      String repositoryId = MongoServiceCommandWrapper
          .configureRepositoryByVisibility(account, repositoryUniqueName,
              repositoryDisplayName, RepoKeyAndId.create(repositoryKey, null),
              certSubject, visibility, appId, description, tenant, null, null,
              contentStorageTypeRestriction, additionalSettings,
              isStrongEncryption, fullTextSearch, fullTextOptions);

      intr.println("Done: " + "Repository with ID " + repositoryId
          + " created");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Creates a repository from just an account, a name and one or more tenants. The name also
   * serves as display name and description.
   */
  public void _ecmCreateTest(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String repositoryName = null;
      String tenant = null;
      Set<String> tenants = new HashSet<String>();
      List<String> oldVersionIndexes = null;

      AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();

      String nextArgument = intr.nextArgument();
      while (nextArgument != null) {
        if (nextArgument.equals("-ac")) {
          account = intr.nextArgument();
        } else if (nextArgument.equals("-n")) {
          repositoryName = intr.nextArgument();
        } else if (nextArgument.equals("-t")) {
          // "-t" may be repeated; every value is collected into the tenant set, while tenant
          // itself holds only the last one for the null check.
          tenant = intr.nextArgument();
          tenants.add(tenant);
        } else if (nextArgument.equals("-hp")) {
          String hashProfileCommaSeparated = intr.nextArgument();
          // Unlike "-hp" in _ecmCreate, this splits the value directly, so a missing value throws
          // NullPointerException and empty entries such as "a,,b" are kept.
          String[] splitList = hashProfileCommaSeparated.split(",");
          List<String> profiles = new ArrayList<String>();
          for (String hashProfile : splitList) {
            profiles.add(hashProfile);
          }
          additionalSettings.setHashProfiles(profiles);
        } else if (nextArgument.equals("-ovi")) {
          String propertiesString = intr.nextArgument();
          oldVersionIndexes = EcmUtils
              .commaSeparatedStringToList(propertiesString);
          additionalSettings.setOldVersionIndexes(oldVersionIndexes);
        } else {
          throw new IllegalArgumentException("wrong argument: "
              + nextArgument);
        }
        nextArgument = intr.nextArgument();
      }

      // Name and tenant are required; the account may stay null and is passed on as is.
      if ((repositoryName == null)) {
        intr.println(ERROR);
        return;
      }

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String description = repositoryName;

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateTest - account: " + account
            + " - repositoryName: " + repositoryName + " - description: "
            + description + " - tenants: " + tenants;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String repositoryId = MongoServiceCommandWrapper.configureRepository(
          account, repositoryName, repositoryName, description, null, null,
          null, false, tenants, null, null, additionalSettings, null, null,
          null);

      intr.println("Done: " + "Repository with ID " + repositoryId
          + " created");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Takes one tenant id and prints its alias as returned by the wrapper, which may print "null".
   */
  public void _ecmShowTenantAliasForId(EcmCommandInterpreter intr) {
    try {
      String tenantId = intr.nextArgument();

      if ((tenantId == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTenantAliasForId - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String alias = MongoServiceCommandWrapper.showTenantAliasForId(tenantId);

      intr.println("Done: " + "Alias: " + alias);
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Reverse of _ecmShowTenantAliasForId: takes an alias and prints the tenant id.
   */
  public void _ecmShowTenantIdForAlias(EcmCommandInterpreter intr) {
    try {
      String tenantAlias = intr.nextArgument();

      if ((tenantAlias == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTenantIdForAlias - alias: " + tenantAlias;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String tenantId = MongoServiceCommandWrapper
          .showTenantIdForAlias(tenantAlias);

      intr.println("Done: " + "Tenant ID: " + tenantId);
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Prints the account info for one account; a null result is printed as "AccountInfo: null"
   * instead of being treated as an error.
   */
  public void _ecmCheckAccount(EcmCommandInterpreter intr) {
    try {
      String account = intr.nextArgument();

      if ((account == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckAccount - account: " + account;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      AccountInfo domainDbClient = AccountInfoImpl.getInstance();

      AccountInfo.Account accountInfo = domainDbClient.getAccountInfo(account);

      if (accountInfo == null) {
        intr.println("AccountInfo: " + accountInfo);
      } else {
        intr.println("AccountInfo: \n" + accountInfo.toString());
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Lists invalid account entries. With "true" the accounts are recomputed first; any other value,
   * or none at all, only reads the entries already stored.
   */
  public void _ecmShowInvalidAccounts(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean withUpdate = false;

      // The comparison is case-sensitive and null-safe, so "TRUE" or a missing argument means no
      // update.
      if (Boolean.TRUE.toString().equals(booleanString)) {
        withUpdate = true;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowInvalidAccounts - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      Collection<InvalidAccountEntry> invalidAccounts = null;
      boolean failed = false;
      EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

      if (withUpdate) {
        invalidAccounts = new LinkedList<InvalidAccountEntry>();
        // The search fills the list passed in and reports failure through its return value; the 0
        // is passed through unchanged.
        failed = GeneralCleanupSynchronizer.findNotExistingAccounts(0, invalidAccounts, context);
      } else {
        invalidAccounts = InvalidAccountEntryHelper.getInvalidAccountEntries(context).values();
      }
      
      // On failure nothing from the partly filled list is printed, only the failure line.
      if (!failed) {
        for (InvalidAccountEntry invalidAccountEntry : invalidAccounts) {
          intr.println("\n");
          intr.println(invalidAccountEntry.toString());
        }
        intr.println("\n");
        intr.println("Number of invalid accounts: " + invalidAccounts.size());
      } else {
        intr.println("Request failed!!!!");
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Arguments are positional: repositoryId, tenant, path, blocking, allowReplace. All five are
   * required and both flags must be exactly "true" or "false".
   */
  public void _ecmUploadModelForTenant(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenant = intr.nextArgument();

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String path = intr.nextArgument();

      if ((path == null)) {
        intr.println(ERROR);
        return;
      }

      boolean blocking = false;
      String blockingString = intr.nextArgument();
      if (blockingString == null) {
        intr.println(ERROR);
        return;
      } else if (blockingString.equals("true")) {
        blocking = true;
      } else if (blockingString.equals("false")) {
        blocking = false;
      } else {
        intr.println(ERROR);
        return;
      }

      boolean allowReplace = false;
      String allowReplaceString = intr.nextArgument();
      if (allowReplaceString == null) {
        intr.println(ERROR);
        return;
      } else if (allowReplaceString.equals("true")) {
        allowReplace = true;
      } else if (allowReplaceString.equals("false")) {
        allowReplace = false;
      } else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmUploadModelForTenant - repositoryId: " + repositoryId + " - tenant: " + tenant
            + " - path: " + path + " - blocking: " + blocking + " - allowReplace: " + allowReplace;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<String> notUploaded = MongoServiceCommandWrapper.uploadModelForTenant(repositoryId, tenant, path,
          !blocking, allowReplace);

      intr.println("Done: " + "For Repository " + repositoryId
          + " model uploaded from " + path);
      // The returned list holds the types that were skipped; an empty list prints only the done
      // line.
      for (String type : notUploaded) {
        intr.println(" not uploaded type: " + type);
      }

    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Positional repositoryId and tenantId, both required. Mongo-backed types print their extended
   * form, and any other TypeDefinition falls back to toString.
   */
  public void _ecmShowTypes(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();

      if ((repositoryId == null) || (tenantId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTypes - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<TypeDefinition> results = MongoServiceCommandWrapper.getTypes(repositoryId, tenantId);
      
      for (TypeDefinition nextResult : results) {
        intr.println("\n\n*************** Next Type ******************");
        if (nextResult instanceof AbstractTypeDefinitionMongo) {
          AbstractTypeDefinitionMongo mndef = (AbstractTypeDefinitionMongo) nextResult;
          intr.println(mndef.toExtendedString());
        } else {
          intr.println(nextResult.toString());
        }
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * The tenant id is optional here and is passed to the wrapper as null when omitted.
   */
  public void _ecmShowRepositoryModel(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenantId = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowRepositoryModel - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<String> results = MongoServiceCommandWrapper.showRepositoryModel(repositoryId, tenantId);
      
      for (String nextResult : results) {
        intr.println(nextResult);
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Same argument handling as _ecmShowRepositoryModel: repositoryId is required and tenantId is
   * optional.
   */
  public void _ecmShowAddRemIndexes(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenantId = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowAddRemIndexes - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<String> results = MongoServiceCommandWrapper.showAddRemIndexes(repositoryId, tenantId);
      
      for (String nextResult : results) {
        intr.println(nextResult);
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Like _ecmUploadModelForTenant but without a tenant. The literal "nopath" stands for a null
   * path, because a missing argument is already treated as an error.
   */
  public void _ecmUploadModelForRepository(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }

      String path = intr.nextArgument();

      if ((path == null)) {
        intr.println(ERROR);
        return;
      } else if (path.equals("nopath")) {
        path = null;
      }

      boolean blocking = false;
      String blockingString = intr.nextArgument();
      if (blockingString == null) {
        intr.println(ERROR);
        return;
      } else if (blockingString.equals("true")) {
        blocking = true;
      } else if (blockingString.equals("false")) {
        blocking = false;
      } else {
        intr.println(ERROR);
        return;
      }

      boolean allowReplace = false;
      String allowReplaceString = intr.nextArgument();
      if (allowReplaceString == null) {
        intr.println(ERROR);
        return;
      } else if (allowReplaceString.equals("true")) {
        allowReplace = true;
      } else if (allowReplaceString.equals("false")) {
        allowReplace = false;
      } else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmUploadModelForRepository - repositoryId: " + repositoryId + " - path: "
            + path + " - blocking: " + blocking + " - allowReplace: " + allowReplace;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<String> resultReport = MongoServiceCommandWrapper.uploadModelForRepository(repositoryId, path,
          !blocking, allowReplace);

      // When "nopath" was given the message reads "uploaded from null".
      intr.println("Done: " + "For Repository " + repositoryId
          + " model uploaded from " + path);
      for (String next : resultReport) {
        intr.println("  " + next);
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Clears the cached type model for one repository and tenant; both arguments are required.
   */
  public void _ecmClearModelCache(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenant = intr.nextArgument();

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmClearModelCache - repositoryId: " + repositoryId + " - tenant: " + tenant;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      MongoServiceCommandWrapper.clearModelCache(repositoryId, tenant);

      intr.println("Done: " + "For Repository " + repositoryId
          + " type cache cleared");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }





    
	public void _ecmShowIndexes(EcmCommandInterpreter intr){
	  try
	  {
	    String repositoryId = intr.nextArgument();
	    if (repositoryId == null)
	    {
	      intr.println(ERROR);
	      return;
	    }
	    String tenant = intr.nextArgument();
	    if (tenant == null)
	    {
	      intr.println(ERROR);
	      return;
	    }
	    
      // The audit call has its own try so that a failed audit write is only logged and the lookup
      // below still runs.
      String auditMessage = null;
      try {
        auditMessage = "_ecmShowIndexes - " + "repositoryId: " + repositoryId + " - tenant: " + tenant;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
	    
	    // Each index is printed as one line using the list's toString form, for example "[a, b]".
	    List<List<String>> indexes = MongoServiceCommandWrapper.showIndexesOfDocCollection(repositoryId, tenant);
	    
	    intr.println("Indexes");
	    for(List<String> index : indexes) {
	      intr.println(index.toString());
	    }
	  }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
	}
	
  public void _ecmHelpEncoding(EcmCommandInterpreter intr)
  {
    try
    {
      String help = Encoder.help();
      intr.println(help);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }

  }

	public void _ecmBatch(EcmCommandInterpreter intr) {
		try {
			String inBatchFilename = intr.nextArgument();
			if (inBatchFilename == null) {
				intr.println(ERROR);
				return;
			}
			String outReportFilename = intr.nextArgument();
			if (outReportFilename == null) {
				intr.println(ERROR);
				return;
			}
			// The wrapper's result string is printed as is.
			String result = MongoServiceCommandWrapper.batchCommand(
					inBatchFilename, outReportFilename);
			intr.println(result);
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

  public void _ecmDeleteType(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String tenant = intr.nextArgument();
      if (tenant == null)
      {
        intr.println(ERROR);
        return;
      }
      String type = intr.nextArgument();
      if (type == null)
      {
        intr.println(ERROR);
        return;
      }
      String auditMessage = null;
      try {
        auditMessage = "_ecmDeleteType - " + "repositoryId: " + repositoryId + " - tenant: " + tenant + " - type: " + type;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      // The success line is printed only if deleteType returns without throwing.
      MongoServiceCommandWrapper.deleteType(repositoryId, tenant, type);
      intr.println("Done: For Repository " + repositoryId + " Type " + type + " deleted.");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmDeleteTypeForRepository(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String type = intr.nextArgument();
      if (type == null)
      {
        intr.println(ERROR);
        return;
      }
      String auditMessage = null;
      try {
        auditMessage = "_ecmDeleteTypeForRepository - " + "repositoryId: " + repositoryId + " - type: " + type;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      // Each message returned by the delete is printed after the summary line.
      List<String> messages = MongoServiceCommandWrapper.deleteTypeForRepository(repositoryId, type);
      intr.println("Done: For Repository " + repositoryId + " Type " + type + " deleted.");
      for (String s : messages){
        intr.println(s);
      }
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmExportModel(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String tenant = intr.nextArgument();
      if (tenant == null)
      {
        intr.println(ERROR);
        return;
      }
      String path = intr.nextArgument();
      if (path == null)
      {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmExportModel - " + "repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      MongoServiceCommandWrapper.exportModel(repositoryId, tenant, path);
      intr.println("Done: For Repository " + repositoryId + " model exported to " + path);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmDelete(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      // Exactly one argument is accepted; any extra token rejects the whole command so a stray
      // value cannot be taken as something else.
      String junk = intr.nextArgument();
      if (junk != null)
      {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmDelete - " + "repositoryId: " + repositoryId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.deleteRepositoryEntry(repositoryId);
      intr.println("Done: Repository " + repositoryId + " deleted");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmMassDelete(EcmCommandInterpreter intr)
  {
    try
    {
      String arg;
      String accountRegEx = null;
      String repUniqueNameRegEx = null;
      String repNameRegEx = null;
      String repDescrRegEx = null;
      boolean delete = false;
      // Flags may come in any order; a value flag consumes the next argument, so a trailing "-a"
      // with nothing after it leaves that filter null.
      for (arg = intr.nextArgument(); arg != null; arg = intr.nextArgument()) {
        if (arg.equals("-delete")) {
          delete = true;
        }
        else if (arg.equals("-a"))
        {
          accountRegEx = intr.nextArgument();
        }
        else if (arg.equals("-n"))
        {
          repNameRegEx = intr.nextArgument();
        }
        else if (arg.equals("-d"))
        {
          repDescrRegEx = intr.nextArgument();
        }
        else if (arg.equals("-u"))
        {
          repUniqueNameRegEx = intr.nextArgument();
        }
        else
        {
          throw new IllegalArgumentException("wrong argument: " + arg);
        }
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmMassDelete - " + "accountRegEx: " + accountRegEx + " - repUniqueNameRegEx: " + repUniqueNameRegEx + " - repNameRegEx: " + repNameRegEx
                + " - repDescrRegEx: " + repDescrRegEx + " - delete: " + delete;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      // A filter not given on the command line is passed as null.
      List<RepositoryConfigEntry> configEntries = MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, repDescrRegEx, null);
      
      int counter = 0;
      for (RepositoryConfigEntry configEntry : configEntries) {
        // Only repositories with an empty tenant set are counted, printed or deleted; matching
        // entries that still have tenants are skipped.
        if (configEntry.getTenants().isEmpty()) {
          counter++;
          // Without -delete this is a dry run: the same entries are listed and counted, but
          // nothing is removed.
          if (delete) {
            MongoServiceCommandWrapper.deleteRepositoryEntry(configEntry.getRepositoryId());
          }
          intr.println("Repository Id:          " + configEntry.getRepositoryId()); 
          intr.println("Repository Unique Name: " + configEntry.getRepositoryUniqueName()); 
          intr.println("Repository Name:        " + configEntry.getRepositoryName());
          intr.println("Repository Description: " + configEntry.getDescription());
          intr.println();
        }
      }
      intr.println("=================================================");
      if (delete){
        intr.println(counter + " Repositories without tenants were deleted!");
      }
      else {
        intr.println(counter + " Repositories without tenants were selected.");
      }
    }
    catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmAddTenants(EcmCommandInterpreter intr)
  {
    
    try {
      String repositoryId = null;
      boolean isStrongEncryption = false;
      boolean isfullText = false;
      Set<String> fullTextOptions = null;
      String tenantsString;
      Set<String> tenants = null;
      for (String arg = intr.nextArgument(); arg != null; arg = intr.nextArgument()) {
        if (arg.equals("-r"))
        {
          repositoryId = intr.nextArgument();
        }
        else if (arg.equals("-e"))
        {
          // Boolean.parseBoolean yields false for anything but "true" in any case, so a misspelled
          // value silently turns the option off.
          String strongEnryptionString = intr.nextArgument();
          isStrongEncryption = Boolean.parseBoolean(strongEnryptionString);
        }
        else if (arg.equals("-ft"))
        {
          String fullTextString = intr.nextArgument();
          isfullText = Boolean.parseBoolean(fullTextString);
        }
        else if (arg.equals("-fto"))
        {
          String optionsString = intr.nextArgument();
          fullTextOptions = EcmUtils.commaSeparatedStringToSet(optionsString);
        }
        else if (arg.equals("-t"))
        {
          tenantsString = intr.nextArgument(); 
          tenants = EcmUtils.commaSeparatedStringToSet(tenantsString);
        }
        else
        {
          throw new IllegalArgumentException("wrong argument: " + arg);
        }
      }

      // A repository and at least one tenant are required; a "-t" followed by an empty list also
      // fails here.
      if ((repositoryId == null) || (tenants == null) || (tenants.isEmpty()))
      {
        intr.println(ERROR);
        return;
      }
          
      String auditMessage = null;
      try {
        auditMessage = "_ecmAddTenants - " + "repositoryId: " + repositoryId + " - tenants: " + tenants 
                         + " - isStrongEncryption: " + isStrongEncryption + " - fullTextOptions: " + fullTextOptions + " - isfullText: " + isfullText;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // Full text forces "es" into the options, creating the set when -fto was not given; the
      // audit line above therefore shows the options as typed, before "es" is added.
      if(isfullText) {
        if(fullTextOptions == null) {
          fullTextOptions = new HashSet<String>();
        }
        if(fullTextOptions.contains("es") == false) {
          fullTextOptions.add("es");
        }
      }

      MongoServiceCommandWrapper.addTenants(repositoryId, tenants, isStrongEncryption, fullTextOptions, isfullText);
      intr.println("Done: Tenants added");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmAddIndex(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String addQueryableTypesString = intr.nextArgument();
      if (addQueryableTypesString == null)
      {
        intr.println(ERROR);
        return;
      }
      boolean addQueryableTypes;

      // Unlike parseBoolean, only the exact strings "true" and "false" are accepted; "TRUE" or
      // "yes" print ERROR.
      if (Boolean.TRUE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = true;
      }
      else if (Boolean.FALSE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = false;
      }
      else
      {
        intr.println(ERROR);
        return;
      }

      List<String> propIds = new ArrayList<String>();
      String propId;
      // All remaining arguments are taken as property ids, so they must come last.
      while ((propId = intr.nextArgument()) != null)
      {
        propIds.add(propId);
      }
      // At least one property id is required.
      if (propIds.size() == 0)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmAddIndex - " + "repositoryId: " + repositoryId + " - addQueryableTypes: " + addQueryableTypes + " - propIds: " + propIds;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.addIndex(repositoryId, addQueryableTypes, propIds);
      intr.println("Done: Index added");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmRefreshIndexes(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmRefreshIndexes - " + "repositoryId: " + repositoryId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      // Refreshing calls addIndex with no property ids and without queryable types, the same call
      // that _ecmAddIndex would refuse to make.
      MongoServiceCommandWrapper.addIndex(repositoryId, false, new ArrayList<String>());
      intr.println("Done: Indexes refreshed");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  public void _ecmRemoveIndex(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String addQueryableTypesString = intr.nextArgument();
      if (addQueryableTypesString == null)
      {
        intr.println(ERROR);
        return;
      }
      boolean addQueryableTypes;

      // Same strict "true"/"false" parsing as in _ecmAddIndex.
      if (Boolean.TRUE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = true;
      }
      else if (Boolean.FALSE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = false;
      }
      else
      {
        intr.println(ERROR);
        return;
      }
      
      List<String> propIds = new ArrayList<String>();
      String propId;
      while ((propId = intr.nextArgument()) != null)
      {
        propIds.add(propId);
      }
      // At least one property id is required.
      if (propIds.size() == 0)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmRemoveIndex - " + "repositoryId: " + repositoryId + " - addQueryableTypes: " + addQueryableTypes + " - propIds: " + propIds;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.removeIndex(repositoryId, addQueryableTypes, propIds);
      intr.println("Done: Index removed");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmSetMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String password = intr.nextArgument();
      if (password == null)
      {
        intr.println(ERROR);
        return;
      }
      // Both values go to setPassword unchanged; comparing them is left to that call.
      String repeatedPassword = intr.nextArgument();
      if (repeatedPassword == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        // Only the command name is audited here; the password arguments are left out of the
        // message so they are not written to the audit log.
        auditMessage = "_ecmSetMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.setPassword(password, repeatedPassword);
      intr.println("Done: Initial master password set");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmGetPathForMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String auditMessage = null;
      try {
        auditMessage = "_ecmGetPathForMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      String path = MongoServiceCommandWrapper.getPathForApplication();
      intr.println("Path: " + path);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmChangeMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String oldPassword = intr.nextArgument();
      if (oldPassword == null)
      {
        intr.println(ERROR);
        return;
      }
      String newPassword = intr.nextArgument();
      if (newPassword == null)
      {
        intr.println(ERROR);
        return;
      }
      // All three values are required here; no comparison between them is made in this method.
      String repeatedNewPassword = intr.nextArgument();
      if (repeatedNewPassword == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmChangeMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.changeMasterPassword(oldPassword, newPassword, repeatedNewPassword);
      intr.println("Done: Process to change old password started");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmTriggerMasterPasswordChange(EcmCommandInterpreter intr)
  {
    try
    {
      String auditMessage = null;
      try {
        auditMessage = "_ecmTriggerMasterPasswordChange - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.triggerMasterPasswordChange();
      intr.println("Done: Process started to trigger transcription in a short timeframe");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmCheckMasterPasswordChange(EcmCommandInterpreter intr)
  {
    try
    {
      String password = intr.nextArgument();
      if (password == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckMasterPasswordChange - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      String status = MongoServiceCommandWrapper.checkMasterPasswordChange(password);
      intr.println("Done: "+status);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmRestoreMasterPasswords(EcmCommandInterpreter intr)
  {
    try
    {
      List<String> passwords = new ArrayList<String>();
      for (String password = intr.nextArgument(); password != null; password = intr.nextArgument())
      {
        // A blank or whitespace-only password aborts the whole command before anything is audited
        // or restored, even if valid ones came before it.
        if (password.trim().isEmpty()) {
          throw new IllegalArgumentException("Empty password provided");
        }
        else {
          passwords.add(password);
        }
      }
      // At least one password must be given.
      if (passwords.isEmpty()) {throw new IllegalArgumentException("No passwords provided");}

      String auditMessage = null;
      try {
        auditMessage = "_ecmRestoreMasterPasswords - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.restoreMasterPasswords(passwords);
      intr.println("Done: Old passwords restored");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }




					
	public void _ecmCheckMasterPasswordSync(EcmCommandInterpreter ci){
		
		
		// The outer catch turns any exception, including argument errors thrown below, into a
		// logged message plus a console line, so the shell never sees a thrown exception.
		try {			
		
			
			boolean block = false;
			// The first positional token must be exactly "true" or "false" (case-sensitive). A
			// missing token is null, which matches neither value and is rejected.
			String blockString = ci.nextArgument();
			
			if (Boolean.TRUE.toString().equals(blockString)) {
				block = true;
			} else if (Boolean.FALSE.toString().equals(blockString)) {
				block = false;
			} else {
				throw new IllegalArgumentException("wrong argument: " + blockString);
			}
			
			String password = ci.nextArgument();
			
			
			List<String> oldPasswords = new ArrayList<String>();
			// Every remaining token is taken as an old password, in order. A blank one (for
			// example "  ") aborts the whole command before anything is audited or changed.
			String oldPassword = ci.nextArgument();
			while (oldPassword != null) {
				if (oldPassword.trim().isEmpty()) {
					throw new IllegalArgumentException("Empty password provided");
				} else {
					oldPasswords.add(oldPassword);
				}
				oldPassword = ci.nextArgument();
			}
			
			// This check comes after the old passwords are read, so a blank old password is
			// reported even when the new password is missing.
			if (password == null) {
				ci.println(ERROR);
				return;
			}
			
			
			String auditMessage = null;
			// The audit write is wrapped separately so that a failing audit log is only traced and
			// the check still runs.
			try {
				auditMessage = new StringBuilder("_ecmCheckMasterPasswordSync - ").toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			
			// The wrapper fills these four output lists. Each entry pairs a repository with a
			// tenant.
			List<EcmPair<String, String>> repoIdTenantForPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantForOldPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantNoPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantFailed = new LinkedList<EcmPair<String, String>>();
			
			// With a password given, the account and name filters are passed as null. The state
			// check below passes the reverse: no passwords, but the filters.
			MongoServiceCommandWrapper.checkMasterPasswordSync(password, oldPasswords, block,
																	repoIdTenantForPassword,
																	repoIdTenantForOldPassword,
																	repoIdTenantNoPassword,
																	repoIdTenantFailed,
																	null,
																	null,
																	ci);
			
			// Only three of the four lists are printed. The banner lines separate the groups in
			// the console output.
			ci.println("Tenant Repos encrypted with old password: " + repoIdTenantForOldPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos encrypted with no password: " + repoIdTenantNoPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos failed: " + repoIdTenantFailed);
			
			
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}
		
		
	}
	
	
	public void _ecmUpdateTenantRepoKeysSync(EcmCommandInterpreter ci){
		
		
		try {			
		
			
			String regExUniqueName = null;	
			
			String account = null;
			
			// Flags may come in any order. A repeated flag overwrites its earlier value, and a
			// flag given last without a value sets that value to null.
			String argument = ci.nextArgument();
			
			while (argument != null) {
				if (argument.equals("-a")) {
					account = ci.nextArgument();
				} else if (argument.equals("-u")) {
					regExUniqueName = ci.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmUpdateTenantRepoKeysSync - ").toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			List<EcmPair<String, String>> repoIdTenantForPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantForOldPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantNoPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantFailed = new LinkedList<EcmPair<String, String>>();
			
			// A null account or a null name pattern is passed through unchanged to the wrapper.
			MongoServiceCommandWrapper.updateTenantRepoKeysSync(account,
										regExUniqueName,
										repoIdTenantForPassword,
										repoIdTenantForOldPassword,
										repoIdTenantNoPassword,
										repoIdTenantFailed,
										ci);
			
			
			// The same list slot that the check commands label "old password" is labelled here as
			// repos changed to the last password.
			ci.println("Tenant Repos changed to last password: " + repoIdTenantForOldPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos with no stored password: " + repoIdTenantNoPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos failed: " + repoIdTenantFailed);
			
			ci.println("Done");
			
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}
		
		
	}
	 	
	
public void _ecmResetHash(EcmCommandInterpreter ci){
		
		
		try {			
			String repositoryId = null;	
			String tenant = null;
			
			String argument = ci.nextArgument();
			
			while (argument != null) {
				if (argument.equals("-r")) {
					repositoryId = ci.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = ci.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			
			// Here the audit entry is written before the null check below, so even an incomplete
			// call is audited.
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmResetHash - repositoryId: ").append(repositoryId)
						.append(" - tenant: ").append(tenant).toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			// Both -r and -t are required. This check runs only after the audit entry has been
			// written.
			if (repositoryId == null || tenant == null) {
				ci.println(ERROR);
				return;
			}
			
			MongoServiceCommandWrapper.resetHash(repositoryId, tenant);
			ci.println("Done: hash reset");
			
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}
	
		
	}
	
	
	
	
	public void _ecmCheckMasterPasswordStateSync(EcmCommandInterpreter ci){
		
		
		try {			
		
			
			boolean block = false;	
			
			String account = null;
			
			String regExUniqueName = null;
			
			// Flags may come in any order. The value after -b must be exactly "true" or "false";
			// block stays false if -b is absent.
			String argument = ci.nextArgument();
			
			while (argument != null) {
				if (argument.equals("-a")) {
					account = ci.nextArgument();
				} else if (argument.equals("-u")) {
					regExUniqueName = ci.nextArgument();
				} else if (argument.equals("-b")) {
					String blockString = ci.nextArgument();
					if (Boolean.TRUE.toString().equals(blockString)) {
						block = true;
					} else if (Boolean.FALSE.toString().equals(blockString)) {
						block = false;
					} else {
						throw new IllegalArgumentException("wrong argument: " + blockString);
					}
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmCheckMasterPasswordStateSync - ").toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			List<EcmPair<String, String>> repoIdTenantForPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantForOldPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantNoPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantFailed = new LinkedList<EcmPair<String, String>>();
			
			// Passwords are null here, so this call inspects the current state instead of checking
			// against supplied passwords.
			MongoServiceCommandWrapper.checkMasterPasswordSync(null, null, block,
																	repoIdTenantForPassword,
																	repoIdTenantForOldPassword,
																	repoIdTenantNoPassword,
																	repoIdTenantFailed,
																	account,
																	regExUniqueName,
																	ci);
			
			ci.println("Tenant Repos encrypted with old password: " + repoIdTenantForOldPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos encrypted with no password: " + repoIdTenantNoPassword);
			
			ci.println("\n\n\n");
			ci.println("****************************************************");
			ci.println("\n\n\n");
			
			ci.println("Tenant Repos failed: " + repoIdTenantFailed);
			
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}
		
		
	}
	
	
	public void _ecmResetMasterPasswordSync(EcmCommandInterpreter ci) {
		
		try {
			
			boolean block = false;
			// The positional order is fixed: block flag, check flag, new password, then any number
			// of old passwords.
			String blockString = ci.nextArgument();
			
			if (Boolean.TRUE.toString().equals(blockString)) {
				block = true;
			} else if (Boolean.FALSE.toString().equals(blockString)) {
				block = false;
			} else {
				throw new IllegalArgumentException("wrong argument: " + blockString);
			}
			
			boolean check = false;
			String checkString = ci.nextArgument();
			
			if (Boolean.TRUE.toString().equals(checkString)) {
				check = true;
			} else if (Boolean.FALSE.toString().equals(checkString)) {
				check = false;
			} else {
				throw new IllegalArgumentException("wrong argument: " + checkString);
			}
			
			
			String password = ci.nextArgument();
			
			List<String> oldPasswords = new ArrayList<String>();
			String oldPassword = ci.nextArgument();
			while (oldPassword != null) {
				if (oldPassword.trim().isEmpty()) {
					throw new IllegalArgumentException("Empty password provided");
				} else {
					oldPasswords.add(oldPassword);
				}
				oldPassword = ci.nextArgument();
			}
			
			if (password == null) {
				ci.println(ERROR);
				return;
			}
			
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmResetMasterPasswordSync - ").toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			List<EcmPair<String, String>> repoIdTenantForPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantForOldPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantNoPassword = new LinkedList<EcmPair<String, String>>();
			List<EcmPair<String, String>> repoIdTenantFailed = new LinkedList<EcmPair<String, String>>();
			
			boolean success = MongoServiceCommandWrapper.resetMasterPasswordSync(password, oldPasswords, check, block,
																					repoIdTenantForPassword,
																					repoIdTenantForOldPassword,
																					repoIdTenantNoPassword,
																					repoIdTenantFailed,	
																					ci);
			
			// A false result is still followed by the report when check is true, because the lists
			// may have been partly filled.
			if (success) {
				ci.println("Done: master passwords reset");
			} else {
				ci.println("ERROR : master passwords not reset");
			}
			
			// The three lists are printed only when check was requested; otherwise they are left
			// unused.
			if (check) {
				
				ci.println("Tenant Repos encrypted with old password: " + repoIdTenantForOldPassword);
				
				ci.println("\n\n\n");
				ci.println("****************************************************");
				ci.println("\n\n\n");
				
				ci.println("Tenant Repos encrypted with no password: " + repoIdTenantNoPassword);
				
				ci.println("\n\n\n");
				ci.println("****************************************************");
				ci.println("\n\n\n");
				
				ci.println("Tenant Repos failed: " + repoIdTenantFailed);
			}
			
			
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}
		
	}
	
	public void _ecmActivatePartition(EcmCommandInterpreter ci) {
		
		try {
			// The partition is the first token and is not validated here, unlike in
			// _ecmAutomatePartition.
			String partition = ci.nextArgument();
			String mode = null;
			boolean forced = false;
			boolean local = false;

			if (partition == null) {
				ci.println(ERROR);
				return;
			}
			
			String argument = ci.nextArgument();
			while (argument != null) {
				if (argument.equals("-f") || argument.equals("-forced")) {
					forced = true;
				} else if (argument.equals("-l") || argument.equals("-local")) {
					local = true;
				} else if (argument.equals("-m") || argument.equals("-mode")) {
					// The mode value must be one of readwrite, readonly or nowrite. A missing or
					// empty value after the flag is rejected.
					mode = ci.nextArgument();
					if (mode == null || mode.isEmpty()) {
						throw new IllegalArgumentException("-m/-mode parameter requires argument readwrite/readonly/nowrite");
					}
					if (!(mode.equals("readwrite") || mode.equals("readonly") || mode.equals("nowrite") )) {
						throw new IllegalArgumentException("-m/-mode parameter argument must be readwrite/readonly/nowrite");
					}
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			// If no mode was given, it defaults to readwrite.
			if (mode == null || mode.isEmpty()) {
				mode = "readwrite";
			}
			
			
			writeAuditLog(
					String.format("_ecmActivatePartition - partition: %s - forced: %s - mode: %s - local: %s",
							partition, forced, mode, local));
			
			
			MongoServiceCommandWrapper.activatePartition(partition, forced, mode, local, ci);
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	
public void _ecmRunPartitionSizeCheck(EcmCommandInterpreter ci) {
		
		try {
			writeAuditLog(
					String.format("_ecmRunPartitionSizeCheck"));
			
			List<String> messages = MongoServiceCommandWrapper.checkPartitionSizesAndAdjustPartitionModes();
			
			printMessages(ci, messages);
			
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	// expected form "<partition number | *> [-auto|-a <true | false>] [-threshold|-t <Long>]"
	public void _ecmAutomatePartition(final EcmCommandInterpreter ci) {
		
		try {
			String partition = null;
			Boolean auto = null;
			Long threshold = null;
			
			partition = ci.nextArgument();
			if (partition == null) {
				ci.println(ERROR);
				return;
			}
			
			// The partition must be exactly four digits or "*". For example, "0007" passes, while
			// "7" and "00007" are rejected.
			if (!"*".equals(partition) && !Pattern.matches("\\p{Digit}{4}", partition)) {
				ci.println("Malformed partition number: " + partition + " - must be four digits, or a * for all partitions. ");
				return;
			}
			
			String argument = ci.nextArgument();
			
			while (argument != null) {
				if (argument.equals("-auto") || argument.equals("-a")) {
					auto = nextBooleanArgument(argument, ci);
				} else if (argument.equals("-threshold") || argument.equals("-t")) {
					threshold = nextLongArgument(argument, ci);
				}  else {
					throw new IllegalArgumentException("Wrong argument: " + argument);
				}
				argument = ci.nextArgument();
			}
			
			// At least one of -auto or -threshold must be given. A null argument is passed on to
			// mean "leave unchanged" for that setting.
			if (auto == null && threshold == null) {
				throw new IllegalArgumentException("Missing arguments. Add parameter -auto or -threshold");
			}
			
			writeAuditLog("_ecmAutomatePartition - partition: " + partition + " automation: "
						+ auto + " threshold: " + threshold);
					
			List<String> messages = MongoServiceCommandWrapper.automatePartition(partition, auto,threshold);
			
			printMessages(ci, messages);
			
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	
	public void _ecmSetKey(EcmCommandInterpreter ci) {
		
		try {
			String repositoryId = null;
			String key = null;
			// addRemoveKey stays null when -ar is absent and is passed on as null.
			Boolean addRemoveKey = null;
			
			String argument = ci.nextArgument();
			// A first token that is no flag is the repository id (positional form); otherwise -r gives it.
			if (argument != null && !argument.startsWith("-")) {
				repositoryId = argument;
				argument = ci.nextArgument();
			}
			
			while (argument != null) {
				if (argument.equals("-r")) {
					repositoryId = ci.nextArgument();
				} else if (argument.equals("-k")) {
					key = ci.nextArgument();
				} else if (argument.equals("-ar")) {
					String addString = ci.nextArgument();
					if (Boolean.TRUE.toString().equals(addString)) {
						addRemoveKey = true;
					} else if (Boolean.FALSE.toString().equals(addString)) {
						addRemoveKey = false;
					} else {
						throw new IllegalArgumentException("wrong argument: " + addString);
					}
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			
			if (repositoryId == null || key == null) {
				ci.println(ERROR);
				return;
			}
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmSetKey - repositoryId: ").append(repositoryId)
						.append(" - addKey: ").append(addRemoveKey).toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			// The command takes exactly one key, so it is wrapped in a single-element list for
			// RepoKeyAndId.convert.
			ArrayList<String> keys = new ArrayList<String>();
			keys.add(key);
			MongoServiceCommandWrapper.setKeys(repositoryId, RepoKeyAndId.convert(keys), addRemoveKey);
			ci.println("Done: Key set");
			
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	public void _ecmRemoveTenants(EcmCommandInterpreter ci) {
		
		try {
			String repositoryId = ci.nextArgument();

			if (repositoryId == null) {
				ci.println(ERROR);
				return;
			}
			
			// A set is used so that repeated tenant names are removed only once. At least one
			// tenant is required.
			Set<String> tenants = new HashSet<String>();
			String tenant = null;
			
			while ((tenant = ci.nextArgument()) != null) {
				tenants.add(tenant);
			}
			
			if (tenants.size() == 0) {
				ci.println(ERROR);
				return;
			}
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmRemoveTenants - repositoryId: ").append(repositoryId)
						.append(" - tenants: ").append(tenants).toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			MongoServiceCommandWrapper.removeTenants(repositoryId, tenants);
			ci.println("Done: Tenants removed");
			
			return;
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	public void _ecmRestoreDeletedRepos(EcmCommandInterpreter ci) {
		
		try {
			Date deletedSince = null;
			String account = null;
			
			String argument = ci.nextArgument();
			
			while (argument != null) {
				
				if (argument.equals("-d")) {
					// The date format is day.month.year_hour:minute with a 24-hour clock, for
					// example "31.12.2020_23:59". SimpleDateFormat is lenient by default, so
					// out-of-range fields roll over instead of failing.
					String dateString = ci.nextArgument();
					if (dateString == null) {
						// A ParseException is thrown here so that a missing value gets the same
						// handling as an unparseable one.
						throw new ParseException("no date value provided", 0);
					}
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
					deletedSince = sdf.parse(dateString);
				} else if (argument.equals("-a")) {
					account = ci.nextArgument();
					
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			// Both -a and -d are mandatory. Unlike unknown flags, their absence is printed rather
			// than thrown.
			if (account == null || deletedSince == null) {
				ci.println("Invalid argument: Account or deletion date is null!");
				return;
			}
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmRestoreDeletedRepos - account: ").append(account)
						.append(" - deletedSince: ").append(deletedSince).toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			MongoServiceCommandWrapper.restoreDeletedRepos(account, deletedSince, ci);
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}
	
	public void _ecmDeleteReposOfClosedAccount(EcmCommandInterpreter ci) {
		
		try {
			String account = null;
			boolean remove = false;
			
			String argument = ci.nextArgument();
			
			while (argument != null) {
				
				// Without -remove, false is passed to the wrapper. The account given with -a is
				// required.
				if (argument.equals("-remove")) {
					remove = true;
				} else if (argument.equals("-a")) {
					account = ci.nextArgument();
					
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
				
				argument = ci.nextArgument();
			}
			
			if (account == null) {
				ci.println("Invalid argument: Account is null!");
				return;
			}
			
			String auditMessage = null;
			try {
				auditMessage = new StringBuilder("_ecmDeleteReposOfClosedAccount - account: ").append(account)
						.append(" - remove: ").append(remove).toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			
			MongoServiceCommandWrapper.removeClosedAccount(account, remove, ci);
			return;
			
		} catch (Exception e) {
			logException(e, ci);
			ci.println("An error occured: " + e.getMessage());
			return;
		}

		
	}




	public void _ecmMassRemoveTenants(EcmCommandInterpreter intr) {
		try {
			String account = null;
			String repositoryName = null;
			String repositoryUniqueName = null;
			String description = null;
			String tenant = null;
			Date lastTenantCreationTime = null;
			boolean remove = false;

			String argument = intr.nextArgument();
			while (argument != null) {
				if (argument.equals("-remove")) {
					remove = true;
				} else if (argument.equals("-a")) {
					account = intr.nextArgument();
				} else if (argument.equals("-n")) {
					repositoryName = intr.nextArgument();
				} else if (argument.equals("-u")) {
					repositoryUniqueName = intr.nextArgument();
				} else if (argument.equals("-d")) {
					description = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-c")) {
					// The -c value is read as "dd.MM.yyyy_HH:mm" in the server's default time
					// zone, for example "31.12.2020_23:59"; a missing value raises ParseException
					// and ends the command through the outer handler.
					String dateValue = intr.nextArgument();
					if (dateValue == null) {
						throw new ParseException("no date value provided", 0);
					}
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					lastTenantCreationTime = sdf.parse(dateValue);
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
				argument = intr.nextArgument();
			} // while

			// At least one restriction is required so that a bare -remove can never select every
			// tenant of every repository; -remove alone does not count as a restriction.
			if (account == null && repositoryName == null
					&& repositoryUniqueName == null && description == null
					&& tenant == null && lastTenantCreationTime == null) {
				intr.println("Invalid argument: All restrictions are null!");
				return;
			}

			String traceString = null;
			try {
				// The audit entry is written before anything is listed or removed, so a run that
				// fails later is still recorded; a failure while auditing is only traced and never
				// stops the command.
				traceString = "_ecmMassRemoveTenants"
						+ " - accountRegEx: " + account
						+ " - repUniqueNameRegEx: " + repositoryUniqueName
						+ " - repNameRegEx: " + repositoryName
						+ " - repDescrRegEx: " + description
						+ " - tenantRegEx: " + tenant
						+ " - deletionDate: " + lastTenantCreationTime
						+ " - remove: " + remove;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			// Account, unique name, name and description are passed through as patterns to narrow
			// the repositories; tenant and creation time are not passed here and are applied per
			// tenant in the loop below.
			List<RepositoryConfigEntry> repentries = MongoServiceCommandWrapper
					.listAll(account, repositoryUniqueName, repositoryName,
							description, null);

			int i = 0;
			for (RepositoryConfigEntry repentry : repentries) {
				List<TenantInfo> tenantInfos = repentry.getTenantInfos();
				for (TenantInfo tenantInfo : tenantInfos) {
					// The tenant pattern must match the whole tenant ID, since String.matches
					// anchors at both ends; "abc" does not match "xabc".
					if (tenant != null
							&& !tenantInfo.getTenantId().matches(tenant)) {
						continue;
					}
					// With a cut-off date, a tenant without a creation time is always skipped, and
					// one created exactly at the cut-off is skipped too, because only strictly
					// earlier times pass.
					if (lastTenantCreationTime != null
							&& (tenantInfo.getCreationTime() == null || !(new Date(
									tenantInfo.getCreationTime())
									.before(lastTenantCreationTime)))) {
						continue;
					}
					// The count covers every tenant that passed both filters, so without -remove
					// the same output is a dry run listing exactly what a run with -remove would
					// delete.
					i++;
					intr.println("Repository ID: " + repentry.getRepositoryId());
					intr.println("Repository Name: "
							+ repentry.getRepositoryName());
					intr.println("Repository Unique Name: "
							+ repentry.getRepositoryUniqueName());
					intr.println("Description: " + repentry.getDescription());
					intr.println("Tenant: " + tenantInfo.getTenantId());
					intr.println();
					// Tenants are removed one at a time while iterating; if a removal throws,
					// earlier removals stay done, the final count is not printed and the outer
					// handler reports the error.
					if (remove) {
						MongoServiceCommandWrapper.removeTenant(
								repentry.getRepositoryId(),
								tenantInfo.getTenantId());
					}
				}
			}

			if (remove) {
				intr.println(i + " tenants were removed from their repositories");
			} else {
				intr.println(i + " tenants selected for removing");
			}

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetWriteConcern(EcmCommandInterpreter intr) {
		try {
			String numOfWritesString = intr.nextArgument();
			if (numOfWritesString == null) {
				intr.println(ERROR);
				return;
			}
			// A non-numeric count throws NumberFormatException, which the outer handler reports;
			// nothing has been audited at that point.
			Integer numOfWrites = Integer.parseInt(numOfWritesString);

			String writeType = intr.nextArgument();
			if (writeType == null) {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmSetWriteConcern" + " - numOfWrites: "
						+ numOfWrites + " - writeType: " + writeType;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.setWriteConcern(numOfWrites, writeType);

			intr.println("Done: write concern changed");
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmEnableContentStore(EcmCommandInterpreter intr) {
		try {
			String enableStrings = intr.nextArgument();
			boolean enabled = false;
			if (enableStrings == null) {
				intr.println(ERROR);
				return;
			}
			// Only the exact lowercase strings "true" and "false" are accepted; any other spelling
			// such as "TRUE" or "yes" is rejected with ERROR.
			if (Boolean.TRUE.toString().equals(enableStrings)) {
				enabled = true;
			} else if (Boolean.FALSE.toString().equals(enableStrings)) {
				enabled = false;
			} else {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmEnableContentStore" + " - ";
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.enableContentStore(enabled);

			if (enabled)
				intr.println("Done: content store enabled");
			else
				intr.println("Done: content store disabled");
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetContentStoreIdentifier(EcmCommandInterpreter intr) {
		try {
			String identifier = intr.nextArgument();
			if (identifier == null) {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmSetContentStoreIdentifier" + " - " + identifier;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.setContentStoreIdentifier(identifier);
			intr.println("Done: content store identifier set");
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetNumberOfMixedDbs(EcmCommandInterpreter intr) {
		try {
			String numOfMixedDbsString = intr.nextArgument();
			int numOfMixedDbs = 0;
			if (numOfMixedDbsString == null) {
				intr.println(ERROR);
				return;
			}

			numOfMixedDbs = Integer.parseInt(numOfMixedDbsString);

			String traceString = null;
			try {
				traceString = "_ecmSetNumberOfMixedDbs"
						+ " - numOfMixedDbs: " + numOfMixedDbs;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.setNumberOfMixedDbs(numOfMixedDbs);

			intr.println("Done: number of mixed dbs set on " + numOfMixedDbs);
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmDisableAuditLog(EcmCommandInterpreter intr) {
		try {
			String disableString = intr.nextArgument();
			boolean disabled = false;
			// A missing argument is null, matches neither string and is reported as ERROR.
			if (Boolean.TRUE.toString().equals(disableString)) {
				disabled = true;
			} else if (Boolean.FALSE.toString().equals(disableString)) {
				disabled = false;
			} else {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmDisableAuditLog" + " - disabled: "
						+ disabled;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.disableAuditLog(disabled);

			if (disabled)
				intr.println("Done: audit log disabled");
			else
				intr.println("Done: audit log enabled");
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmDelayTenantRepo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) {
				intr.println(ERROR);
				return;
			}
			String tenant = intr.nextArgument();
			if (tenant == null) {
				intr.println(ERROR);
				return;
			}

			// A missing delay argument reaches Long.parseLong as null and throws
			// NumberFormatException, which the outer handler reports; a value of zero or less is
			// reported as not delayed.
			long delayTime = Long.parseLong(intr.nextArgument());

			String traceString = null;
			try {
				traceString = "_ecmDelayTenantRepo" + " - repositoryId: "
						+ repositoryId + " - tenant: " + tenant
						+ " - delayTime: " + delayTime;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper
					.delayTenantRepo(repositoryId, tenant, delayTime);

			if (delayTime > 0)
				intr.println("Done: (tenant) repository delayed");
			else
				intr.println("Done: (tenant) repository not delayed");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmRestrictParallelRequests(EcmCommandInterpreter intr) {
		try {
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) {
				intr.println(ERROR);
				return;
			}
			String tenant = intr.nextArgument();
			if (tenant == null) {
				intr.println(ERROR);
				return;
			}

			// A missing limit throws in Long.parseLong; a value of zero or less is reported as
			// removing the restriction.
			long maxNumOfParallelRequests = Long.parseLong(intr.nextArgument());

			String traceString = null;
			try {
				traceString = "_ecmRestrictParallelRequests"
						+ " - repositoryId: " + repositoryId + " - tenant: "
						+ tenant + " - maxNumOfParallelRequests: "
						+ maxNumOfParallelRequests;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.restrictParallelRequests(repositoryId,
					tenant, maxNumOfParallelRequests);

			if (maxNumOfParallelRequests > 0)
				intr.println("Done: (tenant) repository requests restricted");
			else
				intr.println("Done: (tenant) repository requests restriction removed");
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetGeneralString(EcmCommandInterpreter intr) {
		try {
			String generalString = intr.nextArgument();
			if (generalString == null) {
				intr.println(ERROR);
				return;
			}
			// The argument arrives encoded and is decoded before use, so the audit entry, the
			// permission check and the stored value all see the decoded string.
			generalString = Encoder.decode(generalString);

			String setString = intr.nextArgument();
			boolean set = true;
			if (Boolean.TRUE.toString().equals(setString)) {
				set = true;
			} else if (Boolean.FALSE.toString().equals(setString)) {
				set = false;
			} else {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmSetGeneralString" + " - generalString: "
						+ generalString + " - set: " + set;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			// The permission check runs after auditing, so a refused attempt is still recorded in
			// the audit log.
			if (!EcmConfigApi.isAllowedForDirectManipulation(generalString)) {
				intr.println("ERROR: The general string is not allowed for direct manipulation");
				return;
			}

			MongoServiceCommandWrapper.setGeneralString(generalString, set);

			if (set)
				intr.println("Done: string set: " + generalString);
			else
				intr.println("Done: string removed: " + generalString);
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetContentRemovalDelay(EcmCommandInterpreter intr) {
		try {
			String delayString = intr.nextArgument();
			if (delayString == null) {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmSetContentRemovalDelay"
						+ " - delayString: " + delayString;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			// argument is given in hours
			long delayInMillis = Long.parseLong(delayString) * 1000 * 60 * 60;

			MongoServiceCommandWrapper.setContentRemovalDelay(delayInMillis);

			intr.println("Done");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmShowContentRemovalDelay(EcmCommandInterpreter intr) {
		try {
			String traceString = null;
			try {
				traceString = "_ecmShowContentRemovalDelay" + " - ";
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			long delayInMillis = MongoServiceCommandWrapper
					.getContentRemovalDelay();
			// Integer division truncates to whole hours: 5,400,000 ms (1.5 h) is shown as 1 hour.
			// The divisor 3,600,000 fits in an int without overflow.
			long delayInHours = delayInMillis / (1000 * 60 * 60);
			intr.println("Delay time in hours: " + delayInHours);
			// Days are derived from the truncated hours, so 36 hours shows 1.5 days, but any part
			// of an hour is already lost.
			double delayInDays = delayInHours / 24.;
			intr.println("Delay time in days: " + delayInDays);

			intr.println("Done");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmGetMaxNumOfAccountRepos(EcmCommandInterpreter intr) {
		try {
			String account = intr.nextArgument();
			if (account == null) {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmGetMaxNumOfAccountRepos" + " - account: "
						+ account;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			Long maxNum = MongoServiceCommandWrapper.getMaxNumOfAccountRepos(
					account);
			// A null result means no account-specific limit is stored, so the default applies.
			if (maxNum == null) {
				intr.println("Done: No account specific settings - default is used");
			} else {
				intr.println("Done: Max Num of Repositories: " + maxNum);
			}
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetMaxNumOfAccountRepos(EcmCommandInterpreter intr) {
		try {
			String account = intr.nextArgument();
			if (account == null) {
				intr.println(ERROR);
				return;
			}
			// A missing or non-numeric limit throws NumberFormatException before anything is
			// audited or changed.
			long maxNum = Long.parseLong(intr.nextArgument());

			String traceString = null;
			try {
				traceString = "_ecmSetMaxNumOfAccountRepos" + " - account: "
						+ account + " - maxNum: " + maxNum;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.setMaxNumOfAccountRepos(account, maxNum);

			intr.println("Done: Max Num of Repositories set");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmRemoveMaxNumOfAccountRepos(EcmCommandInterpreter intr) {
		try {
			String account = intr.nextArgument();
			if (account == null) {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmRemoveMaxNumOfAccountRepos" + " - account: "
						+ account;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper.removeMaxNumOfAccountRepos(account);

			intr.println("Done: removed");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmShowAllMaxNumOfAccountRepos(EcmCommandInterpreter intr) {
		try {
			String traceString = null;
			try {
				traceString = "_ecmShowAllMaxNumOfAccountRepos" + " - ";
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			MongoServiceCommandWrapper
					.showAllMaxNumOfAccountRepos(new EcmCommandPrinter(intr));

			intr.println("Done");

		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmBlockTenantRepo(EcmCommandInterpreter intr) {
		try {
			String account = intr.nextArgument();
			if (account == null) {
				intr.println(ERROR);
				return;
			}
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) {
				intr.println(ERROR);
				return;
			}
			String tenant = intr.nextArgument();
			if (tenant == null) {
				intr.println(ERROR);
				return;
			}
			String user = intr.nextArgument();
			if (user == null) {
				intr.println(ERROR);
				return;
			}

			// The fifth argument must be exactly "true" to block or "false" to unblock; anything
			// else, including a missing argument, is rejected.
			String enableString = intr.nextArgument();
			boolean block = false;
			if (Boolean.TRUE.toString().equals(enableString)) {
				block = true;
			} else if (Boolean.FALSE.toString().equals(enableString)) {
				block = false;
			} else {
				intr.println(ERROR);
				return;
			}

			String traceString = null;
			try {
				traceString = "_ecmBlockTenantRepo" + " - account: " + account
						+ " - repositoryId: " + repositoryId + " - tenant: "
						+ tenant + " - user: " + user + " - block: " + block;
				MongoServiceCommandWrapper.auditLogOsgi(traceString);
			} catch (Exception e) {
				Tracer.logError(logger, traceString, e, null, null);
			}

			// The wrapper fills this object in; when unblocking, isBlockedRemoved tells whether a
			// block actually existed, which selects the message below.
			AdoptionInfo adoptionInfo = new AdoptionInfo();
			MongoServiceCommandWrapper.blockTenantRepo(account, repositoryId, tenant, user, adoptionInfo, block);
			if (block) {
				intr.println("Done: (tenant) repository blocked");
			} else {
				if (adoptionInfo.isBlockedRemoved())
					intr.println("Done: (tenant) repository unblocked");
				else
					intr.println("Done: (tenant) repository was not blocked");
			}
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}




    /**
     * Blocks CMIS writes for one account, repository and tenant. All three options are required
     * and each takes the next token as its value, for example "-a acc1 -r repo1 -t ten1".
     */
    public void _ecmCmisWriteBlock(EcmCommandInterpreter intr)
    {
        try
        {
            String account = null;
            String repositoryId = null;
            String tenant = null;
            String arg = intr.nextArgument();
            // Options may come in any order and may repeat. The last value given for an option
            // wins. An option given as the final token reads a null value, which the null check
            // below then rejects.
            while (arg != null)
            {
                if (arg.equals("-a"))
                    account = intr.nextArgument();
                else if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenant = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }
            
            String auditLog = null;
            // Auditing runs in its own try block so that a failing audit call is only traced and
            // never stops the command. The same pattern repeats in every handler of this class.
            try
            {
                auditLog = "_ecmCmisWriteBlock - account: " + account + " - " + "repositoryId: " + repositoryId + " - " + "tenant: " + tenant;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            // The audit entry is written before this check, so a call with a missing account,
            // repository or tenant is still audited, with "null" in the text, and only then
            // rejected. The exception is caught below and reported to the console like any other
            // failure.
            if ((account == null) || (repositoryId == null) || (tenant == null))
                throw new CmisInvalidArgumentException("parameter is null");

            // Each handler that touches the write-block store fetches its own admin context, right
            // before the call that uses it.
            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.insertCmisWriteBlock(account, repositoryId, tenant, ctx);

            intr.println("Done");
        }
        catch (Exception e)
        {
            // Every failure is both logged and echoed to the console with its message.
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lists all CMIS write blocks, one entry per line with a blank line after each. A null result
     * prints only "Done".
     */
    public void _ecmShowCmisWriteBlocks(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowCmisWriteBlocks - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<InternalConfigEntry> res = com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.getCmisWriteBlocks(ctx);
            // A null result is treated like an empty one, and the command still ends with "Done".
            if (res != null)
            {
                Iterator<InternalConfigEntry> iter = res.iterator();
                while (iter.hasNext())
                {
                    InternalConfigEntry writeBlock = iter.next();
                    intr.println(writeBlock.toString() + "\n");
                }
            }
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lifts a CMIS write block. Only the account is taken here, so the removal is keyed by account
     * alone, unlike the three-part key used to insert a block.
     */
    public void _ecmCmisWriteUnblock(EcmCommandInterpreter intr)
    {
        try
        {
            String account = null;
            String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-a"))
                    account = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmCmisWriteUnblock - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            if (account == null)
                throw new CmisInvalidArgumentException("parameter is null");

            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.removeCmisWriteBlock(account, ctx);

            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the general strings under a heading. A null set and an empty set give the same "No
     * general strings" message.
     */
    public void _ecmShowGeneralStrings(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowGeneralStrings - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            Set<String> generalStrings = MongoServiceCommandWrapper.getGeneralStrings();
            if ((generalStrings == null) || (generalStrings.size() == 0))
            {
                intr.println("No general strings");
            }
            else
            {
                intr.println("General Strings");
                Iterator<String> iter = generalStrings.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }

        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the blocked tenant repositories. A null list and an empty list are reported the same
     * way.
     */
    public void _ecmShowBlockedTenantRepos(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowBlockedTenantRepos - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> blockedTenantRepos = MongoServiceCommandWrapper.getBlockedTenantRepos();
            if ((blockedTenantRepos == null) || (blockedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories blocked");
            }
            else
            {
                intr.println("Blocked tenant repositories");
                Iterator<String> iter = blockedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the delayed tenant repositories. A null list and an empty list are reported the same
     * way.
     */
    public void _ecmShowDelayedTenantRepos(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowDelayedTenantRepos - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> delayedTenantRepos = MongoServiceCommandWrapper.getDelayedTenantRepos();
            if ((delayedTenantRepos == null) || (delayedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories delayed");
            }
            else
            {
                intr.println("Delayed tenant repositories");
                Iterator<String> iter = delayedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the request-restricted tenant repositories. A null list and an empty list are
     * reported the same way.
     */
    public void _ecmShowRequestRestricted(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowRequestRestricted - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> requestRestrictedTenantRepos = MongoServiceCommandWrapper.getRequestRestrictedTenantRepos();
            if ((requestRestrictedTenantRepos == null) || (requestRestrictedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories restricted");
            }
            else
            {
                intr.println("Restricted tenant repositories");
                Iterator<String> iter = requestRestrictedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Sets the tenant separation border from one numeric argument.
     */
    public void _ecmSetTenantSeparationBorder(EcmCommandInterpreter intr)
    {
        try
        {
            String maxNumberArg = intr.nextArgument();
            // A missing or non-numeric argument makes Long.valueOf throw NumberFormatException.
            // That exception reaches the outer catch, so the user sees the parse error text.
            Long maxNumber = Long.valueOf(maxNumberArg);
            if (maxNumber == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmSetTenantSeparationBorder - maxNumber: " + maxNumber;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.setTenantSeparationBorder(maxNumber);
            
            intr.println("Done: tenant separation border set to " + maxNumber);
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Adds a mapping so that the pair of account and application resolves to another account. The
     * three positional arguments are read in that order, and the first missing one ends the
     * command with ERROR.
     */
    public void _ecmAddAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountToMap = intr.nextArgument();
            if (accountToMap == null)
            {
                intr.println(ERROR);
                return;
            }

            String application = intr.nextArgument();
            if (application == null)
            {
                intr.println(ERROR);
                return;
            }

            String accountToBeMappedOn = intr.nextArgument();
            if (accountToBeMappedOn == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmAddAccountMapping - accountToMap: " + accountToMap + " - " + "application: " + application + " - " + "accountToBeMappedOn: " + accountToBeMappedOn;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.addAccountMapping(accountToMap, application, accountToBeMappedOn);

            intr.println("Done: mapping added");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Disables the quota for the single account named by the first argument.
     */
    public void _ecmAddDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String account = intr.nextArgument();
            if (account == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmAddDisableQuota - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.addDisableQuota(account);

            intr.println("Done: quota disabled for account");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints every account-to-application mapping as one line per inner entry. Iteration follows
     * HashMap order, so the output order is not stable.
     */
    public void _ecmListAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmListAccountMapping - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            HashMap<String, HashMap<String,String>> map = MongoServiceCommandWrapper.getAccountMapping();
            intr.println("Account Mapping");
            if (map != null)
            {
                Iterator<String> iter = map.keySet().iterator();
                while (iter.hasNext())
                {
                    String account = iter.next();
                    HashMap<String, String> innerMap = map.get(account);
                    // An account whose inner map is null is skipped silently and prints no line.
                    if (innerMap != null)
                    {
                        Iterator<String> inIter = innerMap.keySet().iterator();
                        while (inIter.hasNext())
                        {
                            String application = inIter.next();
                            String targetAccount = innerMap.get(application);
                            intr.println("  Account '" + account + "' and application '" + application + "' mapped to account '" + targetAccount + "'");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lists the accounts that have quota disabled. The heading is printed even when the list is
     * null or empty.
     */
    public void _ecmListDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmListDisableQuota - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            List<String> list = MongoServiceCommandWrapper.getDisableQuota();
            intr.println("Accounts with disabled quota");
            if (list != null)
            {
                Iterator<String> iter = list.iterator();
                while (iter.hasNext())
                {
                    String account = iter.next();
                    intr.println("  " + account);
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Removes the mapping for one pair of account and application. These are the first two
     * positional arguments of the add command.
     */
    public void _ecmRemoveAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountToMap = intr.nextArgument();
            if (accountToMap == null)
            {
                intr.println(ERROR);
                return;
            }

            String application = intr.nextArgument();
            if (application == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmRemoveAccountMapping - accountToMap: " + accountToMap + " - " + "application: " + application;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.removeAccountMapping(accountToMap, application);

            intr.println("Done: mapping removed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Re-enables the quota for the account named by the first argument.
     */
    public void _ecmRemoveDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String account = intr.nextArgument();
            if (account == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmRemoveDisableQuota - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.removeDisableQuota(account);

            intr.println("Done: account removed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Runs a depth analysis below one object and reports the maximum depth and the folder and
     * document counts. The options -r, -t and -o are all required.
     */
    public void _ecmAnalyzeDepth(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
   
           // Parsing uses the same option loop as the other commands. Here a missing value prints
           // ERROR and returns instead of throwing.
           String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenantId = intr.nextArgument();
                else if (arg.equals("-o"))
                    objectId = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            if ((repositoryId == null) || (tenantId == null) || (objectId == null))
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmAnalyzeDepth - repositoryId: " + repositoryId + " - " + "tenantId: " + tenantId + " - " + "objectId: " + objectId;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            // Progress goes to the console through the printer while the call runs. The totals are
            // read from the returned operator afterwards.
            CommandWrapperTreeOperator treeOperator = MongoServiceCommandWrapper.ecmAnalyzeDepth(repositoryId, tenantId, objectId, new EcmCommandPrinter(intr));

            intr.println("Done: Analysis finished - maxDepth: " + treeOperator.getMaxDepth() + " - numOfFolders: " + treeOperator.getFoundFolders() + " - numOfDocs: " + treeOperator.getFoundDocs());
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Analyzes the tree under a path. -c is optional and defaults to false.
     */
    public void _ecmAnalyze(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String path = null;
            boolean readContent = false;
   
            String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenantId = intr.nextArgument();
                else if (arg.equals("-p"))
                    path = intr.nextArgument();
                else if (arg.equals("-c")) {
                    String readContentString = intr.nextArgument();
                    // -c accepts exactly "true" or "false", compared case-sensitively. Any other
                    // value, or a missing one, aborts with an error that names "-c" rather than
                    // the bad value.
                    if(Boolean.TRUE.toString().equals(readContentString)) {
                        readContent = true;
                    } else if (Boolean.FALSE.toString().equals(readContentString)) {
                        readContent = false;
                    } else {
                        throw new IllegalArgumentException("wrong argument: " + arg);
                    }
                }
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            if ((repositoryId == null) || (tenantId == null) || (path == null))
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmAnalyze - repositoryId: " + repositoryId + " - " + "tenantId: " + tenantId + " - " + "path: " + path + " - " + "readContent: " + readContent;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            // The returned count is the number of nodes visited, and it is shown to the user.
            long countNodes = MongoServiceCommandWrapper.ecmAnalyze(repositoryId, tenantId, path, readContent, new EcmCommandPrinter(intr));

            intr.println("Done: Analysis finished successfully for "+countNodes+" nodes");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Stops a running analysis. This handler has no outer try block, so an exception thrown by the
     * stop call propagates to the caller instead of being printed.
     */
    public void _ecmAnalyzeStop(EcmCommandInterpreter intr)
    {
        String auditLog = null;
        try
        {
            auditLog = "_ecmAnalyzeStop - ";
            MongoServiceCommandWrapper.auditLogOsgi(auditLog);
        }
        catch (Exception e1)
        {
            Tracer.logError(logger, auditLog, e1, null, null);
        }

        MongoServiceCommandWrapper.ecmAnalyzeStop();
        intr.println("Done");
    }

    /**
     * Stores virus settings for a repository and tenant. Four positional arguments are required:
     * repository, tenant, enabled and failure. Both flags must be exactly "true" or "false".
     */
    public void _ecmSetVirusProfile(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = intr.nextArgument();
            if (repositoryId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String tenant = intr.nextArgument();
            if (tenant == null)
            {
                intr.println(ERROR);
                return;
            }

            String valueString = intr.nextArgument();
            Boolean value = null;
            if (valueString == null)
            {
                intr.println(ERROR);
                return;
            } else {
                // Only the literal lowercase strings match. "TRUE" or "yes" ends the command with
                // ERROR.
                if(Boolean.TRUE.toString().equals(valueString)){
                    value = true;
                } else if (Boolean.FALSE.toString().equals(valueString)) {
                    value = false;
                } else {
                    intr.println(ERROR);
                    return;
                }
            }

            String failureString = intr.nextArgument();
            boolean failure = false;
            if (failureString == null)
            {
                intr.println(ERROR);
                return;
            } else {
                if(Boolean.TRUE.toString().equals(failureString)){
                    failure = true;
                } else if (Boolean.FALSE.toString().equals(failureString)) {
                    failure = false;
                } else {
                    intr.println(ERROR);
                    return;
                }
            }

            String auditLog = null;
            try
            {
                // The audit text records the enabled flag but not the failure flag.
                auditLog = "_ecmSetVirusProfile - repositoryId: " + repositoryId + " - " + "tenant: " + tenant + " - " + "enabled: " + value;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            // The fourth argument is always passed as null by this command.
            MongoServiceCommandWrapper.setVirusProfile(repositoryId, tenant, value, null, failure);

            intr.println("Done: virus settings stored");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Moves a repository from one tenant to another. The arguments are repository, old tenant and
     * new tenant, in that order.
     */
    public void _ecmChangeTenant(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = intr.nextArgument();
            if (repositoryId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String oldTenant = intr.nextArgument();
            if (oldTenant == null)
            {
                intr.println(ERROR);
                return;
            }

            String newTenant = intr.nextArgument();
            if (newTenant == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmChangeTenant - repositoryId: " + repositoryId + " - " + "oldTenant: " + oldTenant + " - " + "newTenant: " + newTenant;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.changeTenant(repositoryId, oldTenant, newTenant);

            intr.println("Done: tenant changed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }



	
	
	
	
	/**
	 * Deletes the archive link certificate of one tenant in a repository. Arguments in order:
	 * repositoryId, tenantId. Nothing is printed on success, only on failure.
	 */
	public void _ecmDeleteArchiveLinkCert(EcmCommandInterpreter intr) 
	{
		try 
		{
			
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			String tenantId = intr.nextArgument();
			if (tenantId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String auditInformational = null;
			// The audit entry is written before the change is made. A failure while auditing is
			// only logged, so the change still runs even when no audit entry exists.
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmDeleteArchiveLinkCert");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenantId: ");
				auditInformationalSB.append(tenantId);
				auditInformational = auditInformationalSB.toString();
				
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			MongoServiceCommandWrapper.ecmDeleteArchiveLinkCert(repositoryId, tenantId);
	
		}
		catch(Exception e)
		{
			// Any failure, including one from the wrapper, is logged and echoed to the console
			// instead of being propagated to the interpreter.
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Stores an archive link certificate for a tenant in a repository. Arguments in order:
	 * repositoryId, tenantId, certificate. The certificate is passed as a single argument token
	 * and its full text goes into the audit entry.
	 */
	public void _ecmPutArchiveLinkCert(EcmCommandInterpreter intr) 
	{
		try 
		{
			
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			String tenantId = intr.nextArgument();
			if (tenantId == null) 
			{
				intr.println(ERROR);
				return;
			}
			String certificate = intr.nextArgument();
			if (certificate == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmPutArchiveLinkCert");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenantId: ");
				auditInformationalSB.append(tenantId);
				auditInformationalSB.append(" - certificate: ");
				auditInformationalSB.append(certificate);
				auditInformational = auditInformationalSB.toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			MongoServiceCommandWrapper.ecmPutArchiveLinkCert(repositoryId, tenantId, certificate);
	
		}
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}


	/**
	 * Prints the object info returned by the wrapper for one object. Arguments in order:
	 * repositoryId, tenant, objectId.
	 */
	public void _ecmGetObjectInfo(EcmCommandInterpreter intr) 
	{
		try
		{
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String tenant = intr.nextArgument();
			if (tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String objectId = intr.nextArgument();
			if (objectId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmGetObjectInfo");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - objectId: ");
				auditInformationalSB.append(objectId);
				auditInformational = auditInformationalSB.toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			String result = MongoServiceCommandWrapper.getObjectInfo(repositoryId, tenant, objectId);
			intr.println(result);
		} 
		
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}
	
	
	/**
	 * Downloads the content of one object to a local directory. Arguments in order: repositoryId,
	 * tenant, objectId, path, filename. All five are required.
	 */
	public void _ecmDownloadContent(EcmCommandInterpreter intr) 
	{
		try
		{
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String tenant = intr.nextArgument();
			if (tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String objectId = intr.nextArgument();
			if (objectId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String path = intr.nextArgument();
			if (path == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String filename = intr.nextArgument();
			if (filename == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmDownloadContent");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - objectId: ");
				auditInformationalSB.append(objectId);
				auditInformationalSB.append(" - path: ");
				auditInformationalSB.append(path);
				auditInformationalSB.append(" - filename: ");
				auditInformationalSB.append(filename);
				auditInformational = auditInformationalSB.toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}

			// The path is converted only after auditing, so an invalid path is still recorded in
			// the audit log before the command fails.
			Path pathObj = Path.getPath(path);
			
			boolean success = MongoServiceCommandWrapper.downloadContent(repositoryId, tenant, objectId, pathObj, filename);
			// A false result means the wrapper reported the failure itself; details are only in
			// the log files, not on the console.
			if(success)
				intr.println("Done : content downloaded");
			
			else intr.println("Done : download failed (see log files for more info)");
		} 

		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Changes the type of a single object. Arguments in order: repositoryId, tenant, objectId.
	 */
	public void _ecmChangeTypeForObject(EcmCommandInterpreter intr) 
	{
		try 
		{	
			String repositoryId = intr.nextArgument();
			if(repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
				
			String tenant = intr.nextArgument();
			if(tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
	
			String objectId = intr.nextArgument();
			if(objectId== null) 
			{
				intr.println(ERROR);
				return;
			}
				
			String auditInformational = null;
			try
			{	
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmChangeTypeForObject");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - objectId: ");
				auditInformationalSB.append(objectId);
				
				auditInformational = auditInformationalSB.toString();
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			MongoServiceCommandWrapper.changeTypeForObject(repositoryId, tenant, objectId);
			intr.println("Done");
		} 
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}

	/**
	 * Starts a type conversion for a whole tenant and repository in the background and prints the
	 * id of that background process. Flags may come in any order: -r repositoryId and -t tenant
	 * are required, -w an encoded where statement, and -l a limit that defaults to 1000.
	 */
	public void _ecmChangeTypeForTenantRepo(EcmCommandInterpreter intr) 
	{
		try 
		{
			// parse args
			String repositoryId = null;
			
			String tenant = null;
			
			String statement = null;
			
			long limit = 1000L;
			
			
			
			// Every flag except an unknown one consumes the following token as its value. A
			// repeated flag overwrites the earlier value, and an unknown flag aborts the command
			// before anything is audited.
			String argument = intr.nextArgument();
			while(argument != null)
			{
				
					if(argument.equals("-r")) 
					{
						repositoryId = intr.nextArgument();
					}
					
					
					else if(argument.equals("-t")) 
					{
						tenant = intr.nextArgument();
					}
					
					
					else if(argument.equals("-w")) 
					{
						String whereStatement = intr.nextArgument();
						// The where statement arrives encoded, presumably so it can pass through
						// the console as one token, and is decoded before use. Without -w the
						// statement stays null.
						statement = Encoder.decode(whereStatement);
					}
					
					else if(argument.equals("-l")) 
					{
						String value = intr.nextArgument();
						limit = Long.parseLong(value);	
					}
					
					else 
					{
						throw new IllegalArgumentException("wrong argument: " + argument);
					}
					
					
					
				argument = intr.nextArgument();
	
			}
	
			
			// Required flags are checked only after all arguments have been parsed, because the
			// flags may appear in any order.
			if(repositoryId == null  || tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			// call the command
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmChangeTypeForTenantRepo");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - statement: ");
				auditInformationalSB.append(statement);
				auditInformationalSB.append(" - limit: ");
				auditInformationalSB.append(limit);
				
				auditInformational = auditInformationalSB.toString();
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			String filterId = MongoServiceCommandWrapper.changeTypeForTenantRepo(repositoryId, tenant, statement, limit);
			intr.println("Done: Data convertion started as background process with id " + filterId);
	
		} 
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Prints the object info found under a path. Arguments in order: repositoryId, tenant, path.
	 */
	public void _ecmGetObjectInfoByPath(EcmCommandInterpreter intr) 
	{
		try 
		{
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String tenant = intr.nextArgument();
			if (tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String path = intr.nextArgument();
			if (path == null) 
			{
				intr.println(ERROR);
				return;
			}
						
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmGetObjectInfoByPath");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - path: ");
				auditInformationalSB.append(path);
				auditInformational = auditInformationalSB.toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			String result = MongoServiceCommandWrapper.getObjectInfoByPath(repositoryId, tenant, path);
			intr.println(result);
		} 
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}

	/**
	 * Grants a user full permission on a path. Arguments in order: repositoryId, tenant, user,
	 * path.
	 */
	public void _ecmAddFullPermission(EcmCommandInterpreter intr) 
	{
		try 
		{
			
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			String tenant = intr.nextArgument();
			if (tenant == null) 
			{
				intr.println(ERROR);
				return;
			}
			String user = intr.nextArgument();
			if (user == null) 
			{
				intr.println(ERROR);
				return;
			}
			String path = intr.nextArgument();
			if (path == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmAddFullPermission");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - user: ");
				auditInformationalSB.append(user);
				auditInformationalSB.append(" - path: ");
				auditInformationalSB.append(path);
				auditInformational = auditInformationalSB.toString();
				
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			MongoServiceCommandWrapper.addFullPermission(repositoryId, tenant, user, path);
			intr.println("Done: permission set");
		} 
		
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}

	
	
	/**
	 * Lists databases and collection sets that are not referenced, filtered by the optional flags
	 * -r, -t, -d, -u and -n. They are dropped only when -cleanup is given; without it the command
	 * is a dry run. With no flags at all, every filter is null.
	 */
	public void _ecmCleanupDbs(EcmCommandInterpreter intr) 
	{
		try 
		{
			
			// parse args
			boolean cleanup = false;
			String tenant = null;
			String creatingUser = null;
			Date markedForDeletetionDate = null;
			String repositoryId = null;
			String dbName = null;


			String argument = intr.nextArgument();
			while(argument != null)
			{
				
					if(argument.equals("-cleanup")) 
					{
						cleanup = true;
					}
					else if(argument.equals("-r")) 
					{
						repositoryId = intr.nextArgument();
					}
					
					
					else if(argument.equals("-t")) 
					{
						tenant = intr.nextArgument();
					}
					
					
					else if(argument.equals("-d")) 
					{
						String dateString = intr.nextArgument();
						if(dateString == null) 
						{
							throw new ParseException("no date value provided", 0);
						}
						
						// The -d value must look like 01.02.2020_13:45, with an underscore so that
						// the date stays one argument token. Parsing is lenient by default, so an
						// out-of-range day such as 32.01 rolls over to the next month instead of
						// failing.
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
						
						markedForDeletetionDate = sdf.parse(dateString);
					}
					else if(argument.equals("-u"))
					{
						creatingUser = intr.nextArgument();
					}
					else if(argument.equals("-n"))
					{
						dbName = intr.nextArgument();
					}
					else 
					{
						throw new IllegalArgumentException("wrong argument: " + argument);
					}
					
					
					
				argument = intr.nextArgument();
	
			}
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmCleanupDbs");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - cleanup: ");
				auditInformationalSB.append(cleanup);
				auditInformationalSB.append(" - tenant: ");
				auditInformationalSB.append(tenant);
				auditInformationalSB.append(" - markedForDeletetionDate: ");
				auditInformationalSB.append(markedForDeletetionDate);
				auditInformationalSB.append(" - creatingUser: ");
				auditInformationalSB.append(creatingUser);
				auditInformationalSB.append(" - dbName: ");
				auditInformationalSB.append(dbName);
				
				auditInformational = auditInformationalSB.toString();
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			List<DbStatistic> dbStatisticsFinal;
			// The statistics are always collected first. With -cleanup they are replaced by the
			// list the removal returns, so the output shows what was dropped, not what was only
			// selected.
			dbStatisticsFinal = MongoServiceCommandWrapper.getStatisticsWithoutStorageData(repositoryId, markedForDeletetionDate, tenant, creatingUser, "notReferenced", dbName);
			
			if(cleanup)
			{
				
				
				dbStatisticsFinal = MongoServiceCommandWrapper.removeNotReferencedDbsOrColls(dbStatisticsFinal);
			}
			

			// The output format differs from the -d input format by using a space instead of an
			// underscore.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			
			for(DbStatistic dbStatistic : dbStatisticsFinal)
			{
				intr.println("RepositoryId:" + dbStatistic.getRepositoryId());
				intr.println("RepositoryUniqueName:" + dbStatistic.getRepositoryUniqueName());
				intr.println("RepositoryName:" + dbStatistic.getRepositoryName());
				intr.println("RepositoryDescription:" + dbStatistic.getRepositoryDescription());
				intr.println("Tenant: " + dbStatistic.getTenant());
				intr.println("Size: " + dbStatistic.getAmount());
				intr.println("CreatingUser: " + dbStatistic.getCreatingUser());
				
				// Creation and deletion times are optional per entry and are left out when null.
				if(dbStatistic.getCreationTime()!=null)
				{
					intr.println("CreationTime: " + sdf.format(dbStatistic.getCreationTime())); 
				}
				
				if(dbStatistic.getMarkedForDeletion()!=null)
				{
					intr.println("MarkedForDeletion: " + sdf.format(dbStatistic.getMarkedForDeletion()));
				}
				intr.println("DBName: " + " " + dbStatistic.getDbName());
				intr.println("CollectionUuid: " + " " + dbStatistic.getUuidForCollections());
				intr.println("DBStatus: " + dbStatistic.getDbStatus());
				
				intr.println();
			}
			
		    intr.println("===================");
			intr.println("Selected DBs and Collection Sets: " + dbStatisticsFinal.size());
			
			if(cleanup)
			{
				intr.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				intr.println("The data bases and collection sets were dropped!!!");
				intr.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			} 
		} 
		
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}
	
	public void _ecmCleanContentStoreRecycleBin(EcmCommandInterpreter intr) 
	{
		try
		{
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmCleanContentStoreRecycleBin - ");
				
				auditInformational = auditInformationalSB.toString();
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}
			
			MongoServiceCommandWrapper.cleanContentStoreRecycleBin();
			intr.println("Done");
		} 
		
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}

	/**
	 * Changes settings of one repository. repositoryId is positional and comes first; all other
	 * settings are optional flags given in any order. A setting left null is passed on as null.
	 */
	public void _ecmSetForRepository(EcmCommandInterpreter intr) 
	{
		try 
		{
			// parse args
			String repositoryId = intr.nextArgument();
			if (repositoryId == null) 
			{
				intr.println(ERROR);
				return;
			}
			
			String account = null;
			
			String repositoryUniqueName = null;
			
			Boolean enableVirusScanner = null;
			
			Boolean virusScannerAllowFailure = null;
			
			Boolean enableChangeLog = null;
			
			// one day in milliseconds
			long changeLogTimeout = Const.DAY;
			
			Boolean removeOutdateRetentions = null;
			
			Integer versioningStrategy = null;
			
			Integer maxNumOfVersions = null;

			ChangeRepoSettings changeRepoSettings = new ChangeRepoSettings();
			String argument = intr.nextArgument();
			while(argument != null)
			{
				
					if(argument.equals("-ac")) 
					{
						account = intr.nextArgument();
					}
					
					
					else if(argument.equals("-u")) 
					{
						repositoryUniqueName = intr.nextArgument();
					}
					
					
					else if(argument.equals("-v")) 
					{
						// -v and -vae accept exactly "true" or "false". Any other value, or a
						// missing value, prints ERROR and stops without changing anything.
						String enableString = intr.nextArgument();
						if(enableString == null) 
						{
							intr.println(ERROR);
							return;
						}
						
						if (Boolean.TRUE.toString().equals(enableString)) 
						{
							enableVirusScanner = true;
						}
						else if(Boolean.FALSE.toString().equals(enableString)) 
						{
							enableVirusScanner = false;
						}
						else 
						{
							intr.println(ERROR);
							return;
						}
					}
					else if(argument.equals("-vae"))
					{
						String allowString = intr.nextArgument();
						if(allowString == null) 
						{
							intr.println(ERROR);
							return;
						}
						
						if (Boolean.TRUE.toString().equals(allowString)) 
						{
							virusScannerAllowFailure = true;
						}
						else if(Boolean.FALSE.toString().equals(allowString)) 
						{
							virusScannerAllowFailure = false;
						}
						else 
						{
							intr.println(ERROR);
							return;
						}
						
					}
					
					else if(argument.equals("-cl"))
					{
						String enableString = intr.nextArgument();
						// Unlike -v, -cl and -ar use Boolean.parseBoolean, so any value other than
						// "true" ignoring case, including a missing one, becomes false rather than
						// an error.
						enableChangeLog = Boolean.parseBoolean(enableString);
					}
					
					else if(argument.equals("-clt"))
					{
						// value is given in hours, stored in milliseconds
						String value = intr.nextArgument();
						changeLogTimeout = Long.parseLong(value);
						// The -clt value is read in hours and kept in milliseconds, for example 24
						// hours gives 24 * 3600000 = 86400000, which is the one-day default. The
						// product is computed in long, so large hour counts do not overflow int
						// arithmetic. A missing value makes Long.parseLong throw, which ends the
						// whole command through the outer catch.
						changeLogTimeout = changeLogTimeout * 1000 * 60 * 60;
					}
					
					else if(argument.equals("-ar"))
					{
						String enableString = intr.nextArgument();
						removeOutdateRetentions = Boolean.parseBoolean(enableString);
					}
					else if(argument.equals("-hp"))
					{
						String hashProfileCommaSeparated = intr.nextArgument();	
						// Hash profiles and old version indexes are given as one comma-separated
						// token and are stored directly in changeRepoSettings, not in local
						// variables.
						List<String> hashProfiles = EcmUtils.commaSeparatedStringToListWithNoneHandling(hashProfileCommaSeparated);
						changeRepoSettings.setHashProfiles(hashProfiles);
					
					}
					else if(argument.equals("-vs"))
					{
						String nextArgument = intr.nextArgument();
						versioningStrategy = Integer.parseInt(nextArgument);
						// Only 0 and 1 are valid versioning strategies; anything else aborts the
						// command before the audit entry is written.
						if ( versioningStrategy.intValue() != 0 && versioningStrategy.intValue() != 1) 
						{
							throw new IllegalArgumentException("invalid value for versioning state: " + nextArgument);
						}
					}
					
					else if(argument.equals("-ms"))
					{
						String nextArgument = intr.nextArgument();
						maxNumOfVersions = Integer.parseInt(nextArgument);
					}
					else if(argument.equals("-ovi"))
					{
						String propertiesString = intr.nextArgument();
						List<String> oldVersionIndexes = EcmUtils.commaSeparatedStringToListWithNoneHandling(propertiesString);
						changeRepoSettings.setOldVersionIndexes(oldVersionIndexes);
					}
					else 
					{
						throw new IllegalArgumentException("wrong argument: " + argument);
					}

					
					
				argument = intr.nextArgument();
	
			}
			
			String auditInformational = null;
			try
			{
				StringBuilder auditInformationalSB = new StringBuilder();
				auditInformationalSB.append("_ecmSetForRepository");
				auditInformationalSB.append(" - repositoryId: ");
				auditInformationalSB.append(repositoryId);
				auditInformationalSB.append(" - account: ");
				auditInformationalSB.append(account);
				auditInformationalSB.append(" - repositoryUniqueName: ");
				auditInformationalSB.append(repositoryUniqueName);
				auditInformationalSB.append(" - enableVirusScanner: ");
				// virusScannerAllowFailure is passed to the wrapper but is not part of the audit
				// text.
				auditInformationalSB.append(enableVirusScanner);
				auditInformationalSB.append(" - enableChangeLog: ");
				auditInformationalSB.append(enableChangeLog);
				auditInformationalSB.append(" - changeLogTimeout: ");
				auditInformationalSB.append(changeLogTimeout);
				auditInformationalSB.append(" - removeOutdateRetentions: ");
				auditInformationalSB.append(removeOutdateRetentions);
				auditInformationalSB.append(" - hashProfiles: ");
				auditInformationalSB.append(changeRepoSettings.getHashProfiles());
				auditInformationalSB.append(" - versioningStrategy: ");
				auditInformationalSB.append(versioningStrategy);
				auditInformationalSB.append(" - maxNumOfVersions: ");
				auditInformationalSB.append(maxNumOfVersions);
				auditInformationalSB.append(" - oldVersionIndexes: ");
				auditInformationalSB.append(changeRepoSettings.getOldVersionIndexes());
				
				auditInformational = auditInformationalSB.toString();
				MongoServiceCommandWrapper.auditLogOsgi(auditInformational);
				
			}
			catch(Exception e)
			{
				Tracer.logError(logger, auditInformational, e, null, null);
			}

			MongoServiceCommandWrapper.setForRepository(repositoryId, account, repositoryUniqueName, enableVirusScanner, virusScannerAllowFailure, enableChangeLog, changeLogTimeout, removeOutdateRetentions, changeRepoSettings, versioningStrategy, maxNumOfVersions);
			intr.println("Done: Repository with ID " + repositoryId + " changed");
		} 
		
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
			return;
		}
	}





   public void _ecmWriteBlock(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String timeToWaitString = intr.nextArgument();
         Integer timeToWait = null;
         if (timeToWaitString == null) {
            intr.println(ERROR);
            return;
         }
         timeToWait = new Integer(timeToWaitString);

         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlock - contentDbName: " + contentDbName + " - timeToWait: " + timeToWait;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         boolean success = MongoServiceCommandWrapper.writeBlockDb(contentDbName, timeToWait);
         if (success) {
            intr.println("Done: data base blocked");
         } else {
            intr.println("ERROR: blocking currently not possible");
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteBlockList(EcmCommandInterpreter intr) {
      try {
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlockList - ";

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<String> blockedDbs = MongoServiceCommandWrapper.writeBlockList();
         intr.println("Blocked data bases:");
         for (String nextDb : blockedDbs) {
            intr.println("    " + nextDb);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteUnblock(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteUnblock - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.writeUnblockDb(contentDbName);
         intr.println("Done: data base unblocked");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteBlockTest(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlockTest - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         boolean blocked = MongoServiceCommandWrapper.isWriteBlockedDb(contentDbName);
         if (blocked) {
            intr.println("TRUE: data base is blocked");
         } else {
            intr.println("FALSE: data base is not blocked");
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmRemoveBlockedDbs(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         boolean contentStoreDeletion = false;
         String contentStoreDeletionString = intr.nextArgument();
         if (contentStoreDeletionString != null) {
            if (Boolean.TRUE.toString().equals(contentStoreDeletionString)) {
               contentStoreDeletion = true;
            }
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmRemoveBlockedDbs - contentDbName: " + contentDbName + " - contentStoreDeletion: " + contentStoreDeletion;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.removeBlockedDbs(contentDbName, contentStoreDeletion);
         intr.println("Done: dbs removed");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmReattachDbs(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmReattachDbs - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.reattachDbs(contentDbName);
         intr.println("Done: dbs attached");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmShowRestoreColls(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmShowRestoreColls - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<String> result = MongoServiceCommandWrapper.showRestoreColls(contentDbName);
         for (String next : result) {
            intr.println(next);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetDeletedTenantRepo(EcmCommandInterpreter intr) {
      try {
         String account = null;
         String repositoryId = null;
         String repositoryUniqueName = null;
         String tenant = null;
         long sinceTimestamp = 0;
         long untilTimestamp = 0;
         String contentDbName = null;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-a")) {
               account = intr.nextArgument();
            } else if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-u")) {
               repositoryUniqueName = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-s")) {
               String dateString = intr.nextArgument();
               SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
               sinceTimestamp = sdf.parse(dateString).getTime();
            } else if (argument.equals("-b")) {
               String dateString = intr.nextArgument();
               SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
               untilTimestamp = sdf.parse(dateString).getTime();
            } else if (argument.equals("-c")) {
               contentDbName = intr.nextArgument();
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetDeletedTenantRepo - account: " + account + " - repositoryId: " + repositoryId + " - repositoryUniqueName: " + repositoryUniqueName + " - tenant: " + tenant;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<DeletedRepoEntry> result = MongoServiceCommandWrapper.getDeletedTenantRepos(account,
               repositoryId, repositoryUniqueName, tenant, sinceTimestamp, untilTimestamp,
               contentDbName);
         for (DeletedRepoEntry deletedRepoEntry : result) {
            intr.println("\n" + deletedRepoEntry.toString());
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }

   }

   public void _ecmEnableProfiling(EcmCommandInterpreter intr) {
      try {
         String enableStrings = intr.nextArgument();
         Boolean enabled = null;
         if (enableStrings == null) {
            intr.println(ERROR);
            return;
         }
         if (Boolean.TRUE.toString().equals(enableStrings)) {
            enabled = true;
         } else if (Boolean.FALSE.toString().equals(enableStrings)) {
            enabled = false;
         } else {
            intr.println(ERROR);
            return;
         }
         String durationBorderString = intr.nextArgument();
         Long durationBorder = null;
         if (durationBorderString == null) {
            intr.println(ERROR);
            return;
         }
         durationBorder = new Long(durationBorderString);
         String userListString = intr.nextArgument();
         List<String> userList = new ArrayList<String>();
         if (userListString != null) {
            String[] userArray = userListString.split(",");
            for (int i = 0; i < userArray.length; i++) {
               if (userArray[i] != null && !userArray[i].trim().isEmpty()) {
                  String nextUser = userArray[i].trim();
                  userList.add(nextUser);
               }
            }
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmEnableProfiling - userList: " + userList + " - durationBorder: " + durationBorder + " - enabled: " + enabled;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.enableProfiling(userList, durationBorder, enabled);
         intr.println("Done: profiling settings stored");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetSystemVariables(EcmCommandInterpreter intr) {
      try {
         String varName = intr.nextArgument();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetSystemVariables - varName: " + varName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         if (varName == null) {
            Map<String,String> env = System.getenv();
            for (Map.Entry<String, String> entry : env.entrySet()) {
               intr.println(entry.getKey() + "=" + entry.getValue());
            }
         } else {
            String value = System.getenv(varName);
            intr.println(varName + "=" + value);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetSystemProperties(EcmCommandInterpreter intr) {
      try {
         String varName = intr.nextArgument();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetSystemProperties - varName: " + varName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         if (varName == null) {
            Properties properties = System.getProperties();
            for (String propName : properties.stringPropertyNames()) {
               intr.println(propName + "=" + properties.getProperty(propName));
            }
         } else {
            String value = System.getProperty(varName);
            intr.println(varName + "=" + value);
         }

      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExecuteCommand(EcmCommandInterpreter intr) {
      try {
         List<String> command = new ArrayList<String>();
         String nextInput = null;
         while (true) {
            nextInput = intr.nextArgument();
            if (nextInput == null) {
               break;
            }
            command.add(nextInput);
         }
         String[] array = command.toArray(new String[command.size()]);
         List<String> result = EcmUtilsCommands.executeCommand(array);
         intr.println("Done: ");
         for (String next : result) {
            intr.println(next);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExport(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String pathString = null;
         long splitSizeInMegabyte = 1000;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               splitSizeInMegabyte = Long.parseLong(intr.nextArgument());
            } else if (argument.equals("-sy")) {
               synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null || pathString == null || splitSizeInMegabyte <= 0) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long splitSizeInByte = splitSizeInMegabyte * 1000 * 1000;
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmExport - repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path + " - synchronously: " + synchronously;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.exportData(repositoryId, tenant, path, splitSizeInByte, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data exported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data export started as background process - ID: "+identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExportToRepo(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String targetRepositoryId = null;
         String targetTenant = null;
         String pathString = null;
         long splitSizeInMegabyte = 1000;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-tr")) {
               targetRepositoryId = intr.nextArgument();
            } else if (argument.equals("-tt")) {
               targetTenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               splitSizeInMegabyte = Long.parseLong(intr.nextArgument());
            } else if (argument.equals("-sy")) {
               synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null
               || targetRepositoryId == null || targetTenant == null
               || pathString == null) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long splitSizeInByte = splitSizeInMegabyte * 1000 * 1000;
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmExportToRepo - repositoryId: " + repositoryId + " - tenant: " + tenant + " - targetRepositoryId: " + targetRepositoryId + " - targetTenant: " + targetTenant  + " - path: " + path + " - synchronously: " + synchronously;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.exportDataToRepo(repositoryId, tenant, targetRepositoryId, targetTenant, path, splitSizeInByte, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data exported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data export started as background process - ID: "+identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmImport(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String pathString = null;
         boolean stableIds = false;
         boolean changeRoot = false;
         boolean merge = false;
         boolean conflictReport = false;
         boolean importTypes = false;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               stableIds = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-rs")) {
               changeRoot = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-m")) {
               merge = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-cr")) {
              conflictReport = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-ty")) {
               importTypes = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-sy")) {
            	synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null || pathString == null) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmImport - repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.importData(repositoryId, tenant, path, stableIds, changeRoot, merge, conflictReport, importTypes, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data imported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data import started as background process - ID: " + identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }







	/**
	 * Imports data from another repository.
	 *
	 * Shell command:
	 *
	 * ecmImportFromRepo -r repositoryId -t tenant -p path [-sr sourceRepositoryId] [-st sourceTenant] [-s stableIds] [-rs changeRoot] [-m merge] [-ty importTypes] [-sy synchronously]
	 */
	public void _ecmImportFromRepo(EcmCommandInterpreter intr)
	{
		
		try
		{

			String arg = intr.nextArgument();

			String repositoryId = null;
			String tenant = null;
			String path = null;
			String sourceRepositoryId = null;
			String sourceTenant = null;
			boolean initStableIds = false;
			boolean changeRootOfRepository = false;
			boolean appand = false;
			boolean importTypes = false;
			boolean synchronously = false;
			
			while (arg != null)
			{
				if (arg.equals("-r"))
				{
					repositoryId = intr.nextArgument();
				}
				else if (arg.equals("-t"))
				{
					tenant = intr.nextArgument();
				}
				else if (arg.equals("-p"))
				{
					path = intr.nextArgument();
				}
				else if (arg.equals("-sr"))
				{
					sourceRepositoryId = intr.nextArgument();
				}
				else if (arg.equals("-st"))
				{
					sourceTenant = intr.nextArgument();
				}
				else if (arg.equals("-s"))
				{
					// Boolean.parseBoolean yields true only for "true" (any case); a missing or
					// misspelled value silently becomes false.
					initStableIds = Boolean.parseBoolean(intr.nextArgument());
				}
				else if (arg.equals("-rs"))
				{
					changeRootOfRepository = Boolean.parseBoolean(intr.nextArgument());
				}
				else if (arg.equals("-m"))
				{
					appand = Boolean.parseBoolean(intr.nextArgument());
				}
				else if (arg.equals("-ty"))
				{
					importTypes = Boolean.parseBoolean(intr.nextArgument());
				}
				else if (arg.equals("-sy"))
				{
					synchronously = Boolean.parseBoolean(intr.nextArgument());
				}
				else
				{
					// Unknown flags abort the whole command through the outer catch instead of
					// being ignored.
					throw new IllegalArgumentException("wrong argument: " + arg);
				}
				
				// Each option consumes its value with nextArgument before the next flag is read,
				// so a trailing flag without a value leaves that field null and the
				// required-argument check below rejects it.
				arg = intr.nextArgument();
			}

			// Source repository, source tenant and all boolean flags are optional; only these
			// three are required.
			if (repositoryId == null || tenant == null || path == null)
			{
				intr.println(ERROR);
				return;
			}

			Path pathPath = Path.getPath(path);
			
			long start = System.currentTimeMillis();
			
			String id = null;
			String errorHeader1 = null;
			// A failing audit log is traced but does not stop the import.
			try
			{
				errorHeader1 = "_ecmImportFromRepo - repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + pathPath;
				MongoServiceCommandWrapper.auditLogOsgi(errorHeader1);
			}
			catch (Exception e1)
			{
				Tracer.logError(logger, errorHeader1, e1, null, null);
			}
			
			// The returned id identifies the import; with -sy false the call returns once the
			// background process is started, so the measured duration is not the import time and
			// is not printed.
			id = MongoServiceCommandWrapper.importDataFromRepo(repositoryId, tenant, pathPath, sourceRepositoryId, sourceTenant, initStableIds, changeRootOfRepository, appand, importTypes, synchronously);

			long duration = System.currentTimeMillis() - start;

			// The message depends on the synchronously flag, not on anything reported by the
			// import call.
			if (synchronously)
			{
				intr.println("Done: Data imported in " + duration + " ms - ID: " + id);				
			}
			else
			{
				intr.println("Done: Data import started as background process - ID: " + id);							
			}
		}
		catch (Exception e)
		{
			// Every failure, including argument errors, is logged with its stack trace, and that
			// trace is echoed to the shell before the short message.
			logException(e, intr);
			
			intr.println("An error occured: " + e.getMessage());
		}
	}
	
	
	/**
	 * Get the transport state
	 * 
	 * Shell command:
	 *
	 * ecmTransportState -r repositoryId -t tenant
	 */
	public void _ecmTransportState(EcmCommandInterpreter intr)
	{

		try
		{

			String arg = intr.nextArgument();

			String repositoryId = null;
			String tenant = null;
	
			while (arg != null)
			{
				if (arg.equals("-r"))
				{
					repositoryId = intr.nextArgument();
				}
				else if (arg.equals("-t"))
				{
					tenant = intr.nextArgument();
				}
				else
				{
					throw new IllegalArgumentException("wrong argument: " + arg);
				}
				
				arg = intr.nextArgument();
			}
			
			// Both -r and -t are required; when either is missing, only the shared error text is
			// printed and nothing is audited.
			if (repositoryId == null || tenant == null)
			{
				intr.println(ERROR);
				return;
			}
			
			String errorHeader1 = null;
			// Audit logging failures are traced and ignored so the state lookup still runs.
			try
			{
				errorHeader1 = "_ecmTransportState - repositoryId: " + repositoryId + " - tenant: " + tenant;
				MongoServiceCommandWrapper.auditLogOsgi(errorHeader1);
			}
			catch (Exception e1)
			{
				Tracer.logError(logger, errorHeader1, e1, null, null);
			}
						
			RepositorySyncEntry entry = MongoServiceCommandWrapper.getTransportState(repositoryId, tenant);
			
			// A null entry means no transport state is stored for this repository and tenant; this
			// is reported, not treated as an error.
			if (entry == null)
			{
				intr.println("NO ENTRY FOUND");
			}
			else
			{
				// print the entry
				intr.println("ENTRY FOUND");
				intr.println(entry.toString());
			}

			intr.println("Done");
		}
		catch (Exception e)
		{
			logException(e, intr);
			
			intr.println("An error occured: " + e.getMessage());
		}
	}
	

	/**
	 * Get the state of a transport import job
	 * 
	 * Shell command:
	 *
	 * ecmTransportJobState -r repositoryId -t tenant -i identifier
	 */
	public void _ecmTransportJobState(EcmCommandInterpreter intr)
	{

		try
		{

			String arg = intr.nextArgument();

			String repositoryId = null;
			String tenant = null;
			String id = null;
	
			while (arg != null)
			{
				if (arg.equals("-r"))
				{
					repositoryId = intr.nextArgument();
				}
				else if (arg.equals("-t"))
				{
					tenant = intr.nextArgument();
				}
				else if (arg.equals("-i"))
				{
					id = intr.nextArgument();
				}
				else
				{
					throw new IllegalArgumentException("wrong argument: " + arg);
				}
				
				arg = intr.nextArgument();
			}
			
			// All three of -r, -t and -i are required.
			if (repositoryId == null || tenant == null || id == null)
			{
				intr.println(ERROR);
				return;
			}
			
			String errorHeader1 = null;
			try
			{
				errorHeader1 = "_ecmTransportJobState - repositoryId: " + repositoryId + " - tenant: " + tenant + " - identifier: " + id;
				MongoServiceCommandWrapper.auditLogOsgi(errorHeader1);
			}
			catch (Exception e1)
			{
				Tracer.logError(logger, errorHeader1, e1, null, null);
			}
						
			RepositorySyncEntry entry = MongoServiceCommandWrapper.getTransportJobState(repositoryId, tenant, id);
			
			// A null entry means no state is known for this job identifier.
			if (entry == null)
			{
				intr.println("NO INFO");
			}
			else
			{
				// print the entry
				intr.println("STATE");
				intr.println(entry.toString());
			}

			intr.println("Done");
		}
		catch (Exception e)
		{
			logException(e, intr);
			
			intr.println("An error occured: " + e.getMessage());
		}
	}
	
	
	/**
	 * Get the transport history for the given tenant since a given date
	 * 
	 * Shell command:
	 *
	 * ecmTransportHistory -r repositoryId -t tenant -d sinceDate
	 */
	public void _ecmTransportHistory(EcmCommandInterpreter intr)
	{

		try
		{

			String arg = intr.nextArgument();

			String repositoryId = null;
			String tenant = null;
			String sinceDateAsString = null;
	
			while (arg != null)
			{
				if (arg.equals("-r"))
				{
					repositoryId = intr.nextArgument();
				}
				else if (arg.equals("-t"))
				{
					tenant = intr.nextArgument();
				}
				else if (arg.equals("-d"))
				{
					sinceDateAsString = intr.nextArgument();
				}
				else
				{
					throw new IllegalArgumentException("wrong argument: " + arg);
				}
				
				arg = intr.nextArgument();
			}
			
			if (repositoryId == null || tenant == null || sinceDateAsString == null)
			{
				intr.println(ERROR);
				return;
			}
			
			// "*" means "all history" and is replaced by a fixed early date in the same format so
			// it goes through the same parse below.
			if ("*".equals(sinceDateAsString))
			{
				sinceDateAsString = "01.01.2001_01:01";
			}
	        // Dates must match dd.MM.yyyy_HH:mm, for example 31.12.2020_23:59; anything else makes
	        // parse throw ParseException, which the outer catch reports. The time is read in the
	        // JVM default time zone.
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
            Date sinceDate = simpleDateFormat.parse(sinceDateAsString);
			
			String errorHeader1 = null;
			try
			{
				errorHeader1 = "_ecmTransportHistory - repositoryId: " + repositoryId + " - tenant: " + tenant + " - sinceDate: " + sinceDate;
				MongoServiceCommandWrapper.auditLogOsgi(errorHeader1);
			}
			catch (Exception e1)
			{
				Tracer.logError(logger, errorHeader1, e1, null, null);
			}
						
			// The date is passed as epoch milliseconds. The result is iterated without a null
			// check, so a null list would be reported through the outer catch.
			List<RepositorySyncEntry> historyEntries = MongoServiceCommandWrapper.getTransportHistory(repositoryId, tenant, sinceDate.getTime());
			
			for (RepositorySyncEntry nextEntry : historyEntries)
			{
				// print the entry
				intr.println("STATE");
				intr.println(nextEntry.toString());
				intr.println("\n\n");
			}

			intr.println("Done");
		}
		catch (Exception e)
		{
			logException(e, intr);
			
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Shell command:
	 * ecmHelpExternalConfig
	 */
	public void _ecmHelpExternalConfig(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_EXTERNAL_CONFIG);
	}

	/**
	 * Shell command:
	 * ecmHelpInternalConfig
	 */
	public void _ecmHelpInternalConfig(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_INTERNAL_CONFIG);
	}

	/**
	 * Shell command:
	 * ecmHelpTestData
	 */
	public void _ecmHelpTestData(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_TEST_DATA);
	}

	/**
	 * Shell command:
	 * ecmHelpBackup
	 */
	public void _ecmHelpBackup(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_BACKUP);
	}

	/**
	 * Shell command:
	 * ecmHelpStatistics
	 */
	public void _ecmHelpStatistics(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_STATISTICS);
	}

	/**
	 * Shell command:
	 * ecmHelpClusterRepo
	 */
	public void _ecmHelpClusterRepo(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_CLUSTER_REPO);
	}

	/**
	 * Shell command:
	 * ecmHelpTemporary
	 */
	public void _ecmHelpTemporary(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_TEMP);
	}

	/**
	 * Shell command:
	 * ecmHelpModel
	 */
	public void _ecmHelpModel(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_MODEL);
	}

	/**
	 * Shell command:
	 * ecmHelpAccountMapping
	 */
	public void _ecmHelpAccountMapping(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_ACCOUNT_MAPPING);
	}

	/**
	 * Shell command:
	 * ecmHelpInternal
	 */
	public void _ecmHelpInternal(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_INTERNAL);
	}

	/**
	 * Shell command:
	 * ecmHelpChangeType
	 */
	public void _ecmHelpChangeType(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_CHANGE_TYPE);
	}

	/**
	 * Shell command:
	 * ecmHelpResourceControl
	 */
	public void _ecmHelpResourceControl(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_RESOURCE_CONTROL);
	}

	/**
	 * Shell command:
	 * ecmHelpQuota
	 */
	public void _ecmHelpQuota(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_QUOTA);
	}

	/**
	 * Shell command:
	 * ecmHelpIndexes
	 */
	public void _ecmHelpIndexes(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_INDEXES);
	}

	/**
	 * Shell command:
	 * ecmHelpTransport
	 */
	public void _ecmHelpTransport(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_TRANSPORT);
	}

	/**
	 * Shell command:
	 * ecmHelpPassword
	 */
	public void _ecmHelpPassword(EcmCommandInterpreter intr)
	{
		intr.println(MESSAGES_PASSWORD);
	}	
	

	public String getHelp()
	{
		return SIGNATURE;
	}
	
	
	/**
	 * Prints each message on its own line in list order; an empty list prints nothing.
	 */
	private static void printMessages(EcmCommandInterpreter intr, List<String> messages)
	{
		for (String nextMessage : messages)
		{
			intr.println(nextMessage);
		}
	}




	// SUPPORT
	
	/**
	 * Print the entry on ECM Console.
	 * 
	 * @return the number of printed tenants
	 */
	static int printConfigEntry(EcmCommandInterpreter intr, RepositoryConfigEntryMongo entry, boolean onlyFulltextEntries, Date since, Date before)
	{
		int numOfTenantRepositories = 0;

		// The pre-scan runs only when a filter is active, so an unfiltered call always prints the
		// repository even with no tenants. A repository with a null tenant list is skipped here
		// when filtering.
		if (onlyFulltextEntries || since != null || before != null)
		{
			// check if the given repository has any tenant matching the filters
			boolean found = false;	
			List<TenantInfo> tenantInfos = entry.getTenantInfos();
			if (tenantInfos != null)
			{
				for (TenantInfo nextCheckTenantInfo : tenantInfos)
				{
					TenantInfoMongo currentTenantInfoMongoCheck = (TenantInfoMongo) nextCheckTenantInfo;
					if (isAllChecks(currentTenantInfoMongoCheck, onlyFulltextEntries, since, before))
					{
						found = true;
						break;
					}
				}
			}	
			
			// if none found, do not print this repository
			if (!found)
			{
				// No tenant passed the filters, so nothing is printed, not even the repository
				// header, and 0 is returned.
				return numOfTenantRepositories;
			}
		}
		
		printRepoConfigInfos(intr, entry);
		
		// Unlike the pre-scan, this loop does not check for null, so without filters a null tenant
		// list throws a NullPointerException after the repository header has already been printed.
		List<TenantInfo> tenants = entry.getTenantInfos();
		intr.println("    Tenants");
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		
		for (TenantInfo nextTenantInfo : tenants)
		{
			// Every tenant info is cast to TenantInfoMongo; any other TenantInfo implementation
			// throws ClassCastException.
			TenantInfoMongo currentTenantInfoMongo = (TenantInfoMongo) nextTenantInfo;
			
			if (isAllChecks(currentTenantInfoMongo, onlyFulltextEntries, since, before))
			{
				// Only tenants passing all filters are counted and printed, so the returned count
				// can be smaller than the tenant list.
				numOfTenantRepositories++;
				
				printTenantInfo(currentTenantInfoMongo, intr, sdf);
			}
		}
		
		intr.println();
		return numOfTenantRepositories;
	}

	/**
	 * Check all given conditions
	 */
	private static boolean isAllChecks(TenantInfoMongo currentTenantInfoMongo, boolean onlyFulltextEntries, Date since, Date before)
	{
		// Checks run cheapest first and stop at the first failure; order does not change the
		// result because all three must pass.
		if (!isFullTextCheck(onlyFulltextEntries, currentTenantInfoMongo))
		{
			return false;
		}
		
		if (!isSinceCheck(since, currentTenantInfoMongo))
		{
			return false;
		}
		
		if (!isBeforeCheck(before, currentTenantInfoMongo))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Fails only if the tenant has a creation time later than the given date.
	 */
	private static boolean isBeforeCheck(Date before, TenantInfoMongo currentTenantInfoMongo)
	{
		if (before != null)
		{
			if (currentTenantInfoMongo.getCreationTime() != null)
			{
				// A tenant with no creation time passes the "before" filter, while isSinceCheck
				// rejects it, so the two filters treat missing times differently.
				if (currentTenantInfoMongo.getCreationTime() > before.getTime())
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fails if the tenant has no creation time or was not created after the given date.
	 */
	private static boolean isSinceCheck(Date since, TenantInfoMongo currentTenantInfoMongo)
	{
		if (since != null)
		{
			if (currentTenantInfoMongo.getCreationTime() == null)
			{
				return false;
			}
			
			// The lower bound is exclusive: a tenant created exactly at since (equal millis) is
			// rejected. The upper bound in isBeforeCheck is inclusive, so creation == before
			// passes.
			if (currentTenantInfoMongo.getCreationTime() <= since.getTime())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails if only full text entries are requested and the tenant has no full text indication.
	 */
	private static boolean isFullTextCheck(boolean onlyFulltextEntries, TenantInfoMongo currentTenantInfoMongo)
	{
		if (onlyFulltextEntries)
		{
			// Only presence is tested, so a tenant whose FullTextIndexed value is false still
			// passes.
			if (currentTenantInfoMongo.getFullTextIndexed() == null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Print a tenant info
	 */
	private static void printTenantInfo(TenantInfoMongo tenantInfoMongo, EcmCommandInterpreter intr, SimpleDateFormat sdf)
	{
		intr.println("      TenantId: " + tenantInfoMongo.getTenantId());
		intr.println("             MetaDataDbName: " + tenantInfoMongo.getMetaDataDbName());
		intr.println("             Collection UUID: " + tenantInfoMongo.getCollectionUuid());
		intr.println("             ContentDbName: " + tenantInfoMongo.getContentDbName());
		intr.println("             CreatedBy: " + tenantInfoMongo.getCreatingUser());
		try 
		{
			// If the creation time is null, formatting throws and an empty CreationTime line is
			// printed instead of aborting the tenant output.
			intr.println("             CreationTime: " + sdf.format(tenantInfoMongo.getCreationTime()));
		}
		catch (Exception e) 
		{
			intr.println("             CreationTime: ");
		}
		intr.println("             ContentEncryptionLength: " + tenantInfoMongo.getContentEncryptionLength());
		// print FullText indication
		if (tenantInfoMongo.getFullTextIndexed() != null)
		{
			intr.println("             FullTextIndexed: " + tenantInfoMongo.getFullTextIndexed());
		}
		// print FT options, if any
		if (tenantInfoMongo.getFullTextOptions() != null && !tenantInfoMongo.getFullTextOptions().isEmpty())
		{
			intr.println("             FullTextOptions: " + EcmUtils.getCollectionAsCommaSeparatedString(tenantInfoMongo.getFullTextOptions()));
		}
		// print tenant indexing mime pattern, if present
		List<String> tenantExcludedMimesPattern = tenantInfoMongo.getAdditionalTenantRepoSettings().getFullTextTenantExcludedMimesPattern();
		// The tenant-level settings object is used without a null check; only the pattern list
		// itself may be null or empty.
		if (tenantExcludedMimesPattern != null && !tenantExcludedMimesPattern.isEmpty())
		{
			String listAsCommaSeparatedString = EcmUtils.getCollectionAsCommaSeparatedString(tenantExcludedMimesPattern);
			intr.println("             Excluded Full Text Mime Pattern: " + listAsCommaSeparatedString);
		}	
	}

	/**
	 * Print the config infos for a repository
	 */
	private static void printRepoConfigInfos(EcmCommandInterpreter intr, RepositoryConfigEntryMongo entry)
	{
		intr.println("  Repository ID: " + entry.getRepositoryId());
		intr.println("  Repository Name: " + entry.getRepositoryName());
		intr.println("  Repository Unique Name: " + entry.getRepositoryUniqueName());
		intr.println("  Description: " + entry.getDescription());
		intr.println("  Application ID: " + entry.getAppId());
		intr.println("  Account: " + entry.getAccount());
		if (entry.isKeySecured())
		{
			intr.println("  Is Key Secured");
		}
		if (entry.isCertificateSecured())
		{
			intr.println("  Is Certificate Secured");
		}
		if (entry.isAccountPublic())
		{
			intr.println("  Is Account Public");
		}
		// print VS info
		if (entry.getAdditionalRepoOrTenantSetting().isVirusScannerEnabled())
		{
			intr.println("  Virus Scanner enabled");
			if (entry.getAdditionalRepoOrTenantSetting().isVirusScannerAllowFailure())
			{			
				intr.println("  Virus Scanner failure allowed");
			}
		}
		intr.println("  Content Storage Restriction: " + entry.getContentStorageTypeRestrictionString());
		// Encryption is only printed when it is disabled.
		if (!entry.getAdditionalSettings().isEnableEncryption())
		{
			// only printed when encryption is disabled
			intr.println("  Encryption for Content Store: " + entry.getAdditionalSettings().isEnableEncryption());
		}
		// The change log value is a nullable Boolean; when it is unset, neither it nor its timeout
		// is printed.
		if (entry.getAdditionalSettings().isEnableChangeLog() != null)
		{
			intr.println("  Change Log: " + entry.getAdditionalSettings().isEnableChangeLog());
			intr.println("  Change Log Timeout Duration: " + entry.getAdditionalSettings().getTimeoutOrDisabledTime());
		}
		// print hash profile settings, if they are not null
		if (entry.getAdditionalSettings().getHashProfiles() != null)
		{
			List<String> hashProfiles = entry.getAdditionalSettings().getHashProfiles();
			String profiles = EcmUtils.getCollectionAsCommaSeparatedString(hashProfiles);
			intr.println("  Hash Profiles: " + profiles);
		}
		if (entry.getAdditionalSettings().getOldVersionIndexes() != null)
		{
			List<String> oldVersionIndexes = entry.getAdditionalSettings().getOldVersionIndexes();
			String indexes = EcmUtils.getCollectionAsCommaSeparatedString(oldVersionIndexes);
			intr.println("  Old Version Indexes: " + indexes);
		}
		if (entry.getAdditionalSettings().getVersioningStrategy() != null)
		{
			Integer versioningStrategy = entry.getAdditionalSettings().getVersioningStrategy();
			// strategy 1: show visible PWCs in getChildren
			if (versioningStrategy.intValue() == 1)
			{
				intr.println("  Versioning Strategy: Show visible PWCs in getChildren");
			}
		}
		if (entry.getAdditionalSettings().getMaxNumOfVersions() != null)
		{
			intr.println("  Max Number of Versions: " + entry.getAdditionalSettings().getMaxNumOfVersions());
		}
		// print full text indication for repo
		if (Boolean.TRUE.equals(entry.isFullTextSearchEnabled()))
		{
			intr.println("  Full Text Search enabled: " + true );
		}	
		// print full text options
		Set<String> fullTextOptions = entry.getFullTextOptions();
		if (fullTextOptions != null && !fullTextOptions.isEmpty())
		{
			intr.println("  Full Text Options: " + EcmUtils.getCollectionAsCommaSeparatedString(fullTextOptions));
		}		
		// print FT excluded mimes setting, if present
		if (entry.getAdditionalSettings().getFullTextExcludedMimes() != null)
		{
			List<String> mimes = entry.getAdditionalSettings().getFullTextExcludedMimes();
			String mimeString = EcmUtils.getCollectionAsCommaSeparatedString(mimes);
			intr.println("  Excluded Mime Types: " + mimeString);
		}
		// print FT excluded mimes pattern setting, if present
		if (entry.getAdditionalSettings().getFullTextExcludedMimesPattern() != null)
		{
			List<String> mimes = entry.getAdditionalSettings().getFullTextExcludedMimesPattern();
			String mimeString = EcmUtils.getCollectionAsCommaSeparatedString(mimes);
			intr.println("  Excluded Mime Types Pattern: " + mimeString);
		}
		// print FT included mimes setting, if present
		if (entry.getAdditionalSettings().getFullTextIncludedMimes() != null)
		{
			List<String> mimes = entry.getAdditionalSettings().getFullTextIncludedMimes();
			String mimeString = EcmUtils.getCollectionAsCommaSeparatedString(mimes);
			intr.println("  Included Mime Types: " + mimeString);
		}
		// print FT included mimes pattern setting, if present
		if (entry.getAdditionalSettings().getFullTextIncludedMimesPattern() != null)
		{
			List<String> mimes = entry.getAdditionalSettings().getFullTextIncludedMimesPattern();
			String mimeString = EcmUtils.getCollectionAsCommaSeparatedString(mimes);
			intr.println("  Included Mime Types Pattern: " + mimeString);
		}
		if (entry.getAdditionalSettings().isRemoveOutdatedRetentions())
		{
			intr.println("  Remove Outdated Retentions: " + entry.getAdditionalSettings().isRemoveOutdatedRetentions());
		}
	}
	
	/**
	 * Log an exception and print its stack trace in the shell.
	 */
	public static void logException(Exception e, EcmCommandInterpreter intr)
	{
		logger.error("An error occured", e);
		// get the exception as string and print it in the shell
		String stackTraceAsString = EcmUtilsApi.getStackTraceAsString(e);
		intr.println(stackTraceAsString);
	}


    

    public static void logException(Exception e)
    {
        logger.error("An error occured", e);
    }
    
    public void _ecmCountNodes(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String nodeType = null;
            String baseType = null;
            Date startDate = null;
            Date untilDate = null;
            
            // The flag loop stops on the first null argument. A flag given twice keeps its last
            // value, and a flag at the very end with no value leaves that field null.
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-n"))
                {
                    nodeType = intr.nextArgument();
                }
                else if (arg.equals("-b"))
                {
                    baseType = intr.nextArgument();
                }
                else if (arg.equals("-s"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    // A new formatter is built per use because SimpleDateFormat is not
                    // thread-safe. Its default lenient mode rolls over out-of-range fields, e.g.
                    // "32.01.2024_10:00" parses as 1 February.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    startDate = sdf.parse(dateString);
                }
                else if (arg.equals("-u"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    untilDate = sdf.parse(dateString);
                }
                else
                {
                    // An unknown flag aborts the whole command through the outer catch, so nothing
                    // is audited or executed.
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Only repository and tenant are required here. Node type, base type and both dates
            // may stay null and are passed on as null.
            if (repositoryId == null || tenantId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            // The audit call sits in its own try so that a failed audit entry is only traced and
            // never stops the command from running.
            try
            {
                auditMessage = "_ecmCountNodes - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "nodeType: " + nodeType + " - "
                    + "baseType: " + baseType + " - "
                    + "startDate: " + startDate + " - "
                    + "untilDate: " + untilDate;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                // auditMessage may still be null here if building the string itself failed.
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The count is only printed, never checked; zero is reported as "Done found: 0".
            long result = MongoServiceCommandWrapper.countNodes(repositoryId, tenantId, 
                nodeType, baseType, startDate, untilDate);
            intr.println("Done found: " + result);
            return;
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmCleanEmptyFoldersInContentStore(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            Date startDate = null;
            Date untilDate = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-s"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    startDate = sdf.parse(dateString);
                }
                else if (arg.equals("-u"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    untilDate = sdf.parse(dateString);
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Unlike the count command, this cleanup requires both dates, so a time window must
            // always be given.
            if (repositoryId == null || tenantId == null
                || startDate == null || untilDate == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmCleanEmptyFoldersInContentStore - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "startDate: " + startDate + " - "
                    + "untilDate: " + untilDate;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            MongoServiceCommandWrapper.cleanEmptyFoldersInContentStore(
                repositoryId, tenantId, startDate, untilDate);
            intr.println("Done");
            return;
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    public void _ecmObjectDelete(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-o"))
                {
                    objectId = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // All three ids are required before a single object is deleted.
            if (repositoryId == null || tenantId == null || objectId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmObjectDelete - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "objectId: " + objectId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            MongoServiceCommandWrapper.objectDelete(repositoryId, tenantId, objectId);
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmTreeDelete(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-o"))
                {
                    objectId = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // All three ids are required before the tree rooted at objectId is deleted.
            if (repositoryId == null || tenantId == null || objectId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmTreeDelete - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "objectId: " + objectId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            List<FailedToDeleteData> result = 
                MongoServiceCommandWrapper.treeDelete(repositoryId, tenantId, objectId);
            
            // "Done" is printed before the per-entry failures, so a partial delete still reports
            // Done followed by "Failed IDs" lines.
            intr.println("Done");
            
            for (FailedToDeleteData f : result)
            {
                List<String> fails = f.getIds();
                // Entries with null or empty id lists are skipped so that only real failures are
                // printed.
                if (fails!=null && !fails.isEmpty())
                {
                    intr.println("Failed IDs: " + fails);
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmGetCpuUsage(EcmCommandInterpreter intr)
    {
        try
        {
            String process = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-p"))
                {
                    process = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            if (process == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmGetCpuUsage - "
                    + "process: " + process;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The interpreter is passed along so the wrapper can write to the console directly.
            // The first value is printed as the core count and the second as the usage.
            EcmPair<Integer, Integer> result = MongoServiceCommandWrapper.getCpuUsage(process, intr);
            
            intr.println("Process: '" + process + "'");
            intr.println("NumOfCores: " + result.getFirst());
            intr.println("Cpu Usage: " + result.getSecond());
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateReadContent(EcmCommandInterpreter intr)
    {
        try
        {
            // Defaults apply to the optional flags: update time 10000 and variant "v1". Account
            // specs, core count and bytes-per-milli have no usable default and are validated after
            // parsing.
            List<String> _accSpecList = new LinkedList<String>();
            long _numOfCores = 0;
            long _bytesPerMilliForCoreUsagePercentage = 0;
            long _updateTime = 10000;
            String _variant = "v1";
                        
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-a"))
                {
                    // Each -a appends one entry, so several accounts can be given by repeating the
                    // flag. A trailing -a with no value adds null to the list.
                    _accSpecList.add(intr.nextArgument());
                }
                else if (arg.equals("-c"))
                {
                    String tmpString = intr.nextArgument();
                    // A missing or non-numeric value makes new Long throw NumberFormatException,
                    // which the outer catch reports.
                    _numOfCores = new Long(tmpString);
                }
                else if (arg.equals("-u"))
                {
                    _bytesPerMilliForCoreUsagePercentage = new Long(intr.nextArgument());
                }
                else if (arg.equals("-t"))
                {
                    _updateTime = new Long(intr.nextArgument());
                }
                else if (arg.equals("-v"))
                {
                    _variant = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }

            // Core count and bytes-per-milli must be strictly positive, since zero or negative
            // values are rejected here. The update time is not range-checked.
            if (_accSpecList.isEmpty() || _numOfCores <= 0 || _bytesPerMilliForCoreUsagePercentage <= 0)
            {
                intr.println(ERROR);
                return;
            }
            
            // Only "v1" and "v2" are accepted. Any other variant throws before the audit entry and
            // before the simulation starts.
            if (!(_variant.equals("v1") || _variant.equals("v2")))
                throw new CmisRuntimeException("not correct variant " + _variant);
            
            // audit log message
            String auditMessage = null;
            try
            {
                // The audit entry carries only the command name; none of the simulation parameters
                // are recorded.
                auditMessage = "_ecmSimulateReadContent - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            MongoServiceCommandWrapper.simulateReadContent(_accSpecList, _numOfCores, 
                _bytesPerMilliForCoreUsagePercentage, _updateTime, _variant, intr);
            // The start banner is printed after the wrapper call returns, so it appears only if
            // starting the simulation did not throw.
            intr.println("********** Read Simulation Started ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateReadContentStop(EcmCommandInterpreter intr)
    {
        try
        {
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateReadContentStop - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The stop is delegated to the wrapper; the banner is printed only if the wrapper call
            // does not throw.
            MongoServiceCommandWrapper.simulateReadContentStop();
            intr.println("********** Read Simulation Done ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateWriteContent(EcmCommandInterpreter intr)
    {
        try
        {
            ArrayList<ArrayList<Long>> accountList = new ArrayList<ArrayList<Long>>();
            String accountPropertiesList = null;
            String accountProperties[] = null;
                        
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-a"))
                {
                    accountPropertiesList = intr.nextArgument();
                    // Each -a value must be exactly two comma-separated parts, for example "3,500"
                    // becomes [3, 500]. Spaces are not trimmed, so "3, 500" fails in Long.valueOf
                    // with NumberFormatException.
                    accountProperties = accountPropertiesList.split(",");
                    if (accountProperties.length != 2)
                    {
                        throw new IllegalArgumentException(accountPropertiesList + " is not a comma separated pair of integers.");
                    }
                    ArrayList<Long> accountPropertiesLong = new ArrayList<Long>();
                    accountPropertiesLong.add(Long.valueOf(accountProperties[0]));
                    accountPropertiesLong.add(Long.valueOf(accountProperties[1]));
                    // Each -a adds one inner pair, so the order of the flags gives the order of
                    // accounts.
                    accountList.add(accountPropertiesLong);
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // At least one -a pair is required before the write simulation can start.
            if (accountList.isEmpty() )
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateWriteContent - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // Only a local run writes the start marker to a file in the working directory. This
            // PrintWriter constructor truncates any existing file, so each start begins a fresh
            // log.
            if (EcmConfig.runsLocal())
            {
                try
                {
                    PrintWriter localPrinter = new PrintWriter("local-write-simulation-log.txt", "UTF-8");
                    String message = "StartOfSimulation; TimeStamp: " + System.currentTimeMillis() + "; AccountList: " + accountList + ";";
                    localPrinter.println(message);
                    localPrinter.close();
                } catch (FileNotFoundException e)
                {
                    // A file problem is rethrown with only its message, which lands in the outer
                    // catch, so the simulation is not started.
                    throw new RuntimeException(e.getMessage());
                } catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            
            // The interpreter is passed along so the wrapper can write progress to the console.
            MongoServiceCommandWrapper.simulateWriteContent(accountList, intr);
            intr.println("********** Write Simulation Started ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateWriteContentStop(EcmCommandInterpreter intr)
    {
        try
        {
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateWriteContentStop - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The simulation is stopped first, before the end marker is written, so the local
            // log's end timestamp follows the stop.
            MongoServiceCommandWrapper.simulateWriteContentStop();
            
            if (EcmConfig.runsLocal())
            {
                try
                {
                    // FileWriter is opened in append mode so the end marker is added after the
                    // start marker written by the start command.
                    PrintWriter localPrinter = new PrintWriter(new FileWriter("local-write-simulation-log.txt", true));
                    String message = "EndOfSimulation; TimeStamp: " + System.currentTimeMillis() + ";";
                    localPrinter.println(message);
                    // close is skipped if println throws, but PrintWriter swallows write errors,
                    // so this path normally closes the file.
                    localPrinter.close();
                } catch (FileNotFoundException e)
                {
                    throw new RuntimeException(e.getMessage());
                } catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            
            intr.println("********** Write Simulation Done ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmCheckRepositoryKey(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String key = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-k"))
                {
                    key = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            if (repositoryId == null || tenantId == null || key == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                // The key is left out of the audit entry on purpose; only repository and tenant
                // are recorded.
                auditMessage = "_ecmCheckRepositoryKey - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The wrapper's verdict is printed as returned, whatever it contains.
            String message = MongoServiceCommandWrapper.checkRepositoryKey(repositoryId, tenantId, key);
            intr.println(message);
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmAddCertificateToAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountName = null;
            String accountId = null;
            String region = null;
            String certSubjectRegex = null;
            String issuer = null;
            String propertiesList = null;
            String properties[] = null;

            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-n"))
                {
                    accountName = intr.nextArgument();
                }
                else if (arg.equals("-a"))
                {
                    accountId = intr.nextArgument();
                }
                else if (arg.equals("-r"))
                {
                    region = intr.nextArgument();
                }
                else if (arg.equals("-c"))
                {
                    certSubjectRegex = intr.nextArgument();
                }
                else if (arg.equals("-i"))
                {
                    issuer = intr.nextArgument();
                }
                else if (arg.equals("-p"))
                {
                    propertiesList = intr.nextArgument();
                    // The properties are split on commas and each entry is trimmed, so " a, b"
                    // gives ["a", "b"]. Empty entries such as those from "a,,b" are kept as empty
                    // strings.
                    properties = propertiesList.split(",");
                    for(int i=0; i< properties.length; i++)
                    {
                        properties[i] = properties[i].trim();
                    }
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Name, id, region and subject regex must all be present and non-empty. Each missing
            // one gets its own message instead of the generic ERROR, and the issuer may stay null.
            if (accountName == null || accountName.isEmpty() )
            {
                intr.println("Account name is missing");
                return;
            }
            if (accountId == null || accountId.isEmpty() )
            {
                intr.println("Account id is missing");
                return;
            }
            if (region == null || region.isEmpty() )
            {
                intr.println("Region is missing");
                return;
            }
            
            if (certSubjectRegex == null || certSubjectRegex.isEmpty() )
            {
                intr.println("Certificate subject is missing");
                return;
            }
            
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            
            // The mapping is fully built, properties included, before anything is audited or
            // written. A failure here leaves the stored mappings unchanged.
            CertificateAccountMapping mapping = new CertificateAccountMapping(accountName, accountId, region, certSubjectRegex, issuer);
            if (properties != null)
            {
                for (String prop : properties)
                    mapping.addCertProperty(prop);
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmAddCertificateToAccountMapping - "
                    + "accountName: " + accountName + " - "
                    + "accountId: " + accountId + " - "
                    + "region: " + region;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The mapping is written through the static method, and then the singleton reloads all
            // mappings so the running instance sees the new entry.
            CertificateToAccountMapper.writeMapping(mapping);
            mapper.readMappings();
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }





    /**
     * Deletes one certificate-to-account mapping. All three options -n, -a and -r are required,
     * and an empty value is rejected the same way as a missing one.
     */
    public void _ecmDeleteCertificateToAccountMapping(final EcmCommandInterpreter intr) {
        try {
            String accountName = null;
            String accountId = null;
            String region = null;

            // Unknown options are skipped here without an error, unlike most other commands in
            // this class. A flag given as the last token takes a null value, which the checks
            // below then report as missing.
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-n")) {
                    accountName = intr.nextArgument();
                } else if (argument.equals("-a")) {
                    accountId = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    region = intr.nextArgument();
                }
                argument = intr.nextArgument();
            }
            if (accountName == null || accountName.isEmpty()) {
                intr.println("Account name is missing (option -n)");
                return;
            }
            if (accountId == null || accountId.isEmpty()) {
                intr.println("Account id is missing (option -a)");
                return;
            }
            if (region == null || region.isEmpty()) {
                intr.println("Region is missing (option -r)");
                return;
            }
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            // The configuration is initialised before the mapping is looked up and deleted.
            BackendDao.initEcmConfig();
            String auditMessage = null;
            // The audit step has its own try block, so a failing audit log is only traced and the
            // deletion still goes ahead. If building the message itself throws, auditMessage is
            // still null when it is traced.
            try {
                auditMessage = new StringBuilder().append("_ecmDeleteCertificateToAccountMapping - ")
                        .append("accountName: ").append(accountName).append(" - ").append("accountId: ")
                        .append(accountId).append(" - ").append("region: ").append(region).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            // The mapping is matched on name, id and region together.
            CertificateAccountMapping mapping = mapper.getMapping(accountName, accountId, region);
            if (mapping == null) {
                intr.println("No such account mapping found.");
            } else {
                CertificateToAccountMapper.deleteMapping(mapping);
            }
            // Mappings are read again after the delete, and also when nothing was found, so "Done"
            // is printed in both cases.
            mapper.readMappings();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Prints the mappings as they are stored in the configuration, not the in-memory copy, and
     * then reads the mappings again.
     */
    public void _ecmListCertificateToAccountMappings(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmListCertificateToAccountMappings - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            List<CertificateAccountMapping> mappings = CertificateToAccountMapper.readMappingsFromConfig();
            if (!mappings.isEmpty()) {
                for (CertificateAccountMapping mapping : mappings) {
                    intr.println(mapping);
                }
            } else {
                intr.println("No certificate-to-account mappings configured");
            }
            // This reload runs after the list has been printed, so the output shows the stored
            // configuration as it was before the reload.
            mapper.readMappings();
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }

    }
    /**
     * Sends the cached statistics to metering right away. Any argument "json" asks for the data in
     * the output, and other arguments are ignored.
     */
    public void _ecmPushMeteringData(final EcmCommandInterpreter intr) {
        boolean isOutputData = false;
        // Options are parsed outside the try block, so an exception from nextArgument is not
        // caught by this command.
        String argument = intr.nextArgument();
        while (argument != null) {
            if (argument.equals("json")) {
                isOutputData = true;
            }
            argument = intr.nextArgument();
        }
        try {
            Date now = new Date();
            List<DbStatistic> statisticFromCache = StatisticsCacheSynchronizer.getStatisticFromCache();
            EcmMetering metering = EcmMeteringImpl.getInstance();
            // The send time is taken when the command runs. A null message list prints nothing.
            List<String> messages = metering.postStatisticsData(now, statisticFromCache, isOutputData);
            if (messages != null) {
                for (String message : messages) {
                    intr.println(message);
                }
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Prints the source and target partition sizes from a newly built cache instance.
     */
    public void _ecmGetPartitionSizes(final EcmCommandInterpreter intr) {
        try {
            BackendDao.initEcmConfig();
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmGetPartitionSizes - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            MultiDcPartitionSizeCaches sizeCache = new MultiDcPartitionSizeCaches();
            MultiDcPartitionSizes sourcePartitionSizes = sizeCache.getSourcePartitionSizes();
            MultiDcPartitionSizes targetPartitionSizes = sizeCache.getTargetPartitionSizes();
            intr.println("sourcePartitionSizes");
            intr.println(sourcePartitionSizes);
            intr.println();
            intr.println();
            intr.println("targetPartitionSizes");
            intr.println(targetPartitionSizes);
            // "Done" is printed twice.
            intr.println("Done");
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }

    }

    //numOfItems = -n
    //sleepTime = -s
    //border = -b
    public void _ecmStartPerformanceTest(final EcmCommandInterpreter intr) {
        // Defaults apply when an option is left out: 10 items, sleep 2000, border 3000.
        try {
            int numOfItems = 10;
            int sleepTime = 2000;
            int border = 3000;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-n")) {
                    // A non-numeric or missing value makes parseInt throw, so the test does not
                    // start and the error is printed.
                    numOfItems = Integer.parseInt(intr.nextArgument());
                } else if (argument.equals("-s")) {
                    sleepTime = Integer.parseInt(intr.nextArgument());
                } else if (argument.equals("-b")) {
                    border = Integer.parseInt(intr.nextArgument());
                } else {
                    // Any unknown option stops the command before the audit entry is written.
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmStartPerformanceTest - ")
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            PerformanceTester perfTester = new PerformanceTester(numOfItems, sleepTime, border);
            // "Done" is printed after start() returns, which does not mean the test has finished.
            perfTester.start();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Only sets the static stop flag on PerformanceTester.
     */
    public void _ecmStopPerformanceTest(final EcmCommandInterpreter intr) {
        try {
            PerformanceTester.setStop(true);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Adds this cluster to the cluster group repository, using the Mongo landscape given by
     * -mc/-mu/-mp and the cluster URL given by -cu.
     */
    public void _ecmAddToClusterGroupRepo(final EcmCommandInterpreter intr) {

        // Options are not checked here; any value left out is passed on as null.
        try {
            String mongoLandscapeAddresses = null;
            String mongoLandscapeUser = null;
            String mongoLandscapePassword = null;
            String clusterUrl = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-mc")) {
                    mongoLandscapeAddresses = intr.nextArgument();
                } else if (argument.equals("-mu")) {
                    mongoLandscapeUser = intr.nextArgument();
                } else if (argument.equals("-mp")) {
                    mongoLandscapePassword = intr.nextArgument();
                } else if (argument.equals("-cu")) {
                    clusterUrl = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // The audit entry records the addresses and the cluster URL but leaves out the
                // user and the password.
                auditMessage = new StringBuilder().append("_ecmAddToClusterGroupRepo - ")
                        .append("mongoLandscapeAddresses: ").append(mongoLandscapeAddresses)
                        .append(" - ")
                        .append("clusterUrl: ").append(clusterUrl).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            // The last argument is always true when this command calls it.
            ClusterGroupRepoManager.addToClusterGroup(mongoLandscapeAddresses, mongoLandscapeUser,
                    mongoLandscapePassword, clusterUrl, true);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmRemoveFromClusterGroupRepo(final EcmCommandInterpreter intr) {

        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmRemoveFromClusterGroupRepo - ")
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.removeFromClusterGroup();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Changes the Mongo landscape connection settings of the cluster repository. Options that are
     * left out are passed on as null.
     */
    public void _ecmUpdateClusterRepoSettings(final EcmCommandInterpreter intr) {

        try {
            String mongoLandscapeAddresses = null;
            String mongoLandscapeUser = null;
            String mongoLandscapePassword = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-mc")) {
                    mongoLandscapeAddresses = intr.nextArgument();
                } else if (argument.equals("-mu")) {
                    mongoLandscapeUser = intr.nextArgument();
                } else if (argument.equals("-mp")) {
                    mongoLandscapePassword = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // As with the add command, the credentials are kept out of the audit entry.
                auditMessage = new StringBuilder().append("_ecmUpdateClusterRepoSettings - ")
                        .append("mongoLandscapeAddresses: ").append(mongoLandscapeAddresses)
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.updateClusterSettings(mongoLandscapeAddresses,
                    mongoLandscapeUser, mongoLandscapePassword);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowLocalClusterGroupRepoEntry(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                // The audit text uses the name _ecmShowClusterGroupRepoEntry, which differs from
                // the method name.
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoEntry - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            String result = ClusterGroupRepoManager.showLocalClusterGroupEntry();
            intr.println(result);
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowClusterGroupRepoEntries(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoEntries - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            // The result is used without a null check, so a null list ends up as the printed
            // error.
            List<ClusterGroupRepoClusterEntry> result = ClusterGroupRepoManager.getClusterGroupEntries();
            if (!result.isEmpty()) {
                for (ClusterGroupRepoClusterEntry clusterGroupRepoClusterEntry : result) {
                    // Each entry is preceded by a printed "\n\n", which puts blank lines between
                    // entries.
                    intr.println("\n\n");
                    intr.println(clusterGroupRepoClusterEntry.toString());
                }
            } else {
                intr.println("No entries");
            }

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * -a is optional; without it a null account is passed to the lookup. Compare
     * _ecmShowAllClusterRepos, which requires it.
     */
    public void _ecmShowClusterRepos(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterRepos - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            List<ClusterGroupRepoAccountEntry> clusterRepos = ClusterGroupRepoManager.getClusterAccountEntries(account);
            // Both a null list and an empty list print "No entries available".
            if (clusterRepos != null && !clusterRepos.isEmpty()) {
                for (ClusterGroupRepoAccountEntry repoEntry : clusterRepos) {
                    intr.println(new StringBuilder().append("\n").append(repoEntry.toString()).toString());
                }
            } else {
                intr.println("No entries available");
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowAllClusterRepos(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            // Only a missing account is rejected here; an empty value after -a still gets through.
            if (account == null) {
                intr.println(ERROR);
                return;
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowAllClusterRepos - ")
                        .append("account: ")
                        .append(account).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            List<ClusterGroupRepoAccountEntry> clusterRepos = ClusterGroupRepoManager.getAllClusterAccountEntries(account);
            if (clusterRepos != null && !clusterRepos.isEmpty()) {
                for (ClusterGroupRepoAccountEntry repoEntry : clusterRepos) {
                    intr.println(new StringBuilder().append("\n").append(repoEntry.toString()).toString());
                }
            } else {
                intr.println("No entries available");
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Looks up one repository entry by account and repository id. Neither option is required, so
     * either one can be passed on as null.
     */
    public void _ecmShowClusterForRepoById(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String repositoryId = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterForRepoById - ")
                        .append("account: ")
                        .append(account).append(" - ").append("repositoryId: ")
                        .append(repositoryId).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            ClusterGroupRepoAccountEntry entry = ClusterGroupRepoManager.getClusterGroupForAccountByRepoId(account, repositoryId);
            if (entry == null) {
                intr.println("No entry available");
            } else {
                intr.println(entry.toString());
            }

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Same as the lookup by id, but it finds the entry by unique name given with -u.
     */
    public void _ecmShowClusterForRepoByName(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String uniqueName = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-u")) {
                    uniqueName = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // The audit text reuses the name _ecmShowClusterForRepoById, so entries from this
                // command cannot be told apart from lookups by id.
                auditMessage = new StringBuilder().append("_ecmShowClusterForRepoById - ")
                        .append("account: ")
                        .append(account).append(" - ").append("uniqueName: ")
                        .append(uniqueName).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoAccountEntry entry = ClusterGroupRepoManager.getClusterGroupForAccountByName(account, uniqueName);
            if (entry == null) {
                intr.println("No entry available");
            } else {
                intr.println(entry.toString());
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Removes one account entry. The account and the unique name are passed on without checks, and
     * "Done" is printed whatever the call finds.
     */
    public void _ecmRemoveClusterRepoAccount(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String uniqueName = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-u")) {
                    uniqueName = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmRemoveClusterRepoAccount - ")
                        .append("account: ").append(account).append(" - ").append("uniqueName: ")
                        .append(uniqueName).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.removeClusterAccountEntry(account, uniqueName);
            intr.println("Done");

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowClusterGroupRepoStrategy(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoStrategy - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoStrategyEntry result = ClusterGroupRepoManager.getClusterGroupStrategy();
            if (result == null) {
                intr.println("No strategy set");
            } else {
                intr.println(result.toString());
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * -r and -e can be repeated, and each one adds a pattern to its list. When none are given,
     * empty lists are passed on, not null.
     */
    public void _ecmSetClusterGroupRepoStrategy(final EcmCommandInterpreter intr) {
        try {
            String clusterUrlForNewAccounts = null;
            List<String> restrictedAccountsAndNamePattern = new LinkedList<String>();
            List<String> excludedAccountsAndNamePattern = new LinkedList<String>();
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-c")) {
                    clusterUrlForNewAccounts = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    // A flag given as the last token adds a null element to the list.
                    String next = intr.nextArgument();
                    restrictedAccountsAndNamePattern.add(next);
                } else if (argument.equals("-e")) {
                    String next = intr.nextArgument();
                    excludedAccountsAndNamePattern.add(next);
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // Only the cluster URL goes into the audit entry; the restricted and excluded
                // patterns are not recorded.
                auditMessage = new StringBuilder().append("ecmSetClusterGroupRepoStrategy - ")
                        .append("clusterUrlForNewAccounts: ")
                        .append(clusterUrlForNewAccounts).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.setClusterGroupStrategy(clusterUrlForNewAccounts, restrictedAccountsAndNamePattern,
                    excludedAccountsAndNamePattern);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }


    
    
    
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





	public void _ecmCfCreate(EcmCommandInterpreter intr)
	{
		try
		{
			String org = null;
			String space = null;
			String serviceInstanceId = null;
			// An unknown flag throws at once, so no partial parse goes on. The outer catch turns
			// that throw into an error message on the console. A flag given twice keeps its last
			// value, and a flag at the end with no value leaves null.
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-o"))
				{
					org = intr.nextArgument();

				} else if (argument.equals("-sp"))
				{
					space = intr.nextArgument();

				} else if (argument.equals("-si"))
				{
					serviceInstanceId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			// Blank and whitespace-only values count as missing. The isEmpty checks are already
			// covered by the trim().isEmpty checks.
			if ((space == null) || space.isEmpty() || space.trim().isEmpty()
					|| (org == null) || org.isEmpty() || org.trim().isEmpty()
					|| (serviceInstanceId == null) || serviceInstanceId.isEmpty()
					|| serviceInstanceId.trim().isEmpty())
			{
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			// A failing audit log is only traced and never stops the command. auditMessage is
			// built first, so the trace carries the text that could not be written.
			try
			{
				auditMessage = "_ecmCfCreate" + " - org: " + org + " - space: " + space + " - serviceInstanceId: " + serviceInstanceId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Only the space, org and service instance ID come from the console. Every other
			// argument to create is fixed at null or 0.
			EcmPair<String, String> repoIdKeyPair = CloudFoundryCommandWrapper.create(space, org, serviceInstanceId, null, null, 0L,null);
			intr.println("Repo with ID " + repoIdKeyPair.getFirst() + " with key " + repoIdKeyPair.getSecond() + " created");
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmCfDelete(EcmCommandInterpreter intr)
	{
		try
		{
			String serviceInstanceId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-si"))
				{
					serviceInstanceId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if ((serviceInstanceId == null) || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty())
			{
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmCfDelete" + " - serviceInstanceId: " + serviceInstanceId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// A false result means no repository was found for the ID, not that the delete failed.
			// Failures come back as exceptions and land in the catch below.
			boolean deleted = CloudFoundryCommandWrapper.delete(serviceInstanceId);
			if (deleted){
				intr.println("Cloud Foundry default tenant removed");
			}
			else {
				intr.println("No repository exists for serviceInstanceId: " + serviceInstanceId);
			}
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmCfBind(EcmCommandInterpreter intr)
	{
		try
		{
			String serviceInstanceId = null;
			String bindingId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-si"))
				{
					serviceInstanceId = intr.nextArgument();

				} else if (argument.equals("-bi"))
				{
					bindingId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if ((serviceInstanceId == null) || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty()
				|| (bindingId == null) || bindingId.isEmpty() || bindingId.trim().isEmpty())
			{
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmCfBind" + " - serviceInstanceId: " + serviceInstanceId + " - bindingId: " + bindingId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			String repoKey = CloudFoundryCommandWrapper.bind(serviceInstanceId, bindingId);
			intr.println("Repo Key:" + repoKey);
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmCfUnbind(EcmCommandInterpreter intr)
	{
		try
		{
			String serviceInstanceId = null;
			String bindingId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-si"))
				{
					serviceInstanceId = intr.nextArgument();

				} else if (argument.equals("-bi"))
				{
					bindingId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if ((serviceInstanceId == null) || serviceInstanceId.isEmpty() || serviceInstanceId.trim().isEmpty()
				|| (bindingId == null) || bindingId.isEmpty() || bindingId.trim().isEmpty())
			{
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmCfUnbind" + " - serviceInstanceId: " + serviceInstanceId + " - bindingId: " + bindingId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			boolean removed = CloudFoundryCommandWrapper.unbind(serviceInstanceId, bindingId);
			if (removed)
			{
				intr.println("binding removed");
			}
			else {
				intr.println("binding not existent");
			}
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Unlike the Cloud Foundry commands, this handler parses and audits outside any try. A wrong
	 * flag or a failing audit log reaches the caller instead of being printed here.
	 */
	public void _s3DeleteObject(EcmCommandInterpreter intr)
	{
		String key = null;
		for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
		{
			if (argument.equals("-k"))
			{
				key = intr.nextArgument();
			}
			else
			{
				throw new IllegalArgumentException("wrong argument: " + argument);
			}
		}
		// Only null is rejected, so an empty or blank key still goes on to the delete.
		if ((key == null))
		{
			intr.println(ERROR);
			return;
		}
		String auditMessage = "_deleteS3Object" + " - key: " + key;

		// The audit has no catch of its own. If it fails, the delete is never tried.
		MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		try 
		{
			CloudFoundryConsoleCommandWrapper cfw = CloudFoundryConsoleCommandWrapperImpl.getInstance();
			boolean result = cfw.deleteS3Object(key);
			intr.println("Deletion successfull: "+result);
		}
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * This command writes no audit entry. The prefix may be empty, because only null is rejected.
	 */
	public void _s3ShowKeys(EcmCommandInterpreter intr)
	{
		String prefix = null;
		for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
		{
			if (argument.equals("-p"))
			{
				prefix = intr.nextArgument();
			}
			else
			{
				throw new IllegalArgumentException("wrong argument: " + argument);
			}
		}
		if ((prefix == null))
		{
			intr.println(ERROR);
			return;
		}

		
		try 
		{
			CloudFoundryConsoleCommandWrapper cfw = CloudFoundryConsoleCommandWrapperImpl.getInstance();
			Set<String> result = cfw.getS3Keys(prefix);
			// An empty result prints a count of 0 and the separator line, with no keys after it.
			intr.println("Number of found keys: "+result.size());
			intr.println("--------");
			for( String key : result)
			{
				intr.println(key);
			}		
		}
		catch(Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmHelpS3(EcmCommandInterpreter intr)
	{
		intr.println( MESSAGES_S3 );
	}

	/**
	 * Neither -r nor -t is required here. Missing values reach the upgrader as null, and the audit
	 * message shows them as "null".
	 */
	public void _ecmArchiveLinkStartUpgrade(EcmCommandInterpreter intr)
	{
		try
		{
			String repositoryId = null;
			String tenantId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-r"))
				{
					repositoryId = intr.nextArgument();

				} else if (argument.equals("-t"))
				{
					tenantId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmArchiveLinkStartUpgrade" + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			// Nothing is printed on success. The console shows output only when an exception
			// occurs.
			ArchiveLinkUpgrader.archiveLinkStartUpgrade(repositoryId, tenantId);
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Like the start command, this passes null for any option that was left out.
	 */
	public void _ecmArchiveLinkUpgradeStatus(EcmCommandInterpreter intr)
	{
		try
		{
			String repositoryId = null;
			String tenantId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-r"))
				{
					repositoryId = intr.nextArgument();

				} else if (argument.equals("-t"))
				{
					tenantId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmArchiveLinkUpgradeStatus" + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			String report = ArchiveLinkUpgrader.archiveLinkUpgradeStatus(repositoryId, tenantId);
			intr.println(report);
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmArchiveLinkRemoveStatus(EcmCommandInterpreter intr)
	{
		try
		{
			String repositoryId = null;
			String tenantId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-r"))
				{
					repositoryId = intr.nextArgument();

				} else if (argument.equals("-t"))
				{
					tenantId = intr.nextArgument();

				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmArchiveLinkRemoveStatus" + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			String report = ArchiveLinkUpgrader.archiveLinkRemoveStatus(repositoryId, tenantId);
			intr.println(report);
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Prints diagnostic views of the MongoDB setup and takes no options. Any flags given to it are
	 * never read.
	 */
	public void _ecmMongoDbInfos(EcmCommandInterpreter intr)
	{
		try
		{
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmMongoDbInfos" + " -";

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The returned instance is thrown away. The call is kept only for whatever getInstance
			// sets up, and it runs before the admin readers below.
			SystemDao.getInstance();
			
			intr.println("Mongo DB Infos");
			
			List<ServerAddress> foundAdresses = MongoDbAdminReader.getFoundAdresses(null);
			intr.println("\n\n*********** getFoundAdresses *************************************************");
			intr.println(foundAdresses);
			
			// false lists every member; the true call below leaves out hidden members and
			// arbiters, as the headings state. Either call may return null, which prints "no
			// member".
			List<Member> memberAll = MongoDbWriteAnalyzer.getMemberObjects(false);
			intr.println("\n\n*********** getMemberObjects All *************************************************");
			if(memberAll != null) {
				for(Member next : memberAll) {
					intr.println(next);
				}
			}
			else {
				intr.println("no member");
			}
			
			List<Member> memberNoHiddenAndArbiters = MongoDbWriteAnalyzer.getMemberObjects(true);
			intr.println("\n\n*********** getMemberObjects no hidden and arbiters *************************************************");
			
			if(memberNoHiddenAndArbiters != null) {
				for(Member next : memberNoHiddenAndArbiters) {
					intr.println(next);
				}
			}
			else {
				intr.println("no member");
			}

			// The replica set config and the per-server status are read only outside the Cloud
			// Foundry runtime.
			if (ConstDbsAndCollections.isCloudFoundryRuntime() == false){
				BasicDBList configMember = MongoDbAdminReader.getReplicationSetMember();
				intr.println("\n\n*********** getReplicationSetConfig *************************************************");
				if(configMember == null) {
					intr.println("no config");
				}
				else {
					intr.println(configMember);
				}
			}
			
			if (ConstDbsAndCollections.isCloudFoundryRuntime() == false){
				// No null check is made here, unlike the member lists. A null list would throw and
				// fall into the catch after earlier sections were already printed.
				List<BasicDBObject> replStatus = MongoDbAdminReader.getReplStatusOfAllConfiguredMongos();
				intr.println("\n\n*********** Server Status of all configured Mongo DBs *************************************************");
				for(BasicDBObject next : replStatus) {
					intr.println(next);
				}
			}
			
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetQueryable(EcmCommandInterpreter intr)
	{
		try
		{
			String repositoryId = null;
			String tenantId = null;
			// -p may be given more than once. Each one adds a property ID in order, and duplicates
			// are kept.
			List<String> propertyIds = new LinkedList<String>();
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-r"))
				{
					repositoryId = intr.nextArgument();

				} else if (argument.equals("-t"))
				{
					tenantId = intr.nextArgument();

				} else if (argument.equals("-p"))
				{
					propertyIds.add(intr.nextArgument());
				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			// Here null is the only check for the IDs, so empty strings pass. At least one -p is
			// required.
			if ((repositoryId == null) || (tenantId == null) || propertyIds.isEmpty())
			{
				intr.println(ERROR);
				return;
			}

			String auditMessage = null;
			try
			{
				auditMessage = "_ecmSetQueryable" + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - propertyIds: " + propertyIds;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// true marks the properties as queryable; the non-queryable command makes the same
			// call with false. The result only tells whether any type definition changed.
			boolean somethingChanged = MongoServiceCommandWrapper.ecmSetQueryable(repositoryId, tenantId, propertyIds, true);
			if (somethingChanged){
				intr.println("Types where changed");
			}
			else {
				intr.println("Types did not need to be changed");
			}
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmSetNonQueryable(EcmCommandInterpreter intr)
	{
		try
		{
			String repositoryId = null;
			String tenantId = null;
			List<String> propertyIds = new LinkedList<String>();
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
			{
				if (argument.equals("-r"))
				{
					repositoryId = intr.nextArgument();

				} else if (argument.equals("-t"))
				{
					tenantId = intr.nextArgument();

				} else if (argument.equals("-p"))
				{
					propertyIds.add(intr.nextArgument());
				} else
				{
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if ((repositoryId == null) || (tenantId == null) || propertyIds.isEmpty())
			{
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try
			{
				auditMessage = "_ecmSetNonQueryable" + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - propertyIds: " + propertyIds;

				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e)
			{
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			boolean somethingChanged = MongoServiceCommandWrapper.ecmSetQueryable(repositoryId, tenantId, propertyIds, false);
			if (somethingChanged){
				intr.println("Types where changed");
			}
			else {
				intr.println("Types did not need to be changed");
			}
		} catch (Exception e)
		{
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Shares its handling with the non-queryable variant, which differs only in the flag passed.
	 */
	public void _ecmMassSetQueryable(EcmCommandInterpreter intr)
	{
		boolean isQueryable = true;
		massSetQueryable(intr, isQueryable);
	}

	public void _ecmMassSetNonQueryable(EcmCommandInterpreter intr)
	{
		boolean isQueryable = false;
		massSetQueryable(intr, isQueryable);
	}
	/**
	 * Both options may be left out, and the connect call then gets null. Parsing errors are thrown
	 * to the caller. Only connect and test failures are caught and printed, and they are not
	 * logged.
	 */
	public void _ecmTestCmisClient(EcmCommandInterpreter intr) {
		String account = null;
		String repoName = null;
		for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument())
		{
			if (argument.equals("-a"))
			{
				account = intr.nextArgument();
			} else if (argument.equals("-n"))
			{
				repoName = intr.nextArgument();
			}else
			{
				throw new IllegalArgumentException("wrong argument: " + argument);
			}
		}
		
		try {
			CmisClient cmisCli = CmisClient.getInstance();
			// The tenant ID is looked up from the account value used as an alias.
			cmisCli.connect(account, repoName, TenantMapperUtil.getTenantIdFromAlias(account));
			String message = cmisCli.doTest(null);
			intr.println("CMIS Test-Result: " + message);
		}catch(Exception ex) {
			intr.println("Error in CMIS client connection: " + ex.getMessage());
		}
	}





    /**
     * Lists tenant repositories matching the given regex filters and, only with -set, changes the
     * queryable flag of the given property ids. Without -set it is a dry run that prints what
     * would change. At least one filter and one -p are required; -skip and -max page through the
     * matching tenants.
     */
    public static void massSetQueryable(EcmCommandInterpreter intr, boolean isQueryable) {
		try {
			// init with the values from command line
			String accountRegEx = null; // account name ?
			String repNameRegEx = null; // repository name ?
			String repUniqueNameRegEx = null; // repository unique name ?
			String repDescrRegEx = null; // repository description ?
			String tenantRegEx = null; // tenant id ?
			List<String> propertyIds = new LinkedList<String>();
			boolean set = false;
			Integer skipCount = null;
			Integer maxTenantRepos = null;

			// read command line values
			String arg = intr.nextArgument();
			while (arg != null) {
				if (arg.equals("-set")) {
					set = true;
				} else if (arg.equals("-a")) {
					accountRegEx = intr.nextArgument();
				} else if (arg.equals("-n")) {
					repNameRegEx = intr.nextArgument();
				} else if (arg.equals("-u")) {
					repUniqueNameRegEx = intr.nextArgument();
				} else if (arg.equals("-d")) {
					repDescrRegEx = intr.nextArgument();
				} else if (arg.equals("-t")) {
					tenantRegEx = intr.nextArgument();
				} else if (arg.equals("-p")) {
					propertyIds.add(intr.nextArgument());
				} else if (arg.equals("-skip")) {
					// A non-numeric value throws NumberFormatException, which the outer catch
					// reports.
					skipCount = new Integer(intr.nextArgument());
				} else if (arg.equals("-max")) {
					maxTenantRepos = new Integer(intr.nextArgument());
				} else {
					throw new IllegalArgumentException("wrong argument: " + arg);
				}

				// read next
				arg = intr.nextArgument();
			}

            String auditMessage = null;
            // Audit logging is best effort; a failure is traced but does not stop the command.
            try {
                auditMessage = "_ecmMassSetQueryable - accountRegEx: " + accountRegEx
                    + " - repUniqueNameRegEx: " + repUniqueNameRegEx + " - repNameRegEx: "
                    + repNameRegEx + " - repDescrRegEx: " + repDescrRegEx + " - tenantRegEx: "
                    + tenantRegEx + " - set: " + set + " - propertyIds: " + propertyIds;
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

			// check parameters
			if ((accountRegEx == null) && (repNameRegEx == null) &&
					(repUniqueNameRegEx == null) && (repDescrRegEx == null) &&
					(tenantRegEx == null)) {
				intr.println("Invalid argument: All restrictions are null!");
				return;
			}
			if (propertyIds.isEmpty()) {
				intr.println(ERROR);
				return;
			}

			// get relevant repos
			List<RepositoryConfigEntry> repositoryConfigEntries =
					MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, repDescrRegEx, null);

			LinkedList<String> failedTenantRepos = new LinkedList<String>();
			int counter = 0;
			int numOfIdentifiedForChange = 0;
			int numOfChanged = 0;
			// iterate repos
			for (RepositoryConfigEntry entry : repositoryConfigEntries) {

				// The cap counts identified tenant repos, not changed ones, so a dry run and a
				// -set run with the same -max and -skip select the same tenants.
				if ((maxTenantRepos != null) && (maxTenantRepos <= numOfIdentifiedForChange)) {
					// check if limit was reached
					break;
				}
				List<TenantInfo> tenants = entry.getTenantInfos();
				// iterate tenants for the current repos
				for (TenantInfo tenantInfo : tenants) {

					// Checked again inside the tenant loop because one repository can hold many
					// tenants; without it the cap would only be enforced between repositories.
					if ((maxTenantRepos != null) && (maxTenantRepos <= numOfIdentifiedForChange)) {
						// check if limit was reached
						break;
					}
					if ((tenantRegEx == null) ||
							tenantInfo.getTenantId().matches(tenantRegEx)) {
						// Only tenants that match the tenant filter are counted, so -skip skips
						// matching tenants, not raw entries. Example: -skip 3 passes over the
						// first three matches and starts at the fourth.
						counter++;
						// skipCount >= counter skips exactly skipCount matches; with -skip 0
						// nothing is skipped.
						if ((skipCount != null) && (skipCount >= counter)) {
							// skip this item
							continue;
						}
					} else {
						// go on to next item
						continue;
					}

					// log current tenant
					String message = "Account: " + entry.getAccount() + " - Repo Name: " +
							entry.getRepositoryUniqueName() + " - Repo ID: " +
							entry.getRepositoryId() + " - Tenant: " + tenantInfo.getTenantId();
					intr.println(message);
					numOfIdentifiedForChange++;

					if (set) {
						// execute change
						try {
							// The return value is false when nothing needed changing, so
							// numOfChanged can be lower than numOfIdentifiedForChange even with no
							// failures.
							boolean somethingChanged = MongoServiceCommandWrapper.ecmSetQueryable(entry.getRepositoryId(), tenantInfo.getTenantId(), propertyIds, isQueryable);
							if (somethingChanged) {
								numOfChanged++;
							}
						} catch (RuntimeException e) {
							failedTenantRepos.add(message);
							Tracer.logError(logger, "changing property failed for repo " + entry.getRepositoryId() + " for tenant " + tenantInfo.getTenantId(), e, null, null);
						}
					}
				}
			}
			intr.println("\n******************************************");
			intr.println("Done");
			if (set) {
				if (failedTenantRepos.size() > 0) {
					intr.println("Failed tenant repos: ");
					for (String next : failedTenantRepos) {
						intr.println(next);
					}
				}
				intr.println("Tenants repos changed: " + numOfChanged + " - Failed to change: " + failedTenantRepos.size() + " Identified for change: " + numOfIdentifiedForChange);
			} else {
				intr.println("Tenant repos identified for change: " + numOfIdentifiedForChange);
			}
        } catch (Exception e) {
        	logException(e, intr);
        	intr.println("An error occured: " + e.getMessage());
        }

    }
    
    /**
     * Prints the stored credentials from the domain DB. If none are stored, reads the flags
     * ECM_RUNS_IN_TEST_MODE and ECM_RUNS_LOCAL from the config file instead and reports them.
     */
    public void _ecmShowMongodbPass(EcmCommandInterpreter intr) {

        boolean ECM_RUNS_IN_TEST_MODE = false;
        boolean ECM_RUNS_LOCAL = false;
    		
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();
        // On a read error the empty list is kept, so the config file branch runs.
        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if(listResponse.isEmpty()) {
        	// Data not stored in domain DB
        	intr.println("Data not stored in domain DB: ");
	        Dictionary<String,String> currentRawConfiguration = new Hashtable<String, String>();
	        String MONGO_CONFIG_FILE_FULL_PATH = "config_master/com.sap.ecm.gateway.mongodb.web/test.cfg";
	
	        // Data stored on config file
	        Properties properties = new Properties();
	        BufferedInputStream stream = null;
	
	        try {
	
	            FileInputStream fileInStream = new FileInputStream(MONGO_CONFIG_FILE_FULL_PATH);
	            stream = new BufferedInputStream(fileInStream);
	
	            properties.load(stream);
	
	            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
	            if (!entrySet.isEmpty()) {
	                for (Map.Entry<Object, Object> entry : entrySet) {
	                    currentRawConfiguration.put((String) entry.getKey(), (String) entry.getValue());
	                }
	            }
	        } catch (FileNotFoundException e) {
	            intr.println(e.getMessage());
	        	return;
	        } catch (IOException e) {
	        	intr.println(e.getMessage());
	            throw new CmisRuntimeException(e.getMessage(), e);
	        } finally {
	            EcmUtils.close(stream);
	        }
	
	        if (currentRawConfiguration != null) {
	            // Check if running in test mode or locally
	            if (currentRawConfiguration.get("ECM_RUNS_IN_TEST_MODE") != null
	                    && currentRawConfiguration.get("ECM_RUNS_IN_TEST_MODE").equals("true")) {
	                ECM_RUNS_IN_TEST_MODE = true;
	            }
	            if (currentRawConfiguration.get("ECM_RUNS_LOCAL") != null
	                    && currentRawConfiguration.get("ECM_RUNS_LOCAL").equals("true")) {
	                ECM_RUNS_LOCAL = true;
	            }
	            
	        }
        } else {
        	// Data stored in domain DB
        	intr.println("Data stored in Domain Db: ");
        	// Two entries hold user and password only; four entries also hold the search user and
        	// password at index 2 and 3. Any other size prints nothing.
        	if(listResponse.size() == 2) {
        		String ECM_MONGODB_USER = listResponse.get(0);
                String ECM_MONGODB_PWD = listResponse.get(1);
        		// show user/password
                // Mongo DB
        		intr.println("Mongo Db userid is :"+ECM_MONGODB_USER);
        		intr.println("Mongo Db Password :"+ECM_MONGODB_PWD);
        	}
        	if(listResponse.size() == 4){
        		String ECM_ELASTICSEARCH_USER = listResponse.get(2);
                String ECM_ELASTICSEARCH_PW = listResponse.get(3);
        		intr.println("Elasticserach userid is :"+ECM_ELASTICSEARCH_USER);
        		intr.println("Mongo Db Password is :"+ECM_ELASTICSEARCH_PW);
        	}
        }
        
        if(ECM_RUNS_IN_TEST_MODE || ECM_RUNS_LOCAL) {
        	if(ECM_RUNS_IN_TEST_MODE) {
        		intr.println("ECM is running in test mode ");
        	}
        	if(ECM_RUNS_LOCAL) {
        		intr.println("ECM is running local ");
        	}
        }
        
    }

    /**
     * Stores user and password only when nothing is stored yet; use the update command to replace
     * existing values.
     */
    public void _ecmSetMongodbUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // Both values must be present
        if (mongodbUsrId == null || mongodbPw == null) {
            intr.println(ERROR);
            return;
        }

        // If reading fails the list stays empty, so the write below is still attempted.
        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (!listResponse.isEmpty()) {
            intr.println("User/Password already present in Domain Db ");
            return;
        }

        // Set Password Map
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } //_ecmSetMongodbUsrPass

    /**
     * Stores both credential pairs at once, only when nothing is stored yet. Order gives index 0
     * to 3 as read by the show command.
     */
    public void _ecmSetMongoElasticUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;
        String elasticUsrId = null;
        String elasticPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else if (arg.equals("-eu")) {
                elasticUsrId = intr.nextArgument();
            } else if (arg.equals("-ep")) {
                elasticPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // All values must be present
        if (mongodbUsrId == null || mongodbPw == null || elasticUsrId == null || elasticPw == null) {
            intr.println(ERROR);
            return;
        }

        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (!listResponse.isEmpty()) {
            intr.println("User/Password already present in Domain Db ");
            return;
        }

        // Set Password
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        passManager.setPassword(elasticUsrId);
        passManager.setPassword(elasticPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } // _ecmSetMongoElasticUsrPass

    /**
     * Overwrites an existing user and password; refuses when nothing is stored, so the set command
     * must run first.
     */
    public void _ecmUpdateMongodbUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // Both values must be present
        if (mongodbUsrId == null || mongodbPw == null) {
            intr.println(ERROR);
            return;
        }

        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (listResponse.isEmpty()) {
            intr.println("Mongo DB User/Password not present in Domain Db ");
            intr.println("Set Mongo DB User/Password in Domain Db ");
            return;
        }

        // Set Password
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } //_ecmUpdateMongodbUsrPass

    /**
     * Prints the summed data size per tenant for one repository, given with -r.
     */
    public void _ecmGetStaticDataForTenant(EcmCommandInterpreter intr) {
		String arg = intr.nextArgument();
		String repositoryId = null;

		while (arg != null) {
			if (arg.equals("-r")) {
				repositoryId = intr.nextArgument();
			} else {
				throw new IllegalArgumentException("wrong argument: " + arg);
			}
			// read next
			arg = intr.nextArgument();
		} // while

		if (repositoryId == null) {
			intr.println(ERROR);
			return;
		}

        long size=0l;
		String tenant = null;
        HashMap<String,List<DbStatistic>> result = SystemDao.getInstance().getTenantStatisticData(repositoryId);
        HashMap<String,Long> tenantData = new HashMap<String,Long>();
        if(result != null){
            Set<Map.Entry<String,List<DbStatistic>>> entrySet = result.entrySet();
            for(Map.Entry<String,List<DbStatistic>> entry : entrySet){
                tenant = entry.getKey();
                // A null tenant key keeps the size of the previous entry, or 0 if it is the first.
                if(tenant != null) {
                    // Reset per tenant so sizes do not add up across tenants.
                    size = 0l;
                    List<DbStatistic> value = entry.getValue();
                    for(DbStatistic data : value){
                        size += data.getDataSize();
                    }
                }
                tenantData.put(tenant, size);
            }
        }

        intr.println(tenantData);
	}

    // ---- disaster recovery and cluster group repo transport, called by the osgi console (030) ----

    private static String MESSAGES_DISASTER_RECOVERY = "\n--- ECM Commands for Disaster Recovery ---\n"
            + "\tecmDisasterRecoveryStart <target system url> [<proxy host> <proxy port>] [force] - starts the replication to the recovery landscape\n"
            + "\tecmDisasterRecoveryStop - stops the replication\n"
            + "\tecmDisasterRecoveryState - shows the replication settings\n"
            + "\tecmDisasterRecoveryFreeBlockedAccount <account> / ecmDisasterRecoveryUnfreeBlockedAccount <account> - frees / blocks again an account blocked by the recovery\n"
            + "\tecmDisasterRecoveryShowBlockedAccounts - lists blocked and freed accounts\n"
            + "\tecmDisasterRecoveryShowActivations / ecmDisasterRecoveryShowRunningActivations - lists all / the replicating tenant repositories\n"
            + "\tecmDisasterRecoveryTriggerReplication <repositoryId> <tenantId> <contentDbName> - replicates a tenant repository\n"
            + "\tecmDisasterRecoveryTakeOver <time in ms> / ecmDisasterRecoveryTakeOverState - takes over on the recovery landscape / shows its state\n"
            + "\tecmDisasterRecoveryIsPdrEnabled <account> - shows if premium disaster recovery is enabled for the account\n"
            + "\tecmDisasterRecoveryActivatePartition <partition> - activates a partition on the recovery landscape\n"
            + "\tecmClusterGroupRepoTransport <source cluster url> <target cluster url> <source repositoryId> <target repositoryId> - transports a repository\n\t";

    public void _ecmHelpDisasterRecovery(EcmCommandInterpreter intr) {
        intr.println(MESSAGES_DISASTER_RECOVERY);
    }

    private interface DrCall { void run(EcmCommandInterpreter intr, EcmContext context) throws Exception; }

    private static void runDr(String name, EcmCommandInterpreter intr, DrCall call) {
        try {
            writeAuditLog("_" + name);
            call.run(intr, EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
            intr.println(DONE);
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmDisasterRecoveryStart(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryStart", intr, (i, c) -> {
            String url = i.nextArgument();
            String host = i.nextArgument();
            String port = "force".equals(host) ? null : i.nextArgument();
            DisasterRecoveryManager.startDisasterRecovery(url, "force".equals(host) ? null : host, port,
                    "force".equals(host) || "force".equals(i.nextArgument()));
        });
    }

    public void _ecmDisasterRecoveryStop(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryStop", intr, (i, c) -> DisasterRecoveryManager.stopDisasterRecovery(c, System.currentTimeMillis()));
    }

    public void _ecmDisasterRecoveryState(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryState", intr, (i, c) -> i.println(DisasterRecoveryManager.getDisasterRecoveryInfo()));
    }

    public void _ecmDisasterRecoveryFreeBlockedAccount(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryFreeBlockedAccount", intr, (i, c) -> DisasterRecoveryActivationSynchronizer.freeBlockedAccount(i.nextArgument(), c));
    }

    public void _ecmDisasterRecoveryUnfreeBlockedAccount(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryUnfreeBlockedAccount", intr, (i, c) -> DisasterRecoveryActivationSynchronizer.unfreeBlockedAccount(i.nextArgument(), c));
    }

    public void _ecmDisasterRecoveryShowBlockedAccounts(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryShowBlockedAccounts", intr, (i, c) -> {
            i.println("Blocked: " + DisasterRecoveryActivationSynchronizer.getBlockedAccounts(c));
            i.println("Freed: " + DisasterRecoveryActivationSynchronizer.getFreedAccounts(c));
        });
    }

    public void _ecmDisasterRecoveryShowActivations(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryShowActivations", intr, (i, c) -> {
            for (DisasterRecoveryTenantRepoInfo info : DisasterRecoveryTenantRepoManager.getActiveTenantRepos(null, null, null, c)) {
                i.println(info.toReadableString());
            }
        });
    }

    public void _ecmDisasterRecoveryShowRunningActivations(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryShowRunningActivations", intr, (i, c) -> {
            for (DisasterRecoveryTenantRepoInfo info : DisasterRecoveryTenantRepoManager.getActiveTenantRepos(null, null, null, c)) {
                if (info.isReplicate()) {
                    i.println(info.toReadableString());
                }
            }
        });
    }

    public void _ecmDisasterRecoveryTriggerReplication(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryTriggerReplication", intr, (i, c) -> DisasterRecoverySynchronizer.triggerReplicationLoop(i.nextArgument(), i.nextArgument(), i.nextArgument(), c));
    }

    public void _ecmDisasterRecoveryTakeOver(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryTakeOver", intr, (i, c) -> DisasterRecoveryTakeoverManager.takeOver(Long.parseLong(i.nextArgument()), i));
    }

    public void _ecmDisasterRecoveryTakeOverState(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryTakeOverState", intr, (i, c) -> i.println(DisasterRecoveryTakeoverStateHelper.getState(c)));
    }

    public void _ecmDisasterRecoveryIsPdrEnabled(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryIsPdrEnabled", intr, (i, c) -> i.println(DisasterRecoveryActivationSynchronizer.isPdrEnabledInLandscape(i.nextArgument())));
    }

    public void _ecmDisasterRecoveryActivatePartition(EcmCommandInterpreter intr) {
        runDr("ecmDisasterRecoveryActivatePartition", intr, (i, c) -> DisasterRecoveryManager.activatePartition(i.nextArgument()));
    }

    public void _ecmClusterGroupRepoTransport(EcmCommandInterpreter intr) {
        runDr("ecmClusterGroupRepoTransport", intr, (i, c) -> ClusterGroupRepoTransportManager.transport(i.nextArgument(), i.nextArgument(), i.nextArgument(), i.nextArgument()));
    }
}
