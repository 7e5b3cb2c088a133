/*
 * Runs the content store's master password lifecycle as a periodic background job and as static
 * admin operations: starting a change, re-encrypting each tenant repository's content-store key,
 * ending the change, deleting expired passwords, restoring passwords and checking or repairing
 * keys against given passwords. The periodic path is run, then runOnce, then compute, which calls
 * checkOnesAnHour, switchToNewPwIfEntryExists and, from the third call on,
 * deleteOldMasterPasswords. Progress is shared through the change-master-password flag and message
 * in the general system info, written with GeneralSystemInfoChanges; the flag set by one step is
 * what a later periodic run reacts to. Most writing operations take a SystemDao block token, call
 * reblock inside long loops and unblock in a finally block.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.GeneralSystemInfoChanges;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.GeneralSystemInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class ChangeMasterPasswordSynchronizer extends Synchronizer {
    /**
     * Static, so the static admin methods and the instance methods write to the same log category.
     */
    private static Logger logger = Logger.getLogger(ChangeMasterPasswordSynchronizer.class);

    /**
     * 5 * 60000 = 300000 ms; used by runOnce as the replication wait and by restoreMasterPasswords
     * when no wait is given.
     */
    private static final long FIVE_MINUTES = 5 * 60000L;
    private static final long ONE_HOUR = 3600000L;
    /**
     * 12 * 3600000 = 43200000 ms; the minimum gap between two runs of old-password deletion.
     */
    protected static final long TWELVE_HOURS = 12 * ONE_HOUR;
    /**
     * 16 * 24 * 3600000 = 1382400000 ms; the shortest age a password must reach before deletion
     * may remove it.
     */
    protected static final long SIXTEEN_DAYS = 16 * 24 * ONE_HOUR;
    private static final long ONE_MINUTE = 60000L;
    /**
     * Counts compute calls on this instance; deletion of old passwords only starts once it exceeds
     * 2.
     */
    private int callCounter = 0;

    /**
     * Statistics reported by getStatusOfSubclass: a plain counter counts every call of a step, a
     * RealRun counter counts only calls that did the step's work, and the duration fields hold the
     * last and summed wall-clock time in ms.
     */
    private long checkOnesAnHourLastDuration = 0;
    private long checkOnesAnHourDurationSum = 0;
    private long checkOnesAnHourCounter = 0;
    private long checkOnesAnHourRealRunCounter = 0;
    private long switchToNewPwLastDuration = 0;
    private long switchToNewPwDurationSum = 0;
    private long switchToNewPwCounter = 0;
    private long switchToNewPwRealRunCounter = 0;
    private long deleteOldPwCounter = 0;
    private long deleteOldPwRealRunCounter = 0;

    /**
     * Static, yet set by the public constructor, so the static methods that ask it whether this
     * node is the main server depend on an instance having been built with it; the protected
     * constructor leaves it unchanged.
     */
    private static MainServerSynchronizer mainServerSynchonizer;
    /**
     * Zero at start, so the first deletion check always passes the 12-hour interval test.
     */
    private long lastDeleteOldPasswordsTimestamp = 0;

    /**
     * Zero at start, so the first checkOnesAnHour call always runs its check.
     */
    private long lastCheckIsChangePW = 0;


    /**
     * Leaves the shared main-server synchronizer untouched; only usable from subclasses.
     */
    protected ChangeMasterPasswordSynchronizer() {
        super("ChangeMasterPasswordSynchronizer");
    }

    /**
     * Overwrites the static main-server synchronizer for all instances and all static methods of
     * this class.
     */
    public ChangeMasterPasswordSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("ChangeMasterPasswordSynchronizer");
        ChangeMasterPasswordSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    @Override
    public void run() {
        String method = "ChangeMasterPasswordSynchronizer.run()";
        // Runs the job once a minute through the inherited runLoop, with the first run starting
        // without a delay.
        long sleepDuration = ONE_MINUTE;
        boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            setStartTime();
            boolean success = true;
            // Only the main server does the work, and not in the isCloudFoundryRuntime
            // environment; on other nodes success stays true, so the run is recorded as a success.
            if (mainServerSynchonizer.isMainServer() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {
                success = compute(FIVE_MINUTES);
            }
            // A false result from compute is recorded as an error in the statistics.
            adaptStatData(!success);
            return -1L;
        } catch (RuntimeException e) {
            // Records the failure in the statistics and rethrows the exception unchanged, so
            // runLoop still sees it.
            adaptStatData(true);
            throw e;
        }

    }

    /**
     * Performs the periodic steps only when the content store is enabled; each step catches
     * nothing, so a runtime exception from one step skips the steps after it in this call.
     */
    protected boolean compute(long timeToWaitForReplication) {
        boolean success = true;
        callCounter = callCounter + 1;
        if (EcmConfig.isContentStoreEnabled()) {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            long currentTime = System.currentTimeMillis();
            // Runs first, so a transcription found during this call has its flag set before
            // switchToNewPwIfEntryExists checks the cached flag.
            checkOnesAnHour(currentTime, context);
            switchToNewPwIfEntryExists(timeToWaitForReplication, context);
            if (callCounter > 2) {
                // do deletion only from 3rd run on
                long olderThan = System.currentTimeMillis() - SIXTEEN_DAYS;
                if (EcmConfig.getContentRemovalDelay() > SIXTEEN_DAYS) {
                    olderThan = System.currentTimeMillis() - EcmConfig.getContentRemovalDelay();
                }
                deleteOldMasterPasswords(TWELVE_HOURS, olderThan, context);
            }
        }
        return success;
    }

    /**
     * Reads the flag from the cached system info, unlike checkOnesAnHour, which reads it through
     * SystemDao; only a set flag counts as a real run, but the duration is taken either way.
     */
    private void switchToNewPwIfEntryExists(long timeToWaitForReplication, EcmContext context) {
        long startTime = System.currentTimeMillis();
        switchToNewPwCounter = switchToNewPwCounter + 1;
        if (EcmConfigApi.getGeneralSystemInfoFromCache().isChangeMasterPw()) {
            switchToNewPwRealRunCounter = switchToNewPwRealRunCounter + 1;
            switchToNewPw(timeToWaitForReplication, context);
        }
        switchToNewPwLastDuration = System.currentTimeMillis() - startTime;
        switchToNewPwDurationSum = switchToNewPwDurationSum + switchToNewPwLastDuration;
    }

    /**
     * Completes a started password change under the system block. With transcription active it
     * marks the change as started, re-encrypts all keys, waits for replication, ends the
     * transcription and clears the flag. Without transcription it only clears the flag. On any
     * failure the flag is set back to true with the error text, so later periodic runs pick the
     * change up again, and the exception is rethrown as a CMIS runtime exception.
     */
    private static void switchToNewPw(long timeToWaitForReplication, EcmContext context) {
        String changeToken = null;
        try {
            // Assigned before the inner try, so the finally below can release the block even when
            // a later step fails.
            changeToken = SystemDao.getInstance().block(context);
            try {
                Store contentStore = getContentStore();
                boolean isTranscryptionActive = contentStore.isTranscryptionActive();
                // Checked again right before the long key rewrite and again before ending the
                // transcription, so a node that stops being the main server aborts instead of
                // finishing.
                mainServerSynchonizer.throwExceptionIfNoMainServer();
                if (isTranscryptionActive) {
                    GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                    systemInfoChanges.setChangeMasterPwChanges(true, "Password change started");
                    SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
                    transcryptKeys(changeToken, context);
                    String message = "Password change finished transcribing keys";
                    // The wait comes before endTranscryption, so ending the change only happens
                    // after the majority-replicated time has moved past the wait period that
                    // starts after all keys were written.
                    waitForReplication(timeToWaitForReplication, message, isTranscryptionActive, changeToken, context);
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                    ContentStoreHelper.endTranscryption();
                    GeneralSystemInfoChanges systemInfoChanges1 = new GeneralSystemInfoChanges();
                    systemInfoChanges1.setChangeMasterPwChanges(false, "Password change finished");
                    SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges1, context);
                } else {
                    GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                    systemInfoChanges.setChangeMasterPwChanges(false, "Password change finished");
                    SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
                }
            } catch (Exception e) {
                GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setChangeMasterPwChanges(true, "Password change started and failed: " + e.getMessage());
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
                throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
            }
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }
        }

    }

    /**
     * Polls until the time of the latest server in the majority reaches the start time plus the
     * wait. Each second it renews the block; every 11 polls it writes a progress message with the
     * remaining ms. It throws once three times the wait has passed. Example: a wait of 300000 ms
     * sets the border 5 minutes after the start and gives up after 15 minutes.
     */
    protected static void waitForReplication(long timeToWaitForReplication, String message, boolean isTranscryptionActive, String changeToken, EcmContext context) {
        int counter = 0;
        long startTime = System.currentTimeMillis();
        long timeBorder = startTime + timeToWaitForReplication;
        Long timeOfLatestServer = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
        while (timeOfLatestServer < timeBorder) {
            // Renews the block on each poll so it is kept for the whole wait, however long that
            // is.
            SystemDao.getInstance().reblock(changeToken, context);
            EcmUtils.sleep(1000);
            counter = counter + 1;
            // The counter reaches 11 before this is true, so a progress message is written about
            // every 11 seconds, and the counter starts again from zero.
            if (counter > 10) {
                counter = 0;
                GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setChangeMasterPwChanges(isTranscryptionActive, message + " - waiting for replication: " + (timeBorder - timeOfLatestServer) + " ms still to wait");
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            }
            timeOfLatestServer = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
            // Checked after each poll, so a replication that never catches up ends in an exception
            // and not in an endless loop.
            if (System.currentTimeMillis() - startTime > 3 * timeToWaitForReplication) {
                throw Tracer.createCmisRuntimeException("Replication seems to be stalled", null, context, null, logger);
            }
        }
    }


    /**
     * Re-encrypts the content-store key of every tenant repository that uses the content store,
     * calling restartTranscryption first. It iterates all repository config entries and their
     * tenants, renews the block and checks the main-server status per tenant, and writes the
     * repository info only when the new key differs from the stored one. A progress message goes
     * into the system info every 10 repositories.
     */
    private static void transcryptKeys(String changeToken, EcmContext context) throws PasswordException, GeneralSecurityException, IOException {
        ContentStoreHelper.restartTranscryption();

        List<RepositoryConfigEntry> allRepConfigEntries = SystemDao.getInstance().getAllConfigEntries(true, context);
        int repositoryCounter = 0;
        int tenantRepCounter = 0;
        int changedTenantRepCounter = 0;
        int writeCounter = 0;
        for (RepositoryConfigEntry repositoryConfigEntry : allRepConfigEntries) {
            String repositoryId = repositoryConfigEntry.getRepositoryId();
            List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
            // Entries with no tenant list are still counted as finished repositories below.
            if (tenantInfos != null) {
                for (TenantInfo tenantInfo : tenantInfos) {
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                    tenantRepCounter = tenantRepCounter + 1;
                    SystemDao.getInstance().reblock(changeToken, context);
                    EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context);
                    RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
                    RepositoryInfoMongo repInfo = repDao.getRepositoryInfoNoBlocking();
                    // A null useContentStore flag is treated like false, so such repositories keep
                    // their key.
                    if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore()) {
                        changedTenantRepCounter = changedTenantRepCounter + 1;
                        String newKey = ContentStoreHelper.transcryptKey(tenantInfo.getContentDbName(), repInfo.getKeyForContentStore());
                        // Skips the database write when the key is unchanged, so a rerun after a
                        // failure only rewrites keys that still need it.
                        if (!newKey.equals(repInfo.getKeyForContentStore())) {
                            repInfo.setKeyForContentStore(newKey);
                            repDao.updateRepInfo(repInfo);
                        }


                    }
                }
            }
            repositoryCounter = repositoryCounter + 1;
            writeCounter = writeCounter + 1;
            // The counter is 10 at this point on every tenth repository; example: with 25
            // repositories progress is written after the 10th and the 20th, and nothing is written
            // for the last 5.
            if (writeCounter > 9) {
                mainServerSynchonizer.throwExceptionIfNoMainServer();
                writeCounter = 0;
                GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                String message = "Password change transcribing keys - ";
                message = message + repositoryCounter + " from " + allRepConfigEntries.size() + " repositories finished - ";
                message = message + tenantRepCounter + " tenant repositories finished - ";
                message = message + changedTenantRepCounter + " tenant repositories adapted";
                systemInfoChanges.setChangeMasterPwChanges(true, message);
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            }
        }
    }

    /**
     * At most once an hour, reads the flag directly through SystemDao and, when it is not set,
     * checks whether the content store has a transcription pending so that the flag can be turned
     * on. The timestamp is only updated when no exception is thrown, so a failed check is repeated
     * on the next call.
     */
    protected void checkOnesAnHour(long currentTime, EcmContext context) {
        long startTime = System.currentTimeMillis();
        if (currentTime - lastCheckIsChangePW > ONE_HOUR) {
            if (!SystemDao.getInstance().getGeneralSystemInfo(context).isChangeMasterPw()) {
                try {
                    checkIfChangeMasterPasswordActive(context);
                } catch (PasswordException e) {
                    // PasswordException is checked, so it is wrapped into a CMIS runtime exception
                    // for the periodic caller.
                    throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
                }

            }
            lastCheckIsChangePW = currentTime;
        }
        this.checkOnesAnHourLastDuration = System.currentTimeMillis() - startTime;
        checkOnesAnHourDurationSum = checkOnesAnHourDurationSum + checkOnesAnHourLastDuration;
    }

    /**
     * Limits deletion to once per checkInterval; the timestamp is only moved after the deletion
     * returns, so a failed deletion is tried again on the next call.
     */
    protected void deleteOldMasterPasswords(long checkInterval, long olderThan, EcmContext context) {
        deleteOldPwCounter = deleteOldPwCounter + 1;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastDeleteOldPasswordsTimestamp > checkInterval) {
            deleteOldMasterPasswords(olderThan, context);
            lastDeleteOldPasswordsTimestamp = currentTime;
        }
    }

    /**
     * Checks the content store first without the block and, if a transcription is active, takes
     * the block and checks again before writing. The second check can set the flag to true or
     * clear it, so the flag matches the state seen while blocked.
     */
    private void checkIfChangeMasterPasswordActive(EcmContext context) throws PasswordException {
        Store contentStore = getContentStore();
        checkOnesAnHourCounter = checkOnesAnHourCounter + 1;
        if (contentStore.isTranscryptionActive()) {
            String changeToken = null;
            try {
                changeToken = SystemDao.getInstance().block(context);
                checkOnesAnHourRealRunCounter = checkOnesAnHourRealRunCounter + 1;
                // check again while blocked
                if (contentStore.isTranscryptionActive()) {
                    GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                    systemInfoChanges.setChangeMasterPwChanges(true, "Password change started");
                    SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
                } else {
                    // switch off, as it was reset in the meantime
                    GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                    systemInfoChanges.setChangeMasterPwChanges(false, "Password change finished");
                    SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
                }
            } finally {
                if (changeToken != null) {
                    SystemDao.getInstance().unblock(changeToken, context);
                }
            }
        }
    }

    /**
     * Builds a one-line status text for an admin: whether a transcription is active, whether it
     * has been triggered, the last stored message, and whether the given password is the current
     * one. Example: "Password change active - password change triggered - last message: ... -
     * password is correct". A failing transcription check is logged and reported in the text
     * instead of being thrown.
     */
    public static String checkMasterPasswordChange(String password, EcmContext context) {
        try {
            Store contentStore = getContentStore();
            GeneralSystemInfo generalSystemInfo = SystemDao.getInstance().getGeneralSystemInfo(context);
            String message = "";
            boolean isTranscryptionActive = false;
            Exception error = null;
            try {
                isTranscryptionActive = contentStore.isTranscryptionActive();
            } catch (Exception e) {
                AbstractTracer.logError(logger, "Error checking isTransactionActive", e, null, context);
                error = e;
            }
            if (error != null) {
                message = message + "Problem checking content store: " + error.getMessage();
            } else if (!isTranscryptionActive) {
                message = message + "No password change active";
            } else {
                message = message + "Password change active";
                if (generalSystemInfo.isChangeMasterPw()) {
                    message = message + " - password change triggered";
                } else {
                    message = message + " - password change queued but not triggered yet - you might trigger it to speed up starting the changes";
                }
            }
            message = message + " - last message: " + generalSystemInfo.getChangeMasterPwMessage();
            // Runs even when the transcription check failed; a PasswordException from here goes to
            // the catch below.
            if (contentStore.isCurrentPassword(password)) {
                message = message + " - password is correct";
            } else {
                message = message + " - password is not correct";
            }
            return message;
        } catch (PasswordException e) {
            throw Tracer.createCmisRuntimeException(null, null, null, e, logger);
        }
    }

    /**
     * Sets the flag so the next periodic run performs the switch; under the block it requires an
     * active transcription and otherwise throws a CmisConstraintException, which the catch below
     * lets through unchanged.
     */
    public static void triggerMasterPasswordChange(EcmContext context) {
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(context);
            Store contentStore = getContentStore();
            if (!contentStore.isTranscryptionActive()) {
                throw new CmisConstraintException("No transcription active!");
            } else {
                GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setChangeMasterPwChanges(true, "Password change started");
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            }
        } catch (PasswordException e) {
            throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }
        }
    }

    /**
     * Removes passwords that expired before olderThan while holding the block, after making sure
     * this node is the main server.
     */
    private void deleteOldMasterPasswords(long olderThan, EcmContext context) {
        String changeToken = null;
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        try {
            changeToken = SystemDao.getInstance().block(context);
            // Outside test mode, refuses a cutoff less than 15 days back (16 days minus one day).
            // Example: with compute's cutoff of 16 days back the difference is about 1382400000
            // ms, above the 1296000000 ms limit, so deletion proceeds; a cutoff 10 days back would
            // throw.
            if (!EcmConfig.runsInTestMode() && System.currentTimeMillis() - olderThan < SIXTEEN_DAYS - 24 * ONE_HOUR) {
                throw Tracer.createCmisRuntimeException("error deleting old pws", null, context, null, logger);
            } else {
                deleteOldPwRealRunCounter = deleteOldPwRealRunCounter + 1;
                // Checked again after the block is taken, since taking the block can take time.
                mainServerSynchonizer.throwExceptionIfNoMainServer();
                ContentStoreHelper.removeExpiredPasswords(olderThan);
            }
        } catch (PasswordException e) {
            throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }
        }
    }

    /**
     * Starts a password change under the block: rejects a second change while a transcription is
     * active, otherwise starts the transcription and sets the flag so the periodic job finishes
     * the change. Password validation is left to startTranscryption.
     */
    public static void changeMasterPassword(String oldPassword, String newPassword, String repeatedNewPassword, EcmContext context) throws PasswordException {
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(context);
            Store contentStore = getContentStore();
            if (contentStore.isTranscryptionActive()) {
                throw new PasswordException("An already initiated password change has not been finished yet!");
            } else {
                ContentStoreHelper.startTranscryption(oldPassword, newPassword, repeatedNewPassword);
                GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
                systemInfoChanges.setChangeMasterPwChanges(true, "Password change started");
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            }
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }
        }
    }

    /**
     * Activates the content store with the given password while holding the block.
     */
    public static void setPassword(String password, String repeatedPassword, EcmContext context) throws IOException, PasswordException {
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(context);
            ContentStoreHelper.activate(password, repeatedPassword, context);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }
        }
    }

    public static String getPathForApplication() throws IOException {
        Store contentStore = getContentStore();
        return contentStore.getPathForApplication();
    }

    /**
     * Puts a list of master passwords back in place, newest first. Under the block it clears the
     * flag, then checks every tenant repository that uses the content store against the first and,
     * if present, second password to find out whether a transcription is still under way. Then it
     * waits for replication, restores the passwords and sets the flag to match. Runtime exceptions
     * pass unchanged, checked ones are wrapped.
     */
    public static void restoreMasterPasswords(List<String> passwords, Long timeToWaitForReplication, EcmContext context) {
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(context);
            if (timeToWaitForReplication == null) {
                timeToWaitForReplication = FIVE_MINUTES;
            }
            GeneralSystemInfoChanges systemInfoChanges = new GeneralSystemInfoChanges();
            systemInfoChanges.setChangeMasterPwChanges(false, "Restoring passwords started");
            SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            Store contentStore = getContentStore();
            // The list must hold at least one password; an empty list throws here, and that
            // runtime exception is rethrown unchanged.
            String lastPw = passwords.get(0);
            String secondLastPw = null;
            if (passwords.size() > 1) {
                secondLastPw = passwords.get(1);
            }
            List<RepositoryConfigEntry> allRepConfigEntries = SystemDao.getInstance().getAllConfigEntries(true, context);
            boolean transcryptionActive = false;
            for (RepositoryConfigEntry repositoryConfigEntry : allRepConfigEntries) {
                String repositoryId = repositoryConfigEntry.getRepositoryId();
                List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
                if (tenantInfos != null) {
                    for (TenantInfo tenantInfo : tenantInfos) {
                        SystemDao.getInstance().reblock(changeToken, context);
                        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context);
                        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
                        RepositoryInfoMongo repInfo = repDao.getRepositoryInfoNoBlocking();
                        if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore()) {
                            String oldKey = repInfo.getKeyForContentStore();
                            // Stays true once any tenant repository reports an active
                            // transcription; later false results do not reset it.
                            boolean tmpTranscationActive = contentStore.checkTranscryptionActive(tenantInfo.getContentDbName(), oldKey, lastPw, secondLastPw);
                            if (tmpTranscationActive) {
                                transcryptionActive = tmpTranscationActive;
                            }
                        }
                    }
                }
            }
            waitForReplication(timeToWaitForReplication, "Restoring passwords checked", false, changeToken, context);
            // Restored after the replication wait; the active state then decides below whether the
            // periodic job must finish a change.
            ContentStoreHelper.restorePasswords(passwords, transcryptionActive);
            systemInfoChanges = new GeneralSystemInfoChanges();
            if (transcryptionActive) {
                systemInfoChanges.setChangeMasterPwChanges(true, "Password change started");
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            } else {
                systemInfoChanges.setChangeMasterPwChanges(false, "Password change finished");
                SystemDao.getInstance().setGeneralSystemInfoNoBlock(systemInfoChanges, context);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }

        }
    }

    public static Store getContentStore() {
        return ContentStoreHelper.getContentStore();
    }

    // used in tests only to allow for mocking
    public static void setContentStoreForTest(Store contentStore) {
        ContentStoreHelper.setContentStoreForTest(contentStore);
    }

    @Override
    protected String getStatusOfSubclass() {
        // Each section shows summed and last duration in ms, then how many times the step was
        // called and how many of those calls did its work; deletion has counters only.
        return RETURN_L1
                + "Check ones an hour numbers: "
                + "checkOnesAnHourDurationSum: " + checkOnesAnHourDurationSum
                + " - checkOnesAnHourLastDuration: " + checkOnesAnHourLastDuration
                + " - checkOnesAnHourCounter: " + checkOnesAnHourCounter
                + " - checkOnesAnHourRealRunCounter: " + checkOnesAnHourRealRunCounter
                + RETURN_L1
                + "Switch to new pw: "
                + "switchToNewPwDurationSum: " + switchToNewPwDurationSum
                + " - switchToNewPwLastDuration: " + switchToNewPwLastDuration
                + " - switchToNewPwCounter: " + switchToNewPwCounter
                + " - switchToNewPwRealRunCounter: " + switchToNewPwRealRunCounter
                + RETURN_L1
                + "Delete old pw: "
                + "deleteOldPwCounter: " + deleteOldPwCounter
                + " - deleteOldPwRealRunCounter: " + deleteOldPwRealRunCounter;
    }

    /**
     * Resets the stored master passwords to the given password followed by the old ones. With
     * check set, it first sorts all tenant repositories into the given lists and returns false,
     * changing nothing, if any repository matched no password or failed. The lists are only added
     * to, so entries already in them also count. With block set, the block is taken before the
     * check; otherwise it is taken only for the restore.
     */
    public static boolean resetMasterPasswordSync(String password, List<String> oldPasswords, Boolean check, Boolean block, List<EcmPair<String, String>> repoIdTenantForPassword, List<EcmPair<String, String>> repoIdTenantForOldPassword,
            List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed, EcmCommandInterpreter intr, EcmContext context) {
        if (password == null) {
            throw new CmisInvalidArgumentException("no password provided");
        }
        String changeToken = null;
        try {
            if (block) {
                changeToken = SystemDao.getInstance().block(context);
            }
            if (check) {
                // Passes block=false together with the token it may hold, because
                // checkMasterPasswordSync rejects taking a block while also given a token.
                checkMasterPasswordSync(password, oldPasswords, false, changeToken, repoIdTenantForPassword, repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed, null, null, intr, context);
                if (!repoIdTenantNoPassword.isEmpty() || !repoIdTenantFailed.isEmpty()) {
                    return false;
                }
            }
            // The new password goes first in the list, followed by the old ones in the given
            // order.
            List<String> passwords = new LinkedList<String>();
            passwords.add(password);
            if (oldPasswords != null) {
                passwords.addAll(oldPasswords);
            }
            if (changeToken == null) {
                changeToken = SystemDao.getInstance().block(context);
            }
            // The false flag tells the restore that no transcription is active.
            ContentStoreHelper.restorePasswords(passwords, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }

        }
        return true;
    }


    /**
     * Sorts every tenant repository that uses the content store into the password, old-password,
     * no-password and failed lists, filtered by account and unique-name pattern. Either it takes
     * its own block or it uses a token from the caller, never both. A given token is renewed but
     * not released here; the caller still owns it. With an interpreter, progress is printed every
     * 100 tenant repositories.
     */
    public static void checkMasterPasswordSync(String password, List<String> oldPasswords, boolean block, String externalChangeToken, List<EcmPair<String, String>> repoIdTenantForPassword, List<EcmPair<String, String>> repoIdTenantForOldPassword,
            List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed, String account, String regExUniqueName, EcmCommandInterpreter intr, EcmContext context) {
        if (block && externalChangeToken != null) {
            throw new CmisInvalidArgumentException("blocking and external change token not allowed");
        }
        String changeToken = externalChangeToken;
        try {
            if (block) {
                changeToken = SystemDao.getInstance().block(context);
            }
            Store contentStore = getContentStore();

            List<RepositoryConfigEntry> allRepConfigEntries = SystemDao.getInstance().getAllConfigEntries(true, context);
            int counterTenantRepos = 0;
            int counterRepos = 0;
            for (RepositoryConfigEntry repositoryConfigEntry : allRepConfigEntries) {
                if (isRepoValid(repositoryConfigEntry, account, regExUniqueName)) {
                    String repositoryId = repositoryConfigEntry.getRepositoryId();
                    List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
                    if (tenantInfos != null) {
                        for (TenantInfo tenantInfo : tenantInfos) {
                            if (changeToken != null) {
                                SystemDao.getInstance().reblock(changeToken, context);
                            }
                            checkMasterPasswordSync(password, oldPasswords, repoIdTenantForPassword, repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed, contentStore, repositoryId, tenantInfo, context);
                            counterTenantRepos++;
                            if (intr != null && (counterTenantRepos % 100 == 0)) {
                                intr.println("finished tenant repos: " + counterTenantRepos + " - finished repos: " + counterRepos + " - total num of repos: " + allRepConfigEntries.size());
                            }
                        }
                    }
                }
                // Counts every config entry, including those filtered out by isRepoValid.
                counterRepos++;
            }

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException("checkMasterPasswordSync failed ", null, context, e, logger);
        } finally {
            // Unblocks only a block taken here, never an external token.
            if (block && changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }

        }
    }


    /**
     * Classifies one tenant repository. With a password and old passwords, it tries each old
     * password: true sends the entry to the old-password list, false to the password list, a
     * GeneralSecurityException moves on, any other error marks it failed, and no fitting password
     * marks it as no-password. Without a password, the key's up-to-date state decides. With only a
     * password, a pending transcription is treated as an error.
     */
    private static void checkMasterPasswordSync(String password, List<String> oldPasswords, List<EcmPair<String, String>> repoIdTenantForPassword, List<EcmPair<String, String>> repoIdTenantForOldPassword, List<EcmPair<String, String>> repoIdTenantNoPassword,
            List<EcmPair<String, String>> repoIdTenantFailed, Store contentStore, String repositoryId, TenantInfo tenantInfo, EcmContext context) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        RepositoryInfoMongo repInfo = repDao.getRepositoryInfoNoBlocking();
        if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore()) {
            String key = repInfo.getKeyForContentStore();
            EcmPair<String, String> newEntry = new EcmPair<String, String>(repositoryId, tenantInfo.getTenantId());
            // Entered when the password is null or old passwords are given; the else below covers
            // a non-null password with no old passwords.
            if (password == null || (oldPasswords != null && !oldPasswords.isEmpty())) {
                if (password != null && oldPasswords != null && !oldPasswords.isEmpty()) {
                    boolean found = false;
                    for (String nextOldPw : oldPasswords) {
                        try {
                            boolean oldPasswordFits = contentStore.checkTranscryptionActive(tenantInfo.getContentDbName(), key, password, nextOldPw);
                            if (oldPasswordFits) {
                                repoIdTenantForOldPassword.add(newEntry);
                            } else {
                                repoIdTenantForPassword.add(newEntry);
                            }
                            found = true;
                            // The first old password that gives a result decides, so the order of
                            // the old passwords matters.
                            break;
                        } catch (GeneralSecurityException e) {
                            // try the next old password
                        } catch (Exception e) {
                            Tracer.logError(logger, "master password check failed", e, newEntry.getFirst(), tenantContext);
                            repoIdTenantFailed.add(newEntry);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        repoIdTenantNoPassword.add(newEntry);
                    }
                } else {
                    try {
                        // A null result means no stored password matches the key, true means the
                        // current one matches and false means an older one does.
                        Boolean isUpToDate = contentStore.isKeyUpToDateCheckAll(tenantInfo.getContentDbName(), key);
                        if (isUpToDate == null) {
                            repoIdTenantNoPassword.add(newEntry);
                        } else if (isUpToDate) {
                            repoIdTenantForPassword.add(newEntry);
                        } else {
                            repoIdTenantForOldPassword.add(newEntry);
                        }
                    } catch (Exception e) {
                        Tracer.logError(logger, "master password check failed", e, newEntry.getFirst(), tenantContext);
                        repoIdTenantFailed.add(newEntry);
                    }
                }
            } else {
                try {
                    boolean oldPasswordFits = contentStore.checkTranscryptionActive(tenantInfo.getContentDbName(), key, password, null);
                    if (oldPasswordFits) {
                        // Thrown inside the try, so the generic catch below logs it and puts the
                        // entry in the failed list.
                        throw new CmisRuntimeException("no old password provided");
                    }
                    repoIdTenantForPassword.add(newEntry);
                } catch (GeneralSecurityException e) {
                    // A security exception means the given password does not open this key.
                    repoIdTenantNoPassword.add(newEntry);
                } catch (Exception e) {
                    Tracer.logError(logger, "master password check failed", e, newEntry.getFirst(), tenantContext);
                    repoIdTenantFailed.add(newEntry);
                }
            }
        }
    }

    /**
     * Rewrites the content-store key of every tenant repository that was encrypted with an older
     * stored password, filtered by account and unique-name pattern, while holding the block.
     * Results go into the four given lists, with rewritten entries in the old-password list.
     * Throws CmisNotSupportedException in the isCloudFoundryRuntime environment. With an
     * interpreter, progress is printed every 100 tenant repositories.
     */
    public static void updateTenantRepoKeysSync(String account, String regExUniqueName, List<EcmPair<String, String>> repoIdTenantForPassword, List<EcmPair<String, String>> repoIdTenantForOldPassword,
            List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed, EcmCommandInterpreter intr, EcmContext context) {
        if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
            throw new CmisNotSupportedException("not implemented for cloud foundry env with object store");
        }
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(context);
            Store contentStore = getContentStore();

            List<RepositoryConfigEntry> allRepConfigEntries = SystemDao.getInstance().getAllConfigEntries(true, context);
            int counterTenantRepos = 0;
            int counterRepos = 0;
            for (RepositoryConfigEntry repositoryConfigEntry : allRepConfigEntries) {
                String repositoryId = repositoryConfigEntry.getRepositoryId();
                if (isRepoValid(repositoryConfigEntry, account, regExUniqueName)) {
                    List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
                    if (tenantInfos != null) {
                        for (TenantInfo tenantInfo : tenantInfos) {
                            if (changeToken != null) {
                                SystemDao.getInstance().reblock(changeToken, context);
                            }
                            updateTenantRepoKeysSync(contentStore, repositoryId, tenantInfo, repoIdTenantForPassword, repoIdTenantForOldPassword, repoIdTenantNoPassword, repoIdTenantFailed, context);
                            counterTenantRepos++;
                            if (intr != null && (counterTenantRepos % 100 == 0)) {
                                intr.println("finished tenant repos: " + counterTenantRepos + " - finished repos: " + counterRepos + " - total num of repos: " + allRepConfigEntries.size());
                            }
                        }
                    }
                }
                counterRepos++;
            }

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException(null, null, context, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, context);
            }

        }
    }

    /**
     * Forces the verification hash of one tenant repository's content-store key to be written
     * again. The block is taken with a tenant admin context, and the tenant's content database
     * name comes from its config entry; repositories not using the content store are left alone.
     */
    public static void resetHash(String repositoryId, String tenant) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        String changeToken = null;
        try {
            changeToken = SystemDao.getInstance().block(tenantContext);
            // The second element of the config entry pair is cast to TenantInfoMongo, so a config
            // entry of another type throws a ClassCastException, which is rethrown unchanged.
            TenantInfoMongo tenantInfo = (TenantInfoMongo) SystemDao.getInstance().getConfigEntry(repositoryId, tenant, tenantContext).getSecond();
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
            RepositoryInfoMongo repInfo = repDao.getRepositoryInfoNoBlocking();
            if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore()) {
                ContentStoreHelper.forceRewriteVerificationHash(tenantInfo.getContentDbName(), repInfo.getKeyForContentStore());
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Tracer.createCmisRuntimeException(null, null, tenantContext, e, logger);
        } finally {
            if (changeToken != null) {
                SystemDao.getInstance().unblock(changeToken, tenantContext);
            }
        }

    }


    /**
     * Handles one tenant repository: an unknown key goes to the no-password list and an up-to-date
     * key to the password list. A key from an older password is rewritten with updateKey, stored,
     * and recorded in the old-password list.
     */
    private static void updateTenantRepoKeysSync(Store contentStore, String repositoryId, TenantInfo tenantInfo, List<EcmPair<String, String>> repoIdTenantForPassword, List<EcmPair<String, String>> repoIdTenantForOldPassword,
            List<EcmPair<String, String>> repoIdTenantNoPassword, List<EcmPair<String, String>> repoIdTenantFailed, EcmContext context) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        RepositoryInfoMongo repInfo = repDao.getRepositoryInfoNoBlocking();
        if (repInfo.getUseContentStore() != null && repInfo.getUseContentStore()) {
            EcmPair<String, String> entry = new EcmPair<String, String>(repositoryId, tenantInfo.getTenantId());
            try {
                String key = repInfo.getKeyForContentStore();
                Boolean isUpToDate = contentStore.isKeyUpToDateCheckAll(tenantInfo.getContentDbName(), key);
                if (isUpToDate == null) {
                    repoIdTenantNoPassword.add(entry);
                } else if (isUpToDate) {
                    repoIdTenantForPassword.add(entry);
                } else {
                    try {
                        String updateKey = ContentStoreHelper.updateKey(tenantInfo.getContentDbName(), repInfo.getKeyForContentStore());
                        repInfo.setKeyForContentStore(updateKey);
                        repDao.updateRepInfo(repInfo);
                        repoIdTenantForOldPassword.add(entry);
                    } catch (GeneralSecurityException e) {
                        // This CmisRuntimeException is caught by the outer catch below, so the
                        // entry ends up logged and in the failed list, and the loop goes on.
                        throw new CmisRuntimeException("invalid state for master password", e);
                    } catch (Exception e) {
                        Tracer.logError(logger, "master password check failed", e, entry.getFirst(), tenantContext);
                        repoIdTenantFailed.add(entry);
                    }
                }

            } catch (Exception e) {
                Tracer.logError(logger, "master password check failed", e, entry.getFirst(), tenantContext);
                repoIdTenantFailed.add(entry);
            }

        }
    }

    /**
     * Filters repositories: with neither argument set all pass; with an account only, the account
     * must be equal; with a pattern only, the unique name must fully match it; with both, both
     * must hold. A null unique name fails any pattern. Example: pattern "abc.*" matches "abcdef"
     * but not "xabcdef", since String.matches checks the whole name.
     */
    private static boolean isRepoValid(RepositoryConfigEntry repositoryConfigEntry, String account, String regExUniqueName) {
        if ((account == null && regExUniqueName == null)
                || (account != null && regExUniqueName != null && repositoryConfigEntry.getRepositoryUniqueName() != null &&
                        repositoryConfigEntry.getRepositoryUniqueName().matches(regExUniqueName) && account.equals(repositoryConfigEntry.getAccount()))
                || (account != null && regExUniqueName == null && account.equals(repositoryConfigEntry.getAccount()))
                || (account == null && regExUniqueName != null && repositoryConfigEntry.getRepositoryUniqueName() != null && repositoryConfigEntry.getRepositoryUniqueName().matches(regExUniqueName))
                ) {
            return true;
        }
        return false;
    }

}
