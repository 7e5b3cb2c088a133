/*
 * Two independent document servers, each in its own JVM with its own MongoDB, exercise the
 * transfer commands. One test makes the target trust the source and creates repository tr1 with a
 * document in account acc1 on the source. It then adds a transfer request to account acc2 on the
 * target and polls the target until the document can be read. The other test checks that a trusted
 * source added by a URL is gone from the listing after removal with that same URL.
 */
package com.sap.ecm.gateway.transfer;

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
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;

/**
 * Transfer of a repository to a peer document server as operators run it: the peer trusts the
 * source, the source adds a request, and the background job (every minute, objects older than one
 * minute) copies the repository and its document; this takes up to about two minutes.
 */
public class TransferJobTest {

	private static DocumentServerProcess source;
	private static DocumentServerProcess target;

	@BeforeClass
	public static void start() throws Exception {
		// No properties are passed, so each child starts a MongoDB of its own.
		source = new DocumentServerProcess();
		target = new DocumentServerProcess();
	}

	@AfterClass
	public static void stop() {
		source.close();
		target.close();
	}

	@Test
	public void repositoryIsCopiedToThePeer() throws Exception {
		assertTrue(target.command("ecmTransferAddTrustedSource -u " + source.url()).contains("Done"));
		Session session = source.newRepository("tr1", "acc1");
		byte[] text = "transferred content".getBytes(StandardCharsets.UTF_8);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		p.put(PropertyIds.NAME, "d.txt");
		session.getRootFolder().createDocument(p, new ContentStreamImpl("d.txt", BigInteger.valueOf(text.length), "text/plain",
				new ByteArrayInputStream(text)), null);
		String added = source.command("ecmTransferAddRequest -a acc1 -r " + session.getRepositoryInfo().getId() + " -su "
				+ source.url() + " -tu " + target.url() + " -ta acc2");
		assertTrue(added, added.contains("Done"));

		Document copy = null;
		// Up to 200 tries one second apart, each with a fresh session; any runtime failure, such
		// as the repository or path not existing yet, counts as not yet copied.
		for (int i = 0; i < 200 && copy == null; i++) {
			try {
				copy = (Document) target.connect("tr1", "acc2").getObjectByPath("/d.txt");
			} catch (RuntimeException notYet) {
				Thread.sleep(1000);
			}
		}
		// The content read from the target is trimmed before it is compared with the text stored
		// on the source.
		assertEquals("transferred content", IOUtils.readAllLines(copy.getContentStream().getStream()).trim());
	}

	@Test
	public void trustedSourceIsRemovedWithTheUrlItWasAddedWith() throws Exception {
		// The URL ends in a slash; removing with the identical string must clear the entry,
		// checked by host and port missing from the listing.
		String url = "http://localhost:26001/n/";
		assertTrue(target.command("ecmTransferAddTrustedSource -u " + url).contains("Done"));
		assertTrue(target.command("ecmTransferRemoveTrustedSource -u " + url).contains("Done"));
		assertFalse(target.command("ecmTransferShowTrustedSources").contains("localhost:26001"));
	}
}
