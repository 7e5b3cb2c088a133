/*
 * Describes a CMIS URI property definition over String values and adds no fields of its own. The
 * no-argument and id constructors set the type to URI, and the copy constructor leaves the type to
 * the superclass. createDefaultValue is an identity, createDefaultValueList returns a new empty
 * list on each call, and samePropertyDef compares only the shared fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyUriDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyUriDefinitionMongo extends
		AbstractPropertyDefinitionMongo<String> implements PropertyUriDefinition {

	private static final long serialVersionUID = 1L;

	public PropertyUriDefinitionMongo() {
		setPropertyType(PropertyType.URI);
	}

	public PropertyUriDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.URI);
	}

	public PropertyUriDefinitionMongo(PropertyUriDefinition propDef) {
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
