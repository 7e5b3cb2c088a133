/*
 * Exposes ElasticDataBase through the DataBaseConnector and ElasticPersistenceConnector contracts.
 * Public methods run the argument checks inherited from the base class, turn flags, error states
 * or state info into Conditions, and delegate. store chooses upsert, insert or conditional update
 * from the shape of the change token. Time-ordered info reads are topped up with further entries
 * at the last timestamp returned.
 */
package com.sap.ecm.gateway.elastic;

import static com.sap.ecm.gateway.elastic.Condition.inErrorState;
import static com.sap.ecm.gateway.elastic.Condition.inState;
import static com.sap.ecm.gateway.elastic.Condition.withStateInfo;
import static com.sap.ecm.gateway.elastic.Path.noLimit;
import static com.sap.ecm.gateway.elastic.Path.noOffset;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.DataBaseConnector;
import com.sap.ecm.gateway.fulltext.ElasticPersistenceConnector;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ElasticDataBaseConnector extends DataBaseConnector implements ElasticPersistenceConnector {

    /**
     * Created eagerly when the class is loaded and shared by every getInstance() caller.
     */
    private static ElasticDataBaseConnector instance = new ElasticDataBaseConnector(new ElasticDataBase());
    
    /**
     * Also passed to super; kept here with its concrete type so the elastic-only methods can be
     * called.
     */
    private ElasticDataBase dataBase;
    
    private ElasticDataBaseConnector(ElasticDataBase dataBase) {
        super(dataBase);
        this.dataBase = dataBase;
    }
    
    public static ElasticDataBaseConnector getInstance() {
        return instance;
    }

    /**
     * Not cached: each call builds a new connector and database around the given selector.
     */
    public static ElasticDataBaseConnector getInstance(ServerSelector serverSelector) {
        return new ElasticDataBaseConnector(new ElasticDataBase(serverSelector));
    }

    @Override
    public List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, boolean toBeRemovedOnly) throws PersistenceException {
        return getInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries, inState(PersistenceState.TO_BE_REMOVED, toBeRemovedOnly));
    }
    
    /**
     * If the result reached aboutNumOfEntries, entries at the result's last timestamp are fetched
     * again. The ids chosen by mostRecentObjectsFrom are excluded, and the rest are appended to
     * the same list. This keeps a group of entries that share one timestamp from being cut at the
     * size limit.
     */
    private List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, Condition condition) 
            throws PersistenceException {
        checkArgumentsForGetInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries);
        List<PersistenceInfo> result = dataBase.getInfosOrderedInTime(space, fromTimestamp, toTimestamp, aboutNumOfEntries, condition);
        if (aboutNumOfEntriesTouched(result, aboutNumOfEntries)) {
            List<PersistenceInfo> fillUps = dataBase.getInfos(space, lastTimeStampIn(result), condition, mostRecentObjectsFrom(result));
            result.addAll(fillUps);
        }
        return result;
    }

    @Override
    public List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, ElasticErrorState errorState) 
            throws PersistenceException {
        return getInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries, inErrorState(errorState));
    }
    
    @Override
    public List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, String stateInfo) 
            throws PersistenceException {
        return getInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries, withStateInfo(stateInfo));
    }

    @Override
    public long countStored(String space, ElasticErrorState errorState) throws PersistenceException {
        return dataBase.countStored(space, errorState);
    }

    @Override
    public long countStored(String space, String stateInfo) throws PersistenceException {
        return dataBase.countStored(space, stateInfo);
    }

    @Override
    public long countToBeRemoved(String space) throws PersistenceException {
        return dataBase.countToBeRemoved(space);
    }

    @Override
    public String store(String space, PersistenceObject object, InputStream content, String persistenceChangeToken, long timestamp, 
            ElasticErrorState errorState, String stateInfo, boolean isQueryable) throws PersistenceException {
        checkArgumentsForStore(space, object);
        String newPersistenceChangeToken = null;
        if (isQueryable(object)) {
            InputStream indexedContent = indexedContent(object, content);
            if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken)) {
                newPersistenceChangeToken = dataBase.upsertStored(space, object, indexedContent, timestamp, errorState, stateInfo, isQueryable);
            } else if (callerExpectsObjectToBeUnknown(persistenceChangeToken)) {
                newPersistenceChangeToken = dataBase.insertStored(space, object, indexedContent, timestamp, errorState, stateInfo, isQueryable);
            } else {
                newPersistenceChangeToken = dataBase.updateStored(space, persistenceChangeToken, object, indexedContent, timestamp, errorState, stateInfo, isQueryable);
            }
        }
        return newPersistenceChangeToken;
    }

    @Override
    public ExtractionResult extract(InputStream content, String name, String mimeType, long maxSizeOfResultText) throws PersistenceException {
        // Rejects null content before any index is contacted.
        checkForMissingStream(content);
        return dataBase.extract(content, name, mimeType, maxSizeOfResultText);
    }
    
    private static void checkForMissingStream(InputStream content) {
        checkForMissing(content, "Argument 'content' missing");
    }
    
    @Override
    public List<ContentInfo> query(String space, Set<String> types, Set<String> principals, Condition condition,
            List<Order> sort, BigInteger maxItems, BigInteger skipCount) throws PersistenceException {
        // Null maxItems or skipCount becomes noLimit() or noOffset(). Through Math.max, any value
        // below that default is also raised to it.
        checkArgumentsForQuery(space, maxItems, skipCount);
        List<ContentInfo> result = dataBase.query(space, types, principals, condition, sort, asLong(maxItems, noLimit()), asLong(skipCount, noOffset()));
        return result;
    }

    private static void checkArgumentsForQuery(String space, BigInteger maxItems, BigInteger skipCount) {
        checkForMissingSpace(space);
        checkForMaxLong(maxItems, "maxItems");
        checkForMaxLong(skipCount, "skipCount");
    }

    private final static BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
    private final static BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
    
    /**
     * Null passes. A value outside long's range, such as 2^63, is rejected with
     * CmisRuntimeException before longValue could wrap it.
     */
    private static void checkForMaxLong(BigInteger value, String parameter) {
        if (value != null && !fitsInLong(value)) {
            throw new CmisRuntimeException("Argument '" + parameter + "' outside of 'long' range is not allowed");
        }
    }

    private static boolean fitsInLong(BigInteger value) {
        if (MIN_LONG.compareTo(value) <= 0 && value.compareTo(MAX_LONG) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called only after checkForMaxLong, so longValue is exact here.
     */
    private static long asLong(BigInteger value, long defaultValue) {
        return value != null ? Math.max(value.longValue(), defaultValue) : defaultValue;
    }
    
}
