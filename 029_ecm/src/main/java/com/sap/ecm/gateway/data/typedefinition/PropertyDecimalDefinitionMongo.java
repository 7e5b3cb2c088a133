/*
 * Describes a CMIS decimal property definition over BigDecimal values, reporting bounds and 64-bit
 * precision that are class constants rather than per-instance settings. Only the no-argument and
 * id constructors set the type to DECIMAL. The default-value hooks return their input or a new
 * empty list, and equality falls back to the shared abstract comparison.
 */
package com.sap.ecm.gateway.data.typedefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.DecimalPrecision;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class PropertyDecimalDefinitionMongo extends
		AbstractPropertyDefinitionMongo<BigDecimal> implements
		PropertyDecimalDefinition {

	/**
	 * Both bounds go through BigDecimal.valueOf(double), which uses Double.toString, so each holds
	 * the double's short canonical decimal form, not its exact binary expansion; getMinValue and
	 * getMaxValue return them regardless of instance state.
	 */
	public static final BigDecimal MIN_VALUE = BigDecimal
			.valueOf(-1.79769313486231570E+308);
	public static final BigDecimal MAX_VALUE = BigDecimal
			.valueOf(Double.MAX_VALUE);

	private static final long serialVersionUID = 1L;

	public PropertyDecimalDefinitionMongo() {
		setPropertyType(PropertyType.DECIMAL);
	}

	public PropertyDecimalDefinitionMongo(String id) {
		super(id);
		setPropertyType(PropertyType.DECIMAL);
	}

	public PropertyDecimalDefinitionMongo(PropertyDecimalDefinition propDef) {
		super((PropertyDefinition) propDef);
	}

	public BigDecimal getMinValue() {
		return MIN_VALUE;
	}

	public BigDecimal getMaxValue() {
		return MAX_VALUE;
	}

	public DecimalPrecision getPrecision() {
		return DecimalPrecision.BITS64;
	}

	@Override
	protected BigDecimal createDefaultValue(BigDecimal s) {
		return s;
	}

	@Override
	protected List<BigDecimal> createDefaultValueList() {
		return new ArrayList<BigDecimal>();
	}

	@Override
	public boolean samePropertyDef(AbstractPropertyDefinitionMongo<?> otherPropDef) {
		return sameAbstractPropertyDef(otherPropDef);
	}

}
