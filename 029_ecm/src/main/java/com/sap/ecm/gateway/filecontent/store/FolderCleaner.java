/*
 * Removes empty folders from a content store whose folder names encode time. Level 0 holds year
 * folders. Level 1 holds a slot number divided by 256 and level 2 the remainder, both in hex, with
 * two more folder levels below. removeEmptyFolders walks the tree depth-first and skips subtrees
 * outside the start–end interval. It deletes an empty folder only when its slot lies wholly before
 * the slot containing the end time. deleteFolderHierarchyUpwardsIfInSafePeriod applies the same
 * test from one level-3 folder up to its year folder. Both paths add to one deletion counter kept
 * on the instance.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FolderCleaner {
    
    private static Logger LOG = Logger.getLogger(FolderCleaner.class);
    /**
     * Year folders hold the year from Distributor.getYearInUtc minus this base, e.g. 2024 is
     * folder 124.
     */
    private static final int BASE_YEAR = 1900;
    /**
     * Radix for the slot folder names at levels 1 and 2.
     */
    private static final int HEX = 16;

    /**
     * Millisecond bounds: subtrees wholly before the start slot or after the end slot are skipped,
     * and only folders before the end slot are deleted.
     */
    private final long deleteIntervalStart;
    private final long deleteIntervalEnd;
    /**
     * Reset only by removeEmptyFolders(File); deletions through
     * deleteFolderHierarchyUpwardsIfInSafePeriod keep adding to the total.
     */
    private long deletedFoldersCounter;
    
    public FolderCleaner(long stopInMillis) {
        this.deleteIntervalStart = 0;
        this.deleteIntervalEnd = stopInMillis;
    }
    
    public FolderCleaner(long startInMillis, long stopInMillis) {
        this.deleteIntervalStart = startInMillis;
        this.deleteIntervalEnd = stopInMillis;
    }

    public long getDeletedFoldersCounter() {
        return deletedFoldersCounter;
    }

    /**
     * Remove all empty sub folders.
     * 
     * @param rootDir
     * @throws IOException
     */
    public void removeEmptyFolders(File rootDir) throws IOException {
        this.deletedFoldersCounter = 0;
        // The root counts as level -1: it is scanned but never deleted, and stray files directly
        // inside it are tolerated.
        final int level = -1;
        boolean isEmpty = removeEmptyFolders(rootDir, level);
        LOG.debug("Done removing empty folders, hierarchy is empty: " + isEmpty);
    }

    private boolean removeEmptyFolders(File folder, int level) throws IOException
    {
        File[] children = folder.listFiles();
        boolean hierarchyFromHereIsEmpty = true;
    
        // Level 4 is the deepest folder level; its children are not examined, so any entry inside
        // keeps the folder.
        if (level == 4)
        {
            // this is the last level and we have no subdirs 
            if (children == null)
            {
                // this can never happen
                throw new IOException("Internal error, listFiles() returns null for path " + folder.getAbsolutePath());
            } 
            
            // isSafePeriod always returns true at this level, so the folder goes as soon as it is
            // empty.
            boolean wasDeleted = deleteFolderIfEmptyAndInSafePeriod(folder, children, level);
            return wasDeleted;
        }
        else
        {
            // A skipped subtree counts as non-empty, so none of its ancestors are deleted in this
            // run.
            if (isNotInTimeScope(folder, level)) {
                hierarchyFromHereIsEmpty = false;
                LOG.debug("Not scanning/deleting folder because it is in future: " + folder.getAbsolutePath());
            } else {
                for (File child : children) {
                    if (!child.isDirectory()) {
                        // Below the root only folders are expected; a file at levels 0 to 3 aborts
                        // the whole run with an IOException.
                        if (level >= 0) {
                            throw new IOException(
                                    "Internal error, unknown file in content store found where only a folder is expected: " + child.getAbsolutePath());
                        } else {
                            // an unexpected file is tolerated in the root folder
                        }
                    } else {
                        // Every child is recursed even after a non-empty one is found, so empty
                        // siblings are still removed.
                        boolean isEmpty = removeEmptyFolders(child, level + 1);
                        if (!isEmpty) {
                            hierarchyFromHereIsEmpty = false;
                        }
                    }
                }
                // The folder is listed again because the recursion may have just removed its
                // children; the root is never passed to deletion.
                if (hierarchyFromHereIsEmpty && level >= 0) {
                    children = folder.listFiles();
                    hierarchyFromHereIsEmpty = deleteFolderIfEmptyAndInSafePeriod(folder, children, level);
                }
            }
            return hierarchyFromHereIsEmpty;
        }
    }
    
    public boolean deleteFolderIfEmptyAndInSafePeriod(File folder, File[] children, int level) throws IOException {
        // Returns true only when the folder is empty and past its slot. Callers read true as
        // "gone", and false stops upward deletion.
        if (children.length == 0) {
            boolean isSafePeriod = isSafePeriod(folder, level);
            if (!isSafePeriod) {
                LOG.debug("Not deleting folder because it is still active: " + folder.getAbsolutePath());
            } if (isSafePeriod && folder.isDirectory()) {
                boolean success = folder.delete();
                LOG.debug("Deleting folder " + folder + ", result: " + success);
                if (!success) {
                    throw new IOException("Internal error, failed to delete empty folder: " + folder.getAbsolutePath());
                }
                deletedFoldersCounter++;
            }
            return isSafePeriod;
        } else {
            LOG.debug("Not deleting folder because it is not empty: " + folder.getAbsolutePath());
            return false;
        }
    }

    /**
     * Delete the folder and all its parent folders if they are empty and from an old timestamp.
     * @param folder
     * @throws IOException 
     */
    public void deleteFolderHierarchyUpwardsIfInSafePeriod(File folder) throws IOException {
        // The folder passed in is taken to be at level 3; each round moves to the parent one level
        // up, ending after the year folder at level 0.
        int level = 3;
        boolean deleted = true;
        if (!folder.isDirectory()) {
            return;
        }

        // Stops once a folder is kept, since a kept folder leaves its parent non-empty.
        while (level >= 0 && deleted) {
            File[] children = folder.listFiles();
            deleted = deleteFolderIfEmptyAndInSafePeriod(folder, children, level);
            folder = folder.getParentFile();
            level--;
        }
    }
    
    /**
     * Safe means the folder's whole slot lies strictly before the slot that contains
     * deleteIntervalEnd. Levels 3 and deeper carry no time and are always safe.
     */
    public boolean isSafePeriod(File folder, int level) {
        if (level == 0) {
            // Example: with an end time in year 124, folder 123 is safe but 124 is not, even if
            // empty.
            return isOlderYear(folder, deleteIntervalEnd);
        } else if (level == 1) {
            return isOlderYearOrOlderThanLast64HoursInCurrentYear(folder);
        } else if (level == 2) {
            return isOlderYearOrOlderThanLast15MinsInCurrentYear(folder);
        } else {
            return true;
        }
    }

    /**
     * True when a folder lies wholly after the end slot or wholly before the start slot. A folder
     * in the same slot as either bound stays in scope, and levels 3 and deeper always do.
     */
    public boolean isNotInTimeScope(File folder, int level) {
        if (level == 0) {
            if (isNewerYear(folder, deleteIntervalEnd) || isOlderYear(folder, deleteIntervalStart)) {
                return true;
            }
            else {
                return false;
            }
        } else if (level == 1) {
            if (isNewerYearOrNewer64HoursInCurrentYear(folder) || isOlderYearOrOlder64HoursInCurrentYearThanStartTime(folder)) {
                return true;
            }
            else {
                return false;
            }
        } else if (level == 2) {
            if (isNewerYearOrNewerThanLast15MinsInCurrentYear(folder) || isOlderYeardOrOlderThanLast15MinsInCurrentYearThanStartTime(folder)) {
                return true;
            }
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares against the 64 hour slot that contains the end of the delete interval.
     * @param folder
     */
    private boolean isOlderYearOrOlderThanLast64HoursInCurrentYear(File folder) {
        // The year comes from the parent folder, so a level-1 folder must sit directly under its
        // year folder.
        File yearFolder = folder.getParentFile();
        if (isOlderYear(yearFolder, deleteIntervalEnd) || (isSameYear(yearFolder, deleteIntervalEnd) && isOlder64Hours(folder, deleteIntervalEnd))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOlderYearOrOlderThanLast15MinsInCurrentYear(File folder) {
        File folder64Hours = folder.getParentFile();
        File yearFolder = folder64Hours.getParentFile();

        // Example: if the end time's slot number is 6719, its level-1 value is 26 ("1a") and
        // level-2 value 63 ("3f"). In that year, 19/xx and 1a/3e are safe; 1a/3f and later are
        // not.
        if (isOlderYear(yearFolder, deleteIntervalEnd) 
                || (isSameYear(yearFolder, deleteIntervalEnd) && isOlder64Hours(folder64Hours, deleteIntervalEnd))
                || (isSameYear(yearFolder, deleteIntervalEnd) && isSame64Hours(folder64Hours, deleteIntervalEnd) && isOlderQuarterHour(folder, deleteIntervalEnd))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNewerYearOrNewer64HoursInCurrentYear(File folder) {
        File yearFolder = folder.getParentFile();
        // Mirror of the level-1 safe test, but strictly after the end slot; it marks subtrees not
        // yet scanned.
        if (isNewerYear(yearFolder, deleteIntervalEnd) || (isSameYear(yearFolder, deleteIntervalEnd) && isNewer64Hours(folder, deleteIntervalEnd))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOlderYeardOrOlderThanLast15MinsInCurrentYearThanStartTime(File folder) {
        File folder64Hours = folder.getParentFile();
        File yearFolder = folder64Hours.getParentFile();

        // Same three-step comparison as the level-2 safe test, but against the start time:
        // strictly older than the start's level-2 slot is out of scope.
        if (isOlderYear(yearFolder, deleteIntervalStart) 
                || (isSameYear(yearFolder, deleteIntervalStart) && isOlder64Hours(folder64Hours, deleteIntervalStart))
                || (isSameYear(yearFolder, deleteIntervalStart) && isSame64Hours(folder64Hours, deleteIntervalStart) && isOlderQuarterHour(folder, deleteIntervalStart))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOlderYearOrOlder64HoursInCurrentYearThanStartTime(File folder) {
        File yearFolder = folder.getParentFile();
        // A level-1 folder wholly before the start time's level-1 slot is out of scope; the
        // start's own slot stays in.
        if (isOlderYear(yearFolder, deleteIntervalStart) || (isSameYear(yearFolder, deleteIntervalStart) && isOlder64Hours(folder, deleteIntervalStart))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isNewerYearOrNewerThanLast15MinsInCurrentYear(File folder) {
        File folder64Hours = folder.getParentFile();
        File yearFolder = folder64Hours.getParentFile();

        // A level-2 folder after the end's level-2 slot, in that year and level-1 slot or a later
        // one, is out of scope.
        if (isNewerYear(yearFolder, deleteIntervalEnd) 
                || (isSameYear(yearFolder, deleteIntervalEnd) && isNewer64Hours(folder64Hours, deleteIntervalEnd))
                || (isSameYear(yearFolder, deleteIntervalEnd) && isSame64Hours(folder64Hours, deleteIntervalEnd) && isNewerQuarterHour(folder, deleteIntervalEnd))) {
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean isOlderYear(File folder, long timeInMillis) {
        // Integer.valueOf throws NumberFormatException for a non-decimal name, so every level-0
        // folder name must be a decimal number.
        int yearValueFolder = Integer.valueOf(folder.getName()).intValue();
        int yearValueNow = getYearFolder(timeInMillis);
        if (yearValueFolder < yearValueNow) {
            return true;
        }
        return false;
    }

    private static boolean isNewerYear(File folder, long timeInMillis) {
        int yearValueFolder = Integer.valueOf(folder.getName()).intValue();
        int yearValueNow = getYearFolder(timeInMillis);
        if (yearValueFolder > yearValueNow) {
            return true;
        }
        return false;
    }

    private static boolean isSameYear(File folder, long timeInMillis) {
        int yearValueFolder = Integer.valueOf(folder.getName()).intValue();
        int yearValueNow = getYearFolder(timeInMillis);
        if (yearValueFolder == yearValueNow) {
            return true;
        }
        return false;
    }
    
    private static boolean isOlder64Hours(File folder, long timeInMillis) {
        // The slot number divided by 256 gives the level-1 value for the time; the folder name is
        // read as hex, e.g. "1a" is 26.
        int slot64HoursNow = Distributor.getSlotInYear(timeInMillis) / 256;
        int slot64HoursNowFolder = Integer.parseInt(folder.getName(), HEX);

        if (slot64HoursNowFolder < slot64HoursNow) {
            return true;
        }
        return false;
    }

    private static boolean isNewer64Hours(File folder, long timeInMillis) {
        int slot64HoursNow = Distributor.getSlotInYear(timeInMillis) / 256;
        int slot64HoursNowFolder = Integer.parseInt(folder.getName(), HEX);

        if (slot64HoursNowFolder > slot64HoursNow) {
            return true;
        }
        return false;
    }

    private static boolean isSame64Hours(File folder, long timeInMillis) {
        int slot64HoursNow = Distributor.getSlotInYear(timeInMillis) / 256;
        int slot64HoursNowFolder = Integer.parseInt(folder.getName(), HEX);

        if (slot64HoursNowFolder == slot64HoursNow) {
            return true;
        }
        return false;
    }

    private static boolean isOlderQuarterHour(File folder, long timeInMillis) {
        // The remainder mod 256 gives the level-2 value, e.g. slot 6719 gives 63, folder "3f".
        int quarterHourSlotNow = Distributor.getSlotInYear(timeInMillis) % 256;
        int quarterHourSlotFolder = Integer.parseInt(folder.getName(), HEX);

        if (quarterHourSlotFolder < quarterHourSlotNow) {
            return true;
        }
        return false;
    }

    private static boolean isNewerQuarterHour(File folder, long timeInMillis) {
        int slotQuarterHoursNow = Distributor.getSlotInYear(timeInMillis) % 256;
        int slotQuarterHoursNowFolder = Integer.parseInt(folder.getName(), HEX);

        if (slotQuarterHoursNowFolder > slotQuarterHoursNow) {
            return true;
        }
        return false;
    }

    private static int getYearFolder(long millis) {
        // Example: a time in 2024 gives 124, compared numerically with year folder names.
        return Distributor.getYearInUtc(millis) - BASE_YEAR;
    }
}
