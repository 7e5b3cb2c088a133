/*
 * Throttles how often a job's progress value is persisted: callers report each step through
 * updateProgressConditionally, and the abstract save runs only when enough calls have been counted
 * or when updateProgress is called directly. The two private subclasses come from the static
 * factories. One stores replication progress and may roll the job's date markers forward; the
 * other stores control progress. Both replace their held job with the copy returned by the update
 * and then throw CmisRuntimeException if replication no longer exists or was interrupted, which
 * stops the caller.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.util.EcmContext;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public abstract class Progressor {

	private static int COUNTER_THRESHOLD = 50;

	private int counter = 0;
	
	/**
	 * Example with the threshold of 50: calls 1 to 50 only count, and call 51 saves its progress
	 * and resets the counter, so only every 51st value is persisted.
	 */
	public void updateProgressConditionally(long progress) {

		counter++;		
		if (counter > COUNTER_THRESHOLD) {

			updateProgress(progress);
		}
	}

	public void updateProgress(long progress) {

		save(progress);
		// The reset comes after save, so if save throws, the counter stays above the threshold and
		// the next conditional call saves again.
		counter = 0;
	}

	protected abstract void save(long progress);
	
	public static Progressor getInstanceForReplication(SimpleDrTenantRepoJob job, EcmContext context) {

		return new ReplicationProgressor(job, context);
	}
	
	private static class ReplicationProgressor extends Progressor {

		private static final long CONTROL_DELAY = 15 * 60 * 1000; // 15 min
		
		private SimpleDrTenantRepoJob job;
		private EcmContext context;
	
		public ReplicationProgressor(SimpleDrTenantRepoJob job,
				EcmContext context) {
			
			this.job = job;
			this.context = context;
		}

		@Override
		protected void save(long progress) {

			// Changes go to a copy; the held job is replaced only by the stored result of the
			// update.
			SimpleDrTenantRepoJob newJob = new SimpleDrTenantRepoJob(job);
			newJob.setReplicationProgress(progress);
			
			// check if we move (replication ts and creation ts) 			
			long now = System.currentTimeMillis();
			// Example: if the last replication was 20 minutes ago, the previous last dates become
			// the active dates and the last dates move to this progress and now; if it was 10
			// minutes ago, only the progress is written.
			boolean move = (job.getLastReplicationDate() + CONTROL_DELAY < now); // if we replicated 15 min ago, move to now
			
			if (move) {
				newJob.setActiveCreationDate(job.getLastCreationDate());
				newJob.setActiveReplicationDate(job.getLastReplicationDate());
				newJob.setLastCreationDate(progress);
				newJob.setLastReplicationDate(now);
			}
			
			job = MongoDbSimpleDrTenantRepoJobHelper.update(newJob, context);
			// Removes not-replicated records of this account, repository and tenant, using the
			// progress value as the creation date.
			MongoDbSimpleDrNotReplicatedHelper.removeByCreationDate(job.getAccount(), job.getRepositoryId(), job.getTenantId(), progress, context);
			
			// Checked after the save, so the progress is stored before the exception ends the run.
			if(SimpleDrDirectReplication.notExistingOrInterrupted(job.getAccount(), job.getRepositoryId(), context))  {
				throw new CmisRuntimeException("Simple DR disabled for account: " + job.getAccount() + " or replication interrupted for repository. " + job);
			}	
			
		}	

	}

	
	
	public static Progressor getInstanceForControl (SimpleDrTenantRepoJob job, EcmContext context) {
		return new ControlProgressor(job, context);
	}
	
	
	private static class ControlProgressor extends Progressor {

		private SimpleDrTenantRepoJob job;
		private EcmContext context;
		
		public ControlProgressor(SimpleDrTenantRepoJob job, EcmContext context) {
			
			this.job = job;
			this.context = context;
		}

		@Override
		protected void save(long progress) {
		
			SimpleDrTenantRepoJob newJob = new SimpleDrTenantRepoJob(job);
			newJob.setControlProgress(progress);
			job = MongoDbSimpleDrTenantRepoJobHelper.update(newJob, context);
			
			if(SimpleDrDirectReplication.notExistingOrInterrupted(job.getAccount(), job.getRepositoryId(), context))  {
				throw new CmisRuntimeException("Simple DR disabled for account: " + job.getAccount() + " or replication interrupted for repository. " + job);
			}	
			
		}
	}
	
}
