package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.filecontent.store.Compressor;
import com.sap.ecm.gateway.filecontent.store.Mediator;
import com.sap.ecm.gateway.filecontent.store.Store;

import com.sap.ecm.server.internal.EcmConfigApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>DisasterRecoveryContentWriter</code> provides a simple API for writing
 * content to the content store.
 */
public class DisasterRecoveryContentWriter
{
  /**
   * The cast in both constructors throws ClassCastException unless the store is a Mediator, which
   * provides writeWithDedicatedPath.
   */
  private Mediator store;
  
  public DisasterRecoveryContentWriter ()
  {
    this.store = (Mediator)ContentStoreHelper.getContentStore ();
  }

  public DisasterRecoveryContentWriter (Store mediator)
  {
    this.store = (Mediator)mediator;
  }
  
  /**
   * Write content. This method writes content with the given id to a repository content space.
   * Content is encrypted if a key is given.
   * 
   * @param space repository content space
   * @param id object id
   * @param key encryption key
   * @param mimeType mime type of the object to be written
   * @param is binary data to be written to the store
   * 
   * @throws IOException
   */
  public void write (String space, String id, String key, String mimeType, InputStream is) throws IOException
  {
    // Encryption is enabled exactly when a key is given; a null key stores the content
    // unencrypted.
    boolean encrypt = key != null;
    ContentStoreInfo info = new ContentStoreInfo (key, encrypt, new Compressor ().isCompressible (mimeType));
    store.writeWithDedicatedPath (space, id, EcmConfigApi.getGeneralSystemInfoFromCache ().getContentStoreIdentifier (), info, is);
  }
  
  /**
   * Remove content. This method deletes a binary object in a given repository content space.
   * 
   * @param space repository content space
   * @param id Object id
   * 
   * @return <code>true</code> if operation was successfully carried out
   * 
   * @throws IOException
   */
  public boolean delete (String space, String id) throws IOException 
  {
    return store.delete (space, id);
  }

  /**
   * Check if a space exist in a specific partition.
   * 
   * @param space space to be checked
   * @param partitionToSearch partition to be searched
   * @return <code>true</code> if found
   */
  public boolean doesSpaceExist (String space, String partitionToSearch)
  {
    return store.doesSpaceExist (space, partitionToSearch);
  }
}
