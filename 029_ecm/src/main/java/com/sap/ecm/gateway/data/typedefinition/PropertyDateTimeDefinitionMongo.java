/*
 * Describes a CMIS date-time property definition whose values are GregorianCalendar objects, with
 * all shared definition state held in AbstractPropertyDefinitionMongo. The no-argument and id
 * constructors set the type to DATETIME, while the copy constructor leaves the type to the
 * superclass constructor. createDefaultValue returns its argument unchanged, and each
 * createDefaultValueList call returns a new empty ArrayList.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.DateTimeResolution;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyDateTimeDefinitionMongo extends
		AbstractPropertyDefinitionMongo<GregorianCalendar> implements
		PropertyDateTimeDefinition {
	private static final long serialVersionUID = -4597027389100882521L;

	public PropertyDateTimeDefinitionMongo() {
		setPropertyType(PropertyType.DATETIME);
	}

	public PropertyDateTimeDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.DATETIME);
	}

	public PropertyDateTimeDefinitionMongo(PropertyDateTimeDefinition propDef) {
		super((PropertyDefinition) propDef);
	}

	/**
	 * Returns TIME for every instance; no field holds a resolution, so it can be neither changed
	 * nor taken from a copied definition.
	 */
	public DateTimeResolution getDateTimeResolution() {
		return DateTimeResolution.TIME;
	}

	@Override
	protected GregorianCalendar createDefaultValue(GregorianCalendar s) {
		return s;
	}

	@Override
	protected List<GregorianCalendar> createDefaultValueList() {
		return new ArrayList<GregorianCalendar>();
	}

	/**
	 * Compares only the fields checked by sameAbstractPropertyDef, since this class adds no state
	 * of its own.
	 */
	@Override
	public boolean samePropertyDef(AbstractPropertyDefinitionMongo<?> otherPropDef) {
		return sameAbstractPropertyDef(otherPropDef);
	}
}
