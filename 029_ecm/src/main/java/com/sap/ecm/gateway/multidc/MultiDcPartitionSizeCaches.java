/*
 * Keeps one source, one target and one combined partition size cache in static fields, so every
 * instance and the static update method share the same three caches. Each getter builds an admin
 * context with master counter and hands it to its cache. update always refreshes the source cache,
 * and refreshes the target and combined caches only when MultiDcManager is active and returns info
 * for that context.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;

//
// Caches
//
public class MultiDcPartitionSizeCaches {

    private static MultiDcSourcePartitionSizeCache sourcePartitionSizeCache = new MultiDcSourcePartitionSizeCache();
    private static MultiDcTargetPartitionSizeCache targetPartitionSizeCache = new MultiDcTargetPartitionSizeCache();
    private static MultiDcCombinedPartitionSizeCache combinedPartitionSizeCache = new MultiDcCombinedPartitionSizeCache();

    public MultiDcPartitionSizes getSourcePartitionSizes() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        return sourcePartitionSizeCache.getPartitionSizes(context);
    }

    public MultiDcPartitionSizes getTargetPartitionSizes() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        return targetPartitionSizeCache.getPartitionSizes(context);
    }

    public MultiDcPartitionSizes getCombinedPartitionSizes() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        return combinedPartitionSizeCache.getPartitionSizes(context);
    }

    public static boolean update() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        boolean failed = sourcePartitionSizeCache.update(context);
        if(MultiDcManager.isActive() && MultiDcManager.getInstance().getInfo(context) != null) {
            // The update call sits left of || so it runs even when an earlier cache already
            // returned true, and a true from any cache is kept in the result.
            failed = targetPartitionSizeCache.update(context) || failed;
            failed = combinedPartitionSizeCache.update(context) || failed;
        }
        return failed;
    }

}
