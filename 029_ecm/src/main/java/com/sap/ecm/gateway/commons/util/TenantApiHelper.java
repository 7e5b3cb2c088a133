/*
 * Works out the tenant of a request and checks tenant ids. getId and getTenantAlias take the
 * tenant from an HTTP header when one is present and otherwise from the TenantData of a new
 * TenantHelperImpl, with fixed values used in test mode. checkTenants verifies each new tenant
 * against the Domain DB REST service through checkTenantId and rejects the first unknown one.
 */
package com.sap.ecm.gateway.commons.util;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.TenantData;
import com.sap.ecm.server.internal.TenantHelper;
import com.sap.ecm.server.internal.impl.DomainDBDestinationUtil;
import com.sap.ecm.server.internal.impl.TenantHelperImpl;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class TenantApiHelper {

	private static final Logger LOG = Logger.getLogger(TenantApiHelper.class);
	public static final boolean isOSGi = System.getProperty("osgi.install.area") != null;
	public static final String HTTPHEADER_SAP_TENANT_ID = "SAP-Tenant-Id";
	public static final String HTTPHEADER_X_ECM_TEST_TENANT_ID = "X-EcmTestTenantId";
	/**
	 * Public and non-final, so callers can switch the check in checkTenants off at run time.
	 */
	public static boolean ACTIVATE_TENANT_CHECK = true;

	public static String getId(HttpServletRequest request) {
		String tenantId = null;
		// In test mode the test header is used, or "default" when it is missing, so TenantData is
		// never reached there.
		if (EcmConfig.runsInTestMode()) {
			if (request != null) {
				tenantId = request.getHeader(HTTPHEADER_X_ECM_TEST_TENANT_ID);
			}
			if (tenantId == null) {
				// fallback for testing
				tenantId = "default";
			}
		} else {
			if (request != null) {
				tenantId = request.getHeader(HTTPHEADER_SAP_TENANT_ID);
			}
		}
		if (tenantId == null) {
			tenantId = getTenantData().getId();
		}
		return tenantId;
	}

	public static String getTenantAlias(HttpServletRequest request) {
		String tenantAlias = null;
		// In test mode the alias is always "defaultAlias", whatever the headers say.
		if (EcmConfig.runsInTestMode()) {
			tenantAlias = "defaultAlias";
		} else {
			if (request != null) {
				String tid = request.getHeader(HTTPHEADER_SAP_TENANT_ID);
				if (tid != null) {
					// a tenant given by header gets an empty alias
					tenantAlias = "";
				}
			}
		}
		if (tenantAlias == null) {
			tenantAlias = getTenantData().getAlias();
		}
		return tenantAlias;
	}

	public static void checkTenants(String repositoryId, Set<String> newTenants, EcmContext context) {
		// The check runs only when it is enabled, not local, not on Cloud Foundry, and the request
		// context asks for it; otherwise any set of tenants passes.
		if (ACTIVATE_TENANT_CHECK && !EcmConfig.runsLocal() && !ConstDbsAndCollections.isCloudFoundryRuntime()
				&& context.getAdditionalContextInfo().isCheckTenantsToAdd()) {
			for (String tenant : newTenants) {
				if (!checkTenantId(repositoryId, tenant, context)) {
					throw Tracer.createInvalidArgumentException("Tenant with ID " + tenant + " does not exist",
							repositoryId, context, null);
				}
			}
		}
	}

	public static TenantData getTenantData() {
		TenantHelper tenantHelper = new TenantHelperImpl();
		TenantData data = tenantHelper.getTenantData();
		return data;
	}

	private static boolean checkTenantId(String repositoryId, String tenantId, EcmContext context) {
		if (tenantId == null || tenantId.length() == 0) {
			return false;
		}
		// Only letters, digits and hyphens pass, so "abc-1" is looked up while "a/b" is rejected
		// before it is put into the request path.
		if (!tenantId.matches("[A-Za-z0-9\\-]*")) {
			return false;
		}
		boolean tenantExists = false;
		try {
			HttpClient httpClient = DomainDBDestinationUtil.getDomainDBHttpClient();
			// Without a Domain DB client every well-formed id is accepted.
			if (httpClient != null) {

				HttpGet get = new HttpGet("/rest/tenants/name/" + tenantId);

				HttpResponse resp = httpClient.execute(get);

				try {
					tenantExists = resp.getStatusLine().getStatusCode() == 200;
				} finally {
					// Consuming the entity in finally releases the response body whether or not
					// reading the status succeeds.
					EntityUtils.consume(resp.getEntity());
				}
			} else {
				tenantExists = true;
			}
		} catch (Exception e) {
			AbstractTracer.logError(LOG, "Could not contact Domain DB to check this tenant id: " + tenantId, e,
					repositoryId, context);
		}
		return tenantExists;
	}

	public static void inheritFromParentThread(){
		TenantHelper tenantHelper = new TenantHelperImpl();
		tenantHelper.inheritFromParentThread();
	}
}
