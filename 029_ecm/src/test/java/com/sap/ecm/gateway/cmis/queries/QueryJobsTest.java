/*
 * Creates repository query1 over HTTP once for all tests, fills it through a CMIS browser-binding
 * session, then checks WHERE predicates, folder predicates, ordering, paging, aggregates, syntax
 * errors and ACL filtering. connect opens sessions that carry the repository name, key and user
 * headers. names runs a query and sorts the names unless an ORDER BY is given, so results compare
 * independent of server order. The tests share the three documents; resultsHonourAcls adds a
 * fourth and deletes it in finally, so counts and sums elsewhere stay at 3 documents and 26 bytes.
 */
package com.sap.ecm.gateway.cmis.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;

import com.sap.ecm.gateway.mongodb.servlet.EmbeddedDocumentServer;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * CMIS queries run as a client would: the web application in an embedded Tomcat against the
 * in-memory MongoDB stand-in, on /a/x1.txt (5 bytes), /a/b/y2.txt (20 bytes) and /z3.txt (1 byte).
 */
public class QueryJobsTest {

    /**
     * Sent as the key header and in the creation body, and sent again by every session from
     * connect.
     */
    private static final String KEY = "0123456789-key";
    private static EmbeddedDocumentServer server;
    private static String base;
    private static Session session;
    private static Folder a;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server object is built, so the server finds it on start.
        System.setProperty("HC_ACCOUNT", "testaccount");
        server = new EmbeddedDocumentServer();
        base = server.base;

        HttpURLConnection put = (HttpURLConnection) new URL(base + "/repositories/query1").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-EcmRepKeyEnc", KEY);
        put.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = put.getOutputStream()) {
            out.write(("{\"visibility\":\"protected\",\"key\":\"" + KEY + "\",\"appId\":\"testapp\"}").getBytes(StandardCharsets.UTF_8));
        }
        // 201 confirms the PUT created the repository; the fixture below depends on it.
        assertEquals(201, put.getResponseCode());

        session = connect("tester");
        a = session.getRootFolder().createFolder(props("cmis:folder", "a"));
        a.createDocument(props("cmis:document", "x1.txt"), content("12345"), null);
        a.createFolder(props("cmis:folder", "b")).createDocument(props("cmis:document", "y2.txt"), content("12345678901234567890"), null);
        session.getRootFolder().createDocument(props("cmis:document", "z3.txt"), content("1"), null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static Session connect(String user) {
        Map<String, String> p = new HashMap<String, String>();
        p.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        p.put(SessionParameter.BROWSER_URL, base + "/json");
        // SessionParameter.HEADER with suffixes .0, .1 and .2 adds three custom headers to every
        // request of the session.
        p.put(SessionParameter.HEADER + ".0", "X-EcmRepUniqueNameEnc:query1");
        p.put(SessionParameter.HEADER + ".1", "X-EcmRepKeyEnc:" + KEY);
        p.put(SessionParameter.HEADER + ".2", "X-EcmUserEnc:" + user);
        SessionFactoryImpl factory = SessionFactoryImpl.newInstance();
        // An extra request lists the repositories visible with these headers and takes the first
        // one's id.
        p.put(SessionParameter.REPOSITORY_ID, factory.getRepositories(p).get(0).getId());
        return factory.createSession(p);
    }

    private static Map<String, Object> props(String type, String name) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put(PropertyIds.OBJECT_TYPE_ID, type);
        p.put(PropertyIds.NAME, name);
        return p;
    }

    private static ContentStreamImpl content(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count; these ASCII texts give 5, 20 and 1 bytes.
        // The stream name "c.txt" is not the document name, which comes from props.
        return new ContentStreamImpl("c.txt", BigInteger.valueOf(bytes.length), "text/plain", new ByteArrayInputStream(bytes));
    }

    private static List<String> names(Session s, String where, String orderBy) {
        List<String> result = new ArrayList<String>();
        for (QueryResult row : s.query("SELECT cmis:name FROM cmis:document WHERE " + where
                + (orderBy == null ? "" : " ORDER BY " + orderBy), false)) {
            result.add((String) row.getPropertyValueByQueryName("cmis:name"));
        }
        // Sorted only without ORDER BY, so ordered queries keep the order the server returned.
        if (orderBy == null) {
            Collections.sort(result);
        }
        return result;
    }

    private static List<String> list(String... names) {
        List<String> result = new ArrayList<String>();
        Collections.addAll(result, names);
        return result;
    }

    @Test
    public void whereSelectsByComparisonsListsLikeNullAndLogic() {
        assertEquals(list("x1.txt"), names(session, "cmis:name = 'x1.txt'", null));
        assertEquals(list("x1.txt", "y2.txt"), names(session, "cmis:name <> 'z3.txt'", null));
        // Lengths are 5, 20 and 1, so only y2.txt, with 20 bytes, exceeds 10.
        assertEquals(list("y2.txt"), names(session, "cmis:contentStreamLength > 10", null));
        assertEquals(list("z3.txt"), names(session, "cmis:contentStreamLength < 2", null));
        assertEquals(list("x1.txt", "z3.txt"), names(session, "cmis:name IN ('x1.txt', 'z3.txt', 'none')", null));
        assertEquals(list("y2.txt"), names(session, "cmis:name LIKE 'y%'", null));
        // Every document was created with a name, so none matches.
        assertEquals(list(), names(session, "cmis:name IS NULL", null));
        // x1.txt (5 bytes) makes the AND false and the NOT true; y2.txt has 20 bytes and matches
        // '_2%', so NOT is false and the name is not 'none'; z3.txt (1 byte) is kept like x1.txt.
        assertEquals(list("x1.txt", "z3.txt"),
                names(session, "NOT (cmis:contentStreamLength > 10 AND cmis:name LIKE '_2%') OR cmis:name = 'none'", null));
    }

    @Test
    public void inFolderAndInTreeSelectByParents() {
        // IN_FOLDER takes only direct children of a; IN_TREE also reaches y2.txt inside a/b.
        assertEquals(list("x1.txt"), names(session, "IN_FOLDER('" + a.getId() + "')", null));
        assertEquals(list("x1.txt", "y2.txt"), names(session, "IN_TREE('" + a.getId() + "')", null));
    }

    @Test
    public void orderByAndPaging() {
        assertEquals(list("z3.txt", "y2.txt", "x1.txt"), names(session, "cmis:name LIKE '%'", "cmis:name DESC"));
        List<String> page = new ArrayList<String>();
        // In ascending order x1, y2, z3: skipTo(1) passes over x1.txt and getPage(1) holds one
        // row, y2.txt.
        for (QueryResult row : session.query("SELECT cmis:name FROM cmis:document ORDER BY cmis:name", false).skipTo(1).getPage(1)) {
            page.add((String) row.getPropertyValueByQueryName("cmis:name"));
        }
        assertEquals(list("y2.txt"), page);
    }

    @Test
    public void countAndSumAggregate() {
        QueryResult row = session.query("SELECT COUNT(*), SUM(cmis:contentStreamLength) FROM cmis:document", false).iterator().next();
        assertEquals(BigInteger.valueOf(3), row.getPropertyValueById("COUNT_OF_STAR"));
        // Three documents, and 5 + 20 + 1 = 26 bytes.
        assertEquals(BigInteger.valueOf(26), row.getPropertyValueById("SUM_OF_cmis:contentStreamLength"));
    }

    @Test
    public void malformedQueryIsAnInvalidArgument() {
        try {
            // hasNext forces the lazily run query to reach the server, where the incomplete WHERE
            // fails.
            session.query("SELECT cmis:name FROM cmis:document WHERE", false).iterator().hasNext();
            fail();
        } catch (CmisInvalidArgumentException expected) {
        }
    }

    @Test
    public void resultsHonourAcls() {
        Document secret = session.getRootFolder().createDocument(props("cmis:document", "secret.txt"), content("s"), null);
        try {
            List<Ace> aces = new ArrayList<Ace>();
            aces.add(session.getObjectFactory().createAce("tester", Collections.singletonList("cmis:all")));
            // The document's current entries are passed as the entries to remove, so afterwards
            // only tester holds any permission on it.
            secret.applyAcl(aces, session.getAcl(secret, false).getAces(), AclPropagation.OBJECTONLY);
            assertEquals(list("secret.txt", "x1.txt"), names(session, "cmis:name IN ('secret.txt', 'x1.txt')", null));
            // A second session as user other sees x1.txt but not secret.txt.
            assertEquals(list("x1.txt"), names(connect("other"), "cmis:name IN ('secret.txt', 'x1.txt')", null));
        } finally {
            secret.delete();
        }
    }
}
