/*
 * Records when an object changed and what kind of change it was. It is filled through the
 * two-argument constructor, through the setters, or by copying another ChangeEventInfo;
 * getChangeType reads the field named typeOfChanges.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.commons.data.ChangeEventInfo;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;

public class ChangeEventInfoDataMongo extends AbstractExtensionMongo implements ChangeEventInfo {

	private GregorianCalendar changeTime;
	private ChangeType typeOfChanges;

	public ChangeEventInfoDataMongo() {
	}

	public ChangeEventInfoDataMongo(GregorianCalendar changeTime, ChangeType typeOfChanges) {
		super();
		this.changeTime = changeTime;
		this.typeOfChanges = typeOfChanges;
	}

	/**
	 * Copies the two references only, so the calendar object is shared with the source; a null
	 * source throws NullPointerException.
	 */
	public ChangeEventInfoDataMongo(ChangeEventInfo changeEventInfo) {
		this.changeTime = changeEventInfo.getChangeTime();
		this.typeOfChanges = changeEventInfo.getChangeType();
	}

	@Override
	public GregorianCalendar getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(GregorianCalendar changeTime) {
		this.changeTime = changeTime;
	}

	@Override
	public ChangeType getChangeType() {
		return typeOfChanges;
	}

	public void setChangeType(ChangeType changeType) {
		this.typeOfChanges = changeType;
	}

}
