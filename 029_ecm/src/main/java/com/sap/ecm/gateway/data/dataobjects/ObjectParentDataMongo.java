/*
 * Pairs a parent object with the child's path segment relative to that parent, for the CMIS
 * ObjectParentData interface. Both fields start null and are filled only through the setters.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;

public class ObjectParentDataMongo extends AbstractExtensionMongo implements ObjectParentData {

	private ObjectData object;
	private String relativePathSegment;

	@Override
	public ObjectData getObject() {
		return object;
	}

	public void setObject(ObjectData object) {
		this.object = object;
	}

	@Override
	public String getRelativePathSegment() {
		return relativePathSegment;
	}

	public void setRelativePathSegment(String relativePathSegment) {
		this.relativePathSegment = relativePathSegment;
	}
}
