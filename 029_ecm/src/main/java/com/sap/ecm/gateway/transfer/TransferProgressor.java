package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * A Progressor is used inside a TransferJob to persist the current progress
 * and error info of the replication. After each update it fails if the
 * transfer request no longer exists or was interrupted.
 * 
 */
public class TransferProgressor {
	/**
	 * With the counter reset after each write, the conditional update writes on every 51st call,
	 * since it must exceed 50.
	 */
	private static int COUNTER_THRESHOLD = 50;

	private TransferJob job;
	private EcmContext context;
	private int counter = 0;

	public TransferProgressor(TransferJob job, EcmContext context) {
		this.job = job;
		this.context = context;
	}

	/**
	 * Updates replication progress value in persistence once the call counter
	 * exceeds the threshold.
	 * 
	 * @param progress
	 */
	public void updateProgressConditionally(long progress) {
		// The counter is only reset by a write, so the progress passed in the skipped calls is
		// never persisted on its own.
		counter++;
		if (counter > COUNTER_THRESHOLD) {
			updateProgress(progress);
		}
	}

	/**
	 * Updates replication progress value in persistence.
	 * 
	 * @param progress
	 */
	public void updateProgress(long progress) {
		saveProgress(progress);
		this.counter = 0;
	}

	/**
	 * Updates progress and error info values in persistence.
	 * 
	 * @param item
	 * @param e
	 */
	public void updateProgressAndErrorInfo(TransferItem item, Exception e) {
		saveProgressAndErrorInfo(item, e);
		this.counter = 0;
	}

	/**
	 * Updates error info values in persistence.
	 * 
	 * @param e
	 */
	public void updateErrorInfo(Exception e) {
		saveErrorInfo(e);
		this.counter = 0;
	}

	/**
	 * Updates model-replicated flag in persistence.
	 * 
	 * @param modelReplicated
	 */
	public void updateModelReplicated(boolean modelReplicated) {
		saveModelReplicated(modelReplicated);
	}

	/**
	 * Delegates the update.
	 * 
	 * @param progress
	 */
	protected void saveProgress(long progress) {
		TransferJob newJob = TransferJob.copy(job);
		newJob.setReplicationProgress(progress);
		// The stored job is replaced by what the update returns, so later copies start from the
		// persisted state.
		this.job = MongoDbTransferJobHelper.update(newJob, context);

		// The check follows the write, so progress is saved even when the transfer is then stopped
		// by this exception.
		if (TransferRequestCache.notExistingOrInterrupted(job, context)) {
			throw new CmisRuntimeException("Transport disabled or interrupted for repository. " + job);
		}
	}

	/**
	 * Delegates the update.
	 * 
	 * @param item
	 * @param e
	 */
	protected void saveProgressAndErrorInfo(TransferItem item, Exception e) {
		TransferJob newJob = TransferJob.copy(job);
		// After a failed item, progress advances to that item's modification date, so a restart
		// continues past it; the error fields record which object failed.
		newJob.setReplicationProgress(item.getModificationDate());
		newJob.setErrorDate(System.currentTimeMillis());
		newJob.setErrorMessage(errorToString(e));
		newJob.setErrorObjectId(item.getObjectId());
		newJob.setErrorVersionSeriesId(item.getVersionSeriesId());
		this.job = MongoDbTransferJobHelper.update(newJob, context);

		if (TransferRequestCache.notExistingOrInterrupted(job, context)) {
			throw new CmisRuntimeException("Transport disabled or interrupted for repository. " + job);
		}
	}

	/**
	 * Delegates the update.
	 * 
	 * @param e
	 */
	protected void saveErrorInfo(Exception e) {
		TransferJob newJob = TransferJob.copy(job);
		newJob.setErrorDate(System.currentTimeMillis());
		newJob.setErrorMessage(errorToString(e));
		this.job = MongoDbTransferJobHelper.update(newJob, context);

		if (TransferRequestCache.notExistingOrInterrupted(job, context)) {
			throw new CmisRuntimeException("Transport disabled or interrupted for repository. " + job);
		}
	}

	/**
	 * Delegates the update.
	 * 
	 * @param modelReplicated
	 */
	protected void saveModelReplicated(boolean modelReplicated) {
		TransferJob newJob = TransferJob.copy(job);
		newJob.setModelReplicated(modelReplicated);
		this.job = MongoDbTransferJobHelper.update(newJob, context);

		// Setting the model flag also aborts a transfer whose request is gone or interrupted,
		// although it leaves the call counter unchanged.
		if (TransferRequestCache.notExistingOrInterrupted(job, context)) {
			throw new CmisRuntimeException("Transport disabled or interrupted for repository. " + job);
		}
	}

	/**
	 * Converts an exception to a string containing its stack trace.
	 * 
	 * @param e
	 * @return
	 */
	private static String errorToString(Exception e) {
		// The whole stack trace is stored as the job's error message.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		pw.close();
		return sw.toString();
	}

}
