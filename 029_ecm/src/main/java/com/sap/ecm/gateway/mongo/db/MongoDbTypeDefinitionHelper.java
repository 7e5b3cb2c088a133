/*
 * Maps CMIS type definitions and their property definitions to and from MongoDB documents, and
 * keeps them in a per-tenant type collection. The write paths (upsert, remove, and the
 * outdated-type variants) raise a model version counter document in the same collection both
 * before and after the change. Readers skip that counter document by its modelVersion field.
 * toDbObject and fromDBObjectToTypeDefinition are the two directions of the mapping, and the
 * string round trip goes through Mongo JSON. Extension elements are stored as nested one-element
 * lists and rebuilt through a name-keyed map handed to JSONConverter. On load, the ids
 * cmis:document, cmis:folder and sap:versioned come from the factory, and document and folder
 * types can be enriched with predefined properties.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.DocumentTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.FolderTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PolicyTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyBooleanDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyDateTimeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyDecimalDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyDefinitionFactory;
import com.sap.ecm.gateway.data.typedefinition.PropertyHtmlDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyIdDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyIntegerDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyStringDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.PropertyUriDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.RelationshipTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.SecondaryTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.JSONConverter;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/** Provide methods to convert TypeDefinitionObjects 
 */
public class MongoDbTypeDefinitionHelper extends MongoDbHelper {

  /**
   * Passed to Tracer when an unknown base type or property type is met while loading, so the
   * failure is logged together with the thrown CMIS exception.
   */
  private static Logger logger = Logger.getLogger(MongoDbTypeDefinitionHelper.class);
  
  /**
   * Field names used in stored type and property documents. toDbObject and the fromDBObject
   * methods must use the same keys, or a stored attribute silently reads back as null.
   */
  private static final String ALLOWED_TARGET_TYPES = "allowedTargetTypes"; 
  private static final String ALLOWED_SOURCE_TYPES = "allowedSourceTypes";
  private static final String CONTENT_STREAM_ALLOWED = "contentStreamAllowed";
  private static final String LOCAL_NAME = "localName";
  private static final String LOCAL_NAMESPACE = "localNamespace";
  private static final String QUERY_NAME = "queryName";
  private static final String DISPLAY_NAME = "displayName";
  private static final String DESCRIPTION = "description";
  private static final String BASE_ID = "baseId";
  private static final String PARENT_ID = "parentId";
  private static final String IS_CREATABLE="isCreatable";
  private static final String IS_FILEABLE="isFileable";
  private static final String IS_QUERYABLE="isQueryable";
  private static final String IS_INCLUDED_IN_SUPERTYPE_QUERY="isIncludedInSupertypeQuery";
  private static final String IS_FULLTEXT_INDEXED="isFulltextIndexed";
  private static final String PROPERTY_DEFINITIONS="propertyDefinitions";
  private static final String IS_VERSIONABLE="isVersionable";
  /**
   * Holds the marked-for-deletion timestamp. The outdated-type operations match on it together
   * with the id, so only a document still carrying that exact mark is touched.
   */
  private static final String DELETETION_DATE = "deletetionDate";
  /**
   * Counter field of the model version document; the document itself is found by MODEL_VERSION
   * being true rather than by id.
   */
  private static final String VERSION = "v";
  private static final String MODEL_VERSION = "modelVersion";
  private static final String ID = "id";
  
  /**
   * Key for the list of extension elements, used the same way in type and property documents.
   */
  private static final String EXTENSIONS="extensions";
  
  
  
  /**
   * Deletes the type document with the given id. The counter is raised once before and once after
   * the removal, so a single call advances it by two (for example 5 to 7), even when no document
   * matched.
   */
  public static void syncRemoveType(String repositoryId,
      TenantInfoMongo tenantInfo, DBCollection typeColl, String typeId,EcmContext context) {
    adaptModelVersion(repositoryId,tenantInfo,typeId, typeColl,context);
    final BasicDBObject query = new BasicDBObject();
    query.put(ID,typeId);
    MongoDbHelper.syncRemove(
        repositoryId, 
        tenantInfo.getMetaDataDbName(), 
        tenantInfo.getCollectionUuid(), 
        typeColl, 
        query, 
        context);
    adaptModelVersion(repositoryId,tenantInfo,typeId, typeColl,context);
  }
  
  /**
   * Like syncRemoveType, but the query also requires the deletion date to equal
   * markedForDeletionDate. A document whose mark has since changed or been cleared stays in place,
   * while the counter is still raised twice.
   */
  public static void syncRemoveOutdatedType(String repositoryId,
      TenantInfoMongo tenantInfo, DBCollection typeColl, String typeId,final Long markedForDeletionDate,EcmContext context) {
    
    adaptModelVersion(repositoryId,tenantInfo,typeId, typeColl,context);
    final BasicDBObject query = new BasicDBObject();
    query.put(ID,typeId);
    query.put(DELETETION_DATE,markedForDeletionDate);
    MongoDbHelper.syncRemove(
        repositoryId, 
        tenantInfo.getMetaDataDbName(), 
        tenantInfo.getCollectionUuid(), 
        typeColl, 
        query, 
        context);
    adaptModelVersion(repositoryId,tenantInfo,typeId, typeColl,context);
  }
  
  /**
   * Upserts a type definition by id: it inserts when no document has that id, and otherwise
   * replaces the found document. Types the factory reports as not stored return at once, without
   * touching the collection or the counter. With adaptVersion false, the model version is left to
   * the caller.
   */
  public static void syncInsertOrUpdateTypeDefinitionObject(String repositoryId, TenantInfoMongo tenantInfo,
      AbstractTypeDefinitionMongo typeDef, DBCollection coll, boolean adaptVersion,EcmContext context) {
    if (TypeDefinitionFactoryEcm.isNotStoredType(typeDef.getId()))
      return;
    if (adaptVersion)
      adaptModelVersion(repositoryId,tenantInfo,typeDef.getId(), coll,context);
    // toDbObject never sets _id, so the new document has none until the existing one is found.
    DBObject newDbo = toDbObject(typeDef);
    BasicDBObject query = new BasicDBObject();
    query.put(ID, typeDef.getId());
    // The lookup uses the same id-only query that the update reuses below.
    DBObject oldDbo = MongoDbReader.findOne(coll,query,context);
    if (oldDbo == null)
    {
      MongoDbHelper.syncInsertDbObject(
          repositoryId, 
          tenantInfo.getMetaDataDbName(),
          tenantInfo.getCollectionUuid(), 
          newDbo, 
          coll,
          context);
    }
    else
    {
    	 // Copies the matched document's _id into the replacement, so the written document carries
    	 // the identity of the stored one.
    	 newDbo.put("_id", oldDbo.get("_id"));
      MongoDbWriter.update(
          repositoryId, 
          tenantInfo.getCollectionUuid(), 
          coll,
          typeDef.getId(), 
          newDbo, 
          query, 
          1,
          context);
    }
    if (adaptVersion)
      adaptModelVersion(repositoryId, tenantInfo, typeDef.getId(), coll,context);
  }
  
  /**
   * Replaces the stored type only when both the id and the deletion mark match. There is no lookup
   * and no insert branch here, so this is meant for a type already present with that mark. The
   * counter is raised before and after.
   */
  public static void syncUpdateOutdatedType(String repositoryId,
      TenantInfoMongo tenantInfo, AbstractTypeDefinitionMongo typeDef, DBCollection coll,
      Long markedForDeletionDate,EcmContext context) {
    adaptModelVersion(repositoryId,tenantInfo,typeDef.getId(), coll,context);
    final DBObject newDbo = toDbObject(typeDef);
    BasicDBObject query = new BasicDBObject();
    query.put(ID, typeDef.getId());
    query.put(DELETETION_DATE,markedForDeletionDate);
    MongoDbWriter.update(
        repositoryId, 
        tenantInfo.getCollectionUuid(), 
        coll,
        typeDef.getId(), 
        newDbo, 
        query, 
        1,
        context);
    adaptModelVersion(repositoryId,tenantInfo,typeDef.getId(), coll,context);
  }

  /**
   * Resolves the tenant's type definition collection and passes it with the tenant info to
   * MongoDbWriter.drop.
   */
  public static void dropTypesCollection(String repositoryId,TenantInfoMongo tenantInfo,EcmContext context)
  {
    DBCollection typesColl = MongoDbHelper.getTypeDefinitionCollection(tenantInfo, context);
    MongoDbWriter.drop(repositoryId, tenantInfo, typesColl,context);
  }
  

  // The model version document is a counter that is raised on every change of the type collection
  private static void adaptModelVersion(String repositoryId,TenantInfoMongo tenantInfo,String typeId, DBCollection coll, EcmContext context)
  {
    // Selects the single counter document by modelVersion=true. If it is missing, it is created
    // with v=1. Otherwise v is read, increased by one (6 becomes 7) and written back with the same
    // query.
    BasicDBObject versionQuery = new BasicDBObject();
    versionQuery.put(MODEL_VERSION,true);
    DBObject modelDbo = MongoDbReader.findOne(coll, versionQuery, context);
    if (modelDbo == null)
    {
      modelDbo = new BasicDBObject();
      modelDbo.put(MODEL_VERSION, true);
      modelDbo.put(VERSION,1l);
      MongoDbHelper.syncInsertDbObject(
          repositoryId, 
          tenantInfo.getMetaDataDbName(), 
          tenantInfo.getCollectionUuid(), 
          modelDbo, 
          coll, 
          context);
    }
    else
    {
      // Read as Number so that the stored counter converts to long whatever numeric type the
      // driver returns.
      Number version = (Number)modelDbo.get(VERSION);
      long newVersion = version.longValue()+1l;
      modelDbo.put(VERSION,newVersion);
      // typeId is the type being changed, handed to the writer together with the counter document
      // and its query.
      MongoDbWriter.update(
          repositoryId, 
          tenantInfo.getCollectionUuid(), 
          coll, 
          typeId, 
          modelDbo, 
          versionQuery, 
          1,
          context);
    }
  }

  /**
   * Returns the current counter, or 0 when no counter document exists. Because the first increment
   * writes 1, a result of 0 means no tracked change has been written to this collection.
   */
  public static long getModelVersion(TenantInfoMongo tenantInfo,DBCollection coll,EcmContext context)
  {
    BasicDBObject versionQuery = new BasicDBObject();
    versionQuery.put(MODEL_VERSION,true);
    DBObject modelDbo = MongoDbReader.findOne(coll,versionQuery,context);
    if (modelDbo == null)
      return 0;
    Number num = (Number) modelDbo.get(VERSION);
    return num.longValue();
  }
  
  /**
   * Loads every document of the collection, skips the counter document, and converts the rest with
   * enrichment switched on. It then appends the factory's non-stored types, so even an empty
   * collection yields those. fullTextIndexed is only used by the factory-built document and
   * versioned types.
   */
  public static List<AbstractTypeDefinitionMongo> getTypeDefinitions(
      DBCollection typeCollection,Long fullTextIndexed,EcmContext context) {
    List<AbstractTypeDefinitionMongo> result = new ArrayList<AbstractTypeDefinitionMongo>();
    List<DBObject> dboList = MongoDbReader.findDboList(typeCollection,context);
    for (DBObject typeDbo : dboList) {
      // The counter document has no type fields, so converting it would fail on its missing id.
      if (typeDbo.containsField(MODEL_VERSION))
        continue;
      AbstractTypeDefinitionMongo typeDefinition = fromDBObjectToTypeDefinition(
          typeDbo, true, fullTextIndexed);
      result.add(typeDefinition);
    }
    result.addAll(TypeDefinitionFactoryEcm.getNotStoredTypes(false));
    return result;
  }

  /**
   * Serializes a type with the same mapping used for storage, minus _id, so the text does not
   * depend on which stored document it came from. The result can be read back by
   * fromStringToTypeDefinition.
   */
  public static String typeDefinitionToString(AbstractTypeDefinitionMongo type) {
    DBObject dbo = toDbObject(type);
    dbo.removeField("_id");
    String typeDefText = JSON.serialize(dbo);
    return typeDefText;
  }

  /**
   * Parses text produced by typeDefinitionToString. Enrichment is off and fullTextIndexed is null,
   * so the definition is built only from the text plus the factory short-cuts for the base ids.
   */
  public static AbstractTypeDefinitionMongo fromStringToTypeDefinition(
      StringBuilder out) {
    String definitionText = out.toString();
    return fromStringToTypeDefinition(definitionText);
  }

  private static AbstractTypeDefinitionMongo fromStringToTypeDefinition(
      String definitionText) {
    try {
      // The parse result must be a JSON object or array; a scalar such as a number fails the cast
      // with ClassCastException. Without _id in the text, the resulting mongoId is null.
      DBObject modelObject = (DBObject) JSON.parse(definitionText);
      AbstractTypeDefinitionMongo newTypeDef = fromDBObjectToTypeDefinition(
          modelObject, false, null);
      return newTypeDef;
    } catch (RuntimeException e) {
      throw e;
    }
  }

  /**
   * Builds the stored document for a type. Each null attribute is left out rather than written as
   * null, so it reads back as null. The cvers field is always written with the current type
   * definition version constant. Loading first passes the document through DboUpgrader before
   * reading fields.
   */
  static BasicDBObject toDbObject(
      AbstractTypeDefinitionMongo typeDefinition) {

    BasicDBObject result = new BasicDBObject();
    if (typeDefinition.getId() != null)
      result.put(ID,typeDefinition.getId());
    result.put("cvers",Const.CURRENT_VERSION_TYPE_DEF);
    if (typeDefinition.getLocalName() != null)
      result.put(LOCAL_NAME,typeDefinition.getLocalName());
    if (typeDefinition.getLocalNamespace() != null)
      result.put(LOCAL_NAMESPACE,typeDefinition.getLocalNamespace());
    if (typeDefinition.getQueryName() != null)
      result.put(QUERY_NAME, typeDefinition.getQueryName());
    if (typeDefinition.getDisplayName() != null)
      result.put(DISPLAY_NAME, typeDefinition.getDisplayName());
    if (typeDefinition.getDescription() != null)
      result.put(DESCRIPTION, typeDefinition.getDescription());
    // The base type is stored as its CMIS string value, such as cmis:folder, and read back with
    // BaseTypeId.fromValue.
    if (typeDefinition.getBaseTypeId() != null)
      result.put(BASE_ID, typeDefinition.getBaseTypeId().value());
    if (typeDefinition.getParentTypeId() != null)
      result.put(PARENT_ID, typeDefinition.getParentTypeId());
    if (typeDefinition.isCreatable() != null)
      result.put(IS_CREATABLE, typeDefinition.isCreatable());
    if (typeDefinition.isFileable() != null)
      result.put(IS_FILEABLE, typeDefinition.isFileable());
    if (typeDefinition.isQueryable() != null)
      result.put(IS_QUERYABLE, typeDefinition.isQueryable());
    if (typeDefinition.isIncludedInSupertypeQuery() != null)
      result.put(IS_INCLUDED_IN_SUPERTYPE_QUERY,typeDefinition.isIncludedInSupertypeQuery());
    if (typeDefinition.isFulltextIndexed() != null)
      result.put(IS_FULLTEXT_INDEXED, typeDefinition.isFulltextIndexed());
    if(typeDefinition.getExtensions() != null)
    {
      // Each top-level extension element becomes the one-element list returned by
      // convertCmisExtensionElementToObjectList. The stored layout is therefore a list of
      // one-element lists, which is the layout the loader expects in its else branch.
      BasicDBList dbList = new BasicDBList();
      List<BasicDBObject> extensions = new ArrayList<>();
    for(CmisExtensionElement cmisExtensionElement : typeDefinition.getExtensions())
    {
        extensions = convertCmisExtensionElementToObjectList(cmisExtensionElement);
        dbList.add(extensions);
      }
    result.put(EXTENSIONS, dbList);
    }

    // Property definitions are stored as an array without their map keys; the loader rebuilds the
    // map from each entry's id. An empty map still writes an empty array, which the loader
    // iterates without special handling.
    ArrayList<Object> propertiesDbo = new ArrayList<>();
    Map<String, PropertyDefinition<?>> propDefMap = typeDefinition
        .getPropertyDefinitions();
    for (String key : propDefMap.keySet()) {
      // Every property definition of the type must be an AbstractPropertyDefinitionMongo, or this
      // cast throws ClassCastException.
      AbstractPropertyDefinitionMongo<?> propDef = (AbstractPropertyDefinitionMongo<?>) propDefMap
          .get(key);
      BasicDBObject propertyDefDbo = toDbObject(propDef);
      propertiesDbo.add(propertyDefDbo);
    }
    result.put(PROPERTY_DEFINITIONS, propertiesDbo);

    // Relationship source and target types are written here and read back when loading.
    if (typeDefinition instanceof RelationshipTypeDefinitionMongo) {
      RelationshipTypeDefinitionMongo relTypeDef = (RelationshipTypeDefinitionMongo) typeDefinition;
      if (relTypeDef.getAllowedSourceTypeIds() != null)
        result.put(ALLOWED_SOURCE_TYPES, relTypeDef.getAllowedSourceTypeIds());
      if (relTypeDef.getAllowedTargetTypeIds() != null)
        result.put(ALLOWED_TARGET_TYPES, relTypeDef.getAllowedTargetTypeIds());
    }
    if (typeDefinition instanceof DocumentTypeDefinitionMongo) {
      DocumentTypeDefinitionMongo docTypeDef = (DocumentTypeDefinitionMongo) typeDefinition;
      // Stored as the enum's CMIS string value and converted back with
      // ContentStreamAllowed.fromValue when loading.
      if (docTypeDef.getContentStreamAllowed() != null)
        result.put(CONTENT_STREAM_ALLOWED, 
            docTypeDef.getContentStreamAllowed().value());
      if (docTypeDef.isVersionable() != null)
        result.put(IS_VERSIONABLE, docTypeDef.isVersionable());
    }
    // Written only for types marked for deletion; the outdated-type queries match on this field.
    if (typeDefinition.getMarkedForDeletionDate() != null)
      result.put(DELETETION_DATE, typeDefinition.getMarkedForDeletionDate());
    return result;
  }
  /**
   * Converts one extension element, recursively, into a list that always holds exactly one
   * document. An element with children stores Name, Namespace, Attribute (only when non-empty),
   * Value and Children, where Children is a list of such one-element lists. A leaf stores Name and
   * Value only, and writes Value even when it is null. Example: element a with leaf child b="x"
   * gives [{Name:a, Children:[[{Name:b, Value:x}]]}].
   */
  public static List<BasicDBObject> convertCmisExtensionElementToObjectList(CmisExtensionElement cmisExtensionElement)
  {
    List<BasicDBObject> returnObject = new ArrayList<>();
    BasicDBObject basicDBObject = new BasicDBObject();
    if(!cmisExtensionElement.getChildren().isEmpty()) {
     
      if(cmisExtensionElement.getName() !=null)
        basicDBObject.put("Name", cmisExtensionElement.getName());
      if(cmisExtensionElement.getNamespace() !=null)
        basicDBObject.put("Namespace", cmisExtensionElement.getNamespace());
      if(!cmisExtensionElement.getAttributes().isEmpty())
        basicDBObject.put("Attribute", cmisExtensionElement.getAttributes());
      if(cmisExtensionElement.getValue() !=null)
        basicDBObject.put("Value", cmisExtensionElement.getValue());
      BasicDBList basicDBList = new BasicDBList();
      // Recursion depth follows the element tree, one level per nested child.
      for(CmisExtensionElement children: cmisExtensionElement.getChildren())
      {
        basicDBList.add(convertCmisExtensionElementToObjectList(children));   
      }
      basicDBObject.put("Children", basicDBList);
    }
    else {
      if(cmisExtensionElement.getName() !=null)
        basicDBObject.put("Name", cmisExtensionElement.getName());
      basicDBObject.put("Value", cmisExtensionElement.getValue());
    }
    returnObject.add(basicDBObject);
    return returnObject;
  }

  /**
   * Rebuilds a type from a stored document after DboUpgrader has brought it to the current layout.
   * The three well-known ids return fresh factory definitions, and their stored fields are not
   * read. Other types are instantiated from baseId and filled field by field, with absent Boolean
   * fields staying null. Extensions are rebuilt through a name-keyed map. Property definitions are
   * keyed by id. Enrichment adds predefined properties to document and folder types.
   */
  static AbstractTypeDefinitionMongo fromDBObjectToTypeDefinition(
      DBObject dbo, boolean enrichTypeByNewPropDefs,
      Long fullTextIndexed) {
    dbo = DboUpgrader.upgradeTypeDefinition(dbo);
    String typeId = (String) dbo.get(ID);
    if (typeId.equals(BaseTypeId.CMIS_DOCUMENT.value()))
      return TypeDefinitionFactoryEcm.createDocumentTypeDefinition(fullTextIndexed);
    if (typeId.equals(BaseTypeId.CMIS_FOLDER.value()))
      return TypeDefinitionFactoryEcm.createFolderTypeDefinition();
    if (typeId.equals("sap:versioned"))
      return TypeDefinitionFactoryEcm.createVersionTypeDefinition(fullTextIndexed);
    String baseId = (String) dbo.get(BASE_ID);
    AbstractTypeDefinitionMongo result = null;
    // baseId picks the concrete class. Any value other than the five CMIS base types throws a CMIS
    // runtime exception through Tracer.
    if (baseId.equals(BaseTypeId.CMIS_DOCUMENT.value()))
      result = new DocumentTypeDefinitionMongo();
    else if (baseId.equals(BaseTypeId.CMIS_FOLDER.value()))
      result = new FolderTypeDefinitionMongo();
    else if (baseId.equals(BaseTypeId.CMIS_SECONDARY.value()))
      result = new SecondaryTypeDefinitionMongo();
    else if (baseId.equals(BaseTypeId.CMIS_POLICY.value()))
      result = new PolicyTypeDefinitionMongo();
    else if (baseId.equals(BaseTypeId.CMIS_RELATIONSHIP.value()))
      result = new RelationshipTypeDefinitionMongo();
    else
      throw Tracer.createCmisRuntimeException("Unknown base type: " + baseId, 
          null, null, null, logger);
    // Subtype-specific fields are set first; the shared fields follow for every class.
    if (result instanceof DocumentTypeDefinitionMongo) {
      DocumentTypeDefinitionMongo typedResult = (DocumentTypeDefinitionMongo) result;
      typedResult.setContentStreamAllowed
      (ContentStreamAllowed.fromValue((String)dbo.get(CONTENT_STREAM_ALLOWED)));
      typedResult.setVersionable((Boolean)dbo.get(IS_VERSIONABLE));
    }
    else if (result instanceof RelationshipTypeDefinitionMongo) {
      RelationshipTypeDefinitionMongo typedResult = (RelationshipTypeDefinitionMongo)result;
      typedResult.setAllowedSourceTypes((List<String>)dbo.get(ALLOWED_SOURCE_TYPES));
      typedResult.setAllowedTargetTypes((List<String>)dbo.get(ALLOWED_TARGET_TYPES));
    }
    // Keeps the stored _id, which is null for definitions parsed from text.
    result.setMongoId((ObjectId)dbo.get("_id"));
    
    result.setId((String) dbo.get(ID));
    result.setLocalName((String) dbo.get(LOCAL_NAME));
    result.setLocalNamespace((String) dbo.get(LOCAL_NAMESPACE));
    result.setQueryName((String) dbo.get(QUERY_NAME));
    result.setDisplayName((String) dbo.get(DISPLAY_NAME));
    result.setDescription((String) dbo.get(DESCRIPTION));
    result.setBaseTypeId(BaseTypeId.fromValue((String) dbo.get(BASE_ID)));
    result.setParentTypeId((String) dbo.get(PARENT_ID));
    result.setCreatable((Boolean) dbo.get(IS_CREATABLE)); 
    result.setFileable((Boolean) dbo.get(IS_FILEABLE)); 
    result.setQueryable((Boolean) dbo.get(IS_QUERYABLE)); 
    result.setIncludedInSupertypeQuery((Boolean) dbo.get(IS_INCLUDED_IN_SUPERTYPE_QUERY)); 
    result.setFulltextIndexed((Boolean) dbo.get(IS_FULLTEXT_INDEXED)); 

   if(dbo.get(EXTENSIONS) !=null) {
   Map<String,Object> mapElement = new HashMap<>();


    try {
      // a single extension list is wrapped so that both stored layouts are read alike
      if(!(((com.mongodb.BasicDBList) dbo.get(EXTENSIONS)).get(0) instanceof com.mongodb.BasicDBList)) {
        List<BasicDBList> basicDBList = new ArrayList<>();
        basicDBList.add(((com.mongodb.BasicDBList) dbo.get(EXTENSIONS)));
        mapElement = convertCmisExtensionElementFromDb(basicDBList);
      }
      else {
    // The usual layout is a list of one-element lists, as written by toDbObject, and it is passed
    // on unchanged.
    mapElement = convertCmisExtensionElementFromDb(((List<BasicDBList>) dbo.get(EXTENSIONS)));
      }
    }
    catch(RuntimeException e) {
      throw e;
    }
    // JSONConverter.convertExtension turns the nested name-to-value map back into CMIS extension
    // elements.
    result.setExtensions(JSONConverter.convertExtension(mapElement));
   }
    // Read as Number so that int and long timestamps both load; absence leaves the mark unset.
    Number deletionDate = (Number) dbo.get(DELETETION_DATE);
    if (deletionDate != null)
      result.setMarkedForDeletionDate(deletionDate.longValue());

    
    
    
    HashMap<String, PropertyDefinition<?>> propDefMap = 
        new HashMap<String, PropertyDefinition<?>>();
    // toDbObject always writes this field, even as an empty array, so iterating it needs no null
    // check for documents written by this class.
    final List<Object> propertyDefinitionsDbo = 
        (List<Object>) dbo.get(PROPERTY_DEFINITIONS);
    for (Object dbObject : propertyDefinitionsDbo) {
      final DBObject propDefDbo = (DBObject) dbObject;
      AbstractPropertyDefinitionMongo<?> value =  
          fromDBObjectToPropertyDefinition(propDefDbo);
      // Keyed by property id, so a later entry with an id already seen replaces the earlier one.
      propDefMap.put(value.getId(), value);
    }
    if (enrichTypeByNewPropDefs) {
      // Enrichment only applies to document and folder types; secondary, policy and relationship
      // types keep exactly their stored properties.
      if ((result instanceof DocumentTypeDefinitionMongo)
          || (result instanceof FolderTypeDefinitionMongo)) {
        checkAndAddNewPropDefs(propDefMap, result);
      }
    }
    result.setPropertyDefinitions(propDefMap);
    return result;
  }

  /**
   * Puts predefined property definitions into the map, replacing any stored entry with the same
   * id. Four properties are added to every document or folder type, and five more when the base
   * type is cmis:document, nine in all. inherited is false only when the type is cmis:document or
   * cmis:folder itself. For a subtype such as one with base cmis:document, all nine are added as
   * inherited.
   */
  private static void checkAndAddNewPropDefs(
      HashMap<String, PropertyDefinition<?>> propDefMap, AbstractTypeDefinitionMongo typeDef) {
    boolean inherited = !(typeDef.getId().equals(BaseTypeId.CMIS_DOCUMENT.value()) ||
        typeDef.getId().equals(BaseTypeId.CMIS_FOLDER.value()));

    // sap:owner
    AbstractPropertyDefinitionMongo<?> owner = (AbstractPropertyDefinitionMongo<?>) 
        PropertyDefinitionFactory.getPredefinedProperty("sap:owner",inherited);
    propDefMap.put(owner.getId(), owner);

    // cmis:secondaryObjectTypeIds
    AbstractPropertyDefinitionMongo<?> secondaryObjectTypeIds = (AbstractPropertyDefinitionMongo<?>) 
        PropertyDefinitionFactory.getPredefinedProperty("cmis:secondaryObjectTypeIds",inherited);
    propDefMap.put(secondaryObjectTypeIds.getId(), secondaryObjectTypeIds);
    
    // cmis:description
    AbstractPropertyDefinitionMongo<?> description = (AbstractPropertyDefinitionMongo<?>) 
        PropertyDefinitionFactory.getPredefinedProperty("cmis:description",inherited);
    propDefMap.put(description.getId(), description);
    
    // sap:ident
    AbstractPropertyDefinitionMongo<?>
    ident = (AbstractPropertyDefinitionMongo<?>) PropertyDefinitionFactory.getPredefinedProperty("sap:ident",inherited);
    propDefMap.put(ident.getId(), ident);

    // Compares the base type, not the id, so every document subtype gets these while folder types
    // do not.
    if (BaseTypeId.CMIS_DOCUMENT.equals(typeDef.getBaseTypeId())) {
      // cmis:isPrivateWorkingCopy
      AbstractPropertyDefinitionMongo<?> privateWorkingCopy = (AbstractPropertyDefinitionMongo<?>) 
          PropertyDefinitionFactory.getPredefinedProperty("cmis:isPrivateWorkingCopy",inherited);
      propDefMap.put(privateWorkingCopy.getId(), privateWorkingCopy);

      // cmis:contentStreamHash
      AbstractPropertyDefinitionMongo<?> contentStreamHash = (AbstractPropertyDefinitionMongo<?>) 
          PropertyDefinitionFactory.getPredefinedProperty("cmis:contentStreamHash",inherited);
      propDefMap.put(contentStreamHash.getId(), contentStreamHash);

      // sap:noFullText
      AbstractPropertyDefinitionMongo<?> noFullText = (AbstractPropertyDefinitionMongo<?>) 
          PropertyDefinitionFactory.getPredefinedProperty("sap:noFullText",inherited);
      propDefMap.put(noFullText.getId(), noFullText);

      // sap:noFullTextErr
      AbstractPropertyDefinitionMongo<?> noFullTextErrors = (AbstractPropertyDefinitionMongo<?>) 
          PropertyDefinitionFactory.getPredefinedProperty("sap:noFullTextErr",inherited);
      propDefMap.put(noFullTextErrors.getId(), noFullTextErrors);

      // sap:versionSeriesContentLength
      AbstractPropertyDefinitionMongo<?> versionSeriesContentLength = (AbstractPropertyDefinitionMongo<?>) 
          PropertyDefinitionFactory.getPredefinedProperty("sap:versionSeriesContentLength",inherited);
      propDefMap.put(versionSeriesContentLength.getId(), versionSeriesContentLength);
    }
  }

  /**
   * Reverses convertCmisExtensionElementToObjectList into a nested map, reading only the first
   * document of each inner list. A document with Children maps its key to the recursively
   * converted children; any other document maps its key to Value. Because the checks run in order,
   * Name wins over the Attribute text, which wins over Namespace. Siblings with the same key keep
   * the last one. Example: [[{Name:a, Children:[[{Name:b, Value:x}]]}]] gives {a:{b:x}}.
   */
  public static Map<String, Object> convertCmisExtensionElementFromDb(
      List<BasicDBList> dblist)
  {
    Map<String, Object> returnObject =  new HashMap<>();
    // name is kept across loop iterations, so an entry without any key field is stored under the
    // key chosen for the entry before it, or under null for the first entry.
    String name = null;
    for(BasicDBList dbList :dblist) {
      if(dbList instanceof BasicDBList) {
        DBObject dbobject = (DBObject) dbList.get(0);
        
        if(dbobject.get("Children") != null) {
          
          if(dbobject.get("Namespace") != null) {
          name = (String) dbobject.get("Namespace");
          }
          if(dbobject.get("Attribute") != null) {
           name = String.valueOf(dbobject.get("Attribute"));
          }
          if(dbobject.get("Name") != null) {
           name = (String) dbobject.get("Name");
          }
          if(dbobject.get("Children")!=null)
          {
            returnObject.put(name, convertCmisExtensionElementFromDb((List<BasicDBList>) dbobject.get("Children")));
  
          }
        }
        else {
         
          // A leaf normally has only a name; without one it falls back to the carried-over key.
          if(dbobject.get("Name") != null) {
            name = (String) dbobject.get("Name");
          }
          
            returnObject.put(name, dbobject.get("Value"));
          }
      }
      
    }
    return returnObject;
  }
 /**
  * Rebuilds a property definition from a stored document. When the factory knows the id as a
  * predefined property, that definition is returned with the stored isInherited flag, and the
  * other stored fields are not read. Otherwise the class is chosen by propertyType and the stored
  * attributes are copied, with absent Booleans staying null. Extensions use the same layout and
  * conversion as types.
  */
 private static AbstractPropertyDefinitionMongo<?> 
  fromDBObjectToPropertyDefinition(DBObject propDefDbo) {
   
   final String typeId = (String)propDefDbo.get(ID);
   // May be null when the stored document has no isInherited field; it is passed on as is.
   Boolean inherited = (Boolean)propDefDbo.get("isInherited");
   AbstractPropertyDefinitionMongo<?> predefinedProperty = 
       PropertyDefinitionFactory.getPredefinedProperty(typeId,inherited);
    
    if (predefinedProperty != null)
      return predefinedProperty;
    
    final String typeAsString = (String)propDefDbo.get("propertyType");
    final PropertyType propType = PropertyType.fromValue(typeAsString);

    AbstractPropertyDefinitionMongo<?> result = null;
    switch (propType) {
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
      throw Tracer.createCmisRuntimeException("invalid property type: " + propType,null, null, null, logger);
    }
    // The id doubles as the key in the type's property map, so it must be present for the put in
    // the type loader.
    result.setId(typeId);
    result.setLocalName((String)propDefDbo.get(LOCAL_NAME));
    result.setLocalNamespace((String)propDefDbo.get(LOCAL_NAMESPACE));
    result.setQueryName((String)propDefDbo.get(QUERY_NAME));
    result.setDisplayName((String)propDefDbo.get(DISPLAY_NAME));
    result.setDescription((String)propDefDbo.get(DESCRIPTION));
    result.setPropertyType(PropertyType.fromValue((String)propDefDbo.get("propertyType")));
    result.setCardinality(
        Cardinality.fromValue((String)propDefDbo.get("cardinality")));
    result.setUpdatability(Updatability.fromValue((String) propDefDbo.get("updatability")));
    // Uses the same value already read for the predefined lookup, so a null stays null here.
    result.setInherited(inherited);
    result.setQueryable((Boolean)propDefDbo.get(IS_QUERYABLE));
    result.setOrderable((Boolean)propDefDbo.get("isOrderable"));
    result.setRequired((Boolean)propDefDbo.get("isRequired"));
    result.setOpenChoice((Boolean)propDefDbo.get("isOpenChoice"));
    
    if(propDefDbo.get(EXTENSIONS) !=null) {
      
      Map<String,Object> mapElement = new HashMap<>();
    try {
       
 
      if(!(((com.mongodb.BasicDBList) propDefDbo.get(EXTENSIONS)).get(0) instanceof com.mongodb.BasicDBList)){
        List<BasicDBList> basicDBListProp = new ArrayList<>();
        basicDBListProp.add(((com.mongodb.BasicDBList) propDefDbo.get(EXTENSIONS)));
        mapElement = convertCmisExtensionElementFromDb(basicDBListProp);
      }
      else {
        mapElement = convertCmisExtensionElementFromDb(((List<BasicDBList>) propDefDbo.get(EXTENSIONS)));
      }
      
    result.setExtensions(JSONConverter.convertExtension(mapElement));
    }
    catch(RuntimeException e) {
      
      throw e;
    }
  }
    
    // cmis:baseTypeId is always made queryable and orderable, overriding whatever flags were
    // stored.
    if (result.getId().equals("cmis:baseTypeId")) {
      result.setQueryable(true);
      result.setOrderable(true);
    }
    return result;
  }

  /**
   * Builds the stored document for one property definition, using the keys
   * fromDBObjectToPropertyDefinition reads. Null attributes are omitted. Enums are written as
   * their CMIS string values, for example Cardinality.SINGLE as single.
   */
  private static BasicDBObject toDbObject(
      AbstractPropertyDefinitionMongo<?> propertyDef) {
    BasicDBObject result = new BasicDBObject();
    if (propertyDef.getId() != null) {
      result.put(ID,propertyDef.getId());
    }
    if (propertyDef.getLocalName() != null)
      result.put(LOCAL_NAME,propertyDef.getLocalName());
    if (propertyDef.getLocalNamespace() != null)
      result.put(LOCAL_NAMESPACE,propertyDef.getLocalNamespace());
    if (propertyDef.getQueryName() != null)
      result.put(QUERY_NAME, propertyDef.getQueryName());
    if (propertyDef.getDisplayName() != null)
      result.put(DISPLAY_NAME, propertyDef.getDisplayName());
    if (propertyDef.getDescription() != null)
      result.put(DESCRIPTION, propertyDef.getDescription());
    if (propertyDef.getPropertyType() != null)
      result.put("propertyType", propertyDef.getPropertyType().value());
    if (propertyDef.getCardinality() != null)
      result.put("cardinality", propertyDef.getCardinality().value());
    if (propertyDef.getUpdatability() != null)
      result.put("updatability", propertyDef.getUpdatability().value());
    if (propertyDef.isInherited() != null)
      result.put("isInherited", propertyDef.isInherited());
    if (propertyDef.isQueryable() != null)
      result.put(IS_QUERYABLE, propertyDef.isQueryable());
    if (propertyDef.isOrderable() != null)
      result.put("isOrderable", propertyDef.isOrderable());
    if (propertyDef.isRequired() != null)
      result.put("isRequired", propertyDef.isRequired());
    if (propertyDef.isOpenChoice() != null)
      result.put("isOpenChoice", propertyDef.isOpenChoice());
    // Extensions are stored in the same list-of-one-element-lists layout as for types, so the
    // shared loader code handles both.
    if(propertyDef.getExtensions() != null)
    {
      BasicDBList dbList = new BasicDBList();
      List<BasicDBObject> extensions = new ArrayList<>();
    for(CmisExtensionElement cmisextensionelement : propertyDef.getExtensions())
    {
        extensions = convertCmisExtensionElementToObjectList(cmisextensionelement);
        dbList.add(extensions);
      }
    result.put(EXTENSIONS, dbList);
    }
    return result;
  }
}
