/*
 * Models a STRING property with String values passed to and from Mongo without conversion; the
 * size methods count characters.
 */
package com.sap.ecm.gateway.data.property;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyString;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyStringMongo extends AbstractPropertyMongo<String> implements PropertyString{
	
	public PropertyStringMongo(){}
	
	public PropertyStringMongo(String id, List<String> values){
		setId(id);
		setValues(values);
	}

	/**
	 * The single-value form goes through setValue, whose handling lives in the superclass.
	 */
	public PropertyStringMongo(String id, String value){
		setId(id);
		setValue(value);
	}

	public PropertyStringMongo(PropertyData<?> p, List<String> values){
		super(p, values);
	}
	
	@Override
	public String getType() {
		return PropertyType.STRING.value();
	}

	@Override
	public Object getMongoValue(String value) {
		return value;
	}

	/**
	 * The cast means a stored value that is not a String raises ClassCastException.
	 */
	@Override
	String getValueFromMongoValue(Object mongoValue) {
		return (String) mongoValue;
	}

	/**
	 * Adds up the value lengths: ["hello", "ab"] totals 7.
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
	 * Tracks the greatest length among non-null values, so ["hello", "ab"] gives 5 and no values
	 * give 0.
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
