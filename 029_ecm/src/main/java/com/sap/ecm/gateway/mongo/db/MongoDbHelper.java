/*
 * Collects MongoDB helpers for a repository's metadata: thin write wrappers around MongoDbWriter,
 * lookups of the tenant's types, docs, repInfo and versions collections, access to connection
 * configuration and status, and a check of whether a compound index may be built over given
 * fields. MongoDbReader.getCollection combines each collection name with the tenant's collection
 * UUID. Lookups that take a DB use the database the caller supplies, while those taking only
 * tenant info always open the tenant's metadata database on the master connection.
 * isAllowedIndexMongo adapts a list of Mongo type definitions to isAllowedIndex.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.typedefinition.AbstractPropertyDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.log4j.Logger;

public class MongoDbHelper {

    private static Logger logger = Logger.getLogger(MongoDbHelper.class);

    /**
     * Removes one document matching query; MongoDbWriter.removeOneWithCheck performs the check.
     */
    protected static void syncRemove(String repositoryId, String dbName, String uuidForCollections, DBCollection coll,
            DBObject query, EcmContext context) {
        MongoDbWriter.removeOneWithCheck(repositoryId, uuidForCollections, coll, query, context);
    }

    protected static void syncInsertDbObject(String repositoryId, String dbName, String uuidForCollections,
            DBObject dbo, DBCollection coll, EcmContext context) {
        MongoDbWriter.insert(repositoryId, uuidForCollections, dbo, coll, context);
    }

    /**
     * Passes identifier, the replacement document, the matching query and the exception code
     * unchanged to MongoDbWriter.update.
     */
    protected static void syncUpdateDbObject(String repositoryId, String dbName, String uuidForCollections,
            DBCollection coll, String identifier, DBObject newDbo, DBObject query, int exception, EcmContext context) {
        MongoDbWriter.update(repositoryId, uuidForCollections, coll, identifier, newDbo, query, exception, context);
    }

    /**
     * Builds six single-field key lists: quTy, the checked-out flag and four more fields. A new
     * list is created on each call, so a caller that modifies the result does not affect later
     * calls.
     */
    public static List<List<String>> getUnmodifiableSpareIndexes() {
        List<List<String>> result = new ArrayList<List<String>>();
        List<String> next = new ArrayList<String>();
        next.add("quTy");
        result.add(next);

        next = new ArrayList<String>();
        next.add("cmis:isVersionSeriesCheckedOut");
        result.add(next);

        next = new ArrayList<String>();
        next.add("unchOldVer");
        result.add(next);

        next = new ArrayList<String>();
        next.add("sap:ident");
        result.add(next);

        next = new ArrayList<String>();
        next.add("sap:noFullText");
        result.add(next);

        next = new ArrayList<String>();
        next.add("sap:noFullTextErr");
        result.add(next);

        return result;
    }
    
    public static void ensureIndexesContent(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context, boolean useContentStore) {
        ContentDispatcher.ensureIndexes(repositoryId, tenantInfo, context, useContentStore);
    }

    /**
     * Uses the DB the caller passes in, which may be master or slave. Compare
     * getTypeDefinitionCollection, which always opens the master.
     */
    public static DBCollection getTypesCollection(DB db, TenantInfoMongo tenantInfo, EcmContext context) {
        String collName = "types";
        return MongoDbReader.getCollection(db, collName, tenantInfo.getCollectionUuid(), context);
    }

    public static DBCollection getDocsCollection(DB db, TenantInfoMongo tenantInfo, EcmContext context) {
        String collName = "docs";
        return MongoDbReader.getCollection(db, collName, tenantInfo.getCollectionUuid(), context);
    }

    /**
     * Same "repInfo" collection as getRepositoryInfoCollection, but taken from the caller's DB.
     */
    public static DBCollection getRepInfoCollection(DB db, TenantInfoMongo tenantInfo, EcmContext context) {
        String collName = "repInfo";
        return MongoDbReader.getCollection(db, collName, tenantInfo.getCollectionUuid(), context);
    }

    public static DBCollection getVersionsCollection(DB db, TenantInfoMongo tenantInfo, EcmContext context) {
        String collName = "versions";
        return MongoDbReader.getCollection(db, collName, tenantInfo.getCollectionUuid(), context);
    }

    /**
     * Opens the tenant's metadata database through the master-only connection on every call, so
     * reads here never go to a slave.
     */
    public static DBCollection getRepositoryInfoCollection(TenantInfoMongo tenantInfo, EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
        return MongoDbReader.getCollection(db, "repInfo", tenantInfo.getCollectionUuid(), context);
    }

    public static DBCollection getTypeDefinitionCollection(TenantInfoMongo tenantInfo, EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
        return MongoDbReader.getCollection(db, "types", tenantInfo.getCollectionUuid(), context);
    }

    public static DBCollection getDocCollection(TenantInfoMongo tenantInfo, EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
        return MongoDbReader.getCollection(db, "docs", tenantInfo.getCollectionUuid(), context);
    }

    public static DBCollection getVersioningCollection(TenantInfoMongo tenantInfo, EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
        return MongoDbReader.getCollection(db, "versions", tenantInfo.getCollectionUuid(), context);
    }

    /**
     * Set MongoDB connection configuration.
     * 
     * @param config
     *            MongoDB connection configuration
     */
    public static void setConfig(Dictionary<String, String> config) {
        // Stores the new configuration before resetting, so the connection reset happens with the
        // new settings already in place.
        EcmConfig.setConnectionConfig(config);
        EcmConfig.resetConnection();
    }

    /**
     * Get MongoDB connection configuration.
     * 
     * @return MongoDB connection configuration
     */
    public static Dictionary<String, String> getConfig() {
        return EcmConfig.getConnectionConfig();
    }

    public static List<String> getEcmStatus(boolean advanced) {
        return EcmConfig.getInstance().getEcmStatus(advanced);
    }

    /**
     * The name is read from the collection's own DB, so it is the metadata database name only when
     * the collection comes from that database.
     */
    public static String getMetaDataDbName(DBCollection collFromMetaDataDb) {
        return collFromMetaDataDb.getDB().getName();
    }

    /**
     * Copies into a List<TypeDefinition> because Java generics do not let a
     * List<AbstractTypeDefinitionMongo> be assigned to it. The model's order is kept, which
     * matters because the first type that defines a property decides its cardinality.
     */
    public static boolean isAllowedIndexMongo(List<AbstractTypeDefinitionMongo> model, List<String> typesAndPropIds) {
        List<TypeDefinition> internalModel = new ArrayList<TypeDefinition>();
        for (AbstractTypeDefinitionMongo typeDefinition : model) {
            internalModel.add(typeDefinition);
        }
        return isAllowedIndex(internalModel, typesAndPropIds);
    }

    /**
     * Checks whether a compound index over the given fields is allowed.<br>
     * A leading "quTy" entry marks the queryable type; every other field must be a property
     * defined in one of the types of the model.<br>
     * At most one multi valued property is allowed, none if the queryable type is included,
     * and the queryable type alone is not allowed.<br>
     * 
     * @param model
     *            type definitions to look up the properties
     * @param typesAndPropIds
     *            fields of the index
     * @return true if index is allowed
     */
    public static boolean isAllowedIndex(List<TypeDefinition> model, List<String> typesAndPropIds) {
        // If element 0 is "quTy", includeQueryableType is set; at any later position "quTy" is
        // looked up like any other property ID. When a field is looked up, every model entry is
        // cast to AbstractTypeDefinitionMongo, so other TypeDefinition implementations cause a
        // ClassCastException.
        int multiValueCounter = 0;
        boolean includeQueryableType = false;
        int counter = 0;
        for (String nextPropId : typesAndPropIds) {
            if (counter == 0 && nextPropId.equals("quTy")) {
                includeQueryableType = true;
            } else {
                boolean found = false;
                // Stops at the first type that defines the property, so only that type's
                // cardinality counts. A field no type defines rejects the whole index at once.
                for (TypeDefinition nextType : model) {
                    AbstractPropertyDefinitionMongo<?> propDef = ((AbstractTypeDefinitionMongo) nextType)
                            .getPropertyDefinition(nextPropId);
                    if (propDef != null) {
                        found = true;
                        if (propDef.getCardinality() == Cardinality.MULTI) {
                            multiValueCounter++;
                        }
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            counter++;
        }
        // Examples: [quTy, a] with a single-valued passes; [quTy, m] with m multi-valued fails;
        // [a, m] passes; [m1, m2] fails; [quTy] alone fails; an empty list passes because no rule
        // triggers.
        if (multiValueCounter > 1) {
            return false;
        }
        if (includeQueryableType && multiValueCounter > 0) {
            return false;
        }
        if (includeQueryableType && typesAndPropIds.size() == 1) {
            return false;
        }
        return true;
    }
}
