/*
 * Describes a CMIS string property definition over String values, with a maximum length taken from
 * a shared constant rather than from per-instance data. The no-argument and id constructors set
 * the type to STRING, and the copy constructor leaves the type to the superclass. Default values
 * pass through unchanged, and comparison checks only the abstract fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import com.sap.ecm.gateway.commons.util.Const;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyStringDefinitionMongo extends
		AbstractPropertyDefinitionMongo<String> implements
		PropertyStringDefinition {

	private static final long serialVersionUID = 1L;

	public PropertyStringDefinitionMongo() {
		setPropertyType(PropertyType.STRING);
	}

	public PropertyStringDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.STRING);
	}

	public PropertyStringDefinitionMongo(PropertyStringDefinition propDef) {
		super((PropertyDefinition) propDef);
	}

	/**
	 * Every instance reports the same limit, whatever definition it was copied from.
	 */
	public BigInteger getMaxLength() {
		return Const.MAX_SIZE_OF_ONE_PROP_VALUE_BIG_INT;
	}

	@Override
	protected String createDefaultValue(String s) {
		return s;
	}

	@Override
	protected List<String> createDefaultValueList() {
		return new ArrayList<String>();
	}

	@Override
	public boolean samePropertyDef(AbstractPropertyDefinitionMongo<?> otherPropDef) {
		return sameAbstractPropertyDef(otherPropDef);
	}

}
