/*
 * Wraps a document type definition and always reports it as versionable; every other attribute
 * passes through from the wrapped definition.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;

public class CmisDocTypeDefinition extends VersionWrapperDocType {
	private static final long serialVersionUID = -1047270173081738327L;

	public CmisDocTypeDefinition(DocumentTypeDefinition typeDefinition) {
		super(typeDefinition);
	}
	
	@Override
	public Boolean isVersionable() {
		return true;
	}

}
