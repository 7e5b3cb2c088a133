/*
 * Describes a CMIS id property definition over String values and adds no state beyond
 * AbstractPropertyDefinitionMongo. Only the no-argument and id constructors set the type to ID.
 * Default values pass through createDefaultValue unchanged, createDefaultValueList returns a new
 * empty list on each call, and samePropertyDef compares just the shared fields.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIdDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyIdDefinitionMongo extends
		AbstractPropertyDefinitionMongo<String> implements PropertyIdDefinition {

	private static final long serialVersionUID = 1L;

	public PropertyIdDefinitionMongo() {
		setPropertyType(PropertyType.ID);
	}

	public PropertyIdDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.ID);
	}

	public PropertyIdDefinitionMongo(PropertyIdDefinition propDef) {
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
