/*
 * Implements the result-restriction interface, an OpenCMIS extensions holder, without keeping any
 * extensions: the getter returns null and the setter ignores its argument.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.sap.ecm.gateway.commons.util.RestricNumberOfResults;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;

public class RestrictNumberOfFolder implements RestricNumberOfResults{

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.chemistry.opencmis.commons.data.ExtensionsData#getExtensions()
     */
    @Override
    public List<CmisExtensionElement> getExtensions()
    {

        // Callers must handle null, because values passed to setExtensions are never stored or
        // returned.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.chemistry.opencmis.commons.data.ExtensionsData#setExtensions(java.util.List)
     */
    @Override
    public void setExtensions(List<CmisExtensionElement> extensions)
    {
    }

}
