package com.sap.ecm.gateway.commons.util;

/**
 * Scopes to read objects internally. This is used in various place to 
 * allow for different functionality depending on if we allow an Object's metadata
 * or contentstream to be read.
 *
 */
public enum ReadScope
{ 
    /**
     * Declaration order fixes ordinal() values, so reordering changes any ordinal-based use.
     */
    NONE, 
    META_DATA,
    CONTENT, 
    ALL 
}
