/*
 * Runs the document server's administration and CMIS endpoints end to end with one embedded server
 * shared by every test of the class. start builds the server before the first test and keeps its
 * base URL in base, which http (plain REST calls for repository administration) and connect
 * (OpenCMIS browser-binding sessions) both put in front of their paths; stop shuts it down after
 * the last test. Tests that need a repository create their own uniquely named one with the same
 * KEY, so they share no objects but do share the server and any setting changed globally on it.
 * Some tests also call server-side wrapper and stream classes directly, without going through
 * HTTP.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.ChangeEvent;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.junit.AfterClass;

import com.sap.ecm.gateway.api.wrapper.FullTextCommandWrapper;
import com.sap.ecm.gateway.commons.util.ContentInputStream;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusScannerException;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The CMIS jobs of the document server, run as a client would: the web application (web.xml of
 * src/main/webapp) in an embedded Tomcat against the in-memory MongoDB stand-in.
 */
public class CmisJobsTest {

	/**
	 * Repository key used to create every test repository and also sent as the X-EcmRepKeyEnc
	 * header on every plain HTTP call made by http; a key like "short" is refused with 400 in
	 * repositoryIsCreatedReadAndDeleted.
	 */
	private static final String KEY = "0123456789-key";
	private static EmbeddedDocumentServer server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the server is constructed, so any code that reads the property while the
		// server starts already sees the value.
		System.setProperty("HC_ACCOUNT", "testaccount");
		server = new EmbeddedDocumentServer();
		// Base URL of the running server; http and connect both depend on it, so neither may be
		// called before start has run.
		base = server.base;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void repositoryIsCreatedReadAndDeleted() throws Exception {
		assertEquals(201, http("PUT", "/repositories/admin1", repoJson(KEY), null));
		StringBuilder body = new StringBuilder();
		// Creating the same repository name a second time must answer 409, and the body must carry
		// the error code text checked on the next line.
		assertEquals(409, http("PUT", "/repositories/admin1", repoJson(KEY), body));
		assertTrue(body.toString(), body.toString().startsWith("Error code 002"));
		// A different name does not help when the key is too weak: "short" is refused with 400
		// before any repository is created.
		assertEquals(400, http("PUT", "/repositories/admin2", repoJson("short"), null));

		Session session = connect("admin1", KEY, false);
		assertEquals("admin1", session.getRepositoryInfo().getName());
		session.getRootFolder().createFolder(folderProps("f"));
		try {
			connect("admin1", "wrong-key-123", false);
			fail("a wrong repository key must be refused");
		} catch (CmisPermissionDeniedException expected) {
		}

		// http appends to the builder instead of replacing its text, so the previous response must
		// be cleared before it is reused.
		body.setLength(0);
		// A plain DELETE of the repository, which at this point holds the folder "f", is refused
		// with 403; only the /force/full variant below removes it, after which GET answers 404.
		assertEquals(403, http("DELETE", "/repositories/admin1", null, body));
		assertTrue(body.toString(), body.toString().startsWith("Error code 003"));
		body.setLength(0);
		assertEquals(body.toString(), 200, http("DELETE", "/repositories/admin1/force/full", null, body));
		assertEquals(404, http("GET", "/repositories/admin1", null, null));
	}

	@Test
	public void foldersAndDocumentsAreCreatedReadAndNavigated() throws Exception {
		Session session = newRepository("nav1");
		Folder root = session.getRootFolder();
		Folder a = root.createFolder(folderProps("a"));
		Folder b = a.createFolder(folderProps("b"));
		Document doc = b.createDocument(docProps("d.txt"), content("hello document"), null);

		assertEquals("hello document", read(session.getContentStream(doc)));
		// Offset 6 and length 3 on "hello document" select bytes 6 to 8, that is "doc".
		ContentStream range = session.getContentStream(doc, null, BigInteger.valueOf(6), BigInteger.valueOf(3));
		assertEquals("doc", read(range));

		assertEquals("a", root.getChildren().iterator().next().getName());
		// Depth -1 asks for all levels, so the tree holds b with d.txt under it.
		List<Tree<org.apache.chemistry.opencmis.client.api.FileableCmisObject>> descendants = a.getDescendants(-1);
		assertEquals("b", descendants.get(0).getItem().getName());
		assertEquals("d.txt", descendants.get(0).getChildren().get(0).getItem().getName());
		// The folder tree lists folders only, so below a there is just b, giving a size of 1.
		assertEquals(1, a.getFolderTree(-1).size());
		assertEquals(b.getId(), doc.getParents().get(0).getId());
		assertEquals(doc.getId(), session.getObjectByPath("/a/b/d.txt").getId());
		// A document may be created with a null content stream.
		assertEquals("empty.txt", b.createDocument(docProps("empty.txt"), null, null).getName());

		try {
			b.createDocument(docProps("d.txt"), content("x"), null);
			fail("a second object of the same name in one folder must be refused");
		} catch (CmisBaseException expected) {
		}
	}

	@Test
	public void objectsAreUpdatedMovedAndDeleted() throws Exception {
		Session session = newRepository("upd1");
		Folder root = session.getRootFolder();
		Folder source = root.createFolder(folderProps("src"));
		Folder target = root.createFolder(folderProps("dst"));
		Document doc = source.createDocument(docProps("old.txt"), content("x"), null);
		// Taken before the rename; the rename changes the server's change token, so this value is
		// outdated afterwards.
		String staleToken = doc.getChangeToken();

		Map<String, Object> rename = new HashMap<String, Object>();
		rename.put(PropertyIds.NAME, "new.txt");
		ObjectId renamed = doc.updateProperties(rename, true);
		assertEquals("new.txt", session.getObject(renamed).getName());
		try {
			// Goes through the low-level binding so the old token can be passed explicitly in a
			// Holder; the server must answer with an update conflict.
			session.getBinding().getObjectService().updateProperties(session.getRepositoryInfo().getId(),
					new org.apache.chemistry.opencmis.commons.spi.Holder<String>(doc.getId()),
					new org.apache.chemistry.opencmis.commons.spi.Holder<String>(staleToken),
					session.getObjectFactory().convertProperties(rename, session.getTypeDefinition("cmis:document"), null, null), null);
			fail("an outdated change token must be refused");
		} catch (CmisUpdateConflictException expected) {
		}

		// move returns a fileable object, hence the cast; source is passed as the folder the
		// document is taken out of.
		Document moved = (Document) ((Document) session.getObject(renamed)).move(source, target);
		assertEquals(target.getId(), moved.getParents().get(0).getId());
		// true deletes all versions; afterwards target must have no children left.
		moved.delete(true);
		assertFalse(target.getChildren().iterator().hasNext());

		source.createFolder(folderProps("inner")).createDocument(docProps("t.txt"), content("t"), null);
		// With continue-on-failure set, deleteTree returns the ids it could not delete, so an
		// empty list means the folder, its subfolder and the document were all removed.
		assertTrue(source.deleteTree(true, UnfileObject.DELETE, true).isEmpty());

		try {
			root.delete(true);
			fail("the root folder must not be deleted");
		} catch (CmisBaseException expected) {
		}
	}

	@Test
	public void documentsAreVersioned() throws Exception {
		// The session newRepository returns is not used; the repository is reopened with the
		// versioning header so documents created in it can be checked out.
		newRepository("ver1");
		Session session = connect("ver1", KEY, true);
		Document doc = session.getRootFolder().createDocument(docProps("v.txt"), content("v1"), null);
		ObjectId pwcId = doc.checkOut();
		Document pwc = (Document) session.getObject(pwcId);
		// Major check-in with new content "v2" and the comment "second"; the version series then
		// holds v1 and v2, which is why two versions are expected.
		ObjectId v2 = pwc.checkIn(true, null, content("v2"), "second");
		assertEquals("v2", read(session.getContentStream(v2)));
		assertEquals(2, ((Document) session.getObject(v2)).getAllVersions().size());
	}

	@Test
	public void aclsTypesAndChangeLogAreServed() throws Exception {
		Session session = newRepository("acl1");
		Folder folder = session.getRootFolder().createFolder(folderProps("shared"));
		List<Ace> aces = new ArrayList<Ace>();
		aces.add(session.getObjectFactory().createAce("reader1", Collections.singletonList("cmis:read")));
		Acl acl = folder.applyAcl(aces, null, AclPropagation.REPOSITORYDETERMINED);
		// Any ACE whose principal is reader1 counts; the full ACL returned by applyAcl is used
		// only as the failure message.
		boolean found = false;
		for (Ace ace : session.getAcl(folder, false).getAces()) {
			found |= ace.getPrincipalId().equals("reader1");
		}
		assertTrue(String.valueOf(acl), found);

		TypeDefinition docType = session.getTypeDefinition("cmis:document");
		assertEquals("cmis:document", docType.getId());
		// A new document subtype is built with every attribute set explicitly, then created and
		// read back by id to check its parent.
		DocumentTypeDefinitionImpl newType = new DocumentTypeDefinitionImpl();
		newType.setId("test:invoice");
		newType.setLocalName("invoice");
		newType.setQueryName("test:invoice");
		newType.setDisplayName("invoice");
		newType.setDescription("invoice");
		newType.setLocalNamespace("test");
		newType.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
		newType.setParentTypeId("cmis:document");
		newType.setIsCreatable(true);
		newType.setIsFileable(true);
		newType.setIsQueryable(true);
		newType.setIsFulltextIndexed(false);
		newType.setIsIncludedInSupertypeQuery(true);
		newType.setIsControllableAcl(true);
		newType.setIsControllablePolicy(false);
		newType.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
		newType.setIsVersionable(false);
		session.createType(newType);
		assertEquals("cmis:document", session.getTypeDefinition("test:invoice").getParentTypeId());

		// the change log is switched on per repository by the administrator
		MongoServiceCommandWrapper.setForRepository(session.getRepositoryInfo().getId(), null, "acl1", null, null, true,
				24L * 3600 * 1000, null, null, null, null);
		// Created after the change log was switched on, so at least one CREATED event must now be
		// listed.
		session.getRootFolder().createFolder(folderProps("logged"));
		boolean logged = false;
		// A null token reads the log from its start, with properties and up to 100 entries.
		for (ChangeEvent event : session.getContentChanges(null, true, 100).getChangeEvents()) {
			logged |= event.getChangeType() == ChangeType.CREATED;
		}
		assertTrue(logged);
		try {
			// A non-numeric change log token must be refused as an invalid argument.
			session.getContentChanges("notanumber", true, 100);
			fail("a change log token that is no number must be refused");
		} catch (CmisInvalidArgumentException expected) {
		}
	}

	/**
	 * The timeout fails the test if the second computation does not end once the stop flag is set.
	 */
	@Test(timeout = 60000)
	public void searchPathComputationEndsWhileStopped() throws Exception {
		Session session = newRepository("path1");
		String repositoryId = session.getRepositoryInfo().getId();
		Folder a = session.getRootFolder().createFolder(folderProps("a"));
		Folder b = session.getRootFolder().createFolder(folderProps("b"));
		// First run before the move, so that moving a into b gives one path change to propagate in
		// the second run.
		FullTextCommandWrapper.computeSearchPath(repositoryId, "default", null);
		a.move(session.getRootFolder(), b);
		// The flag is global, so the finally block clears it even when the computation throws,
		// keeping it from affecting later tests.
		MongoServiceCommandWrapper.setGeneralString("searchPathCompStop:*", true);
		try {
			FullTextCommandWrapper.computeSearchPath(repositoryId, "default", null);
		} finally {
			MongoServiceCommandWrapper.setGeneralString("searchPathCompStop:*", false);
		}
		String progress = FullTextCommandWrapper.showSearchPathProgress(repositoryId, "default", false);
		// The trailing space makes the match exact, so for example a count of 10 does not pass.
		assertTrue(progress, progress.contains("Number of propagate: 1 "));
	}

	@Test
	public void contentIsHashedWhenAnAllowedVirusScanFails() throws Exception {
		byte[] bytes = "scanned content".getBytes(StandardCharsets.UTF_8);
		// Expected hash value: the prefix followed by the lowercase hex SHA-256 digest of the same
		// bytes the stream reads.
		String sha = "{sha-256}" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		// Covers both a scanner-specific exception and an unrelated runtime exception; the hash
		// must come out the same in either case.
		for (RuntimeException failure : new RuntimeException[] { new EcmVirusScannerException("scanner down"), new IllegalStateException("scanner broken") }) {
			// Dynamic proxy whose every method throws the current failure, standing in for a
			// scanner that cannot work.
			EcmVirusHelper scanner = (EcmVirusHelper) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { EcmVirusHelper.class }, (proxy, method, args) -> { throw failure; });
			ContentInputStream in = new ContentInputStream(new ByteArrayInputStream(bytes), "s.txt", "text/plain",
					new File(System.getProperty("java.io.tmpdir")), 1024, -1, false, true, true, "default",
					Collections.singletonList("SHA-256"), null, null) {
				// Overridden so the stream uses the failing proxy instead of looking up a scanner
				// for the profile.
				protected EcmVirusHelper getVsiInstance(String vsProfileName) {
					return scanner;
				}
			};
			// Reads the stream to its end so the hash covers all the bytes before it is requested.
			in.readAllBytes();
			// The failure's message names which of the two cases went wrong.
			assertEquals(failure.getMessage(), Collections.singletonList(sha), in.getHashesAsPropValues());
		}
	}

	@Test
	public void persistenceTestAnswersPong() throws Exception {
		StringBuilder body = new StringBuilder();
		assertEquals(body.toString(), 200, http("GET", "/persistencetest", null, body));
		assertTrue(body.toString(), body.toString().contains("persistencePong"));
	}

	/**
	 * Creates the repository with KEY, requires 201, and opens a session without the versioning
	 * header.
	 */
	private static Session newRepository(String name) throws IOException {
		assertEquals(201, http("PUT", "/repositories/" + name, repoJson(KEY), null));
		return connect(name, KEY, false);
	}

	/**
	 * Browser-binding session whose repository, key and user travel as custom headers, numbered
	 * from .0 upwards; the versioning header is added as the fourth one only when requested.
	 */
	private static Session connect(String name, String key, boolean versionable) {
		Map<String, String> p = new HashMap<String, String>();
		p.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
		p.put(SessionParameter.BROWSER_URL, base + "/json");
		p.put(SessionParameter.HEADER + ".0", "X-EcmRepUniqueNameEnc:" + name);
		p.put(SessionParameter.HEADER + ".1", "X-EcmRepKeyEnc:" + key);
		p.put(SessionParameter.HEADER + ".2", "X-EcmUserEnc:tester");
		if (versionable) {
			p.put(SessionParameter.HEADER + ".3", "X-CmisDocVersionable:true");
		}
		SessionFactoryImpl factory = SessionFactoryImpl.newInstance();
		// A session needs a repository id, so the first repository the endpoint lists for these
		// headers is taken.
		p.put(SessionParameter.REPOSITORY_ID, factory.getRepositories(p).get(0).getId());
		return factory.createSession(p);
	}

	/**
	 * Request body for PUT /repositories/<name>, with the given key and fixed visibility and app
	 * id.
	 */
	private static String repoJson(String key) {
		return "{\"visibility\":\"protected\",\"key\":\"" + key + "\",\"appId\":\"testapp\"}";
	}

	/**
	 * Returns the HTTP status; when body is given, the response text, or the error text for status
	 * 400 and above, is appended to it.
	 */
	private static int http(String method, String path, String json, StringBuilder body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-EcmRepKeyEnc", KEY);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// The error stream can be null when the response has no body, so nothing is appended in
		// that case.
		if (body != null && in != null) {
			body.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return status;
	}

	private static Map<String, Object> folderProps(String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		p.put(PropertyIds.NAME, name);
		return p;
	}

	private static Map<String, Object> docProps(String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		p.put(PropertyIds.NAME, name);
		return p;
	}

	private static ContentStream content(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The length is the number of UTF-8 bytes, not characters; the file name is always
		// "c.txt".
		return new ContentStreamImpl("c.txt", BigInteger.valueOf(bytes.length), "text/plain", new ByteArrayInputStream(bytes));
	}

	private static String read(ContentStream stream) throws IOException {
		// Reads the whole stream as UTF-8 and closes it afterwards.
		try (InputStream in = stream.getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
