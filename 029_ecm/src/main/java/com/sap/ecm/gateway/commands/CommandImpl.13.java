package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongodb.servlet.CertificateAccountMapping;
import com.sap.ecm.gateway.mongodb.servlet.CertificateToAccountMapper;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Console commands whose names start with an underscore. Each reads flag/value pairs from the
 * interpreter, prints ERROR and returns when a required value is missing, writes an audit entry,
 * delegates to MongoServiceCommandWrapper and prints the outcome. Any exception is reported back
 * to the console rather than propagated.
 */
public class CommandImpl
{
    public static Logger logger = Logger.getLogger(CommandImpl.class);
    
    public static final String ERROR;

    public static void logException(Exception e)
    {
        logger.error("An error occured", e);
    }
    
    public void _ecmCountNodes(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String nodeType = null;
            String baseType = null;
            Date startDate = null;
            Date untilDate = null;
            
            // The flag loop stops on the first null argument. A flag given twice keeps its last
            // value, and a flag at the very end with no value leaves that field null.
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-n"))
                {
                    nodeType = intr.nextArgument();
                }
                else if (arg.equals("-b"))
                {
                    baseType = intr.nextArgument();
                }
                else if (arg.equals("-s"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    // A new formatter is built per use because SimpleDateFormat is not
                    // thread-safe. Its default lenient mode rolls over out-of-range fields, e.g.
                    // "32.01.2024_10:00" parses as 1 February.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    startDate = sdf.parse(dateString);
                }
                else if (arg.equals("-u"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    untilDate = sdf.parse(dateString);
                }
                else
                {
                    // An unknown flag aborts the whole command through the outer catch, so nothing
                    // is audited or executed.
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Only repository and tenant are required here. Node type, base type and both dates
            // may stay null and are passed on as null.
            if (repositoryId == null || tenantId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            // The audit call sits in its own try so that a failed audit entry is only traced and
            // never stops the command from running.
            try
            {
                auditMessage = "_ecmCountNodes - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "nodeType: " + nodeType + " - "
                    + "baseType: " + baseType + " - "
                    + "startDate: " + startDate + " - "
                    + "untilDate: " + untilDate;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                // auditMessage may still be null here if building the string itself failed.
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The count is only printed, never checked; zero is reported as "Done found: 0".
            long result = MongoServiceCommandWrapper.countNodes(repositoryId, tenantId, 
                nodeType, baseType, startDate, untilDate);
            intr.println("Done found: " + result);
            return;
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmCleanEmptyFoldersInContentStore(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            Date startDate = null;
            Date untilDate = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-s"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    startDate = sdf.parse(dateString);
                }
                else if (arg.equals("-u"))
                {
                    String dateString = intr.nextArgument();
                    if (dateString == null)
                        throw new ParseException("no date value provided", 0);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
                    untilDate = sdf.parse(dateString);
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Unlike the count command, this cleanup requires both dates, so a time window must
            // always be given.
            if (repositoryId == null || tenantId == null
                || startDate == null || untilDate == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmCleanEmptyFoldersInContentStore - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "startDate: " + startDate + " - "
                    + "untilDate: " + untilDate;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            MongoServiceCommandWrapper.cleanEmptyFoldersInContentStore(
                repositoryId, tenantId, startDate, untilDate);
            intr.println("Done");
            return;
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }

    public void _ecmObjectDelete(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-o"))
                {
                    objectId = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // All three ids are required before a single object is deleted.
            if (repositoryId == null || tenantId == null || objectId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmObjectDelete - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "objectId: " + objectId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            MongoServiceCommandWrapper.objectDelete(repositoryId, tenantId, objectId);
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmTreeDelete(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String objectId = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-o"))
                {
                    objectId = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // All three ids are required before the tree rooted at objectId is deleted.
            if (repositoryId == null || tenantId == null || objectId == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmTreeDelete - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId + " - "
                    + "objectId: " + objectId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            List<FailedToDeleteData> result = 
                MongoServiceCommandWrapper.treeDelete(repositoryId, tenantId, objectId);
            
            // "Done" is printed before the per-entry failures, so a partial delete still reports
            // Done followed by "Failed IDs" lines.
            intr.println("Done");
            
            for (FailedToDeleteData f : result)
            {
                List<String> fails = f.getIds();
                // Entries with null or empty id lists are skipped so that only real failures are
                // printed.
                if (fails!=null && !fails.isEmpty())
                {
                    intr.println("Failed IDs: " + fails);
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
    
    public void _ecmGetCpuUsage(EcmCommandInterpreter intr)
    {
        try
        {
            String process = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-p"))
                {
                    process = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            if (process == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmGetCpuUsage - "
                    + "process: " + process;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The interpreter is passed along so the wrapper can write to the console directly.
            // The first value is printed as the core count and the second as the usage.
            EcmPair<Integer, Integer> result = MongoServiceCommandWrapper.getCpuUsage(process, intr);
            
            intr.println("Process: '" + process + "'");
            intr.println("NumOfCores: " + result.getFirst());
            intr.println("Cpu Usage: " + result.getSecond());
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateReadContent(EcmCommandInterpreter intr)
    {
        try
        {
            // Defaults apply to the optional flags: update time 10000 and variant "v1". Account
            // specs, core count and bytes-per-milli have no usable default and are validated after
            // parsing.
            List<String> _accSpecList = new LinkedList<String>();
            long _numOfCores = 0;
            long _bytesPerMilliForCoreUsagePercentage = 0;
            long _updateTime = 10000;
            String _variant = "v1";
                        
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-a"))
                {
                    // Each -a appends one entry, so several accounts can be given by repeating the
                    // flag. A trailing -a with no value adds null to the list.
                    _accSpecList.add(intr.nextArgument());
                }
                else if (arg.equals("-c"))
                {
                    String tmpString = intr.nextArgument();
                    // A missing or non-numeric value makes new Long throw NumberFormatException,
                    // which the outer catch reports.
                    _numOfCores = new Long(tmpString);
                }
                else if (arg.equals("-u"))
                {
                    _bytesPerMilliForCoreUsagePercentage = new Long(intr.nextArgument());
                }
                else if (arg.equals("-t"))
                {
                    _updateTime = new Long(intr.nextArgument());
                }
                else if (arg.equals("-v"))
                {
                    _variant = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }

            // Core count and bytes-per-milli must be strictly positive, since zero or negative
            // values are rejected here. The update time is not range-checked.
            if (_accSpecList.isEmpty() || _numOfCores <= 0 || _bytesPerMilliForCoreUsagePercentage <= 0)
            {
                intr.println(ERROR);
                return;
            }
            
            // Only "v1" and "v2" are accepted. Any other variant throws before the audit entry and
            // before the simulation starts.
            if (!(_variant.equals("v1") || _variant.equals("v2")))
                throw new CmisRuntimeException("not correct variant " + _variant);
            
            // audit log message
            String auditMessage = null;
            try
            {
                // The audit entry carries only the command name; none of the simulation parameters
                // are recorded.
                auditMessage = "_ecmSimulateReadContent - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            MongoServiceCommandWrapper.simulateReadContent(_accSpecList, _numOfCores, 
                _bytesPerMilliForCoreUsagePercentage, _updateTime, _variant, intr);
            // The start banner is printed after the wrapper call returns, so it appears only if
            // starting the simulation did not throw.
            intr.println("********** Read Simulation Started ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateReadContentStop(EcmCommandInterpreter intr)
    {
        try
        {
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateReadContentStop - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The stop is delegated to the wrapper; the banner is printed only if the wrapper call
            // does not throw.
            MongoServiceCommandWrapper.simulateReadContentStop();
            intr.println("********** Read Simulation Done ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateWriteContent(EcmCommandInterpreter intr)
    {
        try
        {
            ArrayList<ArrayList<Long>> accountList = new ArrayList<ArrayList<Long>>();
            String accountPropertiesList = null;
            String accountProperties[] = null;
                        
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-a"))
                {
                    accountPropertiesList = intr.nextArgument();
                    // Each -a value must be exactly two comma-separated parts, for example "3,500"
                    // becomes [3, 500]. Spaces are not trimmed, so "3, 500" fails in Long.valueOf
                    // with NumberFormatException.
                    accountProperties = accountPropertiesList.split(",");
                    if (accountProperties.length != 2)
                    {
                        throw new IllegalArgumentException(accountPropertiesList + " is not a comma separated pair of integers.");
                    }
                    ArrayList<Long> accountPropertiesLong = new ArrayList<Long>();
                    accountPropertiesLong.add(Long.valueOf(accountProperties[0]));
                    accountPropertiesLong.add(Long.valueOf(accountProperties[1]));
                    // Each -a adds one inner pair, so the order of the flags gives the order of
                    // accounts.
                    accountList.add(accountPropertiesLong);
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // At least one -a pair is required before the write simulation can start.
            if (accountList.isEmpty() )
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateWriteContent - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // Only a local run writes the start marker to a file in the working directory. This
            // PrintWriter constructor truncates any existing file, so each start begins a fresh
            // log.
            if (EcmConfig.runsLocal())
            {
                try
                {
                    PrintWriter localPrinter = new PrintWriter("local-write-simulation-log.txt", "UTF-8");
                    String message = "StartOfSimulation; TimeStamp: " + System.currentTimeMillis() + "; AccountList: " + accountList + ";";
                    localPrinter.println(message);
                    localPrinter.close();
                } catch (FileNotFoundException e)
                {
                    // A file problem is rethrown with only its message, which lands in the outer
                    // catch, so the simulation is not started.
                    throw new RuntimeException(e.getMessage());
                } catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            
            // The interpreter is passed along so the wrapper can write progress to the console.
            MongoServiceCommandWrapper.simulateWriteContent(accountList, intr);
            intr.println("********** Write Simulation Started ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmSimulateWriteContentStop(EcmCommandInterpreter intr)
    {
        try
        {
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmSimulateWriteContentStop - ";
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The simulation is stopped first, before the end marker is written, so the local
            // log's end timestamp follows the stop.
            MongoServiceCommandWrapper.simulateWriteContentStop();
            
            if (EcmConfig.runsLocal())
            {
                try
                {
                    // FileWriter is opened in append mode so the end marker is added after the
                    // start marker written by the start command.
                    PrintWriter localPrinter = new PrintWriter(new FileWriter("local-write-simulation-log.txt", true));
                    String message = "EndOfSimulation; TimeStamp: " + System.currentTimeMillis() + ";";
                    localPrinter.println(message);
                    // close is skipped if println throws, but PrintWriter swallows write errors,
                    // so this path normally closes the file.
                    localPrinter.close();
                } catch (FileNotFoundException e)
                {
                    throw new RuntimeException(e.getMessage());
                } catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e.getMessage());
                }
            }
            
            intr.println("********** Write Simulation Done ***************");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmCheckRepositoryKey(EcmCommandInterpreter intr)
    {
        try
        {
            String repositoryId = null;
            String tenantId = null;
            String key = null;
            
            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-r"))
                {
                    repositoryId = intr.nextArgument();
                }
                else if (arg.equals("-t"))
                {
                    tenantId = intr.nextArgument();
                }
                else if (arg.equals("-k"))
                {
                    key = intr.nextArgument();
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            if (repositoryId == null || tenantId == null || key == null)
            {
                intr.println(ERROR);
                return;
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                // The key is left out of the audit entry on purpose; only repository and tenant
                // are recorded.
                auditMessage = "_ecmCheckRepositoryKey - "
                    + "repositoryId: " + repositoryId + " - "
                    + "tenantId: " + tenantId;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The wrapper's verdict is printed as returned, whatever it contains.
            String message = MongoServiceCommandWrapper.checkRepositoryKey(repositoryId, tenantId, key);
            intr.println(message);
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
    
    public void _ecmAddCertificateToAccountMapping(EcmCommandInterpreter intr)
    {
        try
        {
            String accountName = null;
            String accountId = null;
            String region = null;
            String certSubjectRegex = null;
            String issuer = null;
            String propertiesList = null;
            String properties[] = null;

            String arg = intr.nextArgument();
            while(arg!=null)
            {
                if (arg.equals("-n"))
                {
                    accountName = intr.nextArgument();
                }
                else if (arg.equals("-a"))
                {
                    accountId = intr.nextArgument();
                }
                else if (arg.equals("-r"))
                {
                    region = intr.nextArgument();
                }
                else if (arg.equals("-c"))
                {
                    certSubjectRegex = intr.nextArgument();
                }
                else if (arg.equals("-i"))
                {
                    issuer = intr.nextArgument();
                }
                else if (arg.equals("-p"))
                {
                    propertiesList = intr.nextArgument();
                    // The properties are split on commas and each entry is trimmed, so " a, b"
                    // gives ["a", "b"]. Empty entries such as those from "a,,b" are kept as empty
                    // strings.
                    properties = propertiesList.split(",");
                    for(int i=0; i< properties.length; i++)
                    {
                        properties[i] = properties[i].trim();
                    }
                }
                else
                {
                    throw new IllegalArgumentException("wrong argument: " + arg);
                }
                
                arg = intr.nextArgument();
            }
            
            // Name, id, region and subject regex must all be present and non-empty. Each missing
            // one gets its own message instead of the generic ERROR, and the issuer may stay null.
            if (accountName == null || accountName.isEmpty() )
            {
                intr.println("Account name is missing");
                return;
            }
            if (accountId == null || accountId.isEmpty() )
            {
                intr.println("Account id is missing");
                return;
            }
            if (region == null || region.isEmpty() )
            {
                intr.println("Region is missing");
                return;
            }
            
            if (certSubjectRegex == null || certSubjectRegex.isEmpty() )
            {
                intr.println("Certificate subject is missing");
                return;
            }
            
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            
            // The mapping is fully built, properties included, before anything is audited or
            // written. A failure here leaves the stored mappings unchanged.
            CertificateAccountMapping mapping = new CertificateAccountMapping(accountName, accountId, region, certSubjectRegex, issuer);
            if (properties != null)
            {
                for (String prop : properties)
                    mapping.addCertProperty(prop);
            }
            
            // audit log message
            String auditMessage = null;
            try
            {
                auditMessage = "_ecmAddCertificateToAccountMapping - "
                    + "accountName: " + accountName + " - "
                    + "accountId: " + accountId + " - "
                    + "region: " + region;
                
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            }
            catch (Exception e)
            {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            
            // The mapping is written through the static method, and then the singleton reloads all
            // mappings so the running instance sees the new entry.
            CertificateToAccountMapper.writeMapping(mapping);
            mapper.readMappings();
            intr.println("Done");
        }
        catch (Exception e)
        {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
            return;
        }
    }
}
