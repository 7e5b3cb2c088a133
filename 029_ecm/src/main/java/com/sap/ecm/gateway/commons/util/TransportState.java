/*
 * Mutable holder that flags whether a transport is in progress and carries the identifiers to
 * reuse when ids must stay stable. setStableIds sets the flag and all three ids together, and the
 * name of the previous version is set on its own. Every value starts as false or null.
 */
package com.sap.ecm.gateway.commons.util;

/**
 * The transport state indicates that the backend is currently in the middle of a transport operation
 */
public class TransportState {
	private boolean isTransportContext = false;
	private boolean stableIds = false;
	private String objectId = null;
	private String versionSeriesId = null;
	private String versionCheckedOutId = null;
	private String nameOfVersionBefore = null;
	
	public boolean isTransportContext() {
		return isTransportContext;
	}
	public void setTransportContext(boolean isTransportContext) {
		this.isTransportContext = isTransportContext;
	}
	public boolean isStableIds() {
		return stableIds;
	}
	public void setStableIds(boolean stableIds, String objectId, String versionSeriesId, String versionCheckedOutId) {
		// The ids are replaced even when stableIds is false, so passing false with nulls clears
		// them.
		this.stableIds = stableIds;
		this.objectId = objectId;
		this.versionSeriesId = versionSeriesId;
		this.versionCheckedOutId = versionCheckedOutId;
	}
	
	public String getTransportObjectId() {
		return objectId;
	}
	public String getTransportVersionSeriesId() {
		return versionSeriesId;
	}
	public String getTransportVersionCheckedOutId() {
		return versionCheckedOutId;
	}
	public void setNameOfVersionBefore(String nameOfVersionBefore) {
		this.nameOfVersionBefore = nameOfVersionBefore;
	}
	public String getNameOfVersionBefore() {
		return nameOfVersionBefore;
	}
	
}
