/*
 * Keeps a total and a count since the last report; every 10,000 calls to addOne prints the
 * milliseconds since construction and the average per node.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.commons.api.CommandPrinter;

/**
 * Counts analyzed nodes and periodically prints progress and timing.
 */
public class EcmAnalyzeCounter {
	private long counter = 0;
	private long counterLast = 0;
	
	private long startTime = System.currentTimeMillis();
	
	public long getCounter() {
		return counter;
	}
	public long getCounterLast() {
		return counterLast;
	}
	public void addOne(CommandPrinter ecmCommandPrinter) {
		counter++;
		counterLast++;
		if (counterLast >= 10000) {
			long duration = System.currentTimeMillis() - startTime;
			// counter is at least 10,000 here, so it is never zero; integer division rounds down.
			long timePerNode = duration / counter;
			ecmCommandPrinter.println("Analyzed: " + counter + " - duration: " + duration + " - time per node: " + timePerNode);
			counterLast = 0;
		}
		
		
	}
	


}
