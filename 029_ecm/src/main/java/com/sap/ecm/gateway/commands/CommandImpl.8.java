package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.server.internal.EcmConfigApi;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

// Console command handlers: each reads its arguments from the interpreter,
// writes an audit entry, calls the Mongo service wrapper and reports the
// outcome back to the interpreter.
public class CommandImpl {

	public static Logger logger = Logger.getLogger(CommandImpl.class);
	public static final String ERROR;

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

}
