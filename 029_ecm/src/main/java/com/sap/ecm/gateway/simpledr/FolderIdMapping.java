/*
 * Process-wide cache that maps local folder ids to the ids created on the replication target, kept
 * per job under the job's content database name. Lookups fall back to the local id when no mapping
 * exists. The whole cache is dropped by the first addition made more than MAX_AGE after the last
 * reset; lookups alone never clear it.
 */
package com.sap.ecm.gateway.simpledr;

import java.util.HashMap;
import java.util.Map;

public class FolderIdMapping {

	/**
	 * The test is strictly greater: with since at 0, an add at 180001 clears the cache, one at
	 * 180000 does not.
	 */
	private static final long MAX_AGE = 180000; //3 minutes

	private static final FolderIdMapping INSTANCE = new FolderIdMapping();

	private long since = System.currentTimeMillis();

	private Map<String, Map<String, String>> mapping = new HashMap<>();
	
	public static FolderIdMapping getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the local id itself when the job has no map or no entry for it, so the result can be
	 * used directly as a parent id.
	 */
	public String getRemoteFolderId(SimpleDrTenantRepoJob job, String localFolderId) {
		String remoteFolderId = null;
		Map<String, String> mappingForJob = getMappingForJob(job);
		if (mappingForJob != null) {
			remoteFolderId = mappingForJob.get(localFolderId);
		}
		return remoteFolderId == null ? localFolderId : remoteFolderId;
	}

	public void addMappingForJob(SimpleDrTenantRepoJob job, String localFolderId, String remoteFolderId) {
		clearIfExpired();
		Map<String, String> mappingForJob = getMappingForJob(job);
		if (mappingForJob == null) {
			mappingForJob = createMappingForJob(job);
		}
		mappingForJob.put(localFolderId, remoteFolderId);
	}
	
	private Map<String, String> getMappingForJob(SimpleDrTenantRepoJob job) {
		return mapping.get(job.getContentDbName());
	}

	private Map<String, String> createMappingForJob(SimpleDrTenantRepoJob job) {
		Map<String, String> mappingForJob = new HashMap<>();
		mapping.put(job.getContentDbName(), mappingForJob);
		return mappingForJob;
	}
	
	private void clearIfExpired() {
		if (isExpired()) {
			since = now();
			mapping.clear();
		}
	}
	
	private boolean isExpired() {
		long age = now() - since;
		if (age > MAX_AGE) {
			return true;
		}
		return false;
	}

	/**
	 * Protected so a subclass can supply its own clock for the expiry check.
	 */
	protected long now() {
		return System.currentTimeMillis();
	}
}
