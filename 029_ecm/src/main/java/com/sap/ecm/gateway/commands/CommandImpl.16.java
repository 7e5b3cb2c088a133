package com.sap.ecm.gateway.commands;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.api.wrapper.ArchiveLinkUpgrader;
import com.sap.ecm.gateway.api.wrapper.CloudFoundryCommandWrapper;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.Member;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.simpledr.CmisClient;
import com.sap.ecm.server.internal.CloudFoundryConsoleCommandWrapper;
import com.sap.ecm.server.internal.impl.CloudFoundryConsoleCommandWrapperImpl;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Console command handlers: each public method whose name starts with an underscore handles one
 * command and reads its options from the interpreter in flag/value pairs.
 */
public class CommandImpl
{

	public static Logger logger = Logger.getLogger(CommandImpl.class);

	private static String MESSAGES_S3 = "\n--- ECM Commands for S3 ---\n"
			+ "\ts3DeleteObject -k <s3 key> deletes an S3 object for the given key \n"
			+ "\ts3ShowKeys -p <prefix> shows the s3 keys matching the given prefix \n"
			+ "\t";
	public static final String ERROR;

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

}
