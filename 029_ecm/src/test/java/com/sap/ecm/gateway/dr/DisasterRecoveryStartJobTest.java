package com.sap.ecm.gateway.dr;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Disaster recovery start as an operator runs it: the recovery landscape (a second document server,
 * on the same MongoDB as a replicated one would be) gets its content store activated by the source.
 */
public class DisasterRecoveryStartJobTest {

	private static MongoServer mongo;
	private static DocumentServerProcess source;
	private static DocumentServerProcess recovery;

	@BeforeClass
	public static void start() throws Exception {
		// In-memory MongoDB on a free port. Both processes get the same address, so they share one
		// database.
		mongo = new MongoServer(new MemoryBackend());
		String db = "ECM_MONGODB_SERVER=localhost:" + mongo.bind().getPort();
		source = new DocumentServerProcess(db);
		recovery = new DocumentServerProcess(db);
	}

	@AfterClass
	public static void stop() {
		source.close();
		recovery.close();
		mongo.shutdownNow();
	}

	@Test
	public void startReplication() throws Exception {
		// Both sides need the same content store identifier and an enabled content store before
		// the start command.
		for (DocumentServerProcess server : new DocumentServerProcess[] { source, recovery }) {
			assertTrue(server.command("ecmSetContentStoreIdentifier c1").contains("Done"));
			assertTrue(server.command("ecmEnableContentStore true").contains("Done"));
		}
		// The target is the recovery process URL plus /disasterrecovery, and the state must report
		// exactly that as targetSystemUrl.
		String started = source.command("ecmDisasterRecoveryStart " + recovery.url() + "/disasterrecovery");
		assertTrue(started, started.startsWith("Done"));
		String state = source.command("ecmDisasterRecoveryState");
		assertTrue(state, state.contains("targetSystemUrl=" + recovery.url() + "/disasterrecovery"));
	}
}
