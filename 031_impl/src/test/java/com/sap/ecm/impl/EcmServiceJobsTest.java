/*
 * Deploys the sibling module's document server web application in an embedded Tomcat on a port
 * chosen by the system, backed by an in-memory MongoDB. The client reaches it through the
 * ecm.server.url property. Each test calls EcmServiceImpl directly with a repository name of its
 * own, since all tests share one server and one database. The tests cover create, connect and read
 * back; a wrong key; a duplicate create; deleting a non-empty repository; and ACL grants to extra
 * principals. options and properties build the common repository settings and CMIS properties.
 */
package com.sap.ecm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sap.ecm.api.EcmService;
import com.sap.ecm.api.RepositoryAlreadyExistsException;
import com.sap.ecm.api.RepositoryNotEmptyException;
import com.sap.ecm.api.RepositoryOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The client API's jobs as an application runs them, against the document server web application
 * (029_ecm's src/main/webapp) in an embedded Tomcat on the in-memory MongoDB stand-in.
 */
public class EcmServiceJobsTest {

    /**
     * Key that every repository here is created with and connected by.
     */
    private static final String KEY = "0123456789-app-key";
    private static MongoServer mongo;
    private static Tomcat tomcat;
    /**
     * JUnit 4 creates one test instance per test method, so each test gets its own EcmServiceImpl.
     */
    private final EcmService ecm = new EcmServiceImpl();

    @BeforeClass
    public static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // The server settings are system properties set before Tomcat starts the web application.
        System.setProperty("ECM_MONGODB_SERVER", "localhost:" + mongo.bind().getPort());
        System.setProperty("ECM_RUNS_IN_TEST_MODE", "true");
        System.setProperty("ECM_RUNS_LOCAL", "true");
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("ecm-tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        // Resolved from the working directory, which must be this module's directory for
        // ../029_ecm to point at the web application.
        tomcat.addWebapp("/n", new File("../029_ecm/src/main/webapp").getAbsolutePath());
        tomcat.start();
        // The client endpoint is the /json path of the web application, at the port known only
        // after start.
        System.setProperty("ecm.server.url", "http://localhost:" + tomcat.getConnector().getLocalPort() + "/n/json");
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        mongo.shutdownNow();
    }

    @Test
    public void repositoryIsCreatedAndHoldsFoldersAndDocuments() throws Exception {
        assertNotNull(ecm.createRepository(options("app-store")));
        Session session = ecm.connect("app-store", KEY);
        Folder folder = session.getRootFolder().createFolder(properties("cmis:folder", "invoices"));
        byte[] text = "invoice 1".getBytes(StandardCharsets.UTF_8);
        Document document = folder.createDocument(properties("cmis:document", "i1.txt"),
                new ContentStreamImpl("i1.txt", BigInteger.valueOf(text.length), "text/plain",
                        new ByteArrayInputStream(text)), null);

        // A second, separate session reads by path, so the folder, the document id and the content
        // are checked through the server again.
        Session again = ecm.connect("app-store", KEY);
        Document read = (Document) again.getObjectByPath("/invoices/i1.txt");
        assertEquals(document.getId(), read.getId());
        try (InputStream in = read.getContentStream().getStream()) {
            assertEquals("invoice 1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test(expected = CmisPermissionDeniedException.class)
    public void wrongKeyIsRefused() throws Exception {
        ecm.createRepository(options("app-keyed"));
        ecm.connect("app-keyed", "not-the-key-0000");
    }

    @Test(expected = RepositoryAlreadyExistsException.class)
    public void sameRepositoryCannotBeCreatedTwice() throws Exception {
        // The second create with the same unique name must throw; no other test uses this name.
        ecm.createRepository(options("app-twice"));
        ecm.createRepository(options("app-twice"));
    }

    @Test
    public void repositoryWithObjectsIsOnlyDeletedByForce() throws Exception {
        ecm.createRepository(options("app-full"));
        ecm.connect("app-full", KEY).getRootFolder().createFolder(properties("cmis:folder", "keep"));
        try {
            ecm.deleteRepository("app-full", KEY);
            fail("a repository that holds objects must not be deleted");
        } catch (RepositoryNotEmptyException expected) {
        }
        ecm.forceDeleteRepositoryForAllTenants("app-full", KEY);
        try {
            ecm.connect("app-full", KEY);
            fail("the repository must be gone");
        } catch (CmisObjectNotFoundException expected) {
        }
    }

    @Test
    public void additionalPrincipalsOpenWhatTheirAclGrants() throws Exception {
        ecm.createRepository(options("app-team"));
        Session alice = ecm.connectForUser("app-team", KEY, "alice");
        Folder folder = alice.getRootFolder().createFolder(properties("cmis:folder", "team"));
        String team = "team a+b";
        folder.applyAcl(Collections.singletonList(alice.getObjectFactory().createAce(team, Arrays.asList("cmis:read"))),
                Collections.singletonList(alice.getObjectFactory().createAce("{sap:builtin}everyone",
                        Arrays.asList("cmis:all"))), AclPropagation.REPOSITORYDETERMINED);

        assertFalse(ecm.connectForUser("app-team", KEY, "bob").getRootFolder().getChildren().iterator().hasNext());
        Session member = ecm.connectForUser("app-team", KEY, null, "bob", null, Arrays.asList("other", team));
        assertEquals("team", member.getRootFolder().getChildren().iterator().next().getName());
    }

    /**
     * Protected visibility, application shop and KEY for each repository; only the unique name
     * varies.
     */
    private static RepositoryOptions options(String uniqueName) {
        RepositoryOptions options = new RepositoryOptions();
        options.setUniqueName(uniqueName);
        options.setRepositoryKey(KEY);
        options.setVisibility(RepositoryOptions.Visibility.PROTECTED);
        options.setApplicationId("shop");
        return options;
    }

    /**
     * Minimal CMIS properties for a create: the object type id and the name.
     */
    private static Map<String, Object> properties(String type, String name) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, type);
        properties.put(PropertyIds.NAME, name);
        return properties;
    }
}
