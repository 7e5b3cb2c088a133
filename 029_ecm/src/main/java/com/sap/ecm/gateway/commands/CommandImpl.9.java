package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.CommandWrapperTreeOperator;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

/**
 * Command handlers for the command interpreter that manage CMIS write blocks,
 * tenant and repository settings, account mappings, quotas, analysis runs and
 * virus profiles.
 */
public class CommandImpl
{

    public static Logger logger = Logger.getLogger(CommandImpl.class);
    public static final String        ERROR;

    /**
     * Blocks CMIS writes for one account, repository and tenant. All three options are required
     * and each takes the next token as its value, for example "-a acc1 -r repo1 -t ten1".
     */
    public void _ecmCmisWriteBlock(EcmCommandInterpreter intr)
    {
        try
        {
            String account = null;
            String repositoryId = null;
            String tenant = null;
            String arg = intr.nextArgument();
            // Options may come in any order and may repeat. The last value given for an option
            // wins. An option given as the final token reads a null value, which the null check
            // below then rejects.
            while (arg != null)
            {
                if (arg.equals("-a"))
                    account = intr.nextArgument();
                else if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenant = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }
            
            String auditLog = null;
            // Auditing runs in its own try block so that a failing audit call is only traced and
            // never stops the command. The same pattern repeats in every handler of this class.
            try
            {
                auditLog = "_ecmCmisWriteBlock - account: " + account + " - " + "repositoryId: " + repositoryId + " - " + "tenant: " + tenant;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            // The audit entry is written before this check, so a call with a missing account,
            // repository or tenant is still audited, with "null" in the text, and only then
            // rejected. The exception is caught below and reported to the console like any other
            // failure.
            if ((account == null) || (repositoryId == null) || (tenant == null))
                throw new CmisInvalidArgumentException("parameter is null");

            // Each handler that touches the write-block store fetches its own admin context, right
            // before the call that uses it.
            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.insertCmisWriteBlock(account, repositoryId, tenant, ctx);

            intr.println("Done");
        }
        catch (Exception e)
        {
            // Every failure is both logged and echoed to the console with its message.
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lists all CMIS write blocks, one entry per line with a blank line after each. A null result
     * prints only "Done".
     */
    public void _ecmShowCmisWriteBlocks(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowCmisWriteBlocks - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<InternalConfigEntry> res = com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.getCmisWriteBlocks(ctx);
            // A null result is treated like an empty one, and the command still ends with "Done".
            if (res != null)
            {
                Iterator<InternalConfigEntry> iter = res.iterator();
                while (iter.hasNext())
                {
                    InternalConfigEntry writeBlock = iter.next();
                    intr.println(writeBlock.toString() + "\n");
                }
            }
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lifts a CMIS write block. Only the account is taken here, so the removal is keyed by account
     * alone, unlike the three-part key used to insert a block.
     */
    public void _ecmCmisWriteUnblock(EcmCommandInterpreter intr)
    {
        try
        {
            String account = null;
            String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-a"))
                    account = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmCmisWriteUnblock - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            if (account == null)
                throw new CmisInvalidArgumentException("parameter is null");

            EcmContext ctx = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            com.sap.ecm.gateway.cmis.services.MongoServiceFilterWriteBlock.removeCmisWriteBlock(account, ctx);

            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the general strings under a heading. A null set and an empty set give the same "No
     * general strings" message.
     */
    public void _ecmShowGeneralStrings(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowGeneralStrings - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            Set<String> generalStrings = MongoServiceCommandWrapper.getGeneralStrings();
            if ((generalStrings == null) || (generalStrings.size() == 0))
            {
                intr.println("No general strings");
            }
            else
            {
                intr.println("General Strings");
                Iterator<String> iter = generalStrings.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }

        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the blocked tenant repositories. A null list and an empty list are reported the same
     * way.
     */
    public void _ecmShowBlockedTenantRepos(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowBlockedTenantRepos - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> blockedTenantRepos = MongoServiceCommandWrapper.getBlockedTenantRepos();
            if ((blockedTenantRepos == null) || (blockedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories blocked");
            }
            else
            {
                intr.println("Blocked tenant repositories");
                Iterator<String> iter = blockedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the delayed tenant repositories. A null list and an empty list are reported the same
     * way.
     */
    public void _ecmShowDelayedTenantRepos(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowDelayedTenantRepos - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> delayedTenantRepos = MongoServiceCommandWrapper.getDelayedTenantRepos();
            if ((delayedTenantRepos == null) || (delayedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories delayed");
            }
            else
            {
                intr.println("Delayed tenant repositories");
                Iterator<String> iter = delayedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints the request-restricted tenant repositories. A null list and an empty list are
     * reported the same way.
     */
    public void _ecmShowRequestRestricted(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmShowRequestRestricted - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            List<String> requestRestrictedTenantRepos = MongoServiceCommandWrapper.getRequestRestrictedTenantRepos();
            if ((requestRestrictedTenantRepos == null) || (requestRestrictedTenantRepos.size() == 0))
            {
                intr.println("No tenant repositories restricted");
            }
            else
            {
                intr.println("Restricted tenant repositories");
                Iterator<String> iter = requestRestrictedTenantRepos.iterator();
                while (iter.hasNext())
                {
                    intr.println(iter.next());
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Sets the tenant separation border from one numeric argument.
     */
    public void _ecmSetTenantSeparationBorder(EcmCommandInterpreter intr)
    {
        try
        {
            String maxNumberArg = intr.nextArgument();
            // A missing or non-numeric argument makes Long.valueOf throw NumberFormatException.
            // That exception reaches the outer catch, so the user sees the parse error text.
            Long maxNumber = Long.valueOf(maxNumberArg);
            if (maxNumber == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmSetTenantSeparationBorder - maxNumber: " + maxNumber;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.setTenantSeparationBorder(maxNumber);
            
            intr.println("Done: tenant separation border set to " + maxNumber);
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Adds a mapping so that the pair of account and application resolves to another account. The
     * three positional arguments are read in that order, and the first missing one ends the
     * command with ERROR.
     */
    public void _ecmAddAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountToMap = intr.nextArgument();
            if (accountToMap == null)
            {
                intr.println(ERROR);
                return;
            }

            String application = intr.nextArgument();
            if (application == null)
            {
                intr.println(ERROR);
                return;
            }

            String accountToBeMappedOn = intr.nextArgument();
            if (accountToBeMappedOn == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmAddAccountMapping - accountToMap: " + accountToMap + " - " + "application: " + application + " - " + "accountToBeMappedOn: " + accountToBeMappedOn;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.addAccountMapping(accountToMap, application, accountToBeMappedOn);

            intr.println("Done: mapping added");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Disables the quota for the single account named by the first argument.
     */
    public void _ecmAddDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String account = intr.nextArgument();
            if (account == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmAddDisableQuota - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.addDisableQuota(account);

            intr.println("Done: quota disabled for account");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Prints every account-to-application mapping as one line per inner entry. Iteration follows
     * HashMap order, so the output order is not stable.
     */
    public void _ecmListAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmListAccountMapping - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            HashMap<String, HashMap<String,String>> map = MongoServiceCommandWrapper.getAccountMapping();
            intr.println("Account Mapping");
            if (map != null)
            {
                Iterator<String> iter = map.keySet().iterator();
                while (iter.hasNext())
                {
                    String account = iter.next();
                    HashMap<String, String> innerMap = map.get(account);
                    // An account whose inner map is null is skipped silently and prints no line.
                    if (innerMap != null)
                    {
                        Iterator<String> inIter = innerMap.keySet().iterator();
                        while (inIter.hasNext())
                        {
                            String application = inIter.next();
                            String targetAccount = innerMap.get(application);
                            intr.println("  Account '" + account + "' and application '" + application + "' mapped to account '" + targetAccount + "'");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Lists the accounts that have quota disabled. The heading is printed even when the list is
     * null or empty.
     */
    public void _ecmListDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String auditLog = null;
            try
            {
                auditLog = "_ecmListDisableQuota - ";
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            List<String> list = MongoServiceCommandWrapper.getDisableQuota();
            intr.println("Accounts with disabled quota");
            if (list != null)
            {
                Iterator<String> iter = list.iterator();
                while (iter.hasNext())
                {
                    String account = iter.next();
                    intr.println("  " + account);
                }
            }
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Removes the mapping for one pair of account and application. These are the first two
     * positional arguments of the add command.
     */
    public void _ecmRemoveAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountToMap = intr.nextArgument();
            if (accountToMap == null)
            {
                intr.println(ERROR);
                return;
            }

            String application = intr.nextArgument();
            if (application == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmRemoveAccountMapping - accountToMap: " + accountToMap + " - " + "application: " + application;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.removeAccountMapping(accountToMap, application);

            intr.println("Done: mapping removed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Re-enables the quota for the account named by the first argument.
     */
    public void _ecmRemoveDisableQuota(EcmCommandInterpreter intr)
    {
        try
        {
            String account = intr.nextArgument();
            if (account == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmRemoveDisableQuota - account: " + account;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            MongoServiceCommandWrapper.removeDisableQuota(account);

            intr.println("Done: account removed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Runs a depth analysis below one object and reports the maximum depth and the folder and
     * document counts. The options -r, -t and -o are all required.
     */
    public void _ecmAnalyzeDepth(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
   
           // Parsing uses the same option loop as the other commands. Here a missing value prints
           // ERROR and returns instead of throwing.
           String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenantId = intr.nextArgument();
                else if (arg.equals("-o"))
                    objectId = intr.nextArgument();
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            if ((repositoryId == null) || (tenantId == null) || (objectId == null))
            {
                intr.println(ERROR);
                return;
            }
            
            String auditLog = null;
            try
            {
                auditLog = "_ecmAnalyzeDepth - repositoryId: " + repositoryId + " - " + "tenantId: " + tenantId + " - " + "objectId: " + objectId;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            // Progress goes to the console through the printer while the call runs. The totals are
            // read from the returned operator afterwards.
            CommandWrapperTreeOperator treeOperator = MongoServiceCommandWrapper.ecmAnalyzeDepth(repositoryId, tenantId, objectId, new EcmCommandPrinter(intr));

            intr.println("Done: Analysis finished - maxDepth: " + treeOperator.getMaxDepth() + " - numOfFolders: " + treeOperator.getFoundFolders() + " - numOfDocs: " + treeOperator.getFoundDocs());
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Analyzes the tree under a path. -c is optional and defaults to false.
     */
    public void _ecmAnalyze(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String path = null;
            boolean readContent = false;
   
            String arg = intr.nextArgument();
            while (arg != null)
            {
                if (arg.equals("-r"))
                    repositoryId = intr.nextArgument();
                else if (arg.equals("-t"))
                    tenantId = intr.nextArgument();
                else if (arg.equals("-p"))
                    path = intr.nextArgument();
                else if (arg.equals("-c")) {
                    String readContentString = intr.nextArgument();
                    // -c accepts exactly "true" or "false", compared case-sensitively. Any other
                    // value, or a missing one, aborts with an error that names "-c" rather than
                    // the bad value.
                    if(Boolean.TRUE.toString().equals(readContentString)) {
                        readContent = true;
                    } else if (Boolean.FALSE.toString().equals(readContentString)) {
                        readContent = false;
                    } else {
                        throw new IllegalArgumentException("wrong argument: " + arg);
                    }
                }
                else
                    throw new IllegalArgumentException("wrong argument: " + arg);
                arg = intr.nextArgument();
            }

            if ((repositoryId == null) || (tenantId == null) || (path == null))
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmAnalyze - repositoryId: " + repositoryId + " - " + "tenantId: " + tenantId + " - " + "path: " + path + " - " + "readContent: " + readContent;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            // The returned count is the number of nodes visited, and it is shown to the user.
            long countNodes = MongoServiceCommandWrapper.ecmAnalyze(repositoryId, tenantId, path, readContent, new EcmCommandPrinter(intr));

            intr.println("Done: Analysis finished successfully for "+countNodes+" nodes");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Stops a running analysis. This handler has no outer try block, so an exception thrown by the
     * stop call propagates to the caller instead of being printed.
     */
    public void _ecmAnalyzeStop(EcmCommandInterpreter intr)
    {
        String auditLog = null;
        try
        {
            auditLog = "_ecmAnalyzeStop - ";
            MongoServiceCommandWrapper.auditLogOsgi(auditLog);
        }
        catch (Exception e1)
        {
            Tracer.logError(logger, auditLog, e1, null, null);
        }

        MongoServiceCommandWrapper.ecmAnalyzeStop();
        intr.println("Done");
    }

    /**
     * Stores virus settings for a repository and tenant. Four positional arguments are required:
     * repository, tenant, enabled and failure. Both flags must be exactly "true" or "false".
     */
    public void _ecmSetVirusProfile(EcmCommandInterpreter intr)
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

            String valueString = intr.nextArgument();
            Boolean value = null;
            if (valueString == null)
            {
                intr.println(ERROR);
                return;
            } else {
                // Only the literal lowercase strings match. "TRUE" or "yes" ends the command with
                // ERROR.
                if(Boolean.TRUE.toString().equals(valueString)){
                    value = true;
                } else if (Boolean.FALSE.toString().equals(valueString)) {
                    value = false;
                } else {
                    intr.println(ERROR);
                    return;
                }
            }

            String failureString = intr.nextArgument();
            boolean failure = false;
            if (failureString == null)
            {
                intr.println(ERROR);
                return;
            } else {
                if(Boolean.TRUE.toString().equals(failureString)){
                    failure = true;
                } else if (Boolean.FALSE.toString().equals(failureString)) {
                    failure = false;
                } else {
                    intr.println(ERROR);
                    return;
                }
            }

            String auditLog = null;
            try
            {
                // The audit text records the enabled flag but not the failure flag.
                auditLog = "_ecmSetVirusProfile - repositoryId: " + repositoryId + " - " + "tenant: " + tenant + " - " + "enabled: " + value;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }

            // The fourth argument is always passed as null by this command.
            MongoServiceCommandWrapper.setVirusProfile(repositoryId, tenant, value, null, failure);

            intr.println("Done: virus settings stored");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    /**
     * Moves a repository from one tenant to another. The arguments are repository, old tenant and
     * new tenant, in that order.
     */
    public void _ecmChangeTenant(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = intr.nextArgument();
            if (repositoryId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            String oldTenant = intr.nextArgument();
            if (oldTenant == null)
            {
                intr.println(ERROR);
                return;
            }

            String newTenant = intr.nextArgument();
            if (newTenant == null)
            {
                intr.println(ERROR);
                return;
            }

            String auditLog = null;
            try
            {
                auditLog = "_ecmChangeTenant - repositoryId: " + repositoryId + " - " + "oldTenant: " + oldTenant + " - " + "newTenant: " + newTenant;
                MongoServiceCommandWrapper.auditLogOsgi(auditLog);
            }
            catch (Exception e1)
            {
                Tracer.logError(logger, auditLog, e1, null, null);
            }
            
            MongoServiceCommandWrapper.changeTenant(repositoryId, oldTenant, newTenant);

            intr.println("Done: tenant changed");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

}
