/*
 * Carries the EcmContext of one write request; the write throttle reads its account and admin
 * status from it.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.util.EcmContext;

public class EcmResourceControlWritesInfo extends EcmResourceControlInfo {
	private EcmContext context = null;

	public EcmResourceControlWritesInfo(EcmContext context) {
		super();
		this.context = context;
	}

  public EcmContext getContext() {
  	return context;
  }
}
