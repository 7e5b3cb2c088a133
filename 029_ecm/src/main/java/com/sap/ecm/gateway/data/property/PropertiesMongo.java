/*
 * Holds a CMIS object's properties as a map from property id to AbstractPropertyMongo and exposes
 * that map through the OpenCMIS Properties interface. The constructors and
 * convertExternalToInternal turn external PropertyData into internal properties with
 * AbstractPropertyMongo.fromInterface. filterProperties swaps in a filtered map and keeps the
 * previous one in originalProperties, so the ...OriginalData lookups and
 * getOriginalPropertiesAsReference can still read values the filter dropped. similarProperties
 * compares two instances id by id, with per-id rules for which values must match and which must
 * differ.
 */
package com.sap.ecm.gateway.data.property;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.log4j.Logger;

public class PropertiesMongo extends AbstractExtensionMongo implements Properties {

	private static Logger logger = Logger.getLogger(PropertiesMongo.class);
	
	/**
	 * Live map keyed by property id; every lookup, filter and comparison here reads it, and
	 * getPropertiesAsReference and setProperties hand it out or swap it without copying.
	 */
	Map<String, AbstractPropertyMongo<?>> properties = new HashMap<String, AbstractPropertyMongo<?>>();
	/**
	 * Stays null until filterProperties runs with a non-blank filter; then holds the map as it was
	 * before that call, and each later filtering call replaces it with the map current at that
	 * time.
	 */
	Map<String, AbstractPropertyMongo<?>> originalProperties = null;
	
	public PropertiesMongo() {		
	}
	
	public PropertiesMongo(Properties props) {
		if(props != null) {
			this.setExtensions(props.getExtensions());
			
			// An internal instance's property objects are put in directly, so both instances share
			// the same AbstractPropertyMongo objects; other implementations are converted one
			// property at a time.
			if(props instanceof PropertiesMongo) {
				for(AbstractPropertyMongo<?> p : ((PropertiesMongo)props).properties.values()) {
					properties.put(p.getId(), p);
				}
			}
			else {
				List<PropertyData<?>> propList = props.getPropertyList();
				if(props.getPropertyList() != null) {
					for(PropertyData<?> p : propList) {
						AbstractPropertyMongo<?> internalProp = AbstractPropertyMongo.fromInterface(p);
						properties.put(p.getId(), internalProp);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the Properties constructor, this one has no null check on the list and copies no
	 * extensions.
	 */
	public PropertiesMongo(List<PropertyData<?>> properties) {
		this.properties = new HashMap<String, AbstractPropertyMongo<?>>();
		for(PropertyData<?> p : properties) {
			this.properties.put(p.getId(), AbstractPropertyMongo.fromInterface(p));
		}
	}
	
	@Override
	public Map<String, PropertyData<?>> getProperties() {
		HashMap<String, PropertyData<?>> m = new HashMap<String, PropertyData<?>>();
		for(PropertyData<?> p : properties.values()) {
			m.put(p.getId(), p);
		}
		return m;
	}

	/**
	 * Returns the live map, so changes made through it change this object directly.
	 */
	public Map<String, AbstractPropertyMongo<?>> getPropertiesAsReference() {
		return this.properties;
	}
	
	@Override
	public List<PropertyData<?>> getPropertyList() {
		ArrayList<PropertyData<?>> a = new ArrayList<PropertyData<?>>();
		for(PropertyData<?> p : properties.values()) {
			a.add(p);
		}
		return a;
	}

	/**
	 * Converts the data with fromInterface and replaces any property already stored under the same
	 * id.
	 */
	public void setProperty(PropertyData<?> property) {
		properties.put(property.getId(), AbstractPropertyMongo.fromInterface(property));
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("PropertiesMongo\n");
		for(AbstractPropertyMongo<?> p : properties.values()) {
			buf.append(p.toString()).append("\n");
		}
		return buf.toString();
	}

	/**
	 * Matches on the query name, not the id, and changes only the query name; ids and map keys
	 * stay as they were. A null or empty renaming map leaves everything unchanged.
	 */
	public void renameProperties(Map<String, String> renamings) {
		if(renamings == null || renamings.isEmpty()) {
			return;
		}
		
		for(AbstractPropertyMongo<?> property : properties.values()) {
			String queryName = property.getQueryName();
			if(renamings.containsKey(queryName)) {
				property.setQueryName(renamings.get(queryName));
			}
		}
	}

	/**
	 * Builds a new map for the filter and swaps it in, keeping the old map as originalProperties;
	 * a null or blank filter changes nothing. The primary and secondary types supply definitions
	 * for requested but unstored properties, which get a not-set property built from the stored
	 * name, content stream id and sap:ispwc flag, so those three are read here before the swap.
	 */
	public void filterProperties(String filterString, TypeDefinition typeDef, List<TypeDefinition> secondaryTypes, String path, String objectId, String checkedOutBy, boolean hintNoPath) {
		List<TypeDefinition> allTypes = new ArrayList<TypeDefinition>();
		allTypes.add(typeDef);
		if(secondaryTypes != null && secondaryTypes.size() > 0) {
			allTypes.addAll(secondaryTypes);
		}
		String name = (String)getFirstValueOrNull(PropertyIds.NAME);
		String contentStreamId = (String)getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		Boolean isPwc = (Boolean)getFirstValueOrNull("sap:ispwc");
		
		if(filterString == null || filterString.trim().length() == 0) {
		}
		else if(filterString.trim().equals("*")) {
			HashMap<String, AbstractPropertyMongo<?>> newList = new HashMap<String, AbstractPropertyMongo<?>>();
			// When shouldExtractPath asks for a path the caller must pass one; a null path raises
			// a CMIS runtime exception before anything is changed.
			boolean addPath = EcmUtils.shouldExtractPath(typeDef, filterString, hintNoPath);
			if(path == null && addPath) {
				throw Tracer.createCmisRuntimeException("Parent path has to be set", null, null, null, logger);
			}
			if(addPath) {
				newList.put(PropertyIds.PATH, DefaultPropertyFactory.createPathProp(path));
			}
			// Stored properties are put after the built path entry, so a stored cmis:path replaces
			// it; the checked-out-by entry is put afterwards and so wins over a stored value.
			for (AbstractPropertyMongo<?> p : properties.values()) {
				newList.put(p.getId(), p);
			}
			if(checkedOutBy != null) {
				newList.put(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY, DefaultPropertyFactory.createVersionSeriesCheckedOutBy(checkedOutBy));
			}
			// With "*" every definition from every type is filled in if absent; the first type in
			// the list that defines an id decides its not-set property, since later types find the
			// key present.
			for(TypeDefinition nextType : allTypes) {
				Map<String, PropertyDefinition<?>> propertyDefinitions = nextType.getPropertyDefinitions();
				if(propertyDefinitions != null) {
					Collection<PropertyDefinition<?>> values = propertyDefinitions.values();
					if(values != null) {
						for(PropertyDefinition<?> propDef : values) {
							if(!newList.containsKey(propDef.getId())) {
								newList.put(propDef.getId(), PropertyFactory.createNotSetProperty(propDef, name, objectId, contentStreamId, isPwc));
							}
						}
					}
				}			
			}
			this.originalProperties = this.properties;
			this.properties = newList;
		}
		else {			
			HashMap<String, AbstractPropertyMongo<?>> newList = new HashMap<String, AbstractPropertyMongo<?>>();
			boolean addPath = EcmUtils.shouldExtractPath(typeDef, filterString, hintNoPath);
			if(path == null && addPath) {
				throw Tracer.createCmisRuntimeException("Parent path has to be set", null, null, null, logger);
			}
			if(addPath) {
				newList.put(PropertyIds.PATH, DefaultPropertyFactory.createPathProp(path));
			}
			// Here checked-out-by is added only when the filter text mentions its id, and a stored
			// property put later with the same id replaces it.
			if(checkedOutBy != null && filterString.contains(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY)) {
				newList.put(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY, DefaultPropertyFactory.createVersionSeriesCheckedOutBy(checkedOutBy));
			}			
			
			// Selection is by substring: a property is kept when its query name occurs anywhere in
			// the filter text, e.g. filter "cmis:name,cmis:objectId" keeps the property whose
			// query name is cmis:name.
			for (AbstractPropertyMongo<?> p : properties.values()) {
				String queryName = p.getQueryName();
				if(filterString.contains(queryName)) {
					newList.put(p.getId(), p);
				}
			}
			
			// these properties can not be filtered out
			newList.put(PropertyIds.OBJECT_ID, properties.get(PropertyIds.OBJECT_ID));
			// Put only when stored, so the key never maps to null.
			if(properties.get("sap:owner") != null) {
				newList.put("sap:owner", properties.get("sap:owner"));
			}
			
			// Only definitions whose query name appears in the filter text get a not-set
			// placeholder, and only when no entry with that id was already selected.
			for(TypeDefinition nextType : allTypes) {
				Map<String, PropertyDefinition<?>> propertyDefinitions = nextType.getPropertyDefinitions();
				if(propertyDefinitions != null) {
					Collection<PropertyDefinition<?>> values = propertyDefinitions.values();
					if(values != null) {
						for(PropertyDefinition<?> propDef : values) {
							if(!newList.containsKey(propDef.getId()) && filterString.contains(propDef.getQueryName())) {
								newList.put(propDef.getId(), PropertyFactory.createNotSetProperty(propDef, name, objectId, contentStreamId, isPwc));
							}
						}
					}
				}			
			}
			this.originalProperties = this.properties;
			this.properties = newList;
		}
	}
	
	public void removeProperty(PropertyData<?> property) {
		removeProperty(property.getId());
	}
	
	public void removeProperty(String id) {
		properties.remove(id);
	}

	/**
	 * Puts the other instance's property objects in by id, so they replace same-id entries here
	 * and are shared with that instance.
	 */
	public void addAll(PropertiesMongo props) {
		for(AbstractPropertyMongo<?> p : props.properties.values()) {
			properties.put(p.getId(), p);
		}
		
	}

	/**
	 * Returns the same object for an internal instance and a converted copy otherwise; null stays
	 * null.
	 */
	public static PropertiesMongo convertExternalToInternal(Properties properties) {
		if(properties == null) {
			return null;
		}
		else if(properties instanceof PropertiesMongo) {
			return (PropertiesMongo)properties;
		}
		else {
			return new PropertiesMongo(properties);
		}	
	}

	public boolean containsProperty(String propertyId) {
		if(properties != null && properties.containsKey(propertyId)) {
			return true;
		}
		return false;
	}

	public Object getFirstValueOrNull(String propertyId) {
		return getFirstValueOrNull(propertyId, properties);
	}	
	
	/**
	 * Reads the current map first and falls back to the pre-filter map, so a value removed by
	 * filterProperties is still found.
	 */
	public Object getFirstValueOrNullIncludeOriginalData(String propertyId) {
		Object result = getFirstValueOrNull(propertyId);
		if(result == null && originalProperties != null) {
			result = getFirstValueOrNull(propertyId, originalProperties);
		}
		return result;
	}
	
	/**
	 * Prefers the pre-filter map; if no filter has run it reads the current map, so the result is
	 * the value as stored before any filtering.
	 */
	public Object getFirstValueOrNullOnlyOriginalData(String propertyId) {
		Object result = null;		
		if(originalProperties != null) {
			result = getFirstValueOrNull(propertyId, originalProperties);
		}
		else {
			result = getFirstValueOrNull(propertyId, properties);
		}
		return result;
	}
	
	/**
	 * Returns null both when the id is absent and when its value list is null or empty.
	 */
	private Object getFirstValueOrNull(String propertyId, Map<String, AbstractPropertyMongo<?>> helpProperties) {
		AbstractPropertyMongo<?> prop = helpProperties.get(propertyId);
		if(prop != null && prop.getValues() != null && prop.getValues().size() > 0) {
			return prop.getFirstValue();
		}
		return null;
	}
	
	
	/**
	 * Replaces the live map with the caller's map itself; originalProperties is left as it was.
	 */
	public void setProperties(Map<String, AbstractPropertyMongo<?>> propTable) {
		this.properties = propTable;		
	}
	
	/**
	 * Works on any Properties implementation through getProperties(), with the same empty-value
	 * rules as the instance lookup; a null Properties gives null.
	 */
	public static Object getFirstValueOrNull(Properties properties, String propertyId) {
		if(properties != null) {
			PropertyData<?> propertyData = properties.getProperties().get(propertyId);
			if(propertyData != null && propertyData.getValues() != null && propertyData.getValues().size() > 0) {
				return propertyData.getFirstValue();
			}
		}
		return null;
	}

	/**
	 * Never returns null: a missing property or a null value list yields a new empty list, while a
	 * found list is the property's own.
	 */
	public List<?> getPropValuesAsList(String propId) {
		List<?> result = null;
		AbstractPropertyMongo<?> prop = properties.get(propId);
		if(prop != null) {
			result = prop.getValues();
		}
		if(result == null) {
			result = new ArrayList<Object>();
		}
		return result;
	}

	/**
	 * True only when both maps have the same size and every id here exists in the other. For ids
	 * in existingPropsWithDifferentValuesForDocs, exactly one side set or similar values fails;
	 * for ids in propsWithDifferentValues, similar values fail; other ids not ignored must be
	 * similar. Each failure goes through EcmUtils.returnOrThrowExcpetion with throwException.
	 */
	public boolean similarProperties(	PropertiesMongo other, 
										List<String> propsToIgnoreInValueComparison,
										List<String> propsWithDifferentValues,
										List<String> existingPropsWithDifferentValuesForDocs,
										boolean throwException) {
		if(other == null) {
			return EcmUtils.returnOrThrowExcpetion(false, throwException);
		}
		else if(this.properties != null && other.properties != null) {
			if(this.properties.size() != other.properties.size()) {
				return EcmUtils.returnOrThrowExcpetion(false, throwException);
			}
			
			Set<Entry<String, AbstractPropertyMongo<?>>> entrySet = properties.entrySet();
			for(Entry<String, AbstractPropertyMongo<?>> nextEntry : entrySet) {
				AbstractPropertyMongo<?> nextProperty = nextEntry.getValue();
				boolean found = false;
				Set<Entry<String, AbstractPropertyMongo<?>>> otherEntrySet = other.properties.entrySet();
				// Linear scan of the other map matching by getId, so the work grows with the
				// product of the two sizes.
				for(Entry<String, AbstractPropertyMongo<?>> otherNextEntry : otherEntrySet) {
					AbstractPropertyMongo<?> otherProperty = otherNextEntry.getValue();
					if(nextProperty.getId().equals(otherProperty.getId())) {
						// When neither side has a first value, the property counts as found
						// without any value check.
						if(nextProperty.getFirstValue() != null || otherProperty.getFirstValue() != null) {
							if(existingPropsWithDifferentValuesForDocs != null && existingPropsWithDifferentValuesForDocs.contains(nextProperty.getId())) {
								if(nextProperty.getFirstValue() != null && otherProperty.getFirstValue() == null) {
									return EcmUtils.returnOrThrowExcpetion(false, throwException);
								}
								else if(nextProperty.getFirstValue() == null && otherProperty.getFirstValue() != null) {
									return EcmUtils.returnOrThrowExcpetion(false, throwException);
								}
								else if(nextProperty.similarValue(otherProperty, false)) {
									return EcmUtils.returnOrThrowExcpetion(false, throwException);
								}
							}							
							else if(propsWithDifferentValues != null && propsWithDifferentValues.contains(nextProperty.getId())) {
								if(nextProperty.similarValue(otherProperty, false)) {
									return EcmUtils.returnOrThrowExcpetion(false, throwException);
								}
							}
							else if(	propsToIgnoreInValueComparison == null || 
										!propsToIgnoreInValueComparison.contains(nextProperty.getId())) {
								if(!nextProperty.similarValue(otherProperty, throwException)) {
									return EcmUtils.returnOrThrowExcpetion(false, throwException);
								}
							}
						}
						found = true;
						break;
					}
				}
				if(!found) {
					return EcmUtils.returnOrThrowExcpetion(false, throwException);
				}
			}
		}
		else if(this.properties == null && other.properties == null) {
			return true;
		}
		else {
			return EcmUtils.returnOrThrowExcpetion(false, throwException);
		}
		return true;
	}

	/**
	 * Gives the pre-filter map when a filter has run, otherwise the live map; neither is copied.
	 */
	public Map<String, AbstractPropertyMongo<?>> getOriginalPropertiesAsReference() {
		if(originalProperties != null) {
			return originalProperties;
		}
		return properties;
	}
	

}
