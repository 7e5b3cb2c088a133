/*
 * Wraps a CMIS ObjectData and reads single values from its property map by property id, such as
 * name, path, parent id and creation date. String getters return null when a property is absent
 * and throw CmisRuntimeException when its first value is not a String. The creation date must be a
 * Calendar and is returned as epoch milliseconds. Static variants serve callers that hold only an
 * ObjectData, as the iterator does when paging by creation date.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;

import java.util.Calendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class SimpleDrObject {

	private ObjectData objectData;

	public SimpleDrObject(ObjectData objectData) {
		this.objectData = objectData;
	}

	public ObjectData getObjectData() {
		return objectData;
	}

	public String getObjectId() {
		return objectData.getId();
	}

	/**
	 * Only the first of the sap:parentIds values is returned.
	 */
	public String getParentId() {
		return getStringPropertyValue("sap:parentIds");
	}

	public String getName() {
		return getStringPropertyValue("cmis:name");
	}

	public String getBaseTypeId() {
		return getStringPropertyValue("cmis:baseTypeId");
	}

	/**
	 * Unlike getBaseTypeId, which reads the cmis:baseTypeId property as a string, isDocument and
	 * isFolder compare the enum held by the ObjectData itself.
	 */
	public boolean isDocument() {
		return BaseTypeId.CMIS_DOCUMENT.equals(objectData.getBaseTypeId());
	}

	public boolean isFolder() {
		return BaseTypeId.CMIS_FOLDER.equals(objectData.getBaseTypeId());
	}

	public String getPath() {
		return getStringPropertyValue("cmis:path");
	}

	public static String getPathOf(ObjectData objectData) {
		return getStringPropertyValueOf(objectData, "cmis:path");
	}

	public long getCreationDate() {
		return getCreationDateOf(objectData);
	}

	/**
	 * Expects cmis:creationDate to be present; a null value or one that is not a Calendar throws
	 * rather than giving a default.
	 */
	public static long getCreationDateOf(ObjectData objectData) {
		PropertyData<?> propertyData = objectData.getProperties().getProperties().get("cmis:creationDate");
		Object value = propertyData.getFirstValue();
		if (!(value instanceof java.util.Calendar)) {
			throw new CmisRuntimeException("Wrong type: expected a java.util.Calendar as value of cmis:creationDate");
		}

		java.util.Calendar calendar = (java.util.Calendar) value;
		return calendar.getTimeInMillis();
	}


	/**
	 * Takes the last element, so the result is the latest date only when the list is sorted
	 * ascending by creation date, as the iterator's queries are; gives null for a null or empty
	 * list.
	 */
	public static Long getLastCreationDateOfList(List<ObjectDataMongo> objects) {
		if (objects == null || objects.size() == 0) {
			return null;
		}

		ObjectDataMongo lastObject = objects.get(objects.size() - 1);
		return getCreationDateOf(lastObject);
	}

	public String getContentStreamId() {
		return getStringPropertyValue("cmis:contentStreamId");
	}

	/**
	 * True only when sap:tags is present and one of its values equals "ecm:final"; a missing
	 * property gives false.
	 */
	public boolean isTaggedAsFinal() {
		List<?> tags = getStringPropertyValues("sap:tags");
		if (tags != null) {
			if (tags.contains("ecm:final")) {
				return true;
			}
		}

		return false;
	}


	public Properties getProperties() {
		return objectData.getProperties();
	}

	private String getStringPropertyValue(String propertyName) {
		return getStringPropertyValueOf(objectData, propertyName);
	}


	/**
	 * A property that is present but has a null first value also fails the instanceof test and
	 * throws.
	 */
	private static String getStringPropertyValueOf(ObjectData objectData, String propertyName) {
		PropertyData<?> propertyData = objectData.getProperties().getProperties().get(propertyName);
		if (propertyData == null) {
			return null;
		}

		Object value = propertyData.getFirstValue();
		if (!(value instanceof String)) {
			throw new CmisRuntimeException("Wrong type: expected a string as value of " + propertyName);
		}
		return (String) value;
	}

	/**
	 * Returns all values of the property unchanged, or null when it is absent, with no type check.
	 */
	private List<?> getStringPropertyValues(String propertyName) {
		PropertyData<?> propertyData = objectData.getProperties().getProperties().get(propertyName);
		if (propertyData == null) {
			return null;
		}

		List<?> values = propertyData.getValues();
		return values;
	}

}
