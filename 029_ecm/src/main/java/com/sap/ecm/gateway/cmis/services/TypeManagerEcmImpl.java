/*
 * Serves type lookups for one fixed repository id. Lookups by type id, all changes and the global
 * property lookup go to the repository service. Lookups by query name and the full type list come
 * from a RepositoryDao that is fetched again on every call. Property lookups within a given type
 * scan that type's property map in memory.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionContainerMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;

/**
 * The types of one repository, as the query parser and the order-by handling need them; reads and
 * changes go through the repository service.
 */
public class TypeManagerEcmImpl implements TypeManagerEcm {

	private final String repositoryId;
	private final RepositoryServiceEcm repositoryService;

	public TypeManagerEcmImpl(String repositoryId, RepositoryServiceEcm repositoryService) {
		this.repositoryId = repositoryId;
		this.repositoryService = repositoryService;
	}

	/**
	 * Not cached: each call asks for a DAO built from the service's current context and the stored
	 * repository id.
	 */
	private RepositoryDao getRepositoryDao() {
		return RepositoryDao.getRepositoryDao(repositoryService.getContext(), repositoryId);
	}

	@Override
	public TypeDefinitionContainer getTypeById(String typeId) {
		// A null result means an unknown type id and is passed on as null rather than raised as an
		// error.
		TypeDefinition typeDef = repositoryService.getTypeDefinition(repositoryId, typeId, null);
		if (typeDef == null) {
			return null;
		}
		TypeDefinitionContainerMongo result = new TypeDefinitionContainerMongo(typeDef);
		// Depth -1 requests descendants at every level, and TRUE asks for their property
		// definitions, so the returned container holds the whole subtree.
		result.setChildren(repositoryService.getTypeDescendants(repositoryId, typeId, BigInteger.valueOf(-1), Boolean.TRUE, null));
		return result;
	}

	@Override
	public TypeDefinition getTypeByQueryName(String typeQueryName) {
		return getRepositoryDao().getTypeByQueryName(typeQueryName);
	}

	@Override
	public Collection<TypeDefinitionContainer> getTypeDefinitionList() {
		List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();
		for (TypeDefinition next : getRepositoryDao().getTypeDefinitions()) {
			// Built from the flat DAO list without setChildren, unlike getTypeById.
			result.add(new TypeDefinitionContainerMongo(next));
		}
		return result;
	}

	@Override
	public List<TypeDefinitionContainer> getRootTypes() {
		List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();
		for (TypeDefinitionContainer next : getTypeDefinitionList()) {
			// A missing parent type id marks a root type, for example the base document or folder
			// type; the containers returned keep the flat-list form.
			if (next.getTypeDefinition().getParentTypeId() == null) {
				result.add(next);
			}
		}
		return result;
	}

	@Override
	public String getPropertyIdForQueryName(TypeDefinition typeDefinition, String propQueryName) {
		PropertyDefinition<?> propDef = findByQueryName(typeDefinition, propQueryName);
		// Gives null both when the type has no such property and when the query name is null.
		return propDef == null ? null : propDef.getId();
	}

	@Override
	public void addTypeDefinition(TypeDefinition typeDefinition, boolean addInheritedProperties) {
		repositoryService.createType(repositoryId, typeDefinition, null);
	}

	@Override
	public void updateTypeDefinition(TypeDefinition typeDefinition) {
		repositoryService.updateType(repositoryId, typeDefinition, null);
	}

	@Override
	public void deleteTypeDefinition(String typeId) {
		repositoryService.deleteType(repositoryId, typeId, null);
	}

	@Override
	public PropertyDefinition<?> getPropertyDefinitionByQueryName(String queryName) {
		return repositoryService.getPropertyDefinitionByQueryName(repositoryId, queryName);
	}

	@Override
	public AbstractPropertyDefinitionMongo<?> getPropertyDefinitionByQueryName(TypeDefinition typeDef, String queryName) {
		// A null result passes through the cast; a found definition of another class fails here
		// with ClassCastException.
		return (AbstractPropertyDefinitionMongo<?>) findByQueryName(typeDef, queryName);
	}

	private static PropertyDefinition<?> findByQueryName(TypeDefinition typeDef, String queryName) {
		Map<String, PropertyDefinition<?>> propDefs = typeDef.getPropertyDefinitions();
		// A type without a property map or a null query name is treated as having no match.
		if (propDefs == null || queryName == null) {
			return null;
		}
		for (PropertyDefinition<?> next : propDefs.values()) {
			// The comparison is exact and case-sensitive, so "cmis:name" does not match
			// "CMIS:NAME". If several definitions share a query name, the first one found in map
			// iteration order wins.
			if (queryName.equals(next.getQueryName())) {
				return next;
			}
		}
		return null;
	}
}
