/*
 * Contract for keeping object entries per space. It creates and deletes spaces, stores an object
 * with optional content under a caller-supplied token, marks or removes entries, and reads one
 * entry or a bounded time range. DataBaseConnector reads a null token as no check, an empty one as
 * expect-new, and any other as expect-current.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public interface PersistenceConnector {

    void createSpace(String space, List<TypeDefinition> types) throws PersistenceException;

    void deleteSpace(String space) throws PersistenceException;

    String store(String space, PersistenceObject object, InputStream content,
            String persistenceChangeToken, long timestamp) throws PersistenceException;

    String toBeRemoved(
            String space,
            String objectId,
            String persistenceChangeToken,
            long timestamp) throws PersistenceException;

    void remove(String space, String objectId, String persistenceChangeToken)
            throws PersistenceException;

    PersistenceInfo getInfo(String space, String objectId) throws PersistenceException;

    List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp,
            long aboutNumOfEntries, boolean toBeRemovedOnly) throws PersistenceException;

}
