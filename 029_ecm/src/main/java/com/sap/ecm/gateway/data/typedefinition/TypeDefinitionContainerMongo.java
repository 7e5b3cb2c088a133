/*
 * Builds one node of a CMIS type hierarchy: a type definition and the containers of its subtypes.
 * The children list starts as an empty ArrayList, so getChildren returns a list callers can add
 * to; setChildren replaces it, and passing null makes getChildren return null.
 */
package com.sap.ecm.gateway.data.typedefinition;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;

public class TypeDefinitionContainerMongo extends AbstractExtensionMongo implements TypeDefinitionContainer {

	private TypeDefinition typeDefinition;
	private List<TypeDefinitionContainer> children = new ArrayList<TypeDefinitionContainer>();

	public TypeDefinitionContainerMongo() {
	}

	/**
	 * Leaves children as the empty list; subtypes are added through getChildren or setChildren.
	 */
	public TypeDefinitionContainerMongo(TypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	@Override
	public TypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public void setTypeDefinition(TypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	@Override
	public List<TypeDefinitionContainer> getChildren() {
		return children;
	}

	public void setChildren(List<TypeDefinitionContainer> children) {
		this.children = children;
	}
}
