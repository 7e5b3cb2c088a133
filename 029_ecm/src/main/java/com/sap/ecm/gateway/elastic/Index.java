/*
 * Binds one named index on one server to its URL and sends HTTP verbs through the inherited
 * execute. Paths are appended to the index URL, and bodies are serialized to JSON with
 * json-simple. Conditions are ANDed, together with any sorts, into a Document body, and whether
 * versions are included follows the path.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.server.internal.PersistenceException;

import java.util.List;

import org.json.simple.JSONValue;

public class Index extends AbstractIndex {

    /**
     * Full index URL: the server's URL, then "/", then the URL-encoded name.
     */
    private String index;

    /**
     * The server is taken from the selector once here and stays fixed for this Index.
     */
    public Index(ServerSelector serverSelector, String name) {
        this(serverSelector, serverSelector.server(), name);
    }

    public Index(ServerSelector serverSelector, String server, String name) {
        this.serverSelector = serverSelector;
        this.server = server;
        index = getUrlFor(server) + "/" + Utils.urlEncodingFor(name);
    }

    /**
     * Passes null for both the selector and the server.
     */
    public Index(String name) {
        this(null, null, name);
    }

    public Response get(Path path) throws PersistenceException {
        return execute("GET", complete(path));
    }

    /**
     * Plain concatenation, so the path's string form must supply its own leading separator.
     */
    private String complete(Path path) {
        return index + path;
    }

    public Response get(Path path, Condition... conditions) throws PersistenceException {
        return get(path, Document.documentFrom(Condition.and(conditions), path.includeVersionForGets()));
    }

    public Response get(Path path, List<Order> sorts, Condition... conditions) throws PersistenceException {
        return get(path, Document.documentFrom(sorts, Condition.and(conditions), path.includeVersionForGets()));
    }

    private Response get(Path path, Document body) throws PersistenceException {
        return execute("GET", complete(path), jsonFor(body));
    }

    /**
     * A null body gives null, which is passed to execute as the request body.
     */
    private static String jsonFor(Document body) {
        return body != null ? JSONValue.toJSONString(body) : null;
    }

    public Response get(Path path, int timeOut) throws PersistenceException {
        return execute("GET", complete(path), timeOut);
    }

    public Response put(Path path) throws PersistenceException {
        return execute("PUT", complete(path), null);
    }

    /**
     * Sends the body to the index URL itself, with no path; ElasticDataBase uses this for
     * settings.
     */
    public Response put(Document body) throws PersistenceException {
        return execute("PUT", index, jsonFor(body));
    }

    public Response put(Path path, Document body) throws PersistenceException {
        return execute("PUT", complete(path), jsonFor(body));
    }

    public Response post(Path path) throws PersistenceException {
        return execute("POST", complete(path));
    }

    public Response post(Path path, Document body) throws PersistenceException {
        return execute("POST", complete(path), jsonFor(body));
    }

    public Response delete() throws PersistenceException {
        return execute("DELETE", index);
    }

    public Response delete(Path path) throws PersistenceException {
        return execute("DELETE", complete(path));
    }

}
