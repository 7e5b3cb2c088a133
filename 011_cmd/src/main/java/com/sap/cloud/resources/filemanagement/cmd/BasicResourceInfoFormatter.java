package com.sap.cloud.resources.filemanagement.cmd;

import com.sap.cloud.resources.filemanagement.client.BasicResourceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter class for {@linkplain BasicResourceInfo} objects. It is used along
 * with {@linkplain ConsoleTable} to display the titles and resources in
 * human-readable format.
 * 
 */
public class BasicResourceInfoFormatter {

    private static final String[] SIZE_MEASUREMENT_UNITS = new String[] { "B", "KB", "MB" };

    /**
     * A SimpleDateFormat is not thread-safe, so each formatter instance should be used by one
     * thread at a time.
     */
    private SimpleDateFormat dateFormat;

    public BasicResourceInfoFormatter() {
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    }

    /**
     * Gets the last modified date of the resource from the
     * {@linkplain BasicResourceInfo}
     * 
     * @param info
     *            the {@linkplain BasicResourceInfo} object
     * @return the last modified date of the object in a human-readable format
     * @throws NullPointerException
     *             if info is null
     */
    public String getLastModified(BasicResourceInfo info) {
        return dateFormat.format(new Date(info.getLastModified()));
    }

    /**
     * Gets the size of the resource represented by the
     * {@linkplain BasicResourceInfo} object.
     * 
     * @param info
     *            the {@linkplain BasicResourceInfo} object
     * @return the size of the resource in Bytes, KB or MB.
     * @throws NullPointerException
     *             if info is null
     */
    public String getSize(BasicResourceInfo info) {
        long size = info.getSize();

        int index = 0;
        final int DIVISION_UNIT = 1024;
        // The loop divides only while the size is strictly above 1024 and stops at MB, the last
        // unit. For example, 1024 stays "1024 B", 1536 becomes "2 KB", and 5 GB prints as "5120
        // MB".
        while (size > DIVISION_UNIT && index < SIZE_MEASUREMENT_UNITS.length - 1) {
            // Each step rounds the value, so the rounding errors add up across units. For example,
            // 1,572,864 becomes 1536 KB and then 2 MB.
            size = Math.round(size / (double) DIVISION_UNIT);
            index++;
        }

        return String.valueOf(size) + " " + SIZE_MEASUREMENT_UNITS[index];
    }
}
