/*
 * Bundles a CMIS object with its type definition, secondary type definitions, repository info,
 * tenant and database-ready property values. The constructor validates the required inputs and
 * throws CmisRuntimeException on the first one that is missing. It also reads the object id,
 * change token and content stream id out of the object's properties. The getters only return what
 * the constructor stored.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class PersistenceObject {
  private PropertiesMongo properties;
  private AclEcm aclEcm;
  private ArrayList<String> queryableTypes;
  /**
   * Package-private, unlike most fields; the constructor stores the caller's map itself rather
   * than a copy.
   */
  Map<String, Object> propertyDbValues;
  private String objectId;
  private String cmisChangeToken;
  private String contentId;
  private TypeDefinition typeDefinition;
  /**
   * Package-private and possibly null, since the constructor stores it without a check.
   */
  List<TypeDefinition> secondaryTypeDefs;
  private RepositoryInfoMongo repInfo;
  private String tenant;

  /**
   * Checks run in the order object, type definition, tenant, repository info, object id, change
   * token, ACL, property values. The first null throws, so a missing tenant is reported even when
   * propertyDbValues is also null.
   */
  public PersistenceObject(ObjectDataMongo object, TypeDefinition typeDefinition, List<TypeDefinition> secondaryTypeDefs, RepositoryInfoMongo repInfo, String tenant,
      Map<String, Object> propertyDbValues) {

    if (object == null) {
      throw new CmisRuntimeException("no object provided");
    }
    if (typeDefinition == null) {
      throw new CmisRuntimeException("no type definition provided");
    }
    this.typeDefinition = typeDefinition;
    this.secondaryTypeDefs = secondaryTypeDefs;

    if (tenant == null) {
      throw new CmisRuntimeException("no tenant provided");
    }
    this.tenant = tenant;

    if (repInfo == null) {
      throw new CmisRuntimeException("no rep info provided");
    }
    this.repInfo = repInfo;

    // Object id, change token and content id below are each read as the first value of the named
    // property in this wrapper.
    properties = new PropertiesMongo(object.getPropertiesAsReference());
    if (properties == null) {
      throw new CmisRuntimeException("no properties provided");
    }

    objectId = (String) properties.getFirstValueOrNull(PropertyIds.OBJECT_ID);
    if (objectId == null) {
      throw new CmisRuntimeException("no objectId provided");
    }

    // Required, unlike the content stream id read next.
    cmisChangeToken = (String) properties.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
    if (cmisChangeToken == null) {
      throw new CmisRuntimeException("no cmisChangeToken provided");
    }

    // Optional: stays null when the object has no content stream id.
    contentId = (String) properties.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);

    aclEcm = object.getAclEcm();
    if (aclEcm == null) {
      throw new CmisRuntimeException("no acl provided");
    }

    // A null list becomes an empty one, so getQueryableTypes never returns null; a non-null list
    // is copied, so later changes to the object's list do not show here.
    if (object.getQueryableTypes() != null) {
      queryableTypes = new ArrayList<String>(object.getQueryableTypes());
    } else {
      queryableTypes = new ArrayList<String>();
    }

    if (propertyDbValues == null) {
      throw new CmisRuntimeException("no propertyDbValues provided");
    }
    this.propertyDbValues = propertyDbValues;
  }

  public PropertiesMongo getProperties() {
    return properties;
  }

  public Map<String, Object> getPropertyDbValues() {
    return this.propertyDbValues;
  }

  public AclEcm getAclEcm() {
    return aclEcm;
  }

  /**
   * Returns the internal list, so a caller's changes alter this object's state.
   */
  public ArrayList<String> getQueryableTypes() {
    return queryableTypes;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getContentId() {
    // May be null; see the constructor.
    return contentId;
  }

  public String getCmisChangeToken() {
    return cmisChangeToken;
  }

  public TypeDefinition getTypeDefinition() {
    return typeDefinition;
  }

  public String getTenant() {
    return tenant;
  }

  public RepositoryInfoMongo getRepInfo() {
    return repInfo;
  }

  public List<TypeDefinition> getSecondaryTypeDefs() {
    // May be null, since the constructor never checks it.
    return secondaryTypeDefs;
  }
}
