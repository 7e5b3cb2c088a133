/*
 * Builds the predefined type model once, when the class loads, in two variants: a plain one and a
 * full-text one. Each variant is held as an unmodifiable list plus two unmodifiable maps, one
 * keyed by type id and one by query name. The static getters choose the variant only by whether
 * their argument is null; the argument's value is never read.
 */
package com.sap.ecm.gateway.mongo.db;

import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public class PredefinedTypes {
	
	private static List<AbstractTypeDefinitionMongo> predefinedTypeDefList = null;
	private static Map<String, TypeDefinition> predefinedTypeDefMap = null;
	private static Map<String, TypeDefinition> predefinedQueryNameTypeDefMap = null;
	private static List<AbstractTypeDefinitionMongo> predefinedTypeDefListFullText = null;
	private static Map<String, TypeDefinition> predefinedTypeDefMapFullText = null;
	private static Map<String, TypeDefinition> predefinedQueryNameTypeDefMapFullText = null;
	
	static {
		final List<AbstractTypeDefinitionMongo> predefinedModel = TypeDefinitionFactoryEcm.getPredefinedModel(null);
		// Read-only views, so callers cannot alter the shared model through these references.
		predefinedTypeDefList = Collections.unmodifiableList(predefinedModel);
		
		Map<String, TypeDefinition> tmpPredefinedTypeDefMap = new HashMap<String, TypeDefinition>();
		Map<String, TypeDefinition> tmpPredefinedQueryNameTypeDefMap = new HashMap<String, TypeDefinition>();
		
		// A later type with the same id or query name replaces the earlier one in the map.
		for (TypeDefinition nexTypeDef : predefinedTypeDefList) {
			tmpPredefinedTypeDefMap.put(nexTypeDef.getId(), nexTypeDef);
			tmpPredefinedQueryNameTypeDefMap.put(nexTypeDef.getQueryName(), nexTypeDef);
		}
		
		predefinedTypeDefMap = Collections.unmodifiableMap(tmpPredefinedTypeDefMap);
		predefinedQueryNameTypeDefMap = Collections.unmodifiableMap(tmpPredefinedQueryNameTypeDefMap);
		
		// full text
		
		final List<AbstractTypeDefinitionMongo> predefinedModelFullText = TypeDefinitionFactoryEcm.getPredefinedModel(System.currentTimeMillis());
		// Built from getPredefinedModel called with the current time in milliseconds, taken once
		// at class load, and indexed the same way as the plain variant.
		predefinedTypeDefListFullText = Collections.unmodifiableList(predefinedModelFullText);
		
		Map<String, TypeDefinition> tmpPredefinedTypeDefMapFullText = new HashMap<String, TypeDefinition>();
		Map<String, TypeDefinition> tmpPredefinedQueryNameTypeDefMapFullText = new HashMap<String, TypeDefinition>();
		
		for (TypeDefinition nexTypeDef : predefinedTypeDefListFullText) {
			tmpPredefinedTypeDefMapFullText.put(nexTypeDef.getId(), nexTypeDef);
			tmpPredefinedQueryNameTypeDefMapFullText.put(nexTypeDef.getQueryName(), nexTypeDef);
		}
		
		predefinedTypeDefMapFullText = Collections.unmodifiableMap(tmpPredefinedTypeDefMapFullText);
		predefinedQueryNameTypeDefMapFullText = Collections.unmodifiableMap(tmpPredefinedQueryNameTypeDefMapFullText);
		
		
	}
	
	public PredefinedTypes() {
		// nothing to be done here
	}
	
	/**
	 * Any non-null value, including 0, selects the full-text variant.
	 */
	public static List<AbstractTypeDefinitionMongo> getPredefinedTypeDefList(Long fullTextIndexed) {
		if(fullTextIndexed != null) {
			return predefinedTypeDefListFullText;
		}
		
		return predefinedTypeDefList;
	}

	public static Map<String, TypeDefinition> getPredefinedTypeDefMap(Long fullTextIndexed) {
		if(fullTextIndexed != null)
			return predefinedTypeDefMapFullText;
		
		return predefinedTypeDefMap;
	}

	public static Map<String, TypeDefinition> getPredefinedQueryNameTypeDefMap(Long fullTextIndexed) {
		if(fullTextIndexed != null)
			return predefinedQueryNameTypeDefMapFullText;
		
		return predefinedQueryNameTypeDefMap;
	}

}
