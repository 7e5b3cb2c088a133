/*
 * Routes REST admin calls to RestAdminFactory's instance. service splits the path info into
 * segments, dispatch matches account, area, further segments and HTTP method to one RestAdminApi
 * call, and service writes the outcome. dispatch returns a result object to be sent as JSON, null
 * for calls that answer with an empty body, or the NOT_FOUND marker, which service turns into a
 * 404. Security failures become 403; internal errors and date parse errors become codes of 400 or
 * above.
 */
package com.sap.ecm.gateway.restadmin.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.AddTenantInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.ExportInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.ImportInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.JobInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepositoryAddCertSubjectInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepositoryChangeInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepositoryCreationInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RestSecurityException;
import com.sap.ecm.gateway.restadmin.api.RestAdminFactory;
import com.sap.ecm.server.internal.EcmInternalException;

/**
 * Serves the REST admin protocol that RestAdminRemoteImpl speaks
 * (.../v1/&lt;account&gt;/repositories..., /statistics..., /transport...) with the
 * repository administration of RestAdminFactory.
 */
public class RestAdminServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The same Gson that RestAdminRemoteImpl.getGson returns; it reads request bodies and writes
	 * results.
	 */
	private final Gson gson = RestAdminRemoteImpl.getGson();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		List<String> seg = new ArrayList<String>();
		// String.valueOf turns a missing path info into the text "null", a single segment that
		// dispatch rejects. Empty pieces from leading, trailing or doubled slashes are dropped, so
		// "/acc//repositories/" gives [acc, repositories].
		for (String s : String.valueOf(req.getPathInfo()).split("/")) {
			if (!s.isEmpty()) {
				seg.add(s);
			}
		}
		try {
			Object result = dispatch(req.getMethod(), seg, req);
			// Compared by identity with the marker object, so a null result still counts as
			// success.
			if (result == NOT_FOUND) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown path: " + req.getPathInfo());
				return;
			}
			resp.setStatus(HttpServletResponse.SC_OK);
			// A null result means the call had nothing to return: status 200 with no body.
			if (result != null) {
				resp.setContentType("application/json;charset=utf-8");
				resp.getWriter().write(gson.toJson(result));
			}
		} catch (RestSecurityException e) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (EcmInternalException e) {
			// The exception's own status is used only when it is an error code; a status such as 0
			// or 200 is sent as 400.
			resp.sendError(e.getHttpStatus() >= 400 ? e.getHttpStatus() : HttpServletResponse.SC_BAD_REQUEST,
					e.getMessage());
		} catch (ParseException e) {
			// Raised only when the "since" parameter of a jobs listing does not parse.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * A private marker no API call can return, kept apart from null, which means success without a
	 * body.
	 */
	private static final Object NOT_FOUND = new Object();

	/**
	 * Path shape is /account/area[/name[/...]]. A known path with a method it does not serve falls
	 * through to NOT_FOUND, so it gets a 404 as well.
	 */
	private Object dispatch(String method, List<String> seg, HttpServletRequest req)
			throws EcmInternalException, IOException, ParseException {
		RestAdminApi api = RestAdminFactory.getInstance();
		// Stays null when the request carries no authenticated principal.
		String user = req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName();
		// Read for every request but passed only to the two delete calls.
		String key = req.getHeader(RestAdminRemoteImpl.HTTPHEADER_X_ECMREPKEY);
		// A console request forwarded within this server covers all clusters of the account; a
		// direct call comes from another cluster's RestAdminRemoteImpl and is answered locally.
		boolean onlyLocal = req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI) == null;
		int n = seg.size();
		// Fewer than two segments names no area, e.g. "/acc" alone.
		if (n < 2) {
			return NOT_FOUND;
		}
		String account = seg.get(0);
		String area = seg.get(1);
		String name = n > 2 ? seg.get(2) : null;
		if ("repositories".equals(area)) {
			if (n == 2) {
				switch (method) {
				case "GET":
					return api.getRepositories(account, onlyLocal, "true".equals(req.getParameter("includeTenants")));
				case "POST":
					api.createRepository(account, body(req, RepositoryCreationInfo.class), user);
					return null;
				case "DELETE":
					api.deleteAllRepositoriesInAccount(account, onlyLocal);
					return null;
				}
			} else if (n == 4 && "id".equals(name) && "GET".equals(method)) {
				return api.getRepositoryById(account, seg.get(3), true);
			} else if (n == 3) {
				switch (method) {
				case "GET":
					return api.getRepository(account, name, true);
				case "PUT":
					api.changeRepository(account, body(req, RepositoryChangeInfo.class), name, user);
					return null;
				case "DELETE":
					api.deleteRepository(account, name, key);
					return null;
				}
			} else if (n == 4 && "tenants".equals(seg.get(3))) {
				if ("GET".equals(method)) {
					return api.getRepositoryTenants(account, name);
				} else if ("POST".equals(method)) {
					api.addTenant(account, body(req, AddTenantInfo.class), name);
					return null;
				}
			} else if (n == 5 && "tenants".equals(seg.get(3))) {
				switch (method) {
				case "GET":
					return api.getRepositoryTenants(account, name, seg.get(4));
				case "PUT":
					api.changeTenantRepository(account, body(req, RepositoryChangeInfo.class), name, seg.get(4), user);
					return null;
				case "DELETE":
					api.deleteTenantRepository(account, name, seg.get(4), key);
					return null;
				}
			} else if (n == 4 && "key".equals(seg.get(3)) && "POST".equals(method)) {
				return api.resetRepositoryKey(account, name, user);
			} else if (n == 4 && "certificates".equals(seg.get(3))) {
				switch (method) {
				case "GET":
					return api.getRepositoryCertSubjects(account, name);
				case "POST":
					// The certificate subject is taken from the parsed body's certSubject field.
					api.addRepositoryCertSubjects(account, name, body(req, RepositoryAddCertSubjectInfo.class).certSubject);
					return null;
				case "DELETE":
					api.deleteRepositoryCertSubjects(account, name);
					return null;
				}
			}
		} else if ("statistics".equals(area) && "GET".equals(method)) {
			if (n == 2) {
				return api.getStatistics(account, onlyLocal);
			} else if (n == 3) {
				return api.getStatistics(account, name);
			} else if (n == 5 && "tenants".equals(seg.get(3))) {
				return api.getStatistics(account, name, seg.get(4));
			}
		} else if ("transport".equals(area)) {
			// Created for every transport request but filled and returned only by export and
			// import.
			JobInfo job = new JobInfo();
			if (n == 3 && "export".equals(name) && "POST".equals(method)) {
				job.jobId = api.exportRepository(account, body(req, ExportInfo.class));
				return job;
			} else if (n == 3 && "import".equals(name) && "POST".equals(method)) {
				job.jobId = api.importRepository(account, body(req, ImportInfo.class));
				return job;
			} else if (n == 5 && "jobs".equals(name) && "GET".equals(method)) {
				String since = req.getParameter("since");
				// The pattern has no time zone, so the text is read in the server's default zone;
				// a new formatter per request keeps SimpleDateFormat unshared between threads.
				Date sinceDate = since == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(since);
				return api.getTransportJobs(account, seg.get(3), seg.get(4), sinceDate);
			} else if (n == 6 && "jobs".equals(name) && "GET".equals(method)) {
				return api.getTransportJob(account, seg.get(3), seg.get(4), seg.get(5));
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Decodes the whole request body as UTF-8 JSON into the given type; the try block closes the
	 * reader and with it the request stream.
	 */
	private <T> T body(HttpServletRequest req, Class<T> type) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8)) {
			return gson.fromJson(reader, type);
		}
	}
}
