/*
 * Implements the transfer-related console commands, one public method per command, each taking the
 * interpreter that supplies arguments and receives output. Most commands follow the same sequence:
 * declare a Signature of named arguments, read it from the interpreter, write an audit entry with
 * the signature, then call the static TransferManager (or TransferClient or TransferValidator) and
 * print either a result, "Done" or an error line. Failures are caught per command, logged through
 * CommandImpl.logException and echoed with their message, so one failed command does not end the
 * session. State lives in TransferManager; the methods keep none themselves.
 */
package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.commands.signature.BooleanArgument;
import com.sap.ecm.gateway.commands.signature.LongArgument;
import com.sap.ecm.gateway.commands.signature.Signature;
import com.sap.ecm.gateway.commands.signature.StringArgument;
import com.sap.ecm.gateway.commons.exceptions.EcmDuplicateKeyException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.transfer.TransferClient;
import com.sap.ecm.gateway.transfer.TransferJob;
import com.sap.ecm.gateway.transfer.TransferManager;
import com.sap.ecm.gateway.transfer.TransferRequest;
import com.sap.ecm.gateway.transfer.TransferTenantMapping;
import com.sap.ecm.gateway.transfer.TransferTrustedSource;
import com.sap.ecm.gateway.transfer.TransferValidator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class TransferCommandImpl {

	/**
	 * Usage text printed by the help command. It is written by hand and not generated from the
	 * Signature definitions below, so option names and short forms here and in each method are
	 * maintained separately.
	 */
	private static String MESSAGES_TRANSFER = ""+
            "\n--- ECM Commands for Transfer ---\n"+
			"	ecmTransferAddTrustedSource (-trustedSourceUrl|-u) <url> - adds a trusted source URL \n"+
			"	ecmTransferRemoveTrustedSource (-trustedSourceUrl|-u) <url> - removes a trusted source URL \n"+
			"	ecmTransferShowTrustedSources - shows the list of trusted source URLs \n"+
			"	ecmTransferPing (-sourceUrl|-su) <source URL> (-targetUrl|-tu) <target URL> - performs a connection test \n"+
			"	ecmTransferAddRequest \n"+
			"	    (-account|-a) <account> \n"+
			"	    (-repositoryId|-r) <repositoryId or *> \n"+			
			"	    (-sourceUrl|-su) <source URL> \n"+
			"	    (-targetUrl|-tu) <target URL> \n"+
			"	    (-targetAccount|-ta) <target account> \n"+
			"	    [(-tenantMapping|-tm) <tenant mapping as json: {\"sourceTenant1\":\"targetTenant1\",...}>] \n"+			
			"	    - adds a new transfer request \n"+
			"	ecmTransferRemoveRequest (-account|-a) <account> (-repositoryId|-r) <repositoryId> - removes a transfer request \n"+
			"	ecmTransferShowRequests [(-account|-a) <account>] [(-repositoryId|-r) <repositoryId>] - shows the list of transfer requests \n"+
			"	ecmTransferInterrupt    (-account|-a) <account> \n"+
			"	    (-repositoryId|-r) <repositoryId or *> \n"+
			"	    (-interrupt|-i) (true|false) \n"+
			"	    - interrupts (resp. continues) the transfer of repositories \n"+
			"	ecmTransferShowJobs [(-account|-a) <account>] [(-repositoryId|-r) <repositoryId>] [(-tenantId|-t) <tenantId>] - shows the list of transfer jobs \n"+
			"	ecmTransferShowProgress [(-account|-a) <account>] [(-repositoryId|-r) <repositoryId>] [(-tenantId|-t) <tenantId>] - shows the replication progress for the selected jobs \n"+
			"	ecmTransferSetProgress (-account|-a) <account> (-repositoryId|-r) <repositoryId> (-tenantId|-t) <tenantId> (-space|-s) <space> [(-progress|-p) <milliseconds>] \n"+
			"	    - sets the replication progress for the selected jobs to the specified timestamp. If no timestamp is specified, the job is removed, will be generated again, \n"+
			"	    and the replication of the tenant repository will start from the beginning \n"+
			"	ecmTransferResetModelReplicated (-account|-a) <account> (-repositoryId|-r) <repositoryId> (-tenantId|-t) <tenantId> (-space|-s) <space> \n"+
			"	    - sets the flag 'modelReplicated' of the specified job to false, so that the type model of the tenant repository will be replicated again \n"+
			"	ecmTransferMarkObjectAsModified (-repositoryId|-r) <repositoryId> (-tenantId|-t) <tenantId> (-objectId|-o) <objectId> - adds an object to the modification collection \n"+			
			"	ecmTransferValidate \n"+
			"	    (-repositoryId|-r) <repositoryId or> \n"+
			"	    (-sourceUrl|-su) <source URL> \n"+
			"	    (-targetUrl|-tu) <target URL> \n"+
			"	    (-targetAccount|-ta) <target account> \n"+
			"	    [(-sourceTenantId|-st) <source tenant id>] \n"+
			"	    [(-targetTenantId|-tt) <target tenant id>] \n"+
			"	    [(-includeContent|-co) <also compare the content for each object, default: false>] \n"+
			"	    - compare a source and a target tenant repository if they are identical \n"+
			"	";

	/**
	 * Prints the usage text unchanged; reads no arguments and writes no audit entry.
	 */
	public void _ecmHelpTransfer(EcmCommandInterpreter intr) {
		intr.println(MESSAGES_TRANSFER);
	}
	
	/**
	 * Registers a URL from which transfers are accepted; a second registration of the same URL is
	 * answered with a dedicated message instead of the generic error.
	 */
	public void _ecmTransferAddTrustedSource(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument urlArument = signature.addStringArgument("trustedSourceUrl", "u");
			// Argument values are available only after read, so every getValue call comes after
			// this line.
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransportAddTrustedSource - " + signature);
			TransferManager.addTrustedSource(urlArument.getValue());
			intr.println("Done");
		} catch (EcmDuplicateKeyException e) {
			intr.println("This is already a trusted source URL");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}
	
	/**
	 * Removes a trusted source URL; a value that is empty after trimming is answered with
	 * CommandImpl.ERROR and nothing is removed.
	 */
	public void _ecmTransferRemoveTrustedSource(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument urlArument = signature.addStringArgument("trustedSourceUrl", "u");
			signature.read(intr);
			// The audit entry is written before the blank check, so rejected input is logged as
			// well.
			CommandImpl.writeAuditLog("_ecmTransportRemoveTrustedSource - " + signature);
			String url = urlArument.getValue();
			if (url.trim().isEmpty()) {
				intr.println(CommandImpl.ERROR);
				return;
			}
			TransferManager.removeTrustedSource(url);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}
	
	/**
	 * Lists every trusted source, each preceded by an empty line; an empty list prints just
	 * "Done". No arguments are read, so the audit entry holds only the command name.
	 */
	public void _ecmTransferShowTrustedSources(EcmCommandInterpreter intr) {
		try {
			CommandImpl.writeAuditLog("_ecmTransportShowTrustedSources");
			List<TransferTrustedSource> trustedSources = TransferManager.getTrustedSources();
			for (TransferTrustedSource trustedSource : trustedSources) {
				intr.println();
				intr.println(trustedSource);
			}
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Runs a connection test between a source and a target URL and prints "pong" if the client
	 * call returns without throwing.
	 */
	public void _ecmTransferPing(EcmCommandInterpreter intr) {
		Signature signature = new Signature();
		StringArgument sourceUrl = signature.addStringArgument("sourceUrl", "su");
		StringArgument targetUrl = signature.addStringArgument("targetUrl", "tu");
		// Unlike the other commands, parsing, audit logging and fetching the client happen outside
		// the try block, so exceptions raised there are not handled by this method; only the ping
		// call is guarded.
		signature.read(intr);
		CommandImpl.writeAuditLog("_ecmTransferPing - " + signature);
		TransferClient client = TransferClient.getInstance();
		try {
			client.ping(sourceUrl.getValue(), targetUrl.getValue());
			intr.println("pong");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Creates a transfer request from five required values and an optional tenant mapping given as
	 * JSON. TransferManager receives the interpreter and reports the outcome itself, which is why
	 * no "Done" is printed here.
	 */
	public void _ecmTransferAddRequest(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addStringArgument("account", "a");
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");			
			StringArgument sourceUrl = signature.addStringArgument("sourceUrl", "su");
			StringArgument targetUrl = signature.addStringArgument("targetUrl", "tu");
			StringArgument targetAccount = signature.addStringArgument("targetAccount", "ta");			
			// Defaults to null, so when -tm is omitted fromJson receives null.
			StringArgument tenantMappingJson = signature.addOptionalStringArgument("tenantMapping", "tm", null);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferAddRequest - " + signature);
			// Any of the five required values that is blank after trimming rejects the command
			// before the mapping is parsed; for example "-ta ' '" trims to "" and prints
			// CommandImpl.ERROR. A null value would throw NullPointerException here, which the
			// catch below reports.
			if (account.getValue().trim().isEmpty() || repositoryId.getValue().trim().isEmpty() || sourceUrl.getValue().trim().isEmpty()
					|| targetUrl.getValue().trim().isEmpty() || targetAccount.getValue().trim().isEmpty()) {
				intr.println(CommandImpl.ERROR);
				return;
			}
			TransferTenantMapping tenantMapping = TransferTenantMapping.fromJson(tenantMappingJson.getValue());
			// The trailing false is fixed for every request created by this command.
			TransferRequest transferRequest = new TransferRequest(account.getValue(), repositoryId.getValue(), sourceUrl.getValue(), targetUrl.getValue(), targetAccount.getValue(), tenantMapping, false);
			TransferManager.addRequest(transferRequest, intr);
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Deletes the request identified by account and repository id; both must be non-blank after
	 * trimming.
	 */
	public void _ecmTransferRemoveRequest(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addStringArgument("account", "a");
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");			
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferRemoveRequest - " + signature);
			if (account.getValue().trim().isEmpty() || repositoryId.getValue().trim().isEmpty()) {
				intr.println(CommandImpl.ERROR);
				return;
			}
			TransferManager.removeRequest(account.getValue(), repositoryId.getValue());
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Lists transfer requests, optionally filtered; an omitted account or repository id is passed
	 * to getRequests as null.
	 */
	public void _ecmTransferShowRequests(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addOptionalStringArgument("account", "a", null);
			StringArgument repositoryId = signature.addOptionalStringArgument("repositoryId", "r", null);			
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferShowRequests - " + signature);
			List<TransferRequest> transferRequests = TransferManager.getRequests(account.getValue(), repositoryId.getValue());
			for (TransferRequest transferRequest : transferRequests) {
				intr.println();
				intr.println(transferRequest);
			}
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Sets or clears the interrupt state of requests for an account and repository. Unlike add and
	 * remove, no blank check is made, and TransferManager prints the outcome through the
	 * interpreter, so no "Done" follows.
	 */
	public void _ecmTransferInterrupt(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addStringArgument("account", "a");
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			BooleanArgument interrupted = signature.addBooleanArgument("interrupt", "i");
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferInterrupt - " + signature);
			TransferManager.interruptRequest(account.getValue(), repositoryId.getValue(), interrupted.getValue(), intr); 
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Lists transfer jobs filtered by account, repository and tenant; each omitted filter is
	 * passed as null.
	 */
	public void _ecmTransferShowJobs(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addOptionalStringArgument("account", "a", null);
			StringArgument repositoryId = signature.addOptionalStringArgument("repositoryId", "r", null);
			StringArgument tenantId = signature.addOptionalStringArgument("tenantId", "t", null);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferShowJobs - " + signature);
			List<TransferJob> jobs = TransferManager.getJobs(account.getValue(), repositoryId.getValue(), tenantId.getValue());
			for (TransferJob job : jobs) {
				intr.println();
				intr.println(job);
			}
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Uses the same job selection as _ecmTransferShowJobs but prints each job through
	 * toProgressString instead of its default string form.
	 */
	public void _ecmTransferShowProgress(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addOptionalStringArgument("account", "a", null);
			StringArgument repositoryId = signature.addOptionalStringArgument("repositoryId", "r", null);
			StringArgument tenantId = signature.addOptionalStringArgument("tenantId", "t", null);
			// Defaults to true, so the last error is included unless the caller passes false.
			BooleanArgument showLastError = signature.addOptionalBooleanArgument("showLastError", "e", true);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferShowProgress - " + signature);
			List<TransferJob> jobs = TransferManager.getJobs(account.getValue(), repositoryId.getValue(), tenantId.getValue());
			for (TransferJob job : jobs) {
				intr.println();
				intr.println(job.toProgressString(showLastError.getValue()));
			}
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Moves the replication progress of one job, identified by account, repository, tenant and
	 * space, to a given millisecond timestamp, or passes null when -p is omitted.
	 */
	public void _ecmTransferSetProgress(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addStringArgument("account", "a");
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			StringArgument tenantId = signature.addStringArgument("tenantId", "t");
			StringArgument space = signature.addStringArgument("space", "s");
			LongArgument progress = signature.addOptionalLongArgument("progress", "p", null);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferSetProgress - " + signature);
			Long progressTime = progress.getValue();
			// Only timestamps later than the current clock are rejected: with now = 1000, p = 1500
			// prints the message and returns, while p = 1000, p = 0 or no p continue. A negative
			// value is not rejected here.
			if (progressTime != null && progressTime > System.currentTimeMillis()) {
				intr.println("Progress time must be in the past");
				return;
			}
			// Both job-changing commands obtain this admin context and hand it to TransferManager
			// together with the interpreter.
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			TransferManager.setProgress(account.getValue(), repositoryId.getValue(), tenantId.getValue(), space.getValue(), progress.getValue(), context, intr);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Resets the modelReplicated flag of one job to false; all four identifying values are
	 * required, and no blank check is made before the call.
	 */
	public void _ecmTransferResetModelReplicated(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument account = signature.addStringArgument("account", "a");
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			StringArgument tenantId = signature.addStringArgument("tenantId", "t");
			StringArgument space = signature.addStringArgument("space", "s");
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferResetModelReplicated - " + signature);
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			TransferManager.setModelReplicated(account.getValue(), repositoryId.getValue(), tenantId.getValue(), space.getValue(), false, context, intr);
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Adds one object to the modification collection for a repository and tenant. The version
	 * series id is optional and defaults to null.
	 */
	public void _ecmTransferMarkObjectAsModified(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			StringArgument tenantId = signature.addStringArgument("tenantId", "t");
			StringArgument objectId = signature.addStringArgument("objectId", "o");
			StringArgument versionSeriesId = signature.addOptionalStringArgument("versioSeriesId", "v", null);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferMarkAsModified - " + signature);
			// The manager takes versionSeriesId before objectId, the reverse of the order in which
			// the arguments are declared, so keep the positions when editing this call.
			TransferManager.addObjectToModificationCollection(repositoryId.getValue(), tenantId.getValue(), versionSeriesId.getValue(), objectId.getValue());
			intr.println("Done");
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Prints the value returned by TransferManager.getTransferVersion; reads no arguments.
	 */
	public void _ecmTransferShowVersion(EcmCommandInterpreter intr) {
		try {
			CommandImpl.writeAuditLog("_ecmTransferShowVersion");
			intr.println(TransferManager.getTransferVersion());
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

	/**
	 * Compares a source and a target tenant repository. All six string arguments are required and
	 * must be non-blank; only includeContent is optional.
	 */
	public void _ecmTransferValidate(EcmCommandInterpreter intr) {
		try {
			Signature signature = new Signature();
			StringArgument repositoryId = signature.addStringArgument("repositoryId", "r");
			StringArgument sourceUrl = signature.addStringArgument("sourceUrl", "su");
			StringArgument targetUrl = signature.addStringArgument("targetUrl", "tu");
			StringArgument targetAccount = signature.addStringArgument("targetAccount", "ta");
			StringArgument sourceTenantId = signature.addStringArgument("sourceTenantId", "st");
			StringArgument targetTenantId = signature.addStringArgument("targetTenantId", "tt");
			BooleanArgument includeContent = signature.addOptionalBooleanArgument("includeContent", "co", false);
			signature.read(intr);
			CommandImpl.writeAuditLog("_ecmTransferValidate - " + signature);
			// Rejection happens before any validator is built, so blank input never reaches
			// TransferValidator.
			if (repositoryId.getValue().trim().isEmpty() || sourceUrl.getValue().trim().isEmpty() || targetUrl.getValue().trim().isEmpty()
					|| targetAccount.getValue().trim().isEmpty() || sourceTenantId.getValue().trim().isEmpty() || targetTenantId.getValue().trim().isEmpty()) {
				intr.println(CommandImpl.ERROR);
				return;
			}
			// With -co true the command returns after the message and no comparison runs; only the
			// false branch reaches the validator.
			if (includeContent.getValue()) {
				intr.println("Sorry content validation is not yet implemented");
				return;
			} else {
				// the validator writes its report into a buffer that is printed afterwards
				Writer writer = new StringWriter();
				// includeContent.getValue() is always false at this point, because the true case
				// returned above.
				TransferValidator validator = new TransferValidator(
						repositoryId.getValue(), sourceUrl.getValue(), targetUrl.getValue(),
						targetAccount.getValue(), sourceTenantId.getValue(), targetTenantId.getValue(),
						includeContent.getValue(), new PrintWriter(writer));
				validator.validate();
				// The whole report is printed in one piece only after validate returns, so a
				// failure inside validate drops the partial report and prints just the error line
				// below.
				intr.println(writer.toString());
			}
		} catch (Exception e) {
			CommandImpl.logException(e, intr);
			// The message names the validation step instead of the generic "An error occured" used
			// by the other commands.
			intr.println("Error during validation of migrated repository: " + e.getMessage());
		}
	}
}
