/*
 * Keeps SimpleDr tokens together with their creation time in the simpleDrToken collection of the
 * system database on the metadata master MongoDB. Tokens are inserted, looked up by value or all
 * at once, and removed by value. Every call resolves the collection anew and converts through
 * toDbObject and fromDBObjectToSimpleDrToken.
 */
package com.sap.ecm.gateway.simpledr;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MongoDbSimpleDrTokenHelper {
  private final static String TOKEN = "token";
  private final static String TIMESTAMP = "timestamp";
  
  /**
   * No-op when SimpleDrManager is inactive. Otherwise it requests a unique index on the token
   * value, the only field that getEntries and remove match on.
   */
  public static void ensuresIndexes(EcmContext context) {
    if(!SimpleDrManager.isActive()) {
      return;
    }
    DBCollection coll = getSystemDbSimpleDrTokenCollection(context);
    List<String> keys = new ArrayList<String>();
    keys.add(TOKEN);
    MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
  }

  public static void insert(SimpleDrToken entry, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrTokenCollection(context);
    DBObject dbo = toDbObject(entry);
    MongoDbWriter.insert(null, null, dbo, coll, context);
  }

  /**
   * A null token gives an empty filter and returns every stored token.
   */
  public static List<SimpleDrToken> getEntries(String token, EcmContext context) {
    DBObject query = new BasicDBObject();
    if (token != null) {
      query.put(TOKEN, token);
    }
    DBCollection coll = getSystemDbSimpleDrTokenCollection(context);
    List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
    List<SimpleDrToken> result = new LinkedList<SimpleDrToken>();

    for (DBObject nextDbo : dboList) {
      result.add(fromDBObjectToSimpleDrToken(nextDbo));
    }
    return result;
  }

  public static void remove(String token, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrTokenCollection(context);
    DBObject query = new BasicDBObject();
    query.put(TOKEN, token);
    // If removal throws but the token can no longer be found, the error is dropped, so removing a
    // missing token succeeds. If the token is still present, the original exception is rethrown.
    try{
      MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }catch(RuntimeException e){
      DBObject findOne = MongoDbReader.findOne(coll, query, context);
      if(findOne == null){
        return;
      }
      throw e;
    }
  }

  private static SimpleDrToken fromDBObjectToSimpleDrToken(DBObject dbo) {
    if (dbo == null) {
      return null;
    }
    String token = (String) dbo.get(TOKEN);
    // Read as a nullable Long, so a document without timestamp passes null to the constructor
    // instead of failing on unboxing.
    Long creationTime = (Long) dbo.get(TIMESTAMP);
    SimpleDrToken result = new SimpleDrToken(token, creationTime);
    return result;
  }

  private static DBObject toDbObject(SimpleDrToken entry) {
    BasicDBObject result = new BasicDBObject();
    result.put(TOKEN, entry.getToken());
    // Stored under the timestamp field although taken from getCreationTime;
    // fromDBObjectToSimpleDrToken reads the same field back.
    result.put(TIMESTAMP, entry.getCreationTime());
    return result;
  }

  private static DBCollection getSystemDbSimpleDrTokenCollection(EcmContext context) {
    Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
    return MongoDbReader.getCollection(db, "simpleDrToken", null, context);
  }
}
