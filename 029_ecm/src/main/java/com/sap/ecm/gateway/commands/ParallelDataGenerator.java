/*
 * Runs one data-creation job on its own thread by passing its stored settings to
 * MongoServiceCommandWrapper.createData, and retries on failure when asked to. The worker loop and
 * a polling caller share the finished flag and the stored exception through synchronized methods.
 * A caller should wait until isFinished returns true, then call getExecption to rethrow any
 * failure.
 */
package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;

import org.apache.log4j.Logger;

public class ParallelDataGenerator extends Thread {
	private static Logger logger = Logger.getLogger(ParallelDataGenerator.class);		
	private String 	     repositoryId;
	private String 	     tenantId;
	private String       treeDeep;
	private String       numberOfBranches;
	private String       numberOfDocuments;
	private String       rootFolderName;
	private String       contentSize;
	private String       upperContentSize;
	private String       sampleFolder;
	private String       type;
	private boolean      retryIfFailed;
	private String docTagValueDist = null;
	
	private boolean finished = false;
	/**
	 * Holds the failure only when a failure ends the run without a retry; a success sets it back
	 * to null.
	 */
	private Exception execption = null;
	
	
	public ParallelDataGenerator(String repositoryId, String tenantId,
			                     String treeDeep, String numberOfBranches,
			                     String numberOfDocuments, String rootFolderName,
			                     String contentSize, String upperContentSize, 
			                     String sampleFolder, String type, boolean retryIfFailed, String docTagValueDist ) {
		super();
		this.repositoryId     = repositoryId;
		this.tenantId         = tenantId;
		this.treeDeep         = treeDeep;
		this.numberOfBranches = numberOfBranches;
		this.numberOfDocuments=numberOfDocuments;
		this.rootFolderName   = rootFolderName;
		this.contentSize      = contentSize;
		this.upperContentSize = upperContentSize;
		this.sampleFolder     = sampleFolder;
		this.type             = type;
		this.retryIfFailed    = retryIfFailed;
		this.docTagValueDist  = docTagValueDist;
	}

	public void run() {			
		int counter = 0;
		while (!this.isFinished()) {
			try {
				String tmpFolder = this.rootFolderName;
				// each retry writes into a fresh root folder
				if (counter > 0) {
					tmpFolder = tmpFolder + "_retry_" + counter;
				}
				// The counter is raised before the call. The first attempt therefore writes to
				// rootFolderName, the second to rootFolderName_retry_1 and the third to
				// rootFolderName_retry_2.
				counter++;
				MongoServiceCommandWrapper.createData(repositoryId, tenantId,treeDeep, numberOfBranches,
		                numberOfDocuments, tmpFolder, 
		                contentSize, upperContentSize, sampleFolder, type, this.docTagValueDist);
				setFinishedAndException(true, null);
			} catch (Exception e) {
				// With retry on, the error is only logged and the while loop starts another
				// attempt at once. Without retry, the failure is stored and the loop ends.
				if (retryIfFailed) {
					logger.error(e.getMessage(),e);
				} else {
					setFinishedAndException(true, e);
				}
			}
		}
	}		

	private synchronized void setFinishedAndException(boolean finished, Exception e) {
		this.finished = finished;
		this.execption = e;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	/**
	 * Returns normally after a success or while the job is still running, and throws the stored
	 * exception after a failure that ended the run.
	 */
	public synchronized void getExecption() throws Exception {
		if (this.execption != null) {
			throw this.execption;
		}
	}
}
