/*
 * Records an account that could not be found: when it was first and last checked, and how many
 * times. Instances are never changed after construction; a recheck builds a new one through
 * getUpdatedEntry. toInternalConfigEntry and the InternalConfigEntry constructor convert to and
 * from a stored config entry keyed by the account name, holding the three values in a fixed order.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvalidAccountEntry {

    /**
     * Creates an updated InvalidAccountEntry.
     * 
     * @param existingAccount
     */
    public static InvalidAccountEntry getUpdatedEntry(InvalidAccountEntry existingAccount) {
        // Keeps the first check time, sets the last check time to now and adds one to the count.
        return new InvalidAccountEntry(existingAccount.getAccount(), existingAccount.getFirstCheckTime(),
                System.currentTimeMillis(), existingAccount.getNumberOfChecks() + 1);
    }

    private String account;
    private long firstCheckTime = 0;
    private long lastCheckTime = 0;
    private int numberOfChecks = 0;

    /**
     * Constructs a new entry.
     * @param account
     */
    public InvalidAccountEntry(String account) {
        super();
        this.account = account;
        // A new entry counts as one check, with equal first and last times.
        this.firstCheckTime = System.currentTimeMillis();
        this.lastCheckTime = firstCheckTime;
        this.numberOfChecks = 1;
    }

    /**
     * Constructs an entry from a Mongo internal config entry.
     * @param internalConfigEntry
     */
    public InvalidAccountEntry(InternalConfigEntry internalConfigEntry) {
        super();
        this.account = internalConfigEntry.getKey();
        List<String> values = internalConfigEntry.getValues();
        // Values are read in the order toInternalConfigEntry adds them; non-numeric text throws
        // NumberFormatException.
        this.firstCheckTime = new Long(values.get(0));
        this.lastCheckTime = new Long(values.get(1));
        this.numberOfChecks = new Integer(values.get(2));
    }

    /**
     * Used by getUpdatedEntry to set all fields directly.
     */
    private InvalidAccountEntry(String account, long firstCheckTime, long lastCheckTime, int numberOfChecks) {
        super();
        this.account = account;
        this.firstCheckTime = firstCheckTime;
        this.lastCheckTime = lastCheckTime;
        this.numberOfChecks = numberOfChecks;
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public String getAccount() {
        return account;
    }

    public long getFirstCheckTime() {
        return firstCheckTime;
    }

    public int getNumberOfChecks() {
        return numberOfChecks;
    }

    /**
     * Creates an internal mongo config entry with this as value.
     */
    public InternalConfigEntry toInternalConfigEntry() {
        List<String> values = new ArrayList<String>();
        InternalConfigEntry.addValue(values, String.valueOf(firstCheckTime));
        InternalConfigEntry.addValue(values, String.valueOf(lastCheckTime));
        InternalConfigEntry.addValue(values, String.valueOf(numberOfChecks));
        // Stored under n_invalid_accounts with the account name as key, which the reading
        // constructor takes back through getKey.
        InternalConfigEntry configEntry = new InternalConfigEntry("n_invalid_accounts",
                account, values);
        return configEntry;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "InvalidAccountEntry [account=" + account + ", firstCheckTime="
                + new Date(firstCheckTime).toString()  + ", lastCheckTime=" + new Date(lastCheckTime).toString()
                + ", numberOfChecks=" + numberOfChecks + "]";
    }

}
