/*
 * Describes a CMIS HTML property definition over plain String values and adds no fields of its
 * own. The no-argument and id constructors set the type to HTML, and the copy constructor leaves
 * the type to the superclass. createDefaultValue returns its argument unchanged, each
 * createDefaultValueList call returns a new empty ArrayList, and samePropertyDef checks only the
 * shared fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyHtmlDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyHtmlDefinitionMongo extends
		AbstractPropertyDefinitionMongo<String> implements
		PropertyHtmlDefinition {

	private static final long serialVersionUID = 1L;

	public PropertyHtmlDefinitionMongo() {
		setPropertyType(PropertyType.HTML);
	}

	public PropertyHtmlDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.HTML);
	}

	public PropertyHtmlDefinitionMongo(PropertyHtmlDefinition propDef) {
		super((PropertyDefinition) propDef);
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
