/*
 * Stores, reads and deletes document content in MongoDB GridFS, and keeps a "checked" flag and a
 * "timestamp" on each file's entry in docContent.files. createContentFile writes content as
 * unchecked with the current time. setContentChecked turns the flag to true, setContentUnchecked
 * turns it back to false with a fresh timestamp, and findOldUncheckedContent returns the id of one
 * file that has been unchecked since before a given time. Flag changes go through the metadata
 * master connection, while every GridFS access first picks a slave or master database from the
 * context.
 */
package com.sap.ecm.gateway.dbcontent;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.io.InputStream;
import java.math.BigInteger;

import org.bson.types.ObjectId;

public class MongoDbContentHelper {

    /**
     * @return GridFSDBFile or null
     */
    private static GridFSDBFile findOne(BasicDBObject query, GridFS gridFs, EcmContext context) {
        GridFSDBFile file = MongoDbReader.findOne(gridFs, query, context);
        return file;
    }

    /**
     * @return stream id or null
     */
    public static String getContentStreamId(GridFSDBFile file) {
        if (file == null) {
            return null;
        }
        // The id comes back as its hex string, the same form that new ObjectId(contentStreamId)
        // parses elsewhere in this class.
        ObjectId result = (ObjectId) file.get("_id");
        if (result == null) {
            return null;
        }
        return result.toString();
    }

    /**
     * The collection is always reached through the master connection, whatever the context's
     * slave-read setting, so flag reads and updates both hit the master.
     */
    private static DBCollection getFilesCollection(String contentDbName, EcmContext context) {
        EcmUtils.verifyContentDbName(contentDbName);
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getDbFromContentMasterMongo(mongoMaster, contentDbName, context);
        return MongoDbReader.getCollection(db, "docContent.files", null, context);
    }

    /**
     * A null id does nothing. A file with no checked field, or with checked true, is switched to
     * false and gets a new timestamp, which restarts the age that findOldUncheckedContent compares
     * against. A file that is already unchecked keeps its old timestamp and is not rewritten.
     */
    public static void setContentUnchecked(String contentDbName, String contentStreamId, EcmContext context) {
        if (contentStreamId != null) {
            DBCollection filesCollection = getFilesCollection(contentDbName, context);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(contentStreamId));
            DBObject file = MongoDbReader.findOne(filesCollection, query, context);
            if (file != null) {
                Boolean isChecked = (Boolean)file.get("checked");
                if ((isChecked == null) || isChecked) {
                    file.put("checked", false);
                    file.put("timestamp", System.currentTimeMillis());
                    MongoDbWriter.update(EcmUtils.getRepositoryIdFromDbName(contentDbName), null, filesCollection, contentStreamId, file, query, 1, context);
                }
            }
        }
    }

    /**
     * Only an explicit false is switched to true. A missing flag stays missing, and the timestamp
     * is left as it was.
     */
    public static void setContentChecked(String contentDbName, String contentStreamId, EcmContext context) {
        if (contentStreamId != null) {
            DBCollection filesCollection = getFilesCollection(contentDbName, context);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(contentStreamId));
            DBObject file = MongoDbReader.findOne(filesCollection, query, context);
            if (file != null) {
                Boolean isChecked = (Boolean)file.get("checked");
                if ((isChecked != null) && !isChecked) {
                    file.put("checked", true);
                    MongoDbWriter.update(EcmUtils.getRepositoryIdFromDbName(contentDbName), null, filesCollection, contentStreamId, file, query, 1, context);
                }
            }
        }
    }

    /**
     * contentId must be a valid ObjectId hex string, otherwise the ObjectId constructor throws
     * IllegalArgumentException before anything is removed.
     */
    public static void syncRemoveFromGridFs(String contentDbName, String contentId, EcmContext context) {
        GridFS gridFs = getGridFS(contentDbName, context);
        MongoDbWriter.remove(gridFs, new ObjectId(contentId), context);
    }

    /**
     * @return stream id of unchecked content or null
     */
    public static String findOldUncheckedContent(String contentDbName, long timeInPast, EcmContext context) {
        GridFS gridFs = getGridFS(contentDbName, context);
        BasicDBObject query = new BasicDBObject();
        query.put("checked", false);
        query.put("timestamp", new BasicDBObject("$lt", timeInPast));
        GridFSDBFile uncheckedContent = findOne(query, gridFs, context);
        return getContentStreamId(uncheckedContent);
    }

    public static void createContentFile(String repositoryId, TenantInfoMongo tenantInfo, String contentStreamId,
            InputStream stream, BigInteger length, EcmContext context) {
        GridFS gridFs = getGridFS(tenantInfo.getContentDbName(), context);
        // Boolean.FALSE tells GridFS not to close the caller's stream when the file is saved, so
        // the caller keeps ownership of it.
        GridFSInputFile file = gridFs.createFile(stream, Boolean.FALSE);
        // The caller chooses the id, so it must be valid ObjectId hex, and later lookups by that
        // string find this file.
        file.put("_id", new ObjectId(contentStreamId));
        // New content starts unchecked with the current time, so unless it is later marked checked
        // it eventually matches findOldUncheckedContent.
        file.put("checked", false);
        file.put("timestamp", System.currentTimeMillis());
        MongoDbWriter.create(repositoryId, tenantInfo, gridFs, file, length, context);
        
    }

    public static void ensureIndexes(String contentDbName, EcmContext context) {
        DBCollection filesCollection = getFilesCollection(contentDbName, context);
        // The sparse index on checked leaves out entries without that field; cvers gets an
        // ordinary index.
        MongoDbWriter.ensureSparseIndexForKey(EcmUtils.getRepositoryIdFromDbName(contentDbName), null,
                filesCollection, "checked", context);
        MongoDbWriter.ensureIndexForKey(EcmUtils.getRepositoryIdFromDbName(contentDbName), null,
                filesCollection, "cvers", context);
    }

    public static InputStream findContent(String contentDbName, String contentId, EcmContext context) {
        GridFS gridFs = getGridFS(contentDbName, context);
        return MongoDbReader.find(gridFs, new ObjectId(contentId), context);
    }

    public static GridFS getGridFS(String contentDbName, EcmContext context) {
        DB contentDb = getContentDb(contentDbName, context);
        return MongoDbReader.createGridFs(contentDb, context);
    }

    /**
     * Reads go to the slave connection when the context asks for it; otherwise the master is
     * obtained through the metadata master configuration.
     */
    private static DB getContentDb(String contentDbName, EcmContext context) {
        DB db = null;
        if (context.isReadContentFromSlaves()) {
            db = MongoDbReader.getDbFromContentSlaveMongo(contentDbName, context);
        } else {
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
            db = MongoDbReader.getDbFromContentMasterMongo(mongoMaster, contentDbName, context);
        }
        return db;
    }

}
