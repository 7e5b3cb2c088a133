/*
 * Abstract sink for forbidden-access events raised while serving an HTTP request.
 */
package com.sap.ecm.server.internal;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractAuditLog {

	public abstract void forbiddenAccessAttempt(HttpServletRequest request, String reason);

}
