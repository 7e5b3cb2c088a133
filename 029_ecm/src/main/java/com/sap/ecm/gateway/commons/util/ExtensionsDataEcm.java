/*
 * Wraps another ExtensionsData, passing getExtensions and setExtensions straight through to it. It
 * also carries one extra flag, fixed at construction, that tells callers whether to consider the
 * old CMIS version.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;

public class ExtensionsDataEcm implements ExtensionsData {
	
	private ExtensionsData internalExtentionData;
	private boolean considerOldCmisVersion = false;

	/**
	 * The wrapped instance must not be null, because both accessors call it directly.
	 */
	public ExtensionsDataEcm(ExtensionsData internalExtentionData, boolean considerOldCmisVersion) {
		this.internalExtentionData = internalExtentionData;
		this.considerOldCmisVersion = considerOldCmisVersion;
	}

	@Override
	public List<CmisExtensionElement> getExtensions() {
		return internalExtentionData.getExtensions();
	}

	@Override
	public void setExtensions(List<CmisExtensionElement> extentions) {
		internalExtentionData.setExtensions(extentions);
	}

	public boolean isConsiderOldCmisVersion() {
		return considerOldCmisVersion;
	}
	
}
