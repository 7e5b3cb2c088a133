/*
 * Finds the start time of the earliest slot stored for one space in a partition. It walks into
 * spaces/<space> and takes the lowest-sorted year folder, then the lowest slot folder at each of
 * the two hex levels below it. It passes the year name and the joined slot name to
 * Distributor.getBeginOfSlot. A missing or empty level anywhere ends the walk with 0.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

public class DistributorUtil
{
    public long getOldestTimestampForPartitionAndSpace(File partitionDirectory, String space)
    {
        long oldestTimestamp = 0;

        FilenameFilter yearFilter = PatternFilenameFilter.createYearFilter();
        FilenameFilter semiQuaterFilter = PatternFilenameFilter.createSemiQuaterFilter();

        File spacesDirectory = new File(partitionDirectory, "spaces");
        File spaceDirectory = new File(spacesDirectory, space);

        // Each step yields null when its level is absent or has no matching child. exists accepts
        // null, so the chain never dereferences a missing folder.
        File yearDirectory = getFirstSubDirectory(spaceDirectory, yearFilter);
        File upperQuaterDirectory = getFirstSubDirectory(yearDirectory, semiQuaterFilter);
        File lowerQuaterDirectory = getFirstSubDirectory(upperQuaterDirectory, semiQuaterFilter);

        if (exists(lowerQuaterDirectory))
        {
            String year = yearDirectory.getName();
            // The two hex names are joined, e.g. upper "1a" and lower "3f" give slot "1a3f".
            String slot = upperQuaterDirectory.getName() + lowerQuaterDirectory.getName();

            oldestTimestamp = Distributor.getBeginOfSlot(year, slot);
        }

        return oldestTimestamp;
    }

    protected File getFirstSubDirectory(File directory, FilenameFilter filter)
    {
        if (exists(directory))
        {
            // File.list returns null when the path is not a readable directory, which is handled
            // the same as having no matching child.
            String[] children = list(directory, filter);
            if (children != null && children.length > 0)
            {
                // Names are fixed-width, so for names of one letter case the lexical order equals
                // the numeric order and the first entry is the oldest.
                Arrays.sort(children);
                return new File(directory, children[0]);
            }
        }

        return null;
    }

    protected boolean exists(File file)
    {
        if (file != null && file.exists())
        {
            return true;
        }

        return false;
    }

    protected String[] list(File directory, FilenameFilter filter)
    {
        return directory.list(filter);
    }

    public static class PatternFilenameFilter implements FilenameFilter
    {
        private final Pattern pattern;

        private PatternFilenameFilter(String regex)
        {
            this.pattern = Pattern.compile(regex);
        }

        public static FilenameFilter createYearFilter()
        {
            // Exactly three decimal digits, matching year folders that FolderCleaner compares as
            // year minus 1900, e.g. 2024 is "124".
            return new PatternFilenameFilter("[0-9]{3}");
        }

        public static FilenameFilter createSemiQuaterFilter()
        {
            // Exactly two hex digits in either case, one per slot level.
            return new PatternFilenameFilter("[A-Fa-f0-9]{2}");
        }

        @Override
        public boolean accept(File dir, String name)
        {
            // matches() requires the whole name to fit, so "1234" or "abc" is rejected.
            return this.pattern.matcher(name).matches();
        }
    }
}
