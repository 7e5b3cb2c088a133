package com.sap.ecm.gateway.monitoring;

/**
 * Management interface exposing backup age and graded status for monitoring.
 */
public interface BackupChecksMBean {

	/**
	 * Method scans for backups in [contentPath]/part[partitionId]/.snapshot
	 * 
	 * It returns the difference in hours between the oldest backup creation
	 * date and the current date, or -1 if no backup was found
	 */
	long getHoursSinceLastBackup();

	/**
	 * Method scans for backups in [contentPath]/part[partitionId]/.snapshot
	 * 
	 * It returns whether all backups fulfill all requirements or not and
	 * if not, it states which ones aren't.<br>
	 * The resulting String contains either a statement "OK", "WARNING"
	 * or "CRITICAL"
	 * 
	 */
	String getBackupStatus();
}
