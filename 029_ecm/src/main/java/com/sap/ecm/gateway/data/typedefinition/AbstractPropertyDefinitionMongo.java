/*
 * Holds the attributes common to CMIS property definitions of any value type, with defaults for
 * cardinality, updatability and the boolean flags, and exposes them through the PropertyDefinition
 * interface. Typed subclasses are built either from an id, by copying another definition, by the
 * static fromInterface factory switching on the property type, or by toInternalDefinitions
 * choosing a subclass from the interface each definition implements. Every setter first calls
 * checkIfImutable, so once setImutable has been called the object rejects all further changes with
 * a CmisRuntimeException. checkPropertyType validates incoming property data against the
 * definition's type and cardinality, and sameAbstractPropertyDef gives subclasses a field-by-field
 * comparison of the shared attributes.
 */
package com.sap.ecm.gateway.data.typedefinition;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDateTime;
import org.apache.chemistry.opencmis.commons.data.PropertyDecimal;
import org.apache.chemistry.opencmis.commons.data.PropertyHtml;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.data.PropertyInteger;
import org.apache.chemistry.opencmis.commons.data.PropertyString;
import org.apache.chemistry.opencmis.commons.data.PropertyUri;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyHtmlDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIdDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyUriDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Generic over T, the Java value type of the property, which the abstract default-value factories
 * below produce and consume.
 */
public abstract class AbstractPropertyDefinitionMongo<T> extends
		AbstractExtensionMongo implements PropertyDefinition<T> {

    /**
     * Used only to report an unsupported property type from fromInterface.
     */
    private static Logger logger = Logger.getLogger(AbstractPropertyDefinitionMongo.class);
    
	private static final long serialVersionUID = 1L;

	private String id;
	private String localName;
	private String localNamespace;
	private String queryName;
	private String displayName;
	private String description;
	private PropertyType propertyType;
	/**
	 * These initial values stand whenever the copy constructor receives null for the matching
	 * attribute; fromInterface passes through setters and, except for orderable and open-choice,
	 * overwrites them even with null.
	 */
	private Cardinality cardinality = Cardinality.SINGLE;
	private Updatability updatability = Updatability.READWRITE;
	private Boolean isInherited = false;
	private Boolean isQueryable = false;
	private Boolean isOrderable = false;
	private Boolean isRequired = false;
	private Boolean isOpenChoice = true;

	// this flag will internally be set to true to prevent changes in the type
	// definition cache - the public interface will not allow changes because it
	// does not provide setters
	protected boolean isImutable = false;

	/**
	 * Builds one name=value line per field, including the immutability flag, so a dump shows
	 * whether further setter calls would fail.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Property Definition\n");
		result.append("id=" + id + "\n");
		result.append("localName=" + localName + "\n");
		result.append("localNamespace=" + localNamespace + "\n");
		result.append("queryName=" + queryName + "\n");
		result.append("displayName=" + displayName + "\n");
		result.append("description=" + description + "\n");
		result.append("propertyType=" + propertyType + "\n");
		result.append("cardinality=" + cardinality + "\n");
		result.append("updatability=" + updatability + "\n");
		result.append("isInherited=" + isInherited + "\n");
		result.append("isQueryable=" + isQueryable + "\n");
		result.append("isOrderable=" + isOrderable + "\n");
		result.append("isRequired=" + isRequired + "\n");
		result.append("isOpenChoice=" + isOpenChoice + "\n");
		result.append("isImutable=" + isImutable + "\n");
		return result.toString();
	}

	// ------------------------------------------------------------------------
	// Construction
	// ------------------------------------------------------------------------

	public AbstractPropertyDefinitionMongo() {
	}

	/**
	 * Fills local name, query name, display name and description with the id itself, so a
	 * definition created as "myProp" reports "myProp" for all five names. The namespace is a fixed
	 * string and propertyType stays null until set.
	 */
	public AbstractPropertyDefinitionMongo(String id) {
		this.id = id;
		this.localName = id;
		this.localNamespace = "com.sap.ecm";
		this.queryName = this.localName;
		this.displayName = this.localName;
		this.description = this.localName;
	}

	/**
	 * Copies the source attribute by attribute; extensions go to the superclass constructor. A
	 * null source object fails on the first getter call.
	 */
	public AbstractPropertyDefinitionMongo(
			PropertyDefinition<?> propertyDefinition) {
		super(propertyDefinition.getExtensions());
		this.id = propertyDefinition.getId();
		this.localName = propertyDefinition.getLocalName();
		this.localNamespace = propertyDefinition.getLocalNamespace();
		this.queryName = propertyDefinition.getQueryName();
		this.displayName = propertyDefinition.getDisplayName();
		this.description = propertyDefinition.getDescription();
		this.propertyType = propertyDefinition.getPropertyType();

		// Each optional attribute is copied only when non-null, so the field keeps its initial
		// value instead; for example, a source whose isOpenChoice() returns null leaves this
		// definition open-choice true and SINGLE cardinality stays if getCardinality() is null.
		if (propertyDefinition.getCardinality() != null) {
			this.cardinality = propertyDefinition.getCardinality();
		}

		if (propertyDefinition.getUpdatability() != null) {
			this.updatability = propertyDefinition.getUpdatability();
		}

		if (propertyDefinition.isInherited() != null) {
			this.isInherited = propertyDefinition.isInherited();
		}

		if (propertyDefinition.isQueryable() != null) {
			this.isQueryable = propertyDefinition.isQueryable();
		}

		if (propertyDefinition.isOrderable() != null) {
			this.isOrderable = propertyDefinition.isOrderable();
		}

		if (propertyDefinition.isRequired() != null) {
			this.isRequired = propertyDefinition.isRequired();
		}

		if (propertyDefinition.isOpenChoice() != null) {
			this.isOpenChoice = propertyDefinition.isOpenChoice();
		}
	}

	// ------------------------------------------------------------------------
	// Data Access
	// ------------------------------------------------------------------------

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		checkIfImutable();
		this.id = id;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		checkIfImutable();
		this.localName = localName;
	}

	@Override
	public String getLocalNamespace() {
		return localNamespace;
	}

	public void setLocalNamespace(String localNamespace) {
		checkIfImutable();
		this.localNamespace = localNamespace;
	}

	@Override
	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		checkIfImutable();
		this.queryName = queryName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		checkIfImutable();
		this.displayName = displayName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		checkIfImutable();
		this.description = description;
	}

	@Override
	public PropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(PropertyType propertyType) {
		checkIfImutable();
		this.propertyType = propertyType;
	}

	@Override
	public Cardinality getCardinality() {
		return cardinality;
	}

	public void setCardinality(Cardinality cardinality) {
		checkIfImutable();
		this.cardinality = cardinality;
	}

	@Override
	public List<Choice<T>> getChoices() {
		return new ArrayList<Choice<T>>();
	}

	public void setChoices(List<Choice<T>> choiceList) {
		checkIfImutable();
		return;
	}

	/**
	 * Implemented by each typed subclass to produce a value list and a value of type T.
	 */
	protected abstract List<T> createDefaultValueList();

	protected abstract T createDefaultValue(T value);

	public void setDefaultValue(List<T> defaultValue) {
		checkIfImutable();
		return;
	}

	@Override
	public List<T> getDefaultValue() {
		return new ArrayList<T>();
	}

	@Override
	public Updatability getUpdatability() {
		return updatability;
	}

	public void setUpdatability(Updatability updatability) {
		checkIfImutable();
		this.updatability = updatability;
	}

	@Override
	public Boolean isInherited() {
		return isInherited;
	}

	public void setInherited(Boolean isInherited) {
		checkIfImutable();

		this.isInherited = isInherited;
	}

	@Override
	public Boolean isQueryable() {
		return isQueryable;
	}

	public void setQueryable(Boolean isQueryable) {
		checkIfImutable();

		this.isQueryable = isQueryable;
	}

	@Override
	public Boolean isOrderable() {
		return isOrderable;
	}

	/**
	 * A null argument is stored as false, unlike setInherited, setQueryable and setRequired, which
	 * store null unchanged.
	 */
	public void setOrderable(Boolean isOrderable) {
		checkIfImutable();
		if (isOrderable == null) {
			this.isOrderable = false;
		} else {
			this.isOrderable = isOrderable;
		}
	}

	@Override
	public Boolean isRequired() {
		return isRequired;
	}

	public void setRequired(Boolean isRequired) {
		checkIfImutable();

		this.isRequired = isRequired;
	}

	@Override
	public Boolean isOpenChoice() {
		return isOpenChoice;
	}

	/**
	 * A null argument is stored as true, matching the field's initial value.
	 */
	public void setOpenChoice(Boolean isOpenChoice) {
		checkIfImutable();

		if (isOpenChoice == null) {
			this.isOpenChoice = true;
		} else {
			this.isOpenChoice = isOpenChoice;
		}
	}

	// ---
	// Static Methods
	// ---

	public static AbstractPropertyDefinitionMongo<?> fromInterface(
			PropertyDefinition<?> propertyDefinition) {
		// Picks the subclass from getPropertyType(); an unsupported value throws through Tracer
		// before any setter runs, and a null type makes the enum switch throw a
		// NullPointerException. The subclass is created with its no-argument constructor and then
		// filled through setters, which cannot fail here because a new object is not yet
		// immutable.
		AbstractPropertyDefinitionMongo<?> result = null;
		switch (propertyDefinition.getPropertyType()) {
		case BOOLEAN:
			result = new PropertyBooleanDefinitionMongo();
			break;
		case ID:
			result = new PropertyIdDefinitionMongo();
			break;
		case INTEGER:
			result = new PropertyIntegerDefinitionMongo();
			break;
		case DATETIME:
			result = new PropertyDateTimeDefinitionMongo();
			break;
		case DECIMAL:
			result = new PropertyDecimalDefinitionMongo();
			break;
		case HTML:
			result = new PropertyHtmlDefinitionMongo();
			break;
		case STRING:
			result = new PropertyStringDefinitionMongo();
			break;
		case URI:
			result = new PropertyUriDefinitionMongo();
			break;
		default:
			throw Tracer.createCmisRuntimeException(
					("PropertyType not supported: " + propertyDefinition
							.getPropertyType()), null, null, null, logger);
		}

		// Values are passed through unguarded, so a null cardinality, updatability, inherited,
		// queryable or required in the source replaces the defaults with null here; only orderable
		// and open-choice get replacements from their setters.
		result.setCardinality(propertyDefinition.getCardinality());
		result.setDescription(propertyDefinition.getDescription());
		result.setDisplayName(propertyDefinition.getDisplayName());
		result.setExtensions(propertyDefinition.getExtensions());
		result.setId(propertyDefinition.getId());
		result.setInherited(propertyDefinition.isInherited());
		result.setLocalName(propertyDefinition.getLocalName());
		result.setLocalNamespace(propertyDefinition.getLocalNamespace());
		result.setOpenChoice(propertyDefinition.isOpenChoice());
		result.setOrderable(propertyDefinition.isOrderable());
		result.setPropertyType(propertyDefinition.getPropertyType());
		result.setQueryable(propertyDefinition.isQueryable());
		result.setQueryName(propertyDefinition.getQueryName());
		result.setRequired(propertyDefinition.isRequired());
		result.setUpdatability(propertyDefinition.getUpdatability());

		return result;
	}

	
	
	/**
	 * Throws a CmisConstraintException when the data's interface does not match the declared type,
	 * for example PropertyString data checked against an INTEGER definition, or when a SINGLE
	 * property receives more than one value, for example a list of two strings. Null value lists
	 * and lists of zero or one value pass the cardinality check. Data implementing none of the
	 * eight listed interfaces passes the type check unchecked.
	 */
	public void checkPropertyType(PropertyData<?> propertyData) {
		if( (propertyData instanceof PropertyBoolean && getPropertyType() != PropertyType.BOOLEAN)
				|| (propertyData instanceof PropertyDateTime && getPropertyType() != PropertyType.DATETIME)
				|| (propertyData instanceof PropertyDecimal && getPropertyType() != PropertyType.DECIMAL)
				|| (propertyData instanceof PropertyHtml && getPropertyType() != PropertyType.HTML)
				|| (propertyData instanceof PropertyId && getPropertyType() != PropertyType.ID)
				|| (propertyData instanceof PropertyInteger && getPropertyType() != PropertyType.INTEGER)
				|| (propertyData instanceof PropertyString && getPropertyType() != PropertyType.STRING)
				|| (propertyData instanceof PropertyUri && getPropertyType() != PropertyType.URI) )
		    {
		    	throw new CmisConstraintException("Property "+propertyData.getId()+" is not of the correct type");		    	 
		    } else if( propertyData.getValues()!=null && propertyData.getValues().size()>1 && 
		    		getCardinality()==Cardinality.SINGLE ) {
		    	throw new CmisConstraintException("Property "+propertyData.getId()+" is a single value property");    	
		    }		    
		
	}
	  	    
	
	/**
	 * Converts a map of definitions into this class's subclasses while keeping the source
	 * iteration order, since results go into a LinkedHashMap under the same keys. A null map
	 * yields an empty map. When copyProperties is false, entries that already are instances of
	 * this class are put in as they are, so the returned map shares those objects with the caller
	 * and setImutable or setter calls on one affect the other. Otherwise each entry is copied
	 * through the subclass copy constructor chosen by its definition interface; a definition
	 * implementing none of the eight interfaces throws a CmisInvalidArgumentException and the
	 * partial result is discarded.
	 */
	public static LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>> toInternalDefinitions(
			Map<String, PropertyDefinition<?>> propertyDefinitions,
			boolean copyProperties) {
		
		LinkedHashMap<String, AbstractPropertyDefinitionMongo<?>> result = new LinkedHashMap<>();
		if( propertyDefinitions==null) return result;
				
		Iterator<Entry<String,PropertyDefinition<?>> > it = propertyDefinitions.entrySet().iterator();		
				 
		while( it.hasNext() ) {
			Entry<String,PropertyDefinition<?>> next = it.next();
			PropertyDefinition<?> nextPropDef = next.getValue();			
			
			// Copying is also forced for definitions from other implementations, since they cannot
			// be cast to this class.
			if(copyProperties==false && nextPropDef instanceof AbstractPropertyDefinitionMongo ) {
				result.put(next.getKey(), (AbstractPropertyDefinitionMongo<?>)nextPropDef);
			} else {
				AbstractPropertyDefinitionMongo<?> internalPropDef;
				if( nextPropDef instanceof PropertyBooleanDefinition ) {
					internalPropDef = new PropertyBooleanDefinitionMongo( (PropertyBooleanDefinition)nextPropDef );
				} else if( nextPropDef instanceof PropertyDateTimeDefinition ) {
					internalPropDef = new PropertyDateTimeDefinitionMongo( (PropertyDateTimeDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyDecimalDefinition  ) {
					internalPropDef = new PropertyDecimalDefinitionMongo( (PropertyDecimalDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyHtmlDefinition  ) {
					internalPropDef = new PropertyHtmlDefinitionMongo( (PropertyHtmlDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyIdDefinition  ) {
					internalPropDef = new PropertyIdDefinitionMongo( (PropertyIdDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyIntegerDefinition  ) {
					internalPropDef = new PropertyIntegerDefinitionMongo( (PropertyIntegerDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyStringDefinition  ) {
					internalPropDef = new PropertyStringDefinitionMongo( (PropertyStringDefinition)nextPropDef );
				} else if ( nextPropDef instanceof PropertyUriDefinition  ) {
					internalPropDef = new PropertyUriDefinitionMongo( (PropertyUriDefinition)nextPropDef );
				} else
					throw new CmisInvalidArgumentException("invalid property type: "+nextPropDef.getClass());
				
				result.put(next.getKey(), internalPropDef);													
				
			}
		}
		
		return result;
	}

	// ---
	// Hashing and Comparison
	// ---
	
	public abstract boolean samePropertyDef(AbstractPropertyDefinitionMongo<?> other);
	
	/**
	 * Returns true only when both objects have exactly the same runtime class and every shared
	 * attribute matches, with two nulls counting as equal. Extensions, choices, default values and
	 * the immutability flag are not compared; samePropertyDef in each subclass is where
	 * type-specific attributes belong.
	 */
	protected boolean sameAbstractPropertyDef(AbstractPropertyDefinitionMongo<?> other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		// getClass rather than instanceof, so a string definition never equals an id definition
		// even if all shared fields agree.
		if (this.getClass() != other.getClass())
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (cardinality != other.cardinality)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (isInherited == null) {
			if (other.isInherited != null)
				return false;
		} else if (!isInherited.equals(other.isInherited))
			return false;
		if (isOpenChoice == null) {
			if (other.isOpenChoice != null)
				return false;
		} else if (!isOpenChoice.equals(other.isOpenChoice))
			return false;
		if (isOrderable == null) {
			if (other.isOrderable != null)
				return false;
		} else if (!isOrderable.equals(other.isOrderable))
			return false;
		if (isQueryable == null) {
			if (other.isQueryable != null)
				return false;
		} else if (!isQueryable.equals(other.isQueryable))
			return false;
		if (isRequired == null) {
			if (other.isRequired != null)
				return false;
		} else if (!isRequired.equals(other.isRequired))
			return false;
		if (localName == null) {
			if (other.localName != null)
				return false;
		} else if (!localName.equals(other.localName))
			return false;
		if (localNamespace == null) {
			if (other.localNamespace != null)
				return false;
		} else if (!localNamespace.equals(other.localNamespace))
			return false;
		if (propertyType != other.propertyType)
			return false;
		if (queryName == null) {
			if (other.queryName != null)
				return false;
		} else if (!queryName.equals(other.queryName))
			return false;
		if (updatability != other.updatability)
			return false;
		return true;
	}
	
	// ---
	// private methods
	// ---

	protected void checkIfImutable() {
		// Called as the first step of every setter, so a rejected call leaves the field unchanged.
		if (isImutable) {
			throw new CmisRuntimeException("type is immutable");
		}
	}

	/**
	 * One-way switch: nothing in this class sets the flag back to false, so a definition stays
	 * read-only through its setters for the rest of its life.
	 */
	public void setImutable() {
		if (!isImutable)
			isImutable = true;
	}
}
