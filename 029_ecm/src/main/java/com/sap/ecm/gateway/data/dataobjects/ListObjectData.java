/*
 * Named ArrayList of ObjectData that adds nothing but a serialization id to the list type.
 */
package com.sap.ecm.gateway.data.dataobjects;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

public class ListObjectData extends ArrayList<ObjectData> {

	private static final long serialVersionUID = -5396451601361755200L;

}
