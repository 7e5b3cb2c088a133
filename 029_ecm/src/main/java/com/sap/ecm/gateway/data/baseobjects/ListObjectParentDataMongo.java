/*
 * An ArrayList of OpenCMIS ObjectParentData entries that also holds one ObjectDataMongo child
 * alongside them.
 */
package com.sap.ecm.gateway.data.baseobjects;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.data.ObjectParentData;

public class ListObjectParentDataMongo extends ArrayList<ObjectParentData>{
	private static final long serialVersionUID = -8096216059581197626L;
	
	/**
	 * Stays null until setChild runs, and the inherited list equality ignores it.
	 */
	private ObjectDataMongo child;

	public ObjectDataMongo getChild() {
		return child;
	}

	public void setChild(ObjectDataMongo child) {
		this.child = child;
	}

}
