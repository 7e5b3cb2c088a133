/*
 * Caches the single stored multi-DC record behind one static instance. The record is loaded
 * through MultiDcInfoHelper.getEntry on demand and dropped by invalidateCache.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.EcmCache;
import com.sap.ecm.gateway.commons.util.EcmContext;

public class MultiDcInfoCache extends EcmCache<MultiDcInfo> {

    /**
     * 2 * 60 * 1000 = 120000, handed to EcmCache as its timeout.
     */
    private static final MultiDcInfoCache instance = new MultiDcInfoCache(2 * 60 * 1000);

    static MultiDcInfo getInfo(EcmContext context) {
        return instance.get(context);
    }

    static void invalidateCache() {
        instance.invalidate();
    }

    protected MultiDcInfoCache(long timeout) {
        super(timeout);
    }

    @Override
    protected MultiDcInfo read(EcmContext context) {
        return MultiDcInfoHelper.getEntry(context);
    }

}
