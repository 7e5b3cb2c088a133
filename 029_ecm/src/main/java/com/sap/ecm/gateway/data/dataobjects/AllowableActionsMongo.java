/*
 * Keeps the set of permitted actions for an object; the default constructor starts with an empty
 * HashSet, so the getter returns null only if null is set explicitly.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;

public class AllowableActionsMongo extends AbstractExtensionMongo implements AllowableActions {

	private Set<Action> allowableActions;

	public AllowableActionsMongo() {
		allowableActions = new HashSet<Action>();
	}

	@Override
	public Set<Action> getAllowableActions() {
		return allowableActions;
	}

	/**
	 * Stores the caller's set itself, so later changes to that set show through the getter.
	 */
	public void setAllowableActions(Set<Action> allowableActions) {
		this.allowableActions = allowableActions;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Allowable Actions [allowable actions=");
		builder.append(allowableActions);
		builder.append("]");
		builder.append(super.toString());
		return builder.toString();
	}
}
