package com.sap.ecm.gateway.restadmin.api;

/**
 * Hands out the repository administration that reaches every cluster of the group.
 */
public class RestAdminFactory {

	/**
	 * Created once at class load; every caller shares this one instance.
	 */
	private static final RestAdminClusterImpl INSTANCE = new RestAdminClusterImpl();

	public static RestAdminClusterImpl getInstance() {
		return INSTANCE;
	}
}
