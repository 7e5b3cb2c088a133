/*
 * Mutable holder for summed statistics: an amount, an accumulation time, a storage time, a
 * counter, and temporary copies of the amount and accumulation time. The static factory returns an
 * instance with all six values at zero.
 */
package com.sap.ecm.gateway.commons.mongo;

public class StatSumCollectionEntryMongo {

	private long ammount;
	private long accumulationTime;
	private long storageTime;
	private long counter;
	private long tmpAmmount;
	private long tmpAccumulationTime;

	public long getAmmount() {
		return ammount;
	}

	public void setAmmount(long ammount) {
		this.ammount = ammount;
	}

	public long getAccumulationTime() {
		return accumulationTime;
	}

	public void setAccumulationTime(long accumulationTime) {
		this.accumulationTime = accumulationTime;
	}

	public long getStorageTime() {
		return storageTime;
	}

	public void setStorageTime(long storageTime) {
		this.storageTime = storageTime;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public long getTmpAmmount() {
		return tmpAmmount;
	}

	public void setTmpAmmount(long tmpAmmount) {
		this.tmpAmmount = tmpAmmount;
	}

	public long getTmpAccumulationTime() {
		return tmpAccumulationTime;
	}

	public void setTmpAccumulationTime(long tmpAccumulationTime) {
		this.tmpAccumulationTime = tmpAccumulationTime;
	}

	/**
	 * Sets each field to 0 explicitly. That is the same value Java already gives uninitialised
	 * long fields, so the result equals a plain new instance.
	 */
	public static StatSumCollectionEntryMongo getInitialStatSumEntry() {
		StatSumCollectionEntryMongo initialStatSum = new StatSumCollectionEntryMongo();
		initialStatSum.setAmmount(0L);
		initialStatSum.setAccumulationTime(0L);
		initialStatSum.setCounter(0L);
		initialStatSum.setStorageTime(0L);
		initialStatSum.setTmpAmmount(0L);
		initialStatSum.setTmpAccumulationTime(0L);
		return initialStatSum;

	}

}
