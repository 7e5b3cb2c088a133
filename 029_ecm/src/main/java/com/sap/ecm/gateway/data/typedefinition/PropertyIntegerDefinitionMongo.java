/*
 * Describes a CMIS integer property definition over BigInteger values, with bounds that every
 * instance shares. The no-argument and id constructors set the type to INTEGER, and the copy
 * constructor leaves the type to the superclass. The default-value hooks return the given value or
 * a new empty list, and comparison uses only the abstract fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyIntegerDefinitionMongo extends
		AbstractPropertyDefinitionMongo<BigInteger> implements
		PropertyIntegerDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * The bounds span the signed 64-bit long range, from -9223372036854775808 to
	 * 9223372036854775807; getMinValue and getMaxValue return them regardless of instance state.
	 */
	public static final BigInteger MIN_VALUE = BigInteger.valueOf(
			Long.MIN_VALUE);
	public static final BigInteger MAX_VALUE = BigInteger.valueOf(
			Long.MAX_VALUE);

	public PropertyIntegerDefinitionMongo() {
		setPropertyType(PropertyType.INTEGER);
	}

	public PropertyIntegerDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.INTEGER);
	}

	public PropertyIntegerDefinitionMongo(PropertyIntegerDefinition propDef) {
		super((PropertyDefinition) propDef);
	}

	public BigInteger getMinValue() {
		return MIN_VALUE;
	}

	public BigInteger getMaxValue() {
		return MAX_VALUE;
	}

	@Override
	protected BigInteger createDefaultValue(BigInteger s) {
		return s;
	}

	@Override
	protected List<BigInteger> createDefaultValueList() {
		return new ArrayList<BigInteger>();
	}

	@Override
	public boolean samePropertyDef(AbstractPropertyDefinitionMongo<?> otherPropDef) {
		return sameAbstractPropertyDef(otherPropDef);
	}
}
