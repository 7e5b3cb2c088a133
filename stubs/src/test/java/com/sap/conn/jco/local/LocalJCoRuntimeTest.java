package com.sap.conn.jco.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalJCoRuntimeTest {

	@Rule
	public TemporaryFolder installation = new TemporaryFolder();

	@Before
	public void setUp() throws IOException {
		File destinations = new File(installation.getRoot(), "config_master/service.destinations/destinations");
		destinations.mkdirs();
		write(new File(destinations, "ERP"), "Name=ERP\nType=RFC\njco.client.ashost=erp.example\njco.client.sysnr=00\n"
				+ "jco.client.client=100\njco.client.user=DEV\njco.client.passwd=secret\n");
		write(new File(destinations, "WEB"), "Name=WEB\nType=HTTP\nURL=http\\://localhost/\n");
		System.setProperty(LocalJCoRuntime.INSTALLATION_FOLDER, installation.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(LocalJCoRuntime.INSTALLATION_FOLDER);
	}

	private static void write(File file, String text) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	@Test
	public void applicationGetsRfcDestinationByNameAndReadsItsAttributes() throws JCoException {
		JCoDestination destination = JCoDestinationManager.getDestination("ERP");

		assertEquals("ERP", destination.getDestinationName());
		assertEquals("erp.example", destination.getApplicationServerHost());
		assertEquals("00", destination.getSystemNumber());
		assertEquals("100", destination.getClient());
		assertEquals("DEV", destination.getUser());
		assertEquals("DEV", destination.getRepositoryUser());
		assertEquals("secret", destination.getProperties().getProperty("jco.client.passwd"));
		assertEquals(Collections.singletonList("ERP"), JCo.getDestinationIDs());
		assertEquals("[ERP]", JCoConnectionMonitor.getConnectionsData().toString());
	}

	@Test
	public void missingOrNonRfcDestinationGivesJCoExceptionWithItsKey() {
		for (String name : new String[] { "NOPE", "WEB" }) {
			try {
				JCoDestinationManager.getDestination(name);
				fail(name);
			} catch (JCoException e) {
				assertEquals(JCoException.JCO_ERROR_CONFIGURATION, e.getGroup());
				assertEquals("JCO_ERROR_CONFIGURATION", e.getKey());
			}
		}
	}
}
