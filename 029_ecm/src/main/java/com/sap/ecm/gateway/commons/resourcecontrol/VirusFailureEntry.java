/*
 * Holds a time in milliseconds and a running flag, both set only by the constructor.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import java.util.Date;

public class VirusFailureEntry
{
    private long time = 0;
    private boolean isRunning = false;

    public VirusFailureEntry(long time, boolean isRunning)
    {
        super();
        this.time = time;
        this.isRunning = isRunning;
    }

    public long getTime()
    {
        return time;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public String toString()
    {
        // The time is read as epoch milliseconds and printed by Date.toString in the JVM's default
        // time zone.
        Date date = new Date(time);
        return new StringBuilder("VirusFailureEntry [time=").append(date).append(", isRunning=").append(isRunning).append("]").toString();
    }
}
