/*
 * Holds one page of type definitions together with a has-more flag. setList either keeps the
 * caller's list as it is or, when property definitions are explicitly excluded, builds a new list
 * in which known Mongo type definitions are replaced by copies without property definitions. The
 * item count is not tracked, and getNumItems always returns null.
 */
package com.sap.ecm.gateway.data.typedefinition;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;

public class TypeDefinitionListMongo extends AbstractExtensionMongo
implements TypeDefinitionList {

	/** The list. */
	private List<TypeDefinition> list;

	/** Has more items. */
	private Boolean hasMoreItems = Boolean.FALSE;

	// --------------------------------------------------------//
	// ---------------- TypeDefinitionList methods ------------//
	// --------------------------------------------------------//

	@Override
	public List<TypeDefinition> getList() {
		return list;
	}

	/**
	 * The input is kept unchanged when the flag is null or TRUE, or when the list is null or
	 * empty. Only Boolean.FALSE together with at least one element leads to the copying branch.
	 */
	public void setList(List<TypeDefinition> typeDefList, Boolean includePropertyDefinitions) {
		if (includePropertyDefinitions == null 
				|| Boolean.TRUE.equals(includePropertyDefinitions) 
				|| typeDefList == null 
				|| typeDefList.size() == 0) {
			list = typeDefList;
		}
		else {
			// copy the known type definitions without their property definitions
			includePropertyDefinitions = false;
			list = new ArrayList<TypeDefinition>();
			// Order is kept. For example, [document d, relationship r] becomes [copy of d without
			// property definitions, r], since relationship types and any other classes fall
			// through to the unchanged add.
			for (TypeDefinition typeDefinition : typeDefList) {
				if (typeDefinition instanceof DocumentTypeDefinitionMongo) {
					list.add(new DocumentTypeDefinitionMongo(
							(DocumentTypeDefinitionMongo) typeDefinition, includePropertyDefinitions, false));
					continue;
				}
				if (typeDefinition instanceof FolderTypeDefinitionMongo) {
					list.add(new FolderTypeDefinitionMongo(
							(FolderTypeDefinitionMongo) typeDefinition, includePropertyDefinitions, false));
					continue;
				}
				if (typeDefinition instanceof SecondaryTypeDefinitionMongo) {
					list.add(new SecondaryTypeDefinitionMongo(
							(SecondaryTypeDefinitionMongo) typeDefinition, includePropertyDefinitions, false));
					continue;
				}
				list.add(typeDefinition);	
			}		
		}
	}

	@Override
	public Boolean hasMoreItems() {
		return hasMoreItems;
	}

	public void setHasMoreItems(Boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}

	@Override
	public BigInteger getNumItems() {
		return null;
	}


	// -----------------------------------------------------//
	// ---------------- toString methods --------------------//
	// -----------------------------------------------------//

	@Override
	public String toString() {
		// Requires a non-null list; before setList has stored one, this throws
		// NullPointerException.
		return list.toString();
	}
}
