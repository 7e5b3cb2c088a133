/*
 * Answers the CMIS repository-capability questions for one repository and tenant. Most answers are
 * constants, but two depend on the constructor arguments. The changes capability follows the
 * change-log flag. The query capability depends on whether a full-text value is set and on whether
 * general config strings switch full text off. The creatable property types and the settable
 * new-type attributes are built once in the static block, and every instance shares those same
 * objects.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.CreatablePropertyTypes;
import org.apache.chemistry.opencmis.commons.data.NewTypeSettableAttributes;
import org.apache.chemistry.opencmis.commons.data.RepositoryCapabilities;
import org.apache.chemistry.opencmis.commons.enums.CapabilityAcl;
import org.apache.chemistry.opencmis.commons.enums.CapabilityChanges;
import org.apache.chemistry.opencmis.commons.enums.CapabilityContentStreamUpdates;
import org.apache.chemistry.opencmis.commons.enums.CapabilityJoin;
import org.apache.chemistry.opencmis.commons.enums.CapabilityOrderBy;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.enums.CapabilityRenditions;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.CreatablePropertyTypesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.NewTypeSettableAttributesImpl;

public class RepositoryCapabilitiesMongo extends AbstractExtensionMongo implements RepositoryCapabilities {

	private static final long serialVersionUID = 1L;
	private static CreatablePropertyTypesImpl creatablePropertyTypes = null;
	private static NewTypeSettableAttributesImpl newTypeSettableAttributes = null;

	private String repositoryId = null;
	private String tenant = null;
	/**
	 * Boxed, so null counts as disabled; only Boolean.TRUE yields OBJECTIDSONLY in
	 * getChangesCapability.
	 */
	private Boolean enableChangeLog = null;
	/**
	 * getQueryCapability only checks this for null; its numeric value is not read in this class.
	 */
	private Long fullTextIndexed = null;

	static {
		creatablePropertyTypes = new CreatablePropertyTypesImpl();
		// Every PropertyType enum constant is added, so new types may use any CMIS property type.
		PropertyType[] values = PropertyType.values();
		Set<PropertyType> propertyTypeSet = new HashSet<PropertyType>();
		for (PropertyType propertyType : values) {
			propertyTypeSet.add(propertyType);
		}
		creatablePropertyTypes.setCanCreate(propertyTypeSet);

		// When types are created, the controllable ACL, controllable policy, fileable and query
		// name attributes cannot be set, while the other listed attributes can.
		newTypeSettableAttributes = new NewTypeSettableAttributesImpl();
		newTypeSettableAttributes.setCanSetControllableAcl(false);
		newTypeSettableAttributes.setCanSetControllablePolicy(false);
		newTypeSettableAttributes.setCanSetCreatable(true);
		newTypeSettableAttributes.setCanSetDescription(true);
		newTypeSettableAttributes.setCanSetDisplayName(true);
		newTypeSettableAttributes.setCanSetFileable(false);
		newTypeSettableAttributes.setCanSetFulltextIndexed(true);
		newTypeSettableAttributes.setCanSetId(true);
		newTypeSettableAttributes.setCanSetIncludedInSupertypeQuery(true);
		newTypeSettableAttributes.setCanSetLocalName(true);
		newTypeSettableAttributes.setCanSetLocalNamespace(true);
		newTypeSettableAttributes.setCanSetQueryable(true);
		newTypeSettableAttributes.setCanSetQueryName(false);
	}

	public RepositoryCapabilitiesMongo(String repositoryId, String tenant, Boolean enableChangeLog, Long fullTextIndexed) {
		this.repositoryId = repositoryId;
		this.tenant = tenant;
		this.enableChangeLog = enableChangeLog;
		this.fullTextIndexed = fullTextIndexed;
	}

	@Override
	public Boolean isAllVersionsSearchableSupported() {
		return Boolean.FALSE;
	}

	@Override
	public CapabilityAcl getAclCapability() {
		return CapabilityAcl.MANAGE;
	}

	@Override
	public CapabilityChanges getChangesCapability() {
		// Boolean.TRUE.equals avoids unboxing, so a null flag falls through to NONE instead of
		// throwing a NullPointerException.
		if (Boolean.TRUE.equals(enableChangeLog) == true) {
			return CapabilityChanges.OBJECTIDSONLY;
		} else {
			return CapabilityChanges.NONE;
		}
	}

	@Override
	public CapabilityContentStreamUpdates getContentStreamUpdatesCapability() {
		return CapabilityContentStreamUpdates.ANYTIME;
	}

	@Override
	public CapabilityJoin getJoinCapability() {
		return CapabilityJoin.NONE;
	}

	@Override
	public CapabilityQuery getQueryCapability() {
		// Result of this lookup is not used
		EcmConfig.containsGeneralString("noFullTextRepInfo:" + repositoryId);
		// Full text is disabled per repository for all tenants ("_*") or for a single tenant
		if (fullTextIndexed == null) {
			// A null fullTextIndexed gives metadata-only queries without any config lookup.
			return CapabilityQuery.METADATAONLY;
		} else if (EcmConfig.containsGeneralString("noFullTextRepInfo:" + repositoryId + "_*") == true) {
			// The all-tenants key is checked before the tenant-specific one. For example,
			// repository id R and tenant T look up noFullTextRepInfo:R_* and then
			// noFullTextRepInfo:R_T, and a match on either key yields METADATAONLY.
			return CapabilityQuery.METADATAONLY;
		} else if (EcmConfig.containsGeneralString("noFullTextRepInfo:" + repositoryId + "_" + tenant) == true) {
			return CapabilityQuery.METADATAONLY;
		} else {
			// Reached only when fullTextIndexed is set and neither config key is present, so
			// metadata and full-text query parts may be combined.
			return CapabilityQuery.BOTHCOMBINED;
		}
	}

	@Override
	public CapabilityRenditions getRenditionsCapability() {
		return CapabilityRenditions.NONE;
	}

	@Override
	public Boolean isPwcSearchableSupported() {
		return Boolean.FALSE;
	}

	@Override
	public Boolean isPwcUpdatableSupported() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean isGetDescendantsSupported() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean isGetFolderTreeSupported() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean isMultifilingSupported() {
		return Boolean.FALSE;
	}

	@Override
	public Boolean isUnfilingSupported() {
		return Boolean.FALSE;
	}

	@Override
	public Boolean isVersionSpecificFilingSupported() {
		return Boolean.FALSE;
	}

	@Override
	public CreatablePropertyTypes getCreatablePropertyTypes() {
		// Returns the shared static instance, not a copy, so a change made through its setters
		// would show in every repository's capabilities.
		return creatablePropertyTypes;
	}

	@Override
	public NewTypeSettableAttributes getNewTypeSettableAttributes() {
		return newTypeSettableAttributes;
	}

	@Override
	public CapabilityOrderBy getOrderByCapability() {
		return CapabilityOrderBy.CUSTOM;
	}

}
