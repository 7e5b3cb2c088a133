/*
 * Runs one createData call on its own thread and can retry it until it succeeds. Completion and
 * any failure are stored under the object's lock, so another thread can poll isFinished and then
 * call getExecption to rethrow the error.
 */
package com.sap.ecm.gateway.mongodb.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;

import org.apache.log4j.Logger;

public class ParallelDataGenerator extends Thread {
	private static Logger logger = Logger.getLogger(ParallelDataGenerator.class);

	private String repositoryId;
	private String tenantId;
	private String treeDeep;
	private String numberOfBranches;
	private String numberOfDocuments;
	private String rootFolderName;
	private String contentSize;
	private String upperContentSize;
	private String sampleFolder;
	private String type;
	private boolean retryIfFailed;
	private boolean finished = false;
	private Exception execption = null;

	public ParallelDataGenerator(String repositoryId, String tenantId,
			String treeDeep, String numberOfBranches, String numberOfDocuments,
			String rootFolderName, String contentSize,
			String upperContentSize, String sampleFolder, String type,
			boolean retryIfFailed) {
		super();
		this.repositoryId = repositoryId;
		this.tenantId = tenantId;
		this.treeDeep = treeDeep;
		this.numberOfBranches = numberOfBranches;
		this.numberOfDocuments = numberOfDocuments;
		this.rootFolderName = rootFolderName;
		this.contentSize = contentSize;
		this.upperContentSize = upperContentSize;
		this.sampleFolder = sampleFolder;
		this.type = type;
		this.retryIfFailed = retryIfFailed;

	}

	public void run() {
		int counter = 0;
		// The loop ends once a call succeeds or, with retries off, once a call fails. With retries
		// on, a call that keeps failing loops forever.
		while (!isFinished()) {
			try {
				String tmpFolder = rootFolderName;
				// each retry writes into its own folder
				if (counter > 0)
					tmpFolder += ("_retry_" + counter);
				// Incrementing after the name is built makes the first attempt use the plain name
				// and the third use rootFolderName_retry_2.
				counter++;
				MongoServiceCommandWrapper.createData(repositoryId, tenantId,
						treeDeep, numberOfBranches, numberOfDocuments,
						tmpFolder, contentSize, upperContentSize, sampleFolder,
						type);
				setFinishedAndException(true, null);
			} catch (Exception e) {
				if (retryIfFailed) {
					logger.error(e.getMessage(), e);
					// A retried failure is only logged and never stored.
					continue;
				}
				setFinishedAndException(true, e);
			}
		}
	}

	/**
	 * Both fields are set under one lock, so a poller never sees finished without its matching
	 * exception.
	 */
	synchronized private void setFinishedAndException(boolean finished, Exception e) {
		this.finished = finished;
		this.execption = e;

	}

	synchronized public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Returns quietly on success and also before the run ends, so call this only once isFinished
	 * is true.
	 */
	synchronized public void getExecption() throws Exception {
		if(execption != null)
			throw execption;
	}

}
