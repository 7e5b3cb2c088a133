/*
 * Enforces the model rules for a node's properties before it is stored: a non-blank name, a
 * creatable type, a valid set of secondary types, known and writable input properties, per-type
 * validation and limits on value counts and sizes. checkModel is the main entry and runs these
 * checks in a fixed order, resolving secondary type definitions through the shared TypeCache
 * singleton. removeUnusedSecondaryProps, checkIfUploadOrDeleteAllowed and checkNamePropertyValue
 * are separate public checks. All members are static, and the only class-level state is the logger
 * and the four limits read by checkPropertySize.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.ValueSizeHolder;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;
import com.sap.ecm.gateway.mongo.db.TypeCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.TypeValidator;
import org.apache.log4j.Logger;

public class TypeAndPropertiesValidatorEcm {

  private static Logger logger = Logger.getLogger(TypeAndPropertiesValidatorEcm.class);

  /**
   * Limits checked by checkPropertySize against the totals from getPropertySize: a count of values
   * and a summed value size, each kept separately for queryable and non-queryable properties.
   */
  private static int MAX_NUM_OF_SEARCHABLE_VALUES = 100;

  private static int MAX_SIZE_OF_SEARCHABLE_VALUES = 5000;

  private static int MAX_NUM_OF_NOT_SEARCHABLE_VALUES = 1000;

  private static int MAX_SIZE_OF_NOT_SEARCHABLE_VALUES = 50000;


  /**
   * propsOfNewNode is the full property set the node would have, inputProperties only what the
   * caller sent, and oldProsOfNode the stored set (null when creating). Existence and updatability
   * are checked against the input only, while splitting, validation and size checks use the full
   * new set. The first failing check throws, so later checks never run.
   */
  public static void checkModel(String repositoryId, TenantInfoMongo tenantInfo,
      PropertiesMongo propsOfNewNode, TypeDefinition typeDef, PropertiesMongo oldProsOfNode, PropertiesMongo inputProperties,
      boolean checkAlsoOnCreate, EcmContext context) {

    // check name property
    checkNamePropertyValue(propsOfNewNode);

    // the type must be creatable
    if (!typeDef.isCreatable()) {
      throw new CmisConstraintException("Type " + typeDef.getId() + " is not creatable");
    }

    // Secondary types are resolved only when the new properties carry at least one secondary type
    // id; otherwise an empty list stands in, so later loops see just the primary type.
    List<TypeDefinition> secondaryTypes = null;
    if (propsOfNewNode.getFirstValueOrNull(PropertyIds.SECONDARY_OBJECT_TYPE_IDS) != null) {
      secondaryTypes = getSecondaryTypeDefs(repositoryId, tenantInfo, propsOfNewNode, context);

      Map<String, TypeDefinition> allSecondaryTypes = 
          TypeCache.getInstance().getSecondaryTypeDefinitionsAsMap(repositoryId, tenantInfo, context);
      // The map of every secondary type in the repository is needed to walk each chosen type's
      // parent chain, because a parent need not be among the chosen types.
      checkForDuplicateTypesOrParentType(repositoryId, tenantInfo, secondaryTypes, allSecondaryTypes, context);
    } else {
      // ensure that there is a list, otherwise this will lead to a nullpointer
      secondaryTypes = new ArrayList<TypeDefinition>();
    }
    // check property definitions for existence and updatability
    checkInputPropsForExistenceAndReadOnly(inputProperties, typeDef, secondaryTypes, checkAlsoOnCreate, context);

    // split values of the properties to the corresponding types
    Map<TypeDefinition, PropertiesMongo> typePropMap =
        checkAndSplitProps(typeDef, secondaryTypes, propsOfNewNode);

    // validate the properties against the
    // corresponding property definitions
    for (Map.Entry<TypeDefinition, PropertiesMongo> nextEntry : typePropMap.entrySet()) {
      // Each type validates only its own share of the properties, so a secondary type's
      // definitions are never applied to the primary type's values.
      TypeValidator.validateProperties(nextEntry.getKey(), nextEntry.getValue(), true);
    }
    
    checkPropertySize(repositoryId, tenantInfo, propsOfNewNode, typeDef, oldProsOfNode, inputProperties, context);
  }

  /**
   * Each input property must be defined by the primary type or one of the secondary types,
   * searched in that order, and only the first matching definition is checked. READONLY properties
   * are rejected, and ONCREATE properties too when checkAlsoOnCreate is set. Transport and
   * transfer contexts skip both updatability checks but still need a definition to exist.
   */
  private static void checkInputPropsForExistenceAndReadOnly(Properties inputProperties, TypeDefinition typeDef,
      List<TypeDefinition> secondaryTypes, boolean checkAlsoOnCreate, EcmContext context) {
    List<TypeDefinition> allTypes = new ArrayList<TypeDefinition>();
    allTypes.add(typeDef);
    allTypes.addAll(secondaryTypes);
    for (PropertyData<?> prop : inputProperties.getPropertyList()) {
      // check the type (primary or secondary type)
      boolean found = false;
      for (TypeDefinition nextTypeDefinition : allTypes) {
        AbstractPropertyDefinitionMongo<?> propDef =
            (AbstractPropertyDefinitionMongo<?>) nextTypeDefinition.getPropertyDefinitions().get(
                prop.getId());
        if (propDef == null) {
          continue;
        }
        if (!context.isTranportContext() && !context.isTransferContext() && Updatability.READONLY == propDef.getUpdatability()) {
          throw new CmisConstraintException(
              "Property " + propDef.getId() + " is read only");
        }
        if (!context.isTranportContext() && !context.isTransferContext() && checkAlsoOnCreate && Updatability.ONCREATE == propDef.getUpdatability()) {
          throw new CmisConstraintException(
              "Property " + propDef.getId() + " is oncreate only ");
        }
        found = true;
        break;
      }
      // found stays false only when no type defines the id, so an unknown property fails here
      // before any value checks run.
      if (!found) {
        throw new CmisConstraintException(
            "No property definition exists for id: " + prop.getId());
      }
    }

  }

  /**
   * Groups the properties into one PropertiesMongo per defining type, created on first use. The
   * inner loop has no break, so a property id defined by several types is added to each of their
   * groups and type-checked against each definition. Types that define none of the given
   * properties get no entry in the result.
   */
  private static Map<TypeDefinition, PropertiesMongo> checkAndSplitProps(TypeDefinition typeDef,
      List<TypeDefinition> secondaryTypes, PropertiesMongo properties) {
    Map<TypeDefinition, PropertiesMongo> result = new HashMap<TypeDefinition, PropertiesMongo>();
    List<TypeDefinition> allTypes = new ArrayList<TypeDefinition>();
    allTypes.add(typeDef);
    allTypes.addAll(secondaryTypes);
    for (PropertyData<?> prop : properties.getPropertyList()) {
      // check the type (primary or secondary type)
      boolean found = false;
      for (TypeDefinition nextTypeDefinition : allTypes) {
        AbstractPropertyDefinitionMongo<?> propDef =
            (AbstractPropertyDefinitionMongo<?>) nextTypeDefinition.getPropertyDefinitions().get(
                prop.getId());
        if (propDef != null) {
          PropertiesMongo propertiesMongo = result.get(nextTypeDefinition);
          if (propertiesMongo == null) {
            propertiesMongo = new PropertiesMongo();
            result.put(nextTypeDefinition, propertiesMongo);
          }
          propertiesMongo.setProperty(prop);
          // do general checks for the corresponding definitions
          propDef.checkPropertyType(prop);
          found = true;
        }
      }
      // Unlike the input check, an unknown id here is reported through Tracer as a runtime
      // exception rather than a constraint error.
      if (!found) {
        throw Tracer.createCmisRuntimeException(
            "No property definition exists for id: " + prop.getId(), null, null, null, logger);
      }
    }
    return result;
  }

  /**
   * Returns an empty list when the secondary type id property or its values are absent. An
   * invalid-argument error from the cache, such as for an unknown id, is rethrown as a constraint
   * error naming all requested ids.
   */
  private static List<TypeDefinition> getSecondaryTypeDefs(String repositoryId,
      TenantInfoMongo tenantInfo, PropertiesMongo properties, EcmContext context) {
    List<TypeDefinition> secondaryTypes = new ArrayList<TypeDefinition>();
    PropertyId secondaryTypeIdProp =
        (PropertyId) properties.getPropertiesAsReference().get(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
    if (secondaryTypeIdProp != null && secondaryTypeIdProp.getValues() != null) {
      List<String> typeIds = secondaryTypeIdProp.getValues();

      try {
        secondaryTypes =
            TypeCache.getInstance().getSecondaryTypeDefinitionsAsList(repositoryId,
                tenantInfo, typeIds, context);
      } catch (CmisInvalidArgumentException e) {
        throw new CmisConstraintException("Secondary types does not exist: " + typeIds, e);
      }
    }
    return secondaryTypes;
  }

  /**
   * Rejects three cases: the same secondary type listed twice, a type listed together with one of
   * its ancestors, and two listed types sharing an ancestor that has property definitions. Each
   * type's ancestor set is compared with the ancestors collected from the types before it, so
   * order decides which type the message names. Example: A and B both derive from C, whose parent
   * is cmis:secondary; A yields {A, C} and B yields {B, C}. C is then already in predecessorSet,
   * so B fails only if C defines properties; listing A with C instead fails on the ancestor rule.
   */
  private static void checkForDuplicateTypesOrParentType(String repositoryId,
      TenantInfoMongo tenantInfo, List<TypeDefinition> secondaryTypeDefinitions, Map<String, TypeDefinition> allTypes, EcmContext context) {
    if (secondaryTypeDefinitions.size() <= 0) {
      return;
    }
    // check for duplicate types
    HashSet<String> secondaryTypeIds = new HashSet<String>();
    for (TypeDefinition nextType : secondaryTypeDefinitions) {
      if (secondaryTypeIds.contains(nextType.getId())) {
        throw new CmisConstraintException("Secondary type " + nextType.getId() + " is duplicated");
      }
      secondaryTypeIds.add(nextType.getId());
    }
    // check whether any two types has the same ancestor
    HashSet<String> predecessorSet = new HashSet<String>();
    for (int i = 0; i < secondaryTypeDefinitions.size(); i++) {
      TypeDefinition typeToCheck = secondaryTypeDefinitions.get(i);
      // get all ancestors and myself (without root cmis:secondary)
      HashSet<String> predecessorsOfType = getPredecessorSetWithoutRoot(typeToCheck, allTypes);
      
      for(String nextPredId : predecessorsOfType) {
        // The type's own id is in its own set, so it is excluded here to avoid reporting a type as
        // its own ancestor.
        if(!nextPredId.equals(typeToCheck.getId()) && // own id is part of the predecessor set
            secondaryTypeIds.contains(nextPredId)) {
          throw new CmisConstraintException("Secondary type " + typeToCheck.getId()
          + " and its predecessor type " + nextPredId + " is used");
        } else if (predecessorSet.contains(nextPredId)) {
          Map<String, PropertyDefinition<?>> propertyDefinitions = allTypes.get(nextPredId).getPropertyDefinitions();
          if(propertyDefinitions != null && propertyDefinitions.size() > 0) {
            // a shared predecessor is only an error if it has property definitions
            throw new CmisConstraintException("Secondary type " + typeToCheck.getId()
                + " "  + " has the same predecessor " +  nextPredId + " with property definitions as another type");
          }
        }
        // Ids are added only after the checks, so a type's ancestors are compared with earlier
        // types and never with themselves.
        predecessorSet.add(nextPredId);
      }
    }
  }

  /**
   * Walks up the parent chain, adding the starting id and each ancestor id, and stops before the
   * cmis:secondary root. The walk also stops when a parent id is missing from allTypes, because
   * the lookup returns null.
   */
  private static HashSet<String> getPredecessorSetWithoutRoot(TypeDefinition typeToCheck,
      Map<String, TypeDefinition> allTypes) {
    HashSet<String> result = new HashSet<String>();
    TypeDefinition type = typeToCheck;
    while(type != null) {
      result.add(type.getId());
      String parentTypeId = type.getParentTypeId();
      if(!BaseTypeId.CMIS_SECONDARY.value().equals(parentTypeId)) {
        type = allTypes.get(parentTypeId);
      } else {
        // root reached
        type = null;
      }
    }
    return result;
  }
  
  /**
   * Builds a new property set holding only properties defined by the primary type or by the
   * secondary types currently listed in the properties. A property defined by some other secondary
   * type known to the cache is silently dropped, for example one left over after its secondary
   * type was removed. A property defined nowhere among the secondary types throws. typeDef must be
   * an AbstractTypeDefinitionMongo because of the cast.
   */
  public static PropertiesMongo removeUnusedSecondaryProps(String repositoryId,
      TenantInfoMongo tenantInfo, TypeDefinition typeDef, PropertiesMongo properties,
      EcmContext context) {
    PropertiesMongo result = new PropertiesMongo();
    List<TypeDefinition> secondaryTypeDefs = getSecondaryTypeDefs(repositoryId, tenantInfo, properties, context);

    Map<String, AbstractPropertyMongo<?>> propertiesAsReference = properties.getPropertiesAsReference();
    if (propertiesAsReference != null && propertiesAsReference.values() != null) {
      for (AbstractPropertyMongo<?> nextProp : propertiesAsReference.values()) {
        // check if there is a propdef in the type itself
        AbstractPropertyDefinitionMongo<?> propertyDefinition =
            ((AbstractTypeDefinitionMongo)typeDef).getPropertyDefinition(nextProp.getId());
        if (propertyDefinition != null) {
          result.setProperty(nextProp);
          continue;
        }
        // check if there is a propdef in one of the secondary types
        if (containsPropDef(nextProp.getId(), secondaryTypeDefs)) {
          result.setProperty(nextProp);
          continue;
        }
        // check if the prop def is not defined in one of the secondary types in the type cache
        PropertyDefinition<?> propDef = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, nextProp.getId(), context);
        if (propDef == null) {
          throw new CmisConstraintException(
              "No property definition found for property " + nextProp.getId());
        }
      }
    }
    return result;
  }

  /**
   * Returns true as soon as any listed type defines propId; an empty list gives false.
   */
  private static boolean containsPropDef(String propId, List<TypeDefinition> typeDefList) {
    for (TypeDefinition typeDefinition : typeDefList) {
      AbstractTypeDefinitionMongo typeDefMongo = (AbstractTypeDefinitionMongo) typeDefinition;
      AbstractPropertyDefinitionMongo<?> propDef =
          (AbstractPropertyDefinitionMongo<?>) typeDefMongo.getPropertyDefinitionsAsReference()
              .get(propId);
      if (propDef != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rejects base types (no parent id), secondary types and predefined types, each with an
   * invalid-argument error; any other type passes without further checks.
   */
  public static void checkIfUploadOrDeleteAllowed(AbstractTypeDefinitionMongo newTypeDef) {
    if(newTypeDef.getParentTypeId() == null) {
      throw new CmisInvalidArgumentException("It is not allowed to upload a base type " + newTypeDef.getId());
    }
    if(newTypeDef.getBaseTypeId().equals(BaseTypeId.CMIS_SECONDARY)) {
      throw new CmisInvalidArgumentException("It is not allowed to upload a secondary type " + newTypeDef.getId());
    }
    if(TypeDefinitionFactoryEcm.isPredefinedType(newTypeDef.getId())) {
      throw new CmisInvalidArgumentException("Predefined types could not be uploaded: " + newTypeDef.getId());
    }
  }

  /**
   * A null name, an empty one or one of only whitespace counts as missing; any other name is
   * passed as a single path segment to Path.checkSegment.
   */
  public static void checkNamePropertyValue(PropertiesMongo properties) {
    String name = (String) properties.getFirstValueOrNull(PropertyIds.NAME);
    if (name == null || name.trim().isEmpty()) {
      throw new CmisConstraintException("Mandatory property missing: " + PropertyIds.NAME);
    }
    // check if it is a valid name
    Path.checkSegment(name);
  }

  /**
   * Computes the old node's sizes at most once: an already computed holder is returned as is, and
   * a null holder is filled only when old properties exist. It stays null on create, when
   * oldProperties is null.
   */
  private static ValueSizeHolder getOldPropSize(String repositoryId,
      TenantInfoMongo tenantInfo, TypeDefinition typeDef, Properties oldProperties,
      ValueSizeHolder oldPropertySize, EcmContext context) {
    if (oldProperties != null && oldPropertySize == null) {
      oldPropertySize = getPropertySize(repositoryId, tenantInfo, oldProperties, typeDef, context);
    }
    return oldPropertySize;
  }

  /**
   * Each of the four limits may be exceeded only if the old node already exceeded it by at least
   * as much, so an oversized node can be updated but not grown. Example: with the searchable count
   * limit of 100, a new count of 120 passes when the old node had 130 and fails when it had 110 or
   * on create, where there is no old size.
   */
  private static void checkPropertySize(String repositoryId, TenantInfoMongo tenantInfo,
      Properties propsOfNewNode, TypeDefinition typeDef, Properties oldProperties, PropertiesMongo inputProperties, EcmContext context) {

    // check the size of the input properties first
    checkSizeOfInputPropValues(inputProperties, context);

    ValueSizeHolder propertySize =
        getPropertySize(repositoryId, tenantInfo, propsOfNewNode, typeDef, context);
    ValueSizeHolder oldPropertySize = null;
    if (propertySize.getSearchPropsNumOfValues() > MAX_NUM_OF_SEARCHABLE_VALUES) {
      // The result is stored back into oldPropertySize, so the later checks reuse it rather than
      // recomputing the old sizes.
      oldPropertySize =
          getOldPropSize(repositoryId, tenantInfo, typeDef, oldProperties, oldPropertySize, context);
      if (oldPropertySize == null
          || (propertySize.getSearchPropsNumOfValues() > oldPropertySize.getSearchPropsNumOfValues())) {
        throw new CmisInvalidArgumentException(
            "Only " + MAX_NUM_OF_SEARCHABLE_VALUES
                + " values for searchable properties are allowed but "
                + propertySize.getSearchPropsNumOfValues() + " are defined");
      }
    }
    if (propertySize.getNoSearchPropsNumOfValues() > MAX_NUM_OF_NOT_SEARCHABLE_VALUES) {
      oldPropertySize =
          getOldPropSize(repositoryId, tenantInfo, typeDef, oldProperties, oldPropertySize, context);
      if (oldPropertySize == null
          || (propertySize.getNoSearchPropsNumOfValues() > oldPropertySize.getNoSearchPropsNumOfValues())) {
        throw new CmisInvalidArgumentException(
            "Only " + MAX_NUM_OF_NOT_SEARCHABLE_VALUES
                + " values for not searchable properties are allowed but "
                + propertySize.getNoSearchPropsNumOfValues() + " are defined");
      }
    }
    if (propertySize.getSearchPropsSizeOfValues() > MAX_SIZE_OF_SEARCHABLE_VALUES) {
      oldPropertySize =
          getOldPropSize(repositoryId, tenantInfo, typeDef, oldProperties, oldPropertySize, context);
      if (oldPropertySize == null
          || (propertySize.getSearchPropsSizeOfValues() > oldPropertySize.getSearchPropsSizeOfValues())) {
        throw new CmisInvalidArgumentException(
            "The number of characters of searchable property values "
                + propertySize.getSearchPropsSizeOfValues()
                + " exceeds the maximal allowed number " + MAX_SIZE_OF_SEARCHABLE_VALUES);
      }
    }
    if (propertySize.getNoSearchPropsSizeOfValues() > MAX_SIZE_OF_NOT_SEARCHABLE_VALUES) {
      oldPropertySize =
          getOldPropSize(repositoryId, tenantInfo, typeDef, oldProperties, oldPropertySize, context);
      if (oldPropertySize == null
          || (propertySize.getNoSearchPropsSizeOfValues() > oldPropertySize.getNoSearchPropsSizeOfValues())) {
        throw new CmisInvalidArgumentException(
            "The number of characters of not searchable property values "
            + propertySize.getNoSearchPropsSizeOfValues()
                + " exceeds the maximal allowed number " + MAX_SIZE_OF_NOT_SEARCHABLE_VALUES);
      }
    }


  }

  /**
   * Applies a limit of 4500 to the largest single value of each property sent by the caller;
   * stored values that were not sent are not checked here. Null or empty input passes.
   */
  private static void checkSizeOfInputPropValues(PropertiesMongo inputProperties, EcmContext context) {
    if (inputProperties == null) {
      return;
    }
    Map<String, AbstractPropertyMongo<?>> propertiesAsReference =
        inputProperties.getPropertiesAsReference();
    if (propertiesAsReference == null || propertiesAsReference.isEmpty()) {
      return;
    }
    for (AbstractPropertyMongo<?> nextPropValue : propertiesAsReference.values()) {
      int maxValueSize = nextPropValue.getMaxValueSize();
      // limit for the size of a single property value
      if (maxValueSize > 4500) {
        throw new CmisInvalidArgumentException(
            "The size of one property value "
                + maxValueSize + " exceeds the maximal allowed number " + 4500);
      }
    }
  }

  /**
   * Sums the value counts and value sizes of all properties, split by whether the property
   * definition is queryable. The primary type is searched first, then the listed secondary types
   * through the cache. A property with no definition from either place counts as not searchable.
   * Example: a queryable property with 3 values of total size 40 plus a non-queryable one with 1
   * value of size 10 gives 3/40 searchable and 1/10 not searchable. Null properties give all
   * zeros.
   */
  private static ValueSizeHolder getPropertySize(String repositoryId, TenantInfoMongo tenantInfo,
      Properties properties, TypeDefinition typeDef, EcmContext context) {
    int searchPropsNumOfValues = 0;
    int searchPropsSizeOfValues = 0;
    int noSearchPropsNumOfValues = 0;
    int noSearchPropsSizeOfValues = 0;
    if (properties != null) {
      // Converting first gives a single internal form, whatever class the caller passed, to read
      // the secondary type ids and the per-property counts and sizes from.
      PropertiesMongo propertiesMongo = PropertiesMongo.convertExternalToInternal(properties);
      List<String> secondaryTypeIds = (List<String>) propertiesMongo.getPropValuesAsList(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
      if (propertiesMongo.getPropertiesAsReference() != null) {
        for (AbstractPropertyMongo<?> nextProp : propertiesMongo.getPropertiesAsReference().values()) {
          PropertyDefinition<?> propDef =
              (PropertyDefinition<?>) typeDef.getPropertyDefinitions().get(nextProp.getId());
          if (propDef == null) {
            // if it is not defined in the type then it is a property of a secondary type;
            // the secondary type must be defined in the type cache
            propDef = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds, nextProp.getId(), false, context);
          }
          int numberOfValues = nextProp.getNumberOfValues();
          int valueSize = nextProp.getValueSize();
          if (propDef != null && propDef.isQueryable()) {
            searchPropsNumOfValues += numberOfValues;
            searchPropsSizeOfValues += valueSize;
          } else {
            noSearchPropsNumOfValues += numberOfValues;
            noSearchPropsSizeOfValues += valueSize;
          }
        }
      }
    }
    ValueSizeHolder propertySizes =
        new ValueSizeHolder(searchPropsNumOfValues, searchPropsSizeOfValues,
            noSearchPropsNumOfValues, noSearchPropsSizeOfValues);

    return propertySizes;
  }

}
