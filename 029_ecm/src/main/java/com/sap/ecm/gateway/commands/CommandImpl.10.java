package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Console command handlers that read arguments from the interpreter, write an
 * audit entry, call the Mongo service wrapper and print the results.
 */
public class CommandImpl 
{
	/**
	 * Logger of this class
	 */
	public static Logger logger = Logger
			.getLogger(CommandImpl.class);

	
	/**
	 * Printed whenever a required argument is missing or a flag value is not accepted; the command
	 * then returns without writing an audit entry or changing anything.
	 */
	public static final String ERROR;
	
	
	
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
			long changeLogTimeout = 86400000L;
			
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
	

}
