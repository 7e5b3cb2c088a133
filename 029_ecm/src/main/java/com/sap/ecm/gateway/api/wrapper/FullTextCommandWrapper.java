/*
 * Static administrative entry points for full-text indexing, each building its result by
 * delegating to MongoService, RepositoryDao, SystemDao or the Elasticsearch persistence helpers.
 * Most methods first obtain an admin EcmContext, either for the master or for a given tenant, and
 * pass it to those collaborators. The class keeps no state of its own. Its methods fall into Tika
 * text extraction, a recursive copy that turns a repository tree into plain-text documents,
 * switches for enabling full text at system, repository, tenant and type level, mime
 * include/exclude rules stored as prefixed general strings, and diagnostics that render index
 * status as text or download matching documents.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.gateway.fulltext.PersistenceBackendType;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;
import com.sap.ecm.gateway.mongo.fulltext.ElasticSearchFullTextHelper;
import com.sap.ecm.gateway.mongo.fulltext.ElasticSearchPersistenceWrapper;
import com.sap.ecm.gateway.mongo.fulltext.FullTextHelper;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.mongo.fulltext.SearchPathAdapter;
import com.sap.ecm.gateway.mongo.fulltext.SearchPathStatistic;
import com.sap.ecm.gateway.mongo.repository.BackendDao;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class FullTextCommandWrapper {

    /**
     * Extracts text from the file at inputPath through the Elasticsearch Tika helper, passing name
     * and mimeType as hints and maxLength as the extraction cap. A missing file becomes a
     * CmisInvalidArgumentException, and the stream is closed in the finally block on every path.
     */
    public static ExtractionResult tikaGetText(String inputPath, String name, String mimeType, int maxLength) {
        InputStream inStream = null;
        try {
            // The file is opened before the configuration check, so a missing file is reported as
            // an invalid argument even when Elasticsearch is not configured.
            inStream = new BufferedInputStream(new FileInputStream(inputPath));

            // When Elasticsearch is not configured this throws after the stream is opened; the
            // finally block still closes it.
            if (!PersistenceUtils.isElasticSearchConfigured()) {
                throw new CmisNotSupportedException("Elasticsearch is not configured");
            }

            ExtractionResult result = ElasticSearchPersistenceWrapper.getTikaResult(inStream, name, mimeType, maxLength);
            return result;
        } catch (FileNotFoundException e) {
            throw new CmisInvalidArgumentException(e.getMessage(), e);
        } finally {
            EcmUtils.close(inStream);
        }
    }

    /**
     * Copies the tree under the source repository root into the target repository root, converting
     * each indexable document to plain text. The configuration check comes first, so nothing is
     * read or created when Elasticsearch is missing.
     */
    public static void tikaCopyAndConvert(String sourceRepositoryId, String sourceTenantId, String targetRepositoryId, String targetTenantId) {

        if (!PersistenceUtils.isElasticSearchConfigured()) {
            throw new CmisNotSupportedException("Elasticsearch is not configured");
        }

        // Each side gets its own admin context and MongoService, so source and target may live in
        // different tenants, or in the same one.
        EcmContext sourceContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(sourceTenantId);
        MongoService sourceMongoService = new MongoService(sourceContext);

        EcmContext targetContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(targetTenantId);
        MongoService targetMongoService = new MongoService(targetContext);

        // The cast relies on MongoService returning its Mongo-backed object type; only the root
        // ids are used, as the starting pair for the recursion.
        ObjectDataMongo sourceFolder = (ObjectDataMongo) sourceMongoService.getObjectByPath(sourceRepositoryId, "/", null, null, null,
                null, null, null, null);

        ObjectDataMongo targetFolder = (ObjectDataMongo) targetMongoService.getObjectByPath(targetRepositoryId, "/", null, null, null,
                null, null, null, null);

        tikaCopyAndConvertPrivateViaString(sourceRepositoryId, targetRepositoryId, sourceMongoService, targetMongoService, sourceFolder.getId(), targetFolder.getId());
    }

    /**
     * Walks the children of sourceFolderId depth first. Folders are recreated under targetFolderId
     * and recursed into. Documents that pass the indexability check are extracted and stored as
     * plain-text documents. Other documents are skipped. A failure on one document is printed and
     * the loop moves on, but a failing folder creation is not caught and ends the whole copy.
     */
    private static void tikaCopyAndConvertPrivateViaString(String sourceRepositoryId, String targetRepositoryId, MongoService sourceMongoService,
                                                    MongoService targetMongoService, String sourceFolderId, String targetFolderId) {
        ObjectInFolderList children = sourceMongoService.getChildren(sourceRepositoryId, sourceFolderId, null, null, null, null, null, null, null, null, null);
        // A null list or null object list counts as an empty folder and ends this branch of the
        // recursion.
        if (children == null || children.getObjects() == null) {
            return;
        }
        List<ObjectInFolderData> childObjects = children.getObjects();
        for (ObjectInFolderData objectInFolderData : childObjects) {
            ObjectDataMongo nextChild = (ObjectDataMongo) objectInFolderData.getObject();
            // The DAO is looked up per child with the same arguments each time; it serves only the
            // indexability check below.
            RepositoryDao repDao = RepositoryDao.getRepositoryDao(sourceMongoService.getContext(), sourceRepositoryId);

            if (nextChild.isFolder()) {
                // Only the object type id and name are carried over to the new folder; other
                // folder properties are not copied.
                PropertiesMongo properties = new PropertiesMongo();
                String nextType = (String) nextChild.getFirstValueOrNull("cmis:objectTypeId");
                properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(nextType));
                String nextName = (String) nextChild.getFirstValueOrNull("cmis:name");
                properties.setProperty(DefaultPropertyFactory.createNameProp(nextName));
                String newFolderId = targetMongoService.createFolder(targetRepositoryId, properties, targetFolderId, null, null,
                        null, null);
                // The new folder id becomes the target parent for the next level, so recursion
                // depth equals the folder nesting depth of the source.
                tikaCopyAndConvertPrivateViaString(sourceRepositoryId, targetRepositoryId, sourceMongoService, targetMongoService,
                        nextChild.getId(), newFolderId);
            }
            else {
                // Indexability is judged against the source repository's settings, not the
                // target's.
                if (ElasticSearchFullTextHelper.isContentFullTextIndexable(repDao, nextChild)) {
                    final PropertiesMongo properties = new PropertiesMongo();
                    String nextType = (String) nextChild.getFirstValueOrNull("cmis:objectTypeId");
                    properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(nextType));

                    ContentStream sourceContentStream = sourceMongoService.getContentStream(sourceRepositoryId, nextChild.getId(), null,
                            null, null, null);
                    // Declared outside the try so the catch block can log it; if the failure
                    // happens before the name is built, the log line reads "name: null failed".
                    String nextName = null;
                    InputStream sourceStream = null;
                    try {
                        long startTime = System.currentTimeMillis();
                        sourceStream = sourceContentStream.getStream();

                        // No name or mime hint is given, so detection relies on the content
                        // itself; the cap of 20000000 is passed as the maximum extraction length.
                        ExtractionResult tikaResult = ElasticSearchPersistenceWrapper.getTikaResult(sourceStream, null, null,
                                20000000);
                        // The three timestamps split the work into extraction, language lookup,
                        // and building plus creating the document; the differences are logged in
                        // milliseconds.
                        long parseTime = System.currentTimeMillis();
                        final String language = tikaResult.getLanguage();
                        long languageTime = System.currentTimeMillis();

                        // For example, a source named "report.pdf" with language "en" yields
                        // "report.pdf_en.txt", so documents in different languages get distinct
                        // names.
                        nextName = (String) nextChild.getFirstValueOrNull("cmis:name") + "_" + language + ".txt";
                        properties.setProperty(DefaultPropertyFactory.createNameProp(nextName));
                        ContentStream newContentStream = EcmUtils.createContentStream(tikaResult.getText(), "text/plain", nextName);
                        targetMongoService.createDocument(targetRepositoryId, properties, targetFolderId, newContentStream, null, null,
                                null, null, null);
                        long createTime = System.currentTimeMillis();
                        EcmUtils.printlnToOutput("name: " + nextName + " - parseTime: " + (parseTime - startTime) + " - language time: "
                                + (languageTime - parseTime) + " - creationTime: " + (createTime - languageTime));
                    }
                    catch (Exception e) {
                        // Catching Exception covers stream, extraction and createDocument failures
                        // alike, so one bad document never stops its siblings.
                        EcmUtils.printlnToOutput("name: " + nextName + " failed");
                        String stackTraceAsString = EcmUtilsApi.getStackTraceAsString(e);
                        EcmUtils.printlnToOutput(stackTraceAsString);
                    }
                    finally {
                        // The stream is null when getStream or an earlier step threw, so close
                        // runs only for a stream that was actually obtained.
                        if (sourceStream != null) {
                            EcmUtils.close(sourceStream);
                        }
                    }
                }
            }
        }

    }

    /**
     * System-wide switches applied through SystemDao in the master admin context; no tenant is
     * involved.
     */
    public static void enableFullTextSearch(final boolean enableFullText, final boolean enableHana, boolean enableElasticSearch) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        SystemDao.getInstance().enableFullTextSearch(enableFullText, enableHana, enableElasticSearch, context);
    }

    /**
     * Repository-level setting, also written through SystemDao in the master context rather than
     * in a tenant context.
     */
    public static void enableFullTextSearchForRepo(String repositoryId, Set<String> fullTextOptions, boolean enable) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        SystemDao systemDao = SystemDao.getInstance();
        systemDao.enableFullTextSearch(repositoryId, enable, fullTextOptions, context);
    }

    /**
     * Tenant-scoped variant: the options and flag go to the repository's own DAO, resolved in that
     * tenant's admin context.
     */
    public static void enableFullTextSearchForTenantRepo(String repositoryId, String tenant, Set<String> fullTextOptions, boolean enable) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        repositoryDao.enableFullTextSearch(fullTextOptions, enable);
    }

    /**
     * Reads the current type definition, makes a mutable copy, sets only the queryable and
     * fulltext-indexed flags, and writes the copy back. All other type attributes are kept as they
     * were copied.
     */
    public static void setFullTextSearchForType(String repositoryId, String tenant, String typeId, boolean isQueryable, boolean isFullTextSearch) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        MongoService mongoService = new MongoService(context);

        TypeDefinition typeDefinition = mongoService.getTypeDefinition(repositoryId, typeId, null);
        AbstractTypeDefinitionMongo mutableTypeDef = AbstractTypeDefinitionMongo.copyToMutable(typeDefinition, false);

        mutableTypeDef.setQueryable(isQueryable);
        mutableTypeDef.setFulltextIndexed(isFullTextSearch);
        mongoService.updateType(repositoryId, mutableTypeDef, true, null);
    }

    /**
     * Resolves the tenant repository and hands the main-server-only flag to its reindex run.
     */
    public static void reindex(String repositoryId, String tenant, boolean reindexOnMainServerOnly) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);

        repositoryDao.reindex(reindexOnMainServerOnly);
    }

    /**
     * Resolves the tenant repository and asks it to retrigger documents in Elasticsearch error
     * states.
     */
    public static void retriggerErrorsElasticSearch(String repositoryId, String tenant) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);

        repositoryDao.retriggerErrorsElasticSearch();
    }

    /**
     * Each non-null argument becomes a general string whose prefix marks its category, and the add
     * flag is passed through unchanged. For example, includeMimeType "application/pdf" becomes
     * "ftInMime:application/pdf". Null arguments are skipped, so one call can touch any subset of
     * the four lists. The prefixes match those read back in getFullTextSettings.
     */
    public static void fullTextIncludeExcludeMimeType(String includeMimeType, String includeMimeTypePattern, String excludeMimeType,
            String excludeMimeTypePattern, boolean add) {
        if (includeMimeType != null) {
            MongoServiceCommandWrapper.setGeneralString("ftInMime:" + includeMimeType, add);
        }
        if (includeMimeTypePattern != null) {
            MongoServiceCommandWrapper.setGeneralString("ftInPatMime:" + includeMimeTypePattern, add);
        }
        if (excludeMimeType != null) {
            MongoServiceCommandWrapper.setGeneralString("ftExMime:" + excludeMimeType, add);
        }
        if (excludeMimeTypePattern != null) {
            MongoServiceCommandWrapper.setGeneralString("ftExPatMime:" + excludeMimeTypePattern, add);
        }
    }

    /**
     * Repository-level mime rules go through SystemDao in the master context, with all four values
     * and the add flag passed unchanged.
     */
    public static void fullTextIncludeExcludeMimeTypeForRepo(String repositoryId, String includeMimeType, String includeMimeTypePattern,
            String excludeMimeType, String excludeMimeTypePattern, boolean add) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        SystemDao.getInstance().fullTextIncludeExcludeMimeTypeForRepo(repositoryId, includeMimeType, includeMimeTypePattern, excludeMimeType,
                excludeMimeTypePattern, add, context);
    }

    /**
     * At tenant-repository level only an exclusion pattern can be set.
     */
    public static void fullTextIncludeExcludeMimeTypeForTenantRepo(String repositoryId, String tenant, String excludeMimeTypePattern,
            boolean add) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        repositoryDao.fullTextIncludeExcludeMimeTypeForTenantRepo(excludeMimeTypePattern, add);
    }

    /**
     * Builds a multi-line text report. It covers the global enable flag, the four cached mime
     * lists, the static default mimes and prefixes, and whether NewDb and Elasticsearch are
     * configured. A null list leaves its heading with no entries beneath it.
     */
    public static String getFullTextSettings() {
        String result = new String();
        result += "\n\nFull Text Search is ";
        if (PersistenceUtils.isFullTextSearchEnabled() == false) {
            result = result + "not enabled";
        }
        else {
            result += "enabled";
        }

        result += "\n\n******General Settings**********";
        result += "\n\nFull Text Mime Type Settings";
        result += "\n\n  Included Mime Types:";
        // Values come from the cache under the same prefixes that fullTextIncludeExcludeMimeType
        // writes, so the report shows the cached view of those settings.
        Set<String> settings = EcmConfigApi.getGeneralStringsFromCache("ftInMime:");
        if (settings != null) {
            for (String next : settings) {
                result += "\n    " + next;
            }
        }

        result += "\n\n  Included Mime Type Pattern:";
        settings = EcmConfigApi.getGeneralStringsFromCache("ftInPatMime:");
        if (settings != null) {
            for (String next : settings) {
                result += "\n    " + next;
            }
        }

        result += "\n\n  Excluded Mime Types:";
        settings = EcmConfigApi.getGeneralStringsFromCache("ftExMime:");
        if (settings != null) {
            for (String next : settings) {
                result += "\n    " + next;
            }
        }

        result += "\n\n  Excluded Mime Type Pattern:";
        settings = EcmConfigApi.getGeneralStringsFromCache("ftExPatMime:");
        if (settings != null) {
            for (String next : settings) {
                result += "\n    " + next;
            }
        }

        result += "\n\n  Default Included Mime Types:";
        List<String> defaultMimes = FullTextHelper.getStaticallyIncludedMimes();
        if (defaultMimes != null) {
            for (String next : defaultMimes) {
                result += "\n    " + next;
            }
        }

        result += "\n\n  Default Included Mime Type Prefixes:";
        defaultMimes = FullTextHelper.getStaticallyIncludedMimesPrefixes();
        if (defaultMimes != null) {
            for (String next : defaultMimes) {
                result += "\n    " + next;
            }
        }

        result += "\n\n******NewDb Settings**********";
        // When NewDb is configured, the report states it can no longer be used; it is never
        // reported as active.
        if (PersistenceUtils.isHanaConfigured()) {
            result += "\n\nFull Text Engine NewDb could not be used anymore";
        }
        else {
            result += "\n\nFull Text Engine NewDb is not configured";
        }

        result += "\n\n******ElasticSearch Settings**********";
        if (PersistenceUtils.isElasticSearchConfigured()) {
            result += "\n\nFull Text Engine ElasticSearch configured";
        }
        else {
            result += "\n\nFull Text Engine Elasticsearch is not configured";
        }

        return result;
    }

    /**
     * The stored sync date is epoch milliseconds. A missing value returns null rather than a Date.
     */
    public static Date fullTextSyncDate(String repositoryId, String tenant) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        Long syncDate = repDao.getfullTextSyncDate();
        if (syncDate == null) {
            return null;
        }
        return new Date(syncDate.longValue());
    }

    public static String showFullTextElasticSearchStatistics(String repositoryId, String tenant) {
        // Pure delegation; the helper resolves repository and tenant itself.
        return ElasticSearchPersistenceWrapper.showFullTextElasticSearchStatistics(repositoryId, tenant);
    }

    /**
     * Lists the persistence infos in the given error state. Repository, tenant and state must be
     * non-null. Limit and the optional time bounds go through unchecked. The state string is
     * mapped by ElasticErrorState.fromValue. The report starts with the entry count, followed by
     * each info's text separated by blank lines.
     */
    public static String showFullTextElasticSearchDocsWithState(String repositoryId, String tenant, String errorState, int limit,
            Long startTime, Long endTime) {
        if (repositoryId == null) {
            throw new CmisInvalidArgumentException("repository id is null");
        }
        if (tenant == null) {
            throw new CmisInvalidArgumentException("tenant is null");
        }
        if (errorState == null) {
            throw new CmisInvalidArgumentException("error state is null");
        }
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);

        List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, startTime, endTime, limit,
                ElasticErrorState.fromValue(errorState));
        StringBuffer result = new StringBuffer();
        result.append("\n\nNumber of Entries: ").append(infosWithSubState.size());
        for (PersistenceInfo persistenceInfo : infosWithSubState) {
            result.append("\n\n\n");
            result.append(persistenceInfo.toString());
        }
        return result.toString();
    }

    /**
     * Downloads the content of each object whose info is in the given error state into the
     * directory at pathString. It returns how many downloads reported failure, so 0 means none
     * matched or all succeeded. Exceptions thrown by a download propagate and end the loop.
     */
    public static int downloadTextElasticSearchDocsWithState(String repositoryId, String tenant, String pathString, String errorState,
            int limit, Long startTime, Long endTime) throws Exception {
        if (repositoryId == null) {
            throw new CmisInvalidArgumentException("repository id is null");
        }
        if (tenant == null) {
            throw new CmisInvalidArgumentException("tenant is null");
        }
        if (errorState == null) {
            throw new CmisInvalidArgumentException("error state is null");
        }
        if (pathString == null) {
            throw new CmisInvalidArgumentException("path is null");
        }
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);

        List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, startTime, endTime, limit,
                ElasticErrorState.fromValue(errorState));
        // The path is resolved once and shared by all downloads.
        Path path = Path.getPath(pathString);
        int counterFailed = 0;
        for (PersistenceInfo next : infosWithSubState) {
            ObjectDataMongo object = repDao.getObject(next.getObjectId());
            // The file name joins object id and cmis:name before normalizing, for example
            // "abc_report.pdf", so two objects with equal names still get distinct files.
            String name = EcmUtils.getNormalizedName(next.getObjectId() + "_" + (String) object.getFirstValueOrNull("cmis:name"));

            boolean success = MongoServiceCommandWrapper.downloadContent(repositoryId, tenant, next.getObjectId(), path, name);
            if (!success) {
                counterFailed++;
            }
        }
        return counterFailed;
    }

    /**
     * Same download loop as the error-state variant, but objects are selected by matching info
     * text through getInfosWithInfo.
     */
    public static int downloadTextElasticSearchDocsWithInfo(String repositoryId, String tenant, String pathString, String info, int limit,
            Long startTime, Long endTime) throws Exception {
        if (repositoryId == null) {
            throw new CmisInvalidArgumentException("repository id is null");
        }
        if (tenant == null) {
            throw new CmisInvalidArgumentException("tenant is null");
        }
        if (info == null) {
            throw new CmisInvalidArgumentException("info is null");
        }
        if (pathString == null) {
            throw new CmisInvalidArgumentException("path is null");
        }
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);

        List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithInfo(repDao, startTime, endTime, limit, info);
        Path path = Path.getPath(pathString);
        int counterFailed = 0;
        for (PersistenceInfo next : infosWithSubState) {
            ObjectDataMongo object = repDao.getObject(next.getObjectId());
            String name = EcmUtils.getNormalizedName(next.getObjectId() + "_" + (String) object.getFirstValueOrNull("cmis:name"));

            boolean success = MongoServiceCommandWrapper.downloadContent(repositoryId, tenant, next.getObjectId(), path, name);
            if (!success) {
                counterFailed++;
            }
        }
        return counterFailed;
    }

    /**
     * Text report of infos matching the given info text, in the same layout as the error-state
     * report.
     */
    public static String showFullTextElasticSearchDocsWithInfo(String repositoryId, String tenant, String info, int limit, Long startTime,
            Long endTime) {
        if (repositoryId == null) {
            throw new CmisInvalidArgumentException("repository id is null");
        }
        if (tenant == null) {
            throw new CmisInvalidArgumentException("tenant is null");
        }
        if (info == null) {
            throw new CmisInvalidArgumentException("info is null");
        }
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);

        List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithInfo(repDao, startTime, endTime, limit, info);
        StringBuffer result = new StringBuffer();
        result.append("\n\nNumber of Entries: ").append(infosWithSubState.size());
        for (PersistenceInfo persistenceInfo : infosWithSubState) {
            result.append("\n\n\n");
            result.append(persistenceInfo.toString());
        }
        return result.toString();
    }

    /**
     * Reports the stored object, a content check and its full-text info. If the object is not
     * found, it returns early with a note and skips the full-text lookup. Other exceptions
     * propagate.
     */
    public static String getFullTextObjectInfo(String repositoryId, String tenant, String objectId) {

        StringBuffer result = new StringBuffer();
        result.append("Object Info for: " + objectId);

        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        MongoService mongoService = new MongoService(tenantContext);
        ObjectDataMongo object = null;
        try {
            object = (ObjectDataMongo) mongoService.getObject(repositoryId, objectId, null, null, null, null, null, true, null);
            result.append("\n\nObject in MongoDB").append("\n").append(object.toString());
            String contenMessage = MongoServiceCommandWrapper.checkContent(mongoService, repositoryId, object);
            result.append(contenMessage);
        }
        catch (CmisObjectNotFoundException e) {
            result.append("\n\nObject not found!");
            return result.toString();
        }

        // Reached only after the object loaded, so the full-text lookup always works on a resolved
        // object.
        String fullTextObjectInfo = PersistenceWrapper.getFullTextObjectInfo(repositoryId, object, tenantContext);
        result.append("\n\n").append("Full Text Info:\n").append(fullTextObjectInfo);

        return result.toString();
    }

    /**
     * Path-based twin of getFullTextObjectInfo with the same early return when the object is not
     * found.
     */
    public static String getFullTextObjectInfoByPath(String repositoryId, String tenant, String path) {

        StringBuffer result = new StringBuffer();
        result.append("Object Info for: " + path);

        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        MongoService mongoService = new MongoService(tenantContext);
        ObjectDataMongo object = null;
        try {
            object = (ObjectDataMongo) mongoService.getObjectByPath(repositoryId, path, null, null, null, null, null, true, null);
            result.append("\n\nObject in MongoDB").append("\n").append(object.toString());
            String contenMessage = MongoServiceCommandWrapper.checkContent(mongoService, repositoryId, object);
            result.append(contenMessage);
        }
        catch (CmisObjectNotFoundException e) {
            result.append("\n\nObject not found!");
            return result.toString();
        }

        String fullTextObjectInfo = PersistenceWrapper.getFullTextObjectInfo(repositoryId, object, tenantContext);
        result.append("\n\n").append("Full Text Info:\n").append(fullTextObjectInfo);

        return result.toString();
    }

    /**
     * Returns the stored persistence info as text, or a fixed message when the object has none.
     */
    public static String getFullTextInfo(String repositoryId, String tenant, String objectId) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        PersistenceInfo info = PersistenceWrapper.getInfo(repositoryDao, objectId);
        if (info == null) {
            return "No info available";
        }
        return info.toString();
    }

    /**
     * Resolves the path to an object id first. Unlike getFullTextObjectInfoByPath, a not-found
     * exception here is not caught and reaches the caller.
     */
    public static String getFullTextInfoByPath(String repositoryId, String tenant, String path) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        MongoService mongoService = new MongoService(tenantContext);
        ObjectData objectByPath = mongoService.getObjectByPath(repositoryId, path, null, null, null, null, null, null, null);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        PersistenceInfo info = PersistenceWrapper.getInfo(repositoryDao, objectByPath.getId());
        if (info == null) {
            return "No info available";
        }
        return info.toString();
    }

    /**
     * Passes the interpreter to the search-path adapter, with null as its third argument.
     */
    public static void computeSearchPath(String repositoryId, String tenantId, EcmCommandInterpreter intr) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
        SearchPathAdapter.adaptSearchPath(repDao, intr, null);
    }

    /**
     * A null statistic means no IN_TREE search is configured for the repository; otherwise its
     * text form is returned.
     */
    public static String showSearchPathProgress(String repositoryId, String tenantId, boolean checkIfIndexed) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
        SearchPathStatistic searchPathStatistics = SearchPathAdapter.getSearchPathStatistics(repDao, checkIfIndexed);
        if (searchPathStatistics == null) {
            return "No IN_TREE search configured";
        }
        return searchPathStatistics.toString();
    }

    /**
     * Dispatches on an exact operation string. "store" loads the object and writes it to
     * Elasticsearch. "toBeRemoved" marks it for removal in all backends. "remove" removes it from
     * all backends. Any other value, including case variants such as "Store", is rejected. The
     * null check runs before any context is created.
     */
    public static void fullTextOperation(String repositoryId, String tenant, String objectId, String operation) {
        if (operation == null) {
            throw new CmisInvalidArgumentException("operation is null ");
        }
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);

        if ("store".equals(operation)) {
            ObjectDataMongo objectDataMongo = repositoryDao.getObject(objectId);
            PersistenceWrapper.storeElasticSearch(repositoryDao, objectDataMongo, null);
        }
        else if ("toBeRemoved".equals(operation)) {
            PersistenceWrapper.toBeRemoved(repositoryDao, objectId, null, PersistenceBackendType.ALL);
        }
        else if ("remove".equals(operation)) {
            PersistenceWrapper.remove(repositoryDao, objectId, null, PersistenceBackendType.ALL);
        }
        else {
            throw new CmisInvalidArgumentException("operation invalid: " + operation);
        }
    }

    /**
     * Resolves the path to an id, then delegates. A null operation is therefore detected only
     * after the path lookup.
     */
    public static void fullTextOperationByPath(String repositoryId, String tenant, String path, String operation) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
        MongoService mongoService = new MongoService(tenantContext);
        ObjectData objectByPath = mongoService.getObjectByPath(repositoryId, path, null, null, null, null, null, null, null);
        fullTextOperation(repositoryId, tenant, objectByPath.getId(), operation);
    }
    
    /**
     * Returns the status text of the shared Elasticsearch synchronizer held by BackendDao.
     */
    public static String showFullTextElasticSearchSychronizerInfo(){
        return BackendDao.getElasticSearchPersistenceSynchronizer().getStatusOfSubclass(true);
    }
    
    /**
     * Clears the last internal info of that same shared synchronizer.
     */
    public static void resetFullTextElasticSearchSychronizerInfo(){
        BackendDao.getElasticSearchPersistenceSynchronizer().resetLastInternalInfo();
    }
}
