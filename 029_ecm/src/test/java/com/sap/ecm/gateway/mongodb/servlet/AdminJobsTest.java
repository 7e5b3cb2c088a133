/*
 * Runs administrative commands end to end against an embedded document server that is started once
 * for the whole class. Most tests post console commands to /s/expert/extendedadmin through cmd,
 * which requires HTTP 200, and then match the text answer with contains or find. Other tests use
 * the /s2s/admin REST paths, the admin pages with Basic authentication, /vsiping, and ConsoleMain
 * run in-process with its output captured. Server state lasts across tests, so most tests work in
 * their own account (acc1, acc3, acc4, acc6 to acc9); the two console tests share acc5 and delete
 * what they create.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;



/**
 * The operator's jobs against the web application in an embedded Tomcat: commands posted to
 * ExtendedAdminCommandsServlet, the AdminCommandsServlet pages, VsiPingServlet, and 028's console commands through
 * the REST admin API.
 */
public class AdminJobsTest {

	/**
	 * Shared by every test; base is the URL prefix that all requests are built on.
	 */
	private static EmbeddedDocumentServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Must be set before the server is built. adminPagesAndVsiPing depends on admin and
		// pmonitor being the listed users.
		System.setProperty("ECM_ADMIN_USERS", "admin,pmonitor");
		server = new EmbeddedDocumentServer();
		base = server.base;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void repositoryLifecycleCommands() throws Exception {
		String created = cmd("ecmCreate -ac acc1 -a app1 -u life1 -v protected -t t1 -k 0123456789-key");
		// The first run of 24 lowercase hex characters in the create output is taken as the
		// repository id.
		String repositoryId = find("([0-9a-f]{24})", created);
		contains("life1", cmd("ecmList -a acc1"));
		StringBuilder body = new StringBuilder();
		// Called without credentials, the REST listing must still include the new id.
		assertEquals(200, get("/s2s/admin/acc1/repos", null, body));
		contains(repositoryId, body.toString());
		contains("Done", cmd("ecmAddTenants -r " + repositoryId + " -t t2,t3"));
		contains("Done: Key set", cmd("ecmSetKey -r " + repositoryId + " -k 0123456789-key2 -ar true"));
		contains(repositoryId, cmd("ecmShowRepository -r " + repositoryId + " -t t2"));
		contains("ECM Statistics", cmd("ecmStat -a acc1"));
		assertTrue(cmd("ecmStatus").length() > 0);
		// ecmRemoveTenants takes positional arguments rather than -r and -t options.
		contains("Done", cmd("ecmRemoveTenants " + repositoryId + " t2 t3"));
		// A second repository, created without a tenant, checks that ecmDelete removes it from the
		// listing.
		String emptyId = find("([0-9a-f]{24})", cmd("ecmCreate -ac acc1 -a app1 -u life2 -v protected -k 0123456789-key"));
		contains("Done", cmd("ecmDelete " + emptyId));
		assertFalse(cmd("ecmList -a acc1").contains("life2"));
	}

	@Test
	public void updateSetsTheDescription() throws Exception {
		String repositoryId = find("([0-9a-f]{24})", cmd("ecmCreate -ac acc9 -a app1 -u desc1 -v protected -k 0123456789-key"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/s2s/admin/acc9/repos/" + repositoryId).openConnection();
		c.setRequestMethod("PUT");
		c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body carries the current key and newDescription; the GET below must show it as
			// "description".
			out.write("{\"key\":\"0123456789-key\",\"newDescription\":\"new text\"}".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder body = new StringBuilder();
		// The response body is the failure message, so a rejected PUT shows the server's text.
		assertEquals(body.toString(), 200, read(c, body));
		assertEquals(200, get("/s2s/admin/acc9/repos/" + repositoryId, null, body));
		contains("\"description\":\"new text\"", body.toString());
	}

	@Test
	public void wrongArgumentsPrintTheUsage() throws Exception {
		contains("ecmCreate", cmd("ecmHelp"));
		// Missing arguments are reported in the text with status 200; only an unknown command
		// gives 400, so that case calls post directly.
		contains("Wrong Signature", cmd("ecmDelete"));
		contains("Wrong Signature", cmd("ecmAddTenants -r 123"));
		contains("wrong argument: -x", cmd("ecmCreate -x y"));
		assertEquals(400, post("ecmNoSuchCommand", new StringBuilder()));
	}

	@Test
	public void settingsAndConfigurationCommands() throws Exception {
		cmd("ecmSetGeneralString someString true");
		contains("someString", cmd("ecmShowGeneralStrings"));
		cmd("ecmInternalConfigInsertSingleValue -n ns1 -k k1 -v v1");
		contains("v1", cmd("ecmInternalConfigGetEntries -n ns1"));
		cmd("ecmInternalConfigInsertMultiValues -n ns2 -k k2 -v v1 -v v2");
		cmd("ecmInternalConfigUpdateMultiValues -n ns2 -k k2 -v v3 -v v4");
		contains("ns2/k2=v3 v4", cmd("ecmInternalConfigGetEntries -n ns2"));
		// An update without values reports an error, and the next check shows the earlier values
		// v3 v4 unchanged.
		contains("error", cmd("ecmInternalConfigUpdateMultiValues -n ns2 -k k2"));
		contains("ns2/k2=v3 v4", cmd("ecmInternalConfigGetEntries -n ns2"));
		// With the limit set to 1, the first create succeeds and the second reports that the limit
		// is exceeded.
		cmd("ecmSetMaxNumOfAccountRepos acc6 1");
		cmd("ecmCreate -ac acc6 -a app1 -u max1 -v protected -k 0123456789-key");
		contains("exceeded", cmd("ecmCreate -ac acc6 -a app1 -u max2 -v protected -k 0123456789-key"));
		contains("Done", cmd("ecmBackProcessRun statisticsCache"));
		cmd("ecmAddAccountMapping accA appliance,component accB");
		contains("accB", cmd("ecmListAccountMapping"));
		cmd("ecmBlockTenantRepo acc2 * * * true");
		contains("acc2", cmd("ecmShowBlockedTenantRepos"));
		cmd("ecmCreateErrors errors 2");
		assertTrue(cmd("ecmShowErrors * errors").startsWith("Number of problems: "));
	}

	@Test
	public void configuredReductionPercentageIsAWholePercentLikeItsDefault() throws Exception {
		// The setting is stored as name:value in a general string, and the getter must then read
		// 5.0.
		contains("Done", cmd("ecmSetGeneralString rcrc_minInitialReductPerc:5 true"));
		try {
			assertEquals(5.0, com.sap.ecm.gateway.commons.resourcecontrol.ReadContentParameter.getMinimalInitialReductionPercentage(), 0.0);
		} finally {
			// Runs in finally, with false, so later tests do not see the value 5.
			cmd("ecmSetGeneralString rcrc_minInitialReductPerc:5 false");
		}
	}

	@Test
	public void dataModelAndTransportCommands() throws Exception {
		String repositoryId = find("([0-9a-f]{24})",
				cmd("ecmCreate -ac acc3 -a app1 -u data1 -v protected -t t1 -k 0123456789-key"));
		contains("Done", cmd("ecmCreateData -r " + repositoryId + " -t t1 -td 2 -nb 2 -nd 1"));
		// The node count of t1 is kept and compared with t2 after the import.
		String nodes = find("Done found: (\\d+)", cmd("ecmCountNodes -r " + repositoryId + " -t t1"));
		contains("cmis:document", cmd("ecmShowTypes " + repositoryId + " t1"));
		cmd("ecmAddIndex " + repositoryId + " false cmis:description");
		contains("Indexes", cmd("ecmShowIndexes " + repositoryId + " t1"));
		File dir = Files.createTempDirectory("ecm-export").toFile();
		contains("Done: Data exported", cmd("ecmExport -r " + repositoryId + " -t t1 -p " + dir + " -sy true"));
		contains("Done", cmd("ecmAddTenants -r " + repositoryId + " -t t2"));
		// Importing from a directory that does not exist reports an error in the text while the
		// HTTP status stays 200.
		contains("An error occured", cmd("ecmImport -r " + repositoryId + " -t t2 -p " + dir + "/none -sy true"));
		// The import goes into the freshly added tenant t2, with -ty true.
		contains("Done: Data imported", cmd("ecmImport -r " + repositoryId + " -t t2 -p " + dir + " -ty true -sy true"));
		assertEquals(nodes, find("Done found: (\\d+)", cmd("ecmCountNodes -r " + repositoryId + " -t t2")));
	}

	@Test
	public void failedImportIsInTheTransportHistory() throws Exception {
		String repositoryId = find("([0-9a-f]{24})",
				cmd("ecmCreate -ac acc8 -a app1 -u history1 -v protected -t t1 -k 0123456789-key"));
		File dir = Files.createTempDirectory("ecm-import").toFile();
		// An empty export directory makes the import fail, and that failure must show in the
		// history listed with -d *.
		contains("An error occured", cmd("ecmImport -r " + repositoryId + " -t t1 -p " + dir + " -sy true"));
		contains("STATE", cmd("ecmTransportHistory -r " + repositoryId + " -t t1 -d *"));
	}

	@Test
	public void additionalIndexFollowsTheModelOfEachTenant() throws Exception {
		// each tenant is set up after its own model upload: equal model versions, but my:other in t1, my:partner in tm
		String repositoryId = find("([0-9a-f]{24})", cmd("ecmCreate -ac acc7 -a app1 -u index1 -v protected -k 0123456789-key"));
		String type = "{id:'my:partner', cvers:1, localName:'partner', queryName:'my:partner', displayName:'partner', baseId:'cmis:document',"
				+ " parentId:'cmis:document', isCreatable:true, isFileable:true, isQueryable:true, isIncludedInSupertypeQuery:true,"
				+ " isFulltextIndexed:false, contentStreamAllowed:'allowed', isVersionable:false, propertyDefinitions:[{id:'my:partner',"
				+ " localName:'partner', queryName:'my:partner', displayName:'partner', propertyType:'string', cardinality:'single',"
				+ " updatability:'readwrite', isInherited:false, isQueryable:true, isOrderable:true, isRequired:false, isOpenChoice:true}]}";
		for (String tenant : new String[] { "t1", "tm" }) {
			File model = Files.createTempDirectory("ecm-model").toFile();
			// For t1, every "partner" in the JSON becomes "other", so only tm has my:partner.
			Files.writeString(new File(model, "type.json").toPath(), tenant.equals("t1") ? type.replace("partner", "other") : type);
			contains("Done", cmd("ecmUploadModelForRepository " + repositoryId + " " + model + " true false"));
			contains("Done", cmd("ecmAddTenants -r " + repositoryId + " -t " + tenant));
			contains("cmis:document", cmd("ecmShowTypes " + repositoryId + " " + tenant));
		}
		contains("Done", cmd("ecmAddIndex " + repositoryId + " true my:partner cmis:createdBy"));
		// The index on tm lists quTy followed by the two properties given, and t1 must not get it.
		contains("[quTy, my:partner, cmis:createdBy]", cmd("ecmShowIndexes " + repositoryId + " tm"));
		assertFalse(cmd("ecmShowIndexes " + repositoryId + " t1").contains("my:partner"));
	}

	@Test
	public void backupCommands() throws Exception {
		String repositoryId = find("([0-9a-f]{24})",
				cmd("ecmCreate -ac acc4 -a app1 -u backup1 -v protected -t t1 -k 0123456789-key"));
		// The content database name is read from the repository display and used to block and
		// unblock writes.
		String contentDb = find("content db: (\\S+)", cmd("ecmShowRepository -r " + repositoryId + " -t t1"));
		contains("Done", cmd("ecmWriteBlock " + contentDb + " 1"));
		contains(contentDb, cmd("ecmWriteBlockList"));
		contains("Done", cmd("ecmWriteUnblock " + contentDb));
		assertFalse(cmd("ecmWriteBlockList").contains(contentDb));
	}

	@Test
	public void adminPagesAndVsiPing() throws Exception {
		StringBuilder body = new StringBuilder();
		assertEquals(200, get("/s/expert/admin/help", "admin", body));
		// The help page must mention the statJson page.
		assertTrue(body.toString().contains("statJson"));
		assertEquals(200, get("/s/expert/admin/list", "admin", body));
		assertEquals(200, get("/s/expert/admin/status", "admin", body));
		assertEquals(200, get("/s/expert/admin/stat", "admin", body));
		// pmonitor may open statJson but not the repository list; a user not in the list gets 403.
		assertEquals(403, get("/s/expert/admin/list", "pmonitor", body));
		body.setLength(0);
		assertEquals(200, get("/s/expert/admin/statJson", "pmonitor", body));
		assertTrue(body.toString().startsWith("{"));
		assertEquals(403, get("/s/expert/admin/list", "someone", body));
		// no virus scanner runs locally, so the scan of the test pattern finds nothing
		assertEquals(503, get("/vsiping", null, body));

	}

	@Test
	public void consoleRepositoryCommands() throws Exception {
		// 028 addresses the tunnel host services.<host>; the proxy setting points it at this server
		System.setProperty("http.proxyHost", "localhost");
		// System properties are global to the JVM, so both console tests set them again before
		// running.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		String key = "0123456789-key";
		contains("created", console("create-ecm-repository", "-n", "cons1", "-k", key, "-d", "Console", "-e", "by 028"));
		contains("cons1", console("list-ecm-repositories"));
		contains("added", console("add-ecm-tenant", "-n", "cons1", "-k", key, "-t", "tenant9"));
		contains("tenant9", console("display-ecm-repository", "-n", "cons1"));
		contains("executed", console("edit-ecm-repository", "-n", "cons1", "-k", key, "-o", "cons2"));
		// The key printed by reset-ecm-key replaces the old one, and the delete below must use it.
		String newKey = find("new key '([^']+)'", console("reset-ecm-key", "-n", "cons2"));
		contains("deleted", console("delete-ecm-repository", "-n", "cons2", "-k", newKey, "-t", "tenant9", "--silent"));
		contains("Number of Repositories: 0", console("list-ecm-repositories"));
	}

	@Test
	public void consoleEditKeepsTheVirusScan() throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		String key = "0123456789-key";
		console("create-ecm-repository", "-n", "scan1", "-k", key, "-v", "true");
		console("add-ecm-tenant", "-n", "scan1", "-k", key, "-t", "tenant8", "-v", "true");
		console("edit-ecm-repository", "-n", "scan1", "-k", key, "-o", "scan2");
		// After the rename, the tenant must still show its virus scan switched on.
		contains("Virus Scan    : on", console("display-ecm-repository", "-n", "scan2", "-t", "tenant8"));
		console("delete-ecm-repository", "-n", "scan2", "-k", key, "-t", "tenant8", "--silent");
	}

	private static String console(String command, String... options) {
		// Nine login tokens (command, account, host, user, password) come first, followed by the
		// caller's options.
		String[] args = new String[options.length + 9];
		String[] login = { command, "-a", "acc5", "-h", base, "-u", "admin", "-p", "pw" };
		System.arraycopy(login, 0, args, 0, login.length);
		System.arraycopy(options, 0, args, login.length, options.length);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		// System.out is redirected to capture ConsoleMain's output, and it is restored in finally
		// even when the run fails.
		System.setOut(new java.io.PrintStream(buffer, true));
		try {
			assertEquals(buffer.toString(), 0, com.sap.jpaas.infrastructure.console.ConsoleMain.run(args));
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static void contains(String expected, String text) {
		assertTrue(text, text.contains(expected));
	}

	/**
	 * Returns group 1 of the first match and fails with the whole text when nothing matches.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	private static String cmd(String command) throws IOException {
		StringBuilder body = new StringBuilder();
		int status = post(command, body);
		assertEquals(body.toString(), 200, status);
		return body.toString();
	}

	/**
	 * Sends the command as a raw UTF-8 body, with no Authorization header and no content type.
	 */
	private static int post(String command, StringBuilder body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/s/expert/extendedadmin").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(command.getBytes(StandardCharsets.UTF_8));
		}
		return read(c, body);
	}

	/**
	 * With a user, sends Basic authentication with that user and the fixed password "pw"; with
	 * null, sends no header.
	 */
	private static int get(String path, String user, StringBuilder body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		}
		return read(c, body);
	}

	/**
	 * Clears body first so one builder can be reused across calls. Reads the error stream for 400
	 * and above and skips reading when that stream is null.
	 */
	private static int read(HttpURLConnection c, StringBuilder body) throws IOException {
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		body.setLength(0);
		if (in != null) {
			body.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return status;
	}
}
