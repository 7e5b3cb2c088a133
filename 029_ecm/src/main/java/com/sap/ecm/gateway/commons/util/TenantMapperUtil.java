/*
 * Translates between tenant ids and aliases through TenantMapper, keeping a separate CacheUtil for
 * each direction. Failed outcomes are cached too: a null answer is stored as VAL_NULL and a lookup
 * exception as VAL_UNKNOWN, so a cached failure is thrown again as a new exception without asking
 * the mapper. The OrUnknown variants never throw and turn unresolved input into a placeholder such
 * as "<unknown, id='t1'>", and the strict methods reject any input that starts with that
 * placeholder prefix.
 */
package com.sap.ecm.gateway.commons.util;

import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.impl.TenantMapper;

public class TenantMapperUtil {

	/**
	 * Both caches are built with 60000 and 0; how entries expire is decided by CacheUtil.
	 */
	private static CacheUtil<String, String> idToAliasMap = new CacheUtil<String, String>(1000l * 60l, 0l);
	private static CacheUtil<String, String> aliasToIdMap = new CacheUtil<String, String>(1000l * 60l, 0l);

	/**
	 * These sentinels are stored in place of a real value, because a null from the cache means
	 * "not cached".
	 */
	private static final String VAL_UNKNOWN = "< unknown >";
	private static final String VAL_NULL = "< null >";
	
	private static final String UNKNOWN_PREFIX = "<unknown, ";
	private static final String UNKNOWN_ID_PREFIX = "<unknown, id=\'";
	private static final String UNKNOWN_ALIAS_PREFIX = "<unknown, alias=\'";
	

	private static TenantMapper tenantMapper = TenantMapper.getInstance(); 
	
	public static String getTenantAliasFromId(String tenantId) throws EcmInternalException {

		// Placeholders made by getStringForUnresolvedId or getStringForUnresolvedAlias are refused
		// here, so they never reach the mapper.
		if (tenantId == null || (tenantId != null && tenantId.startsWith(UNKNOWN_PREFIX))) {
			throw new EcmInternalException("tenant unknown by system db: " + tenantId);
		}

		String tenantAlias = idToAliasMap.get(tenantId);

		if (tenantAlias != null) {
			if (tenantAlias.equals(VAL_UNKNOWN)) {
				throw new EcmInternalException("tenant id unknown by system db: " + tenantId);
			} else if (tenantAlias.equals(VAL_NULL)) {
				return null;
			} else {
				return tenantAlias;
			}
		} else {
			try {
				tenantAlias = tenantMapper.getTenantAliasFromName(tenantId);
				if (tenantAlias == null) {
					idToAliasMap.put(tenantId, VAL_NULL);

				} else {
					idToAliasMap.put(tenantId, tenantAlias);
				}
			} catch (EcmInternalException ex) {
				// Records the failure before rethrowing, so later calls for the same id fail from
				// the cache.
				idToAliasMap.put(tenantId, VAL_UNKNOWN);
				throw ex;
			}
			return tenantAlias;
		}
	}

	public static String getTenantIdFromAlias(String tenantAlias) throws EcmInternalException {

		if (tenantAlias == null || (tenantAlias != null && tenantAlias.startsWith(UNKNOWN_PREFIX))) {
			throw new EcmInternalException("tenant unknown by system db: " + tenantAlias);
		}

		String tenantId = aliasToIdMap.get(tenantAlias);

		if (tenantId != null) {
			if (tenantId.equals(VAL_UNKNOWN)) {
				throw new EcmInternalException("tenant alias unknown by system db: " + tenantAlias);
			} else if (tenantId.equals(VAL_NULL)) {
				return null;
			} else {
				return tenantId;
			}
		} else {
			try {
				tenantId = tenantMapper.getTenantNameFromAlias(tenantAlias);
				if (tenantId == null) {
					aliasToIdMap.put(tenantAlias, VAL_NULL);
				} else {
					aliasToIdMap.put(tenantAlias, tenantId);
				}
			} catch (EcmInternalException ex) {
				aliasToIdMap.put(tenantAlias, VAL_UNKNOWN);
				throw ex;
			}
			return tenantId;
		}
	}

	public static String getTenantAliasFromIdOrUnknown(String tenantId) {

		// Placeholder input is returned unchanged; null input ends in the catch and gives
		// "<unknown, id='null'>".
		if (tenantId != null && tenantId.startsWith(UNKNOWN_PREFIX)) {
			return tenantId;
		} else {
			String result;
			try {
				result = getTenantAliasFromId(tenantId);
				if (result == null) {
					result = getStringForUnresolvedId(tenantId);
				}
			} catch (EcmInternalException e) {
				result = getStringForUnresolvedId(tenantId);
			}
			return result;
		}
	}

	public static String getTenantIdFromAliasOrUnknown(String tenantAlias) {

		// Mirrors getTenantAliasFromIdOrUnknown, producing an alias placeholder such as "<unknown,
		// alias='a1'>".
		if (tenantAlias != null && tenantAlias.startsWith(UNKNOWN_PREFIX)) {
			return tenantAlias;
		} else {
			String result;
			try {
				result = getTenantIdFromAlias(tenantAlias);
				if (result == null) {
					result = getStringForUnresolvedAlias(tenantAlias);
				}
			} catch (EcmInternalException e) {
				result = getStringForUnresolvedAlias(tenantAlias);
			}
			return result;
		}
	}

	private static final String getStringForUnresolvedId(String tenantId) {
		return UNKNOWN_ID_PREFIX + tenantId + "\'>";
	}

	private static final String getStringForUnresolvedAlias(String tenantAlias) {
		return UNKNOWN_ALIAS_PREFIX + tenantAlias + "\'>";
	}

}
