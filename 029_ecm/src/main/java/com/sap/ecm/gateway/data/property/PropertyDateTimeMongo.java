/*
 * DateTime CMIS property that stores each calendar in Mongo as epoch milliseconds and rebuilds a
 * UTC calendar on reading, so the instant survives but the original time zone does not. Each value
 * counts 4 toward getValueSize, so three values give 12, and getMaxValueSize is 4 when any value
 * is present.
 */
package com.sap.ecm.gateway.data.property;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDateTime;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyDateTimeMongo extends AbstractPropertyMongo<GregorianCalendar> implements PropertyDateTime {

	private static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC"); 
	
	public PropertyDateTimeMongo() {		
	}
	
	public PropertyDateTimeMongo(String id, List<GregorianCalendar> values) {
		setId(id);
		setValues(values);
	}
	
	public PropertyDateTimeMongo(String id, GregorianCalendar value) {
		setId(id);
		setValue(value);
	}

	public PropertyDateTimeMongo(PropertyData<?> p, List<GregorianCalendar> values) {
		super(p, values);
	}

	@Override
	public String getType() {
		return PropertyType.DATETIME.value();
	}

	/**
	 * Only the instant in milliseconds is kept; the time zone and calendar settings of the given
	 * value are dropped.
	 */
	@Override
	public Object getMongoValue(GregorianCalendar value) {
		return value.getTimeInMillis();
	}

	/**
	 * Expects the stored value to be a Long, as getMongoValue writes it.
	 */
	@Override
	GregorianCalendar getValueFromMongoValue(Object mongoValue) {
		GregorianCalendar cal = new GregorianCalendar(TIME_ZONE_UTC);
		cal.setTimeInMillis((Long)mongoValue);
		return cal;
	}

	@Override
	public int getValueSize() {
		return 4 * getNumberOfValues();
	}

	@Override
	public int getMaxValueSize() {
		if(getNumberOfValues() > 0) {
			return 4;
		}
		return 0;
	}
}
