/*
 * Base class that meets the CMIS ExtensionsData contract by holding one list of extension
 * elements, exposed through the getter and setter and printed by toString; the list is stored by
 * reference as given.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;

public abstract class AbstractExtensionMongo implements ExtensionsData {
    private List<CmisExtensionElement> extensions;

    /**
     * Leaves the list null, so getExtensions returns null until setExtensions is called.
     */
    public AbstractExtensionMongo() {
    }

    public AbstractExtensionMongo(List<CmisExtensionElement> extensions) {
        this.extensions = extensions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[extensions=").append(extensions).append("]");
        return sb.toString();
    }

    @Override
    public List<CmisExtensionElement> getExtensions() {
        return extensions;
    }

    @Override
    public void setExtensions(List<CmisExtensionElement> extensions) {
        this.extensions = extensions;
    }
}
