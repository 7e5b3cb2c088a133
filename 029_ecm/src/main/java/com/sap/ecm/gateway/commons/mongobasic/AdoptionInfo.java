/*
 * Mutable holder for a single flag, blockedRemoved, which starts false until set.
 */
package com.sap.ecm.gateway.commons.mongobasic;

public class AdoptionInfo {
    private boolean blockedRemoved = false;
    
    public boolean isBlockedRemoved() {
        return blockedRemoved;
    }

    public void setBlockedRemoved(boolean blockedRemoved) {
        this.blockedRemoved = blockedRemoved;
    }
}
