/*
 * Extends PersistenceConnector with an Elasticsearch-backed variant. Its store also takes an error
 * state, a state-info string and a boolean flag, and its range reads and counts can be filtered by
 * either the error state or the state info. It also extracts text and document metadata from
 * content into an ExtractionResult. Its query runs over a table with selected columns, search
 * paths, a condition tree, ordering and skip/max paging, and yields pairs of object id and CMIS
 * change token.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.gateway.elastic.Condition;
import com.sap.ecm.gateway.elastic.Order;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

public interface ElasticPersistenceConnector extends PersistenceConnector {

    String store(
            String space,
            PersistenceObject object,
            InputStream content,
            String persistenceChangeToken,
            long timestamp,
            ElasticErrorState errorState,
            String stateInfo,
            boolean size) throws PersistenceException;

    /**
     * The two getInfos overloads differ only in the type of their last parameter, so a caller
     * passing a literal null there must cast it to pick one.
     */
    List<PersistenceInfo> getInfos(
                                   String space,
                                   long fromTimestamp,
                                   long toTimestamp,
                                   long aboutNumOfEntries,
                                   ElasticErrorState errorState)
            throws PersistenceException;

    List<PersistenceInfo> getInfos(
                                   String space,
                                   long fromTimestamp,
                                   long toTimestamp,
                                   long aboutNumOfEntries,
                                   String stateInfo)
            throws PersistenceException;

    long countStored(String space, ElasticErrorState errorState) throws PersistenceException;

    long countStored(String space, String stateInfo) throws PersistenceException;

    long countToBeRemoved(String space) throws PersistenceException;

    ExtractionResult extract(InputStream content, String filename, String mimetype, long size)
            throws PersistenceException;

    List<ContentInfo> query(
            String table,
            Set<String> selectedColumns,
            Set<String> searchPaths,
            Condition conditionTree,
            List<Order> orderBy,
            BigInteger skipCount,
            BigInteger maxItems) throws PersistenceException;
}
