/*
 * Plugs into the CMIS service layer as the relationship service and turns every relationship
 * listing into a not-supported error rather than an empty result.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.spi.RelationshipService;

/**
 * Relationships are not supported; every call throws CmisNotSupportedException.
 */
public class RelationshipServiceEcm extends AbstractServiceEcm implements RelationshipService {

  /**
   * The context is only handed to the base service; this class keeps no state of its own.
   */
  public RelationshipServiceEcm(EcmContext context) {
    super(context);
  }

  @Override
  public ObjectList getObjectRelationships(String repositoryId, String objectId, Boolean includeSubRelationshipTypes,
      RelationshipDirection relationshipDirection, String typeId, String filter, Boolean includeAllowableActions,
      BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
    // Thrown whatever the arguments are, including nulls, so there is no argument checking to keep
    // up to date.
    throw new CmisNotSupportedException("not implemented");
  }

}
