/*
 * Adds two lookups of property definitions by query name to TypeManager: one across the
 * repository, and one within a given type that returns the Mongo-backed definition.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.server.support.TypeManager;

public interface TypeManagerEcm extends TypeManager {

	/**
	 * Returns the PropertyDefinition for the given query name
	 */
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String queryName);
	/**
	 * Restricts the query-name lookup to the properties of typeDef.
	 */
	public AbstractPropertyDefinitionMongo<?> getPropertyDefinitionByQueryName(TypeDefinition typeDef, String queryName);
}
