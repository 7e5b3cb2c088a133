/*
 * Holds an ID-typed property as a list of Strings; writing to and reading from Mongo are identity
 * conversions plus a String cast, and size is measured in characters.
 */
package com.sap.ecm.gateway.data.property;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyIdMongo extends AbstractPropertyMongo<String> implements
		PropertyId {

	public PropertyIdMongo(){
	
	}
	
	public PropertyIdMongo(String id, List<String> values){
		setId(id);
		setValues(values);
	}

	public PropertyIdMongo(String id, String value){
		setId(id);
		setValue(value);
	}

	public PropertyIdMongo(PropertyData<?> p, List<String> values){
		super(p, values);
	}
	
	@Override
	public String getType() {
		return PropertyType.ID.value();
	}

	@Override
	public Object getMongoValue(String value) {
		return value;
	}

	/**
	 * A stored value that is not a String fails the cast with ClassCastException.
	 */
	@Override
	String getValueFromMongoValue(Object mongoValue) {
		return (String) mongoValue;
	}

	/**
	 * Total character count over all values, so ["x1", "y22"] yields 5.
	 */
	@Override
	public int getValueSize() {
		int counter = 0;
		List<String> valuesAsReference = getValuesAsReference();
		for(String next : valuesAsReference){
			counter += next.length();
		}
		return counter;
	}

	/**
	 * Length of the longest non-null value, starting from 0 so that an empty list yields 0; ["x1",
	 * "y22"] yields 3.
	 */
	@Override
	public int getMaxValueSize() {
		int maxSize = 0;
		List<String> valuesAsReference = getValuesAsReference();
		for(String next : valuesAsReference){
			if(next != null && next.length() > maxSize){
				maxSize = next.length();
			}
		}
		return maxSize;
	}

	 
}
