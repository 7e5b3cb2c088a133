/*
 * Carries a single principal id for access-control entries, set through either the one-argument
 * constructor or the setter and returned by getId.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import org.apache.chemistry.opencmis.commons.data.Principal;

public class AccessControlPrincipalDataMongo extends AbstractExtensionMongo implements Principal {

    private String principalId;

    public AccessControlPrincipalDataMongo(){}

    public AccessControlPrincipalDataMongo(String principalId){
        setPrincipalId(principalId);
    }

    /**
     * Returns null when the no-argument constructor was used and no id was set.
     */
    @Override
    public String getId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }
}
