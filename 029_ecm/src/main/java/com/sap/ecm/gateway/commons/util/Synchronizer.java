/*
 * Base class for background threads that call the subclass's runOnce over and over until setStop
 * is called. runLoop paces the calls: after each run it sleeps for what is left of sleepDuration,
 * or for the exact time runOnce returned when that is not NO_SLEEP_TIME_INFO, and it checks the
 * stop flag both before and after each sleep. An exception from one pass is logged and the loop
 * goes on; isStopped is false while runLoop runs and true once it leaves. setStartTime and
 * adaptStatData are a separate pair that subclasses call around an operation to fill the counters
 * reported by getStatus.
 */
package com.sap.ecm.gateway.commons.util;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class Synchronizer extends Thread {

	public static final long NO_SLEEP_TIME_INFO = -1;
	
	private static Logger logger = Logger.getLogger(Synchronizer.class);
	
	protected static String RETURN_L1 = "\n    ";
	
	private boolean stop = false;
	/**
	 * Starts as true, so the thread reports itself stopped until runLoop's first pass.
	 */
	private boolean isStopped = true;
	private int numOfOperations=0;
	private long lastDuration=0;
	private long totalduration=0;
	private long startTime=0;
	private int failure=0;
	private boolean isRunning=false;
	private long lastRunOnceStartTime=0;
	private boolean enabled = true;
	
	public Synchronizer(String name) {
		super(name);
	}
	
	protected void runLoop(String method, long sleepDuration, boolean sleepBeforeFirstRun) {
		try {
			long counter = 0;
			long lastRunDuration = 0;
			long tempStartTime = 0;
			String message=null;
			long specialSleepTime=NO_SLEEP_TIME_INFO;
			while (true) {
				try {
					// counter is zero only on the first pass, because it is incremented before
					// runOnce is called.
					if (counter == 0) {
						setStarted();
					}
					if(getStop()){
						return;
					}
					if (counter > 0 || sleepBeforeFirstRun) {
						// With sleepDuration 60000 and a 15000 ms run the thread sleeps 45000 ms;
						// after a 70000 ms run it does not sleep. A disabled pass keeps the
						// previous run's values.
						if (specialSleepTime != NO_SLEEP_TIME_INFO) {
							EcmUtils.sleep(specialSleepTime);
						} else if (lastRunDuration < sleepDuration) {
							EcmUtils.sleep(sleepDuration - lastRunDuration);
						}
					}
					counter++;
					if(getStop()){
						return;
					}
					if(isEnabled()) {
						tempStartTime = System.currentTimeMillis();
						lastRunOnceStartTime=tempStartTime;
						message = "Background process started: " + getName();
						Tracer.logInfo(logger, message);
						specialSleepTime = runOnce();
						lastRunDuration = System.currentTimeMillis() - tempStartTime;
						message = "Background process stopped: " + getName() + " - duration: " + lastRunDuration
								+ " ms";
						Tracer.logInfo(logger, message);
					}
				} catch (Exception e) {
					// Errors are logged only when not shutting down and the config check allows
					// it; in every case the loop continues.
					if (!getStop() && EcmConfig.logErrorInCloudOnly()) {
						AbstractTracer.logErrorIfExceptionNotNull(logger, method, e, null, null);
					}
				}
			}
		} catch (Exception e) {
			if (!getStop() && EcmConfig.logErrorInCloudOnly()) {
				AbstractTracer.logErrorIfExceptionNotNull(logger, method, e, null, null);
			}
		} finally {
			setStopped();
		}
	}	
	
	public abstract long runOnce();
	
	protected final void setStartTime(){
		startTime=System.currentTimeMillis();
		isRunning=true;
	}
	
	/**
	 * Must follow setStartTime, whose startTime it subtracts; a run longer than 3,600,000 ms logs
	 * a warning, and isRunning is cleared even if logging throws.
	 */
	protected final void adaptStatData(boolean isFailure){
		try {
			long endTime=System.currentTimeMillis();
			lastDuration=endTime-startTime;
			totalduration=totalduration+lastDuration;
			if(lastDuration>1000l*60l*60l){ //1 hour
				String message = "Background process duration: " + getName() + " needed more than "+lastDuration+" ms";
				AbstractTracer.logWarning(logger, message, null);
			}
			if(isFailure){
				failure++;
			} else {
				numOfOperations++;
			}
		} finally {
			isRunning=false;
		}
	}
	
	public final int getNumOfOperations() {
		return numOfOperations;
	}

	public final long getLastDuration() {
		return lastDuration;
	}

	public final long getTotalduration() {
		return totalduration;
	}
	
	public final synchronized void setStop() {
		stop = true;
	}
	
	public final synchronized boolean getStop() {
		return stop;
	}
	
	public final synchronized boolean isStopped() {
		return isStopped;
	}
	
	protected final synchronized void setStopped() {
		isStopped = true;
	}

	protected final synchronized void setStarted() {
		isStopped = false;
	}
	
	public String getStatus(){
		Date lastRunOnceStartDate=new Date(lastRunOnceStartTime);
		return "Status - name: "+this.getName()
				+" - numOfOperations: "+numOfOperations
				+" - totalduration: "+totalduration
				+" - lastDuration: "+lastDuration
				+" - failure: "+failure
				+" - isRunning: "+isRunning
				+" - lastRunOnceStartTime: "+lastRunOnceStartDate.toString()
				+getStatusOfSubclass();
	}
	
	protected String getStatusOfSubclass(){
		return "";
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
