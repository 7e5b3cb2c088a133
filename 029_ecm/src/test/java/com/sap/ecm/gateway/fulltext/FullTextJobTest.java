/*
 * Starts ElasticsearchStandIn on a free port and a document server process pointed at it. The test
 * creates repository ft1 and turns on full text search, first for the server and then for that
 * repository. Through a new session it adds a document and polls a CONTAINS query until the
 * document is found. It then checks that an absent word matches nothing and runs the statistics
 * and reindex commands for tenant "default".
 */
package com.sap.ecm.gateway.fulltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

import standin.elasticsearch.ElasticsearchStandIn;

/**
 * Full text as an operator and a CMIS client use it: the document server with the Elasticsearch
 * stand-in; full text enabled for a repository, a document indexed, a CONTAINS query finds it.
 */
public class FullTextJobTest {

	private static ElasticsearchStandIn elastic;
	private static DocumentServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		elastic = new ElasticsearchStandIn();
		// Port 0 lets the server choose a free port; the port it returns goes to the document
		// server as its search host setting.
		int port = elastic.start(0);
		server = new DocumentServerProcess("ECM_ELASTICSEARCH_SERVER=localhost:" + port);
	}

	@AfterClass
	public static void stop() {
		// The document server is closed first, while its search backend is still running.
		server.close();
		elastic.stop();
	}

	@Test
	public void containsQueryFindsIndexedDocument() throws Exception {
		Session session = server.newRepository("ft1", "acc1");
		String repositoryId = session.getRepositoryInfo().getId();
		// The result of this server-wide switch is not checked; only the per-repository switch
		// below is asserted.
		server.command("ecmEnableFullTextSearch -e true");
		String enabled = server.command("ecmEnableFullTextSearchForRepo -r " + repositoryId + " -e true");
		assertTrue(enabled, enabled.contains("Done"));
		// A new session is opened after full text is switched on for the repository.
		session = server.connect("ft1", "acc1");

		Map<String, Object> props = new HashMap<String, Object>();
		props.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		props.put(PropertyIds.NAME, "fox.txt");
		byte[] text = "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
		Document doc = session.getRootFolder().createDocument(props, new ContentStreamImpl("fox.txt",
				BigInteger.valueOf(text.length), "text/plain", new ByteArrayInputStream(text)), null);

		String found = null;
		// Up to 100 attempts with 100 ms pauses, about ten seconds. If found is still null
		// afterwards, the assertEquals below fails.
		for (int i = 0; i < 100 && found == null; i++) {
			for (org.apache.chemistry.opencmis.client.api.QueryResult hit : session.query(
					"SELECT cmis:objectId FROM cmis:document WHERE CONTAINS('fox')", false)) {
				found = hit.getPropertyValueById(PropertyIds.OBJECT_ID);
			}
			Thread.sleep(100);
		}
		assertEquals(doc.getId(), found);
		// Runs only after the document was found, so an empty result comes from the word, not from
		// indexing that has not finished.
		assertFalse(session.query("SELECT cmis:objectId FROM cmis:document WHERE CONTAINS('elephant')", false)
				.iterator().hasNext());

		String tenant = "default";
		// The statistics output must contain the heading "Elasticsearch Statistics".
		String statistics = server.command("ecmShowFullTextElasticSearchStatistics -r " + repositoryId + " -t " + tenant);
		assertTrue(statistics, statistics.contains("Elasticsearch Statistics"));
		String reindex = server.command("ecmReindex -r " + repositoryId + " -t " + tenant);
		assertTrue(reindex, reindex.contains("Done"));
	}
}
