/*
 * Persists a single MultiDcAuthentication as an internal config entry under a namespace and key.
 * The entry holds four positional strings: user, token1, token2 and expiry. Each operation gets
 * the admin context with master counter before it calls MongoDbInternalConfigHelper. Reads return
 * the first stored entry or null, and removal deletes every value under the namespace and key.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of MultiDcAuthentication in the metastore.
 */
public class MultiDcAuthenticationHelper {

    private final String namespace;
    private final String key;

    public MultiDcAuthenticationHelper() {
        // The same namespace and key that MultiDcAuthenticator passes in explicitly.
        this("n_multi_dc", "k_multi_dc_auth");
    }

    public MultiDcAuthenticationHelper(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public void insertAuthentication(MultiDcAuthentication authentication) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        InternalConfigEntry entry = toInternalConfigEntry(authentication);
        MongoDbInternalConfigHelper.insert(entry, context);
    }

    public void updateAuthentication(MultiDcAuthentication oldAuthentication, MultiDcAuthentication newAuthentication) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // The old authentication should carry the values exactly as stored, since its converted
        // entry is what the config helper receives as the entry to replace.
        InternalConfigEntry oldEntry = toInternalConfigEntry(oldAuthentication);
        InternalConfigEntry newEntry = toInternalConfigEntry(newAuthentication);
        MongoDbInternalConfigHelper.update(oldEntry, newEntry, context);
    }

    public MultiDcAuthentication readAuthentication() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(namespace, key, null, context);

        if (entries != null && !entries.isEmpty()) {
            // only the first is returned silently
            return toMultiDcAuthentication(entries.get(0));
        } else {
            // No stored entry gives null, which callers such as the authenticator treat as missing
            // or expired.
            return null;
        }
    }

    public void removeAuthentication() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // remove all values for this name space and key
        MongoDbInternalConfigHelper.remove(namespace, key, false, context);
    }

    private InternalConfigEntry toInternalConfigEntry(MultiDcAuthentication auth) {
        // Position matters: toMultiDcAuthentication reads user, token1, token2 and expiry back by
        // index 0 to 3, so both methods must keep this order.
        ArrayList<String> values = new ArrayList<>();
        values.add(EcmUtils.valueOrNull(auth.getUser()));
        values.add(EcmUtils.valueOrNull(auth.getToken1()));
        values.add(EcmUtils.valueOrNull(auth.getToken2()));
        // The expiry is stored as its decimal text and parsed back with Long.parseLong on read.
        values.add(EcmUtils.valueOrNull(Long.toString(auth.getExpirationTime())));

        InternalConfigEntry entry = new InternalConfigEntry(namespace, key, values);
        return entry;
    }

    private MultiDcAuthentication toMultiDcAuthentication(InternalConfigEntry internalConfigEntry) {
        List<String> values = internalConfigEntry.getValues();

        String user = EcmUtils.fromValueOrNullString(values.get(0));
        String token1 = EcmUtils.fromValueOrNullString(values.get(1));
        String token2 = EcmUtils.fromValueOrNullString(values.get(2));
        String expirationString = EcmUtils.fromValueOrNullString(values.get(3));
        // Throws NumberFormatException if the stored expiry is absent or not a number, so a
        // malformed entry fails the read instead of giving a default.
        long expirationTime = Long.parseLong(expirationString);

        return new MultiDcAuthentication(user, token1, token2, expirationTime);
    }
}
