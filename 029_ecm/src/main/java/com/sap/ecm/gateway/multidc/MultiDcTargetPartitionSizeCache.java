/*
 * Fills the partition size cache with sizes read from the remote zone through the MultiDcManager
 * singleton.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.util.Map;

class MultiDcTargetPartitionSizeCache extends MultiDcPartitionSizeCache {
    @Override
    protected Map<String, PartitionSize> readPartitionSizeMap(EcmContext context) {
        return MultiDcManager.getInstance().getRemotePartitionSizes(context);
    }
}
