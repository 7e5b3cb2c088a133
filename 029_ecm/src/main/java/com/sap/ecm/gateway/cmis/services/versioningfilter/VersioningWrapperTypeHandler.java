/*
 * Rewrites CMIS type definitions so the sap:versioned type is never shown itself: its direct
 * subtypes are wrapped and reported in its place, and the cmis:document base type is wrapped as
 * well. wrapDocumentType makes the choice for one type. wrapTypeDefinitionList applies it to a
 * flat children list, expanding sap:versioned through the filter's getTypeChildren and then paging
 * the combined result. wrapTypeDefinitionContainerList does the same recursively over a
 * descendants tree.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import com.sap.ecm.gateway.cmis.services.MongoServiceFilter;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class VersioningWrapperTypeHandler {


	/**
	 * Returns a CmisDocTypeDefinition for cmis:document, a SapVersSubTypeDefinition for a type
	 * whose parent is sap:versioned, and the same object for anything else, null included. Both
	 * casts expect a DocumentTypeDefinition; any other implementation throws ClassCastException.
	 */
	static TypeDefinition wrapDocumentType(TypeDefinition type) {
		if (type != null) {
			if (BaseTypeId.CMIS_DOCUMENT.value().equals(type.getId())) {
				DocumentTypeDefinition docType = (DocumentTypeDefinition) type;
				type = new CmisDocTypeDefinition(docType);
			} else if ("sap:versioned"
					.equals(type.getParentTypeId())) {
				DocumentTypeDefinition docType = (DocumentTypeDefinition) type;
				type = new SapVersSubTypeDefinition(docType);
			}

		}
		return type;
	}


	/**
	 * Builds a new list instead of editing the given one, and wraps it together with the original
	 * list.
	 */
	static TypeDefinitionList wrapTypeDefinitionList(
			MongoServiceFilter mongoServiceFilter, String repositoryId,
			Boolean includePropertyDefinitions, BigInteger maxItems,
			BigInteger skipCount, TypeDefinitionList typeDefinitionList) {
		if (typeDefinitionList != null) {
			List<TypeDefinition> typeList = typeDefinitionList.getList();
			if (typeList != null) {

				{
					List<TypeDefinition> newTypeList = new LinkedList<TypeDefinition>();
					for (TypeDefinition nextTypeDef : typeList) {
						// The sap:versioned entry is dropped and its children are inserted at its
						// position, each one passed through wrapDocumentType.
						if ("sap:versioned"
								.equals(nextTypeDef.getId())) {
							// No paging is passed down here. skipCount and maxItems are applied
							// below to the combined list, so the counts refer to types after
							// sap:versioned has been replaced.
							TypeDefinitionList typeChildren = mongoServiceFilter
									.getTypeChildren(repositoryId,
											nextTypeDef.getId(),
											includePropertyDefinitions, null,
											null, null);
							if (typeChildren != null
									&& typeChildren.getList() != null) {
								for (TypeDefinition next : typeChildren
										.getList()) {
									newTypeList.add(wrapDocumentType(next));
								}
							}
						} else {

							newTypeList.add(wrapDocumentType(nextTypeDef));
						}
					}

					boolean hasMore = false;
					// Example with 10 combined types, skipCount 3 and maxItems 5, both passing
					// their isLarger checks: skipping keeps items 3..9 (7 items), then the limit
					// keeps the first 5 and sets hasMore. If skipCount is 10 or more, the list is
					// emptied.
					if (EcmBigIntegerUtils.isLarger(skipCount, 0)) {
						// just take rest of set
						int skipCountIntValue = EcmBigIntegerUtils
								.throwExceptionIfIsLargerMaxIntReturnVal(skipCount);
						if (newTypeList.size() <= skipCountIntValue) {
							newTypeList.clear(); // nothing to do
							hasMore = false;
						} else {
							// subList returns a view backed by the LinkedList, not a copy.
							newTypeList = newTypeList.subList(skipCountIntValue,
									newTypeList.size());
						}
					}
					if (EcmBigIntegerUtils.isLarger(maxItems, -1)) {
						// take a subset
						int maxItemsIntValue = EcmBigIntegerUtils
								.throwExceptionIfIsLargerMaxIntReturnVal(maxItems);
						// With maxItems equal to or above the remaining size, nothing is cut and
						// hasMore stays false.
						if (maxItemsIntValue >= newTypeList.size()) {
							// take all
							hasMore = false;
						} else {
							newTypeList = newTypeList.subList(0,
									maxItemsIntValue);
							hasMore = true;
						}
					}

					typeDefinitionList = new VersioningWrapperTypeDefinitionList(
							newTypeList, typeDefinitionList, hasMore);
				}
			}
		}
		return typeDefinitionList;
	}

	/**
	 * Walks the descendants tree depth first and returns a new list of
	 * CmisDocTypeDefinitionContainer nodes. A null or empty input is returned unchanged, so a
	 * leaf's null children stay null. Each container must have a non-null type definition, because
	 * getId is called on it.
	 */
	public static List<TypeDefinitionContainer> wrapTypeDefinitionContainerList(
			String repositoryId,
			Boolean includePropertyDefinitions,
			List<TypeDefinitionContainer> typeDescendants) {
		if (typeDescendants != null && !typeDescendants.isEmpty()) {
			List<TypeDefinitionContainer> newTypeDescendants = new LinkedList<TypeDefinitionContainer>();
			TypeDefinition newType;
			List<TypeDefinitionContainer> children;
			// A sap:versioned node does not appear in the output. Its converted children are added
			// at its level instead, so its subtypes move up to where it stood.
			for (TypeDefinitionContainer nextDefContainer : typeDescendants) {
				if (BaseTypeId.CMIS_DOCUMENT.value().equals(
						nextDefContainer.getTypeDefinition().getId())) {
					newType = wrapDocumentType(nextDefContainer
							.getTypeDefinition());
					children = wrapTypeDefinitionContainerList(repositoryId,
							includePropertyDefinitions,
							nextDefContainer.getChildren());
					newTypeDescendants.add(new CmisDocTypeDefinitionContainer(
							newType, children));
				} else if ("sap:versioned"
						.equals(nextDefContainer.getTypeDefinition().getId())) {
					// ignore it. Just report children
					children = wrapTypeDefinitionContainerList(repositoryId,
							includePropertyDefinitions,
							nextDefContainer.getChildren());
					// add children;
					newTypeDescendants.addAll(children);

				} else if ("sap:versioned"
						.equals(nextDefContainer.getTypeDefinition()
								.getParentTypeId())) {
					newType = wrapDocumentType(nextDefContainer
							.getTypeDefinition());
					children = wrapTypeDefinitionContainerList(repositoryId,
							includePropertyDefinitions,
							nextDefContainer.getChildren());
					newTypeDescendants.add(new CmisDocTypeDefinitionContainer(
							newType, children));
				} else {
					// Other types keep their original definition, but they are still rebuilt as a
					// CmisDocTypeDefinitionContainer so that their children are converted too.
					newType = nextDefContainer.getTypeDefinition();
					children = wrapTypeDefinitionContainerList(repositoryId,
							includePropertyDefinitions,
							nextDefContainer.getChildren());
					newTypeDescendants.add(new CmisDocTypeDefinitionContainer(
							newType, children));
				}

			}
			return newTypeDescendants;
		} else {
			return typeDescendants;
		}
	}
}
