/*
 * Boolean CMIS property that stores each value in Mongo unchanged and reads it back with a cast.
 * For sizing each value counts one, so two values give getValueSize 2 and getMaxValueSize 1, while
 * no values give 0 for both.
 */
package com.sap.ecm.gateway.data.property;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyBooleanMongo extends AbstractPropertyMongo<Boolean> implements PropertyBoolean {

	public PropertyBooleanMongo() {		
	}
	
	public PropertyBooleanMongo(String id, List<Boolean> values) {
		setId(id);
		setValues(values);
	}
	
	public PropertyBooleanMongo(String id, Boolean value) {
		setId(id);
		setValue(value);
	}
	
	public PropertyBooleanMongo(PropertyData<?> p, List<Boolean> values) {
		super(p, values);
	}

	@Override
	public String getType() {
		return PropertyType.BOOLEAN.value();
	}

	@Override
	public Object getMongoValue(Boolean value) {
		return value;
	}

	/**
	 * The stored object must be a Boolean or null for this cast to succeed.
	 */
	@Override
	Boolean getValueFromMongoValue(Object mongoValue) {
		return (Boolean)mongoValue;
	}

	@Override
	public int getValueSize() {
		return getNumberOfValues();
	}

	@Override
	public int getMaxValueSize() {
		if(getNumberOfValues() > 0) {
			return 1;
		}
		return 0;
	}
}
