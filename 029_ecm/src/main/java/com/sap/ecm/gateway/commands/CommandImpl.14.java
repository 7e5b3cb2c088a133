package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoAccountEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoClusterEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoManager;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoStrategyEntry;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.mongo.repository.BackendDao;
import com.sap.ecm.gateway.mongo.repository.StatisticsCacheSynchronizer;
import com.sap.ecm.gateway.mongodb.servlet.CertificateAccountMapping;
import com.sap.ecm.gateway.mongodb.servlet.CertificateToAccountMapper;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizeCaches;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizes;
import com.sap.ecm.server.internal.EcmMetering;
import com.sap.ecm.server.internal.impl.EcmMeteringImpl;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Console commands for the gateway: each public method takes its options from the interpreter,
 * writes an audit entry and then runs one operation. Every command catches all exceptions, logs
 * them and prints the message, so a failure never leaves the console.
 */
public class CommandImpl {

    /**
     * Printed by _ecmShowAllClusterRepos when no account is given with -a.
     */
    public static final String ERROR;

    public static Logger logger = Logger.getLogger(CommandImpl.class);

    /**
     * Deletes one certificate-to-account mapping. All three options -n, -a and -r are required,
     * and an empty value is rejected the same way as a missing one.
     */
    public void _ecmDeleteCertificateToAccountMapping(final EcmCommandInterpreter intr) {
        try {
            String accountName = null;
            String accountId = null;
            String region = null;

            // Unknown options are skipped here without an error, unlike most other commands in
            // this class. A flag given as the last token takes a null value, which the checks
            // below then report as missing.
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-n")) {
                    accountName = intr.nextArgument();
                } else if (argument.equals("-a")) {
                    accountId = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    region = intr.nextArgument();
                }
                argument = intr.nextArgument();
            }
            if (accountName == null || accountName.isEmpty()) {
                intr.println("Account name is missing (option -n)");
                return;
            }
            if (accountId == null || accountId.isEmpty()) {
                intr.println("Account id is missing (option -a)");
                return;
            }
            if (region == null || region.isEmpty()) {
                intr.println("Region is missing (option -r)");
                return;
            }
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            // The configuration is initialised before the mapping is looked up and deleted.
            BackendDao.initEcmConfig();
            String auditMessage = null;
            // The audit step has its own try block, so a failing audit log is only traced and the
            // deletion still goes ahead. If building the message itself throws, auditMessage is
            // still null when it is traced.
            try {
                auditMessage = new StringBuilder().append("_ecmDeleteCertificateToAccountMapping - ")
                        .append("accountName: ").append(accountName).append(" - ").append("accountId: ")
                        .append(accountId).append(" - ").append("region: ").append(region).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            // The mapping is matched on name, id and region together.
            CertificateAccountMapping mapping = mapper.getMapping(accountName, accountId, region);
            if (mapping == null) {
                intr.println("No such account mapping found.");
            } else {
                CertificateToAccountMapper.deleteMapping(mapping);
            }
            // Mappings are read again after the delete, and also when nothing was found, so "Done"
            // is printed in both cases.
            mapper.readMappings();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Prints the mappings as they are stored in the configuration, not the in-memory copy, and
     * then reads the mappings again.
     */
    public void _ecmListCertificateToAccountMappings(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmListCertificateToAccountMappings - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            CertificateToAccountMapper mapper = CertificateToAccountMapper.getInstance();
            List<CertificateAccountMapping> mappings = CertificateToAccountMapper.readMappingsFromConfig();
            if (!mappings.isEmpty()) {
                for (CertificateAccountMapping mapping : mappings) {
                    intr.println(mapping);
                }
            } else {
                intr.println("No certificate-to-account mappings configured");
            }
            // This reload runs after the list has been printed, so the output shows the stored
            // configuration as it was before the reload.
            mapper.readMappings();
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }

    }
    /**
     * Sends the cached statistics to metering right away. Any argument "json" asks for the data in
     * the output, and other arguments are ignored.
     */
    public void _ecmPushMeteringData(final EcmCommandInterpreter intr) {
        boolean isOutputData = false;
        // Options are parsed outside the try block, so an exception from nextArgument is not
        // caught by this command.
        String argument = intr.nextArgument();
        while (argument != null) {
            if (argument.equals("json")) {
                isOutputData = true;
            }
            argument = intr.nextArgument();
        }
        try {
            Date now = new Date();
            List<DbStatistic> statisticFromCache = StatisticsCacheSynchronizer.getStatisticFromCache();
            EcmMetering metering = EcmMeteringImpl.getInstance();
            // The send time is taken when the command runs. A null message list prints nothing.
            List<String> messages = metering.postStatisticsData(now, statisticFromCache, isOutputData);
            if (messages != null) {
                for (String message : messages) {
                    intr.println(message);
                }
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Prints the source and target partition sizes from a newly built cache instance.
     */
    public void _ecmGetPartitionSizes(final EcmCommandInterpreter intr) {
        try {
            BackendDao.initEcmConfig();
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmGetPartitionSizes - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            MultiDcPartitionSizeCaches sizeCache = new MultiDcPartitionSizeCaches();
            MultiDcPartitionSizes sourcePartitionSizes = sizeCache.getSourcePartitionSizes();
            MultiDcPartitionSizes targetPartitionSizes = sizeCache.getTargetPartitionSizes();
            intr.println("sourcePartitionSizes");
            intr.println(sourcePartitionSizes);
            intr.println();
            intr.println();
            intr.println("targetPartitionSizes");
            intr.println(targetPartitionSizes);
            // "Done" is printed twice.
            intr.println("Done");
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }

    }

    //numOfItems = -n
    //sleepTime = -s
    //border = -b
    public void _ecmStartPerformanceTest(final EcmCommandInterpreter intr) {
        // Defaults apply when an option is left out: 10 items, sleep 2000, border 3000.
        try {
            int numOfItems = 10;
            int sleepTime = 2000;
            int border = 3000;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-n")) {
                    // A non-numeric or missing value makes parseInt throw, so the test does not
                    // start and the error is printed.
                    numOfItems = Integer.parseInt(intr.nextArgument());
                } else if (argument.equals("-s")) {
                    sleepTime = Integer.parseInt(intr.nextArgument());
                } else if (argument.equals("-b")) {
                    border = Integer.parseInt(intr.nextArgument());
                } else {
                    // Any unknown option stops the command before the audit entry is written.
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmStartPerformanceTest - ")
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            PerformanceTester perfTester = new PerformanceTester(numOfItems, sleepTime, border);
            // "Done" is printed after start() returns, which does not mean the test has finished.
            perfTester.start();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Only sets the static stop flag on PerformanceTester.
     */
    public void _ecmStopPerformanceTest(final EcmCommandInterpreter intr) {
        try {
            PerformanceTester.setStop(true);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Adds this cluster to the cluster group repository, using the Mongo landscape given by
     * -mc/-mu/-mp and the cluster URL given by -cu.
     */
    public void _ecmAddToClusterGroupRepo(final EcmCommandInterpreter intr) {

        // Options are not checked here; any value left out is passed on as null.
        try {
            String mongoLandscapeAddresses = null;
            String mongoLandscapeUser = null;
            String mongoLandscapePassword = null;
            String clusterUrl = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-mc")) {
                    mongoLandscapeAddresses = intr.nextArgument();
                } else if (argument.equals("-mu")) {
                    mongoLandscapeUser = intr.nextArgument();
                } else if (argument.equals("-mp")) {
                    mongoLandscapePassword = intr.nextArgument();
                } else if (argument.equals("-cu")) {
                    clusterUrl = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // The audit entry records the addresses and the cluster URL but leaves out the
                // user and the password.
                auditMessage = new StringBuilder().append("_ecmAddToClusterGroupRepo - ")
                        .append("mongoLandscapeAddresses: ").append(mongoLandscapeAddresses)
                        .append(" - ")
                        .append("clusterUrl: ").append(clusterUrl).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            // The last argument is always true when this command calls it.
            ClusterGroupRepoManager.addToClusterGroup(mongoLandscapeAddresses, mongoLandscapeUser,
                    mongoLandscapePassword, clusterUrl, true);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmRemoveFromClusterGroupRepo(final EcmCommandInterpreter intr) {

        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmRemoveFromClusterGroupRepo - ")
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.removeFromClusterGroup();
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Changes the Mongo landscape connection settings of the cluster repository. Options that are
     * left out are passed on as null.
     */
    public void _ecmUpdateClusterRepoSettings(final EcmCommandInterpreter intr) {

        try {
            String mongoLandscapeAddresses = null;
            String mongoLandscapeUser = null;
            String mongoLandscapePassword = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-mc")) {
                    mongoLandscapeAddresses = intr.nextArgument();
                } else if (argument.equals("-mu")) {
                    mongoLandscapeUser = intr.nextArgument();
                } else if (argument.equals("-mp")) {
                    mongoLandscapePassword = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // As with the add command, the credentials are kept out of the audit entry.
                auditMessage = new StringBuilder().append("_ecmUpdateClusterRepoSettings - ")
                        .append("mongoLandscapeAddresses: ").append(mongoLandscapeAddresses)
                        .toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.updateClusterSettings(mongoLandscapeAddresses,
                    mongoLandscapeUser, mongoLandscapePassword);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowLocalClusterGroupRepoEntry(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                // The audit text uses the name _ecmShowClusterGroupRepoEntry, which differs from
                // the method name.
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoEntry - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            String result = ClusterGroupRepoManager.showLocalClusterGroupEntry();
            intr.println(result);
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowClusterGroupRepoEntries(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoEntries - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            // The result is used without a null check, so a null list ends up as the printed
            // error.
            List<ClusterGroupRepoClusterEntry> result = ClusterGroupRepoManager.getClusterGroupEntries();
            if (!result.isEmpty()) {
                for (ClusterGroupRepoClusterEntry clusterGroupRepoClusterEntry : result) {
                    // Each entry is preceded by a printed "\n\n", which puts blank lines between
                    // entries.
                    intr.println("\n\n");
                    intr.println(clusterGroupRepoClusterEntry.toString());
                }
            } else {
                intr.println("No entries");
            }

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * -a is optional; without it a null account is passed to the lookup. Compare
     * _ecmShowAllClusterRepos, which requires it.
     */
    public void _ecmShowClusterRepos(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterRepos - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            List<ClusterGroupRepoAccountEntry> clusterRepos = ClusterGroupRepoManager.getClusterAccountEntries(account);
            // Both a null list and an empty list print "No entries available".
            if (clusterRepos != null && !clusterRepos.isEmpty()) {
                for (ClusterGroupRepoAccountEntry repoEntry : clusterRepos) {
                    intr.println(new StringBuilder().append("\n").append(repoEntry.toString()).toString());
                }
            } else {
                intr.println("No entries available");
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowAllClusterRepos(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            // Only a missing account is rejected here; an empty value after -a still gets through.
            if (account == null) {
                intr.println(ERROR);
                return;
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowAllClusterRepos - ")
                        .append("account: ")
                        .append(account).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            List<ClusterGroupRepoAccountEntry> clusterRepos = ClusterGroupRepoManager.getAllClusterAccountEntries(account);
            if (clusterRepos != null && !clusterRepos.isEmpty()) {
                for (ClusterGroupRepoAccountEntry repoEntry : clusterRepos) {
                    intr.println(new StringBuilder().append("\n").append(repoEntry.toString()).toString());
                }
            } else {
                intr.println("No entries available");
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Looks up one repository entry by account and repository id. Neither option is required, so
     * either one can be passed on as null.
     */
    public void _ecmShowClusterForRepoById(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String repositoryId = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    repositoryId = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterForRepoById - ")
                        .append("account: ")
                        .append(account).append(" - ").append("repositoryId: ")
                        .append(repositoryId).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

            ClusterGroupRepoAccountEntry entry = ClusterGroupRepoManager.getClusterGroupForAccountByRepoId(account, repositoryId);
            if (entry == null) {
                intr.println("No entry available");
            } else {
                intr.println(entry.toString());
            }

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Same as the lookup by id, but it finds the entry by unique name given with -u.
     */
    public void _ecmShowClusterForRepoByName(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String uniqueName = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-u")) {
                    uniqueName = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // The audit text reuses the name _ecmShowClusterForRepoById, so entries from this
                // command cannot be told apart from lookups by id.
                auditMessage = new StringBuilder().append("_ecmShowClusterForRepoById - ")
                        .append("account: ")
                        .append(account).append(" - ").append("uniqueName: ")
                        .append(uniqueName).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoAccountEntry entry = ClusterGroupRepoManager.getClusterGroupForAccountByName(account, uniqueName);
            if (entry == null) {
                intr.println("No entry available");
            } else {
                intr.println(entry.toString());
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * Removes one account entry. The account and the unique name are passed on without checks, and
     * "Done" is printed whatever the call finds.
     */
    public void _ecmRemoveClusterRepoAccount(final EcmCommandInterpreter intr) {
        try {
            String account = null;
            String uniqueName = null;

            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-a")) {
                    account = intr.nextArgument();
                } else if (argument.equals("-u")) {
                    uniqueName = intr.nextArgument();
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmRemoveClusterRepoAccount - ")
                        .append("account: ").append(account).append(" - ").append("uniqueName: ")
                        .append(uniqueName).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.removeClusterAccountEntry(account, uniqueName);
            intr.println("Done");

        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    public void _ecmShowClusterGroupRepoStrategy(final EcmCommandInterpreter intr) {
        try {
            String auditMessage = null;
            try {
                auditMessage = new StringBuilder().append("_ecmShowClusterGroupRepoStrategy - ").toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoStrategyEntry result = ClusterGroupRepoManager.getClusterGroupStrategy();
            if (result == null) {
                intr.println("No strategy set");
            } else {
                intr.println(result.toString());
            }
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

    /**
     * -r and -e can be repeated, and each one adds a pattern to its list. When none are given,
     * empty lists are passed on, not null.
     */
    public void _ecmSetClusterGroupRepoStrategy(final EcmCommandInterpreter intr) {
        try {
            String clusterUrlForNewAccounts = null;
            List<String> restrictedAccountsAndNamePattern = new LinkedList<String>();
            List<String> excludedAccountsAndNamePattern = new LinkedList<String>();
            String argument = intr.nextArgument();
            while (argument != null) {
                if (argument.equals("-c")) {
                    clusterUrlForNewAccounts = intr.nextArgument();
                } else if (argument.equals("-r")) {
                    // A flag given as the last token adds a null element to the list.
                    String next = intr.nextArgument();
                    restrictedAccountsAndNamePattern.add(next);
                } else if (argument.equals("-e")) {
                    String next = intr.nextArgument();
                    excludedAccountsAndNamePattern.add(next);
                } else {
                    throw new IllegalArgumentException("wrong argument: " + argument);
                }
                argument = intr.nextArgument();
            }
            String auditMessage = null;
            try {
                // Only the cluster URL goes into the audit entry; the restricted and excluded
                // patterns are not recorded.
                auditMessage = new StringBuilder().append("ecmSetClusterGroupRepoStrategy - ")
                        .append("clusterUrlForNewAccounts: ")
                        .append(clusterUrlForNewAccounts).toString();
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }
            ClusterGroupRepoManager.setClusterGroupStrategy(clusterUrlForNewAccounts, restrictedAccountsAndNamePattern,
                    excludedAccountsAndNamePattern);
            intr.println("Done");
        } catch (Exception e) {
            logException(e, intr);
            intr.println("An error occured: " + e.getMessage());
        }
    }

}
