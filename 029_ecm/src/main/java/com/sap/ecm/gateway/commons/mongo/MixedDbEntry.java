/*
 * Holds two counters and an update time, all required to be non-null at construction; afterwards
 * only collCounter changes, through add.
 */
package com.sap.ecm.gateway.commons.mongo;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MixedDbEntry {
	private Integer counter = null;
	private Integer collCounter = null;
	private Long updateTime = null;
	public MixedDbEntry(final Integer counter, final Integer collCounter, final Long updateTime) {
		if (counter == null || collCounter == null || updateTime == null) {
			throw new CmisInvalidArgumentException("parameter is null");
		}
		this.counter = counter;
		this.collCounter = collCounter;
		this.updateTime = updateTime;
	}
	public Integer getCounter() {
		return counter;
	}
	public Integer getCollCounter() {
		return collCounter;
	}
	public Long getUpdateTime() {
		return updateTime;
	}
	/**
	 * Unboxes, adds and reboxes; i may be negative, and the sum wraps on int overflow.
	 */
	public void add(int i) {
		this.collCounter += i;
	}
}
