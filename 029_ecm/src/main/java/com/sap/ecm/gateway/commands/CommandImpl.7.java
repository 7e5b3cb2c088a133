package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.Tracer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

/**
 * Console command handlers. Each public _ecm method reads its own arguments from the interpreter,
 * writes an audit entry, delegates to MongoServiceCommandWrapper and prints the outcome. No
 * exception escapes a handler: every failure is logged and reported on the console instead.
 */
public class CommandImpl {

	public static Logger logger = 
			Logger.getLogger(CommandImpl.class);

	public static final String ERROR;
					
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
			// The first token is always read as the repository id, even when it is a flag. A later
			// -r replaces that value. For this reason, "-k" placed first is consumed as the id.
			String repositoryId = ci.nextArgument();
			String key = null;
			// addRemoveKey stays null when -ar is absent and is passed on as null.
			Boolean addRemoveKey = null;
			
			String argument = ci.nextArgument();
			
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

}
