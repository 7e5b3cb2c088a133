/*
 * Implements the full-text console commands: each public underscore method reads its input from
 * the EcmCommandInterpreter, either as flag/value pairs or as fixed positional arguments, and most
 * check the values they need. Most then write an audit line through
 * MongoServiceCommandWrapper.auditLogOsgi, delegate the real work to a static
 * FullTextCommandWrapper call and print the outcome. Parsing always finishes before the audit and
 * the delegate call, so a rejected flag stops a command before anything is logged or changed. The
 * methods share no mutable state, only the logger and the help text. Most commands catch every
 * exception and turn it into a one-line error message, while the Marvel index command catches only
 * PersistenceException in its cleanup part.
 */
package com.sap.ecm.gateway.commands;

import static com.sap.ecm.gateway.commands.CommandImpl.ERROR;

import com.sap.ecm.gateway.api.wrapper.FullTextCommandWrapper;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.elastic.MarvelIndex;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.server.internal.PersistenceException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Has no instance fields, so one instance can serve any number of command calls, and each handler
 * takes all of its input from the interpreter passed in. The private static helper at the end is
 * shared only by the off/on command.
 */
public class FullTextCommandImpl {
	/**
	 * Used only when writing an audit line fails, through Tracer.logError. Command failures go
	 * through CommandImpl.logException instead.
	 */
	private final static Logger logger = Logger
			.getLogger(FullTextCommandImpl.class);
	/**
	 * Usage text that _ecmHelpFullText prints as it stands. Nothing derives it from the parsing
	 * code below, so when a command's flags change, its line here must be edited as well.
	 */
	private static String MESSAGES_FULL_TEXT = "\n"
			+ "--- ECM Commands with respect to full text search ---"
			+ "\n\t"
			+ "\n--- Admin Operations ---"
			+ "\n\tecmEnableFullTextSearch -e <enable (true or false)> - enables/disables full text search "
			+ "\n\tecmEnableFullTextSearchForRepo -r <repositoryId> [-fto <comma seperated list of search options>] -e <enable (true/false)> - enables/disables full text search for a repository"
			+ "\n\tecmEnableFullTextSearchForTenantRepo -r <repositoryId> -t <tenant> [-fto <comma seperated list of search options>] -e <enable (true/false)>"
			+ "\n\t   - enables/disables full text search for a tenant repository "
			+ "\n\tecmSetFullTextSearchForType <repositoryId> <tenantId> <typeId> <queryable (true/false)> <fulltext (true/false)> - enables/disables querybility and fulltext search of type "
			+ "\n\tecmReindex -r <repositoryId> -t <tenantId> [-m <reindex on main server only (default=false)>]- reindex "
			+ "\n\tecmIncludeExcludeMimeType [-im <encoded mime type to include (see ecmHelpEncode)>] [-ip <encoded mime type pattern to include (see ecmHelpEncode)>] "
			+ "\n\t   [-em <encoded mime type to exclude (see ecmHelpEncode)>] [-ep <encoded mime type pattern to exclude (see ecmHelpEncode)>] "
			+ "\n\t   [-s <set or remove (true or false) default is true>] - adds or removes mime type settings for full text search "
			+ "\n\tecmIncludeExcludeMimeTypeRepo -r <repositoryId> "
			+ "\n\t   [-im <encoded mime type to include (see ecmHelpEncode)>] [-ip <encoded mime type pattern to include (see ecmHelpEncode)>] "
			+ "\n\t   [-em <encoded mime type to exclude (see ecmHelpEncode)>] [-ep <encoded mime type pattern to exclude (see ecmHelpEncode)>] "
			+ "\n\t   [-s <set or remove (true or false) default is true>] - adds or removes mime type settings for full text search for repository "
			+ "\n\tecmIncludeExcludeMimeTypeTenantRepo -r <repositoryId> -t <tenantId> -ep <encoded mime type pattern to exclude (see ecmHelpEncode)>]"
			+ "\n\t   [-s <set or remove (true or false) default is true>] - adds or removes mime type settings for full text search for tenant repository "
			+ "\n\tecmShowAdditionalFullTextSettings - presents current settings for full text search "
			+ "\n\t"
			+ "\n--- Elasticsearch Admin Operations ---"
			+ "\n\tecmFullTextElasticSearchRetriggerErrors -r <repositoryId> -t <tenantId> - retriggers indexing of failed nodes "
			+ "\n\tecmRemoveOldMarvelIndexes [-delete] shows old marvel indexes from nodes or deletes "
			+ " them if -delete option is specified. "
			+ "\n\t"
			+ "\n--- Monitoring ---"
			+ "\n\tecmFullTextSyncDate <repositoryId> <tenantId> - returns the date until which data is send to the indexer by background process "
			+ "\n\tecmShowAllFullTextRepos [-u <regular expression for unique repo name>] [-n <regular expression for repo name>] [-d <regular expression for repo description>] "
			+ "\n\t   [-r <repository ID>] - shows all (filtered) tenant repositories with full text search enabled "
			+ "\n\t"
			+ "\n--- Elasticsearch Monitoring ---"
			+ "\n\tecmShowFullTextElasticSearchSychronizerInfo - presents performance data about the background process on the current ecm server"
			+ "\n\tecmResetFullTextElasticSearchSychronizerInfo - resets the last performance data about the background process on the current ecm server"
			+ "\n\tecmShowFullTextElasticSearchStatistics -r <repository ID> -t <tenantId> - presents indexing details"
			+ "\n\tecmShowFullTextElasticSearchDocsWithState -r <repository ID> -t <tenantId>  [-l <limit (default=10)>] "

			+ "\n\t   -e <error state transientIndexingFailed/firstIndexingFailed/secondIndexingFailed/indexingContentFailed/indexingFailedCompletely> "
			+ "\n\t   [-s <start date as dd.MM.yyyy_HH:mm>] [-f <end date as dd.MM.yyyy_HH:mm>] - shows objects with indexing errors "
			+ "\n\tecmShowFullTextElasticSearchDocsWithInfo -r <repository ID> -t <tenantId>  [-l <limit (default=10)>] "
			+ "\n\t   -i <info> [-s <start date as dd.MM.yyyy_HH:mm>] [-f <end date as dd.MM.yyyy_HH:mm>] - shows objects with state info "
			+ "\n\tecmDownloadFullTextElasticSearchDocsWithState -r <repository ID> -t <tenantId>  -p <path to folder> [-l <limit (default=10)>] "

			+ "\n\t   -e <error state transientIndexingFailed/firstIndexingFailed/secondIndexingFailed/indexingContentFailed/indexingFailedCompletely> "
			+ "\n\t   [-s <start date as dd.MM.yyyy_HH:mm>] [-f <end date as dd.MM.yyyy_HH:mm>] - downloads objects with indexing errors "
			+ "\n\tecmDownloadFullTextElasticSearchDocsWithInfo -r <repository ID> -t <tenantId>  -p <path to folder> [-l <limit (default=10)>] "
			+ "\n\t   -i <info> [-s <start date as dd.MM.yyyy_HH:mm>] [-f <end date as dd.MM.yyyy_HH:mm>] - downloads objects with indexing errors "
			+ "\n\t"
			+ "\n--- Object Infos ---"
			+ "\n\tecmGetFullTextObjectInfo <repositoryId> <tenantId> <object ID> - provides the complete info of the object "
			+ "\n\tecmGetFullTextObjectInfoByPath <repositoryId> <tenantId> <path> - provides the complete info of the object "
			+ "\n\tecmGetFullTextInfo <repositoryId> <tenantId> <object ID> - provides the full text info of the object "
			+ "\n\tecmGetFullTextInfoByPath <repositoryId> <tenantId> <path> - provides the full text info of the object "
			+ "\n\t"
			+ "\n--- Elasticsearch Tika Methods ---"
			+ "\n\tecmTikaGetTextElasticSearch -ip <path to file> [-n <name used for mime type detection>] [-mt <mime tpye] [-m <max length default is 100000>] - converts file to text via Tika "
			+ "\n\tecmTikaCopyAndConvert -sr <source repo> -st <source tenant> -tr <target repo> -tt <target tenant> - copies and converts a repository to text files (for testing only) "
			+ "\n\t"
			+ "\n--- Search Path ---"
			+ "\n\tecmComputeSearchPath -r <repositoryId> -t <tenantId> \n\t    - shows the progress of the search path computation (might heavily use system recourses if not indexed) "
			+ "\n\tecmShowSearchPathProgress -r <repositoryId> -t <tenantId> \n\t    - shows the progress of the search path computation (might heavily use system recourses if not indexed) "
			+ "\n\t"
			+ "\n--- Internal and Testing ---"
			+ "\n\tecmFullTextOperation <repositoryId> <tenantId> <object ID> <operation (store/toBeRemoved/remove)> - executes the specified operation "
			+ "\n\tecmFullTextOperationByPath <repositoryId> <tenantId> <path> <operation (store/toBeRemoved/remove)> - executes the specified operation "
			+ "\n\tecmOffOnFullTextSearch [-u <regular expression for unique repo name>] [-n <regular expression for repo name>] [-d <regular expression for repo description>] "
			+ "\n\t   [-r <repository ID>] - disables and reenables full text search for all specified tenant repositories with full text search currently enabled "
			+ "\n\t" + "";

	/**
	 * Prints the whole usage block and ignores any arguments. It is the only command here that
	 * neither audits nor catches exceptions.
	 */
	public void _ecmHelpFullText(EcmCommandInterpreter intr) {
		intr.println(MESSAGES_FULL_TEXT);
	}

	/**
	 * Accepts only -e. If the flag is repeated, each occurrence overwrites the previous one, so
	 * the last value wins. The value is compared against Boolean.TRUE.toString() and
	 * Boolean.FALSE.toString(), so only lowercase true or false are accepted. For example, True,
	 * yes or a missing value prints ERROR and returns before any audit or change.
	 */
	public void _ecmEnableFullTextSearch(EcmCommandInterpreter intr) {
		try {
			// Boxed so that null can mean that no -e was seen, which is different from an explicit
			// false.
			Boolean enableFullText = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-e")) {
					String enableString = intr.nextArgument();
					boolean enabled;
					if (Boolean.TRUE.toString().equals(enableString)) {
						enabled = true;
					} else if (Boolean.FALSE.toString().equals(enableString)) {
						enabled = false;
					} else {
						intr.println(ERROR);
						return;
					}
					enableFullText = enabled;
				} else {
					// An unknown flag throws here. The outer catch turns it into "An error
					// occured: wrong argument: -x", and at that point nothing has been audited or
					// changed.
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// Covers a call with no arguments at all, where the loop body never ran.
			if (enableFullText == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			// The audit write has its own try so that a failure there is only traced and the
			// setting is still applied. auditMessage is assigned before the call so the trace
			// carries the full text.
			try {
				auditMessage = "_ecmEnableFullTextSearch - enableFullText: "
						+ enableFullText;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Only enableFullText comes from the user. The other two wrapper arguments are
			// constants here, so this command cannot switch the two backends independently.
			boolean enableHana = false; // nothing will happen on HANA side
			boolean enableElasticSearch = true; // always set to true
			FullTextCommandWrapper.enableFullTextSearch(enableFullText,
					enableHana, enableElasticSearch);
			intr.println("Done");
		} catch (Exception e) {
			// Shared error path: the exception is logged with the interpreter available, and then
			// only its message is shown to the user. A null message prints as "An error occured:
			// null".
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Flags may come in any order, and a repeated flag overwrites the earlier value. -r and -e are
	 * required. -fto is optional and is split on commas by EcmUtils into a set of option names.
	 */
	public void _ecmEnableFullTextSearchForRepo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			Boolean enable = null;
			Set<String> fullTextOptions = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-fto")) {
					String optionsString = intr.nextArgument();
					fullTextOptions = EcmUtils
							.commaSeparatedStringToSet(optionsString);
				} else if (argument.equals("-e")) {
					String booleanString = intr.nextArgument();
					if (Boolean.TRUE.toString().equals(booleanString)) {
						enable = true;
					} else if (Boolean.FALSE.toString().equals(booleanString)) {
						enable = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// A missing -r or -e prints ERROR. A flag given last without a value also ends up
			// here, because nextArgument returns null and that null is stored.
			if (repositoryId == null || enable == null) {
				intr.println(ERROR);
				return;
			}

			String auditMessage = null;
			// The audit is written before the options are normalised below, so the audit line
			// shows the options as typed: null when -fto was omitted, and without any es added
			// afterwards.
			try {
				auditMessage = "_ecmEnableFullTextSearchForRepo - repositoryId: "
						+ repositoryId
						+ " - fullTextOptions: "
						+ fullTextOptions + " - enable: " + enable;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			// A missing -fto becomes an empty set so that the contains check and the wrapper never
			// receive null.
			if (fullTextOptions == null) {
				fullTextOptions = new HashSet<String>();
			}
			// Example: "-fto a,b -e true" reaches the wrapper as {a, b, es}. "-e false" without
			// -fto passes an empty set, and es is never removed when disabling.
			if (enable && !fullTextOptions.contains("es")) {
				// always include ES when enabling
				fullTextOptions.add("es");
			}

			FullTextCommandWrapper.enableFullTextSearchForRepo(repositoryId,
					fullTextOptions, enable);
			if (enable) {
				intr.println("Done: full text search enabled");
			} else {
				intr.println("Done: full text search disabled");
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Same parsing as the repository variant, but -t is also required and names the tenant.
	 * disableReenableFullTextSearch calls the same wrapper method directly, which skips the es
	 * handling done here.
	 */
	public void _ecmEnableFullTextSearchForTenantRepo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			Boolean enable = null;
			Set<String> fullTextOptions = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-fto")) {
					String optionsString = intr.nextArgument();
					fullTextOptions = EcmUtils
							.commaSeparatedStringToSet(optionsString);
				} else if (argument.equals("-e")) {
					String booleanString = intr.nextArgument();
					if (Boolean.TRUE.toString().equals(booleanString)) {
						enable = true;
					} else if (Boolean.FALSE.toString().equals(booleanString)) {
						enable = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}

			// All three of repository, tenant and enable flag must be present. The options stay
			// optional and are defaulted below.
			if (repositoryId == null || tenant == null || enable == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmEnableFullTextSearchForTenantRepo - repositoryId: "
						+ repositoryId
						+ " - tenant: "
						+ tenant
						+ " - fullTextOptions: "
						+ fullTextOptions + " - enable: " + enable;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			// Null options become an empty set here, as in the repository variant, before es is
			// added when enabling.
			if (fullTextOptions == null) {
				fullTextOptions = new HashSet<String>();
			}
			if (enable && !fullTextOptions.contains("es")) {
				// always include ES when enabling
				fullTextOptions.add("es");
			}

			FullTextCommandWrapper.enableFullTextSearchForTenantRepo(
					repositoryId, tenant, fullTextOptions, enable);
			if (enable) {
				intr.println("Done: full text search enabled");
			} else {
				intr.println("Done: full text search disabled");
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes five positional arguments in a fixed order: repository ID, tenant, type ID, queryable
	 * flag and fulltext flag. Only the first three are checked for presence.
	 */
	public void _ecmSetFullTextSearchForType(EcmCommandInterpreter intr) {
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
			String typeId = intr.nextArgument();
			if (typeId == null) {
				intr.println(ERROR);
				return;
			}
			// Boolean.parseBoolean ignores case and never throws, so TRUE counts as true, while a
			// missing argument (null) or any other word such as yes silently becomes false. This
			// is more lenient than the strict -e parsing in the enable commands.
			boolean isQueryable = Boolean.parseBoolean(intr.nextArgument());
			boolean isFullTextSearch = Boolean.parseBoolean(intr.nextArgument());
			String auditMessage = null;
			try {
				auditMessage = "_ecmSetFullTextSearchForType - repositoryId: "
						+ repositoryId + " - tenant: " + tenant
						+ " - typeId: " + typeId + " - isQueryable: "
						+ isQueryable + " - isFullTextSearch: "
						+ isFullTextSearch;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			FullTextCommandWrapper.setFullTextSearchForType(repositoryId,
					tenant, typeId, isQueryable, isFullTextSearch);
			intr.println("Done: type changed");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * -r and -t are plain values. -m must be exactly true or false, and any other value prints
	 * ERROR. When -m is omitted it defaults to false.
	 */
	public void _ecmReindex(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			boolean reindexOnMainServerOnly = false;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-m")) {
					String tmp = intr.nextArgument();
					if ("true".equals(tmp)) {
						reindexOnMainServerOnly = true;
					} else if ("false".equals(tmp)) {
						reindexOnMainServerOnly = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// Unlike the enable commands, there is no check for a missing -r or -t. Whatever was
			// parsed, null included, is audited and passed to the wrapper unchanged.
			String auditMessage = null;
			try {
				auditMessage = "_ecmReindex - repositoryId: " + repositoryId
						+ " - tenant: " + tenant
						+ " - reindexOnMainServerOnly: "
						+ reindexOnMainServerOnly;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			FullTextCommandWrapper.reindex(repositoryId, tenant,
					reindexOnMainServerOnly);
			intr.println("Done: reindex triggered");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Parses only -r and -t, with no presence check, and passes both to the wrapper even if they
	 * are null.
	 */
	public void _ecmFullTextElasticSearchRetriggerErrors(
			EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmFullTextElasticSearchRetriggerErrors - repositoryId: "
						+ repositoryId + " - tenant: " + tenant;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The success text is the same as the reindex command's, so the output alone does not
			// tell the two commands apart.
			FullTextCommandWrapper.retriggerErrorsElasticSearch(repositoryId,
					tenant);
			intr.println("Done: reindex triggered");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * None of the four mime flags is required. Each one not given stays null and is passed to the
	 * wrapper that way, together with the add flag.
	 */
	public void _ecmIncludeExcludeMimeType(EcmCommandInterpreter intr) {
		try {
			String includeMimeType = null;
			String includeMimeTypePattern = null;
			String excludeMimeType = null;
			String excludeMimeTypePattern = null;
			// Defaults to true, so omitting -s adds the given settings and "-s false" removes
			// them. Any other -s value prints ERROR.
			boolean add = true;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-im")) {
					// Each mime value is decoded with Encoder.decode as soon as it is read, so
					// both the audit line and the wrapper see the decoded text. The help text
					// points to ecmHelpEncode for producing the encoded form.
					includeMimeType = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-ip")) {
					includeMimeTypePattern = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-em")) {
					excludeMimeType = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-ep")) {
					excludeMimeTypePattern = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String tmp = intr.nextArgument();
					if ("true".equals(tmp)) {
						add = true;
					} else if ("false".equals(tmp)) {
						add = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmIncludeExcludeMimeType - includeMimeType: "
						+ includeMimeType
						+ " - includeMimeTypePattern: "
						+ includeMimeTypePattern
						+ " - excludeMimeType: "
						+ excludeMimeType
						+ " - excludeMimeTypePattern: "
						+ excludeMimeTypePattern + " - add: " + add;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Receives all four values, any of which may be null, plus the add flag. The wrapper
			// decides what a null entry means.
			FullTextCommandWrapper.fullTextIncludeExcludeMimeType(
					includeMimeType, includeMimeTypePattern, excludeMimeType,
					excludeMimeTypePattern, add);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Global mime settings restricted to one repository. The parsing is the same as the global
	 * command, with a required -r added.
	 */
	public void _ecmIncludeExcludeMimeTypeRepo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String includeMimeType = null;
			String includeMimeTypePattern = null;
			String excludeMimeType = null;
			String excludeMimeTypePattern = null;

			boolean add = true;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-im")) {
					includeMimeType = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-ip")) {
					includeMimeTypePattern = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-em")) {
					excludeMimeType = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-ep")) {
					excludeMimeTypePattern = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String tmp = intr.nextArgument();
					if ("true".equals(tmp)) {
						add = true;
					} else if ("false".equals(tmp)) {
						add = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// Only the repository ID is required. All mime flags may be absent, as in the global
			// command.
			if (repositoryId == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmIncludeExcludeMimeTypeRepo - repositoryId: "
						+ repositoryId
						+ " - includeMimeType: "
						+ includeMimeType
						+ " - includeMimeTypePattern: "
						+ includeMimeTypePattern
						+ " - excludeMimeType: "
						+ excludeMimeType
						+ " - excludeMimeTypePattern: "
						+ excludeMimeTypePattern + " - add: " + add;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Passes the decoded mime strings and the add flag together with the raw, undecoded
			// repository ID.
			FullTextCommandWrapper.fullTextIncludeExcludeMimeTypeForRepo(
					repositoryId, includeMimeType, includeMimeTypePattern,
					excludeMimeType, excludeMimeTypePattern, add);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * The tenant-repository variant supports only an exclude pattern. -im, -ip and -em are
	 * rejected here as unknown arguments.
	 */
	public void _ecmIncludeExcludeMimeTypeTenantRepo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenantId = null;
			String excludeMimeTypePattern = null;

			boolean add = true;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					// Here the tenant value is also passed through Encoder.decode, while -r is
					// taken as typed. The decoded tenant ID is what gets audited and passed on.
					tenantId = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-ep")) {
					excludeMimeTypePattern = Encoder.decode(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String tmp = intr.nextArgument();
					if ("true".equals(tmp)) {
						add = true;
					} else if ("false".equals(tmp)) {
						add = false;
					} else {
						intr.println(ERROR);
						return;
					}
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// Repository and tenant are required. The exclude pattern may still be null when -ep
			// is omitted.
			if (repositoryId == null || tenantId == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmIncludeExcludeMimeTypeTenantRepo - repositoryId: "
						+ repositoryId
						+ " - tenantId: "
						+ tenantId
						+ " - excludeMimeTypePattern: "
						+ excludeMimeTypePattern + " - add: " + add;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Passes only the exclude pattern and the add flag, because tenant repositories take
			// no other mime settings.
			FullTextCommandWrapper.fullTextIncludeExcludeMimeTypeForTenantRepo(
					repositoryId, tenantId, excludeMimeTypePattern, add);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes no arguments: any extra input is simply not read. The wrapper builds the whole
	 * settings text.
	 */
	public void _ecmShowAdditionalFullTextSettings(EcmCommandInterpreter intr) {
		try {
			String auditMessage = null;
			try {
				auditMessage = "_ecmShowAdditionalFullTextSettings - ";
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The wrapper returns the formatted settings, which are printed as a single block.
			String result = FullTextCommandWrapper.getFullTextSettings();
			intr.println(result);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes two positional arguments, repository ID and tenant, and both must be present.
	 */
	public void _ecmFullTextSyncDate(EcmCommandInterpreter intr) {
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
			String auditMessage = null;
			try {
				auditMessage = "_ecmFullTextSyncDate - repositoryId: "
						+ repositoryId + " - tenant: " + tenant;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Returns the date up to which the background process has sent data to the indexer for
			// this tenant repository, according to the help text.
			Date date = FullTextCommandWrapper.fullTextSyncDate(repositoryId,
					tenant);
			// A null date is reported as the tenant repository not being enabled for full text.
			// Otherwise Date.toString prints the date in the JVM default time zone.
			if (date == null) {
				intr.println("Done: tenant repository is not full text search enabled");
			} else {
				intr.println("Done: sync date is: " + date.toString());
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes the same four optional filters as ecmOffOnFullTextSearch: regular expressions for
	 * unique name, name and description, plus an exact repository ID. It only prints and changes
	 * nothing.
	 */
	public void _ecmShowAllFullTextRepos(EcmCommandInterpreter intr) {
		try {
			String repUniqueNameRegEx = null;
			String repNameRegEx = null;
			String repDescrRegEx = null;
			String repositoryId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-n")) {
					repNameRegEx = intr.nextArgument();
				} else if (argument.equals("-d")) {
					repDescrRegEx = intr.nextArgument();
				} else if (argument.equals("-u")) {
					repUniqueNameRegEx = intr.nextArgument();
				} else if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}

			String auditMessage = null;
			try {
				auditMessage = "_ecmShowAllFullTextRepos - repUniqueNameRegEx: "
						+ repUniqueNameRegEx
						+ " - repNameRegEx: "
						+ repNameRegEx
						+ " - repDescrRegEx: "
						+ repDescrRegEx
						+ " - repositoryId: " + repositoryId;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			// Unset filters reach listAll as null. The loop below casts every returned entry to
			// RepositoryConfigEntryMongo, so an entry of another type throws ClassCastException
			// and the command ends in the error line.
			List<RepositoryConfigEntry> entries = MongoServiceCommandWrapper
					.listAll(null, repUniqueNameRegEx, repNameRegEx,
							repDescrRegEx, repositoryId);
			int numOfTenantRepositories = 0;
			intr.println("Config Entries");
			for (RepositoryConfigEntry entry : entries) {
				// Adds up the int that printConfigEntry returns for each entry. For example,
				// entries contributing 2, 0 and 1 print "Number of Tenant-Repositories: 3".
				numOfTenantRepositories += CommandImpl.printConfigEntry(intr,
						(RepositoryConfigEntryMongo) entry, true, null, null);
			}
			intr.println();
			intr.println("Number of Tenant-Repositories: "
					+ numOfTenantRepositories);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Parses -r and -t without any presence check, and the wrapper formats the indexing details as
	 * one string.
	 */
	public void _ecmShowFullTextElasticSearchStatistics(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmShowFullTextElasticSearchStatistics - repositoryId: " + repositoryId + " - tenant: "
						+ tenant;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The statistics text comes back complete from the wrapper and is printed as it is.
			String message = FullTextCommandWrapper.showFullTextElasticSearchStatistics(repositoryId, tenant);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes no arguments and shows the background-process performance data of this server only, as
	 * returned by the wrapper.
	 */
	public void _ecmShowFullTextElasticSearchSychronizerInfo(EcmCommandInterpreter intr) {
		try {
			String auditMessage = null;
			try {
				auditMessage = "_ecmShowFullTextElasticSearchSychronizerInfo - ";
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			String message = FullTextCommandWrapper.showFullTextElasticSearchSychronizerInfo();
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Resets the same data that the show command above reads. A following show therefore starts
	 * from the reset values.
	 */
	public void _ecmResetFullTextElasticSearchSychronizerInfo(EcmCommandInterpreter intr) {
		try {
			String auditMessage = null;
			try {
				auditMessage = "_ecmResetFullTextElasticSearchSychronizerInfo - ";
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			FullTextCommandWrapper.resetFullTextElasticSearchSychronizerInfo();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Lists documents in a given indexing error state. Defaults: limit 10, and a time window from
	 * epoch 0 to Const.HOUR past the current time. -r, -t and -e are not checked for presence.
	 */
	public void _ecmShowFullTextElasticSearchDocsWithState(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			String errorState = null;
			// Default cap on the number of documents listed, overridable with -l.
			int limit = 10;
			Long startTime = 0L;
			// With startTime 0, this default end makes the default window cover every timestamp up
			// to one Const.HOUR past the moment the command was called.
			Long endTime = System.currentTimeMillis() + Const.HOUR;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-e")) {
					errorState = intr.nextArgument();
				} else if (argument.equals("-l")) {
					// -l must parse as an int. For example, "-l 50" raises the cap from 10 to 50,
					// while "-l x" throws NumberFormatException and the command ends in the error
					// line.
					limit = Integer.parseInt(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String dateString = intr.nextArgument();
					// A new SimpleDateFormat is built for each flag, using the dd.MM.yyyy_HH:mm
					// pattern from the help text. It parses in the JVM default time zone, and a
					// string that does not match throws ParseException, which is caught below.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					startTime = date.getTime();
				} else if (argument.equals("-f")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					endTime = date.getTime();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			// Only repository and tenant are audited. The error state, limit and time window are
			// not in the audit line.
			String auditMessage = null;
			try {
				auditMessage = "_ecmShowFullTextElasticSearchDocsWithState - repositoryId: "
						+ repositoryId + " - tenant: " + tenant;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// All six values are passed through. The error state is whatever text followed -e, and
			// the wrapper interprets it.
			String message = FullTextCommandWrapper
					.showFullTextElasticSearchDocsWithState(repositoryId,
							tenant, errorState, limit, startTime, endTime);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Same flags and defaults as the state listing, plus -p for the target folder. Instead of
	 * text, the wrapper writes documents to that folder and returns how many failed.
	 */
	public void _ecmDownloadFullTextElasticSearchDocsWithState(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			String path = null;
			String errorState = null;
			int limit = 10;
			Long startTime = 0L;
			Long endTime = System.currentTimeMillis() + Const.HOUR;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-p")) {
					path = intr.nextArgument();
				} else if (argument.equals("-e")) {
					errorState = intr.nextArgument();
				} else if (argument.equals("-l")) {
					limit = Integer.parseInt(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					startTime = date.getTime();
				} else if (argument.equals("-f")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					endTime = date.getTime();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			String auditMessage = null;

			try {
				auditMessage = "_ecmDownloadFullTextElasticSearchDocsWithState - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - path: "
						+ path;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The result is a count of failed documents, not of written ones, so 0 means every
			// selected document was written.
			int counterFailed = FullTextCommandWrapper
					.downloadTextElasticSearchDocsWithState(repositoryId,
							tenant, path, errorState, limit, startTime,
							endTime);
			// For example, a return of 3 prints "Done but failed for 3 documents", while 0 prints
			// plain Done.
			if (counterFailed == 0) {
				intr.println("Done");
			} else {
				intr.println("Done but failed for " + counterFailed
						+ " documents");
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Download counterpart of the info listing: -i selects the state info to match, and -p names
	 * the folder. Limit and time-window defaults are the same as in the other listing commands.
	 */
	public void _ecmDownloadFullTextElasticSearchDocsWithInfo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			String path = null;
			String info = null;
			int limit = 10;
			Long startTime = 0L;
			Long endTime = System.currentTimeMillis() + Const.HOUR;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-p")) {
					path = intr.nextArgument();
				} else if (argument.equals("-i")) {
					info = intr.nextArgument();
				} else if (argument.equals("-l")) {
					limit = Integer.parseInt(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					startTime = date.getTime();
				} else if (argument.equals("-f")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					endTime = date.getTime();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			String auditMessage = null;

			try {
				auditMessage = "_ecmDownloadFullTextElasticSearchDocsWithInfo - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - path: "
						+ path;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Returns the failure count, which is interpreted the same way as in the state
			// download above.
			int counterFailed = FullTextCommandWrapper
					.downloadTextElasticSearchDocsWithInfo(repositoryId,
							tenant, path, info, limit, startTime, endTime);
			if (counterFailed == 0) {
				intr.println("Done");
			} else {
				intr.println("Done but failed for " + counterFailed
						+ " documents");
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Lists documents carrying the given state info. The parsing matches the state listing except
	 * that -i replaces -e.
	 */
	public void _ecmShowFullTextElasticSearchDocsWithInfo(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenant = null;
			String info = null;
			int limit = 10;
			Long startTime = 0L;
			Long endTime = System.currentTimeMillis() + Const.HOUR;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenant = intr.nextArgument();
				} else if (argument.equals("-i")) {
					info = intr.nextArgument();
				} else if (argument.equals("-l")) {
					limit = Integer.parseInt(intr.nextArgument());
				} else if (argument.equals("-s")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					startTime = date.getTime();
				} else if (argument.equals("-f")) {
					String dateString = intr.nextArgument();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy_HH:mm");
					Date date = sdf.parse(dateString);
					endTime = date.getTime();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmShowFullTextElasticSearchDocsWithInfo - repositoryId: "
						+ repositoryId + " - tenant: " + tenant;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Passes info, limit and time window through. The wrapper returns the formatted
			// listing.
			String message = FullTextCommandWrapper
					.showFullTextElasticSearchDocsWithInfo(repositoryId,
							tenant, info, limit, startTime, endTime);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes three positional arguments, repository, tenant and object ID, and all three are
	 * required.
	 */
	public void _ecmGetFullTextObjectInfo(EcmCommandInterpreter intr) {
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
			String objectId = intr.nextArgument();
			if (objectId == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmGetFullTextObjectInfo - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - objectId: "
						+ objectId;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The wrapper returns the complete object info as printable text.
			String message = FullTextCommandWrapper.getFullTextObjectInfo(
					repositoryId, tenant, objectId);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Same as the object-info command, but the third argument is a repository path instead of an
	 * object ID.
	 */
	public void _ecmGetFullTextObjectInfoByPath(EcmCommandInterpreter intr) {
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
			String path = intr.nextArgument();
			if (path == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				// The audit line labels the path value as objectId, so audit entries from this
				// command and the ID variant look alike.
				auditMessage = "_ecmGetFullTextObjectInfoByPath - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - objectId: "
						+ path;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			String message = FullTextCommandWrapper
					.getFullTextObjectInfoByPath(repositoryId, tenant, path);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes three required positional arguments. It returns only the full-text part of the
	 * object's info, while _ecmGetFullTextObjectInfo returns the whole record.
	 */
	public void _ecmGetFullTextInfo(EcmCommandInterpreter intr) {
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
			String objectId = intr.nextArgument();
			if (objectId == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmGetFullTextInfo - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - objectId: "
						+ objectId;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The object ID is passed as typed, and the wrapper resolves it.
			String message = FullTextCommandWrapper.getFullTextInfo(
					repositoryId, tenant, objectId);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Path-based variant of the full-text info command, with the same three required positional
	 * arguments.
	 */
	public void _ecmGetFullTextInfoByPath(EcmCommandInterpreter intr) {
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
			String path = intr.nextArgument();
			if (path == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmGetFullTextInfoByPath - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - path: "
						+ path;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			String message = FullTextCommandWrapper.getFullTextInfoByPath(
					repositoryId, tenant, path);
			intr.println(message);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Extracts text from a local file with Tika. -ip gives the file, -n and -mt give optional
	 * hints for mime detection, and -m caps the text length.
	 */
	public void _ecmTikaGetTextElasticSearch(EcmCommandInterpreter intr) {
		try {
			String inputPath = null;
			// Default cap on the extracted text, overridable with -m. A non-numeric value throws
			// NumberFormatException before the audit.
			int maxLengthOfTextResult = 100000;
			String name = null;
			String mimeType = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
				if (argument.equals("-ip")) {
					inputPath = intr.nextArgument();
				} else if (argument.equals("-m")) {
					String tmp = intr.nextArgument();
					maxLengthOfTextResult = Integer.parseInt(tmp);
				} else if (argument.equals("-n")) {
					name = intr.nextArgument();
				} else if (argument.equals("-mt")) {
					mimeType = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmTikaGetTextElasticSearch - inputPath: " + inputPath;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// The input path is not checked here, so a missing -ip reaches the wrapper as null.
			// The extracted text is printed between banner lines, followed by four metadata
			// fields.
			ExtractionResult result = FullTextCommandWrapper.tikaGetText(inputPath, name, mimeType, maxLengthOfTextResult);
			intr.println("\n************ Text-Begin *********************");
			intr.println(result.getText());
			intr.println("************ Text-End *********************\n");
			intr.println("Author: " + result.getAuthor());
			intr.println("Keywords: " + result.getKeywords());
			intr.println("Language: " + result.getLanguage());
			intr.println("Title: " + result.getTitle());
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Copies one repository and tenant to another and converts the content to text. The help text
	 * marks it as for testing only. It needs -sr, -st, -tr and -tt.
	 */
	public void _ecmTikaCopyAndConvert(EcmCommandInterpreter intr) {
		try {

			String sourceRepo = null;
			String sourceTenant = null;
			String targetRepo = null;
			String targetTenant = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
				if (argument.equals("-sr")) {
					sourceRepo = intr.nextArgument();
				} else if (argument.equals("-st")) {
					sourceTenant = intr.nextArgument();
				} else if (argument.equals("-tr")) {
					targetRepo = intr.nextArgument();
				} else if (argument.equals("-tt")) {
					targetTenant = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			// The audit and the copy happen only when all four values are present.
			if (sourceRepo != null && sourceTenant != null && targetRepo != null && targetTenant != null) {
				String auditMessage = null;
				try {
					auditMessage = "_ecmTikaCopyAndConvert - sourceRepo: " + sourceRepo + " - sourceTenant: "
							+ sourceTenant + " - targetRepo: " + targetRepo + " - targetTenant: " + targetTenant;
					MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
				} catch (Exception e) {
					Tracer.logError(logger, auditMessage, e, null, null);
				}
				FullTextCommandWrapper.tikaCopyAndConvert(sourceRepo, sourceTenant, targetRepo, targetTenant);
			} else {
				// A missing value surfaces as "An error occured: wrong argument: null" through the
				// outer catch. Nothing is printed on success.
				throw new IllegalArgumentException("wrong argument: " + null);
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * -r and -t are both required, and a missing one prints ERROR without auditing.
	 */
	public void _ecmComputeSearchPath(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenantId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenantId = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if (repositoryId != null && tenantId != null) {
				String auditMessage = null;
				try {
					auditMessage = "_ecmComputeSearchPath - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
					MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
				} catch (Exception e) {
					Tracer.logError(logger, auditMessage, e, null, null);
				}
				// Passes the interpreter itself to the wrapper. Done is printed only after the
				// wrapper call returns.
				FullTextCommandWrapper.computeSearchPath(repositoryId, tenantId, intr);
				intr.println("Done");
			} else {
				intr.println(ERROR);
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes the same two required flags as the compute command and prints the wrapper's progress
	 * text.
	 */
	public void _ecmShowSearchPathProgress(EcmCommandInterpreter intr) {
		try {
			String repositoryId = null;
			String tenantId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
				if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else if (argument.equals("-t")) {
					tenantId = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: " + argument);
				}
			}
			if (repositoryId != null && tenantId != null) {
				String auditMessage = null;
				try {
					auditMessage = "_ecmShowSearchPathProgress - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
					MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
				} catch (Exception e) {
					Tracer.logError(logger, auditMessage, e, null, null);
				}
				// Detail level is fixed to true, so this command always asks the wrapper for the
				// detailed progress form.
				boolean detailed = true;
				String result = FullTextCommandWrapper.showSearchPathProgress(repositoryId, tenantId, detailed);
				intr.println(result);
			} else {
				intr.println(ERROR);
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Takes four positional arguments, all required. The help text lists store, toBeRemoved and
	 * remove as the operations.
	 */
	public void _ecmFullTextOperation(EcmCommandInterpreter intr) {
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
			String objectId = intr.nextArgument();
			if (objectId == null) {
				intr.println(ERROR);
				return;
			}
			// Only presence is checked here. The operation text is passed on unchanged, and the
			// wrapper decides whether it is valid.
			String operation = intr.nextArgument();
			if (operation == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmFullTextOperation - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - objectId: "
						+ objectId + " - operation: " + operation;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Done is printed only if the wrapper returns without throwing.
			FullTextCommandWrapper.fullTextOperation(repositoryId, tenant,
					objectId, operation);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Path-based variant of the operation command, with the same four required positional
	 * arguments.
	 */
	public void _ecmFullTextOperationByPath(EcmCommandInterpreter intr) {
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
			String path = intr.nextArgument();
			if (path == null) {
				intr.println(ERROR);
				return;
			}
			String operation = intr.nextArgument();
			if (operation == null) {
				intr.println(ERROR);
				return;
			}
			String auditMessage = null;
			try {
				auditMessage = "_ecmFullTextOperationByPath - repositoryId: "
						+ repositoryId + " - tenant: " + tenant + " - path: "
						+ path + " - operation: " + operation;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}
			// Path and operation are passed unchanged, and the wrapper resolves the path to an
			// object.
			FullTextCommandWrapper.fullTextOperationByPath(repositoryId,
					tenant, path, operation);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Selects repositories with the same filters as ecmShowAllFullTextRepos. For every full-text
	 * tenant found, it switches full text off and then on again.
	 */
	public void _ecmOffOnFullTextSearch(EcmCommandInterpreter intr) {
		try {
			String repUniqueNameRegEx = null;
			String repNameRegEx = null;
			String repDescrRegEx = null;
			String repositoryId = null;
			for (String argument = intr.nextArgument(); argument != null; argument = intr
					.nextArgument()) {
				if (argument.equals("-n")) {
					repNameRegEx = intr.nextArgument();
				} else if (argument.equals("-d")) {
					repDescrRegEx = intr.nextArgument();
				} else if (argument.equals("-u")) {
					repUniqueNameRegEx = intr.nextArgument();
				} else if (argument.equals("-r")) {
					repositoryId = intr.nextArgument();
				} else {
					throw new IllegalArgumentException("wrong argument: "
							+ argument);
				}
			}

			String auditMessage = null;
			try {
				auditMessage = "_ecmOffOnFullTextSearch - repositoryId: "
						+ repositoryId + " - repUniqueNameRegEx: "
						+ repUniqueNameRegEx + " - repNameRegEx: "
						+ repNameRegEx + " - repDescrRegEx: " + repDescrRegEx;
				MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
			} catch (Exception e) {
				Tracer.logError(logger, auditMessage, e, null, null);
			}

			// No filter is required, so with no arguments every entry that listAll returns is
			// processed.
			List<RepositoryConfigEntry> entries = MongoServiceCommandWrapper
					.listAll(null, repUniqueNameRegEx, repNameRegEx,
							repDescrRegEx, repositoryId);
			int numOfTenantRepositories = 0;
			intr.println("Config Entries");
			// An exception from one entry aborts the loop. Entries already processed stay toggled,
			// and the total is never printed.
			for (RepositoryConfigEntry entry : entries) {
				numOfTenantRepositories += disableReenableFullTextSearch(intr,
						entry);
			}
			intr.println();
			intr.println("Number of Tenant-Repositories: "
					+ numOfTenantRepositories);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

	/**
	 * Toggles full text off and on for the qualifying tenants of one repository entry and returns
	 * how many tenants it toggled. Nothing is printed for entries without such tenants.
	 */
	private static int disableReenableFullTextSearch(EcmCommandInterpreter intr,
			RepositoryConfigEntry entry) {
		// Counts only tenants with a non-null getFullTextIndexed, and that count is the return
		// value.
		int numOfTenantRepositories = 0;
		List<TenantInfo> tenantInfos = entry.getTenantInfos();
		boolean found = false;
		// Scans every tenant first so that a repository without any full-text tenant prints
		// nothing and returns 0. A null tenant list is treated as having none.
		if (tenantInfos != null) {
			for (TenantInfo tenantInfo : tenantInfos) {
				if (((TenantInfoMongo) tenantInfo).getFullTextIndexed() != null) {
					found = true;
				}
			}
		}
		// The early return skips the repository header, so the output lists only repositories that
		// have something to toggle.
		if (!found) {
			return 0;
		}

		intr.println("  Repository ID: " + entry.getRepositoryId());
		intr.println("  Repository Name: " + entry.getRepositoryName());
		intr.println("  Repository Unique Name: "
				+ entry.getRepositoryUniqueName());
		intr.println("  Description: " + entry.getDescription());
		intr.println("  Application ID: " + entry.getAppId());
		intr.println("  Account: " + entry.getAccount());
		// Reads the tenant list again. It cannot be null here, because found would then have
		// stayed false.
		List<TenantInfo> tenants = entry.getTenantInfos();
		intr.println("    Tenants");
		for (TenantInfo tenant : tenants) {
			// For example, three tenants of which two are indexed give two started/finished pairs
			// and a return of 2.
			if (((TenantInfoMongo) tenant).getFullTextIndexed() != null) {
				numOfTenantRepositories++;
				intr.println("      TenantId: " + tenant.getTenantId()
						+ " started");

				// The order matters: the disable call passes null options, and the enable call
				// passes the options from the TenantInfoMongo that listAll returned, as stored,
				// without the es handling of _ecmEnableFullTextSearchForTenantRepo.
				TenantInfoMongo tenantMongo = (TenantInfoMongo) tenant;
				// disable, then re-enable with the tenant's current options
				FullTextCommandWrapper.enableFullTextSearchForTenantRepo(
						entry.getRepositoryId(), tenant.getTenantId(), null,
						false);
				// If this call throws after the disable succeeded, the tenant stays disabled and
				// the exception ends the whole command.
				FullTextCommandWrapper.enableFullTextSearchForTenantRepo(
						entry.getRepositoryId(), tenant.getTenantId(),
						tenantMongo.getFullTextOptions(), true);
				intr.println("      TenantId: " + tenant.getTenantId()
						+ " finished");
			}
		}
		intr.println();
		return numOfTenantRepositories;
	}

	/**
	 * Shows old marvel indexes, or deletes them if -delete is given.
	 * ecmRemoveOldMarvelIndexes [-delete]
	 * 
	 * @param intr
	 */
	public void _ecmRemoveOldMarvelIndexes(final EcmCommandInterpreter intr) {
		// Parsing happens outside any try, and unknown arguments are ignored here rather than
		// rejected.
		boolean delete = false;
		boolean testcreate = false;
		// Flags are matched independently, so "-delete -testcreate" first creates the test indexes
		// and then deletes according to the cleanup rule.
		for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
			if (argument.equals("-delete")) {
				delete = true;
			}
			if (argument.equals("-testcreate")) {
				testcreate = true;
			}
		}
		// The audit is written before anything is created or deleted, and a failure there is only
		// traced.
		String auditMessage = null;
		try {
			auditMessage = "_ecmRemoveOldMarvelIndexes - -detete: " + delete + " -testcreate: " + testcreate;
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(logger, auditMessage, e, null, null);
		}

		// creates test indexes for each of the last 20 days
		if (testcreate) {
			// Locale.US keeps the digits of the dotted index-name date ASCII whatever the default
			// locale is.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			for (int i = 0; i < 20; i++) {
				// The calendar steps back before formatting, so i=0 names yesterday's index and
				// i=19 the one twenty days back. Today's index is never created.
				cal.add(Calendar.DATE, -1);
				MarvelIndex index = new MarvelIndex(".marvel-es-" + sdf.format(cal.getTime()));
				// Each failed create is swallowed, so the remaining days are still tried and the
				// command continues to the cleanup.
				try {
					index.create();
				} catch (Exception e) {
				}
			}
		}

		try {
			// One MarvelIndex instance drives both the real cleanup and the dry run below.
			MarvelIndex marvelIndexCleaner = new MarvelIndex(null);

			// With -delete, clean is called and nothing is listed. Without it, the branch below
			// only reports what would go.
			if (delete) {
				marvelIndexCleaner.clean();
			} else {
				// The expiry date is computed from the current time, so repeated runs can mark
				// different indexes as deletable.
				Date expiryDate = MarvelIndex.expiryDate(new Date());
				intr.println("ecmRemoveOldMarvelIndexes TEST, expiry date " + expiryDate);
				Set<String> indexNames = marvelIndexCleaner.cleanTest();
				MarvelIndex.getExpiryInDays();
				if (!indexNames.isEmpty()) {
					// Each name from cleanTest is wrapped in a MarvelIndex so that before can
					// compare it with the expiry date. Names not before it are printed without the
					// marker.
					for (Iterator<String> iterator = indexNames.iterator(); iterator.hasNext();) {
						MarvelIndex marvelIndex = new MarvelIndex(iterator.next());
						intr.println(" - " + marvelIndex
								+ (marvelIndex.before(expiryDate) ? " would be deleted" : ""));
					}
				}
			}
		} catch (PersistenceException e) {
			// Only PersistenceException is caught in this part. Any other runtime exception from
			// MarvelIndex escapes to the interpreter.
			CommandImpl.logException(e, intr);
			String message = e.getMessage();
			intr.println("An error occured: " + message);
		}
	}

}
