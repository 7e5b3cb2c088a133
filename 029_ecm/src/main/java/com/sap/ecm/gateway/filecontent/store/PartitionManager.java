/*
 * Selects, validates and manages storage partitions, each a directory named part plus four digits
 * under a root folder. Writers call pickNextPartition or tryDifferentPartition. These shuffle the
 * partitions not currently held in the skipped-partition queue and take the first one that passes
 * the validator's mounting, cluster, partition and backup checks and is writable; in multi-DC mode
 * it must also have enough free space. Each rejected partition except a capacity failure is
 * reported to that queue with its problem, and the picking methods are synchronized around it.
 * Administrative methods activate partitions with a mode, describe their state, and switch between
 * read-write and no-write from measured size thresholds.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.ServerQueue;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizeCaches;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizes;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PartitionManager {

    /**
     * Different modes of checking free space on partition.
     */
    private static enum CheckSizeMode {
        /**
         * choosePartition tries these in this order: BOTH accepts a partition whose combined size
         * entry shows more than 0 GB available, ONE one whose source or target entry shows more
         * than PARTITION_FREE_SPACE_LIMIT_GB, and NONE skips the capacity check.
         */
        BOTH, ONE, NONE;
    }

    /**
     * Different modes for partition
     */
    public static enum Mode {
        /**
         * getPartitionMode and getPartitionInfo map the validator's answers onto these: READWRITE
         * when writable, NOWRITE when not writable but deletion is allowed, READONLY when neither
         * holds.
         */
        READWRITE,
        READONLY,
        NOWRITE;
    }

    /**
     * Each line returned by activatePartition, and each message of an IOException it throws,
     * starts with one of these, for example "Error: " followed by the validator's message.
     */
    private static final String PREFIX_SEPARATOR = ": ";
    private static final String ERROR_PREFIX = "Error" + PREFIX_SEPARATOR;
    private static final String WARNING_PREFIX = "Warning" + PREFIX_SEPARATOR;
    private static final String INFO_PREFIX = "Info" + PREFIX_SEPARATOR;
    private final static Logger LOGGER = Logger.getLogger(PartitionManager.class);

    /**
     * Mount folders are this prefix plus four digits, e.g. part0007; getPartitions strips it, so a
     * partition is known by its digits alone.
     */
    public final static String PARTITION_PREFIX = "part";

    /** Default Resurrection time: 1 hour */
    private static long RESURRECTION_IN_MILLIS = 1000L * 60L * 60L;  // resurrection after 1 hour

    /** Value of system partition - reserved partition */
    private static final String SYSTEM_PARTITION = "0000";

    /** Free space a partition must exceed on one side when choosing with size check */
    private static final long PARTITION_FREE_SPACE_LIMIT_GB = 50;

    /**
     * Its children are listed again on every getPartitions call, so folders added later are seen
     * without rebuilding the manager.
     */
    private File partitionRoot;

    /**
     * Absolute root plus separator plus prefix, e.g. root /data gives /data/part; getRoot appends
     * the digits and getPartition strips this prefix from paths.
     */
    private String absolutePartitionPrefix;

    /**
     * Holds partitions reported as invalid, inactive, non-writable or erroneous, using the timer
     * passed to the constructor. The set returned by serversRefreshed is excluded from choosing.
     */
    private ServerQueue skippedPartitions;


    private PartitionValidator validator;
    /**
     * If this is null, hasEnoughCapacity accepts every partition.
     */
    private MultiDcPartitionSizeCaches partitionSizeCaches;

    /**
     * The delegating constructors supply a timer from RESURRECTION_IN_MILLIS, a validator over a
     * new PropertyFileManager for the cluster id, and new empty size caches wherever these are not
     * passed.
     */
    public PartitionManager(String partitionRoot, String clusterId) {
        this(
                new File(partitionRoot), new ServerQueue.Timer(RESURRECTION_IN_MILLIS),
                new PartitionValidator(new PropertyFileManager(), clusterId),
                new MultiDcPartitionSizeCaches());
    }

    public PartitionManager(String partitionRoot, String clusterId, MultiDcPartitionSizeCaches partitionSizeCaches) {
        this(
                new File(partitionRoot), new ServerQueue.Timer(RESURRECTION_IN_MILLIS),
                new PartitionValidator(new PropertyFileManager(), clusterId),
                partitionSizeCaches);
    }

    public PartitionManager(File partitionRoot, PartitionValidator validator) {
        this(partitionRoot, new ServerQueue.Timer(RESURRECTION_IN_MILLIS), validator, new MultiDcPartitionSizeCaches());
    }

    public PartitionManager(File partitionRoot, PartitionValidator validator, MultiDcPartitionSizeCaches partitionSizeCaches) {
        this(partitionRoot, new ServerQueue.Timer(RESURRECTION_IN_MILLIS), validator, partitionSizeCaches);
    }

    public PartitionManager(File partitionRoot, ServerQueue.Timer timer, PartitionValidator validator) {
        this(partitionRoot, timer, validator, new MultiDcPartitionSizeCaches());
    }

    /**
     * All other constructors end here. The prefix is computed once from the root's absolute path,
     * and getRoot, getPartition and every validator check build on it.
     */
    public PartitionManager(File partitionRoot, ServerQueue.Timer timer, PartitionValidator validator, MultiDcPartitionSizeCaches partitionSizeCaches) {
        this.partitionRoot = partitionRoot;
        this.absolutePartitionPrefix = partitionRoot.getAbsolutePath() + File.separator + PARTITION_PREFIX;
        skippedPartitions = new ServerQueue("partition", timer);
        this.validator = validator;
        this.partitionSizeCaches = partitionSizeCaches;
    }

    /**
     * Returns "0000" only when it passes the full write check, including the backup check;
     * otherwise it returns null, which callers must handle.
     */
    public String getSystemPartition(){
        String result = SYSTEM_PARTITION;
        if (!isValid(result)){
            result = null;
        }
        return result;
    }

    public synchronized String pickNextPartition() {
        return pickNextPartition(false);
    }

    /**
     * Records whether the queue held entries before choosing. Only then is one retry made, after
     * releasing the least recently reported partition, so a long-skipped partition gets one more
     * chance. If both attempts fail, an error is logged and null is returned.
     */
    public synchronized String pickNextPartition(boolean multiDcMode) {
        boolean thereWereSkippedPartitions = !skippedPartitions.isEmpty();
        String result = choosePartition(multiDcMode);
        if (result==null && thereWereSkippedPartitions){
            skippedPartitions.removeLeastRecentlyReportedServer();
            result = choosePartition(multiDcMode);
        }
        if (result==null){
            noPartitionsAvailable();
        }
        return result;
    }

    /**
     * In multi-DC mode the strictest capacity rule is tried first and then relaxed, with a warning
     * each time. A partition without size data can therefore still be chosen in the NONE pass.
     */
    private String choosePartition(boolean multiDcMode) {
        String result;

        if (multiDcMode) {
            result = choosePartition(CheckSizeMode.BOTH);
            if (result == null) {
                Tracer.logWarning(LOGGER, "No partition available with capacity beyond threshold on both sides" , null, null, false, null);
                result = choosePartition(CheckSizeMode.ONE);
                if (result == null) {
                    Tracer.logWarning(LOGGER, "No partition available with capacity beyond threshold on one side" , null, null, false, null);
                    result = choosePartition(CheckSizeMode.NONE);
                }
            }
        } else {
            result = choosePartition(CheckSizeMode.NONE);
        }

        return result;
    }

    private String choosePartition(CheckSizeMode checkFreeSpaceMode) {
        // Shuffling spreads writes randomly over the partitions. Candidates are taken from the
        // front until one survives every check; if the list runs out, null is returned.
        LinkedList<String> choosablePartitions = new LinkedList<String>(getChoosablePartitions()); // temporary subset since items might be removed when iterating
        String result = null;

        Collections.shuffle(choosablePartitions);
        while (result==null && choosablePartitions.size()>0) {
            result = choosablePartitions.remove();
            if (isValid(result)){
                // A valid but non-writable partition is reported to the queue, so later picks
                // leave it out while the queue holds it.
                if (!isWritable(result)){
                    nonWritablePartitionSkipped(result);
                    result = null;
                }

                // A partition failing the capacity rule is only dropped for this pass and not
                // reported, so a looser pass in the same pick can still choose it.
                if (checkFreeSpaceMode != CheckSizeMode.NONE && (!hasEnoughCapacity(result, checkFreeSpaceMode))) {
                    result = null;
                }

            } else if (isAttached(result) && !isActive(result)){
                inactivePartitionSkipped(result);
                result = null;
            } else {
                invalidPartitionSkipped(result);
                result = null;
            }
        }
        return result;
    }

    public void executeCompleteClusterCheck(String partitionPath, String clusterId) throws IOException {
        validator.checkClusterId(clusterId);
        validator.checkCorrectCluster(partitionPath);
    }

    public void checkClusterId(String clusterId) throws IOException {
        validator.checkClusterId(clusterId);
    }

    public void checkSpaceFileForCorrectClusterId(String partitionPath) throws IOException {
        validator.checkCorrectCluster(partitionPath);
    }

    private void invalidPartitionSkipped(String partition) {
        Exception problem = invalidDueTo(partition, true);
        skippedPartitions.report(partition, problem);
        Tracer.logError(LOGGER, "Invalid partition '" + partition + "' skipped", problem, null, null);
    }

    private void nonWritablePartitionSkipped(String partition) {
        Exception problem = invalidDueToNonWriteable(partition);
        skippedPartitions.report(partition, problem);
        Tracer.logDebug(LOGGER, "Invalid partition '" + partition + "' partition marked as non-writable"  , null, null);
    }

    /**
     * Returns the first IOException from the mount checks, plus the backup check when forWriting
     * is true, or null when all pass. Example: for a folder that is not attached, this is the
     * exception from checkIsAttached, and the cluster checks never run.
     */
    private Exception invalidDueTo(String partition, boolean forWriting){
        try {
            checkMounting(partition);
            if (forWriting) { validator.checkBackupEnabled(getRoot(partition)); }
            return null;
        } catch (IOException problem) {
            return problem;
        }
    }

    private Exception invalidDueToNonWriteable(String partition){
        return new Exception("Partition is marked as read-only or not writeable.");
    }


    /**
     * Attachment is checked first, then the cluster, then that the folder belongs to this
     * partition number; the first failing check's IOException propagates to the caller.
     */
    private void checkMounting(String partition) throws IOException {
        String partitionPath = getRoot(partition);
        validator.checkIsAttached(partitionPath);
        validator.checkCorrectCluster(partitionPath);
        validator.checkCorrectPartition(partitionPath, partition);
    }

    private void inactivePartitionSkipped(String partition){
        skippedPartitions.report(partition, new IOException("Inactive"));
        AbstractTracer.logInfo(LOGGER, "Inactive partition '" + partition + "' skipped", null, null, true, null);
    }

    private void noPartitionsAvailable(){
        Tracer.logError(LOGGER, "No valid and writable partitions available - " + skippedPartitions.summary(), null, null, null);
    }

    public synchronized String tryDifferentPartition(String erroneousPartition, Exception problem){
        return tryDifferentPartition(erroneousPartition, problem, false);
    }

    /**
     * The failing partition is reported first, so the following choice excludes it. Unlike
     * pickNextPartition, no retry is made by releasing a queued partition.
     */
    public synchronized String tryDifferentPartition(String erroneousPartition, Exception problem, boolean multiDcMode){
        erroneousPartitionSkipped(erroneousPartition, problem);
        String result = choosePartition(multiDcMode);
        if (result == null) { noPartitionsAvailable(); }
        return result;
    }


    /**
     * Errors that FileUtils judges to be a full disk are logged only at info level, and all others
     * as errors; both kinds are queued.
     */
    private void erroneousPartitionSkipped(String partition, Exception problem){
        skippedPartitions.report(partition, problem);
        if (FileUtils.probablyNoSpaceLeftOnPartitionWithCause(problem)) {
            AbstractTracer.logInfo(LOGGER, "Full partition '" + partition + "' skipped", problem, null, true, null);
        } else {
            Tracer.logError(LOGGER, "Erroneous partition '" + partition + "' skipped", problem, null, null);
        }
    }

    /**
     * Builds a new set on each call from the folders present now; folder part0012 yields 0012.
     */
    public Set<String> getPartitions() {
        Set<File> mounts = getMountPointCandidates();
        Set<String> result = new HashSet<String>();
        for (File mount : mounts) {
            result.add(mount.getName().substring(PARTITION_PREFIX.length()));
        }
        return result;
    }

    private Set<File> getMountPointCandidates() {
        // listFiles returns null when the root is not a directory or cannot be read; an empty set
        // results, so nothing is choosable.
        File[] children = partitionRoot.listFiles();
        Set<File> result =  new HashSet<File>();
        if (children != null) {
            for (File child : children) {
                if (isMountPointCandidate(child)) {
                    result.add(child);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * The name must be exactly part plus four digits, such as part0003; part12 and part00031 are
     * rejected, and so are regular files.
     */
    private static boolean isMountPointCandidate(File file) {
        if (file.getName().matches(REGEX_PARTITION_NAME_PATTERN) && file.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized Set<String> getChoosablePartitions(){
        Set<String> result = getPartitions();
        result.removeAll(skippedPartitions.serversRefreshed());
        return result;
    }

    /**
     * Turns the validator's exception into false. isActive, isWritable and canDelete follow the
     * same pattern, so any IOException reads as a negative answer.
     */
    private boolean isAttached(String partition) {
        String partitionPath = getRoot(partition);
        try {
            validator.checkIsAttached(partitionPath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isActive(String partition) {
        String partitionPath = getRoot(partition);
        try {
            validator.checkIsActive(partitionPath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isWritable(String partition) {
        String partitionPath = getRoot(partition);
        try {
            return validator.isWritable(partitionPath);
        } catch (IOException e) {
            return false;
        }
    }

    public String getClusterId() {
        return validator.getClusterId();
    }

    public boolean canDelete(String partition) {
        String partitionPath = getRoot(partition);
        try {
            return validator.canDelete(partitionPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when the mount, cluster, partition number and backup checks all pass;
     * isValidForReading omits the backup check.
     */
    public boolean isValid(String partition){
        if (invalidDueTo(partition, true) == null){ return true; } else { return false; }
    }

    public boolean isValidForReading(String partition) {
        if (invalidDueTo(partition, false) == null) { return true; } else { return false; }
    }

    /**
     * Does not check that the partition exists; "0012" with root /data gives /data/part0012.
     */
    public String getRoot(String partition) {
        return absolutePartitionPrefix + partition;
    }

    /**
     * Pattern for four digits
     */
    static final String REGEX_FOUR_DECIMAL_DIGITS = "\\p{Digit}{4}";

    /**
     * Matches either nothing or a separator followed by any remainder.
     */
    private static final String REGEX_OPTIONAL_PATH_SEGMENTS =
            "(" + Pattern.quote(File.separator) + ".*)?";

    private static final String REGEX_PARTITION_NAME_PATTERN =
            PARTITION_PREFIX + REGEX_FOUR_DECIMAL_DIGITS;

    /**
     * Example with root /data: /data/part0012/x/y returns 0012, while /data/part00123 and
     * /data/part12 throw, because the four digits must be followed by the end of the path or a
     * separator. The prefix is quoted, so regex characters in the root path are matched literally.
     */
    public String getPartition(String path) throws IllegalArgumentException {
        String regexPartitionPath =
                Pattern.quote(absolutePartitionPrefix)
                        + REGEX_FOUR_DECIMAL_DIGITS
                        + REGEX_OPTIONAL_PATH_SEGMENTS;
        if (!path.matches(regexPartitionPath)) {
            throw new IllegalArgumentException("Path is not mapping to a partition");
        }
        return path.substring(absolutePartitionPrefix.length(), absolutePartitionPrefix.length()+4);
    }

    /**
     * Forced, so a failing backup check only adds a warning; the returned messages are discarded.
     */
    public void activateSystemPartition() throws IOException {
        activatePartition(SYSTEM_PARTITION, true, Mode.READWRITE);
    }

    /**
     * An already active partition must pass the full mount check, while an inactive one needs only
     * a well-formed folder name and attachment. A failed backup check aborts unless forced, in
     * which case it becomes a warning. The validator then marks the partition with the mode.
     * Result: an optional warning followed by two info lines.
     */
    public List<String> activatePartition(String partition, boolean forced, Mode mode) throws IOException {
        List<String> messages = new LinkedList<String>();

        try {
            if (isActive(partition)) {
                checkMounting(partition);
            } else {
                checkMountPointCandidate(partition);
                validator.checkIsAttached(getRoot(partition));
            }
        } catch (IOException e) {
            throw new IOException(ERROR_PREFIX + e.getMessage(),e);
        }

        try {
            validator.checkAlwaysBackupEnabled(getRoot(partition));
        } catch(IOException e) {
            if (!forced) {
                throw new IOException(ERROR_PREFIX + e.getMessage(), e);
            } else {
                messages.add(WARNING_PREFIX + e.getMessage());
            }
        }

        try {
            validator.markPartition(getRoot(partition), partition, forced, mode);
        } catch(IOException e) {
            throw new IOException(ERROR_PREFIX + e.getMessage(),e);
        }

        messages.add(INFO_PREFIX + "Partition '" + partition + "' activated");
        messages.add(INFO_PREFIX + "Partition mode is '" + mode.toString() + "'");

        return messages;
    }

    private void checkMountPointCandidate(String partition) throws IOException {
        File partitionFile = new File(getRoot(partition));
        if (!isMountPointCandidate(partitionFile)) {
            throw new IOException("Name '" + partition + "' of file '" +
                    partitionFile + "' is a malformed partition mount point" +
                    " - must be four digits and denoting a folder");
        }
    }

    public List<String> getSkippedPartitions(){
        return new LinkedList<String>(skippedPartitions.serversRefreshed());
    }

    public String getSkippedPartitionSummary(){
        return skippedPartitions.summary();
    }


    /**
     * Choosable (not skipped) partitions that are currently valid.
     */
    public Set<String> getValidPartitions(){
        // Works on the fresh set from getChoosablePartitions and removes entries through the
        // iterator, avoiding a ConcurrentModificationException.
        Set<String> result = getChoosablePartitions();
        for (Iterator<String> iterator = result.iterator();iterator.hasNext(); ){
            String partition = iterator.next();
            if (!isValid(partition)){
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * The mode is reported first, even for an unmounted folder. The following checks return at the
     * first failure, so skip, exclusion and threshold details appear only for active, correctly
     * mounted partitions. Example result: mode: 'no-write', excluded from size check.
     */
    public synchronized String getPartitionInfo(String partition, PartitionSizeConfiguration configuration) {
        StringBuilder info = new StringBuilder();

        String partitionPath = getRoot(partition);
        try {
            boolean isWritable = validator.isWritable(partitionPath);
            boolean canDelete = validator.canDelete(partitionPath);

            info.append("mode: ");
            if (isWritable) {
                info.append("'read-write'");
            } else if (canDelete) {
                info.append("'no-write'");
            } else {
                info.append("'read-only'");
            }
        } catch (IOException ex) {
            info.append("mode unknown ('"); info.append(ex.getMessage()); info.append("')");
        }

        try {
            validator.checkIsAttached(partitionPath);
        } catch (IOException ex) {
            info.append(", not mounted ('"); info.append(ex.getMessage()); info.append("')");
            return info.toString();
        }
        try {
            validator.checkIsActive(partitionPath);
        } catch (IOException ex) {
            info.append(", not activated ('"); info.append(ex.getMessage()); info.append("')");
            return info.toString();
        }
        try {
            checkMounting(partition);
        } catch (IOException ex) {
            info.append(", not correctly mounted ('"); info.append(ex.getMessage()); info.append("')");
            return info.toString();
        }
        if (getSkippedPartitions().contains(partition)) {
            info.append(", temporarily skipped ('"); info.append(skippedPartitions.problem(partition)); info.append("')");
        }
        if (configuration.isExcludedFromSizeCheck(partition)) {
            info.append(", excluded from size check");
        }
        // A custom upper threshold is shown with its derived lower threshold; 3000 gives 2700.
        Long upperThreshold = configuration.getUpperCustomThreshold(partition);
        if (upperThreshold!=null) {
            long lowerThreshold = PartitionSize.computeLowerThreshold(upperThreshold);
            info.append(", upper threshold: "); info.append(upperThreshold); info.append(", lower threshold: "); info.append(lowerThreshold);
        }
        return info.toString();
    }


    /**
     * A read-write partition whose used size exceeds the upper threshold becomes no-write. A
     * no-write partition returns to read-write only when it drops below the lower threshold.
     * Read-only partitions, and sizes between the two thresholds, are left unchanged. Each outcome
     * adds one message. Example: a total of 3000 GB gives thresholds of 2970 and 2673, so 2980 GB
     * used switches to no-write, and the partition switches back only below 2673.
     */
    public void checkPartitionSizeAndAdjustPartitionMode(String partition, PartitionSize partitionSize,
            PartitionSizeConfiguration config, List<String> messages)
    {
        // skip partitions which are inactive or can not be switched to read-write mode currently

        if (!preconditionsForPartitionSizeCheckFulfilled(partition, partitionSize, config, messages))
            return;

        // get mode

        Mode mode = null;
        try {
            mode = getPartitionMode(partition);
        } catch (IOException e) {
            String message = String.format("Error while reading the mode of partition %s. ", partition) + e.getMessage();
            messages.add(message);
            Tracer.logError(LOGGER, message, e, null, null);
            return;
        }

        // switch mode if necessary and possible

        try {
            if (mode == Mode.READWRITE && partitionSize.isAboveUpperThreshold()) {
                // Not forced, so a failing backup check throws, and the catch below records an
                // error instead of switching.
                activatePartition(partition, false, Mode.NOWRITE);
                String message = String.format("Partition %s: switching to no-write mode, because the used size of %s GB is above the upper threshold of %s GB.",
                        partition, partitionSize.getUsedSizeGB(), partitionSize.getUpperThresholdGB());
                Tracer.logWarning(LOGGER, message, null);
                messages.add(message);
            }
            else if (mode == Mode.NOWRITE && partitionSize.isBelowLowerThreshold()){
                activatePartition(partition, false, Mode.READWRITE);
                String message = String.format("Partition %s: switching to read-write mode, because the used size of %s GB is below the lower threshold of %s GB.",
                        partition, partitionSize.getUsedSizeGB(), partitionSize.getLowerThresholdGB());
                Tracer.logWarning(LOGGER, message, null);
                messages.add(message);
            }
            else {
                String modeDisplayName;
                if (mode == Mode.READWRITE) modeDisplayName = "read-write";
                else if (mode == Mode.NOWRITE) modeDisplayName = "no-write";
                else modeDisplayName = "read-only";
                messages.add(String.format("Partition %s: no change (%s)", partition, modeDisplayName));
            }
        }
        catch(Exception e) {
            String message = String.format("Error when changing mode of partition %s. ", partition) + e.getMessage();
            messages.add(message);
            Tracer.logError(LOGGER, message, e, null , null);
        }
    }

    /**
     * Each rejection adds one message with its reason. The size check runs only when size data
     * exists, the partition is not excluded, and it is active and correctly mounted.
     */
    protected boolean preconditionsForPartitionSizeCheckFulfilled(String partition, PartitionSize partitionSize,
            PartitionSizeConfiguration config, List<String> messages)
    {
        if (partitionSize == null) {
            messages.add("Partition " + partition + ": size check is skipped, because the disk-free command does not provide size information about this partition. ");
            return false;
        }

        if (config.isExcludedFromSizeCheck(partition)) {
            messages.add("Partition " + partition + ": excluded from size check by configuration. ");
            return false;
        }

        try {
            validator.checkIsActive(getRoot(partition));
            checkMounting(partition);
        } catch (IOException e) {
            messages.add("Partition " + partition + ": size check is skipped. " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Writability is checked first, so a writable partition is READWRITE whatever canDelete
     * returns; IOExceptions propagate to the caller.
     */
    protected Mode getPartitionMode(String partition) throws IOException {

        if (validator.isWritable(getRoot(partition))) {
            return Mode.READWRITE;
        }

        if (validator.canDelete(getRoot(partition))) {
            return Mode.NOWRITE;
        }

        return Mode.READONLY;
    }

    /**
     * With null caches every partition passes. BOTH needs an entry in the combined sizes with more
     * than 0 GB available. Otherwise a partition passes when its source or target entry shows more
     * than 50 GB, and missing maps or entries count as failing. Example: source 40 with target 60
     * passes; source 50 with no target entry fails, because the limit is strict.
     */
    private boolean hasEnoughCapacity(String partitionName, CheckSizeMode checkFreeSpaceMode) {
        if (this.partitionSizeCaches == null) {
            return true;
        }

        MultiDcPartitionSizes sourceSizes = this.partitionSizeCaches.getSourcePartitionSizes();
        MultiDcPartitionSizes targetSizes = this.partitionSizeCaches.getTargetPartitionSizes();

        if (checkFreeSpaceMode == CheckSizeMode.BOTH) {
            Map<String, PartitionSize> combinedMap = this.partitionSizeCaches.getCombinedPartitionSizes().getPartitionSizeMap();
            PartitionSize combinedSize = combinedMap.get(partitionName);

            if (combinedSize == null) {
                return false;
            }

            if (combinedSize.getAvailableSizeGB() > 0) {
                return true;
            }

            return false;
        }

        if (sourceSizes == null && targetSizes == null) {
            return false;
        }

        Map<String, PartitionSize> sourceMap = (sourceSizes == null) ? null : sourceSizes.getPartitionSizeMap();
        Map<String, PartitionSize> targetMap = (targetSizes == null) ? null : targetSizes.getPartitionSizeMap();

        if (sourceMap == null && targetMap == null) {
            return false;
        }

        PartitionSize size1 = (sourceMap == null) ? null : sourceMap.get(partitionName);
        PartitionSize size2 = (targetMap == null) ? null : targetMap.get(partitionName);

        if (size1 == null && size2 == null) {
            return false;
        }

        if (size1 != null && size1.getAvailableSizeGB() > PARTITION_FREE_SPACE_LIMIT_GB
                || size2 != null && size2.getAvailableSizeGB() > PARTITION_FREE_SPACE_LIMIT_GB) {
            return true;
        }

        return false;
    }

}
