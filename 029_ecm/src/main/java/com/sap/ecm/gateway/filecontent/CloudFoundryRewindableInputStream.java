/*
 * Rewindable stream built by passing two nulls to the parent constructor; rewind and getMimeType
 * always throw CmisNotSupportedException, so callers can use neither.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

public class CloudFoundryRewindableInputStream extends RewindableInputStream {

    public CloudFoundryRewindableInputStream() {
        super(null, null);
    }

    @Override
    public void rewind() throws IOException {
        throw new CmisNotSupportedException();
    }

    @Override
    public String getMimeType() {
        throw new CmisNotSupportedException();
    }
}
