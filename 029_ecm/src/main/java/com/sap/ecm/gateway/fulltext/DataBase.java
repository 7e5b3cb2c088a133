/*
 * Storage contract under the fulltext connector. Spaces are created from CMIS type definitions and
 * dropped, and each object entry is kept per space with a state, a timestamp and a persistence
 * change token. Writes come in insert, update and upsert forms for stored entries, and in update
 * or upsert forms for removal marks, and each returns a token string. Update and conditional
 * remove take the token the caller holds. Reads return one entry, a time-ordered range, or entries
 * from a timestamp limited to given object ids.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public interface DataBase {

    void createSpace(String space, List<TypeDefinition> types) throws PersistenceException;

    void deleteSpace(String space) throws PersistenceException;

    PersistenceInfo getInfo(String space, String objectId) throws PersistenceException;

    List<PersistenceInfo> getInfosOrderedInTime(String space, long fromTimestamp, long toTimestamp,
            long aboutNumOfEntries, boolean toBeRemovedOnly) throws PersistenceException;

    List<PersistenceInfo> getInfos(
            String space,
            long fromTimestamp,
            boolean toBeRemovedOnly,
            List<String> objectIds) throws PersistenceException;

    String insertStored(String space, PersistenceObject object,
            InputStream content, long timestamp) throws PersistenceException;

    String updateStored(
            String space,
            String persistenceChangeToken,
            PersistenceObject object,
            InputStream content,
            long timestamp) throws PersistenceException;

    String upsertStored(
            String space,
            PersistenceObject object,
            InputStream content,
            long timestamp) throws PersistenceException;

    String updateToBeRemoved(String space, String persistenceChangeToken, String objectId,
            long timestamp) throws PersistenceException;

    String upsertToBeRemoved(String space, String objectId, long timestamp)
            throws PersistenceException;

    void remove(String space, String objectId, String persistenceChangeToken)
            throws PersistenceException;

    void remove(String space, String objectId) throws PersistenceException;
}
