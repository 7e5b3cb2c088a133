/*
 * Holds a repository's ACL capabilities for the CMIS AclCapabilities interface: the supported
 * permissions, how ACL changes propagate, the permission definitions and the permission mapping.
 * Every value starts null and is filled through a setter, and each getter returns the object it
 * was given.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.AclCapabilities;
import org.apache.chemistry.opencmis.commons.data.PermissionMapping;
import org.apache.chemistry.opencmis.commons.definitions.PermissionDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.SupportedPermissions;

public class AclCapabilitiesDataMongo extends AbstractExtensionMongo implements AclCapabilities {

	private SupportedPermissions supportedPermissions;
	private AclPropagation aclPropagation;
	private List<PermissionDefinition> permissionDefinitionData;
	private Map<String, PermissionMapping> permissionMappingData;

	@Override
	public SupportedPermissions getSupportedPermissions() {
		return supportedPermissions;
	}

	public void setSupportedPermissions(SupportedPermissions supportedPermissions) {
		this.supportedPermissions = supportedPermissions;
	}

	@Override
	public AclPropagation getAclPropagation() {
		return aclPropagation;
	}

	public void setAclPropagation(AclPropagation aclPropagation) {
		this.aclPropagation = aclPropagation;
	}

	/**
	 * Returns the list stored by setPermissionDefinitionData; the setter's name differs from this
	 * interface getter, so look for both when changing one.
	 */
	@Override
	public List<PermissionDefinition> getPermissions() {
		return permissionDefinitionData;
	}

	public void setPermissionDefinitionData(List<PermissionDefinition> permissionDefinitionData) {
		this.permissionDefinitionData = permissionDefinitionData;
	}

	/**
	 * Returns the map stored by setPermissionMappingData, keyed by string; null until that setter
	 * is called.
	 */
	@Override
	public Map<String, PermissionMapping> getPermissionMapping() {
		return permissionMappingData;
	}

	public void setPermissionMappingData(Map<String, PermissionMapping> permissionMappingData) {
		this.permissionMappingData = permissionMappingData;
	}
}
