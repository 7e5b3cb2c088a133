/*
 * Carries the policy ids for the CMIS PolicyIdList interface; getPolicyIds returns the list it
 * holds, which is null until setPolicyIds is called.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PolicyIdList;

public class PolicyIdListMongo extends AbstractExtensionMongo implements PolicyIdList {

	private List<String> policyIds;

	@Override
	public List<String> getPolicyIds() {
		return policyIds;
	}

	public void setPolicyIds(List<String> policyIds) {
		this.policyIds = policyIds;
	}
}
