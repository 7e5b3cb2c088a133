/*
 * Both S3 operations, object deletion and key listing by prefix, throw EcmRuntimeException on
 * every call instead of returning a result.
 */
package com.sap.ecm.server.internal;

import java.util.Set;

/**
 *  Wrapper for S3 related console command 
 *
 */
public class CloudFoundryConsoleCommandWrapper {

    public boolean deleteS3Object(String contentStreamId) {
        throw new EcmRuntimeException("Not Implemented");
    }

    public Set<String> getS3Keys(String prefix) {
        throw new EcmRuntimeException("Not Implemented");
    }

}
