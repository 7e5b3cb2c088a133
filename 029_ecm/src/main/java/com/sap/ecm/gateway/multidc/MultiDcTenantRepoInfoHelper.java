/*
 * Stores MultiDcTenantRepoInfo entries as documents in the multiDcTenRepo collection of the system
 * database on the metadata master MongoDB, and reads them back. Writes go through toDbObject and
 * reads through fromDBObjectToMultiDcTenantRepoInfo, which share the same field-name constants, so
 * a stored document converts back into an entry with the same values. Update and remove filter on
 * the four key fields plus the change token, so they target the stored version the caller last
 * read. Update stores a copy with a new token, and the caller needs that returned copy for its
 * next write. Uniqueness of the keys is only enforced once ensuresIndexes has run, and it creates
 * indexes only when multi-DC mode is active.
 */
package com.sap.ecm.gateway.multidc;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MultiDcTenantRepoInfoHelper {

	/**
	 * Document field names. The same constants are used for writing, querying and reading, so
	 * renaming one changes the stored schema and stops existing documents from matching.
	 */
	private static final String MULTI_DC_SOURCE_ZONE = "multiDcSourceZone";

    private static final String REPO_ID = "repoId";
    private static final String TENANT_ID = "tenantId";
    private static final String CONTENT_DB_NAME = "contentDbName";

    private static final String CHANGE_TOKEN = "changeToken";
    private static final String LAST_MOD_TIME = "modificationTime";
    private static final String CREATION_TIME = "creationTime";

    /**
     * Field holding the nested last replicated content id document, whose own fields are the three
     * constants below.
     */
    private static final String LAST_REPLICATED = "lastReplicated";
	private static final String IS_WRITING_FINISHED = "isWritingFinished";
	private static final String START_TIME_OF_INTERVAL = "startTimeOfInterval";
	private static final String CONTENT_ID = "contentId";

    
    static void ensuresIndexes(EcmContext context) {
    	
       // only needed in the multi dc setting
   	   if (! MultiDcManager.isActive()) {
   		   return;
   	   }
       
	   DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
	   
 	   // multiDcSourceZone, repoId, tenantId, contentDbName
	   List<String> keys = new ArrayList<String>();
	   keys.add(MULTI_DC_SOURCE_ZONE);
	   keys.add(REPO_ID);
	   keys.add(TENANT_ID);
	   keys.add(CONTENT_DB_NAME);
	   // Unique over all four keys, so there is at most one entry per zone, repository, tenant and
	   // content database. getActiveTenantRepo relies on this when it takes the first match.
	   MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);

	   // multiDcSourceZone, contentDbName
	   keys = new ArrayList<String>();
	   keys.add(MULTI_DC_SOURCE_ZONE);
	   keys.add(CONTENT_DB_NAME);
	   // Also unique on zone plus content database name alone, so within a zone a content database
	   // can belong to only one repository and tenant pair. An insert reusing it for another pair
	   // collides with this index.
	   MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
	   
	   // modificationTime
	   keys = new ArrayList<String>();
	   keys.add(LAST_MOD_TIME);
	   // Non-unique index serving the modification-time range filter in getEntriesModifiedBefore.
	   MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);
	   
	   
    }
    
    
    /**
     * Builds the entry first, so the constructor checks the keys and supplies a new change token
     * and current timestamps, then stores it. The returned object matches the stored document and
     * has no last replicated id.
     */
    public static MultiDcTenantRepoInfo insert(String sourceZone, String repositoryId, String tenantId, String contentDbName, EcmContext context) {
    	
        MultiDcTenantRepoInfo newEntry = new MultiDcTenantRepoInfo(sourceZone, repositoryId, tenantId, contentDbName, null, null, null, null);
        
        DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
        DBObject dbo = toDbObject(newEntry);
        
        MongoDbWriter.insert(null, null, dbo, coll, context);
        
    	return newEntry;
    }

    
    /**
     * The copy gets a fresh change token and modification time, but the filter is built from
     * oldEntry. It therefore matches the stored document only while that document's token still
     * equals the one oldEntry was read with.
     */
    public static MultiDcTenantRepoInfo update(MultiDcTenantRepoInfo oldEntry, EcmContext context) {

    	MultiDcTenantRepoInfo newEntry = MultiDcTenantRepoInfo.createCopyWithNewChangeTokenAndLastModTime(oldEntry);
    	
    	DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
    	DBObject query = createQuery(oldEntry);
    	
    	DBObject dbo = toDbObject(newEntry);
    	
        // The identifier argument is composed as repositoryId_tenantId from the new entry; for
        // example, repository r1 and tenant t1 give r1_t1.
        MongoDbWriter.update(null, null, coll, newEntry.getRepositoryId() + "_" + newEntry.getTenantId(), dbo, query, 1, false, context);
    	
    	return newEntry;
    	
    }
    
    
	/**
	 * Exact-match filter on the four key fields plus the change token. Including the token is what
	 * limits update and remove to the version the caller holds.
	 */
	private static DBObject createQuery(MultiDcTenantRepoInfo oldEntry) {
		DBObject query = new BasicDBObject();
    	
    	query.put(MULTI_DC_SOURCE_ZONE, oldEntry.getSourceZone());
    	query.put(REPO_ID, oldEntry.getRepositoryId());
    	query.put(TENANT_ID, oldEntry.getTenantId());
    	query.put(CONTENT_DB_NAME, oldEntry.getContentDbName());
    	query.put(CHANGE_TOKEN, oldEntry.getChangeToken());
    	
    	return query;
	}
    
    /**
     * Filters with the entry's current change token, so an entry that was updated after it was
     * read is not matched.
     */
    public static void remove(MultiDcTenantRepoInfo entry, EcmContext context) {

    	DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
    	DBObject query = createQuery(entry);
    	MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    	
    }
    

    /**
     * Unlike getActiveTenantRepos, all four keys are required here, so the filter names a single
     * key combination. Returns null when nothing is stored.
     */
    public static MultiDcTenantRepoInfo getActiveTenantRepo(
    						String sourceZone, String repositoryId, 
    						String tenantId, String contentDbName, EcmContext context) {
    	
		if ((sourceZone == null) || (repositoryId == null) || (tenantId == null) || (contentDbName == null)) {
			throw new CmisInvalidArgumentException("not allowed - sourceZone: " + sourceZone + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId
					+ " - contentDbName: " + contentDbName);
		}

    	List<MultiDcTenantRepoInfo> activeTenantRepos = getActiveTenantRepos(sourceZone, repositoryId, tenantId, contentDbName, context);
    	if (activeTenantRepos.size() > 0) {
    		return activeTenantRepos.get(0);
    	} else {
    		return null;
    	}
    }
    

    public static List<MultiDcTenantRepoInfo> getActiveTenantRepos(
    							String sourceZone, String repositoryId, 
    							String tenantId, String contentDbName, EcmContext context) {

		// Filter arguments must form a prefix: a later argument may be non-null only if every
		// earlier one is. For example, zone z1 with a null repository and tenant t1 fails the
		// second check.
		if (sourceZone == null) {
			if ((repositoryId != null) || (tenantId != null) || (contentDbName != null)) {
				throw new CmisInvalidArgumentException("not allowed - sourceZone: " + sourceZone + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId
						+ " - contentDbName: " + contentDbName);
			}
		}
		if (repositoryId == null) {
			if ((tenantId != null) || (contentDbName != null)) {
				throw new CmisInvalidArgumentException("not allowed - sourceZone: " + sourceZone + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId
						+ " - contentDbName: " + contentDbName);
			}			
		}
		
		if (tenantId == null) {
			if (contentDbName != null) {
				throw new CmisInvalidArgumentException("not allowed - sourceZone: " + sourceZone + " - repositoryId: " + repositoryId + " - tenantId: " + tenantId
						+ " - contentDbName: " + contentDbName);
			}
		}
		
		DBObject query = new BasicDBObject();
		// The zone is always put into the filter, even when null, whereas the other keys are added
		// only when given.
		query.put(MULTI_DC_SOURCE_ZONE, sourceZone);
		if (repositoryId != null) {
	    	query.put(REPO_ID, repositoryId);
    	} 
	    if (tenantId != null) {
		    query.put(TENANT_ID, tenantId);
	    }
    	if (contentDbName != null) {
    		query.put(CONTENT_DB_NAME, contentDbName);
    	}
    	
		DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
		// Each matching document goes through the same reader used elsewhere, so its stored
		// timestamps must be Long values.
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
		
		List<MultiDcTenantRepoInfo> result = new LinkedList<MultiDcTenantRepoInfo>();
		for (DBObject nextDbo : dboList) {
			result.add(fromDBObjectToMultiDcTenantRepoInfo(nextDbo));
		}
		
		return result;
    }
    

	public static List<MultiDcTenantRepoInfo> getEntriesModifiedBefore(long timeBorder, int maxNumber, EcmContext context) {
		
	   DBObject query = new BasicDBObject();
	   DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
	   
	   // Matches entries strictly earlier than timeBorder, so one modified exactly at timeBorder
	   // is excluded. maxNumber is handed to the reader to cap how many are returned.
	   query.put(LAST_MOD_TIME,new BasicDBObject("$lt",Long.valueOf(timeBorder)));
	   
	   List<DBObject> dboList = MongoDbReader.findDboList(coll, query, maxNumber, null, context);
	   
	   List<MultiDcTenantRepoInfo> result = new LinkedList<MultiDcTenantRepoInfo>();
	   for (DBObject nextDbo : dboList) {
		   result.add(fromDBObjectToMultiDcTenantRepoInfo(nextDbo));
	   }
	   
	   return result;
	   
	}
    

	/**
	 * Delegates with a null zone, which leaves the filter empty so every document in the
	 * collection is matched.
	 */
	public static void clear(EcmContext context) {
		clear(null, context);
	}
	
	public static void clear(String sourceZone, EcmContext context) {
		
	    DBCollection coll = getSystemDbMultiDcTenantRepoCollection(context);
	    
	    BasicDBObject query = new BasicDBObject();
	    // Without a zone the filter stays empty and matches the entries of every zone.
	    if (sourceZone != null) {
	    	query.put(MULTI_DC_SOURCE_ZONE, sourceZone);
	    }
	    
	    MongoDbWriter.removeAll(null, null, coll, query, context);
	}
	
    private static DBObject toDbObject(MultiDcTenantRepoInfo entry) {
    	
        BasicDBObject result = new BasicDBObject();
        
        result.put(MULTI_DC_SOURCE_ZONE, entry.getSourceZone());
        result.put(REPO_ID, entry.getRepositoryId());
        result.put(TENANT_ID, entry.getTenantId());
        result.put(CONTENT_DB_NAME, entry.getContentDbName());
        result.put(CHANGE_TOKEN, entry.getChangeToken());
        // Primitive longs are autoboxed and stored as Long, matching the (long) casts on the read
        // side.
        result.put(CREATION_TIME, entry.getCreationTime());
        result.put(LAST_MOD_TIME, entry.getLastModificationTime());
        
        ContentIdInfo lastReplicatedContentIdInfo = entry.getLastReplicatedContentIdInfo();
        // The nested document is written only when present; on read, a missing field becomes a
        // null last replicated id.
        if (lastReplicatedContentIdInfo != null) {
        
        	BasicDBObject lastReplicatedDbo = toDbObject(lastReplicatedContentIdInfo);
        	result.put(LAST_REPLICATED, lastReplicatedDbo);
        	
        }
        
        return result;
    }

	private static BasicDBObject toDbObject(ContentIdInfo contentIdInfo) {
		
		BasicDBObject result = new BasicDBObject();
	      
		result.put(CONTENT_ID, contentIdInfo.getContentId());
		result.put(START_TIME_OF_INTERVAL, contentIdInfo.getStartTimeOfInterval());
		result.put(IS_WRITING_FINISHED, contentIdInfo.isWritingFinished());
		
		return result;
	}
    
    
	/**
	 * Null input yields null. Otherwise the constructor validates the keys again, so a stored
	 * document missing one of them throws instead of producing a partial entry.
	 */
	private static MultiDcTenantRepoInfo fromDBObjectToMultiDcTenantRepoInfo(DBObject dbo) {
		
		
		if (dbo == null) {
		   	return null;
		}
			
		String multiDcSourceZone = (String) dbo.get(MULTI_DC_SOURCE_ZONE);
	    String repoId = (String) dbo.get(REPO_ID);
	    String tenantId = (String) dbo.get(TENANT_ID);
	    String contentDbName = (String) dbo.get(CONTENT_DB_NAME);
	    
	    String changeToken = (String) dbo.get(CHANGE_TOKEN);
	    // Casting Object to long unboxes a Long. A number stored as another type, such as Integer,
	    // throws ClassCastException, and a missing field throws NullPointerException.
	    long creationTime = (long) dbo.get(CREATION_TIME);
	    long modificationTime = (long) dbo.get(LAST_MOD_TIME);
	    
	    ContentIdInfo lastReplicatedContentIdInfo = fromDBObjectToLastReplicatedContentIdInfo(dbo);

	    MultiDcTenantRepoInfo result = new MultiDcTenantRepoInfo(multiDcSourceZone, repoId, tenantId, contentDbName, changeToken, creationTime, modificationTime,
	    			lastReplicatedContentIdInfo);
	    
	    return result;
	}


	private static ContentIdInfo fromDBObjectToLastReplicatedContentIdInfo(DBObject dbo) {
		
		DBObject lastReplicatedDbo = (DBObject) dbo.get(LAST_REPLICATED);
		if (lastReplicatedDbo == null) {
			return null;
		}
		
	    return fromDboToContentIdInfo(lastReplicatedDbo);
	}


	/**
	 * Reads the three fields written by toDbObject(ContentIdInfo). All three must be present,
	 * since unboxing a missing long or boolean throws NullPointerException.
	 */
	protected static ContentIdInfo fromDboToContentIdInfo(DBObject dbo) {

	    String contentId = (String) dbo.get(CONTENT_ID);
	    long startTimeOfInterval = (long) dbo.get(START_TIME_OF_INTERVAL);
	    boolean isWritingFinished = (boolean) dbo.get(IS_WRITING_FINISHED);
	    
	    ContentIdInfo result = new ContentIdInfo(contentId, startTimeOfInterval, isWritingFinished);
	    
		return result;
	}


	/**
	 * Resolves the master metadata Mongo, its system database and the collection on every call; no
	 * handle is cached between calls.
	 */
	private static DBCollection getSystemDbMultiDcTenantRepoCollection(EcmContext context) {
		
	    Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
	    
	    DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);

	    return MongoDbReader.getCollection(db, "multiDcTenRepo", null, context);
	}
	
}
