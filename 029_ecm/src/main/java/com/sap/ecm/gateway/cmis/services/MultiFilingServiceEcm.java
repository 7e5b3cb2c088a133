/*
 * Implements the CMIS multi-filing service by refusing both of its operations with
 * CmisNotSupportedException, so objects cannot be filed into or removed from extra folders through
 * it.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.spi.MultiFilingService;

public class MultiFilingServiceEcm extends AbstractServiceEcm implements MultiFilingService {

  public MultiFilingServiceEcm(EcmContext context) {
    super(context);
  }

  /**
   * Throws on every call whatever the arguments, and changes nothing in the repository.
   */
  @Override
  public void addObjectToFolder(String repositoryId, String objectId, String folderId, Boolean allVersions, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");
  }

  @Override
  public void removeObjectFromFolder(String repositoryId, String objectId, String folderId, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");
  }

}
