/*
 * Validates arguments and turns the meaning of a caller's persistence change token into the
 * matching DataBase call: null means no check, an empty string means the object must be new, and
 * any other value is the expected current token. Range reads add a second query so that entries
 * sharing the boundary timestamp of a full page are returned too. Failed checks throw the
 * unchecked CmisRuntimeException before the database is touched, and PersistenceException from the
 * database passes through.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class DataBaseConnector implements PersistenceConnector {

    private DataBase dataBase;

    protected DataBaseConnector(DataBase dataBase) {
        this.dataBase = dataBase;
    }

    /**
     * Returns a new connector on each call; nothing is cached, and the only thing shared is the
     * given DataBase.
     */
    public static DataBaseConnector getInstance(DataBase dataBase) {
        return new DataBaseConnector(dataBase);
    }

    @Override
    public void createSpace(String space, List<TypeDefinition> types) throws PersistenceException {
        this.dataBase.createSpace(space, types);
    }

    @Override
    public void deleteSpace(String space) throws PersistenceException {
        this.dataBase.deleteSpace(space);
    }

    @Override
    public PersistenceInfo getInfo(String space, String objectId) throws PersistenceException {
        checkArgumentsForGetInfo(space, objectId);
        PersistenceInfo result = this.dataBase.getInfo(space, objectId);
        return result;
    }

    private static void checkArgumentsForGetInfo(String space, String objectId) {
        checkForMissingSpace(space);
        checkForMissingObjectId(objectId);
    }

    protected static void checkForMissingSpace(String space) {
        checkForMissing(space, "Argument 'space' missing");
    }

    /**
     * Shared null check behind every 'missing argument' message; empty strings pass.
     */
    protected static void checkForMissing(Object argument, String message) {
        if (argument == null) {
            throw new CmisRuntimeException(message);
        }
    }

    private static void checkForMissingObjectId(String objectId) {
        checkForMissing(objectId, "Argument 'objectId' missing");
    }

    @Override
    public List<PersistenceInfo> getInfos(String space, long fromTimestamp, long toTimestamp,
            long aboutNumOfEntries, boolean toBeRemovedOnly) throws PersistenceException {

        // Rejects a null space, a fromTimestamp later than toTimestamp, and a limit below 1; equal
        // timestamps are allowed.
        checkArgumentsForGetInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries);

        List<PersistenceInfo> result = this.dataBase.getInfosOrderedInTime(space, fromTimestamp,
                toTimestamp, aboutNumOfEntries, toBeRemovedOnly);

        // A page of exactly aboutNumOfEntries entries may have cut off further entries at its last
        // timestamp. Because the limit is at least 1, this size check also makes sure the list is
        // non-empty before lastTimeStampIn reads its last element. Example: with limit 3 and
        // timestamps [10, 20, 20], the size equals 3, so the second query gets timestamp 20 and
        // the ids of the two entries stamped 20.
        if (aboutNumOfEntriesTouched(result, aboutNumOfEntries)) {
            List<PersistenceInfo> fillUps = this.dataBase.getInfos(
                    space,
                    lastTimeStampIn(result),
                    toBeRemovedOnly,
                    mostRecentObjectsFrom(result));
            // Appends to the list the database returned, so that list must accept additions; a
            // shorter page is returned as it is.
            result.addAll(fillUps);
        }
        return result;
    }

    protected static void checkArgumentsForGetInfos(String space, long fromTimestamp, long toTimestamp,
            long aboutNumOfEntries) {
        checkForMissingSpace(space);
        checkForInvertedTimeFrame(fromTimestamp, toTimestamp);
        checkForInvalidAboutNumOfEntries(aboutNumOfEntries);
    }

    private static void checkForInvertedTimeFrame(long fromTimestamp, long toTimestamp) {
        if (fromTimestamp > toTimestamp) {
            throw new CmisRuntimeException("Argument 'fromTimestamp' is later than argument 'toTimestamp'");
        }
    }

    private static void checkForInvalidAboutNumOfEntries(long aboutNumOfEntries) {
        if (aboutNumOfEntries < 1L) {
            throw new CmisRuntimeException("Argument 'aboutNumOfEntries' is not specified ");
        }
    }

    /**
     * True only for exact equality; a page longer than the limit does not trigger the fill-up.
     */
    protected static boolean aboutNumOfEntriesTouched(List<PersistenceInfo> result,
            long aboutNumOfEntries) {
        if (result.size() == aboutNumOfEntries) {
            return true;
        }
        return false;
    }

    /**
     * Reads the final element's timestamp; an empty list throws IndexOutOfBoundsException.
     */
    protected static long lastTimeStampIn(List<PersistenceInfo> result) {
        return result.get(result.size() - 1).getTimestamp();
    }

    /**
     * Collects, in list order, the ids of every entry whose timestamp equals the final entry's;
     * duplicate ids are kept.
     */
    protected static List<String> mostRecentObjectsFrom(List<PersistenceInfo> persistenceInfos) {
        List<String> result = new LinkedList<String>();
        for (PersistenceInfo persistenceInfo : persistenceInfos) {
            if (persistenceInfo.getTimestamp() == lastTimeStampIn(persistenceInfos)) {
                result.add(persistenceInfo.getObjectId());
            }
        }
        return result;
    }

    @Override
    public String store(String space, PersistenceObject object, InputStream content,
            String persistenceChangeToken, long timestamp) throws PersistenceException {
        // A null space or object throws first; the object's type definition is then read, which
        // PersistenceObject's constructor guarantees is present.
        checkArgumentsForStore(space, object);

        String newPersistenceChangeToken = null;

        // Objects whose type is not queryable are skipped entirely, and null is returned without
        // any database call.
        if (isQueryable(object)) {
            // Content is forwarded only for fulltext-indexed types; otherwise null goes to the
            // database, even if a stream was given.
            InputStream indexedContent = indexedContent(object, content);

            // The null test must come first: "".equals(null) is false, so a null token would
            // otherwise fall through to the update branch.
            if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken)) {
                newPersistenceChangeToken = this.dataBase.upsertStored(
                        space,
                        object,
                        indexedContent,
                        timestamp);
            } else if (callerExpectsObjectToBeUnknown(persistenceChangeToken)) {
                newPersistenceChangeToken = this.dataBase.insertStored(
                        space,
                        object,
                        indexedContent,
                        timestamp);
            } else {
                newPersistenceChangeToken = this.dataBase.updateStored(
                        space,
                        persistenceChangeToken,
                        object,
                        indexedContent,
                        timestamp);
            }
        }

        return newPersistenceChangeToken;
    }

    protected static void checkArgumentsForStore(String space, PersistenceObject object) {
        checkForMissingSpace(space);
        checkForMissingObject(object);
    }

    private static void checkForMissingObject(PersistenceObject object) {
        checkForMissing(object, "Argument 'object' missing");
    }

    protected static Boolean isQueryable(PersistenceObject object) {
        return object.getTypeDefinition().isQueryable();
    }

    protected static InputStream indexedContent(PersistenceObject object, InputStream content) {
        if (object.getTypeDefinition().isFulltextIndexed()) {
            return content;
        }

        return null;
    }

    /**
     * Null is the only value that means no expectation; an empty string does not.
     */
    protected static boolean callerDoesNotCareWhetherObjectIsKnownAndCurrent(
            String persistenceChangeToken) {
        if (persistenceChangeToken == null) {
            return true;
        }
        return false;
    }

    /**
     * Calling equals on the constant first makes a null token return false instead of throwing.
     */
    protected static boolean callerExpectsObjectToBeUnknown(String persistenceChangeToken) {
        return "".equals(persistenceChangeToken);
    }

    @Override
    public String toBeRemoved(String space, String objectId, String persistenceChangeToken,
            long timestamp) throws PersistenceException {
        // An empty token is rejected here because a removal mark has no insert form.
        checkArgumentsForRemove(space, objectId, persistenceChangeToken);

        String newPersistenceChangeToken = null;
        if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken)) {
            newPersistenceChangeToken = this.dataBase.upsertToBeRemoved(space, objectId, timestamp);
        } else {
            newPersistenceChangeToken = this.dataBase.updateToBeRemoved(
                    space,
                    persistenceChangeToken,
                    objectId,
                    timestamp);
        }

        return newPersistenceChangeToken;
    }

    private static void checkArgumentsForRemove(String space, String objectId,
            String persistenceChangeToken) {
        checkForMissingSpace(space);
        checkForMissingObjectId(objectId);
        if (callerExpectsObjectToBeUnknown(persistenceChangeToken)) {
            throw new CmisRuntimeException("Argument 'persistenceChangeToken' must not signal to expect new object");
        }
    }

    @Override
    public void remove(String space, String objectId, String persistenceChangeToken)
            throws PersistenceException {

        // Runs the same checks as toBeRemoved, so an empty token throws here too; a null token
        // selects the remove overload that takes no token.
        checkArgumentsForRemove(space, objectId, persistenceChangeToken);
        if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken)) {
            this.dataBase.remove(space, objectId);
        } else {
            this.dataBase.remove(space, objectId, persistenceChangeToken);
        }
    }

}
