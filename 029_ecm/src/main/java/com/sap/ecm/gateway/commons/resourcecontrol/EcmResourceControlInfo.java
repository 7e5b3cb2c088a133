package com.sap.ecm.gateway.commons.resourcecontrol;

/**
 * Carries from entering to leaving a resource control whether the leave has to release what the
 * enter took.
 */
public class EcmResourceControlInfo {

	/**
	 * False by default: the leave releases nothing unless the enter set it.
	 */
	private boolean release = false;

	public boolean isRelease() {
		return release;
	}

	public void setRelease(boolean release) {
		this.release = release;
	}
}
