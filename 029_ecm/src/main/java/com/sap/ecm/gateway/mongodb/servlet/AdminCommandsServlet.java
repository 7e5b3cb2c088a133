/*
 * Serves an HTML admin console over GET. Each request is authorised first. Its path info then
 * picks one command, whose output sits between a shared HTML header and footer, and the response
 * ends with status 200. Most commands fetch text or lists from MongoServiceCommandWrapper and pass
 * every line through the landscape encoder before writing it, while fixed markup is written raw.
 * Authorisation checks the principal against a comma-separated admin list from the system
 * configuration, and users whose names match a pattern are limited to a small set of paths. The
 * statJson command drops the HTML frame and answers with JSON.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.mongodb.MongoException;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractLandscapeEncoder;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;
import com.sap.ecm.server.internal.impl.LandscapeEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class AdminCommandsServlet extends HttpServlet {

	protected static final Logger logger = Logger.getLogger(AdminCommandsServlet.class);
	private static final long serialVersionUID = -9123474030590564005L;

	private static final String LIST_SEPARATOR = ",";
	/**
	 * String.matches needs the whole lowercased name to match. A listed admin such as "p123"
	 * therefore gets only the paths in the set below, while a name like "ap1" is not limited.
	 */
	private static final String REGEX_USERS_WITH_LIMITED_ADMIN_RIGHTS = "p.*";
	private static final Set<String> allowedPathInfosForUsersWithLimitedAdminRights= new HashSet<String>();
	static {
	    allowedPathInfosForUsersWithLimitedAdminRights.add("/statJson");
	}

	/**
	 * Built once at class load. Text containing angle brackets or ampersands goes through
	 * encodeHtml, so placeholders like <tenant_id> show as literal text. The <br> separators are
	 * appended unencoded so they stay markup.
	 */
	private static final String HELP = 
			encodeHtml("Usage: https://[host]/[s|b]/expert/admin/[command]") 
					+ "<br><br><br>" 
					+ "help: Display this page" + "<br><br>" 
					+ "list: To list all repositories" + "<br>"
			        + encodeHtml("showRepository?repositoryid=<repository_id>&tenantid=<tenant_id>: shows detailed info about tenant repository") + "<br>"
					+ "status: To print Ecm Server status information" + "<br><br>" 
			        + "stat: provides some statistical data (?fromCache=false to recalc data, account=abc to filter on one account" + "<br>"
					+ "statJson: provides some statistical data as a Json object" + "<br><br>" 
			        + encodeHtml("showTenantAliasForId?tenantid=<tenant_id>: shows tenant alias for tenant id") + "<br>"
					+ encodeHtml("showTenantIdForAlias?alias=<tenant_alias>: shows tenant id for tenant alias") + "<br><br>" 
					+ "vsiTest: simple test to check VSI integration" + "<br>"
			        + encodeHtml("internal: presents internal runtime information") + "<br>"
			        + encodeHtml("showErrors?type=<errors|warnings|infos>: lists at most the last 20 errors/warnings/infos (of one ecm server)")
					+ "<br><br>"
					+ encodeHtml("showUrl: presents the URL of the request as seen in the ECM servers")
					+ "<br><br>"; 

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
				
		// Authorisation runs before anything is written, so a rejected caller gets a plain 403 and
		// no HTML.
		if(!isUserAllowed(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		PrintWriter writer = response.getWriter();
		
		// The header goes out before the command is known. For unknown or empty paths sendError
		// follows, and statJson discards the header with reset.
		writeHeader(writer);
		
		String pathInfo = request.getPathInfo();
		if(pathInfo == null || pathInfo.length() == 0) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} else if(pathInfo.equals("/help")) {
			writer.write(HELP);
		} else if(pathInfo.equals("/list")) {
			commandList(writer);
		} else if(pathInfo.equals("/showRepository")) {
			commandShowRepository(writer, request);
		} else if(pathInfo.equals("/status")) {
			commandStatus(writer);
		} else if(pathInfo.equals("/showTenantAliasForId")) {
			commandShowTenantAliasForId(writer, request);
		} else if(pathInfo.equals("/showTenantIdForAlias")) {
			commandShowTenantIdForAlias(writer, request);
		} else if(pathInfo.equals("/stat")) {
			commandStatistics(writer, request);
		} else if(pathInfo.equals("/statJson")) {
			// reset clears the buffered HTML header and any headers set so far, so the JSON body
			// starts clean. Under the Servlet API it throws IllegalStateException if the response
			// is already committed. The return skips the HTML footer.
			response.reset();
			commandStatisticsAsJson(response);
			return;
		} else if(pathInfo.equals("/vsiTest")) {
			commandVsiTest(writer, request);
		} else if(pathInfo.equals("/internal")) {
			commandInternal(writer, request);
		} else if(pathInfo.equals("/showErrors")) {
			commandShowErrors(writer, request);
		} else if(pathInfo.equals("/showUrl")) {
			commandShowUrl(writer, request);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		writerFooter(writer);
		
		response.setStatus(HttpServletResponse.SC_OK);
	}

	private void writeHeader(PrintWriter writer) {
		writer.append("<html><style type=\"text/css\">body {  font-family: courier; font-size: 12px; }</style><body>");
	}

	private void writerFooter(PrintWriter writer) {
		writer.append("</body></html>");
	}

	/**
	 * An unauthenticated request is accepted only when it names localhost as server and comes from
	 * a loopback address. Otherwise the lowercased principal name must be in the admin set.
	 * Example: with ECM_ADMIN_USERS set to "Admin1,P123", user "ADMIN1" may call any command,
	 * while "P123" becomes "p123", matches p.*, and may only call /statJson.
	 */
	private boolean isUserAllowed(HttpServletRequest request) {
		Principal user = request.getUserPrincipal();
		if(user == null && request.getServerName().equals("localhost") && isLoopbackRequest(request)) {
			return true;
		}
		if(user == null || user.getName() == null || !getAdminUsers().contains(user.getName().toLowerCase())) {
		    return false;
		}

		String pathInfo = request.getPathInfo();
		if(user.getName().toLowerCase().matches(REGEX_USERS_WITH_LIMITED_ADMIN_RIGHTS) &&
		   !allowedPathInfosForUsersWithLimitedAdminRights.contains(pathInfo)) {
		    return false;
		}
		return true;
	}

	/**
	 * A missing or empty remote address, or one InetAddress cannot resolve, counts as
	 * non-loopback, so the localhost exception is refused.
	 */
	private static boolean isLoopbackRequest(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		if(remoteAddr == null || remoteAddr.length() == 0) {
			return false;
		}
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Rebuilt from the ECM_ADMIN_USERS config entry on every call. Entries are split on commas and
	 * lowercased. A missing or empty entry yields an empty set, so every authenticated principal
	 * is refused.
	 */
	protected Set<String> getAdminUsers() {
		Dictionary<String, String> connectionConfig = SystemDao.getConfig();
		String adminUsersString = connectionConfig.get("ECM_ADMIN_USERS");
		Set<String> adminSet = new HashSet<String>();
		if(adminUsersString != null && adminUsersString.length() > 0) {
			String[] adminUser = adminUsersString.trim().split(LIST_SEPARATOR);
			for(String user : adminUser) {
				adminSet.add(user.toLowerCase());
			}
			return adminSet;
		}
		
		return adminSet;
	}

	/**
	 * Hands the EICAR test pattern to the virus scanner. A normal return writes nothing, and any
	 * exception is printed with its stack trace into the page.
	 */
	private void commandVsiTest(PrintWriter writer, HttpServletRequest request) {
		EcmVirusHelper instance = null;
		try {
			instance = EcmVirusHelperImpl.getInstance();
			instance.scanBytes(EcmVirusHelperImpl.VIRUS_EICAR);
		} catch (Exception e) {
			writer.println(e);
			e.printStackTrace(writer);
		}
	}

	private void commandStatistics(PrintWriter writer, HttpServletRequest request) throws IOException {
		// Only the exact string "false" forces a recalculation; "FALSE" or any other value keeps
		// the cached data.
		String fromCacheParam = request.getParameter("fromCache");
		boolean fromCache = true;
		if(fromCacheParam != null && fromCacheParam.equals("false")) {
			fromCache = false;
		}
		String account = request.getParameter("account"); // could be null!
		String stat = MongoServiceCommandWrapper.getStatisticsAsString(fromCache, account);
		// The wrapper returns one multi-line string. Each line is encoded on its own and followed
		// by <br>, so the line breaks survive in HTML.
		String[] stats = stat.split("\n");
		for(String string : stats) {
			writeEncodedHtml(writer, string);
			writer.append("<br>");
		}
	}

	private void commandShowUrl(PrintWriter writer, HttpServletRequest request) throws IOException {
		// Per the Servlet API, getRequestURL holds scheme, host, port and path but not the query
		// string.
		StringBuffer requestURL = request.getRequestURL();
		writeEncodedHtml(writer, "Request-Url: " +  requestURL.toString());
	}

	private void commandStatisticsAsJson(HttpServletResponse response) throws IOException {
		// Always passes true as the first argument and ignores the fromCache and account
		// parameters that the stat command reads.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		JSONObject statAsJson = SystemDao.getInstance().getStatisticsAsJson(true, context);
		// Content type, encoding and status are set before getWriter, because a character encoding
		// set after the writer is obtained has no effect on it.
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		PrintWriter writer = response.getWriter();
		statAsJson.writeJSONString(writer);
	}

	private void commandStatus(PrintWriter writer) throws IOException {
		@SuppressWarnings("unchecked")
		List<String> ecmStatus = MongoServiceCommandWrapper.getEcmStatus(false);
		for(String entry : ecmStatus) {
			writeEncodedHtml(writer, entry);
			writer.write("<br>");
		}
	}

	private void commandShowTenantAliasForId(PrintWriter writer,
			HttpServletRequest request) throws IOException {
		String tenantId = request.getParameter("tenantid");
		// Only a missing parameter is rejected. An empty tenantid is passed to the wrapper as is.
		if(tenantId == null) {
			writer.write("Please specify the tenant id");
		} else {
			String tenantAlias = MongoServiceCommandWrapper.showTenantAliasForId(tenantId);
			writeEncodedHtml(writer,  "Tenant Alias: " + tenantAlias);
		}
	}
	
	private void commandShowRepository(PrintWriter writer, HttpServletRequest request) throws IOException {
        String repositoryId = request.getParameter("repositoryid");
        String tenantId = request.getParameter("tenantid");
        // Both parameters must be present. Empty values still go to the wrapper.
        if(repositoryId == null || tenantId == null) {
            writer.write("Please specify repository id and tenant id");
        } else {
            @SuppressWarnings("unchecked")
            List<String> result = MongoServiceCommandWrapper.showRepository(repositoryId, tenantId, false);
            for (String string : result) {
                writeEncodedHtml(writer, string);
                writer.append("<br>");
            }
        }
    }

	private void commandShowErrors(PrintWriter writer, HttpServletRequest request) throws IOException {
		String type = request.getParameter("type");	
		if(type == null) {
			writer.write("Please specify problem type");
		} else {
			// fixed reference date handed to the error lookup
		    String dateString = "01.01.2001_01:01";
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
			Date dateBefore;
			try {
				// Parsed in the JVM default time zone, so the millisecond value handed on depends
				// on the server's zone. The catch only rethrows as a CMIS runtime exception if the
				// literal and the pattern stop matching.
				dateBefore = sdf.parse(dateString);
			} catch (ParseException e) {
			    throw new CmisRuntimeException(e.getMessage(), e);
			}
			String errorDescription = MongoServiceCommandWrapper.showErrorsOrWarnings(dateBefore.getTime(), type);
	        String marker = "Problem at";
			// Splitting drops the marker, so it is prepended again to each piece. Example:
			// "Problem at A Problem at B" splits into "", " A ", " B", which prints "Problem at",
			// "Problem at A " and "Problem at B". The leading piece always gets the marker too.
			String[] split = errorDescription.split(marker);
			for(String string : split) {
                writeEncodedHtml(writer, marker + string);
			    writer.append("<br><br>");
			}
		}		
	}

	private void commandInternal(PrintWriter writer, HttpServletRequest request) throws IOException {
        writeEncodedHtml(writer, "ECM Internal Status:");
		writer.append("<br><br>");
        @SuppressWarnings("unchecked")
        List<String> result = MongoServiceCommandWrapper.getInternalStatus(false);
        for(String string : result) {
            writeEncodedHtml(writer, string);
            writer.append("<br>");
        }
	}

	private void commandShowTenantIdForAlias(PrintWriter writer,
			HttpServletRequest request) throws IOException {
		String tenantAlias = request.getParameter("alias");
		if(tenantAlias == null) {
			writer.write("Please specify the tenant alias");
		} else {
			String tenantId = MongoServiceCommandWrapper.showTenantIdForAlias(tenantAlias);
			writeEncodedHtml(writer, "Tenant ID: " + tenantId);
		}
	}

	private void commandList(PrintWriter writer) throws MongoException, IOException {
		@SuppressWarnings("unchecked")
		List<RepositoryConfigEntry> repos = MongoServiceCommandWrapper.listAll();
		// A null result and an empty list print the same message.
		if(repos == null || repos.size() == 0 ) {
		    writer.write( "No repositories configured" );
		} else {
		    int numOfTenantRepositories = 0;
			writer.write( "Repository Listing (" + repos.size() + ")" + "<br>" );
		    writer.write( "---------------------------------" + "<br><br>" );
		    for(RepositoryConfigEntry repEntry : repos ) {
		        // Each entry is cast to the Mongo-specific type to reach its getters. An entry of
		        // any other RepositoryConfigEntry type throws ClassCastException.
		        RepositoryConfigEntryMongo repEntryMongo = (RepositoryConfigEntryMongo) repEntry;
		        writeEncodedHtml(writer, "Id: " + repEntryMongo.getRepositoryId() );
		        writer.write("<br>");
		        
		        writeEncodedHtml(writer, "Name: " + repEntryMongo.getRepositoryName() );
		        writer.write("<br>");
		        
                writeEncodedHtml(writer, "Description: " + repEntryMongo.getDescription() );
                writer.write("<br>");
		        
                writeEncodedHtml(writer, "Unique Repository Name: " + repEntryMongo.getRepositoryUniqueName() );
                writer.write("<br>");
                
                writeEncodedHtml(writer, "Application Id: " + repEntryMongo.getAppId() );
                writer.write("<br>");
                
                writeEncodedHtml(writer, "Account: " + repEntryMongo.getAccount() );
                writer.write("<br>");
		            
                List<TenantInfo> tenants = repEntryMongo.getTenantInfos();
		        writer.write("Tenants: ");
		        if(tenants == null || tenants.size() == 0 ) {
		            writer.write( "No tenants configured" );
		        } else {
		            // SimpleDateFormat is not thread-safe, so a fresh instance per repository
		            // keeps it local to this request.
		            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		            // Sums tenants over all repositories. Example: two repositories with 3 and 0
		            // tenants print "Number of Repositories: 2 - Number of Tenant-Repositories:
		            // 3".
		            numOfTenantRepositories += tenants.size();
		            for(TenantInfo tenantInfo : tenants) {
		                writer.write( "<br>&nbsp;&nbsp;&nbsp;" );
		                writeEncodedHtml(writer, "TenantId:" + tenantInfo.getTenantId());

		                writer.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                        writeEncodedHtml(writer, "Meta Data DB: " + tenantInfo.getMetaDataDbName());

                        writer.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                        writeEncodedHtml(writer,"Collection UUID: " +tenantInfo.getCollectionUuid());

                        writer.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                        writeEncodedHtml(writer, "Content DB: " + tenantInfo.getContentDbName());
		                
		                writer.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		                writeEncodedHtml(writer, "CreatedBy: " + tenantInfo.getCreatingUser());

		                // Any failure while formatting the creation time, such as a null value, is
		                // swallowed. The indenting break was already written, so only the bare
		                // label follows it.
		                try {
    		                writer.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    		                writeEncodedHtml(writer, "CreationDate: " + sdf.format(tenantInfo.getCreationTime()));
		                } catch(Exception ignore) {
		                    writeEncodedHtml(writer, "CreationDate: ");
		                }
		                writer.write( "<br>  ");
		            }
		        }
		        
		        writer.write("<br><br>");
		    }
            writeEncodedHtml(writer, "Number of Repositories: " + repos.size() + " - Number of Tenant-Repositories: " + numOfTenantRepositories);
            writer.write("<br><br>");
		}
	}
	
	/**
	 * Builds a new LandscapeEncoder per call and writes the escaped text straight into the writer.
	 * Every repository, tenant or wrapper value shown in the page passes through here.
	 */
	private static void writeEncodedHtml(Writer writer, CharSequence message) throws IOException {
	   AbstractLandscapeEncoder encoder = new LandscapeEncoder();
	   encoder.writeEncodedHtml(writer, message);
	}
    /**
     * Static so that the HELP initialiser can call it while the class loads.
     */
    private static String encodeHtml(String string) {
        AbstractLandscapeEncoder encoder = new LandscapeEncoder();
        return encoder.encodeHtml(string);
    }
}
