/*
 * Wraps a document type definition but always names the base document type (cmis:document) as its
 * parent, leaving every other attribute as the wrapped definition reports it.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class SapVersSubTypeDefinition extends VersionWrapperDocType {
	private static final long serialVersionUID = 5415005369793160264L;

	public SapVersSubTypeDefinition(DocumentTypeDefinition docType) {
		super(docType);
	}

	@Override
	public String getParentTypeId() {
		return BaseTypeId.CMIS_DOCUMENT.value();
	}
	
}
