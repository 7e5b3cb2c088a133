/*
 * Console commands that control replication between two availability zones. Each public _ecm
 * method receives the interpreter, declares its options on a Signature, lets read take their
 * values from the interpreter, writes an audit entry containing the parsed signature, then calls
 * the MultiDcManager singleton or a multi DC helper and prints Done. Every exception, including a
 * parse failure, is passed to CommandImpl.logException and echoed as An error occured with its
 * message, so no command throws back to its caller.
 */
package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.commands.signature.BooleanArgument;
import com.sap.ecm.gateway.commands.signature.LongArgument;
import com.sap.ecm.gateway.commands.signature.Signature;
import com.sap.ecm.gateway.commands.signature.StringArgument;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.gateway.multidc.MultiDcSynchronizer;
import com.sap.ecm.gateway.multidc.MultiDcTenantRepoInfo;
import com.sap.ecm.gateway.multidc.MultiDcTenantRepoInfoHelper;
import com.sap.ecm.gateway.multidc.MultiDcUnfinishedHelper;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MultiDcCommandImpl {
	/**
	 * Help text printed by _ecmHelpMultiDc. Each option has a long and a short name, and square
	 * brackets mark optional ones.
	 */
	private static String MESSAGES_MULTI_DC = "\n"
			+ "--- ECM Commands for Multi DC ---\n" //
			+ "\tecmMultiDcStart \n" + "\t    (-sourceUrl|-s) <source URL> [(-sourceProxyHost|-sph) <source proxy host>] [(-sourceProxyPort|-spp) <source proxy port>] \n"
			+ "\t    (-targetUrl|-t) <target URL> [(-targetProxyHost|-tph) <target proxy host>] [(-targetProxyPort|-tpp) <target proxy port>] \n"
			+ "\t    [(-force|-f) (true|false)] - Starts multi DC \n"//
			+ "\tecmMultiDcInfo - Shows multi DC information \n"
			+ "\tecmMultiDcCheck - Checks configuration and connection between both availability zones\n"
			+ "\tecmMultiDcInterrupt - Interrupts multi DC \n"
			+ "\tecmMultiDcContinue - Continues multi DC \n"
			+ "\tecmMultiDcShowTenantRepoInfo [(-repositoryId|-r) <repository ID>] [(-tenantId|-t) <tenant ID>] [(-space|-s) <space/content DB name>] - Shows tenant repo info \n"
			+ "\tecmMultiDcSetProgress [(-repositoryId|-r) <repository ID>] [(-tenantId|-t) <tenant ID>] [(-space|-s) <space/content DB name>] [(-progress|-p) <timestamp in millis>] - Sets the time from which replication continues \n" //
			+ "\tecmMultiDcInterruptDirectReplication - Interrupts the direct replication \n" //
			+ "\tecmMultiDcContinueDirectReplication - Continues the direct replication \n" //
			+ "\t";

	public void _ecmHelpMultiDc(EcmCommandInterpreter intr) {
		intr.println(MESSAGES_MULTI_DC);
	}

	/**
	 * Source and target URL are required. Proxy hosts and ports default to null and force defaults
	 * to false. The interpreter is also passed to start.
	 */
	public void _ecmMultiDcStart(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument sourceUrl = signature.addStringArgument("sourceUrl", "s");
			StringArgument sourceProxyHost = signature.addOptionalStringArgument("sourceProxyHost", "sph", null);
			StringArgument sourceProxyPort = signature.addOptionalStringArgument("sourceProxyPort", "spp", null);
			StringArgument targetUrl = signature.addStringArgument("targetUrl", "t");
			StringArgument targetProxyHost = signature.addOptionalStringArgument("targetProxyHost", "tph", null);
			StringArgument targetProxyPort = signature.addOptionalStringArgument("targetProxyPort", "tpp", null);
			BooleanArgument force = signature.addOptionalBooleanArgument("force", "f", Boolean.FALSE);

			// Options must be declared before read. If read fails, control jumps to the catch and
			// no audit entry is written.
			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcStart - " + signature);

			MultiDcManager.getInstance().start(sourceUrl.getValue(), sourceProxyHost.getValue(), sourceProxyPort.getValue(),
					targetUrl.getValue(), targetProxyHost.getValue(), targetProxyPort.getValue(), force.getValue(),
					intr);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmMultiDcInfo(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcInfo");

			MultiDcManager.getInstance().printInfo(intr);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmMultiDcCheck(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcCheck");

			MultiDcManager.getInstance().check(intr);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}
	
	public void _ecmMultiDcInterrupt(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcInterrupt");

			// Unlike start and setProgress, interrupt and continue take no arguments and no
			// interpreter, so the command prints only Done or the error.
			MultiDcManager.getInstance().interruptReplication();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmMultiDcContinue(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcContinue");

			MultiDcManager.getInstance().continueReplication();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Lists active tenant repositories of the local source zone. Repository, tenant and space are
	 * optional filters left null when not given.
	 */
	public void _ecmMultiDcShowTenantRepoInfo(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument repository = signature.addOptionalStringArgument("repositoryId", "r", null);
			StringArgument tenant = signature.addOptionalStringArgument("tenantId", "t", null);
			StringArgument space = signature.addOptionalStringArgument("space", "s", null);
			// With -unfinished true, each entry is followed by its count of unfinished content
			// items.
			BooleanArgument showUnfinished = signature.addOptionalBooleanArgument("unfinished", "u", Boolean.FALSE);

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcShowTenantRepoInfo - " + signature);

			// One admin context is obtained up front and reused for the lookup and for every
			// count.
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			String sourceZone = MultiDcManager.getInstance().getSourceZoneFromLocalConfig();

			List<MultiDcTenantRepoInfo> infos = MultiDcTenantRepoInfoHelper.getActiveTenantRepos(sourceZone,
					repository.getValue(), tenant.getValue(), space.getValue(), context);

			for (MultiDcTenantRepoInfo info : infos) {
				intr.println(info + "\n");
				if (showUnfinished.getValue()) {
					// Counts for the zone and content database of each entry itself, not for the
					// command's filters.
					long numberOfUnfinished = MultiDcUnfinishedHelper.count(info.getSourceZone(), info.getContentDbName(), null,
							context);
					intr.println("Unfinished content items: " + numberOfUnfinished);
					intr.println();
				}
			}
			intr.println("Done");

		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Sets the time from which replication continues for the matching tenant repositories. Filters
	 * and the time are all optional.
	 */
	public void _ecmMultiDcSetProgress(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument repository = signature.addOptionalStringArgument("repositoryId", "r", null);
			StringArgument tenant = signature.addOptionalStringArgument("tenantId", "t", null);
			StringArgument space = signature.addOptionalStringArgument("space", "s", null);
			LongArgument progress = signature.addOptionalLongArgument("progress", "p", null);

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcSetTenantRepoProgress - " + signature);

			Long progressTime = progress.getValue();
			// A time later than now is refused with a message and an early return, so Done is not
			// printed. A null time passes this check and is handed on as null.
			if (progressTime != null && progressTime > System.currentTimeMillis()) {
				intr.println("Progress time must be in the past");
				return;
			}
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			MultiDcManager.getInstance().setProgress(repository.getValue(), tenant.getValue(), space.getValue(),
					progress.getValue(), context, intr);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmMultiDcInterruptDirectReplication(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcInterruptDirectReplication");

			MultiDcManager.getInstance().interruptDirectReplication();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	public void _ecmMultiDcContinueDirectReplication(EcmCommandInterpreter intr) {
		try {

			CommandImpl.writeAuditLog("_ecmMultiDcContinueDirectReplication");

			MultiDcManager.getInstance().continueDirectReplication();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Guards commands that expect the operator to type the current time in millis. A null time
	 * only prints a notice and returns without throwing.
	 */
	private static void checkTime(Long time, EcmCommandInterpreter intr) {
		if (time == null) {
			intr.println("No time provided");
			return;
		}
		// 5 * 60 * 1000 = 300000 ms, so the time must lie within five minutes either side of now.
		long allowedDeviation = 5 /* minutes */* 60/* seconds */* 1000/* milliseconds */;
		long now = System.currentTimeMillis();
		// With now = 1,000,000,000, values from 999,700,000 to 1,000,300,000 pass. Anything else
		// throws, and the message includes now so the operator can retry with it.
		if (time < now - allowedDeviation || time > now + allowedDeviation) {
			throw new CmisInvalidArgumentException("The provided time is outside the permitted range. Use " + now);
		}
	}

	/**
	 * Asks the manager whether a content id exists in the given space on the remote side. Both
	 * space and id are required.
	 */
	public void _ecmMultiDcExistsContent(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument space = signature.addStringArgument("space", "s");
			StringArgument contentId = signature.addStringArgument("contentId", "id");

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcExistsContent - " + signature);

			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			boolean exists = MultiDcManager.getInstance().existsRemoteContent(space.getValue(), contentId.getValue(), context);
			intr.println(exists ? "Content exists" : "Content does not exist");

			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Removes one content item of a space on the remote side through the manager. Both space and
	 * id are required.
	 */
	public void _ecmMultiDcDeleteContent(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument space = signature.addStringArgument("space", "s");
			StringArgument contentId = signature.addStringArgument("contentId", "id");

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcDeleteContent - " + signature);

			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			MultiDcManager.getInstance().deleteRemoteContent(space.getValue(), contentId.getValue(), context);

			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Runs one replication pass for a single tenant repository up to the given until time, outside
	 * MultiDcManager. All three arguments are required.
	 */
	public void _ecmMultiDcReplicate(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			StringArgument tenantId = signature.addStringArgument("tenantId", "t");
			LongArgument until = signature.addLongArgument("until", "u");

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcReplicate - " + signature);

			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			// If the repository or its tenant entry cannot be resolved, the failure reaches the
			// catch and nothing is replicated.
			RepositoryConfigEntryMongo repositoryConfigEntry = SystemDao.getInstance().getConfigEntry(repositoryId.getValue(),
					context);
			TenantInfoMongo tenantInfo = repositoryConfigEntry.getTenantRepositoryInfo(tenantId.getValue());

			// The current time is taken once and passed to the synchronizer together with until.
			long now = System.currentTimeMillis();

			MultiDcSynchronizer synchronizer = new MultiDcSynchronizer(null);
			synchronizer.executeForTenantRepo(repositoryId.getValue(), tenantInfo, until.getValue(), now);

			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Stops multi DC only after checkTime accepts the typed time, so an accidental call with a
	 * stale or guessed value throws before stop is reached.
	 */
	public void _ecmMultiDcStop(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			LongArgument time = signature.addLongArgument("time", "t");

			signature.read(intr);

			CommandImpl.writeAuditLog("_ecmMultiDcStop - " + signature);

			checkTime(time.getValue(), intr);

			MultiDcManager.getInstance().stop();
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

}
