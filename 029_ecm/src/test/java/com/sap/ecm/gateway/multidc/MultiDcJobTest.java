/*
 * Runs two document servers as separate JVMs that share one in-memory MongoDB started in this
 * test's own JVM. Their zone settings are mirrored, so each names the other as its target. The
 * single test gives both content stores the identifier c1 and enables them. It then starts Multi
 * DC from the source, checks the reported peer and makes the target refresh. Next it creates a
 * document through CMIS on the source and triggers replication. Success is judged on disk: the
 * content.data files under each server's content directory, taken as relative paths, must match.
 */
package com.sap.ecm.gateway.multidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Multi-DC as an operator starts it: two document servers on one MongoDB, each with its own
 * content path and zone; the content store gets its identifier and is enabled, then Multi DC is
 * started from the source zone, and the content of a new document is replicated to the peer zone.
 */
public class MultiDcJobTest {

	/**
	 * Shared by both server processes through the ECM_MONGODB_SERVER setting handed to each of
	 * them.
	 */
	private static MongoServer mongo;
	private static DocumentServerProcess source;
	private static DocumentServerProcess target;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// The port is only known after bind, so the setting is built here and passed to both
		// processes; their main then skips starting a MongoDB of its own.
		String db = "ECM_MONGODB_SERVER=localhost:" + mongo.bind().getPort();
		// Zones are swapped for the peer: the source is z1 and targets z2, the target is z2 and
		// targets z1.
		source = new DocumentServerProcess(db, "ECM_MULTI_DC_SOURCE_ZONE=z1", "ECM_MULTI_DC_TARGET_ZONE=z2");
		target = new DocumentServerProcess(db, "ECM_MULTI_DC_SOURCE_ZONE=z2", "ECM_MULTI_DC_TARGET_ZONE=z1");
	}

	@AfterClass
	public static void stop() {
		// Both processes are closed before the shared MongoDB is shut down.
		source.close();
		target.close();
		mongo.shutdownNow();
	}

	@Test
	public void startInfoAndReplicateContentToThePeerZone() throws Exception {
		// Both servers get the same content store identifier c1 and an enabled store; the loop
		// fails on the first server whose answer lacks Done.
		for (DocumentServerProcess server : new DocumentServerProcess[] { source, target }) {
			assertTrue(server.command("ecmSetContentStoreIdentifier c1").contains("Done"));
			assertTrue(server.command("ecmEnableContentStore true").contains("Done"));
		}
		// The -s and -t URLs are the /multidc path below each server's base URL.
		String started = source.command("ecmMultiDcStart -s " + source.url() + "/multidc -t " + target.url() + "/multidc");
		assertTrue(started, started.contains("Multi DC has been started") && started.contains("Done"));
		String info = source.command("ecmMultiDcInfo");
		// The info must name the peer by zone z2 and by the target's base URL; the output is the
		// assertion message on failure.
		assertTrue(info, info.contains("Multi DC is started") && info.contains("zone=z2, url=" + target.url()));

		// the peer zone renews its cached Multi DC info at once (else within two minutes)
		assertTrue(target.command("ecmMultiDcContinue").contains("Done"));
		Session session = source.newRepository("mdc1", "acc1");
		byte[] text = "zone content".getBytes(StandardCharsets.UTF_8);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		p.put(PropertyIds.NAME, "d.txt");
		session.getRootFolder().createDocument(p, new ContentStreamImpl("d.txt", BigInteger.valueOf(text.length), "text/plain",
				new ByteArrayInputStream(text)), null);
		// The repository is named by the CMIS id the session reports, and -u passes the current
		// time in milliseconds.
		String replicated = source.command("ecmMultiDcReplicate -r " + session.getRepositoryInfo().getId() + " -t default -u "
				+ System.currentTimeMillis());
		assertTrue(replicated, replicated.contains("Done"));
		// One created document gives exactly one content.data file on the source, and the target
		// must hold the same relative paths, so the file was copied with the same layout.
		assertEquals(1, contentFiles(source.content).size());
		assertEquals(contentFiles(source.content), contentFiles(target.content));
	}

	/**
	 * Walks the whole tree and keeps each file whose name starts with content.data, relative to
	 * content, so the two servers' different temp directories compare equal. No match gives an
	 * empty list, and the stream is closed by try-with-resources.
	 */
	private static List<String> contentFiles(File content) throws IOException {
		List<String> files = new ArrayList<String>();
		try (Stream<Path> paths = Files.walk(content.toPath())) {
			paths.filter(path -> path.getFileName().toString().startsWith("content.data"))
					.forEach(path -> files.add(content.toPath().relativize(path).toString()));
		}
		return files;
	}
}
