package com.sap.ecm.gateway.transfer;

import java.util.Calendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * A TransferObject wraps the data of an object (properties) which shall be
 * inserted into the local target database.
 * 
 */
public class TransferObject {
	private ObjectData objectData;

	public TransferObject(ObjectData objectData) {
		this.objectData = objectData;
	}

	public ObjectData getObjectData() {
		return objectData;
	}


	/**
	 * @return The object's Id.
	 */
	public String getObjectId() {
		return objectData.getId();
	}

	/**
	 * @return The parent's Id.
	 */
	public String getParentId() {
		// Only the first value of this possibly multi-valued property is returned, so an object
		// with several parents reports just one.
		return getStringPropertyValue("sap:parentIds");
	}

	/**
	 * @return The object's name.
	 */
	public String getName() {
		return getStringPropertyValue("cmis:name");
	}

	/**
	 * @return The object's base-type-id.
	 */
	public String getBaseTypeId() {
		return getStringPropertyValue("cmis:baseTypeId");
	}

	/**
	 * @return The object's object-type-id.
	 */
	public String getObjectTypeId() {
		return getStringPropertyValue("cmis:objectTypeId");
	}

	/**
	 * @return The object's change token.
	 */
	public String getChangeToken() {
		return getStringPropertyValue("cmis:changeToken");
	}

	/**
	 * @return Whether the object's base type is "cmis:document".
	 */
	public boolean isDocument() {
		// The base type comes from the object data itself, not from the cmis:baseTypeId property
		// that getBaseTypeId reads.
		return BaseTypeId.CMIS_DOCUMENT.equals(objectData.getBaseTypeId());
	}

	/**
	 * @return Whether the object's base type is "cmis:folder".
	 */
	public boolean isFolder() {
		return BaseTypeId.CMIS_FOLDER.equals(objectData.getBaseTypeId());
	}

	/**
	 * @return Whether the object is a private working copy.
	 */
	public boolean isPrivateWorkingCopy() {
		// A missing or null value counts as false, so objects from sources without this property
		// are treated as normal versions.
		return getBooleanPropertyValue("sap:ispwc", false);
	}

	/**
	 * @return Whether the object's version series is checked out.
	 */
	public boolean isVersionSeriesCheckedOut() {
		return getBooleanPropertyValue("cmis:isVersionSeriesCheckedOut", false);
	}

	/**
	 * @return The object's version series' checked out Id.
	 */
	public String getVersionSeriesCheckedOutId() {
		return getStringPropertyValue("cmis:versionSeriesCheckedOutId");
	}

	/**
	 * @return Whether the object is a major or minor version.
	 */
	public boolean isMajorVersion() {
		return getBooleanPropertyValue("cmis:isMajorVersion", false);
	}

	/**
	 * @return The object's version series id.
	 */
	public String getVersionSeriesId() {
		return getStringPropertyValue("cmis:versionSeriesId");
	}

	/**
	 * @return The object's next-version-id.
	 */
	public String getNextVersionId() {
		return getStringPropertyValue("sap:nextVersionId");
	}

	/**
	 * @return The object's checkin comment.
	 */
	public String getCheckInComment() {
		return getStringPropertyValue("cmis:checkinComment");
	}

	/**
	 * @return The object's path.
	 */
	public String getPath() {
		return getStringPropertyValue("cmis:path");
	}

	/**
	 * @return The object's last modification date.
	 */
	public long getModificationDate() {
		return getModificationDateOf(objectData);
	}

	/**
	 * @return The object's last modification date.
	 */
	public static long getModificationDateOf(ObjectData objectData) {
		// Unlike the other getters, a missing cmis:lastModificationDate is not tolerated here; a
		// non-Calendar value is rejected with a CmisRuntimeException.
		PropertyData<?> propertyData = (PropertyData<?>) objectData.getProperties().getProperties().get("cmis:lastModificationDate");
		Object value = propertyData.getFirstValue();
		if (!(value instanceof Calendar)) {
			throw new CmisRuntimeException("Wrong type: expected a java.util.Calendar as value of cmis:lastModificationDate");
		}
		Calendar calendar = (Calendar) value;
		return calendar.getTimeInMillis();
	}


	/**
	 * @return The content stream's id.
	 */
	public String getContentStreamId() {
		return getStringPropertyValue("cmis:contentStreamId");
	}


	/**
	 * @return The entire properties.
	 */
	public Properties getProperties() {
		return objectData.getProperties();
	}

	/**
	 * A missing property or a null first value both return null; a value of another type throws
	 * instead of being converted.
	 */
	private String getStringPropertyValue(String propertyName) {
		PropertyData<?> propertyData = (PropertyData<?>) objectData.getProperties().getProperties().get(propertyName);
		if (propertyData == null) {
			return null;
		}
		Object value = propertyData.getFirstValue();
		if (value == null) {
			return null;
		}
		if (!(value instanceof String)) {
			throw new CmisRuntimeException("Wrong type: expected a string as value of " + propertyName);
		}
		return (String) value;
	}

	/**
	 * 
	 * @param propertyName
	 * @return The string-values of some property.
	 */
	public List<?> getStringPropertyValues(String propertyName) {
		PropertyData<?> propertyData = (PropertyData<?>) objectData.getProperties().getProperties().get(propertyName);
		if (propertyData == null) {
			return null;
		}

		// Values are returned as they are, without any check that they are strings, despite the
		// method name.
		@SuppressWarnings("rawtypes")
		List values = propertyData.getValues();
		return values;
	}

	/**
	 * Missing properties and null values fall back to the default; a non-Boolean value throws.
	 */
	private boolean getBooleanPropertyValue(String propertyName, boolean defaultValue) {
		PropertyData<?> propertyData = (PropertyData<?>) objectData.getProperties().getProperties().get(propertyName);
		if (propertyData == null) {
			return defaultValue;
		}
		Object value = propertyData.getFirstValue();
		if (value == null) {
			return defaultValue;
		}
		if (!(value instanceof Boolean)) {
			throw new CmisRuntimeException("Wrong type: expected a boolean as value of " + propertyName);
		}
		return ((Boolean) value).booleanValue();
	}

	@Override
	public String toString() {
		return String.format("TransferObject [name=%s, objectId=%s, parentId=%s, objectTypeId=%s, baseTypeId=%s]", getName(), getObjectId(), getParentId(), getObjectTypeId(),
				getBaseTypeId());
	}

}
