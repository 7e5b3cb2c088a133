/*
 * Builds the typed Mongo property objects used for CMIS data, with one pair of create methods per
 * property type. Each single-value overload wraps a non-null value in a one-element list, or
 * passes a null list for a null value, and then calls its list overload. That overload looks the
 * definition up in the type definition by id and throws a CMIS runtime exception from Tracer
 * unless its PropertyType matches. It then copies the id, query name, display name and local name
 * onto a new property and sets the values. createNotSetProperty instead starts from a definition
 * passed in directly, creates an empty property of the matching class and fills defaults for a few
 * standard CMIS ids.
 */
package com.sap.ecm.gateway.data.property;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.log4j.Logger;

/**
 * We use this class to create typed properties only
 *
 */
public class PropertyFactory {

   	/**
   	 * Passed to Tracer so that failures raised here are logged under this class.
   	 */
   	private static Logger logger = Logger.getLogger(PropertyFactory.class);
	
	/**
	 * Private so that the class is used only through its static methods.
	 */
	private PropertyFactory(){
		
	}
	
	/**
	 * For value "a" the list overload receives ["a"]; for null it receives a null list rather than
	 * an empty one, so the resulting property is given null values.
	 */
	public static PropertyStringMongo createStringProp(String propertyId, String value, TypeDefinition typeDef){
		List<String> values = null;
		if(value !=null){
			values = new ArrayList<String>();
			values.add(value);
		}
		return createStringProp(propertyId, values, typeDef);
	}
	
	/**
	 * propertyId must be defined in typeDef and its definition must be an
	 * AbstractPropertyDefinitionMongo, because the result is cast and dereferenced with no check.
	 * The property takes its id and names from the definition, and values is handed to setValues
	 * as passed.
	 */
	public static PropertyStringMongo createStringProp(String propertyId, List<String> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		// A mismatch, such as asking for a String property on an INTEGER definition, throws before
		// any property object is created.
		if(propType != PropertyType.STRING){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type String", null,null,null, logger);
		}
		PropertyStringMongo prop = new PropertyStringMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}

	/**
	 * Same wrapping as the String form: true becomes [true], and null becomes a null list.
	 */
	public static PropertyBooleanMongo createBooleanProp(String propertyId, Boolean value, TypeDefinition typeDef){
		List<Boolean> values = null;
		if(value !=null){
			values = new ArrayList<Boolean>();
			values.add(value);
		}
		return createBooleanProp(propertyId, values, typeDef);
	}
	
	/**
	 * Requires a BOOLEAN definition and throws otherwise; on a match it builds the property
	 * exactly like createStringProp.
	 */
	public static PropertyBooleanMongo createBooleanProp(String propertyId, List<Boolean> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.BOOLEAN){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type Boolean", null,null,null, logger);
		}
		PropertyBooleanMongo prop = new PropertyBooleanMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	public static PropertyDateTimeMongo createDateTimeProp(String propertyId, GregorianCalendar value, TypeDefinition typeDef){
		List<GregorianCalendar> values = null;
		if(value !=null){
			values = new ArrayList<GregorianCalendar>();
			values.add(value);
		}
		return createDateTimeProp(propertyId, values, typeDef);
	}
		
	/**
	 * Only DATETIME definitions are accepted, and the list reaches setValues as given.
	 */
	public static PropertyDateTimeMongo createDateTimeProp(String propertyId, List<GregorianCalendar> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.DATETIME){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type GregorianCalendar", null,null,null, logger);
		}
		PropertyDateTimeMongo prop = new PropertyDateTimeMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	public static PropertyDecimalMongo createDecimalProp(String propertyId, BigDecimal value, TypeDefinition typeDef){
		List<BigDecimal> values = null;
		if(value !=null){
			values = new ArrayList<BigDecimal>();
			values.add(value);
		}
		return createDecimalProp(propertyId, values, typeDef);
	}
	
	/**
	 * Accepts DECIMAL definitions only; this method does no rounding or range check of its own.
	 */
	public static PropertyDecimalMongo createDecimalProp(String propertyId, List<BigDecimal> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.DECIMAL){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type DECIMAL", null,null,null, logger);
		}
		PropertyDecimalMongo prop = new PropertyDecimalMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}

	public static PropertyHtmlMongo createHtmlProp(String propertyId, String value, TypeDefinition typeDef){
		List<String> values = null;
		if(value !=null){
			values = new ArrayList<String>();
			values.add(value);
		}
		return createHtmlProp(propertyId, values, typeDef);
	}
	
	/**
	 * HTML properties hold String values just as STRING ones do, but the definition must be of
	 * type HTML or the call throws.
	 */
	public static PropertyHtmlMongo createHtmlProp(String propertyId, List<String> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.HTML){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type HTML", null,null,null, logger);
		}
		PropertyHtmlMongo prop = new PropertyHtmlMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	public static PropertyIdMongo createIdProp(String propertyId, String value, TypeDefinition typeDef){
		List<String> values = null;
		if(value !=null){
			values = new ArrayList<String>();
			values.add(value);
		}
		return createIdProp(propertyId, values, typeDef);
	}
	
	/**
	 * Rejects any definition not of type ID; otherwise it fills the same four metadata fields and
	 * the values.
	 */
	public static PropertyIdMongo createIdProp(String propertyId, List<String> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.ID){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type ID", null,null,null, logger);
		}
		PropertyIdMongo prop = new PropertyIdMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	public static PropertyIntegerMongo createIntegerProp(String propertyId, BigInteger value, TypeDefinition typeDef){
		List<BigInteger> values = null;
		if(value !=null){
			values = new ArrayList<BigInteger>();
			values.add(value);
		}
		return createIntegerProp(propertyId, values, typeDef);
	}
	
	/**
	 * Values pass through PropertyIntegerMongo.setValues, so once the type check succeeds, a value
	 * outside the long range throws CmisConstraintException.
	 */
	public static PropertyIntegerMongo createIntegerProp(String propertyId, List<BigInteger> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.INTEGER){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type INTEGER", null,null,null, logger);
		}
		PropertyIntegerMongo prop = new PropertyIntegerMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	public static PropertyUriMongo createUriProp(String propertyId, String value, TypeDefinition typeDef){
		List<String> values = null;
		if(value !=null){
			values = new ArrayList<String>();
			values.add(value);
		}
		return createUriProp(propertyId, values, typeDef);
	}
	
	/**
	 * Needs a URI definition; the String values are set as supplied.
	 */
	public static PropertyUriMongo createUriProp(String propertyId, List<String> values, TypeDefinition typeDef){
		AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) typeDef.getPropertyDefinitions().get(propertyId);
		PropertyType propType = propDef.getPropertyType();
		if(propType != PropertyType.URI){
			throw Tracer.createCmisRuntimeException("Property "+propertyId+"is not of type URI", null,null,null, logger);
		}
		PropertyUriMongo prop = new PropertyUriMongo();
		prop.setId(propDef.getId());
		prop.setQueryName(propDef.getQueryName());
		prop.setDisplayName(propDef.getDisplayName());
		prop.setLocalName(propDef.getLocalName());
		prop.setValues(values);
		return prop;
	}
	
	/**
	 * Creates a property that carries the definition's metadata but usually no value, for a
	 * definition passed in directly rather than looked up. Defaults depend on the definition id:
	 * several version and immutability flags become false, the private-working-copy flag follows
	 * isPwc, the version series id takes objectId, the version label gets a placeholder, and the
	 * content stream file name takes name when contentStreamId is set. Any other id in a supported
	 * type is left without a value.
	 */
	public static AbstractPropertyMongo<?> createNotSetProperty(PropertyDefinition<?> propDef, String name, String objectId, String contentStreamId, Boolean isPwc) {
			
		AbstractPropertyMongo<?> pd = null;
		PropertyType propType = propDef.getPropertyType();
		switch(propType){
			case BOOLEAN:{
				PropertyBooleanMongo tmpBooleanProp = new PropertyBooleanMongo();
				// Each of these five flags is created as false rather than left empty.
				if(propDef.getId().equals(PropertyIds.IS_IMMUTABLE) ||
						propDef.getId().equals(PropertyIds.IS_LATEST_VERSION) ||
						propDef.getId().equals(PropertyIds.IS_MAJOR_VERSION) ||
						propDef.getId().equals(PropertyIds.IS_LATEST_MAJOR_VERSION) ||
						propDef.getId().equals(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT)){
					tmpBooleanProp.setValue(false);
				}else if(propDef.getId().equals(PropertyIds.IS_PRIVATE_WORKING_COPY)) {
					// isPwc may be null; Boolean.TRUE.equals treats null like false, so only an
					// explicit true marks the property true.
					if(Boolean.TRUE.equals(isPwc)) {
						tmpBooleanProp.setValue(true);
					}
					else{
						tmpBooleanProp.setValue(false);
					}
				}
				pd = tmpBooleanProp;
				break;
			}
			case DATETIME: pd = new PropertyDateTimeMongo(); break;
			case DECIMAL: pd = new PropertyDecimalMongo(); break;
			case HTML: pd = new PropertyHtmlMongo(); break;
			case ID: {
				PropertyIdMongo tmpIdProp = new PropertyIdMongo(); 
				// An objectId of "abc" becomes the value; a null objectId gives the literal "not
				// set" instead of an empty property.
				if(propDef.getId().equals(PropertyIds.VERSION_SERIES_ID)){
					if(objectId !=null){
						tmpIdProp.setValue(objectId);
					}
					else{
						tmpIdProp.setValue("not set");
					}
				}
				pd = tmpIdProp;
				break;
			}
			case INTEGER: {
				PropertyIntegerMongo tmpIntegerProp = new PropertyIntegerMongo(); 
				// An INTEGER definition whose id is VERSION_SERIES_ID receives -1; every other
				// INTEGER definition gets no value.
				if(propDef.getId().equals(PropertyIds.VERSION_SERIES_ID)){
					tmpIntegerProp.setValue(BigInteger.valueOf(-1));
				}
				pd = tmpIntegerProp;
				break;
			}
			case STRING:{
				PropertyStringMongo tmpStringProp = new PropertyStringMongo();
				// VERSION_LABEL always starts as the literal "not set", whatever the other
				// arguments are.
				if (propDef.getId().equals(PropertyIds.VERSION_LABEL)) {
					tmpStringProp.setValue("not set");
				}
				else if(propDef.getId().equals(PropertyIds.CONTENT_STREAM_FILE_NAME)&&(contentStreamId!=null)) {
					tmpStringProp.setValue(name);//name is only set when there is content
				}
				pd = tmpStringProp; 
				break;
			}
			case URI: pd = new PropertyUriMongo(); break;
			// Any PropertyType without a case above throws, so pd is never null after the switch.
			default:{
				throw Tracer.createCmisRuntimeException("Case not implemented: "+propType, null,null,null, logger);
			}
		}
		// Metadata is copied after the switch so that every branch shares it; values set above are
		// kept.
		pd.setId(propDef.getId());
		pd.setQueryName(propDef.getQueryName());
		pd.setDisplayName(propDef.getDisplayName());
		pd.setLocalName(propDef.getLocalName());
		return pd;
		
	}
	
}
