package com.sap.ecm.gateway.commons.mongobasic;

public class MongoDbUtils {

	/**
	 * Keeps the host up to the first dot plus any port, e.g. "host.domain.com:27017" gives
	 * "host:27017"; a name without a dot is returned unchanged.
	 */
	public static String normalizeMongoAddress(String mongoName) {
		if (mongoName == null) {
			return null;
		}
		String result = mongoName;
		// if a mongo name has several parts, only the first part is used
		int index = result.indexOf('.');
		if (index != -1) {
			String prefix = result.substring(0, index);
			index = result.indexOf(":");
			String postfix = index != -1 ? result.substring(index, result.length()) : "";
			result = prefix + postfix;
		}
		return result;
	}
}
