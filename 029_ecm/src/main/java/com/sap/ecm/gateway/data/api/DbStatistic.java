/*
 * Builds a storage statistic for one database of a repository by joining size figures from a
 * StorageInfo with repository metadata taken from a config entry, a repository info record, both
 * or neither, and renders it as JSON or text. createDbStatistics is the main entry point: it sets
 * the database name, storage figures, replica count and storage flag, then picks one of four
 * branches by which metadata sources are null. Those branches set the status and fill
 * placeholders. The size getters, toJson and toSmallJson all read storageInfo, so it must be set
 * through createDbStatistics or setAmount before any of them runs. statisticsCreationTime is fixed
 * when the object is constructed, while reportedAt is taken fresh on every JSON call.
 */
package com.sap.ecm.gateway.data.api;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.MixedDbHelper;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.server.internal.DbStatisticInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class DbStatistic implements DbStatisticInterface {

    private static final String UUID_FOR_COLLECTIONS = "uuidForCollections";
    private static final String STATISTICS_CREATION_TIME = "StatisticsCreationTime";
    private static final String STORED_IN_MONGO_DB = "storedInMongoDb";
    private static final String    ACCOUNT                  = "account";
    private static final String REPOSITORY_UNIQUE_NAME = "repositoryUniqueName";
    /**
     * Status values that createDbStatistics writes into dbStatus, alongside the placeholder
     * strings below that it stores when metadata is absent.
     */
    public static final String INCONSISTENT = "inconsistent";
    public static final String REFERENCED = "referenced";
    public static final String NOT_REFERENCED = "notReferenced";
    public static final String UNKNOWN = "unknown";
    public static final String NOT_SET = "not set";
    private static final String STATUS = "status";
    private static final String DB_NAME = "db name";
    public static final String NO_TENANT_SET = "no tenant set";
    public static final String NO_UNIQUE_NAME_SET = "no unique name set";
    private static final String SERVER_ECM_SAP = "server.ecm.sap";
    private static final String DESCRIPTION = "description";
    private static final String REPOSITORY_NAME = "repositoryName";
    private static final String REPLICAS = "replicas";
    private static final String BYTE = "byte";
    private static final String UNIT = "unit";
    private static final String AMOUNT = "amount";
    private static final String NAMESPACE_SIZE = "namespaceSize";
    private static final String REPOSITORY_ID = "repositoryId";
    private static final String DISC = "disc";
    private static final String RESOURCE_TYPE = "resourceType";
    private static final String TENANT = "tenant";
    private static final String CONSUMER = "consumer";
    private static final String REPORTER = "reporter";
    private static final String DOCUMENT_CONTENT = "document content";
    private static final String DOCUMENT_METADATA = "document metadata";
    private static final String SERVICE = "service";
    private static final String REPORTED_AT = "reportedAt";
    private static final String MARKED_FOR_DELETION = "markedForDeletion";
    private static final String CREATION_TIME = "creationTime";
    private static final String CREATING_USER = "creatingUser";
    private static final String CREATING_TENANT = "creatingTenant";
	/**
	 * Fields are filled by createDbStatistics through the setters and read back by toJson; any
	 * left unset appear in the JSON as null values.
	 */
	private String account;
	private String  repositoryId;
	private String repositoryName;
	private String repositoryDescription;
	private String tenant = null;
	private StorageInfo storageInfo;
	private boolean isMetaData;
	private String  consumer;
	private int replicaSetSize;
	private String  dbName;
	private String  uuidForCollections;
	private String  dbStatus;
	private Long markedForDeletion;
	private Long creationTime;
	private String creatingUser;
	private String creatingTenant;
	private String repositoryUniqueName;
    private Boolean storedInMongoDb;
    private long statisticsCreationTime = 0;
	
	
	
	/**
	 * Records the wall-clock time in milliseconds once; toJson later formats it as a Date string
	 * under StatisticsCreationTime.
	 */
	public DbStatistic(){
	    statisticsCreationTime = System.currentTimeMillis();
	}


	public String getDbStatus() {
		return dbStatus;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getTenant() {
		return tenant;
	}

	/**
	 * This and the following size getters delegate to storageInfo, so they need it to be non-null.
	 */
	public long getFileSize() {
		return storageInfo.getFileSize();
	}

	public long getDataSize() {
		return storageInfo.getDataSize();
	}

	public long getNumOfObjects() {
		return storageInfo.getNumOfObjects();
	}

	public long getStorageSize() {
		return storageInfo.getStorageSize();
	}

	public long getIndexSize() {
		return storageInfo.getIndexSize();
	}

	public long getNsSize() {
		return storageInfo.getNsSize();
	}
	
	/**
	 * The amount reported in both JSON forms is the data size, labelled with the unit byte in the
	 * full form.
	 */
	public long getAmount() {
		return getDataSize();
	}

	public String getRepositoryDescription() {
		return repositoryDescription;
	}

    public String getRepositoryName() {
      
        return repositoryName;
    }

    public boolean isMetaData() {
        
        return isMetaData;
    }

    /**
     * Lists each toJson entry as "key: value" on its own line; JSONObject is a HashMap, so the key
     * order is not defined, and reportedAt shows the time of this call.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DB statistic:").append('\n');
        JSONObject map = toJson();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()){
            String key = (String) it.next();
            Object val = map.get(key);
            buffer.append(key).append(": ").append(val).append('\n');
        }
        
        return buffer.toString();
    }
    
    /**
     * Produces the full record. Fields that were never set are stored as null values rather than
     * omitted, and the size entries are read from storageInfo on each call.
     */
    public JSONObject toJson() {
        JSONObject map = new JSONObject();
        Date now = new Date();
        map.put(REPORTED_AT, now.toString());
        // isMetaData is fixed by setDbName and selects which of the two service labels is
        // reported.
        if (isMetaData){
            map.put(SERVICE, DOCUMENT_METADATA);
        }else {
            map.put(SERVICE, DOCUMENT_CONTENT);
        }
        map.put(REPORTER, getReporter());
        map.put(CONSUMER, consumer);
        map.put(TENANT, tenant);
        map.put(RESOURCE_TYPE, DISC);
        map.put(AMOUNT, getAmount());
        map.put(UNIT, BYTE);
        map.put(REPLICAS, replicaSetSize);
        map.put(ACCOUNT, account);
        map.put(REPOSITORY_ID, repositoryId);
        map.put(DB_NAME, dbName);
        map.put(UUID_FOR_COLLECTIONS, uuidForCollections);
        map.put(STATUS, dbStatus);
        map.put(REPOSITORY_NAME, repositoryName);
        map.put(REPOSITORY_UNIQUE_NAME, repositoryUniqueName);
        map.put(DESCRIPTION, repositoryDescription);
        map.put("fileSize", getFileSize());
        map.put("dataSize", getDataSize());
        map.put("numOfObjects", getNumOfObjects());
        map.put("storageSize", getStorageSize());
        map.put("indexSize", getIndexSize());
        map.put(NAMESPACE_SIZE, getNsSize());
        map.put(MARKED_FOR_DELETION, getMarkedForDeletion());
        map.put(CREATING_TENANT, getCreatingTenant());
        map.put(CREATING_USER, getCreatingUser());
        map.put(CREATION_TIME, getCreationTime());
        map.put(STORED_IN_MONGO_DB, isStoredInMongoDb());
        map.put(STATISTICS_CREATION_TIME, new Date(getStatisticsCreationTime()).toString());
        return map;        
    }

    /**
     * Reduced form with only the report time, service, consumer, tenant and amount; like toJson,
     * it needs storageInfo to be set.
     */
    public JSONObject toSmallJson() {
        JSONObject map = new JSONObject();
        Date now = new Date();
        map.put(REPORTED_AT, now.toString());
        if (isMetaData){
            map.put(SERVICE, DOCUMENT_METADATA);
        }else {
            map.put(SERVICE, DOCUMENT_CONTENT);
        }
        map.put(CONSUMER, consumer);
        map.put(TENANT, tenant);
        map.put(AMOUNT, getAmount());
        return map;        
    }
    
    /**
     * Accepts 1 to 30 characters, where the first is a lowercase letter and the rest are lowercase
     * letters or digits; for example "abc123" passes, "Abc" and "1abc" fail at the first
     * character, and "ab-c" fails in the loop.
     */
    public boolean isValidAccountValue(String accountValue){
        if (accountValue == null || accountValue.isEmpty()){
            return false;
        }
        char [] charArray = accountValue.toCharArray();
        
        if (charArray.length > 30){
            return false;
        }
        
        // Character.isLowerCase is Unicode-aware, so non-ASCII lowercase letters such as 'é' also
        // pass this check and the loop below.
        if (!Character.isLowerCase(charArray[0])){
            return false;
        }
   
        if (Character.isDigit(accountValue.charAt(0))){
            return false;
        }
        
        for (int i = 1; i < charArray.length; i++) {
            if (!Character.isLowerCase(charArray[i])){
                if (!Character.isDigit(charArray[i])){
                    return false;
                }
            }
        }
        

        return true;
        
    }
    

    /**
     * Fixed reporter identifier used in the full JSON.
     */
    public String getReporter() {
        
        return SERVER_ECM_SAP;
    }


    public Long getCreationTime() {
        return creationTime;
    }


    public String getCreatingUser() {
        return creatingUser;
    }


    public String getCreatingTenant() {
        return creatingTenant;
    }


    public Long getMarkedForDeletion() {
        return markedForDeletion;
    }

    public String getConsumer() {
       
        return consumer;
    }


    /**
     * Builds consumer as the account followed by at most two non-blank application segments joined
     * with ';'. For example, account "acme" with application "acme;app1;;app2;app3" gives segments
     * [acme, app1, app2, app3]; the leading "acme" is skipped and the result is "acme;app1;app2".
     * A null or blank account always gives null, whatever the application is.
     */
    public void setConsumer(String account, String application) {
        
        
        //first use the account entry
        if (account == null || account.trim().length() == 0){
            consumer = null;
        }else {
            if (application == null || application.trim().length() == 0){
                consumer = account;
            }else{
                //now check if we have at least one and maximum two values for the application field
                
                String splitArray[] = application.split(";");
                // String.split never returns null, but a value made only of separators, such as
                // ";;", splits into an empty array, so consumer stays as the account alone.
                if (splitArray == null || splitArray.length == 0){
                    consumer = account;
                }else{
                    ArrayList<String> segments = new ArrayList<String> ();
                    for (String next : splitArray) {
                        // Blank segments are dropped, but kept segments are added untrimmed, so "
                        // app1" keeps its leading space in the result.
                        if (next == null || next.trim().length() <= 0){
                            continue;
                        }
                        segments.add(next);
                    }
                    consumer = account;
                    int start = 0;
                    // Only the first segment is compared with the account, and the comparison is
                    // exact, so a repeat of the account later in the list is still appended.
                    if (segments.size() > 0 && segments.get(0).equals(account)){
                        start++;
                    }
                    
                    int counter = 0;
                    for (int i = start; i < segments.size(); i++) {
                        // Caps the appended segments at two, counted after any skipped leading
                        // account segment.
                        if (counter >= 2){
                            break;
                        }
                        
                        consumer = consumer + ";"+segments.get(i);
                        counter++;
                    }
                    
                    
                }
            }
        }
    }

    public int getReplicaSetSize() {

        return replicaSetSize;
    }

    public void setReplicaSetSize(int replicaSetSize) {
        this.replicaSetSize = replicaSetSize;
    }


    public String getDbName() {
       
        return dbName;
    }
    
    /**
     * The name check runs before any of the three fields is assigned; this is the only place
     * isMetaData and uuidForCollections are set.
     */
    private void setDbName(String dbName, String uuidForCollections, boolean isMetaData) {
        MixedDbHelper.checkDbName(dbName, uuidForCollections, isMetaData);
        this.dbName = dbName;
        this.uuidForCollections = uuidForCollections;
        this.isMetaData = isMetaData;
    }

    public void setRepositoryId(String repositoryId) {
       this.repositoryId = repositoryId; 
        
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
        
    }

    public void setRepositoryDescription(String repositoryDescription) {
        this.repositoryDescription = repositoryDescription;
        
    }



    public void setTenant(String tenant) {
        this.tenant = tenant;
        
    }


    public void setDbStatus(String dbStatus) {
        this.dbStatus = dbStatus;
        
    }


    public void setMarkedForDeletion(Long markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
        
    }



    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
        
    }



    public void setCreatingUser(String creatingUser) {
        this.creatingUser = creatingUser;
        
    }



    public void setCreatingTenant(String creatingTenant) {
        this.creatingTenant = creatingTenant;
        
    }


    public void setRepositoryUniqueName(String repositoryUniqueName) {
        this.repositoryUniqueName = repositoryUniqueName;
    }



    public String getRepositoryUniqueName() {
        return repositoryUniqueName;
    }


    public String getAccount() {

        return account;
    }


    public void setAccount(String account) {

        this.account = account;
    }

    /**
     * Factory that fills a statistic in a fixed order: identity and storage figures first, then
     * metadata and status according to which of repositoryInfo and configEntry are present.
     * repInfoTriedToLoad only matters when the config entry exists without repository info.
     */
    public static DbStatistic createDbStatistics(String repositoryId, RepositoryConfigEntryMongo configEntry,
            RepositoryInfoMongo repositoryInfo,
            String dbName, String uuidForCollections, StorageInfo stat, int replicaSetSize, boolean isMetaData, Boolean storedInMongoDb,
            boolean repInfoTriedToLoad) {
        DbStatistic dbStatistic = new DbStatistic();
        dbStatistic.setRepositoryId(repositoryId);
        dbStatistic.setDbName(dbName, uuidForCollections, isMetaData);
        dbStatistic.setStorageInfo(stat);
        dbStatistic.setReplicaSetSize(replicaSetSize);
        dbStatistic.setStoredInMongoDb(storedInMongoDb);
        // Neither source is present: the database is not referenced, and every descriptive field
        // gets a placeholder or null.
        if (repositoryInfo == null && configEntry == null){
            dbStatistic.setDbStatus(DbStatistic.NOT_REFERENCED);
            dbStatistic.setTenant(DbStatistic.NO_TENANT_SET);
            dbStatistic.setRepositoryName(DbStatistic.NOT_SET);
            dbStatistic.setRepositoryDescription(DbStatistic.NOT_SET);
            dbStatistic.setConsumer(null, null);
            dbStatistic.setRepositoryUniqueName(DbStatistic.NOT_SET);
            dbStatistic.setMarkedForDeletion(null);
            dbStatistic.setCreatingTenant(DbStatistic.NOT_SET);
            dbStatistic.setCreatingUser(DbStatistic.NOT_SET);
            dbStatistic.setCreationTime(null);
            dbStatistic.setAccount(DbStatistic.NOT_SET);
        }else if (repositoryInfo == null && configEntry != null){
            dbStatistic.setRepositoryName(configEntry.getRepositoryName());
            dbStatistic.setRepositoryDescription(configEntry.getDescription());
            dbStatistic.setConsumer(configEntry.getAccount(), configEntry.getAppId());
            dbStatistic.setRepositoryUniqueName(configEntry.getRepositoryUniqueName());
            dbStatistic.setAccount(configEntry.getAccount());
            TenantInfo tenantInfo = configEntry.getTenantInfoForDbName(dbName, uuidForCollections);
            if (tenantInfo != null){
                dbStatistic.setTenant(tenantInfo.getTenantId());
                dbStatistic.setCreatingTenant(tenantInfo.getCreatingTenant());
                dbStatistic.setCreatingUser(tenantInfo.getCreatingUser());
                dbStatistic.setCreationTime(tenantInfo.getCreationTime());
                // With tenant info found, the status is unknown if loading repository info was
                // never attempted, and inconsistent if it was attempted yet none came back.
                if (!repInfoTriedToLoad) {
                    dbStatistic.setDbStatus(DbStatistic.UNKNOWN);
                }else{
                    dbStatistic.setDbStatus(DbStatistic.INCONSISTENT);
                }
            }else{
                //the dbName is not referenced
                dbStatistic.setDbStatus(DbStatistic.NOT_REFERENCED);                
            }
            // These defaults run whether or not tenant info was found, so a notReferenced database
            // here still reports "no tenant set" rather than null. creationTime gets no default
            // and may stay null.
            if (dbStatistic.getTenant() == null){
                dbStatistic.setTenant(DbStatistic.NO_TENANT_SET);
            }
            
            if (dbStatistic.getCreatingTenant() == null){
                dbStatistic.setCreatingTenant(DbStatistic.NO_TENANT_SET);
            }
            
            if (dbStatistic.getCreatingUser() == null){
                dbStatistic.setCreatingUser(DbStatistic.NOT_SET);
            }
            
            dbStatistic.setMarkedForDeletion(null);
        }else if (repositoryInfo != null && configEntry == null){
            dbStatistic.setDbStatus(DbStatistic.NOT_REFERENCED);   
            dbStatistic.setRepositoryName(repositoryInfo.getName());
            dbStatistic.setRepositoryDescription(repositoryInfo.getDescription());
            dbStatistic.setConsumer(repositoryInfo.getAccount(), repositoryInfo.getAppId());
            dbStatistic.setRepositoryUniqueName(repositoryInfo.getRepositoryUniqueName());
            dbStatistic.setTenant(repositoryInfo.getTenant());
            dbStatistic.setMarkedForDeletion(repositoryInfo.getMarkedForDeletion());
            dbStatistic.setCreatingTenant(repositoryInfo.getCreatingTenant());
            dbStatistic.setCreatingUser(repositoryInfo.getCreatingUser());
            dbStatistic.setCreationTime(repositoryInfo.getCreationTime());
            dbStatistic.setAccount(repositoryInfo.getAccount());
        }else if (repositoryInfo != null && configEntry != null){
            dbStatistic.setRepositoryName(repositoryInfo.getName());
            dbStatistic.setRepositoryDescription(repositoryInfo.getDescription());
            dbStatistic.setConsumer(repositoryInfo.getAccount(), repositoryInfo.getAppId());
            dbStatistic.setRepositoryUniqueName(repositoryInfo.getRepositoryUniqueName());
            dbStatistic.setTenant(repositoryInfo.getTenant());
            dbStatistic.setCreatingTenant(repositoryInfo.getCreatingTenant());
            dbStatistic.setCreatingUser(repositoryInfo.getCreatingUser());
            dbStatistic.setCreationTime(repositoryInfo.getCreationTime());
            dbStatistic.setMarkedForDeletion(repositoryInfo.getMarkedForDeletion());
            dbStatistic.setAccount(configEntry.getAccount());
            // The status depends only on whether the config entry still holds tenant info for this
            // database name; the repository info does not affect it.
            TenantInfo tenantInfo = configEntry.getTenantInfoForDbName(dbName, uuidForCollections);
            if (tenantInfo != null){
                dbStatistic.setDbStatus(DbStatistic.REFERENCED);
            }else{
                //the dbName is not referenced any more
                dbStatistic.setDbStatus(DbStatistic.NOT_REFERENCED);
            }
        }
        
        return dbStatistic;

    }

    /**
     * Stores the given object by reference, so later changes to it show up in the reported sizes;
     * only createDbStatistics calls this.
     */
    private void setStorageInfo(StorageInfo storageInfo) {
        this.storageInfo = storageInfo;        
    }
    /**
     * Returns a Boolean that may be null, and toJson writes it as passed to createDbStatistics.
     */
    public Boolean isStoredInMongoDb() {
        return storedInMongoDb;
    }


    public void setStoredInMongoDb(Boolean storedInMongoDb) {
        this.storedInMongoDb = storedInMongoDb;
    }


    /**
     * The one-argument overload replaces storageInfo, so the object count must be set after it; if
     * set before, it would be lost with the discarded instance.
     */
    public void setAmount(long dataSize, long numOfObjects) {
        setAmount(dataSize);
        storageInfo.setNumOfObjects(numOfObjects);
        
    }


    /**
     * Discards any earlier storage figures by creating a new StorageInfo, so sizes from
     * createDbStatistics are not kept.
     */
    public void setAmount(long dataSize) {
        storageInfo = new StorageInfo(null);
        storageInfo.setDataSize(dataSize);
        
    }

    /**
     * Milliseconds since the epoch, taken in the constructor, not when the statistic is reported.
     */
    public long getStatisticsCreationTime() {
        return statisticsCreationTime;
    }
    
    public String getUuidForCollections() {
        return uuidForCollections;
    }


}
