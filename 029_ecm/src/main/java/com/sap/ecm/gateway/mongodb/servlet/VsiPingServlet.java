/*
 * Health-check endpoint that checks that the virus scanner still detects the EICAR sample. It
 * answers "vsipong" with 200 on success and 503 on failure. The result is kept on the servlet
 * instance, and within 30 seconds of the last real check doGet replays the saved status instead of
 * scanning again.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.server.internal.EcmVirusException;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VsiPingServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(VsiPingServlet.class);

	private static final long serialVersionUID = 1L;

	/** Assume last result returned was a success here */
	private long timeOfLastPing = 0;

	/** Make sure we only ping once every 30s */
	private final long pingThreshold = 30000;

	/**
	 * Stays 0 until a first result is saved; resendLastResult treats anything other than 503 as
	 * success.
	 */
	private int lastStatusCode;
	private String lastMessage;

	private final String successMessage = "vsipong";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// The timestamp advances inside this check, before scanning, so a failed scan is also
			// replayed as 503 for the next 30 seconds.
			if (!isItTimeForTheNextPing()) {
				resendLastResult(resp);
				return;
			}

			// ping the virus scanner
			testVirusScanner();

			savePingResult(HttpServletResponse.SC_OK, successMessage);
			sendSuccessMessage(resp);
		} catch (Exception e) {
			// Catches both the RuntimeException from testVirusScanner and any EcmVirusException,
			// so either case ends as a saved 503.
			sendPingFailure(resp, "Ping failed due to unexpected exception", e);
		}

	}

	private void sendPingFailure(HttpServletResponse resp, String message, Exception e) throws IOException {
		savePingResult(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
		logger.error(message, e);
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);		
	}

	private void savePingResult(int statusCode, String message) {
		lastStatusCode = statusCode;
		lastMessage = message;
	}

	private void resendLastResult(HttpServletResponse resp) throws IOException {
		if (lastStatusCode == HttpServletResponse.SC_SERVICE_UNAVAILABLE) {
			resp.sendError(lastStatusCode, lastMessage);
		} else {
			sendSuccessMessage(resp);
		}
	}

	private void sendSuccessMessage(HttpServletResponse resp) throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("text/plain");
		PrintWriter responseWriter = resp.getWriter();
		responseWriter.println(successMessage);
		responseWriter.flush();
	}

	/**
	 * Throws an exception if the virus scanner cannot detect the virus in
	 * VIRUS_EICAR.
	 * 
	 * @throws EcmVirusException
	 */
	private void testVirusScanner() throws EcmVirusException {
		try {
			EcmVirusHelper virusScanner = EcmVirusHelperImpl.getInstance();
			virusScanner.scanBytes(EcmVirusHelperImpl.VIRUS_EICAR);
			// Reached only when scanBytes returns normally, meaning the sample went undetected.
			throw new RuntimeException("Virus was not found by the scanner");
		} catch (EcmVirusInfectionException e) {
			// everything is fine, we detected the virus
		}
	}

	private boolean isItTimeForTheNextPing() {
		long currentTime = System.currentTimeMillis();
		// E.g. last ping at 10,000 ms and now 35,000 ms: 25,000 is below 30,000, so there is no
		// new scan and the old timestamp stays.
		if ((currentTime - timeOfLastPing) < pingThreshold) {
			return false;
		}

		timeOfLastPing = currentTime;
		return true;
	}

}
