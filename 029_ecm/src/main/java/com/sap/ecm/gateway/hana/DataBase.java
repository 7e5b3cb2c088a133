/*
 * Storage contract that DataBaseConnector delegates to, with every operation scoped to a named
 * space. The int results are counts of affected rows: the connector treats any value above zero as
 * success and otherwise returns null to its caller. The overloads of upsertToBeRemoved and remove
 * differ in whether they take a change token; the connector calls the token variant only when the
 * caller supplied one.
 */
package com.sap.ecm.gateway.hana;

import java.io.InputStream;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

import com.sap.ecm.server.internal.PersistenceException;

public interface DataBase 
{
	public abstract void createSpace(String space, List<TypeDefinition> types) 
			throws PersistenceException;

	public abstract void deleteSpace(String space) 
			throws PersistenceException;

	public abstract PersistenceInfo getInfo(String space, String objectId) 
			throws PersistenceException;

	/**
	 * DataBaseConnector takes the last element of the returned list as the one with the latest
	 * timestamp and appends further entries to it, so implementations must order by time and
	 * return a modifiable list.
	 */
	public abstract List<PersistenceInfo> getInfosOrderedInTime(
			String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, boolean toBeRemovedOnly)
			throws PersistenceException;
	
	public abstract List<PersistenceInfo> getInfos(
			String space, long timestamp, boolean toBeRemovedOnly, List<String> objectIds)
			throws PersistenceException;

	public abstract int insertStored(
			String space, PersistenceObject object, InputStream content, String persistenceChangeToken, long timestamp)
			throws PersistenceException;
	
	public abstract int updateStored(
			String space, String oldPersistenceChangeToken, 
			PersistenceObject object, InputStream content, String newPersistenceChangeToken, long timestamp)
			throws PersistenceException;

	public abstract int upsertStored(
			String space, PersistenceObject object, InputStream content, String persistenceChangeToken, long timestamp)
			throws PersistenceException;
	
	public abstract int upsertToBeRemoved(
			String space, String objectId, String persistenceChangeToken, long timestamp)
			throws PersistenceException;
	
	public abstract int upsertToBeRemoved(
			String space, String oldPersistenceChangeToken, String objectId, 
			String newPersistenceChangeToken, long timestamp)
					throws PersistenceException;

	
	public abstract int remove(
			String space, String objectId, String persistenceChangeToken)
			throws PersistenceException;
			
	public abstract int remove(
			String space, String objectId)
			throws PersistenceException;

	public abstract List<ContentInfo> query(String space, Conditions.HanaCondition condition)
			throws PersistenceException;
}
