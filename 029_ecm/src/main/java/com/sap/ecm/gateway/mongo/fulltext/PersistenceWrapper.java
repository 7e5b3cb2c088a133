/*
 * Routes full-text persistence work for a repository to the Elasticsearch backend, choosing it
 * from the full-text indexed flag and options cached for that repository. Most operations first
 * test for the NewDb (Hana) setting and reject it with CmisNotSupportedException, then delegate to
 * ElasticSearchPersistenceWrapper or ElasticSearchFullTextHelper when Elasticsearch is selected.
 * Besides routing, the class builds PersistenceObject snapshots of an object's queryable property
 * values, records deindex entries through MongoDbDeindexCollHelper, assembles a text diagnostic
 * report for one object, and fetches stored content by id. Every method is static, and the only
 * shared state is the logger.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.elastic.Condition;
import com.sap.ecm.gateway.elastic.Order;
import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.PersistenceBackendType;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class PersistenceWrapper extends Thread {

    /**
     * Shared by the deindex error path, getInfo's failure and the NewDb message in deleteSpace.
     */
    private static Logger logger = Logger.getLogger(PersistenceWrapper.class);

    /**
     * Hana settings are rejected before Elasticsearch is tested; when neither backend matches the
     * flag and options, the call does nothing and raises no error.
     */
    public static void createSpace(String contentDbName, Long fullTextIndexed, Set<String> fullTextOptions, List<TypeDefinition> types,
            EcmContext context) {
        if (PersistenceUtils.isHanaFullTextSearch(fullTextIndexed, fullTextOptions)) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchFullTextSearch(fullTextIndexed, fullTextOptions)) {
            ElasticSearchPersistenceWrapper.createSpace(contentDbName, fullTextIndexed, types, context);
        }
    }

    /**
     * A null indexed flag means the repository never had a full-text space, so nothing is touched.
     * Past that, the checks look only at which backends are configured globally, not at this
     * repository's options. If both are configured, the NewDb branch only logs an error and
     * Elasticsearch deletion still runs.
     */
    public static void deleteSpace(String contentDbName, Long fullTextIndexed, EcmContext context) {
        if (fullTextIndexed != null) {
            if (PersistenceUtils.isHanaConfigured()) {
                Tracer.logError(
                        logger,
                        new StringBuilder("PersistenceWrapper.createSpace: not implemented for NewDb - ").append(contentDbName).toString(),
                        null, null, context);
            }
            if (PersistenceUtils.isElasticSearchConfigured()) {
                ElasticSearchPersistenceWrapper.deleteSpace(contentDbName, fullTextIndexed, context);
            }
        }
    }

    /**
     * Null arguments are rejected with CmisRuntimeException before the cache is read. If the
     * repository is not set up for Elasticsearch, the call returns without storing anything;
     * otherwise storing is handed to the asynchronous variant.
     */
    public static void storeElasticSearchAsyncNoException(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
        if (repDao == null || objectDataMongo == null) {
            throw new CmisRuntimeException("parameter null");
        }
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            ElasticSearchPersistenceWrapper.storeAsyncNoException(repDao, objectDataMongo, persistenceChangeToken);
        }
    }

    /**
     * Same guards and backend test as the asynchronous variant, but the store is delegated
     * synchronously, so delegate failures reach the caller.
     */
    public static void storeElasticSearch(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
        if (repDao == null || objectDataMongo == null) {
            throw new CmisRuntimeException("parameter null");
        }
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
        }
    }

    /**
     * backendType limits which backend the call targets; both the requested operation type and the
     * repository's configured backend must match. A Hana match throws before Elasticsearch is
     * considered. When nothing matches, the object is silently not marked.
     */
    public static void toBeRemoved(RepositoryDao repDao, String objectId, String persistenceChangeToken, PersistenceBackendType backendType) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isHanaOperation(backendType) && PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchOperation(backendType) && PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken);
        }
    }

    /**
     * Like toBeRemoved but without a change token, delegating to the asynchronous no-exception
     * variant. A Hana match still throws CmisNotSupportedException to the caller.
     */
    public static void toBeRemovedNoException(RepositoryDao repDao, String objectId, PersistenceBackendType backendType) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isHanaOperation(backendType) && PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchOperation(backendType) && PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            ElasticSearchPersistenceWrapper.toBeRemovedAsyncNoException(repDao, objectId);
        }
    }

    /**
     * Removes the object's entry immediately rather than only marking it, under the same
     * backend-type and repository-setting checks as toBeRemoved.
     */
    public static void remove(RepositoryDao repDao, String objectId, String persistenceChangeToken, PersistenceBackendType backendType) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isHanaOperation(backendType) && PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchOperation(backendType) && PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            ElasticSearchPersistenceWrapper.remove(repDao, objectId, persistenceChangeToken);
        }
    }

    /**
     * Unlike the store methods, a repository without full-text search does not return quietly:
     * control falls through to a CmisRuntimeException built and logged by Tracer. Callers such as
     * getFullTextObjectInfo rely on catching that.
     */
    public static PersistenceInfo getInfo(RepositoryDao repDao, String objectId) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            return ElasticSearchPersistenceWrapper.getInfo(repDao, objectId);
        }
        throw Tracer.createCmisRuntimeException("getInfo failed for object " + objectId, repDao.getRepositoryId(), repDao.getContext(), null, true,
                logger);
    }

    /**
     * All paging arguments, including the timeBeforeMarker holder and the soft limit, pass
     * unchanged to the Elasticsearch implementation; a repository without Elasticsearch gets
     * CmisNotSupportedException.
     */
    public static List<PersistenceInfo> getInfos(RepositoryDao repDao, Long fromTimestamp, Holder<Long> timeBeforeMarker,
            int softLimitToNumberOfInfos, boolean toBeRemovedOnly) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            return ElasticSearchPersistenceWrapper.getInfos(repDao, fromTimestamp, timeBeforeMarker, softLimitToNumberOfInfos, toBeRemovedOnly);
        }
        throw new CmisNotSupportedException("repository does not support full text search");
    }

    /**
     * No separate NewDb test is made here, so a Hana repository reaches the same not-supported
     * exception as one without full-text search.
     */
    public static List<ContentInfo> query(RepositoryDao repDao, Set<String> types, Set<String> principals, Condition condition, List<Order> sort,
            BigInteger maxItems, BigInteger skipCount) {
        RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
        if (PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            return ElasticSearchPersistenceWrapper.query(repDao, types, principals, condition, sort, maxItems, skipCount);
        }
        throw new CmisNotSupportedException("repository does not support full text search");
    }

    /**
     * Any exception from reading the cache or writing the entry is caught and logged with the
     * object id, so callers never see a failure. The entry is written whenever the indexed flag is
     * non-null, whatever backend the options select.
     */
    public static void insertOrUpdateDeindexCollectionNoException(RepositoryDao repDao, String objectId, String deindexCollChangeToken) {
        try {
            CacheInfo cacheInfo = repDao.getCacheInfo();
            RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
            if (repInfo.getFullTextIndexed() != null) {
                MongoDbDeindexCollHelper.getInstance().insertOrUpdateDeindexEntry(repInfo, cacheInfo.getTenantInfo(), objectId, deindexCollChangeToken,
                        repDao.getContext());
            }
        } catch (Exception e) {
            String message = new StringBuilder("PersistenceWrapper.insertOrUpdateDeindexCollection() failed for object ").append(objectId).toString();
            log(repDao, e, message);
        }
    }

    /**
     * Adds the repository id and context to the error log entry so failures can be traced to their
     * repository.
     */
    private static void log(RepositoryDao repDao, Exception e, String message) {
        AbstractTracer.logError(logger, message, e, repDao.getRepositoryId(), repDao.getContext());
    }

    /**
     * Builds a human-readable report of how one object is treated by full-text persistence. If
     * neither backend is enabled, it returns right after the first line. For a NewDb repository,
     * isSendToFullTextIndex throws CmisNotSupportedException outside the try block below, so that
     * exception reaches the caller. For Elasticsearch, it reports inclusion, content inclusion,
     * the stored info and whether the stored change token matches the object's current one.
     */
    public static String getFullTextObjectInfo(String repositoryId, ObjectDataMongo objectDataMongo, EcmContext tenantContext) {
        StringBuffer result = new StringBuffer();

        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        if (PersistenceUtils.isHanaFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            result.append("\n\nFull Text Search NewDb enabled");
        } else if (PersistenceUtils.isElasticSearchFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            result.append("\n\nFull Text Search Elasticsearch enabled");
        } else {
            result.append("No Full Text Search not enabled");
            return result.toString();
        }

        // Even an excluded object goes on to the stored-info lookup, so stale entries for excluded
        // objects still show in the report.
        if (isSendToFullTextIndex(repDao, objectDataMongo) == false) {
            result.append("\n\nObject is excluded from Persistence Service");

        } else {

            result.append("\n\nObject should be send to Persistence Service");
            // check if content in object should be indexed
            if (isContentFullTextIndexable(repDao, objectDataMongo, null)) {
                result.append("\n\nContent should be send to Persistence Service");
            } else {
                result.append("\n\nContent excluded from Persistence Service");
            }
        }

        // Failures from getInfo, including its runtime exception, are caught and appended with
        // their stack trace, so the report is returned instead of thrown.
        try {
            PersistenceInfo info = PersistenceWrapper.getInfo(repDao, objectDataMongo.getId());
            if (info == null) {
                result.append("\n\nNo Persistence Info available");
                return result.toString();
            } else {
                result.append("\n\n").append(info.toString());
                // check object change token
                String currentChaneToken = (String) objectDataMongo.getFirstValueOrNull("cmis:changeToken");
                String storedChangeToken = info.getCmisChangeToken();
                if (!currentChaneToken.equals(storedChangeToken)) {
                    result.append(new StringBuilder("\n\nChange Token is old - Current: ").append(currentChaneToken).append(" - Stored: ")
                            .append(storedChangeToken).toString());
                } else {
                    result.append("\n\nChange Token is ok");
                }
            }
        } catch (Exception e) {
            // report the failure together with its stack trace
            result.append(new StringBuilder("\n\nError fetching Persistence Info: ").append(e.getMessage()).toString());
            String stackTraceAsString = EcmUtilsApi.getStackTraceAsString(e);
            result.append(new StringBuilder("\n").append(stackTraceAsString).toString());
        }

        return result.toString();
    }

    /**
     * Reached from getFullTextObjectInfo only after a backend was confirmed; if neither matches, a
     * bare CmisRuntimeException is thrown.
     */
    private static boolean isContentFullTextIndexable(RepositoryDao repDao, ObjectDataMongo objectDataMongo, TypeDefinition typeDefinition) {
        if (PersistenceUtils.isHanaFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            return ElasticSearchFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo, typeDefinition);
        }
        throw new CmisRuntimeException();
    }

    /**
     * Same backend dispatch as isContentFullTextIndexable, deciding whether the object itself goes
     * to the index at all.
     */
    private static boolean isSendToFullTextIndex(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
        if (PersistenceUtils.isHanaFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            throw new CmisNotSupportedException("not implemented for NewDb");
        }
        if (PersistenceUtils.isElasticSearchFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
            return ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo);
        }
        throw new CmisRuntimeException();
    }

    /**
     * Builds the normal snapshot and then flags it as failed, so the error record carries the same
     * property values as a successful one.
     */
    public static PersistenceObject createErrorPersistenceInfo(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
        PersistenceObject persistenceObject = createPersistenceInfo(repDao, objectDataMongo);
        persistenceObject.setToErrorState();
        return persistenceObject;
    }

    /**
     * Snapshots an object for the persistence backend. The object's type id resolves its type
     * definition through TypeCache. Each property with at least one value is then matched to a
     * definition, and kept values are stored under the definition's query name. Example: with a
     * queryable type and a queryable single-valued property defined only in a secondary type, the
     * secondary lookup finds the definition and the map gets its query name mapped to the first
     * Mongo value.
     */
    public static PersistenceObject createPersistenceInfo(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
        EcmContext context = repDao.getContext();
        String tenant = context.getTenant();
        CacheInfo cacheInfo = repDao.getCacheInfo();
        String repositoryId = repDao.getRepositoryId();
        TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
        String objectType = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
        TypeDefinition typeDefinition = TypeCache.getInstance().getTypeDefinition(repositoryId, tenantInfo, objectType, context);

        Map<String, Object> propertyDbValuesByQueryName = new HashMap<String, Object>();
        // The secondary type ids feed both the per-property lookup and the secondary definitions
        // passed to the PersistenceObject.
        List<String> secondaryTypeIds = (List<String>) objectDataMongo.getPropertiesAsReference().getPropValuesAsList(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
        Map<String, PropertyData<?>> propMap = objectDataMongo.getPropertiesAsReference().getProperties();
        for (String key : propMap.keySet()) {
            // for all fields of the object
            AbstractPropertyMongo<?> prop = (AbstractPropertyMongo<?>) propMap.get(key);

            // Properties without values are skipped entirely, so they never appear in the map.
            if (prop.getValues().size() > 0) {
                PropertyDefinition<?> propDef = typeDefinition.getPropertyDefinitions().get(key);
                // Secondary types are searched only for a queryable main type; for a non-queryable
                // type, properties missing from the main definitions are dropped.
                if (propDef == null && typeDefinition.isQueryable()) {
                    propDef = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds, key, true,
                            context);
                }

                // Object id, change token and content stream id are kept even when the type or
                // property is not queryable. Everything else needs both a queryable type and a
                // property whose queryable flag is TRUE; a null flag counts as not queryable.
                if (propDef != null && (isPredefined(propDef) || (typeDefinition.isQueryable() && Boolean.TRUE.equals(propDef.isQueryable())))) {

                    // Multi-valued properties keep their whole Mongo value list; single-valued
                    // ones keep only the first value.
                    if (propDef.getCardinality() == Cardinality.MULTI) {
                        ArrayList<Object> values = prop.getMongoValues();
                        propertyDbValuesByQueryName.put(propDef.getQueryName(), values);
                    } else {
                        Object value = prop.getFirstMongoValue();
                        propertyDbValuesByQueryName.put(propDef.getQueryName(), value);
                    }
                }
            }
        }

        // Secondary type definitions are resolved separately from the map, so secondary types are
        // passed along even when none of their properties were kept.
        List<TypeDefinition> secondaryTypeDefs = TypeCache.getInstance().getSecondaryTypeDefinitionsAsList(repositoryId, tenantInfo, secondaryTypeIds,
                context);

        return new PersistenceObject(objectDataMongo, typeDefinition, secondaryTypeDefs,
                cacheInfo.getRepInfo(), tenant, propertyDbValuesByQueryName);
    }

    /**
     * Matches only the three property ids that createPersistenceInfo keeps regardless of
     * queryability.
     */
    private static boolean isPredefined(PropertyDefinition<?> property) {
        if (property.getId().equals(PropertyIds.OBJECT_ID) || property.getId().equals(PropertyIds.CHANGE_TOKEN)
                || property.getId().equals(PropertyIds.CONTENT_STREAM_ID)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null content id returns null without any lookup. Otherwise the content is looked up with
     * an admin context for the object's tenant, and a missing stream is turned into a
     * CmisRuntimeException naming repository, tenant and content id. So a non-null id either
     * yields a stream or throws.
     */
    public static InputStream fetchContent(String space, PersistenceObject persistenceObject, String contentId) {
        InputStream inputStream = null;
        if (contentId != null) {
            String tenant = persistenceObject.getTenant();
            RepositoryInfoMongo repInfo = persistenceObject.getRepInfo();
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
            inputStream = ContentDispatcher.findContent(space, contentId, repInfo, context);
            if (inputStream == null) {
                throw new CmisRuntimeException(
                        new StringBuilder("in repository ").append(repInfo.getId()).append(" and tenant ").append(tenant)
                                .append(" content with id ").append(contentId).append(" not found").toString());
            }
        }
        return inputStream;
    }

}
