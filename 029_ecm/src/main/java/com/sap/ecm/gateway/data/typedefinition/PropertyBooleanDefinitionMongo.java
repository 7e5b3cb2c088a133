/*
 * Boolean property definition whose default value passes through unchanged and whose comparison
 * rests only on the shared property checks.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyBooleanDefinitionMongo extends
		AbstractPropertyDefinitionMongo<Boolean> implements
		PropertyBooleanDefinition
{

	private static final long serialVersionUID = 1L;

	/**
	 * The no-arg and name constructors set the BOOLEAN property type themselves; the copying
	 * constructor leaves that to the superclass.
	 */
	public PropertyBooleanDefinitionMongo()
	{
		setPropertyType(PropertyType.BOOLEAN);
	}

	public PropertyBooleanDefinitionMongo(String name)
	{
		super(name);
		setPropertyType(PropertyType.BOOLEAN);
	}

	public PropertyBooleanDefinitionMongo(PropertyBooleanDefinition propDef)
	{
		super((PropertyDefinition) propDef);
	}

	/**
	 * Returns the given value as is, null included.
	 */
	@Override
	protected Boolean createDefaultValue(Boolean v)
	{
		return v;
	}

	/**
	 * A new empty list on each call, so callers never share one instance.
	 */
	@Override
	protected List<Boolean> createDefaultValueList()
	{
		return new ArrayList<Boolean>();
	}

	/**
	 * Adds no Boolean-specific fields, so sameAbstractPropertyDef alone decides.
	 */
	@Override
	public boolean samePropertyDef(
			final AbstractPropertyDefinitionMongo<?> otherPropDef)
	{
		return sameAbstractPropertyDef(otherPropDef);
	}

}
