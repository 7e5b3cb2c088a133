package com.sap.ecm.gateway.clustergrouprepo;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The cluster group commands of an operator against a landscape MongoDB (its stand-in): the
 * cluster joins the group, its entry and a selection strategy for new repositories are stored
 * there, then the cluster leaves.
 */
public class ClusterGroupRepoJobTest {

	private static MongoServer landscape;
	private static DocumentServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		landscape = new MongoServer(new MemoryBackend());
		// bind() without arguments takes a free port; the test reads it back below instead of
		// fixing one.
		landscape.bind();
		server = new DocumentServerProcess();
	}

	@AfterClass
	public static void stop() {
		// Server first, then the landscape db it was connected to.
		server.close();
		landscape.shutdownNow();
	}

	@Test
	public void entriesAndStrategyAreKeptInTheLandscapeDb() throws Exception {
		String mongo = "localhost:" + landscape.getLocalAddress().getPort();
		// in test mode the client waits only 100 ms for the landscape db; the first connect may take longer
		String added = "";
		// Up to 50 tries until the output contains Done; the last output becomes the failure
		// message.
		for (int i = 0; i < 50 && !added.contains("Done"); i++) {
			added = server.command("ecmAddToClusterGroupRepo -mc " + mongo + " -cu " + server.url());
		}
		assertTrue(added, added.contains("Done"));
		String local = server.command("ecmShowLocalClusterGroupRepoEntry");
		assertTrue(local, local.contains(mongo));
		String entries = server.command("ecmShowClusterGroupRepoEntries");
		assertTrue(entries, entries.contains(server.url()));

		String set = server.command("ecmSetClusterGroupRepoStrategy -c " + server.url() + " -r acc1#rep.*");
		assertTrue(set, set.contains("Done"));
		String strategy = server.command("ecmShowClusterGroupRepoStrategy");
		assertTrue(strategy, strategy.contains("acc1"));
		// The strategy is removed before the cluster leaves; afterwards its url must be gone from
		// the entries.
		assertTrue(server.command("ecmRemoveClusterGroupRepoStrategy").contains("Done"));
		assertTrue(server.command("ecmRemoveFromClusterGroupRepo").contains("Done"));
		String none = server.command("ecmShowClusterGroupRepoEntries");
		assertTrue(none, !none.contains(server.url()));
	}
}
