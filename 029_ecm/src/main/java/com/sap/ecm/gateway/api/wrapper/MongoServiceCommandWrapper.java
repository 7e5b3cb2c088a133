/*
 * Static facade for administration commands: nearly every public method obtains an admin
 * EcmContext (plain, tenant-scoped or account-scoped) and hands the call to SystemDao,
 * RepositoryDao, MongoService, BackendDao or a Mongo config helper, sometimes turning the result
 * into printable lines. A few methods do more work of their own. ecmAnalyze walks a folder tree
 * breadth first and can be ended from another thread through the volatile analyzeStop flag, which
 * ecmAnalyzeStop sets and each new ecmAnalyze clears. batchCommand reads a command file and
 * dispatches each line by reflection to a "_name" method of CommandImpl. runTransport decides
 * whether an export or import runs on the caller's thread or is started in the background. The
 * listing, statistics, restore and content methods filter or read data in memory after fetching
 * it.
 */
package com.sap.ecm.gateway.api.wrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.log4j.Logger;

import com.mongodb.CommandResult;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.cmis.services.TransportServiceEcm;
import com.sap.ecm.gateway.commands.CommandImpl;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commands.EcmCommandPrinter;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.AccountRestriction;
import com.sap.ecm.gateway.commons.mongo.DeletedRepoEntry;
import com.sap.ecm.gateway.commons.mongo.ExternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbAccountRestrictionHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeletedReposHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbExternalConfigHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.GeneralSystemInfoChanges;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlParallelThreads;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlVirusScanner;
import com.sap.ecm.gateway.commons.resourcecontrol.ReadSimulator;
import com.sap.ecm.gateway.commons.resourcecontrol.WriteSimulator;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.NonRecursiveObjectDataTreeTraverser;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.mongo.accessors.DbAndConfigAccessor;
import com.sap.ecm.gateway.mongo.repository.BackendDao;
import com.sap.ecm.gateway.mongo.repository.ChangeMasterPasswordSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.ProblemCache;

/**
 * Static entry points of the administration commands (console, ExtendedAdminCommandsServlet,
 * batch files): each runs the backend call under an admin context.
 */
public class MongoServiceCommandWrapper {

	/**
	 * Used by removeClosedAccount and downloadContent to trace failures that they catch instead of
	 * rethrowing.
	 */
	private static Logger logger = Logger.getLogger(MongoServiceCommandWrapper.class);

	/** General string prefix holding the content removal delay in ms. */
	private static final String CONTENT_REMOVAL_DELAY = "contentRemovalDelay:";

	/**
	 * Volatile so that a stop set by ecmAnalyzeStop on one thread is seen by the loop of
	 * ecmAnalyze running on another. There is one flag for the whole class, so a stop ends every
	 * analysis running at that moment. ecmAnalyze clears it when it starts, which means a stop
	 * issued before an analysis begins has no effect on it.
	 */
	private static volatile boolean analyzeStop = false;

	/**
	 * Each method calls this again instead of keeping a context, so every backend call is handed
	 * whatever EcmConfigForMongoDbMaster returns at that moment.
	 */
	private static EcmContext admin() {
		return EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
	}

	/**
	 * Tenant-scoped variant used wherever a call works on one tenant's repository data rather than
	 * on the global configuration.
	 */
	private static EcmContext admin(String tenant) {
		return EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
	}

	/**
	 * The account reaches the DAO only through this context. The setter is applied to the object
	 * returned by admin().
	 */
	private static EcmContext adminForAccount(String account) {
		EcmContext context = admin();
		context.setAccount(account);
		return context;
	}

	/**
	 * Every configuration call in this class goes through this single SystemDao instance.
	 */
	private static SystemDao dao() {
		return SystemDao.getInstance();
	}

	// ---------------- audit and status ----------------

	public static void auditLogOsgi(String auditMessage) {
		AuditLog.logMessageOsgi(auditMessage);
	}

	public static List<String> getEcmStatus(boolean advanced) {
		return dao().getEcmStatus(advanced);
	}

	public static List<String> getInternalStatus(boolean advanced) {
		return dao().getInternalStatus(advanced);
	}

	/**
	 * Lists at most the last 20 problems of the type (errors (default), warnings, infos) created
	 * after the time stamp; the first line gives their number.
	 */
	public static String showErrorsOrWarnings(long timeStampBefore, String type) {
		// Any type other than "warnings" or "infos", including null, selects the errors.
		List<ProblemCache.ProblemCacheEntry> problems;
		if ("warnings".equals(type)) {
			problems = ProblemCache.getWarnings(timeStampBefore);
		} else if ("infos".equals(type)) {
			problems = ProblemCache.getInfos(timeStampBefore);
		} else {
			problems = ProblemCache.getErrors(timeStampBefore);
		}
		// An empty list gives this message instead of a count line.
		if (problems.isEmpty()) {
			return "no problems found";
		}
		StringBuilder sb = new StringBuilder("Number of problems: " + problems.size() + "\n");
		// Keeps at most the 20 entries at the end of the list. With 35 problems, from = 15 and
		// entries 15 to 34 are printed. With 7 problems, from = 0 and all of them are printed. The
		// header line still reports the full count, 35 or 7.
		int from = Math.max(0, problems.size() - 20);
		for (ProblemCache.ProblemCacheEntry entry : problems.subList(from, problems.size())) {
			sb.append(entry.toString()).append("\n");
		}
		return sb.toString();
	}

	public static void createErrors(String type, Long numOfErrors) {
		// numOfErrors is unboxed on every check, so it must not be null. Zero creates nothing. The
		// messages are numbered from 1, so 3 produces "created by ecmCreateErrors: 1" through
		// "...: 3", each added to the cache chosen by type in the same way as
		// showErrorsOrWarnings.
		for (long i = 0; i < numOfErrors; i++) {
			String message = "created by ecmCreateErrors: " + (i + 1);
			if ("warnings".equals(type)) {
				ProblemCache.addWarning(message, null);
			} else if ("infos".equals(type)) {
				ProblemCache.addInfo(message, null);
			} else {
				ProblemCache.addError(message, null);
			}
		}
	}

	public static List<EcmPair<String, Integer>> getMostActiveAccounts(int maxNumOfAccounts) {
		return EcmResourceControlParallelThreads.getMostActiveAcccounts(maxNumOfAccounts);
	}

	public static void enableBackProcs(boolean enabled) {
		BackendDao.enableBackProcs(enabled);
	}

	public static void backProcessRun(String process) {
		BackendDao.backProcessRun(process);
	}

	public static boolean backProcessesAreRunning(List<String> failedProcesses) {
		return BackendDao.backProcessesAreRunning(failedProcesses);
	}

	public static CommandResult getSeverStatus() {
		// Server status is read from the master metadata database reached through the admin
		// context.
		return MongoDbAdminReader.getSeverStatus(EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(admin()));
	}

	/** Reads every repository info once, so each tenant repository is loaded into the caches. */
	public static void touchAll() {
		// The repository info returned for each tenant is thrown away. Only the call itself
		// matters here. Each tenant gets its own tenant-scoped context.
		for (RepositoryConfigEntry entry : dao().getAllConfigEntries(true, admin())) {
			for (String tenant : entry.getTenants()) {
				RepositoryDao.getRepositoryDao(admin(tenant), entry.getRepositoryId()).getRepositoryInfo();
			}
		}
	}

	public static long calculateNumberOfNodes(String treeDeep, String numberOfBranches, String numberOfDocuments) {
		// The three strings are parsed with Integer.parseInt, so a null or non-numeric argument
		// throws NumberFormatException before DataCreator runs.
		return DataCreator.calculateNumberOfNodes(Integer.parseInt(treeDeep), Integer.parseInt(numberOfBranches),
				Integer.parseInt(numberOfDocuments));
	}

	public static void createZip(String repositoryId, String tenantId, String folder, String filename) {
		// Extraction runs in the tenant's context, so it reads that tenant's copy of the
		// repository.
		new DataExtractor(admin(tenantId)).createZip(repositoryId, folder, filename);
	}

	public static void extractZip(String repositoryId, String tenantId, String source, String target) {
		new DataExtractor(admin(tenantId)).extractFile(repositoryId, source, target);
	}

	/**
	 * Creates numOfReps repositories named prefix0..n in the account, each with numOfTenants
	 * tenants prefix0..m, and fills every tenant repository with a test folder tree.
	 */
	public static void ecmCreateRepTenData(String account, String prefixUniqueRepName, Integer numOfReps,
			String prefixTenants, Integer numOfTenants, Integer treeDepth, Integer numOfBranches, Integer numOfDocs,
			String rootFolderName) {
		// Repository r is named prefix+r and uses that same string as unique name, display name
		// and description. For example, prefix "rep" with 2 repositories and tenant prefix "t"
		// with 3 tenants gives rep0 and rep1, each holding tenants t0, t1 and t2. The tenant set
		// is rebuilt on every pass, so each repository receives its own set.
		for (int r = 0; r < numOfReps; r++) {
			Set<String> tenants = new HashSet<String>();
			for (int t = 0; t < numOfTenants; t++) {
				tenants.add(prefixTenants + t);
			}
			String uniqueName = prefixUniqueRepName + r;
			// The repository is created as account-public with only the tenants set. The returned
			// ID is then used to fill each tenant.
			String repositoryId = configureRepository(account, uniqueName, uniqueName, uniqueName, null, null, null,
					true, tenants, null, null, null, null, null, null);
			for (String tenant : tenants) {
				// Content sizes, sample folder, type and tag distribution are left null, so only
				// the tree shape comes from the caller.
				new DataCreator(admin(tenant)).createFolderHierarchy(repositoryId, rootFolderName, null, null,
						treeDepth, numOfBranches, numOfDocs, null, null, null);
			}
		}
	}

	public static void createData(String repositoryId, String tenantId, String treeDeep, String numberOfBranches,
			String numberOfDocuments, String rootFolderName, String contentSize, String upperContentSize,
			String sampleFolder, String type) {
		// Same as the overload below, with no document tag value distribution.
		createData(repositoryId, tenantId, treeDeep, numberOfBranches, numberOfDocuments, rootFolderName, contentSize,
				upperContentSize, sampleFolder, type, null);
	}

	public static void createData(String repositoryId, String tenantId, String treeDeep, String numberOfBranches,
			String numberOfDocuments, String rootFolderName, String contentSize, String upperContentSize,
			String sampleFolder, String type, String docTagValueDist) {
		// The content sizes are optional: null stays null. The tree depth, branch and document
		// counts go through parseInt and must be numeric.
		new DataCreator(admin(tenantId)).createFolderHierarchy(repositoryId, rootFolderName,
				contentSize == null ? null : Integer.valueOf(contentSize),
				upperContentSize == null ? null : Integer.valueOf(upperContentSize), Integer.parseInt(treeDeep),
				Integer.parseInt(numberOfBranches), Integer.parseInt(numberOfDocuments), sampleFolder, type,
				docTagValueDist);
	}

	// ---------------- load and analysis ----------------

	public static EcmPair<Integer, Integer> getCpuUsage(String process, EcmCommandInterpreter intr) throws Exception {
		// The pair holds the number of processors the JVM sees first and the CPU usage that the
		// virus scanner resource control reports for the process second.
		return new EcmPair<Integer, Integer>(Runtime.getRuntime().availableProcessors(),
				EcmResourceControlVirusScanner.getCpuUsage(process));
	}

	public static void simulateReadContent(List<String> accSpecList, long numOfCores,
			long bytesPerMilliForCoreUsagePercentage, long updateTime, String variant, EcmCommandInterpreter intr) {
		// Starts the read simulation; simulateReadContentStop ends it.
		ReadSimulator.start(accSpecList, numOfCores, bytesPerMilliForCoreUsagePercentage, intr);
	}

	public static void simulateReadContentStop() {
		ReadSimulator.stopSimulation();
	}

	public static void simulateWriteContent(ArrayList<ArrayList<Long>> accountList, EcmCommandInterpreter intr) {
		// Starts the write simulation for the given account lists; simulateWriteContentStop ends
		// it.
		WriteSimulator.startSimulation(accountList, intr);
	}

	public static void simulateWriteContentStop() {
		WriteSimulator.stopSimulation();
	}

	public static void enableProfiling(List<String> userList, Long durationBorder, Boolean enabled) {
		dao().enableProfiling(userList, durationBorder, enabled, admin());
	}

	/** Counts the nodes below the folder at path (reading their content if asked); ecmAnalyzeStop ends it. */
	public static long ecmAnalyze(String repositoryId, String tenantId, String path, boolean readContent,
			EcmCommandPrinter printer) throws Exception {
		// The shared flag is cleared first, so a stop left over from an earlier run does not end
		// this one at once.
		analyzeStop = false;
		MongoService service = new MongoService(admin(tenantId));
		// The start folder is resolved by path through the CMIS-level service. Its children are
		// then read directly through RepositoryDao.
		ObjectData folder = service.getObjectByPath(repositoryId, path);
		EcmAnalyzeCounter counter = new EcmAnalyzeCounter();
		// A FIFO queue: ids are appended with add and taken with removeFirst, so the tree is
		// walked level by level without recursion.
		LinkedList<String> folderIds = new LinkedList<String>();
		folderIds.add(folder.getId());
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId);
		// The stop flag is checked only before each folder is taken from the queue, so the folder
		// in progress finishes and the count covers it completely.
		while (!folderIds.isEmpty() && !analyzeStop) {
			for (ObjectDataMongo child : repDao.getChildren(folderIds.removeFirst())) {
				// Every child is counted, folders and documents alike, but the start folder itself
				// is not. A start folder with 2 documents and 1 subfolder holding 3 documents
				// gives 2 + 1 + 3 = 6.
				counter.addOne(printer);
				if (child.isFolder()) {
					folderIds.add(child.getId());
				} else if (readContent) {
					// Content is read only for documents and only when readContent is set. An
					// exception while reading is not caught and ends the whole analysis.
					ContentStream stream = service.getContentStream(repositoryId, child.getId(), null, null, null, null);
					if (stream != null) {
						try (InputStream in = stream.getStream()) {
							byte[] buffer = new byte[8192];
							// The bytes are read into the buffer and discarded. The loop stops
							// when read returns -1 at the end of the stream.
							while (in.read(buffer) >= 0) {
							}
						}
					}
				}
			}
		}
		return counter.getCounter();
	}

	public static CommandWrapperTreeOperator ecmAnalyzeDepth(String repositoryId, String tenantId, String objectId,
			EcmCommandPrinter printer) {
		// The operator gets the tenant and the printer and is returned to the caller, who reads
		// what it gathered during the traversal that starts at objectId.
		CommandWrapperTreeOperator operator = new CommandWrapperTreeOperator(tenantId, printer);
		NonRecursiveObjectDataTreeTraverser.doForTree(operator, repositoryId, objectId);
		return operator;
	}

	public static void ecmAnalyzeStop() {
		// Seen by the loop of a running ecmAnalyze through the volatile field.
		analyzeStop = true;
	}

	/**
	 * Runs each line of the input file as a console command ("ecmXyz arg1 arg2 ..."), writes the
	 * command and its output to the report file and returns a summary.
	 */
	public static String batchCommand(String inBatchFilename, String outReportFilename) throws Exception {
		// done counts commands that returned normally. failed counts unknown names and commands
		// that threw.
		int done = 0;
		int failed = 0;
		// Both files use UTF-8. try-with-resources closes both even when an exception leaves the
		// loop.
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(inBatchFilename), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(
						new FileOutputStream(outReportFilename), StandardCharsets.UTF_8))) {
			// One CommandImpl instance serves every line, so whatever state it keeps carries over
			// from one command to the next.
			CommandImpl commandImpl = new CommandImpl();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				// Blank lines and lines starting with "#" are skipped. They are neither echoed to
				// the report nor counted.
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// Splits on runs of whitespace. "ecmShowRepository  abc  t1" gives
				// ["ecmShowRepository", "abc", "t1"]. parts[0] names the command and the rest
				// become its arguments.
				final String[] parts = line.split("\\s+");
				// The command is echoed before its output, so the report reads as command, output,
				// command, output, in order.
				out.println("> " + line);
				try {
					// getMethod finds only a public method, including inherited ones, named "_"
					// plus the command, with exactly one EcmCommandInterpreter parameter.
					// "ecmShowRepository" therefore looks for "_ecmShowRepository".
					Method method = CommandImpl.class.getMethod("_" + parts[0], EcmCommandInterpreter.class);
					final PrintWriter writer = out;
					// The interpreter hands out the remaining parts as arguments and sends every
					// println to the report file instead of a console.
					method.invoke(commandImpl, new EcmCommandInterpreter() {
						// Starts at 1 to skip the command name in parts[0].
						int next = 1;

						@Override
						public String nextArgument() {
							// Returns the arguments in order and then null once they run out. With
							// three parts, the calls return parts[1], parts[2], then null, and
							// keep returning null after that.
							return next < parts.length ? parts[next++] : null;
						}

						@Override
						public void println(String s) {
							writer.println(s);
						}

						@Override
						public void println(Object o) {
							writer.println(o);
						}

						@Override
						public void println() {
							writer.println();
						}
					});
					// Reached only when invoke returns normally.
					done++;
				} catch (NoSuchMethodException e) {
					out.println("unknown command: " + parts[0]);
					failed++;
				} catch (InvocationTargetException e) {
					out.println("error: " + e.getCause());
					failed++;
				}
			}
		}
		// The summary counts unknown names and failed commands together in the second number.
		return "Done: " + done + " commands executed, " + failed + " failed or unknown - report in " + outReportFilename;
	}

	// ---------------- repository configuration ----------------

	public static RepositoryConfigEntryMongo getRepositoryConfigEntry(String repositoryId) {
		return dao().getConfigEntry(repositoryId, admin());
	}

	public static String configureRepository(String account, String repositoryUniqueName,
			String repositoryDisplayName, String description, String appId, RepoKeyAndId repoKeyAndId,
			String certSubject, boolean isAccountPublic, Set<String> tenants, Boolean enableVirusScanner,
			String virusScannerProfile, AdditionalRepositorySettings additionalSettings,
			Integer contentEncryptionKeyLength, Boolean isFullTextIndexed, Set<String> fullTextOptions) {
		// The account is passed only inside the context built by adminForAccount. The null
		// argument between virusScannerProfile and additionalSettings is fixed here for every
		// caller.
		return dao().configureRepository(repositoryUniqueName, repositoryDisplayName, description, appId,
				repoKeyAndId, certSubject, isAccountPublic, tenants, enableVirusScanner, virusScannerProfile, null,
				additionalSettings, contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions,
				adminForAccount(account));
	}

	public static String configureRepositoryByVisibility(String account, String repositoryUniqueName,
			String repositoryDisplayName, RepoKeyAndId repoKeyAndId, String certSubject, String visibility,
			String appId, String description, String tenant, Boolean enableVirusScanner, String virusScannerProfile,
			String contentStorageTypeRestriction, AdditionalRepositorySettings additionalSettings,
			boolean strongEncryption, boolean isFullTextIndexed, Set<String> fullTextOptions) {
		HashSet<String> tenants = new HashSet<String>();
		// A null tenant leaves the set empty, so the repository is configured with no tenant.
		if (tenant != null) {
			tenants.add(tenant);
		}
		// The restriction string must match an enum constant name exactly, or valueOf throws
		// IllegalArgumentException. strongEncryption selects the 256 key length constant,
		// otherwise null is passed.
		return dao().configureRepositoryByVisibility(repositoryUniqueName, repositoryDisplayName, repoKeyAndId,
				certSubject, visibility, appId, description, tenants, enableVirusScanner, virusScannerProfile,
				contentStorageTypeRestriction == null ? null
						: ContentStorageTypeRestriction.valueOf(contentStorageTypeRestriction),
				additionalSettings, strongEncryption ? Const.CONTENT_ENCR_KEY_LENGTH_256 : null, isFullTextIndexed,
				fullTextOptions, null, adminForAccount(account));
	}

	public static void configureRepositoryForTransfer(RepositoryConfigEntryMongo configEntry, EcmContext context) {
		dao().configureRepositoryForTransfer(configEntry, context);
	}

	public static void deleteRepositoryEntry(String repositoryId) {
		dao().deleteRepositoryEntry(repositoryId, admin());
	}

	/** Removes all tenants of the repository (which deletes its config entry with the last one), or the entry itself when it has none. */
	public static void forceDeleteRepository(String repositoryId, EcmContext context) {
		// Reads the entry in the caller's context rather than a fresh admin one.
		RepositoryConfigEntryMongo entry = dao().getConfigEntry(repositoryId, context);
		if (entry.getTenants() != null && !entry.getTenants().isEmpty()) {
			// The tenants are copied into a new set before they are handed to removeTenants, so
			// the removal does not work on the entry's own collection.
			dao().removeTenants(repositoryId, new HashSet<String>(entry.getTenants()), context);
		} else {
			dao().deleteRepositoryEntry(repositoryId, context);
		}
	}

	/**
	 * Lists (remove == false) or deletes all repositories of an account together with their
	 * tenants; returns whether everything could be removed.
	 */
	public static boolean removeClosedAccount(String account, boolean remove, EcmCommandInterpreter intr) {
		boolean ok = true;
		// Pattern.quote makes the account match literally, and String.matches needs the whole
		// value to match. Account "acc.1" therefore matches only "acc.1": it does not match
		// "accX1", and it does not match "acc.12".
		for (RepositoryConfigEntry entry : listAll(Pattern.quote(account), null, null, null, null)) {
			// intr may be null, for runs that print nothing.
			if (intr != null) {
				intr.println((remove ? "Deleting " : "") + "repository: " + entry.getRepositoryId() + " - "
						+ entry.getRepositoryUniqueName() + " - tenants: " + entry.getTenants());
			}
			if (remove) {
				try {
					// Deletion runs with the plain admin context, not one scoped to the account.
					forceDeleteRepository(entry.getRepositoryId(), admin());
				} catch (Exception e) {
					ok = false;
					Tracer.logError(logger, "removeClosedAccount " + entry.getRepositoryId(), e, null, null);
					if (intr != null) {
						intr.println("Failed: " + e.getMessage());
					}
				}
			}
		}
		return ok;
	}

	// ---------------- tenants ----------------

	public static void addTenant(String repositoryId, String tenantId, Integer contentEncryptionKeyLength,
			Boolean isFullTextIndexed, Set<String> fullTextOptions) {
		dao().addTenant(repositoryId, tenantId, contentEncryptionKeyLength, isFullTextIndexed, fullTextOptions,
				admin());
	}

	public static void addTenants(String repositoryId, Set<String> tenants, boolean isStrongEncryption,
			Set<String> fullTextOptions, boolean isFullText) {
		dao().addTenants(repositoryId, tenants, isStrongEncryption ? Const.CONTENT_ENCR_KEY_LENGTH_256 : null,
				isFullText, fullTextOptions, admin());
	}

	public static void removeTenant(String repositoryId, String tenantId) {
		dao().removeTenant(repositoryId, tenantId, admin());
	}

	public static void removeTenants(String repositoryId, Set<String> tenants) {
		dao().removeTenants(repositoryId, tenants, admin());
	}

	public static void changeTenant(String repositoryId, String oldTenant, String newTenant) {
		dao().changeTenant(repositoryId, oldTenant, newTenant, admin());
	}

	public static List<DeletedRepoEntry> getDeletedTenantRepos(String account, String repositoryId,
			String uniqueName, String tenant, long sinceTimestamp, long untilTimestamp, String contentDbName) {
		return MongoDbDeletedReposHelper.getEntries(account, repositoryId, uniqueName, tenant, sinceTimestamp,
				untilTimestamp, contentDbName, admin());
	}

	/** Adds the deleted tenants back to their repositories (whose data is still kept). */
	public static void restoreDeletedRepos(String account, Date deletedSince, EcmCommandInterpreter intr) {
		// 14 days in milliseconds is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000. The L makes the
		// product long. A deletedSince 15 days back throws, one 13 days back passes.
		if (System.currentTimeMillis() - deletedSince.getTime() > 14L * 24 * 60 * 60 * 1000) {
			throw new CmisInvalidArgumentException("not more than 14 days possible");
		}
		// Takes entries of the account deleted between deletedSince and now, with no filter on
		// repository, unique name, tenant or content data base.
		for (DeletedRepoEntry entry : getDeletedTenantRepos(account, null, null, null, deletedSince.getTime(),
				System.currentTimeMillis(), null)) {
			// intr is used without a null check here, so this method needs a real interpreter.
			intr.println("Restoring: " + entry);
			try {
				// Each tenant is added back with null key length and full-text settings. A failing
				// entry is reported and the next one is still tried.
				addTenant(entry.getRepositoryId(), entry.getTenant(), null, null, null);
			} catch (Exception e) {
				intr.println("Failed: " + e.getMessage());
			}
		}
	}

	// ---------------- repository settings ----------------

	public static void setKeys(String repositoryId, List<RepoKeyAndId> keys, Boolean addRemoveKey) {
		// The null argument is fixed here; only the keys and the add or remove switch come from
		// the caller.
		dao().setRepKeysOrCertSubjects(repositoryId, keys, addRemoveKey, null, admin());
	}

	public static void setKeys(String repositoryId, List<String> keys) {
		// The plain string keys are converted to RepoKeyAndId, and addRemoveKey is passed as null.
		setKeys(repositoryId, RepoKeyAndId.convert(keys), null);
	}

	public static void setForRepository(String repositoryId, String account, String repositoryUniqueName,
			Boolean enableVirusScanner, Boolean virusScannerAllowFailure, Boolean enableChangeLog,
			long changeLogTimeout, Boolean removeOutdateRetentions, ChangeRepoSettings changeRepoSettings,
			Integer versioningStrategy, Integer maxNumOfVersions) {
		dao().setForRepository(repositoryId, account, repositoryUniqueName, enableVirusScanner,
				virusScannerAllowFailure, enableChangeLog, changeLogTimeout, removeOutdateRetentions,
				changeRepoSettings, versioningStrategy, maxNumOfVersions, admin());
	}

	/** tenant "*" sets the profile for all tenants of the repository. */
	public static void setVirusProfile(String repositoryId, String tenant, Boolean enabled, String profile,
			boolean virusScannerAllowFailure) {
		Set<String> tenants = new HashSet<String>();
		// "*" takes every tenant in the repository's config entry. A tenant literally named "*"
		// therefore cannot be set on its own through this method.
		if ("*".equals(tenant)) {
			tenants.addAll(dao().getConfigEntry(repositoryId, admin()).getTenants());
		} else {
			tenants.add(tenant);
		}
		for (String next : tenants) {
			// Each tenant is set separately with its own tenant-scoped context.
			DbAndConfigAccessor.setVirusProfile(repositoryId, admin(next), enabled, profile,
					virusScannerAllowFailure);
		}
	}

	public static String checkRepositoryKey(String repositoryId, String tenantId, String key) {
		RepositoryConfigEntryMongo entry = dao().getConfigEntry(repositoryId, admin(tenantId));
		// An unsecured repository gives this message without looking at the key.
		if (!entry.isKeySecured()) {
			return "Repository is not secured by a key";
		}
		// The key is checked against the hash key infos stored in the config entry.
		return HashKeyInfo.validateKey(key, entry.getHashKeyInfos()) ? "Key is valid" : "Key is NOT valid";
	}

	/** Adds cmis:all for the user on the node at path. */
	public static void addFullPermission(String repositoryId, String tenant, String user, String path) {
		MongoService service = new MongoService(admin(tenant));
		ObjectData object = service.getObjectByPath(repositoryId, path);
		List<String> permissions = new ArrayList<String>();
		permissions.add("cmis:all");
		List<Ace> aces = new ArrayList<Ace>();
		aces.add(new AccessControlEntryImpl(new AccessControlPrincipalDataImpl(user), permissions));
		// The ACL is applied to the object found by path, with no entries to remove, so existing
		// entries stay, and with propagation.
		service.applyAcl(repositoryId, object.getId(), new AccessControlListImpl(aces), null,
				AclPropagation.PROPAGATE, null);
	}

	public static void ecmPutArchiveLinkCert(String repositoryId, String tenantId, String certificate) {
		// ecmDeleteArchiveLinkCert below uses the same setter with null.
		DbAndConfigAccessor.setArchiveLinkCert(repositoryId, admin(tenantId), certificate);
	}

	public static void ecmDeleteArchiveLinkCert(String repositoryId, String tenantId) {
		DbAndConfigAccessor.setArchiveLinkCert(repositoryId, admin(tenantId), null);
	}

	// ---------------- listing ----------------

	public static List<RepositoryConfigEntry> listAll() {
		// All further listing and filtering in this class starts from this full list.
		return dao().getAllConfigEntries(true, admin());
	}

	/** Entries whose fields match all given regular expressions (null = any) and repository ID. */
	public static List<RepositoryConfigEntry> listAll(String accountRegEx, String uniqueNameRegEx,
			String nameRegEx, String descriptionRegEx, String repositoryId) {
		List<RepositoryConfigEntry> result = new ArrayList<RepositoryConfigEntry>();
		for (RepositoryConfigEntry entry : listAll()) {
			// Every filter must pass. A null filter accepts anything. The repository ID is
			// compared exactly, not as a regular expression.
			if (matches(accountRegEx, entry.getAccount()) && matches(uniqueNameRegEx, entry.getRepositoryUniqueName())
					&& matches(nameRegEx, entry.getRepositoryName())
					&& matches(descriptionRegEx, entry.getDescription())
					&& (repositoryId == null || repositoryId.equals(entry.getRepositoryId()))) {
				result.add(entry);
			}
		}
		return result;
	}

	private static boolean matches(String regEx, String value) {
		// A null regex accepts any value, even null. A non-null regex rejects a null value.
		// matches anchors at both ends, so "acc.*" accepts "acc1" but "cc" does not accept "acc".
		return regEx == null || (value != null && value.matches(regEx));
	}

	public static List<String> showRepository(String repositoryId, String tenantId, boolean extended) {
		List<String> result = new ArrayList<String>();
		// The pair holds the repository's config entry and the chosen tenant's info. The first
		// three lines of the result are built from these two.
		EcmPair<RepositoryConfigEntryMongo, TenantInfoMongo> entry = dao().getConfigEntry(repositoryId, tenantId,
				admin());
		RepositoryConfigEntryMongo repository = entry.getFirst();
		TenantInfoMongo tenant = entry.getSecond();
		result.add("Repository ID: " + repository.getRepositoryId() + " - unique name: "
				+ repository.getRepositoryUniqueName() + " - name: " + repository.getRepositoryName() + " - account: "
				+ repository.getAccount());
		result.add("Description: " + repository.getDescription() + " - application: " + repository.getAppId());
		result.add("Tenant: " + tenant.getTenantId() + " - meta data db: " + tenant.getMetaDataDbName()
				+ " - content db: " + tenant.getContentDbName() + " - created by: " + tenant.getCreatingUser());
		// The two extended lines need the tenant's repository data. The node count is taken with
		// no type or date filter.
		if (extended) {
			RepositoryDao repDao = RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId);
			result.add("Repository info: " + repDao.getRepositoryInfo());
			result.add("Number of nodes: " + repDao.countNodes(null, null, null, null));
		}
		return result;
	}

	public static RepositoryConfigEntryMongo showRepositoryForName(String account, String uniqueName) {
		// The unique name is looked up in the account-scoped context.
		return dao().getConfigEntryByUniqueRepName(uniqueName, null, adminForAccount(account));
	}

	public static String showTenantIdForAlias(String tenantAlias) {
		try {
			// The checked EcmInternalException is rethrown as an unchecked CmisRuntimeException
			// that keeps its message and cause. showTenantAliasForId does the same.
			return TenantMapperUtil.getTenantIdFromAlias(tenantAlias);
		} catch (com.sap.ecm.server.internal.EcmInternalException e) {
			throw new org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException(e.getMessage(), e);
		}
	}

	public static String showTenantAliasForId(String tenantId) {
		try {
			return TenantMapperUtil.getTenantAliasFromId(tenantId);
		} catch (com.sap.ecm.server.internal.EcmInternalException e) {
			throw new org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException(e.getMessage(), e);
		}
	}

	public static Set<String> getAccounts() {
		return dao().getAccounts(admin());
	}

	public static String getStatisticsAsString(boolean fromCache, String account) {
		StringBuilder sb = new StringBuilder();
		// One line per statistic, each ending in a newline. An empty list gives an empty string.
		for (DbStatistic statistic : dao().getStatistics(fromCache, account, admin())) {
			sb.append(statistic.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Statistics of the stored data bases without storage sizes, filtered by repository, deletion
	 * mark date, tenant, creating user, status (DbStatistic.NOT_REFERENCED for data bases no config
	 * entry refers to) and data base name.
	 */
	public static List<DbStatistic> getStatisticsWithoutStorageData(String repositoryId, Date markedBefore,
			String tenant, String creatingUser, String state, String dbName) {
		List<DbStatistic> result = new ArrayList<DbStatistic>();
		// Every statistic from the backend is filtered in memory. Each null filter accepts all.
		for (DbStatistic statistic : dao().getStatisticsFromBackend(false, null, true, admin())) {
			if ((repositoryId == null || repositoryId.equals(statistic.getRepositoryId()))
					&& (tenant == null || tenant.equals(statistic.getTenant()))
					&& (creatingUser == null || creatingUser.equals(statistic.getCreatingUser()))
					&& (dbName == null || dbName.equals(statistic.getDbName()))
					&& (markedBefore == null || (statistic.getMarkedForDeletion() != null
							&& statistic.getMarkedForDeletion() < markedBefore.getTime()))
					&& (state == null || state.equals(statistic.getDbStatus()))) {
				result.add(statistic);
			}
		}
		return result;
	}

	public static List<DbStatistic> removeNotReferencedDbsOrColls(List<DbStatistic> statistics) {
		return dao().removeNotReferencedDbsOrColls(statistics, 0, admin());
	}

	// ---------------- objects and content ----------------

	public static long countNodes(String repositoryId, String tenantId, String nodeType, String baseType,
			Date startDate, Date untilDate) {
		// A null type or date is passed through unchanged.
		return RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId).countNodes(nodeType, baseType,
				startDate, untilDate);
	}

	public static String getObjectInfo(String repositoryId, String tenant, String objectId) {
		return RepositoryDao.getRepositoryDao(admin(tenant), repositoryId).getObject(objectId).toString();
	}

	public static String getObjectInfoByPath(String repositoryId, String tenant, String path) {
		// The path is first resolved to an ID, and the object is then read again by that ID.
		ObjectData object = new MongoService(admin(tenant)).getObjectByPath(repositoryId, path);
		return getObjectInfo(repositoryId, tenant, object.getId());
	}

	/** Writes the content to path/filename; false (the failure logged) if that is not possible. */
	public static boolean downloadContent(String repositoryId, String tenant, String objectId, Path path,
			String filename) {
		try {
			ContentStream stream = new MongoService(admin(tenant)).getContentStream(repositoryId, objectId, null, null,
					null, null);
			// No stream means no content. The method returns false without logging anything.
			if (stream == null) {
				return false;
			}
			try (InputStream in = stream.getStream();
					OutputStream out = new FileOutputStream(new File(path.getPath(), filename))) {
				byte[] buffer = new byte[8192];
				// Writes exactly the n bytes each read returned and stops when read gives -1.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			}
			return true;
		} catch (Exception e) {
			Tracer.logError(logger, "downloadContent " + repositoryId + " " + objectId, e, repositoryId, null);
			return false;
		}
	}

	/** Reads the whole content of the object; returns null if it is readable, else the problem. */
	public static String checkContent(MongoService mongoService, String repositoryId, ObjectDataMongo object) {
		try {
			ContentStream stream = mongoService.getContentStream(repositoryId, object.getId(), null, null, null,
					null);
			// An object without a content stream counts as readable.
			if (stream != null) {
				try (InputStream in = stream.getStream()) {
					byte[] buffer = new byte[8192];
					while (in.read(buffer) >= 0) {
					}
				}
			}
			return null;
		} catch (Exception e) {
			// Both a failed fetch and a failed read end up here. The object's ID goes into the
			// message, so callers can tell a problem apart from success by a non-null result.
			return "content of " + object.getId() + " not readable: " + e.getMessage();
		}
	}

	public static void objectDelete(String repositoryId, String tenantId, String objectId) {
		// Deletes the object in the tenant's context.
		new MongoService(admin(tenantId)).deleteObject(repositoryId, objectId, true, null);
	}

	public static List<FailedToDeleteData> treeDelete(String repositoryId, String tenantId, String objectId) {
		List<FailedToDeleteData> result = new ArrayList<FailedToDeleteData>();
		FailedToDeleteData failed = new MongoService(admin(tenantId)).deleteTree(repositoryId, objectId, true,
				UnfileObject.DELETE, true, null);
		// Failure data is added only when it carries at least one ID. An empty result therefore
		// means no failed deletions were reported.
		if (failed != null && failed.getIds() != null && !failed.getIds().isEmpty()) {
			result.add(failed);
		}
		return result;
	}

	// ---------------- general settings ----------------

	public static void setGeneralString(String generalString, boolean set) {
		// set decides whether the string is added or removed.
		dao().setGeneralString(generalString, set, admin());
	}

	public static void setContentStoreIdentifier(String contentStoreIdentifier) {
		dao().setContentStoreIdentifier(contentStoreIdentifier, admin());
	}

	public static Set<String> getGeneralStrings() {
		return dao().getGeneralStrings(admin());
	}

	public static void setWriteConcern(Integer numOfWrites, String writeType) {
		dao().setWriteConcern(numOfWrites, writeType, admin());
	}

	public static void enableContentStore(boolean enabled) {
		dao().enableContentStore(enabled, admin());
	}

	public static void setNumberOfMixedDbs(int numOfMixedDbs) {
		dao().setNumberOfMixedDbs(numOfMixedDbs, admin());
	}

	public static void disableAuditLog(boolean disabled) {
		dao().disableAuditLog(disabled, admin());
	}

	/** Stored as general string (read back by EcmConfig.getContentRemovalDelay). */
	public static void setContentRemovalDelay(long delayInMillis) {
		// Every stored string with the prefix is removed before the new one is added, so exactly
		// one value stays. Removing after adding would also delete the new value whenever it
		// equals an old one.
		for (String old : dao().getGeneralStrings(CONTENT_REMOVAL_DELAY, admin())) {
			dao().setGeneralString(old, false, admin());
		}
		// A delay of 60000 is stored as "contentRemovalDelay:60000".
		dao().setGeneralString(CONTENT_REMOVAL_DELAY + delayInMillis, true, admin());
	}

	public static long getContentRemovalDelay() {
		// Reads the value back through EcmConfig, not through the stored general strings directly.
		return EcmConfig.getContentRemovalDelay();
	}

	/** The account restriction that the creation of a repository checks (DbAndConfigAccessor). */
	public static Long getMaxNumOfAccountRepos(String account) {
		AccountRestriction restriction = MongoDbAccountRestrictionHelper.getStoredAccountRestriction(account, admin());
		// Null when no restriction is stored for the account.
		return restriction == null ? null : restriction.getMaxNumberOfRepositories();
	}

	public static void setMaxNumOfAccountRepos(String account, long maxNum) {
		// upsert creates the restriction or replaces the stored one.
		MongoDbAccountRestrictionHelper.upsert(account, maxNum, admin());
	}

	public static void removeMaxNumOfAccountRepos(String account) {
		MongoDbAccountRestrictionHelper.delete(account, admin());
	}

	public static void showAllMaxNumOfAccountRepos(EcmCommandPrinter printer) {
		for (AccountRestriction restriction : MongoDbAccountRestrictionHelper.getStoredAccountRestrictions(admin())) {
			// One line per stored restriction, as "account: max".
			printer.println(restriction.getAccount() + ": " + restriction.getMaxNumberOfRepositories());
		}
	}

	public static void setTenantSeparationBorder(Long maxNumber) {
		dao().setTenantSeparationBorder(maxNumber, admin());
	}

	// ---------------- resource control, quota, account mapping ----------------

	public static void delayTenantRepo(String repositoryId, String tenant, long delayTime) {
		dao().delayTenantRepo(repositoryId, tenant, delayTime, admin());
	}

	public static void restrictParallelRequests(String repositoryId, String tenant, long maxNumOfParallelRequests) {
		dao().restrictParallelRequests(repositoryId, tenant, maxNumOfParallelRequests, admin());
	}

	public static void blockTenantRepo(String account, String repositoryId, String tenant, String user,
			AdoptionInfo adoptionInfo, boolean block) {
		dao().blockTenantRepo(account, repositoryId, tenant, user, block, adoptionInfo, admin());
	}

	public static List<String> getBlockedTenantRepos() {
		List<String> accounts = new ArrayList<String>();
		List<String> repos = new ArrayList<String>();
		List<String> tenants = new ArrayList<String>();
		List<String> users = new ArrayList<String>();
		// The DAO fills four parallel lists, and index i across them describes one blocked tenant
		// repository.
		dao().getBlockedTenantRepos(accounts, repos, tenants, users, admin());
		List<String> result = new ArrayList<String>();
		// Bounded by the repository list, so each of the other lists must hold at least as many
		// entries.
		for (int i = 0; i < repos.size(); i++) {
			result.add("account: " + accounts.get(i) + " - repository: " + repos.get(i) + " - tenant: "
					+ tenants.get(i) + " - user: " + users.get(i));
		}
		return result;
	}

	public static List<String> getDelayedTenantRepos() {
		List<String> repos = new ArrayList<String>();
		List<String> tenants = new ArrayList<String>();
		List<Long> delays = new ArrayList<Long>();
		// Same pattern of parallel lists as getBlockedTenantRepos, with the delay at the same
		// index.
		dao().getDelayedTenantRepos(repos, tenants, delays, admin());
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < repos.size(); i++) {
			result.add("repository: " + repos.get(i) + " - tenant: " + tenants.get(i) + " - delay: " + delays.get(i));
		}
		return result;
	}

	public static List<String> getRequestRestrictedTenantRepos() {
		List<String> repos = new ArrayList<String>();
		List<String> tenants = new ArrayList<String>();
		List<Long> maxNumbers = new ArrayList<Long>();
		// Same pattern again; maxNumbers.get(i) is the limit for repos.get(i) and tenants.get(i).
		dao().getRequestRestrictedTenantRepos(repos, tenants, maxNumbers, admin());
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < repos.size(); i++) {
			result.add("repository: " + repos.get(i) + " - tenant: " + tenants.get(i)
					+ " - max parallel requests: " + maxNumbers.get(i));
		}
		return result;
	}

	public static void addDisableQuota(String account) {
		dao().addDisableQuota(account, admin());
	}

	public static void removeDisableQuota(String account) {
		dao().removeDisableQuota(account, admin());
	}

	public static List<String> getDisableQuota() {
		return dao().getDisableQuota(admin());
	}

	public static void addAccountMapping(String accountToMap, String application, String accountToBeMappedOn) {
		dao().addAccountMapping(accountToMap, application, accountToBeMappedOn, admin());
	}

	public static void removeAccountMapping(String accountToMap, String application) {
		dao().removeAccountMapping(accountToMap, application, admin());
	}

	public static HashMap<String, HashMap<String, String>> getAccountMapping() {
		return dao().getAccountMapping(admin());
	}

	// ---------------- internal and external configuration ----------------

	public static List<InternalConfigEntry> getInternalConfigEntries(String nameSpace, String key) {
		// The null argument is fixed here; only the namespace and key come from the caller.
		return MongoDbInternalConfigHelper.getEntries(nameSpace, key, null, admin());
	}

	public static void insertInternalConfigEntriesSingleValue(String nameSpace, String key, String value,
			boolean writeToMajority) {
		// A single-value entry; insertInternalConfigEntriesMultiValues below stores a list under
		// the key instead.
		MongoDbInternalConfigHelper.insert(new InternalConfigEntry(nameSpace, key, value), writeToMajority, admin());
	}

	public static void updateInternalConfigEntriesSingleValue(String nameSpace, String key, String value,
			boolean writeToMajority) {
		MongoDbInternalConfigHelper.update(new InternalConfigEntry(nameSpace, key, value), writeToMajority, admin());
	}

	public static void insertInternalConfigEntriesMultiValues(String nameSpace, String key, List<String> values,
			boolean writeToMajority) {
		MongoDbInternalConfigHelper.insert(new InternalConfigEntry(nameSpace, key, values), writeToMajority, admin());
	}

	/** Replaces all values of the key by the given ones. */
	public static void updateInternalConfigEntriesMultiValues(String nameSpace, String key, List<String> values,
			boolean writeToMajority) {
		InternalConfigEntry entry = new InternalConfigEntry(nameSpace, key, values);
		// Removal comes first, so between this call and the insert the key has no values. If the
		// insert fails, the key stays empty.
		MongoDbInternalConfigHelper.removeAll(nameSpace, key, writeToMajority, admin());
		MongoDbInternalConfigHelper.insert(entry, writeToMajority, admin());
	}

	public static void removeInternalConfigEntries(String nameSpace, String key, boolean writeToMajority) {
		MongoDbInternalConfigHelper.removeAll(nameSpace, key, writeToMajority, admin());
	}

	public static List<ExternalConfigEntry> getExternalConfigEntries(String nameSpace, String key, String value) {
		// Passes namespace, key and value straight through.
		return MongoDbExternalConfigHelper.getEntries(nameSpace, key, value, admin());
	}

	public static void insertExternalConfigEntries(String nameSpace, String key, String value) {
		MongoDbExternalConfigHelper.insert(new ExternalConfigEntry(nameSpace, key, value), admin());
	}

	public static void removeExternalConfigEntries(String nameSpace, String key, String value) {
		MongoDbExternalConfigHelper.remove(new ExternalConfigEntry(nameSpace, key, value), admin());
	}

	// ---------------- type model ----------------

	/** Returns the IDs of the types that were not uploaded. */
	public static List<String> uploadModelForTenant(String repositoryId, String tenant, String path,
			boolean noblocking, boolean allowReplace) {
		List<String> result = new ArrayList<String>();
		// Collects only the IDs of the types the service returns.
		for (TypeDefinition type : new MongoService(admin(tenant)).uploadModelForTenant(repositoryId, path,
				noblocking, allowReplace)) {
			result.add(type.getId());
		}
		return result;
	}

	/** Returns a line per type of the repository model. */
	public static List<String> uploadModelForRepository(String repositoryId, String path, boolean noblocking,
			boolean allowReplace) {
		List<String> result = new ArrayList<String>();
		for (AbstractTypeDefinitionMongo type : new MongoService(admin()).uploadModelForRepository(repositoryId,
				path, noblocking)) {
			// Each line is prefixed with "type: ".
			result.add("type: " + type.getId());
		}
		return result;
	}

	public static List<TypeDefinition> getTypes(String repositoryId, String tenantId) {
		return RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId).getTypeDefinitions();
	}

	public static List<String> showRepositoryModel(String repositoryId, String tenantId) {
		List<String> result = new ArrayList<String>();
		for (AbstractTypeDefinitionMongo type : dao().getRepositoryModel(repositoryId, admin(tenantId))) {
			// A line looks like "myType (parent: cmis:document)". A type without a parent prints
			// "null" there.
			result.add(type.getId() + " (parent: " + type.getParentTypeId() + ")");
		}
		return result;
	}

	/** The index wishes (added/removed queryable properties) kept in the repository config entry. */
	public static List<String> showAddRemIndexes(String repositoryId, String tenantId) {
		RepositoryConfigEntryMongo entry = dao().getConfigEntry(repositoryId, admin(tenantId));
		List<String> result = new ArrayList<String>();
		// Both lists are printed as they are stored in the config entry.
		result.add("Added indexes: " + entry.getAdditionalIndexes());
		result.add("Removed indexes: " + entry.getRemovedIndexes());
		return result;
	}

	public static void clearModelCache(String repositoryId, String tenant) {
		// Clears the model cache in the tenant's context.
		new MongoService(admin(tenant)).clearModelCache(repositoryId);
	}

	public static List<List<String>> showIndexesOfDocCollection(String repositoryId, String tenant) {
		return RepositoryDao.getRepositoryDao(admin(tenant), repositoryId).getIndexesOfDocCollection();
	}

	public static void deleteType(String repositoryId, String tenant, String type) {
		new MongoService(admin(tenant)).deleteType(repositoryId, type, null);
	}

	/** Deletes the type in every tenant of the repository; returns a message per tenant. */
	public static List<String> deleteTypeForRepository(String repositoryId, String type) {
		List<String> result = new ArrayList<String>();
		// Each tenant is handled on its own. A failure becomes a message in the result instead of
		// an exception, and the remaining tenants are still tried.
		for (String tenant : dao().getConfigEntry(repositoryId, admin()).getTenants()) {
			try {
				deleteType(repositoryId, tenant, type);
				result.add("tenant " + tenant + ": deleted");
			} catch (Exception e) {
				result.add("tenant " + tenant + ": " + e.getMessage());
			}
		}
		return result;
	}

	public static void exportModel(String repositoryId, String tenant, String path) {
		new MongoService(admin(tenant)).exportModel(repositoryId, path);
	}

	public static void addIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds) {
		dao().addIndex(repositoryId, addQueryableTypes, propIds, admin());
	}

	public static void removeIndex(String repositoryId, boolean addQueryableTypes, List<String> propIds) {
		dao().removeIndex(repositoryId, addQueryableTypes, propIds, admin());
	}

	public static boolean ecmSetQueryable(String repositoryId, String tenantId, List<String> propertyIds,
			boolean queryable) {
		return RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId).setQueryable(propertyIds, queryable);
	}

	public static void changeTypeForObject(String repositoryId, String tenant, String objectId) {
		// Builds a query that selects the one document with this ID, limit 1, with the object ID
		// as identifier. changeType runs it on the calling thread.
		new ChangeTypeExecuter(repositoryId, tenant,
				"SELECT cmis:objectId FROM cmis:document WHERE cmis:objectId = '" + objectId + "'", 1, objectId)
						.changeType();
	}

	public static String changeTypeForTenantRepo(String repositoryId, String tenant, String statement, long limit) {
		// A new BSON ObjectId serves as the job identifier and is returned so the caller can refer
		// to the job. Unlike changeTypeForObject, the executer is run with start().
		String id = new org.bson.types.ObjectId().toString();
		new ChangeTypeExecuter(repositoryId, tenant, statement, limit, id).start();
		return id;
	}

	// ---------------- master password and partitions ----------------

	public static void setPassword(String password, String repeatedPassword) throws Exception {
		// Sets the master password in the admin context.
		ChangeMasterPasswordSynchronizer.setPassword(password, repeatedPassword, admin());
	}

	public static String getPathForApplication() throws Exception {
		return ChangeMasterPasswordSynchronizer.getPathForApplication();
	}

	public static void changeMasterPassword(String oldPassword, String newPassword, String repeatedNewPassword)
			throws Exception {
		ChangeMasterPasswordSynchronizer.changeMasterPassword(oldPassword, newPassword, repeatedNewPassword, admin());
	}

	public static void triggerMasterPasswordChange() {
		ChangeMasterPasswordSynchronizer.triggerMasterPasswordChange(admin());
	}

	public static String checkMasterPasswordChange(String password) {
		return ChangeMasterPasswordSynchronizer.checkMasterPasswordChange(password, admin());
	}

	public static void restoreMasterPasswords(List<String> passwords) {
		// The second argument is fixed to null; only the passwords come from the caller.
		ChangeMasterPasswordSynchronizer.restoreMasterPasswords(passwords, null, admin());
	}

	public static void checkMasterPasswordSync(String password, List<String> oldPasswords, boolean block,
			List<EcmPair<String, String>> repoIdTenantForPassword,
			List<EcmPair<String, String>> repoIdTenantForOldPassword,
			List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed,
			String account, String regExUniqueName, EcmCommandInterpreter intr) {
		// The four result lists are handed on unchanged. The fourth argument is fixed to null.
		ChangeMasterPasswordSynchronizer.checkMasterPasswordSync(password, oldPasswords, block, null,
				repoIdTenantForPassword, repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed,
				account, regExUniqueName, intr, admin());
	}

	public static void updateTenantRepoKeysSync(String account, String regExUniqueName,
			List<EcmPair<String, String>> repoIdTenantForPassword,
			List<EcmPair<String, String>> repoIdTenantForOldPassword,
			List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed,
			EcmCommandInterpreter intr) {
		ChangeMasterPasswordSynchronizer.updateTenantRepoKeysSync(account, regExUniqueName, repoIdTenantForPassword,
				repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed, intr, admin());
	}

	public static void resetHash(String repositoryId, String tenant) {
		// Unlike the other password calls, no admin context is passed.
		ChangeMasterPasswordSynchronizer.resetHash(repositoryId, tenant);
	}

	public static boolean resetMasterPasswordSync(String password, List<String> oldPasswords, boolean check,
			boolean block, List<EcmPair<String, String>> repoIdTenantForPassword,
			List<EcmPair<String, String>> repoIdTenantForOldPassword,
			List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed,
			EcmCommandInterpreter intr) {
		return ChangeMasterPasswordSynchronizer.resetMasterPasswordSync(password, oldPasswords, check, block,
				repoIdTenantForPassword, repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed, intr,
				admin());
	}

	public static void activatePartition(String partition, boolean forced, String mode, boolean local,
			EcmCommandInterpreter intr) throws java.io.IOException {
		// An IOException from the DAO reaches the caller unchanged.
		dao().activatePartition(partition, forced, mode, local, intr, admin());
	}

	public static List<String> checkPartitionSizesAndAdjustPartitionModes() {
		return dao().checkPartitionSizesAndAdjustPartitionModes(admin());
	}

	public static List<String> automatePartition(String partition, Boolean auto, Long threshold) {
		return dao().automatePartition(partition, auto, threshold, admin());
	}

	public static void cleanContentStoreRecycleBin() {
		// Empties the content store recycle bin in the admin context.
		ContentStoreHelper.emptyRecyclingBin(admin());
	}

	public static void cleanEmptyFoldersInContentStore(String repositoryId, String tenantId, Date startDate,
			Date untilDate) {
		RepositoryDao.getRepositoryDao(admin(tenantId), repositoryId).cleanEmptyFoldersInContentStore(startDate,
				untilDate);
	}

	// ---------------- backup ----------------

	public static boolean writeBlockDb(String contentDbName, Integer timeToWait) {
		// Hands the data base name and wait time straight to the DAO.
		return dao().writeBlockDb(contentDbName, timeToWait, admin());
	}

	public static List<String> writeBlockList() {
		return dao().writeBlockList(admin());
	}

	public static void writeUnblockDb(String contentDbName) {
		dao().writeUnblockDb(contentDbName, admin());
	}

	public static boolean isWriteBlockedDb(String contentDbName) {
		return dao().isWriteBlockedDb(contentDbName, admin());
	}

	public static void removeBlockedDbs(String contentDbName, boolean contentStoreDeletion) {
		dao().removeBlockedDbs(contentDbName, contentStoreDeletion, admin());
	}

	public static void reattachDbs(String contentDbName) {
		List<String> names = new ArrayList<String>();
		// The single name is wrapped in a list. The other two arguments to reattachDbs are fixed
		// here.
		names.add(contentDbName);
		dao().reattachDbs(names, true, null, admin());
	}

	/** The deleted tenant repositories whose data is kept in the content data base. */
	public static List<String> showRestoreColls(String contentDbName) {
		List<String> result = new ArrayList<String>();
		// One line per deleted tenant repository entry stored for this content data base.
		for (DeletedRepoEntry entry : MongoDbDeletedReposHelper.getEntriesForContentDbName(contentDbName, admin())) {
			result.add(entry.toString());
		}
		return result;
	}

	// ---------------- transport ----------------

	/** Synchronously the export or import itself runs, so its failure reaches the caller (run() logs it only). */
	private static String runTransport(TransportServiceEcm transport, String identifier, boolean synchronously,
			boolean export) {
		// There are three cases. A synchronous export or a synchronous import runs on the caller's
		// thread. Anything asynchronous goes through start() whatever the direction. The
		// identifier is returned in all three cases, so getTransportJobState can follow the job.
		if (synchronously && export) {
			transport.exportData();
		} else if (synchronously) {
			transport.importData();
		} else {
			transport.start();
		}
		return identifier;
	}

	public static String exportData(String repositoryId, String tenant, Path path, long splitSizeInBytes,
			boolean synchronously) {
		TransportServiceEcm transport = new TransportServiceEcm(repositoryId, tenant, path);
		// setDataForExport is evaluated before runTransport is called, so the job is set up and
		// its identifier exists before anything runs.
		return runTransport(transport, transport.setDataForExport(splitSizeInBytes), synchronously, true);
	}

	public static String importData(String repositoryId, String tenant, Path path, boolean stableIds,
			boolean changeRoot, boolean merge, boolean conflictReport, boolean importTypes, boolean synchronously) {
		TransportServiceEcm transport = new TransportServiceEcm(repositoryId, tenant, path);
		// The import is set up, and its identifier produced, before runTransport decides how to
		// run it.
		return runTransport(transport,
				transport.setDataForImport(stableIds, changeRoot, merge, conflictReport, importTypes), synchronously, false);
	}

	public static String exportDataToRepo(String repositoryId, String tenant, String targetRepositoryId,
			String targetTenant, Path targetFolderPath, long splitSizeInBytes, boolean synchronously) {
		TransportServiceEcm transport = new TransportServiceEcm(repositoryId, tenant);
		// A repository-to-repository export uses the constructor without a path. The target is
		// passed to setDataForExport instead.
		return runTransport(transport, transport.setDataForExport(splitSizeInBytes, targetRepositoryId,
				targetTenant, targetFolderPath), synchronously, true);
	}

	public static String importDataFromRepo(String repositoryId, String tenant, Path path,
			String sourceRepositoryId, String sourceTenant, boolean stableIds, boolean changeRoot, boolean merge,
			boolean importTypes, boolean synchronously) {
		TransportServiceEcm transport = new TransportServiceEcm(repositoryId, tenant, path);
		// The conflict report is always off for an import from another repository.
		return runTransport(transport, transport.setDataForImport(sourceRepositoryId, sourceTenant, stableIds,
				changeRoot, merge, false, importTypes), synchronously, false);
	}

	public static RepositorySyncEntry getTransportState(String repositoryId, String tenant) {
		// The state is read in the tenant's context. The job state and history below use the same
		// context.
		return TransportServiceEcm.getTransportState(repositoryId, tenant, admin(tenant));
	}

	public static RepositorySyncEntry getTransportJobState(String repositoryId, String tenant, String identifier) {
		return TransportServiceEcm.getTransportJobState(repositoryId, tenant, identifier, admin(tenant));
	}

	public static List<RepositorySyncEntry> getTransportHistory(String repositoryId, String tenant, long since) {
		return TransportServiceEcm.getTransportHistory(repositoryId, tenant, since, admin(tenant));
	}
}
