/*
 * Runs a resumable background upgrade that tags ArchiveLink documents and folders with the
 * "sapbo:basedocument" secondary type, and keeps its progress per repository and tenant in the
 * internal config namespace "n_archive_link_upgrade_state". archiveLinkStartUpgrade registers a
 * job, upgradeLoop later processes every pending job through updateTenantRepo, and
 * archiveLinkUpgradeStatus and archiveLinkRemoveStatus report or delete jobs. Each job's key is
 * "repositoryId_tenantId", and its values are [progress, startTime]: progress is the creation-date
 * lower bound reached so far, or the finished or failed marker. Before objects are touched, the
 * secondary type and its three property definitions are created in the repository if they are
 * missing. Objects are scanned in creation-date batches, and progress is written back after each
 * batch so that another run can resume from it.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.MutableProperties;
import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.data.PropertyString;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableSecondaryTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.BindingsObjectFactoryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.TypeMutabilityImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.apache.log4j.Logger;

/**
 * Holds only static members, so every entry point works on the shared config collection through an
 * admin context with master counter rather than on instance state.
 */
public class ArchiveLinkUpgrader
{
    private static Logger logger = Logger.getLogger(ArchiveLinkUpgrader.class);

    /**
     * Ids of the secondary type and its three properties; addSecondaryArchivelinkType writes
     * values under these ids, and createSecondaryTypes defines them, so both sides must keep using
     * the same constants.
     */
    public static final String SAPBO_ARCHIVE_LINK_TYPE = "sapbo:basedocument";
    public static final String SAPBO_ARCHIVE_LINK_DOCID_PROP_TYPE = "sapbo:basedocument:Document";
    public static final String SAPBO_ARCHIVE_LINK_COMPID_PROP_TYPE = "sapbo:basedocument:DocumentComponentID";
    public static final String SAPBO_ARCHIVE_LINK_ADDITIONAL_PROP_TYPE = "sapbo:basedocument:synchronized";
    /**
     * Namespace given to the three property definitions; the type definition itself is given
     * "com.sap" in createSecondaryTypes.
     */
    private static final String LOCAL_NAMESPACE = "com.sap.ecm";
 
    /**
     * Joins the repository id and tenant id into the config key; convertKey splits at the first
     * occurrence only.
     */
    private static final String SEPARATOR = "_";
    /**
     * Possible values of the first config value: 0 means no batch has run yet, -1 means finished
     * and -2 means failed (repository or tenant not found); any other value is the creation-date
     * lower bound reached so far.
     */
    private static final long INITIAL_UPDATE_TIME = 0;  
    private static final long FINISHED_UPDATE_TIME = -1;
    private static final long FAILED_UPDATE_TIME = -2;

    /**
     * Used in place of the real upgrade when the general config contains
     * "archiveLinkUpgradeTestMode:enabled", so the batching can be exercised with a harmless
     * rename.
     */
    public static class TestUpgrader
    {
        // can be used for internal upgrade test
        
        private String testPrefix;
        private String replacePrefix;
        
        public TestUpgrader(String testPrefix, String replacePrefix)
        {
            this.testPrefix = testPrefix;
            this.replacePrefix = replacePrefix;
        }
        
        /**
         * Loads the object by id and renames it only when its name begins with testPrefix; other
         * objects are left unchanged.
         */
        public void upgrade(String repositoryId, String documentId, EcmContext context)
        {
            MongoService mongoService = new MongoService(context);
            ObjectDataMongo object = (ObjectDataMongo) mongoService.getObject(repositoryId, documentId, null, null, null, null, null, null, null);
            String name = (String) object.getFirstValueOrNull(PropertyIds.NAME);
            if(name.startsWith(testPrefix))
            {
                // replaceFirst treats testPrefix as a regular expression and replacePrefix as a
                // replacement string, so characters such as '.' or '$' in the configured prefixes
                // keep their regex meaning.
                String newName = name.replaceFirst(testPrefix, replacePrefix);
                PropertiesMongo props = new PropertiesMongo();
                props.setProperty(DefaultPropertyFactory.createNameProp(newName));
                // Only the name property is passed, so the update is limited to the renamed name.
                mongoService.updateProperties(repositoryId, new Holder<String>(documentId), null, props, null);
            }
        }
    }
    
    /**
     * Registers an upgrade job; the repository-existence check runs first, so no state entry is
     * inserted for a repository or tenant that is not found.
     */
    public static void archiveLinkStartUpgrade(String repositoryId, String tenantId) 
    {
        if(repositoryId != null && tenantId != null)
        {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();            
            SystemDao.getInstance().getConfigEntry(repositoryId, tenantId, context);  // check if repo exists (exception otherwise)
            // Example: repository "repo1" and tenant "t1" give the key "repo1_t1".
            String key = getKey(repositoryId, tenantId);
            // Value order matters: index 0 is progress, starting at INITIAL_UPDATE_TIME, and index
            // 1 is the start time in milliseconds; updateTenantRepo's ten-minute window is
            // measured from that start time.
            List<String> values = new LinkedList<String>();
            values.add(String.valueOf(INITIAL_UPDATE_TIME));
            values.add(String.valueOf(System.currentTimeMillis()));
            InternalConfigEntry entry = new InternalConfigEntry("n_archive_link_upgrade_state", key, values);
            MongoDbInternalConfigHelper.insert(entry, context);
        }
        else
            throw new CmisInvalidArgumentException("repositoryId " + repositoryId + " or tenantId " + tenantId + " is null"); 
    }
        
    /**
     * Builds a text report of stored jobs; a null repositoryId or tenantId acts as a wildcard, so
     * passing both as null lists every job.
     */
    public static String archiveLinkUpgradeStatus(String repositoryId, String tenantId)
    {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_archive_link_upgrade_state", null, null, context);
        StringBuffer result = new StringBuffer("Status-List:");
        for (Iterator<InternalConfigEntry> iterator = entries.iterator(); iterator.hasNext();)
        {
            InternalConfigEntry next = iterator.next();
            EcmPair<String,String> converted = convertKey(next.getKey());
            String storedRepositoryId = converted.getFirst();
            String storedTenantId = converted.getSecond();
            // The four branches cover each null/non-null combination of the two filters; a
            // non-null filter must match the stored part of the key exactly.
            if( (repositoryId == null && tenantId == null) || 
                (repositoryId == null && tenantId != null && tenantId.equals(storedTenantId)) || 
                (repositoryId != null && tenantId == null && repositoryId.equals(storedRepositoryId)) || 
                (repositoryId != null && tenantId != null && repositoryId.equals(storedRepositoryId) 
                                                          && tenantId.equals(storedTenantId)) )
            {
                List<String> values = next.getValues();
                // The start time is always shown as a date, while the progress value is shown as
                // "failed", "finished" or a date; a job that has not run a batch yet shows the
                // epoch date because its progress is 0.
                String upgradeStartTime = new Date(new Long(values.get(1))).toString();
                Long upgradeTime = new Long(values.get(0));
                String upgradeTimeString = null;
                // upgradeTime is unboxed for the comparison with the long constants, so this is a
                // numeric check, not an identity check.
                if(upgradeTime == FAILED_UPDATE_TIME)
                    upgradeTimeString = "failed";
                else if (upgradeTime == FINISHED_UPDATE_TIME)
                    upgradeTimeString = "finished";
                else
                    upgradeTimeString = new Date(upgradeTime).toString();
                result.append("\n\n");
                result.append("Repo: " + storedRepositoryId+ " - Tenant: " + storedTenantId +" - UpgradeStartTime: " + upgradeStartTime + " - UpgradeTime: "+ upgradeTimeString);
            }
        }
        return result.toString();
    }

    /**
     * Uses the same wildcard filter as archiveLinkUpgradeStatus, but removes each matching job,
     * whatever its state, and reports what was removed.
     */
    public static String archiveLinkRemoveStatus(String repositoryId, String tenantId)
    {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_archive_link_upgrade_state", null, null, context);
        StringBuffer result = new StringBuffer("Deleted:");
        for (Iterator<InternalConfigEntry> iterator = entries.iterator(); iterator.hasNext();)
        {
            InternalConfigEntry next = iterator.next();
            EcmPair<String,String> converted = convertKey(next.getKey());
            String storedRepositoryId = converted.getFirst();
            String storedTenantId = converted.getSecond();
            if( (repositoryId == null && tenantId == null) || 
                (repositoryId == null && tenantId != null && tenantId.equals(storedTenantId)) || 
                (repositoryId != null && tenantId == null && repositoryId.equals(storedRepositoryId)) || 
                (repositoryId != null && tenantId != null && repositoryId.equals(storedRepositoryId) 
                                                          && tenantId.equals(storedTenantId)) )
            {
                // The entry is removed before its values are read, but the values come from the
                // already-loaded object, so the report still shows the removed job's state.
                MongoDbInternalConfigHelper.remove(next, context);
                List<String> values = next.getValues();
                String upgradeStartTime = new Date(new Long(values.get(1))).toString();
                Long upgradeTime = new Long(values.get(0));
                String upgradeTimeString = null;
                if(upgradeTime == FAILED_UPDATE_TIME)
                    upgradeTimeString = "failed";
                else if (upgradeTime == FINISHED_UPDATE_TIME)
                    upgradeTimeString = "finished";
                else
                    upgradeTimeString = new Date(upgradeTime).toString();
                result.append("\n\n");
                result.append("Repo: " + storedRepositoryId+ " - Tenant: " + storedTenantId +" - UpgradeStartTime: " + upgradeStartTime + " - UpgradeTime: "+ upgradeTimeString);
            }
        }
        return result.toString();
    }

    /**
     * Processes every job that is neither finished nor failed; the return value is true when at
     * least one job threw a RuntimeException, and a failing job does not stop the jobs after it.
     */
    public static boolean upgradeLoop(MainServerSynchronizer mainServerSynchonizer)
    {
        boolean failed = false;
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_archive_link_upgrade_state", null, null, context);
        for (Iterator<InternalConfigEntry> iterator = entries.iterator(); iterator.hasNext();)
        {
            InternalConfigEntry nextEntry= iterator.next();
            // Only progress (index 0) is needed here; a job at 0 or at an earlier lower bound is
            // resumed from that point.
            Long lastUpdateTime = new Long(nextEntry.getValues().get(0));
            if(lastUpdateTime != FINISHED_UPDATE_TIME && lastUpdateTime != FAILED_UPDATE_TIME) // otherwise nothing to do                            
            {
                try
                {
                    updateTenantRepo(mainServerSynchonizer, nextEntry, context);
                }
                catch (RuntimeException e)
                {
                    failed = true;
                    Tracer.logError(logger, "archiveLink upgrade failed: " + nextEntry.getKey(), e, null, null);
                }
            }
        }
        return failed;
    }

    /**
     * Walks all objects of one repository and tenant in creation-date batches, from the stored
     * lower bound up to ten minutes after the job's start time, then marks the job finished.
     */
    private static void updateTenantRepo(MainServerSynchronizer mainServerSynchonizer, InternalConfigEntry nextEntry, EcmContext context)
    {
        EcmPair<String,String> repoIdTenantId = convertKey(nextEntry.getKey());
        String repositoryId = repoIdTenantId.getFirst();
        String tenantId = repoIdTenantId.getSecond();
        int errorCounter = 0;
        EcmPair<RepositoryConfigEntryMongo, TenantInfoMongo> configEntry = null;
        try
        {
            configEntry = SystemDao.getInstance().getConfigEntry(repositoryId, tenantId, context);
        }
        catch(CmisObjectNotFoundException e)
        {
            Tracer.logWarning(logger, "archive link update stopped for not existing repo: " + nextEntry.getKey(), null);
            List<String> values = nextEntry.getValues();
            values.set(0, String.valueOf(FAILED_UPDATE_TIME));
            InternalConfigEntry entry = new InternalConfigEntry(nextEntry.getNameSpace(), nextEntry.getKey(), values);
            // The main-server check comes before the write, so a server that is not the main
            // server stops here instead of writing the state.
            throwExceptionIfNoMainServer(mainServerSynchonizer);
            MongoDbInternalConfigHelper.update(entry, context);
            return;
        }
        TenantInfoMongo tenantInfo = configEntry.getSecond();
        Long lastUpdateTime = new Long(nextEntry.getValues().get(0));
        Long updateStartedTime = new Long(nextEntry.getValues().get(1));
        // 10 * 60 * 1000 = 600000 ms; for example, a job started at 1,000,000 scans creation dates
        // up to 1,600,000.
        long endTime = updateStartedTime + 10 * 60 * 1000;
        // The config state is read and written with the admin context, while the object scan and
        // updates use this tenant-specific context.
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
        checkAndAddTypes(tenantContext, repositoryId);  // ensure the types exist before proceeding
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        // Each pass uses the holder value that the DAO call leaves as the next lower bound, so the
        // loop only ends once that value reaches or passes endTime.
        while(lastUpdateTime < endTime) 
        {
            Holder<Long>endTimeHolder = new Holder<Long>(endTime);
            // Requests at most 50 objects ordered by creation date, starting at lastUpdateTime and
            // bounded by the holder.
            List<ObjectDataMongo> objects = repDao.getObjectsByDateFromDocCollection(tenantInfo, lastUpdateTime, endTimeHolder, 50, PropertyIds.CREATION_DATE);
            for (ObjectDataMongo objectDataMongo : objects) 
            {
                // Checked before each object so that an ongoing batch stops as soon as this server
                // is no longer the main server.
                throwExceptionIfNoMainServer(mainServerSynchonizer);
                try
                {
                    updateObject(repDao, objectDataMongo);
                }
                catch(CmisBaseException ex)
                {
                    // Errors are counted across the whole run, not per batch; only the first four
                    // (counter values 1 to 4) are logged in full, and later ones only raise the
                    // total reported after each batch.
                    errorCounter++;
                    if(errorCounter < 5) // not spam the logs
                        Tracer.logWarning(logger, "ArchiveLinkUpgrade error", ex, repositoryId, context);
                }
            }
            // Progress moves to the holder value even if objects in the batch failed, so skipped
            // objects are not retried by later runs.
            lastUpdateTime = endTimeHolder.getValue();
            List<String> values = nextEntry.getValues();
            values.set(0, String.valueOf(lastUpdateTime)); // update time of last update in Db
            InternalConfigEntry entry = new InternalConfigEntry(nextEntry.getNameSpace(), nextEntry.getKey(), values);
            if(errorCounter > 0)
                Tracer.logWarning(logger, "ArchiveLinkUpgrade warning, skipped " + errorCounter + " object(s)", null, repositoryId, context);
            // Progress is saved after every batch, so a run stopped by the main-server check
            // resumes from the last saved lower bound.
            throwExceptionIfNoMainServer(mainServerSynchonizer);
            MongoDbInternalConfigHelper.update(entry, context);
        }
        // finished
        List<String> values = nextEntry.getValues();
        values.set(0, String.valueOf(FINISHED_UPDATE_TIME)); // mark upgrade as finished in Db
        InternalConfigEntry entry = new InternalConfigEntry(nextEntry.getNameSpace(), nextEntry.getKey(), values);
        throwExceptionIfNoMainServer(mainServerSynchonizer);
        MongoDbInternalConfigHelper.update(entry, context);
    }

    /**
     * A null synchronizer disables the check, so callers can run the upgrade without main-server
     * coordination.
     */
    private static void throwExceptionIfNoMainServer(MainServerSynchronizer mainServerSynchonizer)
    {
        // throw if this server is no longer the main server
        if(mainServerSynchonizer != null)
            mainServerSynchonizer.throwExceptionIfNoMainServer();
    }

    /**
     * Objects that are not documents or folders are ignored; the others are either renamed in test
     * mode or tagged with the ArchiveLink secondary type.
     */
    private static void updateObject(RepositoryDao repDao, ObjectDataMongo objectDataMongo)
    {
        String baseType = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
        if(BaseTypeId.CMIS_DOCUMENT.value().equals(baseType) || BaseTypeId.CMIS_FOLDER.value().equals(baseType)) 
        {
            EcmContext context = repDao.getContext();
            String repositoryId = repDao.getRepositoryId();
            String documentId = objectDataMongo.getId();        
            // The test-mode flag is read once per object, so switching it takes effect from the
            // next object on.
            if(EcmConfig.containsGeneralString("archiveLinkUpgradeTestMode:enabled")) // Test: simulate upgrade
                upgradeTest(repositoryId, documentId, context);
            else    // production mode
            {
                // Only the first value of "sap:parentIds" is used as the parent folder, and it
                // decides whether the object is treated as part of an ArchiveLink folder.
                String parentFolderId = (String) objectDataMongo.getFirstValueOrNull("sap:parentIds"); // parent is the ArchiveLink folder of ArchiveLink object
                String objectName = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.NAME);
                addSecondaryArchivelinkType(context, repositoryId, documentId, parentFolderId, objectName);
                // The configured delay is re-read for each object, which throttles the upgrade
                // between object updates.
                EcmUtils.sleep(getDelay());
            }
        }
    }
    
    /**
     * Default prefixes are used unless the general config supplies "archiveLinkUpgradeTestPrefix:"
     * or "archiveLinkUpgradeTestReplacePrefix:".
     */
    private static void upgradeTest(String repositoryId, String documentId, EcmContext context)
    {
        String testPrefix = "testArchiveLinkPrefix_"; // prefix of name of object to be replaced -default, configurable
        String replacePrefix = "replacedArchiveLinkPrefix_";
        String tmpValue = EcmConfig.getFirstGeneralString("archiveLinkUpgradeTestPrefix:");
        if(tmpValue != null)
            testPrefix = tmpValue;

        tmpValue = EcmConfig.getFirstGeneralString("archiveLinkUpgradeTestReplacePrefix:");
        if(tmpValue != null)
            replacePrefix = tmpValue;
        
        TestUpgrader tmpTestUpgrader= new TestUpgrader(testPrefix, replacePrefix);  
        tmpTestUpgrader.upgrade(repositoryId, documentId, context);
    }

    /**
     * Sets the secondary type and its properties on an object only if the object belongs to a
     * folder of type "alsap:archivelinkfolder"; in all other cases no update is made.
     */
    public static void addSecondaryArchivelinkType(EcmContext context, String repositoryId, String documentId, String parentFolderId, String objectName)
    {
        
        String cmisFolder = BaseTypeId.CMIS_FOLDER.value();
        String cmisDocument = BaseTypeId.CMIS_DOCUMENT.value();
        String folderType = null;
        MongoService mongoService = new MongoService(context);
        String archiveLinkDocId = null;
        ObjectDataMongo cmisObj = (ObjectDataMongo) mongoService.getObject(repositoryId, documentId, null, false, null, null, false, false, null);
        Object baseTypeId = cmisObj.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
        boolean isDocument = false; 
        // A folder is only considered when it has a parent; its own name becomes the ArchiveLink
        // document id and its own type decides the upgrade.
        if (cmisFolder.equals(baseTypeId) && parentFolderId != null) // case document in Archivelink case
        {
            archiveLinkDocId = (String) cmisObj.getFirstValueOrNull(PropertyIds.NAME); 
            folderType = (String) cmisObj.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
        }
        else if (cmisDocument.equals(baseTypeId) ) // case subdocuments in Archiveink case
        {
            // For a document, the parent folder supplies both the document id (its name) and the
            // type that decides the upgrade.
            ObjectDataMongo parentFolder = (ObjectDataMongo) mongoService.getObject(repositoryId, parentFolderId, null, false, null, null, false, false, null);
            archiveLinkDocId = (String) parentFolder.getFirstValueOrNull(PropertyIds.NAME); 
            folderType = (String) parentFolder.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
            isDocument = true;
        }
        
        // Both conditions must hold before the type check; for example, a folder without a parent
        // leaves both values null and is skipped.
        if(archiveLinkDocId != null && folderType != null)
        if (folderType.equals("alsap:archivelinkfolder")) 
        {
            BindingsObjectFactoryImpl factory = new BindingsObjectFactoryImpl();
            List<PropertyData<?>> propertyDataList = new ArrayList<PropertyData<?>>();
            
            // Example: a folder "DOC1" of type "alsap:archivelinkfolder" gets Document = "DOC1"
            // and synchronized = true; a document "comp1" inside it also gets DocumentComponentID
            // = "comp1".
            PropertyId propertySecondaryId = factory.createPropertyIdData(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, SAPBO_ARCHIVE_LINK_TYPE);
            propertyDataList.add(propertySecondaryId);
            
            PropertyString propertyString = factory.createPropertyStringData(SAPBO_ARCHIVE_LINK_DOCID_PROP_TYPE, archiveLinkDocId);
            propertyDataList.add(propertyString);
            
            PropertyBoolean propertyBoolean = factory.createPropertyBooleanData(SAPBO_ARCHIVE_LINK_ADDITIONAL_PROP_TYPE, Boolean.valueOf(true));
            propertyDataList.add(propertyBoolean);
            
            // Only documents get the component id, taken from the document's own name.
            if(isDocument) // case subdocuments in Archiveink case
            {
                propertyString = factory.createPropertyStringData(SAPBO_ARCHIVE_LINK_COMPID_PROP_TYPE, objectName);
                propertyDataList.add(propertyString);
            }

            MutableProperties properties = factory.createPropertiesData(propertyDataList);
            Holder<String> objectId = new Holder<String>(documentId);
            // The change token argument is null, so the update goes ahead without a concurrency
            // token.
            mongoService.updateProperties(repositoryId, objectId, null, properties, null);
        }
    }
    
    /**
     * Returns the configured "archiveLinkUpgradeDelay:" value, or 0 when it is missing or cannot
     * be parsed as a long; a bad value is logged on each call.
     */
    private static long getDelay()
    {
        long delay = 0;
        String delayString = EcmConfig.getFirstGeneralString("archiveLinkUpgradeDelay:");
        if(delayString != null) 
        {
            try
            {
                delay = Long.parseLong(delayString);
            }
            catch(NumberFormatException e)
            {
                // delay is then 0
                String message = "Configured delay invalid: " + delayString;
                Tracer.logError(logger, message, e, null, null);
            }
        }
        return delay;
    }

    /**
     * Splits at the first underscore, so "repo1_t1" gives ("repo1", "t1") and "repo1_t1_x" gives
     * ("repo1", "t1_x"); a key without an underscore makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static EcmPair<String,String> convertKey(String key)
    {
        int index = key.indexOf(SEPARATOR);
        String repoId = key.substring(0, index);
        String tenantId = key.substring(index + 1);
        return new EcmPair<String, String>(repoId, tenantId);
    }
    
    /**
     * Inverse of convertKey as long as the repository id has no underscore.
     */
    private static String getKey(String repositoryId, String tenantId)
    {
        return repositoryId + SEPARATOR + tenantId;
    }
    
    /**
     * Runs once per job before any object is updated, because objects cannot be given the
     * secondary type or its properties before the type exists.
     */
    private static void checkAndAddTypes(EcmContext context, String repositoryId) 
    {
        boolean secondaryTypesPresent = checkIfSecondaryTypeDefinitionsArePresent(context, repositoryId);
        if(!secondaryTypesPresent) 
        {
            addSecondaryTypeDefinitions(context, repositoryId);
        }
    }
    
    // returns false if the type is not found
    public static boolean checkIfSecondaryTypeDefinitionsArePresent(EcmContext context, String repositoryId) 
    {
        // Looks the type up by its id; both a null result and CmisObjectNotFoundException count as
        // not present.
        MongoService mongoService = new MongoService(context);
        boolean found = false;
        try {
            TypeDefinition secType = mongoService.getTypeDefinition(repositoryId, "sapbo:basedocument", null);
            found = secType != null;
        } catch (CmisObjectNotFoundException e) {
            // type could not be found --> add secondary type definition
            found = false;
        }    
        return found;
    }
    
    /**
     * Creates the type in one call, which also defines its three properties.
     */
    public static void addSecondaryTypeDefinitions(EcmContext context, String repositoryId) 
    {
        MongoService mongoService = new MongoService(context);
        MutableTypeDefinition typeDef = createSecondaryTypes();
        mongoService.createType(repositoryId, typeDef, null); // creates secondary type and property definitions
    }

    /**
     * Builds the secondary type "sapbo:basedocument" with two string properties (document id and
     * component id) and one boolean property (synchronized).
     */
    public static MutableTypeDefinition createSecondaryTypes() 
    {
        MutableSecondaryTypeDefinition typeDef = (MutableSecondaryTypeDefinition) TypeDefinitionFactory.newInstance().createSecondaryTypeDefinition( CmisVersion.CMIS_1_1, BaseTypeId.CMIS_SECONDARY.value());
        // The factory fills in base property definitions, so they are cleared to keep only the
        // three definitions added below.
        typeDef.removeAllPropertyDefinitions();  //remove all base props
        typeDef.setBaseTypeId(BaseTypeId.CMIS_SECONDARY);
        typeDef.setDescription("sapbo:basedocument");
        typeDef.setDisplayName("sapbo:basedocument");
        typeDef.setLocalName("sapbo:basedocument");
        typeDef.setLocalNamespace("com.sap");
        typeDef.setParentTypeId(BaseTypeId.CMIS_SECONDARY.value());
        typeDef.setQueryName("sapbo:basedocument");
        // The id must match SAPBO_ARCHIVE_LINK_TYPE, because that value is written into
        // cmis:secondaryObjectTypeIds and looked up in checkIfSecondaryTypeDefinitionsArePresent.
        typeDef.setId(SAPBO_ARCHIVE_LINK_TYPE);
        typeDef.setIsControllableAcl(Boolean.valueOf(false)); 
        typeDef.setIsControllablePolicy(Boolean.valueOf(false)); 
        typeDef.setIsCreatable(Boolean.valueOf(false));  //objects of this type cannot be created
        typeDef.setIsFileable(Boolean.valueOf(false)); 
        typeDef.setIsFulltextIndexed(Boolean.valueOf(false)); 
        typeDef.setIsIncludedInSupertypeQuery(Boolean.valueOf(true)); 
        typeDef.setIsQueryable(Boolean.valueOf(true)); 
        // Type mutability allows creating, updating and deleting this type definition.
        TypeMutabilityImpl mutability = new TypeMutabilityImpl();
        mutability.setCanCreate(Boolean.valueOf(true)); 
        mutability.setCanUpdate(Boolean.valueOf(true));
        mutability.setCanDelete(Boolean.valueOf(true));  
        typeDef.setTypeMutability(mutability);

        //   createProp
        MutablePropertyStringDefinition propDefStringDoc = (MutablePropertyStringDefinition) TypeDefinitionFactory.newInstance().createPropertyDefinition( 
                SAPBO_ARCHIVE_LINK_DOCID_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_DOCID_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_DOCID_PROP_TYPE, 
                PropertyType.STRING, 
                Cardinality.SINGLE, 
                Updatability.READWRITE, 
                Boolean.valueOf(false), // required
                Boolean.valueOf(false), // inherited 
                Boolean.valueOf(true), // queryable 
                Boolean.valueOf(false)); // orderable
        propDefStringDoc.setLocalNamespace(LOCAL_NAMESPACE);
        // Both string properties accept up to 4500 characters and are queryable.
        propDefStringDoc.setMaxLength(BigInteger.valueOf(4500));
        typeDef.addPropertyDefinition(propDefStringDoc);
        
        //   createProp
        MutablePropertyStringDefinition propDefStringComp = (MutablePropertyStringDefinition) TypeDefinitionFactory.newInstance().createPropertyDefinition( 
                SAPBO_ARCHIVE_LINK_COMPID_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_COMPID_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_COMPID_PROP_TYPE, 
                PropertyType.STRING, 
                Cardinality.SINGLE, 
                Updatability.READWRITE, 
                Boolean.valueOf(false), // required
                Boolean.valueOf(false), // inherited 
                Boolean.valueOf(true), // queryable 
                Boolean.valueOf(false)); // orderable
        propDefStringComp.setLocalNamespace(LOCAL_NAMESPACE);
        propDefStringComp.setMaxLength(BigInteger.valueOf(4500));
        typeDef.addPropertyDefinition(propDefStringComp);  
        
        //   createProp
        MutablePropertyBooleanDefinition propDefBool = (MutablePropertyBooleanDefinition) TypeDefinitionFactory.newInstance().createPropertyDefinition( 
                SAPBO_ARCHIVE_LINK_ADDITIONAL_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_ADDITIONAL_PROP_TYPE, 
                SAPBO_ARCHIVE_LINK_ADDITIONAL_PROP_TYPE, 
                PropertyType.BOOLEAN, 
                Cardinality.SINGLE, 
                Updatability.READWRITE, 
                Boolean.valueOf(false), // required
                Boolean.valueOf(false), // inherited 
                Boolean.valueOf(false), // queryable 
                Boolean.valueOf(false)); // orderable
        // The boolean property is neither queryable nor orderable and has no maximum length.
        propDefBool.setLocalNamespace(LOCAL_NAMESPACE);
        typeDef.addPropertyDefinition(propDefBool);  

        return typeDef;
    }
    
}
