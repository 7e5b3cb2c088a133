/*
 * Exposes the gateway's administration operations as OSGi console commands. The Equinox console
 * treats each public method whose name starts with an underscore and takes a CommandInterpreter as
 * a command, and runs it when an operator types the name without the underscore. Nearly every such
 * method wraps the console interpreter in a new EcmCommandInterpreterImpl and hands it to the
 * method of the same name on one of two delegate objects: commandImpl for general commands,
 * fullTextCommandImpl for full-text ones. Both delegates are created once in the constructor and
 * shared by every later call. _ecmStatus is the one command answered here directly, combining
 * MongoDB statistics with bundle versions, which is why the provider keeps the BundleContext.
 */
package com.sap.ecm.gateway.mongodb.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commands.CommandImpl;
import com.sap.ecm.gateway.commands.FullTextCommandImpl;

import org.apache.log4j.Logger;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * OSGi Command provider used to register the ECM gateway commands in OSGi
 * output console
 */
public class CommandProviderImpl implements CommandProvider {

	/**
	 * Used only through logException, which only _ecmStatus calls. Exceptions thrown by the
	 * delegated commands are not caught anywhere in this class.
	 */
	private static Logger logger = Logger.getLogger(CommandProviderImpl.class);

	/**
	 * Stays null until the constructor assigns it, and only _ecmStatus reads it to list installed
	 * bundles. If the provider is built with a null context, _ecmStatus fails at getBundles. The
	 * catch block then reports the error after the MongoDB section has already been printed.
	 */
	private BundleContext bundleContext = null;
	/**
	 * One instance serves every general command and is never replaced after construction. Commands
	 * that start something and commands that stop it, such as _ecmCheckTime and _ecmCheckTimeStop,
	 * therefore reach the same object. Any state they share must live there, because the wrapper
	 * passed in is rebuilt on each call.
	 */
	private CommandImpl commandImpl;
	/**
	 * Counterpart of commandImpl for the full-text commands. It is also created once and shared by
	 * all of them, so state held by it lasts across separate console invocations for the
	 * provider's lifetime.
	 */
	private FullTextCommandImpl fullTextCommandImpl;

	/**
	 * Builds both delegates eagerly, so their construction cost, and any exception it throws,
	 * occurs when the provider is created rather than on the first command. The context is stored
	 * without a check.
	 */
	public CommandProviderImpl(BundleContext context) {
		bundleContext = context;
		commandImpl = new CommandImpl();
		fullTextCommandImpl = new FullTextCommandImpl();
	}

	/**
	 * The console command name is the method name minus the leading underscore, here ecmVsiTest,
	 * so renaming the method renames what operators type. A new wrapper is built for this call and
	 * passed as the only argument; no wrapper is reused between calls.
	 */
	public void _ecmVsiTest(CommandInterpreter intr) {
		commandImpl._ecmVsiTest(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Pure forwarding, like the methods around it. Output, argument checks and error handling for
	 * this command all come from commandImpl's method of the same name, so behaviour changes
	 * belong there, not in this provider.
	 */
	public void _ecmVsiStatus(CommandInterpreter intr) {
		commandImpl._ecmVsiStatus(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetLargestTenantRepos(CommandInterpreter intr) {
		commandImpl._ecmGetLargestTenantRepos(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Two separate console commands, ecmCreateData and ecmCreateRepTenData, routed to two separate
	 * delegate methods. Neither passes anything beyond the wrapper, so whatever input they need
	 * must be read by the delegate through it.
	 */
	public void _ecmCreateData(CommandInterpreter intr) {
		commandImpl._ecmCreateData(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCreateRepTenData(CommandInterpreter intr) {
		commandImpl._ecmCreateRepTenData(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmExtractZip and the following ecmCreateZip share no code here. Each is an independent
	 * entry point into commandImpl.
	 */
	public void _ecmExtractZip(CommandInterpreter intr) {
		commandImpl._ecmExtractZip(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCreateZip(CommandInterpreter intr) {
		commandImpl._ecmCreateZip(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * This command and _ecmCountNodes further down are distinct commands that call distinct
	 * delegate methods, even though they both forward to commandImpl.
	 */
	public void _ecmCalculateNodeCount(CommandInterpreter intr) {
		commandImpl._ecmCalculateNodeCount(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Answered here rather than delegated because it needs bundleContext, which the delegates
	 * never receive. Output comes in two sections, MongoDB information first and bundle versions
	 * second. An exception anywhere stops the rest: it is logged with its stack trace and shown to
	 * the operator with its message, while lines already printed stay on the console.
	 */
	public void _ecmStatus(CommandInterpreter intr) {
		try {
			// The first console argument selects the advanced form. nextArgument returns null when
			// the operator gave none, and advanced then stays false.
			String booleanString = intr.nextArgument();
			boolean advanced = false;

			// Only the exact lowercase text "true" turns advanced on, because String.equals is
			// case-sensitive. For example, "ecmStatus true" gives true, while "ecmStatus TRUE",
			// "ecmStatus yes" or a bare "ecmStatus" give false. Any further arguments are never
			// read.
			if (booleanString != null && Boolean.TRUE.toString().equals(booleanString))
				advanced = true;

			// The header is printed before any data is fetched, so it appears even when the
			// following call fails.
			intr.println("ECM Status\n");

			// get some Statistics from MongoDB
			intr.println("MongoDB Information");
			// The chosen flag is passed straight to getEcmStatus, and each returned line is
			// printed unchanged and in order. If this call throws, the bundle section is never
			// reached.
			for (String statusline : MongoServiceCommandWrapper.getEcmStatus(advanced)) {
				intr.println(statusline);
			}

			// get data from Bundles 'com.sap.ecm'
			intr.println("\nECM Bundle Information");
			// BundleContext.getBundles returns every bundle currently installed in the framework,
			// regardless of its state. The listing can therefore include bundles that are
			// installed but not active.
			Bundle[] bundles = bundleContext.getBundles();
			for (int i = 0; i < bundles.length; i++) {
				// The prefix test includes the trailing dot, so only bundles below the gateway's
				// namespace match. For example, a bundle named with the prefix plus "gateway.api"
				// is listed, while one whose name equals the prefix without its dot is not.
				if (bundles[i].getSymbolicName().startsWith("com.sap.ecm.")) {
					// Prints one line per matching bundle, in the order getBundles returned them.
					// Each line is the symbolic name, then " Version: ", then the version's string
					// form.
					intr.println(bundles[i].getSymbolicName() + " Version: "
					        + bundles[i].getVersion().toString());
				}
			}
		} catch (Exception e) {
			// Logged first so the stack trace is kept, since the operator only sees the message.
			// getMessage may be null, and string concatenation then prints the text "null" after
			// the colon.
			logException(e);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Forwards to commandImpl. Whether this command is meant for internal use is decided, if at
	 * all, by the delegate, since nothing here checks the caller.
	 */
	public void _ecmInternal(CommandInterpreter intr) {
		commandImpl._ecmInternal(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmShowErrors and ecmCreateErrors reach the same commandImpl object. Whatever one leaves
	 * there between calls is what the other can see; the wrapper carries nothing across calls.
	 */
	public void _ecmShowErrors(CommandInterpreter intr) {
		commandImpl._ecmShowErrors(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCreateErrors(CommandInterpreter intr) {
		commandImpl._ecmCreateErrors(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetMostActiveAccounts(CommandInterpreter intr) {
		commandImpl._ecmGetMostActiveAccounts(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The three background-process commands (list, run, check running) forward to three separate
	 * commandImpl methods on the shared instance.
	 */
	public void _ecmBackProcesses(CommandInterpreter intr) {
		commandImpl._ecmBackProcesses(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmBackProcessRun(CommandInterpreter intr) {
		commandImpl._ecmBackProcessRun(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmBackProcessesAreRunning(CommandInterpreter intr) {
		commandImpl._ecmBackProcessesAreRunning(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTouchAll(CommandInterpreter intr) {
		commandImpl._ecmTouchAll(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmCheckTime and ecmCheckTimeStop are separate console invocations with separate wrappers. A
	 * later stop call can only act on what the earlier start left in the shared commandImpl.
	 */
	public void _ecmCheckTime(CommandInterpreter intr) {
		commandImpl._ecmCheckTime(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckTimeStop(CommandInterpreter intr) {
		commandImpl._ecmCheckTimeStop(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetMongoServerStatus(CommandInterpreter intr) {
		commandImpl._ecmGetMongoServerStatus(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmStat(CommandInterpreter intr) {
		commandImpl._ecmStat(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmHelp is an ordinary command like any other. The text the console shows for its own help
	 * listing comes from getHelp instead.
	 */
	public void _ecmHelp(CommandInterpreter intr) {
		commandImpl._ecmHelp(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmList(CommandInterpreter intr) {
		commandImpl._ecmList(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Routed to fullTextCommandImpl rather than commandImpl. Which object handles a command is
	 * decided only by this line, so moving a command between the two implementations means
	 * changing it here.
	 */
	public void _ecmShowAllFullTextRepos(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowAllFullTextRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmOffOnFullTextSearch(CommandInterpreter intr) {
		fullTextCommandImpl._ecmOffOnFullTextSearch(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Account and repository inspection commands forward to commandImpl. The names given by the
	 * operator reach the delegate only through the wrapper.
	 */
	public void _ecmListAccounts(CommandInterpreter intr) {
		commandImpl._ecmListAccounts(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowRepository(CommandInterpreter intr) {
		commandImpl._ecmShowRepository(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowRepoForName(CommandInterpreter intr) {
		commandImpl._ecmShowRepoForName(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Start of the internal configuration group: get entries, insert and update of single and
	 * multi values, and remove. All six forward to commandImpl; single-value and multi-value
	 * operations are separate commands rather than one command with a mode argument.
	 */
	public void _ecmInternalConfigGetEntries(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigGetEntries(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmInternalConfigInsertSingleValue(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigInsertSingleValue(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmInternalConfigUpdateSingleValue(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigUpdateSingleValue(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmInternalConfigInsertMultiValues(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigInsertMultiValues(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmInternalConfigUpdateMultiValues(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigUpdateMultiValues(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmInternalConfigRemove(CommandInterpreter intr) {
		commandImpl._ecmInternalConfigRemove(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * External configuration has its own three commands (get entries, insert, remove). They are
	 * separate from the internal group above and call different commandImpl methods.
	 */
	public void _ecmExternalConfigGetEntries(CommandInterpreter intr) {
		commandImpl._ecmExternalConfigGetEntries(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmExternalConfigInsert(CommandInterpreter intr) {
		commandImpl._ecmExternalConfigInsert(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmExternalConfigRemove(CommandInterpreter intr) {
		commandImpl._ecmExternalConfigRemove(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmCreate and ecmCreateTest are independent entry points. Nothing here links a test run to a
	 * real one.
	 */
	public void _ecmCreate(CommandInterpreter intr) {
		commandImpl._ecmCreate(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCreateTest(CommandInterpreter intr) {
		commandImpl._ecmCreateTest(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The alias-for-id and id-for-alias lookups are two commands in opposite directions, each
	 * forwarded to its own commandImpl method.
	 */
	public void _ecmShowTenantAliasForId(CommandInterpreter intr) {
		commandImpl._ecmShowTenantAliasForId(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowTenantIdForAlias(CommandInterpreter intr) {
		commandImpl._ecmShowTenantIdForAlias(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckAccount(CommandInterpreter intr) {
		commandImpl._ecmCheckAccount(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowInvalidAccounts(CommandInterpreter intr) {
		commandImpl._ecmShowInvalidAccounts(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Model upload exists per tenant here and per repository at _ecmUploadModelForRepository. The
	 * two are distinct delegate methods, so a change to one does not affect the other.
	 */
	public void _ecmUploadModelForTenant(CommandInterpreter intr) {
		commandImpl._ecmUploadModelForTenant(new EcmCommandInterpreterImpl(intr));

	}

	public void _ecmShowTypes(CommandInterpreter intr) {
		commandImpl._ecmShowTypes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowRepositoryModel(CommandInterpreter intr) {
		commandImpl._ecmShowRepositoryModel(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowAddRemIndexes(CommandInterpreter intr) {
		commandImpl._ecmShowAddRemIndexes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmUploadModelForRepository(CommandInterpreter intr) {
		commandImpl._ecmUploadModelForRepository(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Forwards to the shared commandImpl. Since that object lives as long as the provider, any
	 * cache it refers to is not recreated by this class between calls.
	 */
	public void _ecmClearModelCache(CommandInterpreter intr) {
		commandImpl._ecmClearModelCache(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowIndexes(CommandInterpreter intr) {
		commandImpl._ecmShowIndexes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpEncoding(CommandInterpreter intr) {
		commandImpl._ecmHelpEncoding(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Type deletion has a general form and a per-repository form below. Both pass only the
	 * wrapper, so the delegate reads all scoping from the console arguments.
	 */
	public void _ecmDeleteType(CommandInterpreter intr) {
		commandImpl._ecmDeleteType(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDeleteTypeForRepository(CommandInterpreter intr) {
		commandImpl._ecmDeleteTypeForRepository(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmExportModel(CommandInterpreter intr) {
		commandImpl._ecmExportModel(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmDelete and ecmMassDelete are separate commands. This class adds no confirmation step
	 * before either; any such step happens in commandImpl.
	 */
	public void _ecmDelete(CommandInterpreter intr) {
		commandImpl._ecmDelete(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmMassDelete(CommandInterpreter intr) {
		commandImpl._ecmMassDelete(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAddTenants(CommandInterpreter intr) {
		commandImpl._ecmAddTenants(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The index commands (add, refresh, remove, plus the show commands above) all go to
	 * commandImpl. None passes through fullTextCommandImpl.
	 */
	public void _ecmAddIndex(CommandInterpreter intr) {
		commandImpl._ecmAddIndex(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRefreshIndexes(CommandInterpreter intr) {
		commandImpl._ecmRefreshIndexes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRemoveIndex(CommandInterpreter intr) {
		commandImpl._ecmRemoveIndex(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Start of the master password group, which runs through _ecmResetMasterPasswordSync. Every
	 * command in it forwards to commandImpl with a fresh wrapper, and this class neither reads nor
	 * holds any password value.
	 */
	public void _ecmSetMasterPassword(CommandInterpreter intr) {
		commandImpl._ecmSetMasterPassword(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetPathForMasterPassword(CommandInterpreter intr) {
		commandImpl._ecmGetPathForMasterPassword(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmChangeMasterPassword(CommandInterpreter intr) {
		commandImpl._ecmChangeMasterPassword(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTriggerMasterPasswordChange(CommandInterpreter intr) {
		commandImpl._ecmTriggerMasterPasswordChange(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckMasterPasswordChange(CommandInterpreter intr) {
		commandImpl._ecmCheckMasterPasswordChange(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRestoreMasterPasswords(CommandInterpreter intr) {
		commandImpl._ecmRestoreMasterPasswords(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckMasterPasswordSync(CommandInterpreter intr) {
		commandImpl._ecmCheckMasterPasswordSync(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmUpdateTenantRepoKeysSync(CommandInterpreter intr) {
		commandImpl._ecmUpdateTenantRepoKeysSync(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmResetHash(CommandInterpreter intr) {
		commandImpl._ecmResetHash(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckMasterPasswordStateSync(CommandInterpreter intr) {
		commandImpl._ecmCheckMasterPasswordStateSync(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmResetMasterPasswordSync(CommandInterpreter intr) {
		commandImpl._ecmResetMasterPasswordSync(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The partition commands (activate, size check, automate) forward to commandImpl. The disaster
	 * recovery variant further down is a separate command.
	 */
	public void _ecmActivatePartition(CommandInterpreter intr) {
		commandImpl._ecmActivatePartition(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRunPartitionSizeCheck(CommandInterpreter intr) {
		commandImpl._ecmRunPartitionSizeCheck(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAutomatePartition(CommandInterpreter intr) {
		commandImpl._ecmAutomatePartition(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Forwards the wrapper only. Any key text the operator types reaches commandImpl through it
	 * and is not stored by this class.
	 */
	public void _ecmSetKey(CommandInterpreter intr) {
		commandImpl._ecmSetKey(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Tenant removal has a single form here and a mass form at _ecmMassRemoveTenants, each mapped
	 * to its own delegate method.
	 */
	public void _ecmRemoveTenants(CommandInterpreter intr) {
		commandImpl._ecmRemoveTenants(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRestoreDeletedRepos(CommandInterpreter intr) {
		commandImpl._ecmRestoreDeletedRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDeleteReposOfClosedAccount(CommandInterpreter intr) {
		commandImpl._ecmDeleteReposOfClosedAccount(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmMassRemoveTenants(CommandInterpreter intr) {
		commandImpl._ecmMassRemoveTenants(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Settings commands from here on (write concern, content store, mixed databases, audit log)
	 * each forward to commandImpl with nothing parsed in this class.
	 */
	public void _ecmSetWriteConcern(CommandInterpreter intr) {
		commandImpl._ecmSetWriteConcern(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmEnableContentStore(CommandInterpreter intr) {
		commandImpl._ecmEnableContentStore(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetContentStoreIdentifier(CommandInterpreter intr) {
		commandImpl._ecmSetContentStoreIdentifier(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetNumberOfMixedDbs(CommandInterpreter intr) {
		commandImpl._ecmSetNumberOfMixedDbs(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDisableAuditLog(CommandInterpreter intr) {
		commandImpl._ecmDisableAuditLog(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Sits among commandImpl commands but goes to fullTextCommandImpl. A method's position in this
	 * class has no effect on routing; only the field it calls does.
	 */
	public void _ecmEnableFullTextSearch(CommandInterpreter intr) {
		fullTextCommandImpl._ecmEnableFullTextSearch(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Delay, restriction and block commands each have a matching show command further down.
	 * Setting and showing go to different commandImpl methods on the same instance.
	 */
	public void _ecmDelayTenantRepo(CommandInterpreter intr) {
		commandImpl._ecmDelayTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRestrictParallelRequests(CommandInterpreter intr) {
		commandImpl._ecmRestrictParallelRequests(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetGeneralString(CommandInterpreter intr) {
		commandImpl._ecmSetGeneralString(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Setting and showing the content removal delay are separate commands. The value set reaches
	 * the show command only through whatever commandImpl keeps or persists.
	 */
	public void _ecmSetContentRemovalDelay(CommandInterpreter intr) {
		commandImpl._ecmSetContentRemovalDelay(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowContentRemovalDelay(CommandInterpreter intr) {
		commandImpl._ecmShowContentRemovalDelay(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Four commands manage the maximum number of repositories per account: get, set, remove and
	 * show all. Each maps one-to-one to a commandImpl method.
	 */
	public void _ecmGetMaxNumOfAccountRepos(CommandInterpreter intr) {
		commandImpl._ecmGetMaxNumOfAccountRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetMaxNumOfAccountRepos(CommandInterpreter intr) {
		commandImpl._ecmSetMaxNumOfAccountRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRemoveMaxNumOfAccountRepos(CommandInterpreter intr) {
		commandImpl._ecmRemoveMaxNumOfAccountRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowAllMaxNumOfAccountRepos(CommandInterpreter intr) {
		commandImpl._ecmShowAllMaxNumOfAccountRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmBlockTenantRepo(CommandInterpreter intr) {
		commandImpl._ecmBlockTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * CMIS write block and unblock are a pair of commands on the shared commandImpl.
	 * _ecmShowCmisWriteBlocks lists the result.
	 */
	public void _ecmCmisWriteBlock(CommandInterpreter intr) {
		commandImpl._ecmCmisWriteBlock(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCmisWriteUnblock(CommandInterpreter intr) {
		commandImpl._ecmCmisWriteUnblock(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowCmisWriteBlocks(CommandInterpreter intr) {
		commandImpl._ecmShowCmisWriteBlocks(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowGeneralStrings(CommandInterpreter intr) {
		commandImpl._ecmShowGeneralStrings(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowBlockedTenantRepos(CommandInterpreter intr) {
		commandImpl._ecmShowBlockedTenantRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowDelayedTenantRepos(CommandInterpreter intr) {
		commandImpl._ecmShowDelayedTenantRepos(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowRequestRestricted(CommandInterpreter intr) {
		commandImpl._ecmShowRequestRestricted(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Forwards to commandImpl. Any border value comes from the console arguments read by the
	 * delegate.
	 */
	public void _ecmSetTenantSeparationBorder(CommandInterpreter intr) {
		commandImpl._ecmSetTenantSeparationBorder(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Account mapping and disable-quota entries each have add, list and remove commands,
	 * interleaved here, all forwarding to commandImpl.
	 */
	public void _ecmAddAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmAddAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAddDisableQuota(CommandInterpreter intr) {
		commandImpl._ecmAddDisableQuota(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmListAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmListAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmListDisableQuota(CommandInterpreter intr) {
		commandImpl._ecmListDisableQuota(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRemoveAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmRemoveAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRemoveDisableQuota(CommandInterpreter intr) {
		commandImpl._ecmRemoveDisableQuota(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * ecmAnalyzeDepth, ecmAnalyze and ecmAnalyzeStop are separate invocations. Stopping works only
	 * through state held in the shared commandImpl, since nothing is kept in this class.
	 */
	public void _ecmAnalyzeDepth(CommandInterpreter intr) {
		commandImpl._ecmAnalyzeDepth(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAnalyze(CommandInterpreter intr) {
		commandImpl._ecmAnalyze(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAnalyzeStop(CommandInterpreter intr) {
		commandImpl._ecmAnalyzeStop(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetVirusProfile(CommandInterpreter intr) {
		commandImpl._ecmSetVirusProfile(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmChangeTenant(CommandInterpreter intr) {
		commandImpl._ecmChangeTenant(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The archive link certificate delete and put commands forward to commandImpl, not to the
	 * full-text delegate.
	 */
	public void _ecmDeleteArchiveLinkCert(CommandInterpreter intr) {
		commandImpl._ecmDeleteArchiveLinkCert(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmPutArchiveLinkCert(CommandInterpreter intr) {
		commandImpl._ecmPutArchiveLinkCert(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Full-text enabling exists globally (_ecmEnableFullTextSearch), per repository here and per
	 * tenant repository next. Each is a distinct fullTextCommandImpl method.
	 */
	public void _ecmEnableFullTextSearchForRepo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmEnableFullTextSearchForRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmEnableFullTextSearchForTenantRepo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmEnableFullTextSearchForTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Reindexing and the commands after it up to _ecmFullTextSyncDate all go to
	 * fullTextCommandImpl.
	 */
	public void _ecmReindex(CommandInterpreter intr) {
		fullTextCommandImpl._ecmReindex(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmRemoveOldMarvelIndexes(CommandInterpreter intr) {
		fullTextCommandImpl._ecmRemoveOldMarvelIndexes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmFullTextElasticSearchRetriggerErrors(CommandInterpreter intr) {
		fullTextCommandImpl._ecmFullTextElasticSearchRetriggerErrors(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmFullTextSyncDate(CommandInterpreter intr) {
		fullTextCommandImpl._ecmFullTextSyncDate(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Object inspection by id and by path are separate commands. The path variant follows at
	 * _ecmGetObjectInfoByPath, and both use commandImpl.
	 */
	public void _ecmGetObjectInfo(CommandInterpreter intr) {
		commandImpl._ecmGetObjectInfo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDownloadContent(CommandInterpreter intr) {
		commandImpl._ecmDownloadContent(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Type change for a single object and for a whole tenant repository are two separate
	 * commandImpl methods.
	 */
	public void _ecmChangeTypeForObject(CommandInterpreter intr) {
		commandImpl._ecmChangeTypeForObject(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmChangeTypeForTenantRepo(CommandInterpreter intr) {
		commandImpl._ecmChangeTypeForTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetObjectInfoByPath(CommandInterpreter intr) {
		commandImpl._ecmGetObjectInfoByPath(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The full-text information and operation commands from here to _ecmSetFullTextSearchForType
	 * all forward to fullTextCommandImpl, each in an id form and a ByPath form where both exist.
	 */
	public void _ecmGetFullTextInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmGetFullTextInfo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetFullTextObjectInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmGetFullTextObjectInfo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetFullTextObjectInfoByPath(CommandInterpreter intr) {
		fullTextCommandImpl._ecmGetFullTextObjectInfoByPath(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetFullTextInfoByPath(CommandInterpreter intr) {
		fullTextCommandImpl._ecmGetFullTextInfoByPath(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmFullTextOperation(CommandInterpreter intr) {
		fullTextCommandImpl._ecmFullTextOperation(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmFullTextOperationByPath(CommandInterpreter intr) {
		fullTextCommandImpl._ecmFullTextOperationByPath(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowFullTextElasticSearchStatistics(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowFullTextElasticSearchStatistics(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowFullTextElasticSearchSychronizerInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowFullTextElasticSearchSychronizerInfo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmResetFullTextElasticSearchSychronizerInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmResetFullTextElasticSearchSychronizerInfo(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Show and download variants of the same document listings are separate commands, so their
	 * output handling can differ inside fullTextCommandImpl.
	 */
	public void _ecmShowFullTextElasticSearchDocsWithState(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowFullTextElasticSearchDocsWithState(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDownloadFullTextElasticSearchDocsWithState(CommandInterpreter intr) {
		fullTextCommandImpl._ecmDownloadFullTextElasticSearchDocsWithState(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDownloadFullTextElasticSearchDocsWithInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmDownloadFullTextElasticSearchDocsWithInfo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowFullTextElasticSearchDocsWithInfo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowFullTextElasticSearchDocsWithInfo(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Mime type include and exclude is configurable globally, per repository and per tenant
	 * repository, through three fullTextCommandImpl methods.
	 */
	public void _ecmIncludeExcludeMimeType(CommandInterpreter intr) {
		fullTextCommandImpl._ecmIncludeExcludeMimeType(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmIncludeExcludeMimeTypeRepo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmIncludeExcludeMimeTypeRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmIncludeExcludeMimeTypeTenantRepo(CommandInterpreter intr) {
		fullTextCommandImpl._ecmIncludeExcludeMimeTypeTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowAdditionalFullTextSettings(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowAdditionalFullTextSettings(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetFullTextSearchForType(CommandInterpreter intr) {
		fullTextCommandImpl._ecmSetFullTextSearchForType(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmAddFullPermission(CommandInterpreter intr) {
		commandImpl._ecmAddFullPermission(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Cleanup commands for databases and the content store recycle bin forward to commandImpl
	 * without any confirmation here.
	 */
	public void _ecmCleanupDbs(CommandInterpreter intr) {
		commandImpl._ecmCleanupDbs(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCleanContentStoreRecycleBin(CommandInterpreter intr) {
		commandImpl._ecmCleanContentStoreRecycleBin(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSetForRepository(CommandInterpreter intr) {
		commandImpl._ecmSetForRepository(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Write block, list, unblock and test form a group on the shared commandImpl. The block
	 * created by one call is visible to later calls only through that object or what it persists.
	 */
	public void _ecmWriteBlock(CommandInterpreter intr) {
		commandImpl._ecmWriteBlock(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmWriteBlockList(CommandInterpreter intr) {
		commandImpl._ecmWriteBlockList(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmWriteUnblock(CommandInterpreter intr) {
		commandImpl._ecmWriteUnblock(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmWriteBlockTest(CommandInterpreter intr) {
		commandImpl._ecmWriteBlockTest(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Removing blocked databases and reattaching databases are separate commands. This class
	 * enforces no order between them.
	 */
	public void _ecmRemoveBlockedDbs(CommandInterpreter intr) {
		commandImpl._ecmRemoveBlockedDbs(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmReattachDbs(CommandInterpreter intr) {
		commandImpl._ecmReattachDbs(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmShowRestoreColls(CommandInterpreter intr) {
		commandImpl._ecmShowRestoreColls(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetDeletedTenantRepo(CommandInterpreter intr) {
		commandImpl._ecmGetDeletedTenantRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmEnableProfiling(CommandInterpreter intr) {
		commandImpl._ecmEnableProfiling(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetSystemVariables(CommandInterpreter intr) {
		commandImpl._ecmGetSystemVariables(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetSystemProperties(CommandInterpreter intr) {
		commandImpl._ecmGetSystemProperties(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Forwards to commandImpl like the rest. This class does not inspect the command text the
	 * operator supplies.
	 */
	public void _ecmExecuteCommand(CommandInterpreter intr) {
		commandImpl._ecmExecuteCommand(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Export and import exist in file and repository forms. The transport state, job state and
	 * history commands that follow report on them through separate commandImpl methods.
	 */
	public void _ecmExport(CommandInterpreter intr) {
		commandImpl._ecmExport(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmExportToRepo(CommandInterpreter intr) {
		commandImpl._ecmExportToRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmImport(CommandInterpreter intr) {
		commandImpl._ecmImport(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmImportFromRepo(CommandInterpreter intr) {
		commandImpl._ecmImportFromRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTransportState(CommandInterpreter intr) {
		commandImpl._ecmTransportState(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTransportJobState(CommandInterpreter intr) {
		commandImpl._ecmTransportJobState(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTransportHistory(CommandInterpreter intr) {
		commandImpl._ecmTransportHistory(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Start of the topic help commands. Each prints through its own commandImpl method, except
	 * _ecmHelpFullText, which uses fullTextCommandImpl.
	 */
	public void _ecmHelpExternalConfig(CommandInterpreter intr) {
		commandImpl._ecmHelpExternalConfig(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpInternalConfig(CommandInterpreter intr) {
		commandImpl._ecmHelpInternalConfig(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpTestData(CommandInterpreter intr) {
		commandImpl._ecmHelpTestData(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpBackup(CommandInterpreter intr) {
		commandImpl._ecmHelpBackup(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpStatistics(CommandInterpreter intr) {
		commandImpl._ecmHelpStatistics(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpClusterRepo(CommandInterpreter intr) {
		commandImpl._ecmHelpClusterRepo(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpCloudFoundry(CommandInterpreter intr) {
		commandImpl._ecmHelpCloudFoundry(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The cloud foundry create, delete, bind and unbind commands are four separate forwards to
	 * commandImpl.
	 */
	public void _ecmCfCreate(CommandInterpreter intr) {
		commandImpl._ecmCfCreate(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCfDelete(CommandInterpreter intr) {
		commandImpl._ecmCfDelete(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCfBind(CommandInterpreter intr) {
		commandImpl._ecmCfBind(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCfUnbind(CommandInterpreter intr) {
		commandImpl._ecmCfUnbind(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpModel(CommandInterpreter intr) {
		commandImpl._ecmHelpModel(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmHelpAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpInternal(CommandInterpreter intr) {
		commandImpl._ecmHelpInternal(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpChangeType(CommandInterpreter intr) {
		commandImpl._ecmHelpChangeType(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpDisasterRecovery(CommandInterpreter intr) {
		commandImpl._ecmHelpDisasterRecovery(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpResourceControl(CommandInterpreter intr) {
		commandImpl._ecmHelpResourceControl(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpQuota(CommandInterpreter intr) {
		commandImpl._ecmHelpQuota(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpIndexes(CommandInterpreter intr) {
		commandImpl._ecmHelpIndexes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpTransport(CommandInterpreter intr) {
		commandImpl._ecmHelpTransport(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpPassword(CommandInterpreter intr) {
		commandImpl._ecmHelpPassword(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmHelpFullText(CommandInterpreter intr) {
		fullTextCommandImpl._ecmHelpFullText(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCountNodes(CommandInterpreter intr) {
		commandImpl._ecmCountNodes(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCleanEmptyFoldersInContentStore(CommandInterpreter intr) {
		commandImpl._ecmCleanEmptyFoldersInContentStore(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The Equinox console calls getHelp on each registered provider when it lists help. The text
	 * returned here comes only from commandImpl; fullTextCommandImpl is not asked for any.
	 */
	@Override
	public String getHelp() {
		return commandImpl.getHelp();
	}

	/**
	 * Static so it needs no instance state. It logs at error level with a fixed message and the
	 * exception, so the full stack trace goes to whatever log4j appenders handle this class's
	 * logger.
	 */
	private static void logException(Exception e) {
		logger.error("An error occured", e);
	}

	/**
	 * Object delete and tree delete are separate commands, distinct from _ecmDelete and
	 * _ecmMassDelete above. Each calls its own commandImpl method.
	 */
	public void _ecmObjectDelete(CommandInterpreter intr) {
		commandImpl._ecmObjectDelete(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmTreeDelete(CommandInterpreter intr) {
		commandImpl._ecmTreeDelete(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmGetCpuUsage(CommandInterpreter intr) {
		commandImpl._ecmGetCpuUsage(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * Read and write simulations each come as a start and a stop command. Stop calls reach the
	 * same commandImpl instance as the start calls, which is what lets them refer to a run begun
	 * earlier.
	 */
	public void _ecmSimulateReadContent(CommandInterpreter intr) {
		commandImpl._ecmSimulateReadContent(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSimulateReadContentStop(CommandInterpreter intr) {
		commandImpl._ecmSimulateReadContentStop(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSimulateWriteContent(CommandInterpreter intr) {
		commandImpl._ecmSimulateWriteContent(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmSimulateWriteContentStop(CommandInterpreter intr) {
		commandImpl._ecmSimulateWriteContentStop(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmCheckRepositoryKey(CommandInterpreter intr) {
		commandImpl._ecmCheckRepositoryKey(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The search path progress and compute commands go to fullTextCommandImpl, while the nearby
	 * certificate mapping commands go to commandImpl.
	 */
	public void _ecmShowSearchPathProgress(CommandInterpreter intr) {
		fullTextCommandImpl._ecmShowSearchPathProgress(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmComputeSearchPath(CommandInterpreter intr) {
		fullTextCommandImpl._ecmComputeSearchPath(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The certificate-to-account mappings have add, delete and list commands, separate from the
	 * account mapping commands above.
	 */
	public void _ecmAddCertificateToAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmAddCertificateToAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmDeleteCertificateToAccountMapping(CommandInterpreter intr) {
		commandImpl._ecmDeleteCertificateToAccountMapping(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmListCertificateToAccountMappings(CommandInterpreter intr) {
		commandImpl._ecmListCertificateToAccountMappings(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmPushMeteringData(CommandInterpreter intr) {
		commandImpl._ecmPushMeteringData(new EcmCommandInterpreterImpl(intr));
	}

	/**
	 * The performance test start and stop commands follow the same pattern as the simulation
	 * pairs: separate invocations linked only through the shared commandImpl.
	 */
	public void _ecmStartPerformanceTest(CommandInterpreter intr) {
		commandImpl._ecmStartPerformanceTest(new EcmCommandInterpreterImpl(intr));
	}

	public void _ecmStopPerformanceTest(CommandInterpreter intr) {
		commandImpl._ecmStopPerformanceTest(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * Both Tika commands forward to fullTextCommandImpl.
	 */
	public void _ecmTikaGetTextElasticSearch(CommandInterpreter intr) {
		fullTextCommandImpl._ecmTikaGetTextElasticSearch(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmTikaCopyAndConvert(CommandInterpreter intr) {
		fullTextCommandImpl._ecmTikaCopyAndConvert(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * Start of the cluster group repository commands: add and remove membership, settings, show
	 * commands and the set, show and remove strategy commands. All of them run through
	 * _ecmClusterGroupRepoTransport and forward to commandImpl.
	 */
	public void _ecmAddToClusterGroupRepo(CommandInterpreter intr) {
		commandImpl._ecmAddToClusterGroupRepo(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmRemoveFromClusterGroupRepo(CommandInterpreter intr) {
		commandImpl._ecmRemoveFromClusterGroupRepo(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmUpdateClusterRepoSettings(CommandInterpreter intr) {
		commandImpl._ecmUpdateClusterRepoSettings(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmShowLocalClusterGroupRepoEntry(CommandInterpreter intr) {
		commandImpl._ecmShowLocalClusterGroupRepoEntry(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmShowClusterGroupRepoEntries(CommandInterpreter intr) {
		commandImpl._ecmShowClusterGroupRepoEntries(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmShowClusterRepos(CommandInterpreter intr) {
		commandImpl._ecmShowClusterRepos(new EcmCommandInterpreterImpl(intr));	
	}

	public void _ecmShowAllClusterRepos(CommandInterpreter intr) {
		commandImpl._ecmShowAllClusterRepos(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmShowClusterForRepoById(CommandInterpreter intr) {
		commandImpl._ecmShowClusterForRepoById(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmShowClusterForRepoByName(CommandInterpreter intr) {
		commandImpl._ecmShowClusterForRepoByName(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmRemoveClusterRepoAccount(CommandInterpreter intr) {
		commandImpl._ecmRemoveClusterRepoAccount(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmShowClusterGroupRepoStrategy(CommandInterpreter intr) {
		commandImpl._ecmShowClusterGroupRepoStrategy(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmSetClusterGroupRepoStrategy(CommandInterpreter intr) {
		commandImpl._ecmSetClusterGroupRepoStrategy(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmRemoveClusterGroupRepoStrategy(CommandInterpreter intr) {
		commandImpl._ecmRemoveClusterGroupRepoStrategy(new EcmCommandInterpreterImpl(intr));	
	}	
	
	public void _ecmClusterGroupRepoTransport(CommandInterpreter intr) {
		commandImpl._ecmClusterGroupRepoTransport(new EcmCommandInterpreterImpl(intr));	
	}
	
	/**
	 * The name begins with s3 instead of ecm, so the console command is s3DeleteObject. The
	 * console convention needs only the underscore prefix, not a common name stem.
	 */
	public void _s3DeleteObject(CommandInterpreter intr) {
		commandImpl._s3DeleteObject(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _s3ShowKeys(CommandInterpreter intr) {
		commandImpl._s3ShowKeys(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmHelpS3(CommandInterpreter intr) {
		commandImpl._ecmHelpS3(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmHelpTemporary(CommandInterpreter intr) {
		commandImpl._ecmHelpTemporary(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * The archive link upgrade start, status and remove-status commands forward to commandImpl. A
	 * status call sees a started upgrade only through state kept by the delegate.
	 */
	public void _ecmArchiveLinkStartUpgrade(CommandInterpreter intr) {
		commandImpl._ecmArchiveLinkStartUpgrade(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmArchiveLinkUpgradeStatus(CommandInterpreter intr) {
		commandImpl._ecmArchiveLinkUpgradeStatus(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmArchiveLinkRemoveStatus(CommandInterpreter intr) {
		commandImpl._ecmArchiveLinkRemoveStatus(new EcmCommandInterpreterImpl(intr));	
	}
	
	/**
	 * Start of the disaster recovery group, which runs through
	 * _ecmDisasterRecoveryActivatePartition: start and stop, blocked account handling, state and
	 * activation listings, replication and takeover. Every command in it forwards to commandImpl
	 * with a fresh wrapper.
	 */
	public void _ecmDisasterRecoveryStart(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryStart(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryStop(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryStop(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryFreeBlockedAccount(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryFreeBlockedAccount(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmDisasterRecoveryUnfreeBlockedAccount(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryUnfreeBlockedAccount(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryShowBlockedAccounts(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryShowBlockedAccounts(new EcmCommandInterpreterImpl(intr));	
	}
	
	public void _ecmDisasterRecoveryState(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryState(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryShowActivations(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryShowActivations(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryShowRunningActivations(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryShowRunningActivations(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryTriggerReplication(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryTriggerReplication(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryTakeOver(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryTakeOver(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryTakeOverState(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryTakeOverState(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryIsPdrEnabled(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryIsPdrEnabled(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmDisasterRecoveryActivatePartition(CommandInterpreter intr) {
		commandImpl._ecmDisasterRecoveryActivatePartition(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * Distinct from _ecmGetMongoServerStatus and from the MongoDB section of _ecmStatus. This one
	 * goes to commandImpl, while _ecmStatus calls MongoServiceCommandWrapper directly.
	 */
	public void _ecmMongoDbInfos(CommandInterpreter intr) {
		commandImpl._ecmMongoDbInfos(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * Forwards to commandImpl. Nothing in this class limits what a batch call may do beyond what
	 * the delegate checks.
	 */
	public void _ecmBatch(CommandInterpreter intr) {
		commandImpl._ecmBatch(new EcmCommandInterpreterImpl(intr));
	}
	
	/**
	 * Queryable and non-queryable settings each come in a single form and a mass form, four
	 * commands in all, each mapped to its own commandImpl method.
	 */
	public void _ecmSetQueryable(CommandInterpreter intr) {
		commandImpl._ecmSetQueryable(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmSetNonQueryable(CommandInterpreter intr) {
		commandImpl._ecmSetNonQueryable(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmMassSetQueryable(CommandInterpreter intr) {
		commandImpl._ecmMassSetQueryable(new EcmCommandInterpreterImpl(intr));
	}
	
	public void _ecmMassSetNonQueryable(CommandInterpreter intr) {
		commandImpl._ecmMassSetNonQueryable(new EcmCommandInterpreterImpl(intr));
	}
}
