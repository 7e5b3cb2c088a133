/*
 * Holds a snapshot of which metadata and content databases exist, as read from the metadata
 * MongoDB through MongoDbReader, and answers membership and lookup questions against it. It keeps
 * three structures: a list of old-style metadata database names with the "db_" prefix, a list of
 * content database names, and a map from each mixed database name to a map of collection uuid to
 * collection names. containsMetaData checks the old list when no collection uuid is given and the
 * mixed map otherwise. getMetaDataDbInfosForContentDbName maps a content database name back to its
 * metadata database, trying the old naming first and then searching every mixed database. The
 * getters hand out the stored collections themselves, so changes made by callers show up here.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.MixedDbHelper;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MixedDataBaseInfos {
	private static Logger logger = Logger.getLogger(MixedDataBaseInfos.class);
	List<String> oldMetaDataNames;
	List<String> contentDbNames;
	HashMap<String, HashMap<String, List<String>>> mixedDbsUuidCollectionsMap;

	/**
	 * Result of a content-to-metadata lookup; a null uuidForCollection marks an old-style metadata
	 * database, and a non-null one names the collection inside a mixed database.
	 */
	public static class MetaDataDbInfo {
		private String metaDataDbName;
		private String uuidForCollection;
		public MetaDataDbInfo(final String metaDataDbName, final String uuidForCollection) {
			this.metaDataDbName = metaDataDbName;
			this.uuidForCollection = uuidForCollection;
		}
		public String getMetaDataDbName() {
			return metaDataDbName;
		}
		public String getUuidForCollection() {
			return uuidForCollection;
		}
	}

	/**
	 * Rejects a helper whose three parts are not all present, so later methods can use the fields
	 * without null checks.
	 */
	public MixedDataBaseInfos(final MixedDbHelper dbInfos) {
		if (dbInfos.getOldMetaDataNames() == null
				|| dbInfos.getContentDbNames() == null
				|| dbInfos.getMixedDbsUuidCollectionsMap() == null) {
			throw Tracer.createCmisRuntimeException("parameter is null", null, null, null, logger);
		}
		this.oldMetaDataNames = dbInfos.getOldMetaDataNames();
		this.contentDbNames = dbInfos.getContentDbNames();
		this.mixedDbsUuidCollectionsMap = dbInfos.getMixedDbsUuidCollectionsMap();
	}

	public boolean containsContentDbName(final String contentDbName) {
		EcmUtils.verifyContentDbName(contentDbName);
		return this.contentDbNames.contains(contentDbName);
	}

	/**
	 * A null uuid selects the old naming and a non-null uuid selects a mixed database. A name with
	 * the wrong prefix throws instead of returning false.
	 */
	public boolean containsMetaData(final String metaDataDbName, final String uuidForColls) {
		if (uuidForColls == null) {
			if (!metaDataDbName.startsWith("db_")) {
				throw Tracer.createCmisRuntimeException(
						"meta data db name does not start with db prefix: " + metaDataDbName, null, null, null,
						logger);
			}
			return oldMetaDataNames.contains(metaDataDbName);
		} else {
			if (!metaDataDbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())) {
				throw Tracer.createCmisRuntimeException("wrong db name: " + metaDataDbName, null, null, null,
						logger);
			}
			HashMap<String, List<String>> uuidCollectionsMap = mixedDbsUuidCollectionsMap.get(metaDataDbName);
			if (uuidCollectionsMap != null) {
				List<String> collections = uuidCollectionsMap.get(uuidForColls);
				// True only when the uuid is a key mapped to a non-null list; a key mapped to null
				// counts as absent.
				if (collections != null) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean containsMetaData(final TenantInfoMongo tenantInfo) {
		return containsMetaData(tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid());
	}

	/**
	 * New list with the old metadata names first, then the content names; duplicates are kept.
	 */
	public List<String> getOldMetaDataAndMongoContentDbNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.addAll(oldMetaDataNames);
		result.addAll(contentDbNames);
		return result;
	}

	public List<String> getOldMetaDataDbNames() {
		return oldMetaDataNames;
	}

	public List<String> getMongoDbContentDbNames() {
		return contentDbNames;
	}

	public HashMap<String, HashMap<String, List<String>>> getMixedDbsUuidCollectionsMap() {
		return mixedDbsUuidCollectionsMap;
	}

	/**
	 * Returns the text between the first and second underscore, e.g. "c_repo1_abc" gives "repo1".
	 * With fewer than two underscores pos2 is -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getRepositoryIdCollUuid(final String collectionUuid) {
		final int pos1 = collectionUuid.indexOf("_");
		final int pos2 = collectionUuid.indexOf("_", pos1 + 1);
		return collectionUuid.substring(pos1 + 1, pos2);
	}

	public MetaDataDbInfo getMetaDataDbInfosForContentDbName(final String repositoryId, final String contentDbName) {
		if (!EcmUtils.isContentDbName(contentDbName)) {
			throw Tracer.createCmisRuntimeException("invalid content db name: " + contentDbName,
					repositoryId, null, null, logger);
		}
		// Only the first "dbc_" is replaced, e.g. "dbc_x1" becomes "db_x1", which is then looked
		// up in the old list.
		String metaDataDbName = contentDbName.replaceFirst("dbc_", "db_");
		if (oldMetaDataNames.contains(metaDataDbName)) {
			return new MetaDataDbInfo(metaDataDbName, null);
		}
		// now it may be a mixed meta data db containing a collection with an uuid
		// which was part of the content db name
		final int pos1 = contentDbName.lastIndexOf("_");
		// The part after the last underscore must be a valid ObjectId string, otherwise the
		// ObjectId constructor throws IllegalArgumentException.
		String tmpUuid = contentDbName.substring(pos1 + 1, contentDbName.length());
		String uuidForCollection = MixedDbHelper.createCollectionUuid(repositoryId, new ObjectId(tmpUuid));
		// Returns the first mixed database holding the uuid in HashMap iteration order, which is
		// unspecified if several hold it; returns null when none does.
		for (String nextMixedDbName : mixedDbsUuidCollectionsMap.keySet()) {
			HashMap<String, List<String>> uuidCollectionMap = mixedDbsUuidCollectionsMap.get(nextMixedDbName);
			if (uuidCollectionMap.containsKey(uuidForCollection)) {
				return new MetaDataDbInfo(nextMixedDbName, uuidForCollection);
			}
		}
		return null;
	}

	public static MixedDataBaseInfos getAllDbInfosFromMetaDataMongo(Mongo mongoForLongRequests, EcmContext context) {
		MixedDbHelper dbInfos = MongoDbReader.getAllDbInfosFromMetaDataMongo(mongoForLongRequests, context);
		return new MixedDataBaseInfos(dbInfos);
	}

}
