package com.sap.ecm.gateway.dr;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.ecm.gateway.simpledr.DocumentServerProcess;
import com.sun.net.httpserver.HttpServer;

/**
 * The disaster recovery account commands of an operator: the document server asks the recovery
 * service whether an account has premium disaster recovery, and keeps blocked and freed accounts.
 */
public class DisasterRecoveryJobTest {

	private static HttpServer recoveryService;
	private static DocumentServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		// plain stand-in for the recovery service: premium disaster recovery for account pdr1 only
		recoveryService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Port 0 takes a free port. Account pdr1 gets 200, every other account 204, both without a
		// body (-1); the server must read 200 as premium.
		recoveryService.createContext("/drservice_s2s/v1/accounts/", exchange -> {
			boolean premium = exchange.getRequestURI().getPath().endsWith("/pdr1");
			exchange.sendResponseHeaders(premium ? 200 : 204, -1);
			exchange.close();
		});
		recoveryService.start();
		server = new DocumentServerProcess();
	}

	@AfterClass
	public static void stop() {
		server.close();
		recoveryService.stop(0);
	}

	@Test
	public void accountsAreCheckedAtTheRecoveryServiceAndFreed() throws Exception {
		String url = "http://localhost:" + recoveryService.getAddress().getPort();
		// The service URL has to be set before any premium check, or the checks cannot reach this
		// HTTP server.
		assertTrue(server.command("ecmSetGeneralString dr_service_url:" + url + " true").contains("Done"));
		String premium = server.command("ecmDisasterRecoveryIsPdrEnabled pdr1");
		assertTrue(premium, premium.startsWith("true"));
		String other = server.command("ecmDisasterRecoveryIsPdrEnabled acc1");
		assertTrue(other, other.startsWith("false"));

		// Freeing and then unfreeing must bring the freed list back to empty.
		assertTrue(server.command("ecmDisasterRecoveryFreeBlockedAccount acc1").contains("Done"));
		String accounts = server.command("ecmDisasterRecoveryShowBlockedAccounts");
		assertTrue(accounts, accounts.contains("Freed: [acc1]"));
		assertTrue(server.command("ecmDisasterRecoveryUnfreeBlockedAccount acc1").contains("Done"));
		accounts = server.command("ecmDisasterRecoveryShowBlockedAccounts");
		assertTrue(accounts, accounts.contains("Freed: []"));
	}
}
