/*
 * Supplies caller identity (account, tenant, component, application, user) plus optional
 * repository key and certificate subject for logging and audit.
 */
package com.sap.ecm.server.internal;

public abstract class AbstractEcmContext {

	public abstract String getAccount();
	public abstract String getTenant();
	public abstract String getComponent();
	public abstract String getApplication();
	public abstract String getUsername();
	public abstract String getRepositoryKey();
	public abstract String getCertificateSubject();
	
}
