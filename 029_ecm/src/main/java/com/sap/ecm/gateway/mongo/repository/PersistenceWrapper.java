/*
 * Static bridge between the Mongo-backed repository layer and a shared PersistenceConnector that
 * keeps full-text index data per content database. Most operations first check the repository's
 * full-text-indexed flag and then do nothing, return null, or throw not-supported when it is null.
 * Connector calls that write or remove index data run between BlockedAnalyzer enter and leave,
 * with leave in a finally block. The store path builds a PersistenceObject through
 * createPersistenceInfo, takes content from a supplied stream or from fetchContent, and passes
 * both to the connector. Public methods with a NoException suffix log failures and return null,
 * while their counterparts rethrow them as CmisRuntimeException through Tracer.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.BlockedAnalyzer;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmMimeTypeHelper;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.hana.Conditions;
import com.sap.ecm.gateway.hana.ContentInfo;
import com.sap.ecm.gateway.hana.PersistenceConnector;
import com.sap.ecm.gateway.hana.PersistenceException;
import com.sap.ecm.gateway.hana.PersistenceInfo;
import com.sap.ecm.gateway.hana.PersistenceObject;
import com.sap.ecm.gateway.hana.QueryResult;
import com.sap.ecm.gateway.mongo.db.TypeCache;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class PersistenceWrapper {
	private static Logger logger = Logger.getLogger(PersistenceWrapper.class);

	/**
	 * Shared connector used by every operation here; it is filled lazily by
	 * getPersistenceConnector and can be replaced through setPersistenceConnector.
	 */
	private static PersistenceConnector persistenceConnector;

	// singleton
	public static synchronized PersistenceConnector getPersistenceConnector() {
		// The method is synchronized, so concurrent first calls fetch
		// PersistenceConnector.getInstance() once and all of them see the same instance.
		if (persistenceConnector == null) {
			persistenceConnector = PersistenceConnector.getInstance();
		}
		return persistenceConnector;
	}

	/**
	 * Replaces the instance that all later calls use; passing null makes the next
	 * getPersistenceConnector call fetch PersistenceConnector.getInstance() again.
	 */
	public static void setPersistenceConnector(PersistenceConnector persistenceConnector) {
		PersistenceWrapper.persistenceConnector = persistenceConnector;
	}
	
	/**
	 * Deletes the connector-side space only when full-text search is enabled in EcmConfig and
	 * fullTextIndexed is non-null, yet the BlockedAnalyzer bracket is entered even when nothing is
	 * deleted. Every runtime failure, including a wrapped PersistenceException, is rethrown
	 * through Tracer with the derived repository id.
	 */
	public static void deleteSpace(String contentDbName, Long fullTextIndexed, EcmContext context) {
        // The repository id is derived from the database name and serves both for the
        // BlockedAnalyzer bracket and for the error trace.
        final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
        
	    try {
	        
	        // Enter sits outside the inner try, so if it throws, leave is not called and the outer
	        // handler converts the failure.
	        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, contentDbName, null, context);        
            try {
                if (EcmConfig.isFullTextSearchEnabled()) {
                    if (fullTextIndexed != null) {
                        try {
                            getPersistenceConnector().deleteSpace(contentDbName);
                        } catch (PersistenceException e) {
                            // Turns the checked exception into a runtime one so the outer catch
                            // can hand it to Tracer.
                            throw new CmisRuntimeException("error", e); 
                        }    
                    }
                }
            } finally {
                BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, contentDbName, null, context);        
            }
	            
	    } catch (RuntimeException e) {
	        throw Tracer.createCmisRuntimeException("delete space failed", repositoryId, context, e, true);
	    }
	    
	}

	/**
	 * Unlike deleteSpace, this checks neither EcmConfig nor the BlockedAnalyzer; only a non-null
	 * fullTextIndexed leads to the connector creating the space with the given type definitions.
	 */
	public static void createSpace(String contentDbName, Long fullTextIndexed, List<TypeDefinition> types, EcmContext context) {
	    final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);

        try {
	        
            if (fullTextIndexed != null) {
                try {
                    getPersistenceConnector().createSpace(contentDbName, types);
                } catch (PersistenceException e) {
                    throw new CmisRuntimeException("error", e); 
                }    
            }
                
        } catch (RuntimeException e) {
            throw Tracer.createCmisRuntimeException("create space failed", repositoryId, context, e, true);
        }
	}

	/**
	 * Builds the object the connector stores. Property values are collected only for queryable
	 * types and are keyed by each definition's query name; a multi-valued property stores the list
	 * from getMongoValues and a single-valued one its first Mongo value. For example, a queryable
	 * single-valued property holding "a" gives one entry of query name to "a", and a multi-valued
	 * one holding 1 and 2 gives query name to that list.
	 */
	private static PersistenceObject createPersistenceInfo(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
		EcmContext context = repDao.getContext();
		String tenant = context.getTenant();
		CacheInfo cacheInfo = repDao.getCacheInfo();
		String repositoryId = repDao.getRepositoryId();
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		
		String objectType = (String)objectDataMongo.getFirstValueOrNull("cmis:objectTypeId");
		
		TypeDefinition typeDefinition = TypeCache.getInstance().getTypeDefinition(repositoryId, tenantInfo, objectType, context);
		
		Map<String, Object> propertyDbValues = new HashMap<String, Object>();
		// Read before the queryable check because both the definition fallback below and the
		// secondary type list at the end use these ids.
		List<String> secondaryTypeIds = (List<String>) objectDataMongo.getPropertiesAsReference().getPropValuesAsList("cmis:secondaryObjectTypeIds");
		if (Boolean.TRUE.equals(typeDefinition.isQueryable())) {
			// only set property values if object type is queryable (it's needed only then) 
		    
			Map<String, PropertyData<?>> propMap = objectDataMongo.getPropertiesAsReference().getProperties();
			for (String key: propMap.keySet()) {
				AbstractPropertyMongo<?> prop = (AbstractPropertyMongo<?>)propMap.get(key);
				// Properties without values add no key, so an emptied property is absent from the
				// map rather than mapped to null.
				if (prop.getValues().size() > 0) {	
				    
					PropertyDefinition<?> propDef = typeDefinition.getPropertyDefinitions().get(key);
					
					// Properties not defined on the primary type are looked up among the object's
					// secondary types; if still not found, they are skipped.
					if (propDef == null) {
					    propDef = TypeCache.getInstance().getPropertyDefinitionFromSecondaryTypes(repositoryId, tenantInfo, secondaryTypeIds, key, true, context);
					}
					// The three predefined ids are stored even when their definition is not
					// queryable; other properties need a queryable definition.
					if (propDef != null && (isPredefined(propDef) || Boolean.TRUE.equals(propDef.isQueryable()))) {
						if (propDef.getCardinality() == Cardinality.MULTI) {
							ArrayList<Object> values = prop.getMongoValues();
							propertyDbValues.put(propDef.getQueryName(), values);
						} else {
							Object value = prop.getFirstMongoValue();
							propertyDbValues.put(propDef.getQueryName(), value);
						}
					}
				}
			}
		}
		
		// Secondary type definitions are resolved whether or not the primary type is queryable, so
		// the PersistenceObject always carries them.
		List<TypeDefinition> secondaryTypeDefs = TypeCache.getInstance().getSecondaryTypeDefinitionsAsList(repositoryId, tenantInfo, secondaryTypeIds, context);
		
		return new PersistenceObject(objectDataMongo, typeDefinition, secondaryTypeDefs,
				cacheInfo.getRepInfo(),
				tenant, propertyDbValues);
	}

	/**
	 * Matches only cmis:objectId, cmis:changeToken and cmis:contentStreamId, compared against the
	 * definition id.
	 */
	private static boolean isPredefined(PropertyDefinition<?> property) {
		if (property.getId().equals("cmis:objectId") ||
				property.getId().equals("cmis:changeToken") ||
				property.getId().equals("cmis:contentStreamId")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Marks the object for removal without a change token; any failure is only logged.
	 */
	public static void toBeRemovedNoException(RepositoryDao repDao, String objectId) {
	    try {
	        toBeRemovedPrivate(repDao, objectId, null);
	    } catch (Exception e) {
	        final String message = new StringBuilder("PersistenceWrapper.toBeRemovedNoException() for object: ").append(objectId).toString();
	        log(repDao, e, message);	     // no exception
        }
	}
	
    /**
     * Same marking as toBeRemovedNoException but forwards the caller's change token and rethrows
     * failures through Tracer.
     */
    public static void toBeRemoved(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
        try {
            toBeRemovedPrivate(repDao, objectId, persistenceChangeToken);
        } catch (Exception e) {
            final String message = new StringBuilder("PersistenceWrapper.toBeRemoved() for object: ").append(objectId).toString();
            throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true); 
        }
    }

    /**
     * Does nothing for repositories without a full-text-indexed value; otherwise passes the
     * current wall-clock milliseconds as the marking time.
     */
    private static void toBeRemovedPrivate(RepositoryDao repDao, String objectId, String persistenceChangeToken) throws PersistenceException {
        final CacheInfo cacheInfo = repDao.getCacheInfo();
        
        if (cacheInfo.getRepInfo().getFullTextIndexed() != null) {
	    
            final String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
            final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
            
            BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, contentDbName, null, repDao.getContext());
            try {
                getPersistenceConnector().toBeRemoved(contentDbName, objectId, persistenceChangeToken, System.currentTimeMillis());
            } finally {
                BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, contentDbName, null, repDao.getContext());
            }
        }
    }
    
    /**
     * Removes the entry through the connector's remove, where toBeRemoved only marks it; failures
     * are rethrown through Tracer.
     */
    public static void remove(RepositoryDao repDao, String objectId, String persistenceChangeToken) {
        try {
            removePrivate(repDao, objectId, persistenceChangeToken);
        } catch (Exception e) {
            final String message = new StringBuilder("PersistenceWrapper.toBeRemoved() for object: ").append(objectId).toString();
            throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true); 
        }
    }

    /**
     * The repository id for the bracket is derived from the tenant's content database name, not
     * taken from repDao.
     */
    private static void removePrivate(RepositoryDao repDao, String objectId, String persistenceChangeToken) throws PersistenceException {
        final CacheInfo cacheInfo = repDao.getCacheInfo();
        
        if (cacheInfo.getRepInfo().getFullTextIndexed() != null) {
        
            final String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
	        final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
	        
	        BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, contentDbName, null, repDao.getContext());
	        try {
	            getPersistenceConnector().remove(contentDbName, objectId, persistenceChangeToken);
	        } finally {
    	        BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, contentDbName, null, repDao.getContext());
            }
        }
    }
	
	/**
	 * Shared error logger for the NoException variants, tagging the entry with the repository id
	 * and context of repDao.
	 */
	private static void log(RepositoryDao repDao, Exception e, final String message) {
	    Tracer.logError(logger, message, e, repDao.getRepositoryId(), repDao.getContext());
    }

	/**
	 * Returns the index entries matching the where condition. The not-supported exception is not
	 * caught here and propagates unwrapped; only PersistenceException is converted.
	 */
	public static List<ContentInfo> query(RepositoryDao repDao, Conditions.Condition hanaDbWhereCondition) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return getPersistenceConnector().query(contentDbName, hanaDbWhereCondition);
		} catch (PersistenceException e) {
			throw new CmisRuntimeException("error", e); 
		}
	}
	
	/**
	 * Paged form of query; maxItems and skipCount go to the connector unchanged and the same
	 * not-supported check applies.
	 */
	public static QueryResult query(RepositoryDao repDao, Conditions.Condition hanaDbWhereCondition, BigInteger maxItems, BigInteger skipCount) {
		try {
			CacheInfo cacheInfo = repDao.getCacheInfo();
			if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
				throw new CmisNotSupportedException("repository does not support full text search");
			}
			String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			return getPersistenceConnector().query(contentDbName, hanaDbWhereCondition, maxItems, skipCount);
		} catch (PersistenceException e) {
			throw new CmisRuntimeException("error", e); 
		}
    }
	
	/**
	 * Here the not-supported exception is a RuntimeException and is therefore caught below and
	 * rethrown through Tracer like connector failures.
	 */
	public static PersistenceInfo getInfo(RepositoryDao repDao, String objectId) {
        try {
            CacheInfo cacheInfo = repDao.getCacheInfo();
            if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
                throw new CmisNotSupportedException("repository does not support full text search");
            }
            String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
            return getPersistenceConnector().getInfo(contentDbName, objectId);
        } catch (PersistenceException e) {
            throw Tracer.createCmisRuntimeException(new StringBuilder("getInfo failed for object ").append(objectId).toString(), repDao.getRepositoryId(), repDao.getContext(), e, true);
        } catch (RuntimeException e) {
            throw Tracer.createCmisRuntimeException(new StringBuilder("getInfo failed for object ").append(objectId).toString(), repDao.getRepositoryId(), repDao.getContext(), e, true);
        }
    }
    
    /**
     * Reads index infos starting at fromTimestamp and up to the time held in timeBeforeMarker,
     * which must be non-null since its value is read. When the result reaches the soft limit, the
     * marker is moved past the last entry: with a limit of 3 and entry timestamps 100, 105 and 110
     * the marker becomes 111, while a shorter result leaves the marker unchanged.
     */
    public static List<PersistenceInfo> getInfos(RepositoryDao repDao, Long fromTimestamp, Holder<Long> timeBeforeMarker, int softLimitToNumberOfInfos, boolean toBeRemovedOnly) {
        try {
            CacheInfo cacheInfo = repDao.getCacheInfo();
            if (cacheInfo.getRepInfo().getFullTextIndexed() == null) {
                throw new CmisNotSupportedException("repository does not support full text search");
            }
            String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
            
            List<PersistenceInfo> result = getPersistenceConnector().getInfos(contentDbName, fromTimestamp, timeBeforeMarker.getValue(), softLimitToNumberOfInfos, toBeRemovedOnly);
            
            // With a limit of zero or less and an empty list, the condition holds and get(-1)
            // throws, which the RuntimeException handler converts into a Tracer exception.
            if (result != null && result.size() >= softLimitToNumberOfInfos) {
                // make sure that on next call from the high level consumer, the time is increasing (do not just use the fromTimestamp + 1 as next fromTimestamp!)
                Long lastTime = result.get(result.size()-1).getTimestamp();
                timeBeforeMarker.setValue(lastTime + 1);
            }
            return result;
        } catch (PersistenceException e) {
            throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true);
        } catch (RuntimeException e) {
            throw Tracer.createCmisRuntimeException("getInfos failed", repDao.getRepositoryId(), repDao.getContext(), e, true);
        }
    }
    
    /**
     * Records the object and its change token in the deindex collection via
     * MongoDbDeindexCollHelper, only for full-text-indexed repositories; failures are logged and
     * never thrown.
     */
    public static void insertOrUpdateDeindexCollectionNoException(RepositoryDao repDao, String objectId, String deindexCollChangeToken) {
        try {
            final CacheInfo cacheInfo = repDao.getCacheInfo();
            final RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
            if (repInfo.getFullTextIndexed() != null) {
                MongoDbDeindexCollHelper.getInstance().insertOrUpdate(repInfo, cacheInfo.getTenantInfo(), objectId, deindexCollChangeToken, repDao.getContext());
            }
         } catch (Exception e) {
            final String message = new StringBuilder("PersistenceWrapper.insertOrUpdateDeindexCollection() failed for object ").append(objectId).toString();
            log(repDao, e, message);	// no exception
        }
    }
	
    /**
     * Decides whether content must be sent to the connector or only metadata. It is true when the
     * content id disappeared, when it appeared on a type that is queryable and full-text indexed
     * with an indexable MIME type, or when it differs from the stored id. For example, stored c1
     * and current c2 give true, while equal ids or both null give false.
     */
    public static boolean contentMustBeStored(RepositoryDao repDao, PersistenceInfo info, ObjectDataMongo objectDataMongo) {
        try {
            // Has the cmis:contentStreamId been added, deleted or modified compared to the stored content stream id of the persistence info?          
            String objectType = (String)objectDataMongo.getFirstValueOrNull("cmis:objectTypeId");
            TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
            // The type definition is needed only for the added-content case, but it is resolved up
            // front for every call.
            TypeDefinition typeDefinition = TypeCache.getInstance().getTypeDefinition(repDao.getRepositoryId(), tenantInfo, objectType, repDao.getContext());
            
            String contentId = (String)objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
            
            if (contentId==null && info.getStoredContentStreamId() != null) {
                return true; // delete content 
            } else if (contentId !=null  && info.getStoredContentStreamId() == null) {                
                // Content stream will be added. But is it also queryable and fulltext indexable?
                String mimeType = (String)objectDataMongo.getFirstValueOrNull("cmis:contentStreamMimeType");
                if (typeDefinition.isQueryable() && typeDefinition.isFulltextIndexed() && EcmMimeTypeHelper.isFullTextIndexable(mimeType)) {
                    return true; // add content
                } else {
                    return false; // add only meta data
                }
            } else if (contentId != null && !contentId.equals(info.getStoredContentStreamId())) {
                return true; // update content
            } else {
                return false; // no update needed, only meta data
            }
        } catch (RuntimeException e) {
            throw Tracer.createCmisRuntimeException("delete space failed", repDao.getRepositoryId(), repDao.getContext(), e, true);
        }
    }
	
	/**
	 * The null check throws before the try, so invalid arguments still raise despite the
	 * NoException name. Otherwise this returns the connector's result, or null when nothing was
	 * stored or storing failed; the supplied stream is used as content and is not closed here.
	 */
	public static String storeNoException(RepositoryDao repDao, ObjectDataMongo objectDataMongo, ContentInputStream contentInputStream, String persistenceChangeToken) {
	    if ((repDao == null) || (objectDataMongo == null)) {
	        throw new CmisRuntimeException("parameter null");
	    }
	    
	    try {
	        return storePrivate(repDao, objectDataMongo, contentInputStream, persistenceChangeToken);
	    } catch (Exception e) {
	        final String message = new StringBuilder("PersistenceWrapper.storeNoException failed for object ").append(objectDataMongo.getId()).toString();
	        log(repDao, e, message);	        
	        return null;	// no exception
	    }
	}
	
	/**
	 * Passes no stream, so storePrivate fetches content itself when the type and MIME type call
	 * for indexing; failures are rethrown through Tracer.
	 */
	public static String store(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String persistenceChangeToken) {
        if ((repDao == null) || (objectDataMongo == null)) {
            throw new CmisRuntimeException("parameter null");
        }
        
        try {
            return storePrivate(repDao, objectDataMongo, null, persistenceChangeToken);
        } catch (Exception e) {
            final String message = new StringBuilder("PersistenceWrapper.store failed for object ").append(objectDataMongo.getId()).toString();
            throw Tracer.createCmisRuntimeException(message, repDao.getRepositoryId(), repDao.getContext(), e, true);           
        }
    }

	/**
	 * Stores only documents of full-text-indexed repositories whose type is queryable and
	 * otherwise returns null. Content is attached only for full-text-indexed types with an
	 * indexable MIME type; a supplied stream is rewound and reused, otherwise content is fetched
	 * by the content id.
	 */
	private static String storePrivate(RepositoryDao repDao, ObjectDataMongo objectDataMongo, ContentInputStream contentInputStream, String oldPersistenceChangeToken) throws IOException, PersistenceException {
		final CacheInfo cacheInfo = repDao.getCacheInfo();
		if ((cacheInfo.getRepInfo().getFullTextIndexed() != null) && objectDataMongo.isDocument()) {
			
			final String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
			final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
			
			// prepare object
	        final PersistenceObject persistenceObject = createPersistenceInfo(repDao, objectDataMongo);
	        
	        final TypeDefinition typeDefinition = persistenceObject.getTypeDefinition();
	        
	        InputStream inputStream = null;
	        try {
    	        // get content
    			if (Boolean.TRUE.equals(typeDefinition.isQueryable())) {				
    	            if (Boolean.TRUE.equals(typeDefinition.isFulltextIndexed()) && objectDataMongo.isDocument()) {
    	                String mimeType = (String)objectDataMongo.getFirstValueOrNull("cmis:contentStreamMimeType");
    	                if (EcmMimeTypeHelper.isFullTextIndexable(mimeType)) {
    	                    if (contentInputStream != null) {
    	                        // Rewound so the connector reads the content from its start even
    	                        // if the stream was read before.
    	                        contentInputStream.rewind();
    	                        inputStream = contentInputStream;
    	                    } else {
    	                        // fetchContent returns null when the object has no content id,
    	                        // which leads to a metadata-only store below.
    	                        inputStream = fetchContent(contentDbName, persistenceObject, persistenceObject.getContentId());
    	                    }
    	                }
    	            }
    		        
    				// The bracket is entered only after content is obtained, so fetching content
    				// is not inside it.
    				BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, contentDbName, null, repDao.getContext());        
    				try {
    				    if (inputStream != null) {
    				        return getPersistenceConnector().store(contentDbName, persistenceObject, inputStream, oldPersistenceChangeToken, System.currentTimeMillis());			
    				    } else {
    				        return getPersistenceConnector().store(contentDbName, persistenceObject, null, oldPersistenceChangeToken, System.currentTimeMillis());
    				    }
    				} finally {
    					BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, contentDbName, null, repDao.getContext());        
    				}
    			}	      			
	        } finally {
	            // Only a stream opened here by fetchContent is closed; a caller-supplied stream
	            // stays open for its owner.
	            if ((contentInputStream == null) && (inputStream != null)) {
	                EcmUtils.close(inputStream);    
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Stores metadata without content; invalid arguments throw, and other failures are logged and
	 * yield null.
	 */
	public static String storeMetaDataNoException(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String oldPersistenceChangeToken) {
	    if ((repDao == null) || (objectDataMongo == null)) {
	        throw new CmisRuntimeException("parameter null");
	    }
	    
	    try {
	        return storeMetaDataPrivate(repDao, objectDataMongo, oldPersistenceChangeToken);
	    } catch (Exception e) {
	        final String message = new StringBuilder("PersistenceWrapper.storeMetaDataNoException failed for object ").append(objectDataMongo.getId()).toString();
	        log(repDao, e, message);
	        return null;	// no exception
	    }
	}
    
    /**
     * Always passes a null stream to the connector. The new change token is returned only for
     * full-text-indexed types whose object has a content id; in every other case, including
     * successful stores, the result is null.
     */
    private static String storeMetaDataPrivate(RepositoryDao repDao, ObjectDataMongo objectDataMongo, String oldPersistenceChangeToken) throws IOException, PersistenceException {
        final CacheInfo cacheInfo = repDao.getCacheInfo();
        
        if ((cacheInfo.getRepInfo().getFullTextIndexed() != null) && objectDataMongo.isDocument()) {
            
            final String contentDbName = cacheInfo.getTenantInfo().getContentDbName();
            final String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
            
            // prepare object
            final PersistenceObject persistenceObject = createPersistenceInfo(repDao, objectDataMongo);
            
            final TypeDefinition typeDefinition = persistenceObject.getTypeDefinition();
            
            if (Boolean.TRUE.equals(typeDefinition.isQueryable())) {              
                
                BlockedAnalyzer.BLOCKED_ANALYSER.enter(repositoryId, contentDbName, null, repDao.getContext());        
                try {
                    final String newPersistenceCt = getPersistenceConnector().store(contentDbName, persistenceObject, null, oldPersistenceChangeToken, System.currentTimeMillis());        	        
                    // the new change token is only returned for fulltext indexed objects with content
                    if (Boolean.TRUE.equals(typeDefinition.isFulltextIndexed())) {
                        if (persistenceObject.getContentId() != null) {
                            return newPersistenceCt;
                        }
                    }
                } finally {
                    BlockedAnalyzer.BLOCKED_ANALYSER.leave(repositoryId, contentDbName, null, repDao.getContext());        
                }
            }
        }
        return null;
    }

	/**
	 * Returns null when contentId is null; otherwise it looks the content up with an admin context
	 * for the object's tenant and throws CmisRuntimeException when nothing is found, so a missing
	 * content fails the whole store.
	 */
	private static InputStream fetchContent(String space, PersistenceObject persistenceObject, String contentId) {
		InputStream inputStream = null;
		if (contentId != null) {		    
			String tenant = persistenceObject.getTenant();
			RepositoryInfoMongo repInfo = persistenceObject.getRepInfo();
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
			inputStream = ContentDispatcher.findContent(space, contentId, repInfo, context);
			if (inputStream == null) {
				throw new CmisRuntimeException("in repository "+repInfo.getId()+" and tenant "+tenant+" content with id "+contentId+" not found");
			}
		}
		return inputStream;
	}
}
