/*
 * Implements the full-text DataBase contract over per-space indexes, building a fresh Index from
 * the shared ServerSelector for every call. Conditional writes first read the current document
 * from the primary and check the caller's change token against it; if it no longer matches, they
 * return null and write nothing. Stored writes first turn content into text through a temporary
 * document in a per-host extraction index: post, read back, then delete. Reads and counts pass
 * conditions to Index, which ANDs them into the request body, and Converters turn each Response
 * into infos, counts, versions or extraction results.
 */
package com.sap.ecm.gateway.elastic;

import static com.sap.ecm.gateway.elastic.Condition.at;
import static com.sap.ecm.gateway.elastic.Condition.atOrAfter;
import static com.sap.ecm.gateway.elastic.Condition.before;
import static com.sap.ecm.gateway.elastic.Condition.concerning;
import static com.sap.ecm.gateway.elastic.Condition.inErrorState;
import static com.sap.ecm.gateway.elastic.Condition.inState;
import static com.sap.ecm.gateway.elastic.Condition.not;
import static com.sap.ecm.gateway.elastic.Condition.of;
import static com.sap.ecm.gateway.elastic.Condition.visibleFor;
import static com.sap.ecm.gateway.elastic.Condition.withStateInfo;
import static com.sap.ecm.gateway.elastic.Converters.contentInfosFrom;
import static com.sap.ecm.gateway.elastic.Converters.extractionResultFrom;
import static com.sap.ecm.gateway.elastic.Converters.idFrom;
import static com.sap.ecm.gateway.elastic.Converters.propertiesFrom;
import static com.sap.ecm.gateway.fulltext.PersistenceState.STORED;
import static com.sap.ecm.gateway.fulltext.PersistenceState.TO_BE_REMOVED;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.DataBase;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public class ElasticDataBase implements DataBase {

    /**
     * Upper bound for the replica count chosen in numberOfReplicas.
     */
    private final static int MAX_NUMBER_OF_REPLICAS = 2; 

    private static final int KICHARS = 1024;
    /**
     * 1024 * 1024 = 1048576, the text size limit passed to extraction when content is stored.
     */
    private static final long MICHARS = KICHARS * KICHARS;

    /**
     * Shared by every Index this class creates; it supplies the server each Index talks to and the
     * number of servers used for replicas.
     */
    private ServerSelector serverSelector;
    
    /**
     * Used by the connector's shared instance; wires in the default selector.
     */
    public ElasticDataBase() {
        this(new BreakingRandomSelector());
    }
    
    /**
     * Lets callers supply their own selector; the connector's getInstance(ServerSelector) goes
     * through here.
     */
    ElasticDataBase(ServerSelector serverSelector) {
        this.serverSelector = serverSelector;
    }

    @Override
    public void createSpace(String space, List<TypeDefinition> cmisTypes) throws PersistenceException {
        Index index = indexFor(space);
        index.put(Document.settings(1, numberOfReplicas()));
        index.put(Path.map(), Mapping.predefinedProperties());
        if (cmisTypes != null) {
            for (TypeDefinition cmisType : cmisTypes) {
                index.put(Path.map(), Mapping.propertiesFor(cmisType));
            }
        }
    }

    /**
     * Each call asks the selector for a server through the two-argument Index constructor, so
     * consecutive operations on one space may reach different servers.
     */
    private Index indexFor(String space) {
        return new Index(serverSelector, space);
    }

    /**
     * One replica per server beyond the first, capped at two: 1 server gives 0, 2 give 1, and 3 or
     * 5 give 2.
     */
    private int numberOfReplicas() {
        return Math.min(serverSelector.numberOfServers() - 1, MAX_NUMBER_OF_REPLICAS);
    }

    @Override
    public void deleteSpace(String space) throws PersistenceException {
        try {
            indexFor(space).delete();
        } catch (IndexMissingException exception) {
            // fine
        }
    }

    @Override
    public PersistenceInfo getInfo(String space, String objectId) throws PersistenceException {
        // Read on the primary so the info reflects the latest write to this object.
        Response current = indexFor(space).get(Path.documentOnPrimaryFor(objectId));
        return Converters.infoFrom(current);
    }

    @Override
    public List<PersistenceInfo> getInfosOrderedInTime(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, boolean toBeRemovedOnly) 
            throws PersistenceException {
        return getInfosOrderedInTime(space, fromTimestamp, toTimestamp, aboutNumOfEntries, inState(PersistenceState.TO_BE_REMOVED, toBeRemovedOnly));
    }

    @Override
    public List<PersistenceInfo> getInfos(String space, long withTimestamp, boolean toBeRemovedOnly, List<String> excludedObjectIds) 
            throws PersistenceException {
        return getInfos(space, withTimestamp, inState(PersistenceState.TO_BE_REMOVED, toBeRemovedOnly), excludedObjectIds);
    }

    /**
     * The window is half-open: with from=100 and to=200, a timestamp of 100 matches and 200 does
     * not. Results are sorted by timestamp, and the search size comes from aboutNumOfEntries.
     */
    List<PersistenceInfo> getInfosOrderedInTime(String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries, Condition condition)
            throws PersistenceException {
        Response response = indexFor(space).get(
                Path.searchDocumentsOnPrimary(aboutNumOfEntries), 
                Order.sort(Order.byTimestamp()), 
                atOrAfter(fromTimestamp),
                before(toTimestamp),
                condition);
        return Converters.infosFrom(response);
    }

    /**
     * Matches exactly one timestamp, drops the listed object ids, and applies no size argument.
     * The connector uses this to top up a time-ordered page at its last timestamp.
     */
    List<PersistenceInfo> getInfos(String space, long withTimestamp, Condition condition, List<String> excludedObjectIds) throws PersistenceException {
        Response response = indexFor(space).get(
                Path.searchDocumentsOnPrimary(), 
                at(withTimestamp),
                condition,
                not(concerning(excludedObjectIds)));
        return Converters.infosFrom(response);
    }
    
    /**
     * Counts only STORED documents, narrowed by error state; the overload below narrows by state
     * info instead.
     */
    public long countStored(String space, ElasticErrorState errorState) throws PersistenceException {
        Response response = indexFor(space).get(Path.countDocumentsOnPrimary(), inState(STORED), inErrorState(errorState));
        return Converters.countFrom(response);
    }

    public long countStored(String space, String stateInfo) throws PersistenceException {
        Response response = indexFor(space).get(Path.countDocumentsOnPrimary(), inState(STORED), withStateInfo(stateInfo));
        return Converters.countFrom(response);
    }

    public long countToBeRemoved(String space) throws PersistenceException {
        Response response = indexFor(space).get(Path.countDocumentsOnPrimary(), inState(TO_BE_REMOVED));
        return Converters.countFrom(response);
    }

    /**
     * The content becomes a document in the extraction index through a synchronous create. If that
     * index is missing, it is created and the post is retried once; a second failure propagates.
     * The generated id is then used to read back only the extraction result.
     */
    public ExtractionResult extract(InputStream content, String name, String mimeType, long maxSizeOfResultText) throws PersistenceException {
        Index index = indexForExtraction();
        Document document = Document.set(content, name, mimeType, maxSizeOfResultText);
        String objectId;
        try {
            objectId = idFrom(index.post(Path.createDocumentSync(), document));
        } catch (IndexMissingException exception) {
            createIndexForExtraction(index);
            objectId = idFrom(index.post(Path.createDocumentSync(), document));
        }
        Response extraction;
        try {
            extraction = index.get(Path.documentFor(objectId, Converters.extractionResult()));
        } finally {
            try {
                index.delete(Path.documentFor(objectId));
            } catch (PersistenceException exception) {
                // the extraction document is only temporary
            }
        }
        return extractionResultFrom(extraction);
    }

    /**
     * One server is picked here and given to Index explicitly, so the extraction index name
     * (prefix plus host) matches the server it is created on and used against.
     */
    private Index indexForExtraction() throws PersistenceException {
        String server = serverSelector.server();
        return new Index(serverSelector, server, Utils.extractionPrefix() + hostOf(server));
    }

    /**
     * Drops everything from the last ':' onward, so "node1:9200" becomes "node1". A string without
     * ':' makes substring throw StringIndexOutOfBoundsException.
     */
    private static String hostOf(String server) {
        return server.substring(0, server.lastIndexOf(':'));
    }

    private static void createIndexForExtraction(Index index) throws PersistenceException {
        // Another caller may have created the index first; that case is tolerated, and the
        // extraction mapping is still PUT afterwards.
        try {
            index.put(Document.settings(hostOf(index.server())));
        } catch (IndexAlreadyExistsException exception) {
            // fine
        }
        index.put(Path.map(), Mapping.extractionProperties());
    }

    @Override
    public String insertStored(String space, PersistenceObject object, InputStream content, long timestamp) throws PersistenceException {
        return insertStored(space, object, content, timestamp, ElasticErrorState.OK, null, true);
    }
    
    public String insertStored(String space, PersistenceObject object, InputStream content, long timestamp, 
            ElasticErrorState errorState, String stateInfo, boolean isQueryable) throws PersistenceException {
        // Stores the complete projection of the object together with the extracted text, in state
        // STORED. The returned version serves as the new change token.
        Response response = indexFor(space).put(Path.createDocumentFor(object), Document.set(Projectors.complete(object, extract(content, object)), STORED, timestamp, errorState, stateInfo, isQueryable));
        return Converters.versionFrom(response);
    }

    /**
     * Name and MIME type come from the object's DB property values, and the text is limited to
     * MICHARS. Null content skips extraction and yields null text.
     */
    private String extract(InputStream content, PersistenceObject object) throws PersistenceException {
        if (content != null) {
            String name = (String) object.getPropertyDbValues().get("cmis:name");
            String mimeType = (String) object.getPropertyDbValues().get("cmis:contentStreamMimeType");
            ExtractionResult result = extract(content, name, mimeType, MICHARS);
            return result.getText();
        }
        return null;
    }
    
    @Override
    public String updateStored(String space, String persistenceChangeToken, PersistenceObject object, InputStream content, long timestamp) 
            throws PersistenceException {
        return updateStored(space, persistenceChangeToken, object, content, timestamp, ElasticErrorState.OK, null, true);
    }

    public String updateStored(String space, String persistenceChangeToken, PersistenceObject object, InputStream content, long timestamp, 
            ElasticErrorState errorState, String stateInfo, boolean isQueryable) throws PersistenceException {
        Index index = indexFor(space);
        // Optimistic check: the current document is read from the primary and compared with the
        // token. A stale token returns null with nothing written.
        Response current = index.get(Path.documentOnPrimaryFor(object));
        if (Converters.currentWith(current, persistenceChangeToken)) {
            return contentAwareUpdateStored(index, object, content, current, timestamp, errorState, stateInfo, isQueryable);
        } else {
            return null;
        }
    }

    /**
     * Both branches write against the version just read. If the stored content still matches, a
     * partial change of stripped properties is posted, and the stream is neither read nor
     * extracted. Otherwise the whole document is replaced with freshly extracted text.
     */
    private String contentAwareUpdateStored(Index index, PersistenceObject object, InputStream content, Response current, long timestamp, 
            ElasticErrorState errorState, String stateInfo, boolean isQueryable) throws PersistenceException {
        if (Converters.havingCurrentContent(current, object)) {
            Response response = index.post(Path.updateDocumentFor(object, Converters.versionFrom(current)), 
                    Document.change(Projectors.stripped(object), Projectors.stripped(propertiesFrom(current)), STORED, timestamp, errorState, stateInfo, isQueryable));
            return Converters.versionFrom(response);
        } else {
            Response response = index.put(Path.documentFor(object, Converters.versionFrom(current)), 
                    Document.set(Projectors.complete(object, extract(content, object)), STORED, timestamp, errorState, stateInfo, isQueryable));
            return Converters.versionFrom(response);
        }
    }

    @Override
    public String upsertStored(String space, PersistenceObject object, InputStream content, long timestamp) throws PersistenceException {
        return upsertStored(space, object, content, timestamp, ElasticErrorState.OK, null, true);
    }

    public String upsertStored(String space, PersistenceObject object, InputStream content, long timestamp, 
            ElasticErrorState errorState, String stateInfo, boolean isQueryable) throws PersistenceException {
        Index index = indexFor(space);
        Response current = index.get(Path.documentOnPrimaryFor(object));
        if (Utils.exists(current)) {
            return contentAwareUpdateStored(index, object, content, current, timestamp, errorState, stateInfo, isQueryable);
        } else {
            return insertStored(space, object, content, timestamp, errorState, stateInfo, isQueryable);
        }
    }

    @Override
    public String updateToBeRemoved(String space, String persistenceChangeToken, String objectId, long timestamp) throws PersistenceException {
        Index index = indexFor(space);
        Response current = index.get(Path.documentOnPrimaryFor(objectId));
        if (Converters.currentWith(current, persistenceChangeToken)) {
            Response response = index.put(Path.documentFor(objectId, Converters.versionFrom(current)), Document.set(TO_BE_REMOVED, timestamp));
            return Converters.versionFrom(response);
        }
        return null;
    }

    @Override
    public String upsertToBeRemoved(String space, String objectId, long timestamp) throws PersistenceException {
        Response response = indexFor(space).put(Path.documentFor(objectId), Document.set(TO_BE_REMOVED, timestamp));
        return Converters.versionFrom(response); 
    }

    @Override
    public void remove(String space, String objectId, String persistenceChangeToken) throws PersistenceException {
        indexFor(space).delete(Path.documentFor(objectId, persistenceChangeToken));
    }

    @Override
    public void remove(String space, String objectId) throws PersistenceException {
        indexFor(space).delete(Path.documentFor(objectId));
    }

    public List<ContentInfo> query(String space, Set<String> types, Set<String> principals, 
            Condition condition, List<Order> sort,
            long limit, long offset) throws PersistenceException {
        Response response = indexFor(space).get(Path.searchDocuments(offset, limit, Converters.contentInfos()), sort, of(types), visibleFor(principals), condition);
        return contentInfosFrom(response);
    }

}
