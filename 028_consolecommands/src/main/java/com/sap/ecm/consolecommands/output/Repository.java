/*
 * Renders a repository as an indented multi-line text block, with optional encryption and tenant
 * sections; each tenant block comes from that Tenant's own toString once setTenants has supplied
 * them.
 */
package com.sap.ecm.consolecommands.output;

public class Repository {

	String name;
	String id;
	String description;
	String application;
	String displayName;
	String encryption;

	boolean virusScanStatus;
	Boolean enablePdr;

	String tenant[];

	private Tenant[] tenants;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(name);
		sb.append("\n");

		sb.append("  Display name      : ");
		sb.append(displayName);
		sb.append("\n");

		sb.append("  Description       : ");
		sb.append(description);
		sb.append("\n");

		sb.append("  ID                : ");
		sb.append(id);
		sb.append("\n");

		sb.append("  Application       : ");
		sb.append(application);
		sb.append("\n");

		sb.append("  Virus Scan        : ");
		sb.append(virusScanStatus ? "on" : "off");
		sb.append("\n");
		
		if (encryption != null) {
			sb.append("  Encryption      : ");
			sb.append(encryption);
			sb.append("\n");
		}

		// The tenant section, detailed blocks included, appears only when tenant is non-null, even
		// if setTenants supplied tenants.
		if (tenant != null) {
			sb.append("  Tenants           : ");
			// The count comes from tenant, not tenants, so it need not match the number of blocks
			// listed below it.
			sb.append(tenant.length);
			sb.append("\n");

			if(tenants != null) {
				for(Tenant tenant : tenants) {
					sb.append(tenant);
				}
			}
		}

		return sb.toString();
	}

	public void setTenants(Tenant[] tenants) {
		this.tenants = tenants;
	}

}
