/*
 * A Tomcat valve that first lets the rest of the pipeline handle a request, then asks the OpenEJB
 * transaction manager whether a transaction is still bound to the request thread. If one is, it
 * applies an action chosen by that transaction's JTA status. The action table has one slot per
 * status from 0 to 9. It is filled once in the constructor, first with defaults and then with
 * overrides from system properties. Checking is switched on only if some slot holds an action
 * other than DoNothing, so with every status set to do_nothing the valve just passes requests on.
 */
package com.sap.cloud.runtime.kotee.jta.cleaner;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.openejb.OpenEJB;

public final class LeakedTransactionsReportValve extends ValveBase {

    private static final Logger logger = Logger.getLogger(LeakedTransactionsReportValve.class.getName());
    /**
     * Passed to ValveBase to declare that this valve supports asynchronous requests.
     */
    private static final boolean WITH_ASYNC_SUPPORT = true;

    /*
     * Prefix of the system properties that configure the action per transaction status, e.g.:
     * com.sap.cloud.runtime.kotee.jta.cleaner.LeakedTransactionsReportValve.onStatus:6=report
     * The status must be in the range of 0 to 9
     */
    static final String PROPERTY_BASE = LeakedTransactionsReportValve.class.getName() + ".onStatus:";

    static final String ACTION_DO_NOTHING = "do_nothing";
    static final String ACTION_REPORT = "report";
    static final String ACTION_SUSPEND = "suspend";
    static final String ACTION_COMMIT = "commit";
    static final String ACTION_ROLLBACK = "rollback";

    /**
     * Each constant logs the transaction currently bound to the thread, and Commit, RollBack and
     * Suspend also act on it. Every exception is caught and logged, so a recovery step never
     * propagates into request handling.
     */
    private static enum RecoveryActions implements RecoveryAction {

        DoNothing {
            @Override
            public void onLeakedTransaction(final TransactionManager transactionManager) {
                // do nothing;
            }
        },
        Report {
            @Override
            public void onLeakedTransaction(final TransactionManager transactionManager) {
                try {
                    logger.log(Level.SEVERE,
                            "Detected leaked transaction: " + transactionManager.getTransaction() + " with status " + transactionManager.getStatus());
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Failed to report the transaction status: ", e);
                }
            }
        },
        Commit {
            @Override
            public void onLeakedTransaction(final TransactionManager transactionManager) {
                try {
                    logger.log(Level.SEVERE,
                            "Committing leaked transaction: " + transactionManager.getTransaction() + " with status " + transactionManager.getStatus());
                    transactionManager.commit();
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Failed to commit the transaction: ", e);
                }
            }
        },
        RollBack {
            @Override
            public void onLeakedTransaction(final TransactionManager transactionManager) {
                try {
                    logger.log(Level.SEVERE,
                            "Rolling back leaked transaction: " + transactionManager.getTransaction() + " with status " + transactionManager.getStatus());
                    transactionManager.rollback();
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Failed to roll back the transaction: ", e);
                }
            }
        },
        Suspend {
            @Override
            public void onLeakedTransaction(final TransactionManager transactionManager) {
                try {
                    logger.log(Level.SEVERE,
                            "Suspending leaked transaction: " + transactionManager.getTransaction() + " with status " + transactionManager.getStatus());
                    // Suspending detaches the transaction from the current thread without ending
                    // it, so the thread carries no transaction afterwards.
                    transactionManager.suspend();
                } catch (final Exception e) {
                    logger.log(Level.SEVERE, "Failed to suspend the transaction: ", e);
                }
            }
        };
    }

    private static interface RecoveryAction {
        void onLeakedTransaction(TransactionManager transactionManager);
    }

    /**
     * Set once in the constructor and read on each request; stays false unless some status maps to
     * an action other than DoNothing.
     */
    private boolean isEnabled;

    /**
     * Indexed directly by JTA status value; ten slots cover STATUS_ACTIVE (0) through
     * STATUS_ROLLING_BACK (9), the same range the property parser accepts.
     */
    private final RecoveryAction[] recoveryActions = new RecoveryActions[10];

    public LeakedTransactionsReportValve() {
        super(WITH_ASYNC_SUPPORT);
        // Must run before the enable check, which reads the filled table.
        initRecoveryActionsFromConfig();
        enableOrDisableTransactionLeakDetection();
    }

    private void initRecoveryActionsFromConfig() {
        for (int i = 0; i < recoveryActions.length; i++) {
            recoveryActions[i] = RecoveryActions.DoNothing;
        }
        // By default only active and marked-for-rollback transactions are reported, so detection
        // stays enabled unless both of these are overridden.
        recoveryActions[Status.STATUS_ACTIVE] = RecoveryActions.Report;
        recoveryActions[Status.STATUS_MARKED_ROLLBACK] = RecoveryActions.Report;

        final Properties properties = System.getProperties();
        for (final String key : properties.stringPropertyNames()) {
            if (!key.startsWith(PROPERTY_BASE)) {
                continue;
            }
            // For a key ending in onStatus:6 this yields "6". A non-numeric suffix makes
            // Integer.valueOf throw NumberFormatException, which the catch below logs as an
            // invalid property.
            final String statusString = key.substring(PROPERTY_BASE.length());
            try {
                final int status = Integer.valueOf(statusString);
                if (status > Status.STATUS_ROLLING_BACK || status < Status.STATUS_ACTIVE) {
                    logger.log(Level.SEVERE, "Skipping configuration for invalid status: " + status);
                    continue;
                }
                // Suffixes such as "6" and "06" both parse to 6, so either can set that slot.
                // Whichever is visited last wins, in the unspecified order of the property names.
                final String actionString = properties.getProperty(key, ACTION_DO_NOTHING);
                final RecoveryAction recoveryAction = getRecoveryActionFromConfig(actionString);
                recoveryActions[status] = recoveryAction;
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.log(Level.CONFIG, "Using recovery action " + recoveryAction + " for status " + status);
                }

            } catch (final RuntimeException ex) {
                logger.log(Level.SEVERE, "Invalid property: " + key);
            }
        }
    }

    private void enableOrDisableTransactionLeakDetection() {
        for (final RecoveryAction recoveryAction : recoveryActions) {
            if (recoveryAction != RecoveryActions.DoNothing) {
                isEnabled = true;
                break;
            }
        }
    }

    @Override
    public void invoke(final Request request, final Response response) throws IOException, ServletException {
        try {
            // Downstream runs first; the check sits in finally so it also runs when a later valve
            // or the servlet throws.
            getNext().invoke(request, response);
        } finally {
            if (isEnabled) {
                checkForLeakedTransactions();
            }
        }
    }

    private void checkForLeakedTransactions() {
        try {
            // getTransaction returns the transaction bound to the calling thread, which is the
            // thread that just served the request, or null when none is left open.
            final TransactionManager transactionManager = OpenEJB.getTransactionManager();
            final Transaction transaction = transactionManager.getTransaction();
            if (null != transaction) {
                final int transactionStatus = transaction.getStatus();
                // The status is used as the array index. A value outside 0 to 9 would raise
                // ArrayIndexOutOfBoundsException, which the catch below logs.
                final RecoveryAction recoveryAction = recoveryActions[transactionStatus];
                recoveryAction.onLeakedTransaction(transactionManager);
            }
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Unexpected exception while checking for leaked transactions.", ex);
        }
    }

    private RecoveryAction getRecoveryActionFromConfig(final String config) {
        // Matching ignores case using the English locale, so "COMMIT" or "Commit" select Commit.
        // Any unrecognised value falls back to Report rather than being ignored.
        switch (config.toLowerCase(Locale.ENGLISH)) {
        case ACTION_COMMIT:
            return RecoveryActions.Commit;
        case ACTION_ROLLBACK:
            return RecoveryActions.RollBack;
        case ACTION_SUSPEND:
            return RecoveryActions.Suspend;
        case ACTION_REPORT:
            return RecoveryActions.Report;
        case ACTION_DO_NOTHING:
            return RecoveryActions.DoNothing;
        default:
            logger.log(Level.SEVERE, "Unknown action '" + config + "' Using REPORT");
            return RecoveryActions.Report;
        }
    }
}
