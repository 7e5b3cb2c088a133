package com.sap.ecm.gateway.commons.util;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;

/**
 *  Interface to restrict the number of results.
 *
 */
public interface RestricNumberOfResults extends ExtensionsData{

}
