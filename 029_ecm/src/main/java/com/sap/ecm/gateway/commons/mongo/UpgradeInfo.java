/*
 * Holds one upgrade record: repository, tenant, change token, status, and start and update times
 * in epoch milliseconds. Only the constructor sets the fields in this class, though they are
 * package-visible and not final.
 */
package com.sap.ecm.gateway.commons.mongo;

import java.util.Date;

public class UpgradeInfo {
	String repId;
	String tenant;
	String changeToken;
	String status;
	Long startTime;
	Long updateTime;
	
	public UpgradeInfo(String repId, String tenant, String changeToken, String status, Long startTime, Long updateTime) {
		super();
		this.repId = repId;
		this.tenant = tenant;
		this.changeToken = changeToken;
		this.status = status;
		this.startTime = startTime;
		this.updateTime = updateTime;
	}
	
	public String getRepId() {
		return repId;
	}
	
	public String getTenant() {
		return tenant;
	}
	
	public String getChangeToken() {
		return changeToken;
	}

	public String getStatus() {
		return status;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpgradeInfo [repId=");
		builder.append(repId);
		builder.append(", tenant=");
		builder.append(tenant);
		builder.append(", changeToken=");
		builder.append(changeToken);
		builder.append(", status=");
		builder.append(status);
		builder.append(", startTime=");
		// new Date unboxes the Long, so a null startTime or updateTime throws NullPointerException
		// here; an updateTime of 0, as insertUpgradeInfo stores, prints as the epoch start.
		builder.append(new Date(startTime).toString());
		builder.append(", updateTime=");
		builder.append(new Date(updateTime).toString());
		builder.append("]");
		return builder.toString();
	}
}
