/*
 * Holds the recorded step of a takeover together with the time it was written. The no-argument
 * constructor starts at START with the current time, and updateDate mirrors updateTime only for
 * toString.
 */
package com.sap.ecm.gateway.dr;

import java.util.Date;

public class DisasterRecoveryTakeoverState {
	
	/**
	 * Only the names matter, because the helper stores the state by name. The order in which
	 * doTakeover advances differs from the declaration order.
	 */
	public enum State {
		START, TENANT_REPOS_REMOVED, DR_INFO_REMOVED, CLUSTER_GROUP_INFO_REMOVED, FINISHED_WITH_DR_APPLICATION_ID_REPLACED
	}

	private State state;
	private long updateTime;
	private Date updateDate;
	
	public DisasterRecoveryTakeoverState() {
		this(State.START, System.currentTimeMillis());
	}

	public DisasterRecoveryTakeoverState(State state, long updateTime) {
		super();
		this.state = state;
		this.updateTime = updateTime;
		this.updateDate = new Date(updateTime);
	}

	public State getState() {
		return state;
	}

	public long getUpdateTime() {
		return updateTime;
	}
	
	@Override
	public String toString() {
		return "DisasterRecoveryTakeoverState [state=" + state + ", updateTime=" + updateTime + ", updateDate="
				+ updateDate + "]";
	}


}
