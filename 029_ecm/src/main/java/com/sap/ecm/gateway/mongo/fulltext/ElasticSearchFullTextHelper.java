package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.TypeCache;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public class ElasticSearchFullTextHelper extends FullTextHelper {

	/**
	 * A decimal limit, 100 × 10^6 bytes, not 100 MiB (104,857,600).
	 */
	private static final long _100_MB = 100_000_000;

	public static boolean isSendToFullTextIndex(RepositoryDao repDao,
			ObjectDataMongo objectDataMongo) {

		String objectType = (String) objectDataMongo // NOSONAR
				.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);

		// Get type definition		
		TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
		TypeDefinition typeDefinition = TypeCache.getInstance()
				.getTypeDefinition(repDao.getRepositoryId(), tenantInfo,
						objectType, repDao.getContext());
		// A missing type definition causes a NullPointerException; an isQueryable of null counts
		// as not queryable.
		if (!Boolean.TRUE.equals(typeDefinition.isQueryable())) {
			return false;
		}

		// If property is not given, the object is considered to be the latest
		// version.
		Boolean isLatestVersion = (Boolean) objectDataMongo
				.getFirstValueOrNullOnlyOriginalData(
						PropertyIds.IS_LATEST_VERSION);

		// A null isLatestVersion is treated as latest; only an explicit FALSE excludes the object.
		if (Boolean.FALSE.equals(isLatestVersion)) {
			return false;
		}

		return true;
	}

	public static boolean isContentFullTextIndexable(RepositoryDao repDao,
			ObjectDataMongo objectDataMongo, TypeDefinition typeDefinition) {

		if (typeDefinition == null) {
			String objectType = (String) objectDataMongo // NOSONAR
					.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);

			// Get type definition		
			TenantInfoMongo tenantInfo = repDao.getCacheInfo().getTenantInfo();
			typeDefinition = TypeCache.getInstance().getTypeDefinition(
					repDao.getRepositoryId(), tenantInfo, objectType,
					repDao.getContext());
		}

		// The properties must be queryable
		if (!Boolean.TRUE.equals(typeDefinition.isQueryable())) {
			return false;
		}

		// Only documents with a fulltext-indexed content can be fulltext
		// indexed
		if (!Boolean.TRUE.equals(typeDefinition.isFulltextIndexed())) {
			return false;
		}

		return isContentFullTextIndexable(repDao, objectDataMongo);
	}

	/**
	 * The checks run in a fixed order. Having no content, an oversize stream or no MIME type
	 * rejects first. The local exclusion beats the local inclusion, which beats the global
	 * exclusion, the global inclusion and then the static list.
	 */
	public static boolean isContentFullTextIndexable(RepositoryDao repDao,
			ObjectDataMongo objectDataMongo) {

		// Check if object has content
		if (objectDataMongo.getFirstValueOrNull(
				PropertyIds.CONTENT_STREAM_ID) == null) {
			return false;
		}

		// Max 100 MB
		BigInteger contentStreamLength = (BigInteger) objectDataMongo
				.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);

		// A missing length is allowed through. longValue truncates values beyond the long range,
		// which can wrap them to small numbers.
		if (contentStreamLength != null && contentStreamLength.longValue() > _100_MB) {
			return false;
		}

		// MimeType must be known.
		String mimeType = (String) objectDataMongo
				.getFirstValueOrNullIncludeOriginalData(
						PropertyIds.CONTENT_STREAM_MIME_TYPE);
		if (mimeType == null) {
			return false;
		}

		String normalizedType = getNormalizedMime(mimeType);

		RepositoryInfoMongo repInfo = repDao.getCacheInfo().getRepInfo();
		// Check if is excluded by dynamic local configuration
		
		if (isMimeTypeExcludedDynamicallyLocal(repInfo,
				normalizedType)) {
			return false;
		}

		// Check if is included by dynamic local configuration
		if (isMimeTypeIncludedDynamicallyLocal(repInfo,
				normalizedType)) {
			return true;
		}

		// Check the mime-type with the global configuration
		if (isMimeTypeExcludedDynamicallyGlobal(normalizedType)) {
			return false;
		}

		if (isMimeTypeIncludedDynamicallyGlobal(normalizedType)) {
			return true;
		}

		if (isMimeTypeIncludedStatically(normalizedType)) {
			return true;
		} else {
			return false;
		}
	}
}
