/*
 * Presents a replacement list of type definitions as a TypeDefinitionList, while its extensions
 * are still read from the list it replaces. The item count is the size of the new list, and the
 * has-more flag is whatever the caller passed. setExtensions discards its argument.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;

public class VersioningWrapperTypeDefinitionList implements TypeDefinitionList {
	private List<TypeDefinition> newTypeList = null;
	private TypeDefinitionList oldTypeChildren = null;
	private boolean hasMoreItems = false;

	public VersioningWrapperTypeDefinitionList(List<TypeDefinition> newTypeList,	TypeDefinitionList oldTypeChildren, boolean hasMoreItems) {
		this.newTypeList = newTypeList;
		this.oldTypeChildren = oldTypeChildren;
		this.hasMoreItems = hasMoreItems;
	}

	@Override
	public List<CmisExtensionElement> getExtensions() {
		// oldTypeChildren must be non-null, because it is dereferenced without a check.
		return oldTypeChildren.getExtensions();
	}

	@Override
	public void setExtensions(List<CmisExtensionElement> extensions) {

	}

	@Override
	public List<TypeDefinition> getList() {
		return newTypeList;
	}

	@Override
	public BigInteger getNumItems() {
		// Counts only the entries in newTypeList, not any total from the original list. A null
		// newTypeList throws NullPointerException here.
		return BigInteger.valueOf(newTypeList.size());
	}

	@Override
	public Boolean hasMoreItems() {
		return hasMoreItems;
	}

}
