/*
 * Stores, queries, prunes and drops a tenant's change log in the "ChangeLog" collection of its
 * metadata database. Each ChangeLogEntryMongo is written as a document with time, id, op and, if
 * non-empty, principals. Reading turns documents back into entries, each wrapped in CMIS
 * ObjectData that carries only the object id property. Writes, index creation and deletion always
 * use the master connection, while reads use a slave when the context asks for it. Every
 * collection lookup goes through getChangeLogCollection, which resets the master connection on a
 * RuntimeException.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongo.ChangeLogEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbSearchResults;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.log4j.Logger;

public class MongoDbChangeLogHelper {
    private static final String PRINCIPALS = "principals";

    private static final String OPERATION = "op";

    private static final String ID = "id";

    private static final String TIME = "time";

    private static Logger logger = Logger.getLogger(MongoDbChangeLogHelper.class);

    /**
     * Does nothing unless change logging is enabled, and a null setting counts as disabled.
     * Otherwise it ensures a compound index on time then principals, plus a single-key index on
     * principals.
     */
    public static void ensureIndexes(String repositoryId, TenantInfoMongo tenantInfo,
            AdditionalRepositorySettings addSettings, EcmContext context) {
        if (!Boolean.TRUE.equals(addSettings.isEnableChangeLog())) {
            return;
        }
        DBCollection changeLogColl = getChangeLogCollection(tenantInfo, true, context);
        List<String> keys = new ArrayList<String>();
        keys.add(TIME);
        keys.add(PRINCIPALS);
        MongoDbWriter.ensureIndexForKeys(repositoryId, tenantInfo.getCollectionUuid(), changeLogColl, keys, context);
        MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), changeLogColl,
                PRINCIPALS, context);
    }

    public static void insertEntry(String repositoryId, TenantInfoMongo tenantInfo, ChangeLogEntryMongo entry,
            EcmContext context) {
        DBCollection changeLogColl = getChangeLogCollection(tenantInfo, true, context);
        BasicDBObject dbo = toDbObject(entry);
        MongoDbWriter.insert(repositoryId, tenantInfo.getCollectionUuid(), dbo, changeLogColl, context);
    }

    /**
     * Returns entries whose time is at or after fromIncluding, oldest first, limited by maxItems.
     * Non-admin users see only entries whose principals contain one of their aliases, so entries
     * stored without principals reach only admins. numItems is the size of this page, not a total,
     * and hasMoreItems comes from the reader.
     */
    public static ObjectList getEntries(String repositoryId, TenantInfoMongo tenantInfo, long fromIncluding,
            BigInteger maxItems, boolean usePrincipalIndexHint, EcmContext context) {
        DBCollection changeLogColl = null;
        if (context.isReadMetaDataFromSlaves()) {
            changeLogColl = getChangeLogCollection(tenantInfo, false, context);
        } else {
            changeLogColl = getChangeLogCollection(tenantInfo, true, context);
        }
        // get changes
        BasicDBObject query = new BasicDBObject();
        query.put(TIME, new BasicDBObject("$gte", fromIncluding));
        if (!AclEngine.isAdmin(context)) {
            query.put(PRINCIPALS, new BasicDBObject("$in", AclEngine.getAliases(context.getUsername())));
        }
        BasicDBObject orderBy = new BasicDBObject();
        orderBy.put(TIME, 1);
        DBObject defaultSlaveSortCriteria = null;
        String hint = null;
        // "principals_1" is the default name MongoDB gives an ascending index on the principals
        // field.
        if (usePrincipalIndexHint) {
            hint = "principals_1";
        }
        MongoDbSearchResults dboList = MongoDbReader.findInMongoDb(maxItems, null, query, orderBy,
                changeLogColl, repositoryId, tenantInfo, defaultSlaveSortCriteria, hint, null, context);
        // build object list
        LinkedList<ObjectData> tmpResult = new LinkedList<ObjectData>();
        // Each entry becomes an ObjectDataImpl that holds the change event plus a property set
        // containing only the object id. For example, a document {time: 100, id: "A", op:
        // "created"} yields object id A with change type CREATED.
        for (DBObject dbObject : dboList.getSearchResults()) {
            ChangeLogEntryMongo changeLogEntry = fromDBObjectToChangeLogEntry(dbObject);
            ObjectDataImpl objectData = new ObjectDataImpl();
            objectData.setChangeEventInfo(changeLogEntry);
            PropertiesMongo props = new PropertiesMongo();
            props.setProperty(DefaultPropertyFactory.createObjectIdProp(changeLogEntry.getObjectId()));
            objectData.setProperties(props);
            tmpResult.add(objectData);
        }
        ObjectListImpl result = new ObjectListImpl();
        result.setObjects(tmpResult);
        result.setNumItems(BigInteger.valueOf(tmpResult.size()));
        result.setHasMoreItems(dboList.isHasMoreItems());
        return result;
    }

    /**
     * fromMaster selects the master metadata connection; otherwise a slave connection is used. On
     * a RuntimeException the master is reset, and if that call returns, null is returned, so
     * callers then work with a null collection.
     */
    private static DBCollection getChangeLogCollection(TenantInfoMongo tenantInfo, boolean fromMaster,
            EcmContext context) {
        try {
            DB db = null;
            if (fromMaster) {
                Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
                db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster,
                        tenantInfo.getMetaDataDbName(), context);
            } else {
                db = MongoDbReader.getDbFromMetaDataSlaveMongo(tenantInfo.getMetaDataDbName(),
                        context);
            }
            return MongoDbReader.getCollection(db, "ChangeLog", tenantInfo.getCollectionUuid(), context);
        } catch (RuntimeException e) {
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
        }
        return null;
    }

    /**
     * Casts stored fields back to their Java types: time must have been stored as a Long and op as
     * a CMIS change type value. A missing principals field yields a null list.
     */
    private static ChangeLogEntryMongo fromDBObjectToChangeLogEntry(DBObject dbo) {
        Long time = (Long) dbo.get(TIME);
        @SuppressWarnings("unchecked")
        List<String> principals = (List<String>) dbo.get(PRINCIPALS);
        String objectId = (String) dbo.get(ID);
        String operation = (String) dbo.get(OPERATION);
        ChangeType changeType = ChangeType.fromValue(operation);
        ChangeLogEntryMongo result = new ChangeLogEntryMongo(time, objectId, changeType, principals);
        return result;
    }

    private static BasicDBObject toDbObject(ChangeLogEntryMongo entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(TIME, entry.getTime());
        result.put(ID, entry.getObjectId());
        result.put(OPERATION, entry.getOperation().value());
        // Empty principal lists are not written, so such documents have no principals field at
        // all.
        if (!entry.getPrincipals().isEmpty()) {
            result.put(PRINCIPALS, entry.getPrincipals());
        }
        return result;
    }

    /**
     * Deletes entries strictly older than untilTimestamp. An entry at exactly that time stays, and
     * getEntries still returns it when given the same bound.
     */
    public static void removeEntriesAsync(String repositoryId, TenantInfoMongo tenantInfo, long untilTimestamp,
            EcmContext context) {
        BasicDBObject query = new BasicDBObject();
        query.put(TIME, new BasicDBObject("$lt", untilTimestamp));
        DBCollection changeLogColl = getChangeLogCollection(tenantInfo, true, context);
        MongoDbWriter.removeAsync(repositoryId, tenantInfo.getCollectionUuid(), changeLogColl, query, context);
    }

    /**
     * Drops the tenant's whole change-log collection through the master connection.
     */
    public static void dropCollection(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {
        DBCollection changeLogColl = getChangeLogCollection(tenantInfo, true, context);
        MongoDbWriter.drop(repositoryId, tenantInfo, changeLogColl, context);
    }
}
