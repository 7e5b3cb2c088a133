package com.sap.ecm.gateway.commons.util;

/**
 * Describes which kind of writes will happen on a repository.
 */
public enum WriteScope
{
/**
 * NONE - no write operations will happen on this repository
 */
NONE, 

/**
 * META_DATA - only meta data write operations will happen on the repository
 */
META_DATA, 
/**
 * CONTENT - only content write operations will happen on the repository
 */
CONTENT, 
/**
 * ALL - both content and meta data write operations will happen on the repository
 */
ALL;

}
