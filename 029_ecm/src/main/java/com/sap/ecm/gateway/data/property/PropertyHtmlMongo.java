/*
 * Represents an HTML-typed property whose values are plain Strings, kept unchanged in both
 * directions of Mongo conversion, with sizes counted in characters.
 */
package com.sap.ecm.gateway.data.property;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyHtml;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyHtmlMongo extends AbstractPropertyMongo<String> implements
		PropertyHtml {

	public PropertyHtmlMongo(){
	
	}
	
	/**
	 * Goes through setId and setValues, so any checks those setters carry apply here too.
	 */
	public PropertyHtmlMongo(String id, List<String> values){
		setId(id);
		setValues(values);
	}

	public PropertyHtmlMongo(String id, String value){
		setId(id);
		setValue(value);
	}

	public PropertyHtmlMongo(PropertyData<?> p, List<String> values){
		super(p, values);
	}
	
	@Override
	public String getType() {
		return PropertyType.HTML.value();
	}

	@Override
	public Object getMongoValue(String value) {
		return value;
	}

	@Override
	String getValueFromMongoValue(Object mongoValue) {
		return (String) mongoValue;
	}

	
	/**
	 * Sums the lengths of all values, so ["ab", "cde"] gives 5.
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
	 * Returns the length of the longest value, skipping null entries; an empty list gives 0, and
	 * ["ab", "cde"] gives 3.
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
