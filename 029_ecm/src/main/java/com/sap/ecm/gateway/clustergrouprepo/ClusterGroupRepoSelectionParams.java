/*
 * Holds one flag, set only in the constructor and read through its getter, telling repository
 * selection whether PDR is enabled.
 */
package com.sap.ecm.gateway.clustergrouprepo;

public class ClusterGroupRepoSelectionParams {
	
	private boolean m_enablePdr = false;
	
	public ClusterGroupRepoSelectionParams(boolean enablePdr) {
		m_enablePdr = enablePdr;
	}
	
	public boolean isEnablePdr() {
		return m_enablePdr;
	}

}
