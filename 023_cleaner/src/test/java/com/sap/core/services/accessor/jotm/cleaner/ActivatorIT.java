/*
 * Passes only when, after the bundle named by system property "bundle" is started and stopped,
 * asking for the transaction factory's stub throws NoSuchObjectException.
 */
package com.sap.core.services.accessor.jotm.cleaner;

import java.rmi.NoSuchObjectException;

import javax.rmi.PortableRemoteObject;

import org.junit.Test;

public class ActivatorIT {

    @Test(expected = NoSuchObjectException.class)
    public void stoppingTheBundleUnexportsTheTransactionFactory() throws Exception {
        PortableRemoteObject.toStub(CleanerExample.run(System.getProperty("bundle")));
    }
}
