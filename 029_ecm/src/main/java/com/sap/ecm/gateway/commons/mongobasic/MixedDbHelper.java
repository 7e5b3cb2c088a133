/*
 * Validates and takes apart the names of metadata databases, content databases and per-repository
 * collection groups. A collection uuid is "ecm_" plus a repository id plus an ObjectId. Each
 * collection of a group appends one suffix to that uuid, and extractUuidFromCollectionName strips
 * the suffix again. The checkDbName variants decide which database kinds need a collection uuid:
 * names starting "db_" and content database names must come without one, while names with the
 * mixed database prefix must come with one.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MixedDbHelper {
	private static Logger logger = Logger.getLogger(MixedDbHelper.class);

	private List<String> oldMetaDataNames;
	private List<String> contentDbNames;
	private HashMap<String, HashMap<String, List<String>>> mixedDbsUuidCollectionsMap;

	public MixedDbHelper(List<String> oldMetaDataNames, List<String> contentDbNames,
			HashMap<String, HashMap<String, List<String>>> mixedDbsUuidCollectionsMap) {
		this.oldMetaDataNames = oldMetaDataNames;
		this.contentDbNames = contentDbNames;
		this.mixedDbsUuidCollectionsMap = mixedDbsUuidCollectionsMap;
	}

	public List<String> getOldMetaDataNames() {
		return oldMetaDataNames;
	}

	public List<String> getContentDbNames() {
		return contentDbNames;
	}

	public HashMap<String, HashMap<String, List<String>>> getMixedDbsUuidCollectionsMap() {
		return mixedDbsUuidCollectionsMap;
	}

	/**
	 * Example: repository "r1" and an ObjectId with hex form h give "ecm_r1_h". checkDbName and
	 * extractUuidFromCollectionName rely on the id being the part after the last underscore.
	 */
	public static String createCollectionUuid(String repositoryId, ObjectId id) {
		StringBuilder builder = new StringBuilder("ecm_");
		builder.append(repositoryId).append("_").append(id.toString());
		return builder.toString();
	}

	/**
	 * Each suffix is joined with a single underscore and contains none itself, so
	 * extractUuidFromCollectionName returns uuidForCollections for any of these eleven names.
	 */
	public static List<String> getAllCollectionNames(String uuidForCollections) {
		List<String> collNames = new ArrayList<String>();
		collNames.add(uuidForCollections + "_" + "docs");
		collNames.add(uuidForCollections + "_" + "repInfo");
		collNames.add(uuidForCollections + "_" + "types");
		collNames.add(uuidForCollections + "_" + "versions");
		collNames.add(uuidForCollections + "_Delete");
		collNames.add(uuidForCollections + "_Statistic");
		collNames.add(uuidForCollections + "_StatSum");
		collNames.add(uuidForCollections + "_" + "ChangeLog");
		collNames.add(uuidForCollections + "_" + "Deindex");
		collNames.add(uuidForCollections + "_" + "TenantRepoConfig");
		collNames.add(uuidForCollections + "_" + "modifications");
		return collNames;
	}

	/**
	 * Returns the last underscore-separated part: it is taken from the database name for "db_" and
	 * content databases, and from the collection uuid for mixed databases. The branches are tried
	 * in order, so a name starting "db_" never reaches the mixed-prefix or content checks.
	 * Example: "db_x_abc" with a null uuid gives "abc", and a mixed database name with uuid
	 * "ecm_r1_h" gives "h".
	 */
	public static String checkDbName(String dbName, String uuidForCollections) {
		String result = null;
		if (dbName == null) {
			throw Tracer.createCmisRuntimeException("meta data db name is null", null, null, null, logger);
		}
		if (dbName.startsWith("db_")) {
			if (uuidForCollections != null) {
				throw Tracer.createCmisRuntimeException("collection uuid is not null", null, null, null, logger);
			}
			// prefix is "db_"
			int pos = dbName.lastIndexOf("_");
			result = dbName.substring(pos + 1);
		} else if (dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())) {
			if (uuidForCollections == null) {
				throw Tracer.createCmisRuntimeException("collection uuid is null", null, null, null, logger);
			}
			// uuid is like "ecm_" + repositoryId + "_" + id
			int pos = uuidForCollections.lastIndexOf("_");
			result = uuidForCollections.substring(pos + 1);
		} else if (EcmUtils.isContentDbName(dbName)) {
			if (uuidForCollections != null) {
				throw Tracer.createCmisRuntimeException("collection uuid is not null", null, null, null, logger);
			}
			int pos = dbName.lastIndexOf("_");
			result = dbName.substring(pos + 1);
		} else {
			throw Tracer.createCmisRuntimeException("invalid db name: " + dbName, null, null, null, logger);
		}
		if (result == null) {
			throw Tracer.createCmisRuntimeException("invalid db name: " + dbName, null, null, null, logger);
		}
		return result;
	}

	/**
	 * Keeps the same pairing rules as the two-argument variant, but isMetaData fixes which kinds
	 * are accepted. Metadata allows only "db_" or mixed-prefix names, and content allows only
	 * names that EcmUtils.isContentDbName accepts; the method throws on the first rule broken.
	 */
	public static void checkDbName(String dbName, String uuidForCollections, boolean isMetaData) {
		if (dbName == null) {
			throw Tracer.createCmisRuntimeException("meta data db name is null", null, null, null, logger);
		}
		if (isMetaData) {
			if (dbName.startsWith("db_")) {
				if (uuidForCollections != null) {
					throw Tracer.createCmisRuntimeException(
							"collection uuid is not null for " + dbName,
							null, null, null, logger);
				}
			} else if (dbName.startsWith(ConstDbsAndCollections.getMixedDbPrefix())) {
				if (uuidForCollections == null) {
					throw Tracer.createCmisRuntimeException(
							"collection uuid is null for " + dbName,
							null, null, null, logger);
				}
			} else {
				throw Tracer.createCmisRuntimeException("invalid meta data db name: " + dbName, null, null, null, logger);
			}
		} else {
			if (EcmUtils.isContentDbName(dbName)) {
				if (uuidForCollections != null) {
					throw Tracer.createCmisRuntimeException(
							"collection uuid is not null for " + dbName,
							null, null, null, logger);
				}
			} else {
				throw Tracer.createCmisRuntimeException("invalid content db name: " + dbName, null, null, null, logger);
			}
		}
	}

	/**
	 * On the content path the uuid passed on is always null, so the tenant's collection uuid is
	 * not looked at there.
	 */
	public static void checkTenantInfo(TenantInfoMongo tenantInfo, boolean isMetaData) {
		String dbName = null;
		if (isMetaData) {
			dbName = tenantInfo.getMetaDataDbName();
			String uuidForCollections = tenantInfo.getCollectionUuid();
			checkDbName(dbName, uuidForCollections, isMetaData);
		} else {
			dbName = tenantInfo.getContentDbName();
			checkDbName(dbName, null, isMetaData);
		}
	}

	/**
	 * Returns null for names not starting with "ecm", and otherwise everything before the last
	 * underscore, so "ecm_r1_h_docs" gives "ecm_r1_h". A name such as "ecmfoo" has no underscore,
	 * so pos is -1 and substring throws; that exception is wrapped together with the name and the
	 * position.
	 */
	public static String extractUuidFromCollectionName(String nextCollName) {
		if (!nextCollName.startsWith("ecm")) {
			return null;
		}
		int pos = nextCollName.lastIndexOf("_");
		try {
			String uuid = nextCollName.substring(0, pos);
			return uuid;
		} catch (RuntimeException e) {
			throw Tracer.createCmisRuntimeException(
					"nextCollName: " + nextCollName + " pos: " + pos, null, null, e, logger);
		}
	}

}
