package com.sap.ecm.gateway.commands;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.server.internal.EcmUtilsApi;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Implementation of the ECM shell commands, delegating to the mongo service command wrapper.
 */

public class CommandImpl
{

	/**
	 * Logger instance.
	 */
	public static Logger logger = Logger.getLogger(CommandImpl.class);

	// help for quota
	private static String MESSAGES_QUOTA = "\n--- ECM Commands for quota ---"
			+ "\n\tecmAddDisableQuota <account> - disables quota and maximal number of repository restrictions for account "
	        + "\n\tecmRemoveDisableQuota <account> - removes the account from the list of accounts with disabled quota "
	        + "\n\tecmListDisableQuota - lists the account with disabled quota "
	        + "\n\t";

	private static String SIGNATURE;

	public static final String ERROR;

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
		List<String> fullTextOptions = entry.getFullTextOptions();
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

}
