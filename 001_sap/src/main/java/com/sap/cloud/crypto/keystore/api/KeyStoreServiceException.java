package com.sap.cloud.crypto.keystore.api;

/**
 * Signals that a problem occurred with in the key store service.
 *
 * @see KeyStoreService
 */
public class KeyStoreServiceException extends Exception {
    
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -4028965395918163982L;

    /**
     * Creates a new instance on the basis of a detail message and the exception
     * that stands as root cause.
     * @param string Detail message
     * @param exception Root cause of this exception
     */
    public KeyStoreServiceException(String string, Throwable exception) {
        // Checked exception: callers of KeyStoreService.getKeyStore must catch or declare it.
        super(string, exception);
    }

    /**
     * Creates a new instance on the basis of a detail message.
     * @param string Detail message
     */
    public KeyStoreServiceException(String string) {
        super(string);
    }
    
    
}
