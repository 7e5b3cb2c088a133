/*
 * Virus-scan helper for the local environment that scans nothing: byte and file scans return
 * silently, stream scans throw EcmRuntimeException, and getInfo gives null. One instance is
 * created lazily with double-checked locking and shared by both getInstance overloads.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractEcmContext;
import com.sap.ecm.server.internal.EcmRuntimeException;
import com.sap.ecm.server.internal.EcmVirusException;
import com.sap.ecm.server.internal.EcmVirusHelper;

import java.io.InputStream;

/** Virus scanning helper for the local environment; scans are not performed. */
public class EcmVirusHelperImpl implements EcmVirusHelper {
    /**
     * Volatile so that a thread seeing a non-null value also sees a fully constructed object under
     * the double-checked locking below.
     */
    private static volatile EcmVirusHelper instance = null;
    public static final byte[] VIRUS_EICAR = null;
    
    public static EcmVirusHelper getInstance() {
        if( instance == null ) {
            synchronized(EcmVirusHelper.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if( instance == null ) {
                    instance = new EcmVirusHelperImpl();
                }
            }
        }
        return instance;
    }
    
    /**
     * The profile name is ignored; every profile gets the same shared instance.
     */
    public static EcmVirusHelper getInstance(String vsProfileName) {
      return getInstance();
    }
    
    private EcmVirusHelperImpl() {
       
    }

    @Override
    public void scanBytes(byte[] bytes) {
        
    }	
    
    @Override
    public String scanStream(InputStream stream) throws EcmVirusException {
      // Unchecked, so it escapes callers that catch only EcmVirusException.
      throw new EcmRuntimeException("Not Implemented");
    }

    @Override
    public void scanBytes(byte[] bytes, long length, String repositoryId, String name, Long alternativeTimeout, AbstractEcmContext context) {
    }
    
    @Override
    public void scanFile(String path, String repositoryId, String name, Long alternativeTimeout, AbstractEcmContext context) {
    }

    @Override
    public String getInfo() throws EcmVirusException {
      return null;
    }

}
