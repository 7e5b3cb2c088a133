/*
 * Validates and normalizes CMIS type definitions before a type is created, extended with new
 * properties or deleted, always measured against the type definitions already stored. Each entry
 * point (checkModelForDelete, checkAndAdaptModelForAdd, checkAndAdaptModelForUpdate) runs a fixed
 * chain of checks, and the first rule broken throws a CMIS exception, which ends the whole
 * operation. The add path changes the passed mutable type in place: it forces fixed type settings
 * and swaps its property definitions for validated, adjusted copies. The update path validates
 * copies of the new property definitions and attaches them to the stored type only after every
 * check has passed. Both paths share a cap on queryable properties beyond the predefined ones, and
 * many checks cast the existing definitions to AbstractTypeDefinitionMongo, so every element of
 * the list passed in must be of that class.
 */
package com.sap.ecm.gateway.mongo.db;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.ShortIds;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyDecimalDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyIntegerDefinitionMongo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.FolderTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableDocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableFolderTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyHtmlDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyIdDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyUriDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableSecondaryTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.SecondaryTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.DateTimeResolution;
import org.apache.chemistry.opencmis.commons.enums.DecimalPrecision;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;

/**
 * Has only static members, so no state is kept between calls apart from the public, non-final
 * queryable-property limit.
 */
public class TypeModelChecker {

	/**
	 * Default for the number of distinct queryable property ids that may exist beyond those of the
	 * predefined types.
	 */
	public static final int NUM_OF_ADDITIONAL_QUERYABLE_PROPS_DEFAULT = 25;
	/**
	 * Non-final, so it can be reassigned at runtime; checkMaxNumberOfQueryableProperties reads the
	 * current value on every call, and the change applies to all repositories alike.
	 */
	public static int NUM_OF_ADDITIONAL_QUERYABLE_PROPS = NUM_OF_ADDITIONAL_QUERYABLE_PROPS_DEFAULT;
	/**
	 * Type and property ids of this length or longer are rejected, so the longest accepted id has
	 * 119 characters.
	 */
	private static final int MAX_ID_LENGTH = 120;
	/**
	 * Accepts ids that start with an ASCII letter followed only by letters, digits, underscores or
	 * colons, e.g. "my:prop_1" passes while "1prop" and "my-prop" fail.
	 */
	public static final String ID_AND_QUERY_NAME_PATTERN = "[a-zA-Z][a-zA-Z0-9_:]*";

	/**
	 * Returns the type to delete after confirming it exists and that no other type names it as
	 * parent; it changes nothing itself.
	 */
	public static TypeDefinition checkModelForDelete(String repositoryId, String typeId,
			Map<String, TypeDefinition> typeDefsAsMap,
			EcmContext context) {

		// The map is keyed by type id, so a missing key means the type is unknown and yields a
		// not-found error rather than a constraint error.
		TypeDefinition typeDefinitionToDelete = typeDefsAsMap.get(typeId);

		// check if type exists
		if (typeDefinitionToDelete == null) {
			throw Tracer.createObjectNotFoundException("type does not exist", repositoryId, context, null);
		}

		// check that there are no sub types
		Iterator<Entry<String, TypeDefinition>> iterator = typeDefsAsMap.entrySet().iterator();
		// Scans every type, including the one being deleted; a type whose parent id equals its own
		// id would therefore block its own deletion.
		while (iterator.hasNext()) {
			Map.Entry<String, TypeDefinition> nextEntry =
					(Entry<String, TypeDefinition>) iterator.next();
			// Calling equals on typeId keeps root types with a null parent id from causing a
			// NullPointerException.
			if (typeId.equals(nextEntry.getValue().getParentTypeId())) {
				throw Tracer.createConstraintException(
						"type is parent type of " + nextEntry.getValue().getId(), repositoryId, context, null);
			}
		}

		return typeDefinitionToDelete;
	}

	/**
	 * @param repositoryId
	 * @param mutableTypeDef
	 * @param typeDefsAsList
	 * @param originalTypeDef
	 * @param context
	 * @return parent type def
	 */
	static AbstractTypeDefinitionMongo checkAndAdaptModelForAdd(String repositoryId,
			MutableTypeDefinition mutableTypeDef, List<TypeDefinition> typeDefsAsList,
			TypeDefinition originalTypeDef,
			EcmContext context) {

		// Read before any adaptation, so the queryable count uses the caller's isQueryable flags
		// as given.
		Map<String, PropertyDefinition<?>> propertyDefinitions = mutableTypeDef.getPropertyDefinitions();
		
		// check max number of queryable properties
		checkMaxNumberOfQueryableProperties(repositoryId, propertyDefinitions, typeDefsAsList, null,
				context);
		
		// check and adapt basic settings
		checkAndAdaptBasicSettings(repositoryId, mutableTypeDef, originalTypeDef, context);

		// check if parent type exists and not marked for deletion
		AbstractTypeDefinitionMongo parentTypeDef = checkIfParentTypeExistsNotMarkedAsDeletedHasRightBaseType(
				repositoryId, mutableTypeDef, typeDefsAsList, context);

		// check if no other type exists with same id or query name
		checkNoOtherTypeWithSimilarIdOrQueryName(repositoryId, mutableTypeDef, typeDefsAsList,
				context);

		// check that property definitions are not contained in parent type
		checkPropertyDefinitionsNotContainedInParentType(repositoryId, mutableTypeDef, parentTypeDef, context);
		
		// check and adapt property definitions
		checkAndAdaptPropertyDefinitions(repositoryId, mutableTypeDef, typeDefsAsList, context);
		
		// The order of the checks above matters: the basic settings must first force the query
		// name to equal the id and ensure a non-blank parent id, which the parent lookup and the
		// duplicate-name check depend on. The parent check must throw or return a non-null parent
		// before its property map is read, and the property definitions are replaced only after
		// all type-level checks have passed.
		return parentTypeDef;
	}

	/**
	 * Counts distinct queryable property ids across the predefined types, the existing types and
	 * the new definitions, and throws once the ids added beyond the predefined ones exceed
	 * NUM_OF_ADDITIONAL_QUERYABLE_PROPS. Both callers shown here pass null for
	 * newQueryablePropertyIds.
	 */
	static void checkMaxNumberOfQueryableProperties(String repositoryId,
			Map<String, PropertyDefinition<?>> newPropertyDefinitions,
			List<TypeDefinition> typeDefsAsList,
			List<String> newQueryablePropertyIds, EcmContext context) {

		// Ids in newQueryablePropertyIds are added to the total as a plain count, without removing
		// duplicates against the set.
		int numOfNewQueryableProps = 0;
		if (newQueryablePropertyIds != null) {
			numOfNewQueryableProps = newQueryablePropertyIds.size();
		}

		// A set keyed by property id, so a property that is queryable in several types, or that
		// reuses a predefined id, is counted once.
		Set<String> queriableProps = new HashSet<String>(); // assuming that the name is unique
		
		// The predefined types are fetched on every call rather than cached here.
		List<AbstractTypeDefinitionMongo> predefinedTypeDefList = PredefinedTypes.getPredefinedTypeDefList(System.currentTimeMillis());

		for (AbstractTypeDefinitionMongo next: predefinedTypeDefList) {
			Map<String, AbstractPropertyDefinitionMongo<?>> propertyDefinitions = next.getPropertyDefinitionsAsReference();

			// for all properties check if they are queryable
			if (propertyDefinitions != null) {
				for (PropertyDefinition<?>nextPropDef: propertyDefinitions.values()) {
					if (nextPropDef.isQueryable()) {
						queriableProps.add(nextPropDef.getId());
					}
				}
			}
		}
		// Taken before the existing and new types are added, so it is the baseline that the limit
		// check subtracts.
		int numOfPredefinedQueryableProps = queriableProps.size();
		
		if (typeDefsAsList != null) {
			// collect queryable properties of existing types
			for (TypeDefinition next: typeDefsAsList) {
				Map<String, PropertyDefinition<?>> propertyDefinitions =
						next.getPropertyDefinitions();

				// for all properties check if they are queryable
				if (propertyDefinitions != null) {
					for (PropertyDefinition<?>nextPropDef: propertyDefinitions.values()) {
						if (nextPropDef.isQueryable()) {
							queriableProps.add(nextPropDef.getId());
						}
					}
				}
			}			
		}

		if (newPropertyDefinitions != null) {
			// for all properties check if they are queryable
			for (PropertyDefinition<?>nextPropDef: newPropertyDefinitions.values()) {
				if (nextPropDef.isQueryable()) {
					queriableProps.add(nextPropDef.getId());
				}
			}
		}

		// Example: 10 predefined ids, 20 further distinct ids in existing types and 6 new ones
		// give 36 + 0 - 10 = 26 > 25, so the call throws; with 5 new ids the total is 25, which
		// passes.
		if ((queriableProps.size() + numOfNewQueryableProps - numOfPredefinedQueryableProps) > 
				NUM_OF_ADDITIONAL_QUERYABLE_PROPS) {
			throw Tracer.createConstraintException(
					"number of all new queryable properties exceeds " + NUM_OF_ADDITIONAL_QUERYABLE_PROPS, repositoryId, context, 
					null);			
		}		
	}
	
	/**
	 * Replaces the type's property definitions with validated copies; a null or empty map leaves
	 * the type untouched.
	 */
	private static void checkAndAdaptPropertyDefinitions(String repositoryId,
			MutableTypeDefinition mutableTypeDefinition,
			List<TypeDefinition> typeDefsAsList,
			EcmContext context) {
		
		Map<String, PropertyDefinition<?>> propertyDefinitions = mutableTypeDefinition.getPropertyDefinitions();
		if (propertyDefinitions == null || propertyDefinitions.isEmpty()) {
			return;
		}
		
		BaseTypeId baseTypeId = mutableTypeDefinition.getBaseTypeId();
		String typeId = mutableTypeDefinition.getId();

		// The helper works on copies, so the caller's original property definitions are never
		// modified.
		List<MutablePropertyDefinition<?>> newPropDefs =
				checkAndAdaptPropertyDefinitions(repositoryId, typeId,
				baseTypeId, typeDefsAsList, propertyDefinitions, context);		
	
		// remove prop defs
		mutableTypeDefinition.removeAllPropertyDefinitions();
		
		// add prop defs
		for (MutablePropertyDefinition<?> mutablePropertyDefinition: newPropDefs) {
			// Every definition was removed just before, so after this loop the type holds only the
			// adapted copies and no untouched originals.
			mutableTypeDefinition.addPropertyDefinition(mutablePropertyDefinition);
		}		
	}
	
	/**
	 * Copies each property definition, applies the shared property rules to the copy and checks
	 * its id and query name against the existing types; the copies come back in the map's
	 * iteration order.
	 */
	private static List<MutablePropertyDefinition<?>> checkAndAdaptPropertyDefinitions(String repositoryId,
			String typeId, BaseTypeId baseTypeId,
			List<TypeDefinition> typeDefsAsList,
			Map<String, PropertyDefinition<?>> propertyDefinitions,
			EcmContext context) {
		
		List<MutablePropertyDefinition<?>> newPropDefs = new ArrayList<MutablePropertyDefinition<?>>();
		Iterator<Entry<String, PropertyDefinition<?>>> iterator =
				propertyDefinitions.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, PropertyDefinition<?>> nextEntry =
					(Entry<String, PropertyDefinition<?>>) iterator.next();

			PropertyDefinition<?> nextPropDef = nextEntry.getValue();
			
			// The factory copy keeps the property's concrete definition class, which the type
			// checks in checkAndAdaptBaseSettings rely on.
			MutablePropertyDefinition<?> mutablePropDef =
					TypeDefinitionFactory.newInstance().copy(nextPropDef);

			// general checks
			checkAndAdaptBaseSettings(repositoryId, mutablePropDef, context);

			// check if prop def id or query name already exists
			if (BaseTypeId.CMIS_SECONDARY.equals(baseTypeId)) {
				// Secondary types are stricter: their new properties may not reuse any id or query
				// name of any existing property, even one with identical settings.
				checkIfAlreadyUsedForSecondary(repositoryId, mutablePropDef, typeDefsAsList,
						context);
			}
			else {
				// Other types may reuse a property id only if its settings match the existing
				// property exactly.
				checkIfAlreadyUsedNotSecondary(repositoryId, typeId, mutablePropDef, typeDefsAsList,
						context);
			}
			
			// The collision check covers only existing types, so two new definitions in the same
			// request are not compared with each other.
			newPropDefs.add(mutablePropDef);
		}
		return newPropDefs;
	}
	
	/**
	 * Throws on the first existing property, of any existing type, whose id or query name matches
	 * the new property's id or query name in any combination.
	 */
	private static void checkIfAlreadyUsedForSecondary(String repositoryId,
			MutablePropertyDefinition<?> mutablePropDef,
			List<TypeDefinition> typeDefsAsList, EcmContext context) {
		
		// The query name was already set to the id by checkAndAdaptBaseSettings, so in effect only
		// the id is compared against both old fields.
		String newId = mutablePropDef.getId();
		String newQueryName = mutablePropDef.getQueryName();

		for (TypeDefinition typeDefinition: typeDefsAsList) {
			Map<String, AbstractPropertyDefinitionMongo<?>> propDefs =
					((AbstractTypeDefinitionMongo)typeDefinition).getPropertyDefinitionsAsReference();
		
			for (Map.Entry<String, AbstractPropertyDefinitionMongo<?>> nextEntry:
				propDefs.entrySet()) {
				
				String oldId = nextEntry.getValue().getId();
				String oldQueryName = nextEntry.getValue().getQueryName();

				// compare ids and query names
				compareIdsAndQueryNames(repositoryId, newId, newQueryName, oldId, oldQueryName, context);
			}
		}
	}
	
	/**
	 * A clash with a property of a secondary type always throws, while a clash with any other type
	 * throws only if checkSimilarity finds a difference. Matching properties are accepted, so the
	 * same property can be declared in several non-secondary types.
	 */
	private static void checkIfAlreadyUsedNotSecondary(String repositoryId, String typeId,
			MutablePropertyDefinition<?> mutablePropDef,
			List<TypeDefinition> typeDefsAsList, EcmContext context) {
		
		String newId = mutablePropDef.getId();
		String newQueryName = mutablePropDef.getQueryName();

		for (TypeDefinition typeDefinition: typeDefsAsList) {
			Map<String, AbstractPropertyDefinitionMongo<?>> propDefs =
					((AbstractTypeDefinitionMongo)typeDefinition).getPropertyDefinitionsAsReference();

			for (Map.Entry<String, AbstractPropertyDefinitionMongo<?>> nextEntry:
				propDefs.entrySet()) {
				
				AbstractPropertyDefinitionMongo<?> oldPropDef = nextEntry.getValue();
				String oldId = oldPropDef.getId();
				String oldQueryName = oldPropDef.getQueryName();

				// Any of the four cross matches counts as a clash, e.g. a new id equal to an old
				// query name.
				if (newId.equals(oldId) ||
						newId.equals(oldQueryName) ||
						newQueryName.equals(oldId) ||
						newQueryName.equals(oldQueryName)) {
					
					if (BaseTypeId.CMIS_SECONDARY.equals(typeDefinition.getBaseTypeId())) {
						// id or query name already used in a secondary type
						String message = "there exists secondary type " + typeDefinition.getId() +
								" with property with similar id " + oldId + " or query name " +
								oldQueryName;
						
						throw Tracer.createConstraintException(message, repositoryId, context, null);
					}
					
					// check if prop def is not equal
					String message = checkSimilarity(repositoryId, mutablePropDef, oldPropDef, context);

					// A null message from checkSimilarity means every compared attribute is equal,
					// so the shared property is allowed.
					if (message != null) {
						message = "for new type " + typeId + " there exists type " + typeDefinition.getId() + 
								" with property with similar id " + oldId + 
								" or query name " + oldQueryName + " but different settings:" + message;
						
						throw Tracer.createConstraintException(message, repositoryId, context, null);						
					}
				}
			}
		}
	}	
		
	/**
	 * Compares the attributes one at a time in a fixed order and returns a message for the first
	 * one that differs, or null when all are equal; choices, defaults and type-specific limits are
	 * not compared.
	 */
	private static String checkSimilarity(String repositoryId, PropertyDefinition<?> newPropDef,
			PropertyDefinition<?> oldPropDef, EcmContext context) {

		// The attribute values are boxed into Object so that one null-safe isEqual covers enums,
		// strings and Booleans.
		Object oldObject = oldPropDef.getCardinality();
		Object newObject = newPropDef.getCardinality();

		if (!isEqual(oldObject, newObject)) {
			return "cardinality is different";
		}

		oldObject = oldPropDef.getDescription();
		newObject = newPropDef.getDescription();

		if (!isEqual(oldObject, newObject)) {
			// Only the description message includes both values, e.g. "description is different -
			// Net price - Price".
			return "description is different - " + oldPropDef.getDescription() + " - " + newPropDef.getDescription();
		}

		oldObject = oldPropDef.getDisplayName();
		newObject = newPropDef.getDisplayName();

		if (!isEqual(oldObject, newObject)) {
			return "display name is different";
		}

		oldObject = oldPropDef.getId();
		newObject = newPropDef.getId();

		if (!isEqual(oldObject, newObject)) {
			return "id is different";
		}

		oldObject = oldPropDef.getLocalName();
		newObject = newPropDef.getLocalName();

		if (!isEqual(oldObject, newObject)) {
			return "local name is different";
		}

		oldObject = oldPropDef.getLocalNamespace();
		newObject = newPropDef.getLocalNamespace();

		if (!isEqual(oldObject, newObject)) {
			return "local name space is different";
		}

		oldObject = oldPropDef.getPropertyType();
		newObject = newPropDef.getPropertyType();

		if (!isEqual(oldObject, newObject)) {
			return "property type is different";
		}

		oldObject = oldPropDef.getQueryName();
		newObject = newPropDef.getQueryName();

		if (!isEqual(oldObject, newObject)) {
			return "query name is different";
		}

		oldObject = oldPropDef.getUpdatability();
		newObject = newPropDef.getUpdatability();

		if (!isEqual(oldObject, newObject)) {
			return "updatebility is different";
		}

		oldObject = oldPropDef.isOrderable();
		newObject = newPropDef.isOrderable();

		if (!isEqual(oldObject, newObject)) {
			return "orderability is different";
		}

		oldObject = oldPropDef.isQueryable();
		newObject = newPropDef.isQueryable();

		if (!isEqual(oldObject, newObject)) {
			return "queryability is different";
		}

		oldObject = oldPropDef.isRequired();
		newObject = newPropDef.isRequired();

		if (!isEqual(oldObject, newObject)) {
			return "requireability is different";
		}
				
		return null;
	}

	/**
	 * Null-safe equality: two nulls are equal, one null is not, and otherwise equals decides.
	 */
	private static boolean isEqual(Object oldObject, Object newObject) {

		if (oldObject == null && newObject == null) {
			return true;
		}

		if ((oldObject != null) && (newObject == null)) {
			return false;
		}

		if ((oldObject == null) && (newObject != null)) {
			return false;
		}

		// Reached only when both values are non-null, because the three checks above cover every
		// case that involves a null.
		if (newObject.equals(oldObject)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Applies the rules shared by add and update to a copied property definition: required text
	 * fields must not be blank, choices and defaults are dropped, the query name is forced to the
	 * id and type-specific limits are overwritten. The first broken rule throws, and the copy may
	 * be partly changed by then.
	 */
	private static void checkAndAdaptBaseSettings(String repositoryId,
			MutablePropertyDefinition<?> mutablePropDef, EcmContext context) {
		
		Cardinality cardinality = mutablePropDef.getCardinality();
		if (cardinality == null) {
			throw Tracer.createConstraintException(
					"cardinality not set: " + mutablePropDef.getId(), repositoryId, context, null);
		}
		
		// Choice lists are cleared instead of rejected, so a definition that carries choices still
		// passes, only without them.
		List<?> choices = mutablePropDef.getChoices();
		if ((choices != null) && (!choices.isEmpty())) {
			// remove choices
			mutablePropDef.setChoices(null);
		}
		
		// Default values are cleared in the same way, so new properties never carry a default.
		List<?> defaultValue = mutablePropDef.getDefaultValue();
		if ((defaultValue != null) && (!defaultValue.isEmpty())) {
			// remove default values
			mutablePropDef.setDefaultValue(null);
		}

		String description = mutablePropDef.getDescription();
		// A description made only of whitespace counts as empty.
		if ((description == null) || (description.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"description is empty: " + description, repositoryId, context, null);
		}
		
		String displayName = mutablePropDef.getDisplayName();
		if ((displayName == null) || (displayName.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"displayName is empty: " + displayName, repositoryId, context, null);
		}
		
		String id = mutablePropDef.getId();
		checkPropDefId(repositoryId, id, mutablePropDef.isQueryable(), context);
		// Set only after checkPropDefId has accepted the id, so the query name always obeys the
		// same pattern and prefix rules.
		mutablePropDef.setQueryName(id);
		
		String localName = mutablePropDef.getLocalName();
		if ((localName == null) || (localName.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"localName is empty: " + localName, repositoryId, context, null);
		}
		
		String localNamespace = mutablePropDef.getLocalNamespace();
		if ((localNamespace == null) || (localNamespace.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"localNamespace  is empty: " + localNamespace, repositoryId, context, null);
		}
		
		PropertyType propertyType = mutablePropDef.getPropertyType();
		if (propertyType == null) {
			throw Tracer.createConstraintException("propertyType is empty", repositoryId, context, null);
		}
		
		Updatability updatability = mutablePropDef.getUpdatability();
		// A property can be read-only, read-write or on-create, but not updatable only when
		// checked out.
		if ((updatability == null) || Updatability.WHENCHECKEDOUT.equals(updatability)) {
			throw Tracer.createConstraintException(
				"wrong updatability: " + updatability, repositoryId, context, null);
		}
		
		// now check remaining settings
		if (propertyType.equals(PropertyType.BOOLEAN)) {
			
			// Each branch confirms that the copy's class matches the declared property type, so
			// the casts in the branches below cannot fail.
			if (!(mutablePropDef instanceof MutablePropertyBooleanDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context, null);
			}
		}
		else if (propertyType.equals(PropertyType.DATETIME)) {

			if (!(mutablePropDef instanceof MutablePropertyDateTimeDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context,
						null);
			}
			MutablePropertyDateTimeDefinition mutableTypedPropDef =
					(MutablePropertyDateTimeDefinition) mutablePropDef;
			// The date-time resolution is always overwritten with TIME, whatever the caller asked
			// for.
			mutableTypedPropDef.setDateTimeResolution(DateTimeResolution.TIME);
		}
		else if (propertyType.equals(PropertyType.DECIMAL)) {
		
			if (!(mutablePropDef instanceof MutablePropertyDecimalDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context,
						null);
			}
			
			MutablePropertyDecimalDefinition mutableTypedPropDef =
					(MutablePropertyDecimalDefinition) mutablePropDef;
			// Decimal bounds and precision are overwritten with fixed values, whatever the caller
			// sent.
			mutableTypedPropDef.setMaxValue(PropertyDecimalDefinitionMongo.MAX_VALUE);
			mutableTypedPropDef.setMinValue(PropertyDecimalDefinitionMongo.MIN_VALUE);
			mutableTypedPropDef.setPrecision(DecimalPrecision.BITS64);
		}
		else if (propertyType.equals(PropertyType.HTML)) {
		
			if (!(mutablePropDef instanceof MutablePropertyHtmlDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context, null);
			}			
		}
		else if (propertyType.equals(PropertyType.ID)) {
		
			if (!(mutablePropDef instanceof MutablePropertyIdDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context,
						null);
			}			
		}
		else if (propertyType.equals(PropertyType.INTEGER)) {
			
			if (!(mutablePropDef instanceof MutablePropertyIntegerDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context, null);
			}			
			MutablePropertyIntegerDefinition mutableTypedPropDef =
					(MutablePropertyIntegerDefinition) mutablePropDef;
			
			// Integer bounds are overwritten with fixed values in the same way.
			mutableTypedPropDef.setMaxValue(PropertyIntegerDefinitionMongo.MAX_VALUE);
			mutableTypedPropDef.setMinValue(PropertyIntegerDefinitionMongo.MIN_VALUE);
		}
		else if (propertyType.equals(PropertyType.STRING)) {
			
			if (!(mutablePropDef instanceof MutablePropertyStringDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId,
						context, null);
			}
			MutablePropertyStringDefinition mutableTypedPropDef =
					(MutablePropertyStringDefinition) mutablePropDef;
			// Any maximum length the caller set is removed.
			mutableTypedPropDef.setMaxLength(null);
		}
		else if (propertyType.equals(PropertyType.URI)) {
			
			if (!(mutablePropDef instanceof MutablePropertyUriDefinition)) {
				throw Tracer.createConstraintException("Type not correct", repositoryId, context, null);
			}
		}
		else {
			// Rejects any property type that none of the branches above handles.
			throw Tracer.createConstraintException("Type unknown: " + propertyType, repositoryId, context, null);
		}
		
		// New definitions are always marked as declared by this type, never as inherited.
		mutablePropDef.setIsInherited(false);
	}

	/**
	 * Throws if a new property id is already a key in the parent type's property map; a null
	 * property map passes unchecked.
	 */
	private static void checkPropertyDefinitionsNotContainedInParentType(String repositoryId,
			TypeDefinition newTypeDef,
			TypeDefinition parentTypeDef, EcmContext context) {
		
		// The parent must be an AbstractTypeDefinitionMongo, as returned by the parent lookup in
		// the add path.
		Map<String, AbstractPropertyDefinitionMongo<?>> parentPropMap =
				((AbstractTypeDefinitionMongo)parentTypeDef).getPropertyDefinitionsAsReference();	
		
        // compare property definitions with those of the parent type
		Map<String, PropertyDefinition<?>> propertyDefinitions = newTypeDef.getPropertyDefinitions();
		if (propertyDefinitions == null) {
			return;
		}
		
		Iterator<String> iterator = propertyDefinitions.keySet().iterator();
		while (iterator.hasNext()) {
			String propId = iterator.next();
			
			// Matches on map keys, so it relies on each key being the property's id.
			if (parentPropMap.containsKey(propId)) {
				throw Tracer.createConstraintException(
						"parent type already contains property definition: " + propId, repositoryId, context, null);
			}
		}
	}

	/**
	 * Rejects the new type if its id or query name collides with the id or query name of any
	 * existing type.
	 */
	private static void checkNoOtherTypeWithSimilarIdOrQueryName(
			String repositoryId, MutableTypeDefinition mutableTypeDef,
			List<TypeDefinition> typeDefsAsList, EcmContext context) {

		String newId = mutableTypeDef.getId();
		String newQueryName = mutableTypeDef.getQueryName();

		for (TypeDefinition typeDefinition: typeDefsAsList) {
			String oldId = typeDefinition.getId();
			String oldQueryName = typeDefinition.getQueryName();

			// compare ids and query names
			compareIdsAndQueryNames(repositoryId, newId, newQueryName, oldId, oldQueryName, context);
		}
	}

	/**
	 * Runs four cross comparisons and throws on the first match; newId and newQueryName must be
	 * non-null, which the earlier id checks and the query-name assignment ensure.
	 */
	private static void compareIdsAndQueryNames(String repositoryId, String newId, String newQueryName,
			String oldId, String oldQueryName, EcmContext context) {
		
		if (newId.equals(oldId)) {
			throw Tracer.createConstraintException("id already used as id: " + newId, repositoryId, context, null);
		}

		if (newId.equals(oldQueryName)) {
			throw Tracer.createConstraintException("id already used as query name: " + newId, repositoryId, context, null);
		}

		if (newQueryName.equals(oldId)) {
			throw Tracer.createConstraintException("query name already used as id: " + newQueryName, repositoryId, context, null);
		}

		if (newQueryName.equals(oldQueryName)) {
			throw Tracer.createConstraintException("query name already used as query name: " + newQueryName, repositoryId, context, null);
		}		
	}	

	/**
	 * Checks the type-level fields and forces several fixed settings on the mutable type, in
	 * place.
	 */
	private static void checkAndAdaptBasicSettings(String repositoryId,
			MutableTypeDefinition mutableTypeDef, TypeDefinition originalTypeDef, EcmContext context) {
		
		// check base type
		BaseTypeId baseTypeId = mutableTypeDef.getBaseTypeId();

		// Both the new definition and the original request must match the base type, and only
		// document, folder and secondary bases are accepted; any other base type, or null, is
		// rejected.
		if (BaseTypeId.CMIS_DOCUMENT.equals(baseTypeId)) {
			if (!(mutableTypeDef instanceof DocumentTypeDefinition) ||
					!(originalTypeDef instanceof DocumentTypeDefinition) ) {
				throw Tracer.createConstraintException("invalid base type: " + baseTypeId, repositoryId, context, null);
			}
		} else if (BaseTypeId.CMIS_FOLDER.equals(baseTypeId)) {
			if (!(mutableTypeDef instanceof FolderTypeDefinition) ||
					!(originalTypeDef instanceof FolderTypeDefinition)) {
				throw Tracer.createConstraintException("invalid base type: " + baseTypeId, repositoryId, context, null);
			}
		} else if (BaseTypeId.CMIS_SECONDARY.equals(baseTypeId)) {
			if (!(mutableTypeDef instanceof SecondaryTypeDefinition) ||
					!(originalTypeDef instanceof SecondaryTypeDefinition)) {
				throw Tracer.createConstraintException("invalid base type: " + baseTypeId, repositoryId, context, null);
			}
		} else {
			// TODO Item?
			throw Tracer.createConstraintException("invalid base type: " + baseTypeId, repositoryId, context, null);
		}
		
		String description = mutableTypeDef.getDescription();
		if ((description == null) || (description.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"description is empty: " + mutableTypeDef.getDescription(), repositoryId, context, null);
		}
		
		String displayName = mutableTypeDef.getDisplayName();
		if ((displayName == null) || (displayName.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"display name is empty: " + mutableTypeDef.getDisplayName(), repositoryId, context, null);
		}
		
		String id = mutableTypeDef.getId();
		// checkTypeId also rejects null, so the query name set from the id below is never null.
		checkTypeId(repositoryId, id, context);

		String localName = mutableTypeDef.getLocalName();
		if ((localName == null) || (localName.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"localName is empty: " + mutableTypeDef.getLocalName(), repositoryId, context, null);
		}
		
		String localNamespace = mutableTypeDef.getLocalNamespace();
		if ((localNamespace == null) || (localNamespace.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"localNamespace  is empty: " + mutableTypeDef.getLocalNamespace(), repositoryId, context, null);
		}
				
		String parentTypeId = mutableTypeDef.getParentTypeId();
		if ((parentTypeId == null) || (parentTypeId.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"parentTypeId is empty: " + parentTypeId, repositoryId, context, null);
		}
		
		// Types derived from these three hold and retention types cannot be created.
		if ("cmis:rm_hold".equals(parentTypeId) ||
				"cmis:rm_destructionRetention".equals(parentTypeId) ||
				"cmis:rm_clientMgtRetention".equals(parentTypeId)) {
			throw Tracer.createConstraintException("not allowed to extend the type " + parentTypeId, repositoryId, context, null);
		}

		// set always the query name
		mutableTypeDef.setQueryName(id);

		// set always new type mutability
		mutableTypeDef.setTypeMutability(AbstractTypeDefinitionMongo.TYPE_MUTUBILITY_DEFAULT);

		// set always not controllable policy
		mutableTypeDef.setIsControllablePolicy(false);
		
		// check queryable
		Boolean queryable = mutableTypeDef.isQueryable();

		// A null queryable flag is treated like false, so the type is left out of supertype
		// queries and full-text indexing.
		if (!Boolean.TRUE.equals(queryable)) {
			mutableTypeDef.setIsIncludedInSupertypeQuery(false);
			mutableTypeDef.setIsFulltextIndexed(false);			
		}
		
		// set always controllable ACL
		mutableTypeDef.setIsControllableAcl(true);
		
		// creatable by default
		if (mutableTypeDef.isCreatable() == null) {
			// Only fills in a missing value, so a type sent as explicitly not creatable stays that
			// way.
			mutableTypeDef.setIsCreatable(true);
		}
		
		// file able 
		if (baseTypeId.equals(BaseTypeId.CMIS_SECONDARY)) {
			// The base type is document, folder or secondary at this point, so each cast matches
			// the base type checked at the start.
			MutableSecondaryTypeDefinition typedDef = (MutableSecondaryTypeDefinition) mutableTypeDef;  
			typedDef.setIsFileable(false);
		}
		else if (baseTypeId.equals(BaseTypeId.CMIS_DOCUMENT)) {
			MutableDocumentTypeDefinition typedDef = (MutableDocumentTypeDefinition) mutableTypeDef;  
			typedDef.setIsFileable(true);
			
			// Documents default to allowing a content stream and to being not versionable when
			// these are unset, and keep the caller's values otherwise.
			if (typedDef.getContentStreamAllowed() == null) {
				typedDef.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
			}
			
			if (typedDef.isVersionable() == null) {
				typedDef.setIsVersionable(false);
			}
		}
		else {
			// Only folder types reach this branch, because every other base type threw at the
			// start of the method.
			MutableFolderTypeDefinition typedDef = (MutableFolderTypeDefinition) mutableTypeDef;  
			typedDef.setIsFileable(true);			
		}
	}
	
	/**
	 * check the id of property definition
	 * @param repositoryId
	 * @param id
	 * @param isQueryable
	 * @param context
	 */
	private static void checkPropDefId(String repositoryId, String id, Boolean isQueryable, EcmContext context) {
		
		// Rejects null and blank ids before the length checks below dereference id.
		if ((id == null) || (id.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"id is empty: " + id, repositoryId, context, null);
		}
		
		// Queryable properties have a shorter limit: a 50-character id passes, 51 characters fail;
		// a null flag counts as not queryable.
		if ((Boolean.TRUE.equals(isQueryable)) && (id.length() > 50)) {
			throw Tracer.createConstraintException(
					"id of queryable property is longer than 50 characters: " + id, repositoryId, context, null);
		}

		if (id.length() >= MAX_ID_LENGTH) {
			throw Tracer.createConstraintException(
					"id is longer than 120 characters: " + id, repositoryId, context, null);
		}
						
		// Lowercasing with a fixed English locale keeps the prefix test independent of the
		// server's default locale, so "CMIS:x" is rejected just like "cmis:x".
		String idLowerCase = id.toLowerCase
				(Locale.ENGLISH);

		if (idLowerCase.startsWith("cmis:") ||
				idLowerCase.startsWith("sap:") ||
				idLowerCase.startsWith("s:")) {
			throw Tracer.createConstraintException(
					"id is wrong - prefix not allowed: " + id, repositoryId, context, null);
		}
						
		// An id that ShortIds.convertShortIdToId maps to a different value is taken as already
		// predefined and rejected.
		String convertShortIdToId = ShortIds.convertShortIdToId(id);
		if (!convertShortIdToId.equals(id)) {
			throw Tracer.createConstraintException(
					"id is already predefined: " + id, repositoryId, context, null);
		}
		
		// The pattern is checked last, so a too-long or wrongly prefixed id reports that error
		// first.
		if (!id.matches(ID_AND_QUERY_NAME_PATTERN)) {
			throw Tracer.createConstraintException(
					"id " + id + " does not match pattern: " + ID_AND_QUERY_NAME_PATTERN, repositoryId, context, null);
		}
	}
	
	/**
	 * check the id of type definition
	 * @param repositoryId
	 * @param id
	 * @param context
	 */
	private static void checkTypeId(String repositoryId, String id, EcmContext context) {
		
		if ((id == null) || (id.trim().isEmpty())) {
			throw Tracer.createConstraintException(
					"id is empty: " + id, repositoryId, context, null);
		}

		if (id.length() >= MAX_ID_LENGTH) {
			throw Tracer.createConstraintException(
					"id is longer than 120 characters: " + id, repositoryId, context, null);
		}
						
		String idLowerCase = id.toLowerCase(Locale.ENGLISH);

		if (idLowerCase.startsWith("cmis:") ||
				idLowerCase.startsWith("sap:") ||
				idLowerCase.startsWith("s:")) {
			throw Tracer.createConstraintException(
					"id is wrong - prefix not allowed: " + id, repositoryId, context, null);
		}
						
		if (!id.matches(ID_AND_QUERY_NAME_PATTERN)) {
			throw Tracer.createConstraintException(
					"id " + id + " does not match pattern: " + ID_AND_QUERY_NAME_PATTERN, repositoryId, context, null);
		}
	}

	/**
	 * Scans the list for the first type whose id equals the requested parent id and throws if
	 * there is none; the parent must not be marked for deletion and must have the same base type
	 * as the new type.
	 */
	private static AbstractTypeDefinitionMongo checkIfParentTypeExistsNotMarkedAsDeletedHasRightBaseType(
			String repositoryId, MutableTypeDefinition mutableTypeDef,
			List<TypeDefinition> typeDefsAsList,
			EcmContext context) {

		String parentTypeId = mutableTypeDef.getParentTypeId();
		
		Iterator<TypeDefinition> iterator = typeDefsAsList.iterator();
		while (iterator.hasNext()) {
			TypeDefinition parentTypeDef = (TypeDefinition) iterator.next();
			// Equality is tested on the existing type's id, which therefore must not be null; the
			// parent id was already checked to be non-blank.
			if (parentTypeDef.getId().equals(parentTypeId)) {
				
				// A non-null deletion date means the parent is being removed, so no new subtypes
				// may be attached to it.
				if (((AbstractTypeDefinitionMongo)parentTypeDef).getMarkedForDeletionDate() != null) {
					throw Tracer.createConstraintException(
							"parent type " + parentTypeId + " marked for deletion", repositoryId, context, null);
				}
				
				if (!parentTypeDef.getBaseTypeId().equals(mutableTypeDef.getBaseTypeId())) {
					throw Tracer.createConstraintException(
							"base type " + mutableTypeDef.getBaseTypeId() + " does not match base type of parent type " + parentTypeDef.getBaseTypeId(),
							repositoryId, context, null);					
				}

				return ((AbstractTypeDefinitionMongo)parentTypeDef);
			}
		}
		
		throw Tracer.createConstraintException(
				"parent type " + parentTypeId + " does not exists", repositoryId, context, null);		
	}

	/**
	 * Adds new property definitions to a stored type: it counts queryable properties, refuses
	 * types that have subtypes, rejects ids the type already has and validates copies. It rejects
	 * required properties and only then attaches the copies, so any failure leaves the stored type
	 * unchanged.
	 */
	static void checkAndAdaptModelForUpdate(String repositoryId,
			AbstractTypeDefinitionMongo typeDefinitionToModify, Map<String, PropertyDefinition<?>> newPropertyDefinitions,
			List<TypeDefinition> typeDefsAsList,
			EcmContext context) {
		
		// check max number of queryable properties
		checkMaxNumberOfQueryableProperties(repositoryId, newPropertyDefinitions, typeDefsAsList, null,
				context);

		// check that type is not the parent of another type
		checkIfNotParentType(typeDefinitionToModify, typeDefsAsList);

		// check that property definitions are not defined in current type
		checkIfPropDefAlreadyDefined(repositoryId, typeDefinitionToModify, newPropertyDefinitions, context);
		
		// Secondary or not decides which collision rule checkAndAdaptPropertyDefinitions applies
		// to the new properties.
		BaseTypeId baseTypeId = typeDefinitionToModify.getBaseTypeId();
		String typeId = typeDefinitionToModify.getId();

		List<MutablePropertyDefinition<?>> newPropDefs =
				checkAndAdaptPropertyDefinitions(repositoryId, typeId,
				baseTypeId, typeDefsAsList, newPropertyDefinitions, context);
		
		// check if one is mandatory
		Iterator<MutablePropertyDefinition<?>> iterator = newPropDefs.iterator();
		while (iterator.hasNext()) {
			MutablePropertyDefinition<?> next = (MutablePropertyDefinition<?>) iterator.next();
			// Only a value of exactly TRUE counts, so a null required flag lets the property
			// through.
			if (Boolean.TRUE.equals(next.isRequired())) {
				throw Tracer.createInvalidArgumentException(
						"property " + next.getId() + " is manatory", repositoryId, context, null);
			}
		}
		
		// add the new prop def
		for (MutablePropertyDefinition<?> newPropDef: newPropDefs) {
			// Copies are added in the order the helper returned them, after all validation has
			// finished.
			typeDefinitionToModify.addPropertyDefinition(newPropDef, false);
		}
	}

	/**
	 * Throws if any new key already exists in the stored type's property map;
	 * newPropertyDefinitions must be non-null here even though the count check tolerates null.
	 */
	private static void checkIfPropDefAlreadyDefined(String repositoryId,
			AbstractTypeDefinitionMongo typeDefinitionToModify, Map<String, PropertyDefinition<?>> newPropertyDefinitions,
			EcmContext context) {
		
		Map<String, AbstractPropertyDefinitionMongo<?>> existingPropDefs =
				typeDefinitionToModify.getPropertyDefinitionsAsReference();
				
		Iterator<String> iterator = newPropertyDefinitions.keySet().iterator();
		while (iterator.hasNext()) {
			String propId = (String) iterator.next();
			
			if (existingPropDefs.containsKey(propId)) {
				throw Tracer.createConstraintException(
						"type already contains property definition: " + propId, repositoryId, context, null);
			}
		}
	}	
	
	/**
	 * Extending a type that has subtypes is refused here; the exception is built directly instead
	 * of through Tracer, so no repository id or context is attached.
	 */
	private static void checkIfNotParentType(AbstractTypeDefinitionMongo typeDefinitionToModify,
			List<TypeDefinition> typeDefsAsList) {

		String typeId = typeDefinitionToModify.getId();

		// check if type is parent of another type
		Iterator<TypeDefinition> iterator = typeDefsAsList.iterator();
		while (iterator.hasNext()) {
			TypeDefinition next = (TypeDefinition) iterator.next();

			// Calling equals on typeId keeps types with a null parent id from throwing here.
			if (typeId.equals(next.getParentTypeId())) {
				throw new CmisInvalidArgumentException("type with id " + typeId + " is parent of type with id "
						+ next.getId());
			}
		}
	}
}
