/*
 * Represents an integer property whose BigInteger values must fit in a Java long. setValues
 * rejects anything outside that range, Mongo stores each value as a long, and reading converts the
 * stored Long back. Size is a fixed 4 per value whatever the magnitude.
 */
package com.sap.ecm.gateway.data.property;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyInteger;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;

public class PropertyIntegerMongo extends AbstractPropertyMongo<BigInteger> implements PropertyInteger{

	/**
	 * The bounds of long as BigInteger, used by setValues for the range check.
	 */
	private final static BigInteger MAX_VALUE = new BigInteger(new Long(Long.MAX_VALUE).toString());
	private final static BigInteger MIN_VALUE = new BigInteger(new Long(Long.MIN_VALUE).toString());

	public PropertyIntegerMongo(){}
	
	public PropertyIntegerMongo(String id, List<BigInteger> values){
		setId(id);
		setValues(values);
	}

	public PropertyIntegerMongo(String id, BigInteger value){
		setId(id);
		setValue(value);
	}

	public PropertyIntegerMongo(PropertyData<?> p, List<BigInteger> values){
		super(p, values);
	}
	
	/**
	 * Null lists pass unchecked. For each value, compareTo returns -1 below MIN_VALUE or 1 above
	 * MAX_VALUE, so 2^63 compares as 1 and throws CmisConstraintException before anything is
	 * stored.
	 */
	@Override
	public void setValues(List<BigInteger> values){
		if(values != null){
			//check range to be in long range
			for(BigInteger val : values){
				if((val.compareTo(MIN_VALUE) == -1) || (val.compareTo(MAX_VALUE)==1)){
					throw new CmisConstraintException("An integer value has to in the range of Long but has value " +val.toString());
				}
			}
		}
		super.setValues(values);
	}
	
	@Override
	public String getType() {
		return PropertyType.INTEGER.value();
	}

	@Override
	public Object getMongoValue(BigInteger value) {
		return value.longValue();
	}

	/**
	 * Expects the stored object to be a Long; 42L becomes BigInteger 42.
	 */
	@Override
	BigInteger getValueFromMongoValue(Object mongoValue) {
		return BigInteger.valueOf((Long)mongoValue);
	}

	/**
	 * Three values give 12.
	 */
	@Override
	public int getValueSize() {
		return 4 * getNumberOfValues(); 
	} 

	@Override
	public int getMaxValueSize() {
		if( getNumberOfValues() > 0) {
			return 4;
		}else{
			return 0;
		}
	}

}
