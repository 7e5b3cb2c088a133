/*
 * Implements the CMIS policy service by rejecting every call with CmisNotSupportedException, so
 * policies can be neither applied, removed nor listed.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.spi.PolicyService;

public class PolicyServiceEcm extends AbstractServiceEcm implements PolicyService {

  public PolicyServiceEcm(EcmContext context) {
    super(context);
  }

  @Override
  public void applyPolicy(String repositoryId, String policyId, String objectId, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");

  }

  @Override
  public void removePolicy(String repositoryId, String policyId, String objectId, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");

  }

  /**
   * Throws instead of returning an empty list, so a caller asking for applied policies gets an
   * error, not an empty result.
   */
  @Override
  public List<ObjectData> getAppliedPolicies(String repositoryId, String objectId, String filter, ExtensionsData extension) {
    throw new CmisNotSupportedException("not implemented");
  }

}
