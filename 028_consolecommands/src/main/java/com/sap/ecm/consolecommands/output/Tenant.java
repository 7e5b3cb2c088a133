/*
 * Describes one repository tenant and renders it as an indented block under a repository listing,
 * followed by its statistics lines once setStatistics has supplied them.
 */
package com.sap.ecm.consolecommands.output;

public class Tenant {

	String tenantAlias;
	String tenantId;
	
	boolean virusScanStatus;

	private Statistics statistics;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("    ");
		sb.append(tenantAlias);
		sb.append("\n");

		sb.append("      Tenant ID     : ");
		sb.append(tenantId);
		sb.append("\n");
		sb.append("      Virus Scan    : ");
		sb.append(virusScanStatus ? "on" : "off");
		sb.append("\n");

		// Without statistics the block ends after the virus scan line.
		if (statistics != null) {
			sb.append(statistics);
		}

		return sb.toString();
	}

	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}

	public String getTenantAlias() {
		return tenantAlias;
	}
	
}
