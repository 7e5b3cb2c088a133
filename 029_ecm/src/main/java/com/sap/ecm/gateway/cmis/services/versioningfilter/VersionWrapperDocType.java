/*
 * Delegates each DocumentTypeDefinition method to a wrapped definition, so a subclass can override
 * one attribute, such as versionability or parent type id, and inherit the rest unchanged. Every
 * getter returns the delegate's value as is. setExtensions is the one method that writes, and it
 * writes to the delegate.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;

public class VersionWrapperDocType implements DocumentTypeDefinition {
	
	private static final long serialVersionUID = 7151536380361794527L;
	/**
	 * Must be non-null: every method dereferences it without a check, so a null here fails on the
	 * first call with NullPointerException.
	 */
	protected DocumentTypeDefinition docType = null;
	
	public VersionWrapperDocType(DocumentTypeDefinition docType) {
		this.docType = docType;
	}

	@Override
	public BaseTypeId getBaseTypeId() {
		return docType.getBaseTypeId();
	}

	@Override
	public ContentStreamAllowed getContentStreamAllowed() {
		return docType.getContentStreamAllowed();
	}

	@Override
	public String getDescription() {
		return docType.getDescription();
	}

	@Override
	public String getDisplayName() {
		return docType.getDisplayName();
	}

	@Override
	public List<CmisExtensionElement> getExtensions() {
		return docType.getExtensions();
	}

	@Override
	public String getId() {
		return docType.getId();
	}

	@Override
	public String getLocalName() {
		return docType.getLocalName();
	}

	@Override
	public String getLocalNamespace() {
		return docType.getLocalNamespace();
	}

	/**
	 * Returned unchanged here; a subclass can override this to place the type under a different
	 * parent.
	 */
	@Override
	public String getParentTypeId() {
		return docType.getParentTypeId();
	}

	@Override
	public Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
		return docType.getPropertyDefinitions();
	}

	@Override
	public String getQueryName() {
		return docType.getQueryName();
	}

	@Override
	public TypeMutability getTypeMutability() {
		return docType.getTypeMutability();
	}

	@Override
	public Boolean isControllableAcl() {
		return docType.isControllableAcl();
	}

	@Override
	public Boolean isControllablePolicy() {
		return docType.isControllablePolicy();
	}

	@Override
	public Boolean isCreatable() {
		return docType.isCreatable();
	}

	@Override
	public Boolean isFileable() {
		return docType.isFileable();
	}

	@Override
	public Boolean isFulltextIndexed() {
		return docType.isFulltextIndexed();
	}

	@Override
	public Boolean isIncludedInSupertypeQuery() {
		return docType.isIncludedInSupertypeQuery();
	}

	@Override
	public Boolean isQueryable() {
		return docType.isQueryable();
	}

	/**
	 * Passes through here; a subclass can override this to report a different versioning flag
	 * without touching the wrapped definition.
	 */
	@Override
	public Boolean isVersionable() {
		return docType.isVersionable();
	}
	
	/**
	 * Unlike the getters, this changes the wrapped definition itself, so the new extensions are
	 * also seen by any other code holding that definition.
	 */
	@Override
	public void setExtensions(List<CmisExtensionElement> extensions) {
		docType.setExtensions(extensions);
	}

}
