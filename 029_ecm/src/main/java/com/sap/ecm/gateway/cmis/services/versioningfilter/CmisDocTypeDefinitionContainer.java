/*
 * Pairs one type definition with its child containers as a node of a type tree. Both values are
 * stored exactly as passed, so later changes the caller makes to the child list show through this
 * node. Extensions are not kept: getExtensions always returns null and setExtensions discards its
 * argument.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;

public class CmisDocTypeDefinitionContainer implements TypeDefinitionContainer {
	private TypeDefinition typeDefinition;
	private List<TypeDefinitionContainer> children;

	public CmisDocTypeDefinitionContainer(TypeDefinition typeDefinition,
			List<TypeDefinitionContainer> children) {
		this.typeDefinition = typeDefinition;
		this.children = children;
	}

	@Override
	public List<CmisExtensionElement> getExtensions() {
		return null;
	}

	@Override
	public void setExtensions(List<CmisExtensionElement> extensions) {
		
	}
	
	@Override
	public List<TypeDefinitionContainer> getChildren() {
		return children;
	}

	@Override
	public TypeDefinition getTypeDefinition() {
		return typeDefinition;
	}
}
