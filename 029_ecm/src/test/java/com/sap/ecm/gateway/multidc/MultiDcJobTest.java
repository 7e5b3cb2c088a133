package com.sap.ecm.gateway.multidc;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Multi-DC as an operator starts it: two document servers on one MongoDB, each with its own
 * content path and zone; the content store gets its identifier and is enabled, then Multi DC is
 * started from the source zone.
 */
public class MultiDcJobTest {

	private static MongoServer mongo;
	private static DocumentServerProcess source;
	private static DocumentServerProcess target;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		String db = "ECM_MONGODB_SERVER=localhost:" + mongo.bind().getPort();
		source = new DocumentServerProcess(db, "ECM_MULTI_DC_SOURCE_ZONE=z1", "ECM_MULTI_DC_TARGET_ZONE=z2");
		target = new DocumentServerProcess(db, "ECM_MULTI_DC_SOURCE_ZONE=z2", "ECM_MULTI_DC_TARGET_ZONE=z1");
	}

	@AfterClass
	public static void stop() {
		source.close();
		target.close();
		mongo.shutdownNow();
	}

	@Test
	public void startAndInfo() throws Exception {
		for (DocumentServerProcess server : new DocumentServerProcess[] { source, target }) {
			assertTrue(server.command("ecmSetContentStoreIdentifier c1").contains("Done"));
			assertTrue(server.command("ecmEnableContentStore true").contains("Done"));
		}
		String started = source.command("ecmMultiDcStart -s " + source.url() + "/multidc -t " + target.url() + "/multidc");
		assertTrue(started, started.contains("Multi DC has been started") && started.contains("Done"));
		String info = source.command("ecmMultiDcInfo");
		assertTrue(info, info.contains("Multi DC is started") && info.contains("zone=z2, url=" + target.url()));
	}
}
