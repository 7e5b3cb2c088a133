/*
 * Counts in-flight calls per account and in total in static counters, and decides whether a new
 * call is admitted using limits read from the prefixed general strings of the system
 * configuration. enterCall increments the counters even when it returns false, and only removeCall
 * brings them back down. When the general string "allowResourceControl:enabled" is absent,
 * enterCall, removeCall, fail429 and addIdentifierToRequest do nothing. fail429 answers HTTP
 * requests with status 429, and addIdentifierToRequest tags a request with a random id.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EcmResourceControl {
	
	private static Logger logger = Logger.getLogger(EcmResourceControl.class);

	public static final String ECM_REQUEST_ID = "ecmRequestId";
	
	private static int maxRequestsDefault = 1200;
	private static int percMaxRequestsAccountDefault = 60;
	private static int percADefault = 95;
	private static int percBDefault = 95;
	private static int percZDefault = 80;
	
    /**
     * Guards both accountCounterMap and numberOfCalls, so they change together.
     */
    private static final Object mainSyncObject = new Object();
    private static HashMap<String, Integer> accountCounterMap = new HashMap<String, Integer>();
    private static int numberOfCalls = 0;
    
    /**
     * Only tested for null to decide whether SystemDao.getSystemDao still has to be called.
     */
    private static SystemDao initMarker = null;
    
	public static boolean enterCall(String account, boolean logWarning){
		
		initEcm();
		
		if(! isActive())
			return true;
		
		if((account == null) || account.trim().isEmpty()) {
			Tracer.logWarning(logger, "enterCall with invalid parameter - account: " + account, null, null, null);
			return true;
		}

		int sumCallsAccount = 0;
		int sumCalls = 0;

		long startTime = System.currentTimeMillis();
		synchronized (mainSyncObject) {
			
			Integer tmpCallsAccount = accountCounterMap.get(account);
			if(tmpCallsAccount == null)
				tmpCallsAccount = new Integer(1);
			else
				tmpCallsAccount = new Integer(tmpCallsAccount + 1);
			accountCounterMap.put(account, tmpCallsAccount);
			numberOfCalls++;

			sumCallsAccount = tmpCallsAccount;
			sumCalls = numberOfCalls;
		}
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		if(duration >= 5)
			Tracer.logWarning(logger, "enterCall was slow: " + duration + "ms", null, null, null);
		
		// Drops the current call so the checks below count only calls already in flight.
		sumCallsAccount--;
		sumCalls--;
		
	    // Per-account cap: with the defaults 1200 * 60 / 100 = 720, an account that already has
	    // 720 calls in flight is rejected.
	    if((sumCallsAccount * 100) >= getMaxRequests() * getPercMaxRequestsAccount() ) {
	    	if(logWarning)
	    		Tracer.logWarning(logger, "Call should be rejected - account: " + account + " - sumCallsAccount: " + sumCallsAccount, null, null, null);
			return false;
	    }

	    // Once total load reaches percZ of the maximum (960 by default), an account with other
	    // calls running is rejected when 100*B*acc >= max*A*B - 100*A*total. With the defaults and
	    // 1000 in flight, 9500*acc >= 10,830,000 - 9,500,000 rejects at acc >= 140, so each
	    // account's share shrinks as total load rises.
	    if((sumCallsAccount > 0) && ((100 * sumCalls) >= getPercZ() * getMaxRequests()) ) {
	    	int val1 = 100 * getPercB() * sumCallsAccount; 
	    	int val2 = getMaxRequests() * getPercA() * getPercB(); 
	    	int val3 = 100 * getPercA() * sumCalls; 
	    	if(val1 >= (val2 - val3)) {
	    		if(logWarning)
	    			Tracer.logWarning(logger, "Call should be rejected - account: " + account + " - sumCallsAccount: " + sumCallsAccount + " - sumCalls: " + sumCalls, null, null, null);
				return false;
	    	}
	    }
	    
		return true;
	}
	
	public static void removeCall(String account){
		
		initEcm();
		
		if(! isActive())
			return;

		if((account == null) || account.trim().isEmpty())
			return;
		
		synchronized (mainSyncObject) {
			Integer counter = accountCounterMap.get(account);
			if(counter != null) {
				if(counter == 1)
					accountCounterMap.remove(account);
				else
					accountCounterMap.put(account, new Integer(counter - 1));
			}
			// The total is decremented even when the account had no counter.
			numberOfCalls--;
		}
	}
	
	public static void clear(){
		synchronized (mainSyncObject) {
			accountCounterMap.clear();
			numberOfCalls = 0;
		}
	}

	public static void fail429(ServletRequest request, ServletResponse response, String message, Throwable t) throws IOException {
		
		initEcm();
		
		if(! isActive())
			return;
		
		Tracer.logWarning(logger, message, t, null);
		
		// Only HTTP requests get the 429; the response is then cast on the assumption that it is
		// an HttpServletResponse.
		if(request instanceof HttpServletRequest) {
			HttpServletResponse httpResponse = (HttpServletResponse)response;
	
			httpResponse.sendError(429, message);
		}
	}
	
	public static String addIdentifierToRequest(ServletRequest request) {
		
		initEcm();
		
		if(! isActive())
			return null;
		
		// Reuses an existing id, so repeated calls on the same request return the same id.
		String id = (String)request.getAttribute(ECM_REQUEST_ID);
		if(id == null) {
			id = UUID.randomUUID().toString();
			request.setAttribute(ECM_REQUEST_ID, id);
		}
		
		return id;
	}
	
	private static void initEcm() {
		if(initMarker == null)
			initMarker = SystemDao.getSystemDao();
	}
	
	private static boolean isActive() {
		
		return EcmConfig.getGeneralSystemInfo().containsGeneralString("allowResourceControl:enabled");
	}
	
	/**
	 * Parses the text after the "rc_maxRequests:" prefix; a non-numeric value throws
	 * NumberFormatException, and the other limit getters below behave the same.
	 */
	public static int getMaxRequests() {
		String value = EcmConfig.getGeneralSystemInfo().getFirstGeneralString("rc_maxRequests:");
		if(value == null)
			return maxRequestsDefault;
		
		return Integer.parseInt(value);
	}

	public static int getPercMaxRequestsAccount() {
		String value = EcmConfig.getGeneralSystemInfo().getFirstGeneralString("rc_percMaxRequestsAccount:");
		if(value == null)
			return percMaxRequestsAccountDefault;
		
		return Integer.parseInt(value);
	}

	public static int getPercA() {
		String value = EcmConfig.getGeneralSystemInfo().getFirstGeneralString("rc_percA:");
		if(value == null)
			return percADefault;
		
		return Integer.parseInt(value);
	}

	public static int getPercB() {
		String value = EcmConfig.getGeneralSystemInfo().getFirstGeneralString("rc_percB:");
		if(value == null)
			return percBDefault;
		
		return Integer.parseInt(value);
	}

	public static int getPercZ() {
		String value = EcmConfig.getGeneralSystemInfo().getFirstGeneralString("rc_percZ:");
		if(value == null)
			return percZDefault;
		
		return Integer.parseInt(value);
	}
}
