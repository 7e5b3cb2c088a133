package com.sap.ecm.gateway.commons.resourcecontrol;

import javax.servlet.http.HttpServletRequest;

/**
 * transfers information in a call from entering to leaving ResourceControlParallelThreads
 * 
 * 
 */
public class EcmResourceControlParallelThreadsInfo extends EcmResourceControlInfo {

	// servlet request used for the warning message
	private HttpServletRequest request = null;

	// account for enter and leave
	private String account = null;

	// whether rejected calls are logged
	boolean logError = false;

	// response for the caller
	private boolean isAllowed = true;

	public EcmResourceControlParallelThreadsInfo(HttpServletRequest request, String account, boolean logError) {

		this.request = request;
		this.account = account;
		this.logError = logError;

	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getAccount() {
		return account;
	}

	public boolean isLogError() {
		return logError;
	}

	public boolean isAllowed() {
		return isAllowed;
	}

	public void setAllowed(boolean isAllowed) {
		this.isAllowed = isAllowed;
	}

}
