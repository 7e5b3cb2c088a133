/*
 * Decides whether an object goes to the full text index and whether its content may be indexed
 * there, both using the object's type definition from the shared TypeCache. isSendToFullTextIndex
 * gates the object as a whole. isContentFullTextIndexable then decides on the content alone,
 * ending in a chain of MIME rules where earlier matches win over later ones.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public class HanaFullTextHelper extends FullTextHelper {

	/**
	 * Limit on CONTENT_STREAM_LENGTH, counted in decimal: a length of 100000000 still passes,
	 * while 100000001 is rejected.
	 */
	private static final long _100_MB = 100000000;

    // folders are always sent
	// otherwise the type must be queryable
	// and cmis:isLatestVersion must not be false
    public static boolean isSendToFullTextIndex(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
    	if (objectDataMongo.isFolder()) {
    		return true;
    	}
    	String objectType = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
    	TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
		TypeDefinition typeDefinition = TypeCache.getInstance().getTypeDefinition(repDao.getRepositoryId(), tenantInfo, objectType, repDao.getContext());
    	if (!Boolean.TRUE.equals(typeDefinition.isQueryable())) {
    		return false;
    	}
    	// Read from original data only; a missing value (null) does not block sending, only an
    	// explicit false does.
    	Boolean isLatestVersion = (Boolean) objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);
    	if (Boolean.FALSE.equals(isLatestVersion)) {
    		return false;
    	}
    	return true;
    }
    
    // TypeDefinition queryable
    // TypeDefinition fullTextIndexed
    // contentStreamlength <= max
    // no SAP noFullText
    // mime type set
    // mime type rules: local, then global, then static
    public static boolean isContentFullTextIndexable(RepositoryDao repDao, ObjectDataMongo objectDataMongo, TypeDefinition typeDefinition) {
        // Callers that already hold the type definition pass it to skip the cache lookup; null
        // triggers the same lookup as isSendToFullTextIndex.
        if (typeDefinition == null) {
        	String objectType = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
        	TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
    		typeDefinition = TypeCache.getInstance().getTypeDefinition(repDao.getRepositoryId(), tenantInfo, objectType, repDao.getContext());
        }
    	if (!Boolean.TRUE.equals(typeDefinition.isQueryable())) {
    		return false;
    	}
    	if (!Boolean.TRUE.equals(typeDefinition.isFulltextIndexed())) {
    		return false;
    	}
    	BigInteger contentLength = (BigInteger) objectDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
    	// A missing length is not treated as too large.
    	if (contentLength != null && contentLength.longValue() > _100_MB) {
    		return false;
    	}
    	Boolean noFullText = (Boolean) objectDataMongo.getFirstValueOrNull("sap:noFullText");
    	// Any value of this property, including false, excludes the content; only its absence lets
    	// the checks continue.
    	if (noFullText != null) {
    		return false;
    	}
    	String originalMime = (String) objectDataMongo.getFirstValueOrNullIncludeOriginalData(PropertyIds.CONTENT_STREAM_MIME_TYPE);
    	if (originalMime == null) {
    		return false;
    	}
    	// All rule checks below receive the normalized form, not the stored string.
    	String mimeType = getNormalizedMime(originalMime);
    	RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();

    	// The order sets precedence: a repository-local exclusion beats every include, and a local
    	// include beats a global exclusion, so a type that is locally included and globally
    	// excluded is indexed.
    	if (isMimeTypeExcludedDynamicallyLocal(repInfo, mimeType)) {
    		return false;
    	}
    	if (isMimeTypeIncludedDynamicallyLocal(repInfo, mimeType)) {
    		return true;
    	}
    	if (isMimeTypeExcludedDynamicallyGlobal (mimeType)) {
    		return false;
    	}
    	if (isMimeTypeIncludedDynamicallyGlobal (mimeType)) {
    		return true;
    	}
    	if (isMimeTypeIncludedStatically(mimeType)) {
    		return true;
    	}
        // No rule matched, so unlisted MIME types are not indexed.
        return false;
    }

}
