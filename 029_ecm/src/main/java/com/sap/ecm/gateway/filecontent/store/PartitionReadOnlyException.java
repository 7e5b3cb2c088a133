package com.sap.ecm.gateway.filecontent.store;

import java.io.IOException;

/**
 * Exceptions of this type is thrown, when trying to write on a read-only partition.
 */
public class PartitionReadOnlyException extends IOException {

    /**
     * Fixed for serialization compatibility; change only when the serialized form really changes.
     */
    private static final long serialVersionUID = -4088180985479468470L;

    public PartitionReadOnlyException() {
        super();
    }

    public PartitionReadOnlyException(String message) {
        super(message);
    }

    public PartitionReadOnlyException(Throwable cause) {
        super(cause);
    }

    public PartitionReadOnlyException(String message, Throwable cause) {
        super(message, cause);
    }
}
