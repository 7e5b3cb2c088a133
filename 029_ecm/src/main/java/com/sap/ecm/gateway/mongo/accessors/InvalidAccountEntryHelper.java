/*
 * Reads and writes invalid-account records kept as internal config entries under the group
 * "n_invalid_accounts". Each operation converts between InvalidAccountEntry and
 * InternalConfigEntry and hands the work to MongoDbInternalConfigHelper. Reads come back as a map
 * keyed by account.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashMap;
import java.util.List;

public class InvalidAccountEntryHelper {

    /**
     * Keys the map by getAccount(). If two stored entries share an account, the one later in the
     * list replaces the earlier one, so the map can hold fewer entries than were read.
     */
    public static HashMap<String, InvalidAccountEntry> getInvalidAccountEntries(EcmContext context) {
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_invalid_accounts", null, null, context);

        HashMap<String, InvalidAccountEntry> result = new HashMap<String, InvalidAccountEntry>();
        for (InternalConfigEntry internalConfigEntry : entries) {
            InvalidAccountEntry next = new InvalidAccountEntry(internalConfigEntry);
            result.put(next.getAccount(), next);
        }
        return result;
    }

    public static void remove(InvalidAccountEntry entry, EcmContext context) {
        InternalConfigEntry internalConfigEntry = entry.toInternalConfigEntry();
        MongoDbInternalConfigHelper.remove(internalConfigEntry, context);
    }

    public static void insert(InvalidAccountEntry entry, EcmContext context) {
        InternalConfigEntry internalConfigEntry = entry.toInternalConfigEntry();
        MongoDbInternalConfigHelper.insert(internalConfigEntry, context);
    }

    public static void update(InvalidAccountEntry entry, EcmContext context) {
        InternalConfigEntry internalConfigEntry = entry.toInternalConfigEntry();
        MongoDbInternalConfigHelper.update(internalConfigEntry, context);
    }

    /**
     * Clears the whole "n_invalid_accounts" group through the helper's test-only clearing call.
     */
    public static void clearForTest(EcmContext context) {
        MongoDbInternalConfigHelper.clearForTest("n_invalid_accounts", context);
    }


}
