/*
 * Starts two separate document server processes, a source and a target, and runs simple disaster
 * recovery between them through the operator commands each one accepts. The order matters: the
 * target must trust the source, the source must create a token, and replication must be enabled
 * for account acc1 on the source mapped to acc2 on the target before the repository is created and
 * synchronized. Objects created on the source afterwards are replicated in the background, so the
 * test polls the target until the document appears. A second test checks that the target's
 * replication endpoint refuses a request that has an account and a token but no verify URL.
 */
package com.sap.ecm.gateway.simpledr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Simple disaster recovery between two document servers, as operators of both run it: the target
 * trusts the source, the source makes a token, replicates an account, and a synchronization
 * brings the repository and its objects to the target.
 */
public class SimpleDrJobTest {

	private static DocumentServerProcess source;
	private static DocumentServerProcess target;

	@BeforeClass
	public static void start() throws Exception {
		source = new DocumentServerProcess();
		target = new DocumentServerProcess();
	}

	@AfterClass
	public static void stop() {
		source.close();
		target.close();
	}

	@Test
	public void repositoryAndObjectsAppearOnThePeer() throws Exception {
		// Each command's output must contain "Done"; the output is used as the failure message.
		String trusted = target.command("ecmSimpleDrAddTrustedSource -trustedSourceUrl " + source.url());
		assertTrue(trusted, trusted.contains("Done"));
		String token = source.command("ecmSimpleDrCreateToken");
		assertTrue(token, token.contains("Done"));
		String enabled = source.command("ecmSimpleDrEnableReplicationForAccount -account acc1 -sourceUrl " + source.url()
				+ " -targetUrl " + target.url() + " -targetAccount acc2");
		assertTrue(enabled, enabled.contains("Done"));

		Session session = source.newRepository("dr1", "acc1");
		// Synchronizing makes the repository exist on the target, which is needed before the
		// session to acc2 can be opened.
		source.command("ecmSimpleDrSynchronize");
		Session peer = target.connect("dr1", "acc2");

		Folder folder = session.getRootFolder().createFolder(props("cmis:folder", "f"));
		byte[] text = "replicated content".getBytes(StandardCharsets.UTF_8);
		folder.createDocument(props("cmis:document", "d.txt"), new ContentStreamImpl("d.txt",
				BigInteger.valueOf(text.length), "text/plain", new ByteArrayInputStream(text)), null);
		Document copy = null;
		// Polls up to 100 times with a 100 ms pause, about ten seconds; if the copy never appears,
		// copy stays null and the test fails at the read below.
		for (int i = 0; i < 100 && copy == null; i++) {
			try {
				copy = (Document) peer.getObjectByPath("/f/d.txt");
			} catch (CmisObjectNotFoundException notYet) {
				Thread.sleep(100);
			}
		}
		// trim drops any line break added when the lines are joined.
		assertEquals("replicated content", IOUtils.readAllLines(copy.getContentStream().getStream()).trim());
	}

	@Test
	public void requestWithoutVerifyUrlIsForbidden() throws Exception {
		// Carries an account and a token but no verify URL header, so the target must answer 403.
		HttpURLConnection c = (HttpURLConnection) new URL(target.url() + "/simpledr/create").openConnection();
		c.setRequestProperty("X-EcmSdrAccount", "acc2");
		c.setRequestProperty("X-EcmSdrToken", "token");
		assertEquals(403, c.getResponseCode());
	}

	private static Map<String, Object> props(String type, String name) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(PropertyIds.OBJECT_TYPE_ID, type);
		p.put(PropertyIds.NAME, name);
		return p;
	}
}
