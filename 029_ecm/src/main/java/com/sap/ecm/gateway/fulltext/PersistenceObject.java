/*
 * Bundles what the persistence layer needs about one CMIS object: properties, ACL, type and
 * secondary type definitions, repository info, tenant, queryable types, search path and database
 * values by query name. The constructor rejects each missing required piece with
 * CmisRuntimeException, so an instance always has an object id, a CMIS change token, an ACL and a
 * type definition. Two mutators strip data: removeContentStreamId drops the content stream
 * reference, and setToErrorState reduces the value map to the id and change token.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class PersistenceObject {
    private PropertiesMongo properties;

    private AclEcm acl;

    /**
     * An owned copy of the source list, empty rather than null when the source has none.
     */
    private ArrayList<String> queryableTypes;

    private List<String> searchPath = null;

    /**
     * Held by reference, so removeContentStreamId changes the caller's map.
     */
    private Map<String, Object> propertyDbValuesByQueryName;

    private String objectId;

    private String cmisChangeToken;

    private String contentId;

    private TypeDefinition typeDefinition;

    /**
     * Package-visible and never null-checked, so it may be null.
     */
    List<TypeDefinition> secondaryTypeDefs;

    private RepositoryInfoMongo repInfo;

    private String tenant;

    public PersistenceObject(ObjectDataMongo object, TypeDefinition typeDefinition,
            List<TypeDefinition> secondaryTypeDefs, RepositoryInfoMongo repInfo, String tenant,
            Map<String, Object> propertyDbValuesByQueryName) {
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
        this.properties = new PropertiesMongo(object.getPropertiesAsReference());
        if (properties == null) {
            throw new CmisRuntimeException("no properties provided");
        }

        // The object id and change token are read from the CMIS properties, not from the value
        // map, and both must be present; the content stream id may be missing and then stays null.
        this.objectId = (String) properties.getFirstValueOrNull(PropertyIds.OBJECT_ID);
        if (this.objectId == null) {
            throw new CmisRuntimeException("no objectId provided");
        }
        this.cmisChangeToken = (String) properties.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
        if (this.cmisChangeToken == null) {
            throw new CmisRuntimeException("no cmisChangeToken provided");
        }

        this.contentId = (String) properties.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);

        this.acl = object.getAclEcm();
        if (this.acl == null) {
            throw new CmisRuntimeException("no acl provided");
        }

        if (object.getQueryableTypes() != null) {
            this.queryableTypes = new ArrayList<String>(object.getQueryableTypes());
        } else {
            this.queryableTypes = new ArrayList<String>();
        }

        // Stored as given; it may be null.
        this.searchPath = object.getSearchPath();

        // This check comes last, so when several arguments are missing, an earlier check's message
        // is the one thrown.
        if (propertyDbValuesByQueryName == null) {
            throw new CmisRuntimeException("no propertyDbValues provided");
        }
        this.propertyDbValuesByQueryName = propertyDbValuesByQueryName;

    }

    public PropertiesMongo getProperties() {
        return properties;
    }

    public Map<String, Object> getPropertyDbValues() {
        return propertyDbValuesByQueryName;
    }

    /**
     * Removes the id from both the properties and the value map and clears the field, keeping all
     * three views consistent.
     */
    public void removeContentStreamId() {
        properties.removeProperty(PropertyIds.CONTENT_STREAM_ID);
        propertyDbValuesByQueryName.remove(PropertyIds.CONTENT_STREAM_ID);
        contentId = null;
    }

    public AclEcm getAcl() {
        return acl;
    }

    public List<String> getQueryableTypes() {
        return queryableTypes;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getContentId() {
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
        return this.secondaryTypeDefs;
    }

    public List<String> getSearchPath() {
        return this.searchPath;
    }

    /**
     * Keeps the properties and ACL but leaves only OBJECT_ID and CHANGE_TOKEN in a fresh value
     * map, clears the search path and content id, and empties the queryable types. A key missing
     * from the old map is put with a null value.
     */
    public void setToErrorState() {
        this.contentId = null;
        // Because a new map replaces the old one, the caller's original map keeps all its entries.
        if (propertyDbValuesByQueryName != null) {
            Map<String, Object> oldValues = this.propertyDbValuesByQueryName;
            this.propertyDbValuesByQueryName = new HashMap<String, Object>();
            this.propertyDbValuesByQueryName.put(
                    PropertyIds.OBJECT_ID,
                    oldValues.get(PropertyIds.OBJECT_ID));
            this.propertyDbValuesByQueryName.put(
                    PropertyIds.CHANGE_TOKEN,
                    oldValues.get(PropertyIds.CHANGE_TOKEN));
        }
        this.searchPath = null;
        this.queryableTypes = new ArrayList<String>();
    }
}
