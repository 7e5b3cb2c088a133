/*
 * Fills the source partition size cache from PartitionAutomator's no-argument getPartitionSizes,
 * ignoring the context it is given.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.resourcecontrol.PartitionAutomator;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.util.Map;

class MultiDcSourcePartitionSizeCache extends MultiDcPartitionSizeCache {

    @Override
    protected Map<String, PartitionSize> readPartitionSizeMap(EcmContext context) {
        PartitionAutomator automator = new PartitionAutomator();
        return automator.getPartitionSizes();
    }

}
