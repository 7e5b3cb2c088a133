// Stand-in for an Elasticsearch server (outside server), for the document server's full-text
// package (029 com.sap.ecm.gateway.elastic). It serves over plain HTTP the REST calls that package
// makes: indexes with settings and mappings, documents with versions (_create, put, _update, delete),
// _search and _count with the query subset that package builds (bool, term, terms, ids, range,
// regexp, exists, missing, query_string, constant_score), sorting, paging and stored fields, and the
// text extraction of "attachment" fields (base64 content read as UTF-8 text). Data is held in memory.
// Start: java -cp stubs.jar:gson.jar standin.elasticsearch.ElasticsearchStandIn <port>
package standin.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ElasticsearchStandIn {

    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final String ATTACHMENT = "attachment";

    private final Map<String, Index> indexes = new LinkedHashMap<>();
    private HttpServer server;

    static class Index {
        final Map<String, Object> settings;
        final Map<String, Object> properties = new LinkedHashMap<>();
        final Map<String, Doc> docs = new LinkedHashMap<>();

        Index(Map<String, Object> settings) {
            this.settings = settings;
        }
    }

    static class Doc {
        long version;
        Map<String, Object> source;
        double score;

        Doc(long version, Map<String, Object> source) {
            this.version = version;
            this.source = source;
        }
    }

    static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        new ElasticsearchStandIn().start(Integer.parseInt(args.length > 0 ? args[0] : "9200"));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = readBody(exchange);
            // One lock serializes all requests, so concurrent writes never interleave here.
            synchronized (this) {
                reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        params(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            // Any runtime failure answers 400 parse_exception, including an unsupported query or
            // an unparseable number, where Elasticsearch gives more specific error types.
            reply = new Reply(400, map("error", map("type", "parse_exception", "reason", String.valueOf(e))));
        }
        byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.size() == 0 ? null : out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) {
        return json == null ? new LinkedHashMap<>() : GSON.fromJson(json, Map.class);
    }

    Reply dispatch(String method, String rawPath, Map<String, String> params, String body) {
        List<String> path = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                path.add(decode(segment));
            }
        }
        if (path.isEmpty()) {
            return new Reply(200, map("name", "standin", "version", map("number", "2.4.0")));
        }
        String name = path.get(0);
        if (name.equals("_nodes")) {
            // Reports no nodes at all, unlike a live cluster, which lists at least one.
            return new Reply(200, map("nodes", map()));
        }
        if (path.size() == 1) {
            return indexLevel(method, name, body);
        }
        Index index = indexes.get(name);
        if (index == null) {
            return indexNotFound(name);
        }
        // This second segment is the type, which is never checked; every reply reports the type
        // objects, whatever the request named.
        String second = path.get(1);
        if (second.equals("_refresh") || second.equals("_flush")) {
            // Refresh and flush do nothing: writes are searchable at once, whereas Elasticsearch
            // shows them to search only after a refresh.
            return new Reply(200, map("_shards", map("failed", 0L)));
        }
        if (path.size() == 2) {
            return method.equals("POST") ? createWithId(index, name, UUID.randomUUID().toString(), parse(body)) : badRequest(rawPath);
        }
        String third = path.get(2);
        if (third.equals("_mapping")) {
            // Mapping fields are merged by name with putAll, so a new definition replaces the old
            // one, where Elasticsearch rejects a conflicting field type.
            mergeMapping(index, parse(body));
            return new Reply(200, map("acknowledged", true));
        }
        if (third.equals("_search")) {
            return search(index, name, params, parse(body));
        }
        if (third.equals("_count")) {
            return new Reply(200, map("count", (long) matching(index, query(parse(body))).size()));
        }
        if (path.size() == 4 && path.get(3).equals("_create")) {
            if (index.docs.containsKey(third)) {
                return new Reply(409, map("error", map("type", "document_already_exists_exception", "index", name)));
            }
            return createWithId(index, name, third, parse(body));
        }
        if (path.size() == 4 && path.get(3).equals("_update")) {
            return update(index, name, third, params, parse(body));
        }
        return document(method, index, name, third, params, body);
    }

    private Reply indexLevel(String method, String name, String body) {
        switch (method) {
        case "PUT":
            if (indexes.containsKey(name)) {
                return new Reply(400, map("error", map("type", "index_already_exists_exception", "index", name)));
            }
            Map<String, Object> request = parse(body);
            // The whole request body, mappings included, is kept as the settings that GET returns,
            // unlike Elasticsearch, which returns only the normalised index settings.
            Index index = new Index(request);
            if (request.get("mappings") instanceof Map) {
                for (Object type : ((Map<?, ?>) request.get("mappings")).values()) {
                    mergeMapping(index, asMap(type));
                }
            }
            indexes.put(name, index);
            return new Reply(200, map("acknowledged", true));
        case "DELETE":
            List<String> names = namesMatching(name);
            if (names.isEmpty()) {
                return indexNotFound(name);
            }
            indexes.keySet().removeAll(names);
            return new Reply(200, map("acknowledged", true));
        case "GET":
        case "HEAD":
            Map<String, Object> result = new LinkedHashMap<>();
            for (String each : namesMatching(name)) {
                result.put(each, map("settings", indexes.get(each).settings));
            }
            if (result.isEmpty() && !name.contains("*")) {
                return indexNotFound(name);
            }
            return new Reply(200, result);
        default:
            // Any other method on an existing index is acknowledged without doing anything.
            return indexes.containsKey(name) ? new Reply(200, map("acknowledged", true)) : indexNotFound(name);
        }
    }

    private List<String> namesMatching(String pattern) {
        List<String> result = new ArrayList<>();
        // Only * acts as a wildcard; comma-separated lists and _all are taken as literal names,
        // which Elasticsearch would expand.
        Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        for (String name : indexes.keySet()) {
            if (regex.matcher(name).matches()) {
                result.add(name);
            }
        }
        return result;
    }

    private void mergeMapping(Index index, Map<String, Object> mapping) {
        Object properties = mapping.get("properties");
        if (properties == null && mapping.size() == 1) {
            properties = asMap(mapping.values().iterator().next()).get("properties");
        }
        if (properties instanceof Map) {
            index.properties.putAll(asMap(properties));
        }
    }

    private Reply createWithId(Index index, String name, String id, Map<String, Object> source) {
        index.docs.put(id, new Doc(1, withExtractions(index, source)));
        return new Reply(201, written(name, id, 1, true));
    }

    private Reply update(Index index, String name, String id, Map<String, String> params, Map<String, Object> body) {
        Doc doc = index.docs.get(id);
        if (doc == null) {
            return new Reply(404, map("error", map("type", "document_missing_exception", "reason", "[objects][" + id + "]: document missing")));
        }
        if (versionConflicts(doc, params)) {
            return versionConflict(name, id, doc);
        }
        Map<String, Object> source = new LinkedHashMap<>(doc.source);
        // The partial doc replaces top-level keys only, where Elasticsearch merges nested objects;
        // scripts and upserts are not read.
        source.putAll(asMap(body.get("doc")));
        doc.source = withExtractions(index, source);
        doc.version++;
        return new Reply(200, written(name, id, doc.version, false));
    }

    private Reply document(String method, Index index, String name, String id, Map<String, String> params, String body) {
        Doc doc = index.docs.get(id);
        switch (method) {
        case "GET":
        case "HEAD":
            if (doc == null) {
                return new Reply(404, map("_index", name, "_type", "objects", "_id", id, "found", false));
            }
            Map<String, Object> result = map("_index", name, "_type", "objects", "_id", id, "_version", doc.version, "found", true);
            if (params.containsKey("fields")) {
                result.put("fields", fields(doc, params.get("fields")));
            } else {
                result.put("_source", doc.source);
            }
            return new Reply(200, result);
        case "PUT":
        case "POST":
            if (doc != null && versionConflicts(doc, params)) {
                return versionConflict(name, id, doc);
            }
            if (doc == null && params.containsKey("version")) {
                return new Reply(409, map("error", map("type", "version_conflict_engine_exception", "index", name)));
            }
            long version = doc == null ? 1 : doc.version + 1;
            index.docs.put(id, new Doc(version, withExtractions(index, parse(body))));
            return new Reply(doc == null ? 201 : 200, written(name, id, version, doc == null));
        case "DELETE":
            if (doc == null) {
                return new Reply(404, map("found", false, "_index", name, "_type", "objects", "_id", id));
            }
            if (versionConflicts(doc, params)) {
                return versionConflict(name, id, doc);
            }
            index.docs.remove(id);
            return new Reply(200, written(name, id, doc.version + 1, false));
        default:
            return badRequest(method);
        }
    }

    private static boolean versionConflicts(Doc doc, Map<String, String> params) {
        String version = params.get("version");
        // Only internal versioning: version_type is ignored, and a non-numeric version throws and
        // becomes a 400.
        return version != null && Long.parseLong(version) != doc.version;
    }

    private static Reply versionConflict(String name, String id, Doc doc) {
        return new Reply(409, map("error", map("type", "version_conflict_engine_exception",
                "reason", "[objects][" + id + "]: version conflict, current [" + doc.version + "]")));
    }

    private static Map<String, Object> written(String name, String id, long version, boolean created) {
        return map("_index", name, "_type", "objects", "_id", id, "_version", version, "created", created);
    }

    private static Reply indexNotFound(String name) {
        return new Reply(404, map("error", map("type", "index_not_found_exception", "index", name), "status", 404L));
    }

    private static Reply badRequest(String what) {
        return new Reply(400, map("error", map("type", "illegal_argument_exception", "reason", "not supported: " + what)));
    }

    // an "attachment" field holds base64 content; its text is kept under <field>.content
    private Map<String, Object> withExtractions(Index index, Map<String, Object> source) {
        for (Map.Entry<String, Object> property : index.properties.entrySet()) {
            Object value = source.get(property.getKey());
            if (ATTACHMENT.equals(asMap(property.getValue()).get("type")) && value instanceof String) {
                String text = new String(Base64.getMimeDecoder().decode((String) value), StandardCharsets.UTF_8);
                Object limit = source.get("_indexed_chars");
                if (limit instanceof Number && ((Number) limit).longValue() >= 0 && text.length() > ((Number) limit).longValue()) {
                    text = text.substring(0, (int) ((Number) limit).longValue());
                }
                source.put(property.getKey() + ".content", text);
            }
        }
        return source;
    }

    private static Map<String, Object> fields(Doc doc, String names) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : names.split(",")) {
            List<Object> values = values(doc.source, name);
            if (!values.isEmpty()) {
                result.put(name, values);
            }
        }
        return result;
    }

    private Reply search(Index index, String name, Map<String, String> params, Map<String, Object> body) {
        // Leaf clauses other than query_string score 1 and bool adds them up, so _score measures
        // no relevance; ties keep insertion order because List.sort is stable.
        List<Map.Entry<String, Doc>> hits = matching(index, query(body));
        Object sort = body.get("sort");
        List<Object> sorts = sort instanceof List ? asList(sort) : Collections.singletonList(map("_score", "desc"));
        hits.sort((a, b) -> compareBy(sorts, a, b));
        // from and size are read only from the URL; Elasticsearch also accepts them in the body,
        // which is ignored here. A negative from counts as 0.
        int from = params.containsKey("from") ? Integer.parseInt(params.get("from")) : 0;
        int size = params.containsKey("size") ? Integer.parseInt(params.get("size")) : 10;
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(from, 0); i < hits.size() && page.size() < size; i++) {
            Map.Entry<String, Doc> hit = hits.get(i);
            Map<String, Object> entry = map("_index", name, "_type", "objects", "_id", hit.getKey(), "_score", hit.getValue().score);
            // version is taken only from the body, and fields only from the URL.
            if (Boolean.TRUE.equals(body.get("version"))) {
                entry.put("_version", hit.getValue().version);
            }
            if (params.containsKey("fields")) {
                entry.put("fields", fields(hit.getValue(), params.get("fields")));
            } else {
                entry.put("_source", hit.getValue().source);
            }
            page.add(entry);
        }
        // took is always 1, and no _shards or max_score section is returned.
        return new Reply(200, map("took", 1L, "timed_out", false, "hits", map("total", (long) hits.size(), "hits", page)));
    }

    private static Map<String, Object> query(Map<String, Object> body) {
        return body.get("query") == null ? map("match_all", map()) : asMap(body.get("query"));
    }

    private static List<Map.Entry<String, Doc>> matching(Index index, Map<String, Object> query) {
        List<Map.Entry<String, Doc>> result = new ArrayList<>();
        for (Map.Entry<String, Doc> entry : index.docs.entrySet()) {
            double score = score(query, entry.getKey(), entry.getValue().source);
            if (score > 0) {
                entry.getValue().score = score;
                result.add(entry);
            }
        }
        return result;
    }

    private static int compareBy(List<Object> sorts, Map.Entry<String, Doc> a, Map.Entry<String, Doc> b) {
        for (Object each : sorts) {
            Map<String, Object> sort = asMap(each);
            for (Map.Entry<String, Object> field : sort.entrySet()) {
                Object direction = field.getValue() instanceof Map ? asMap(field.getValue()).get("order") : field.getValue();
                boolean descending = "desc".equals(direction);
                Object va = field.getKey().equals("_score") ? (Object) a.getValue().score : first(values(a.getValue().source, field.getKey()));
                Object vb = field.getKey().equals("_score") ? (Object) b.getValue().score : first(values(b.getValue().source, field.getKey()));
                int result = va == null ? (vb == null ? 0 : 1) : vb == null ? -1 : (descending ? -compare(va, vb) : compare(va, vb));
                if (result != 0) {
                    return result;
                }
            }
        }
        return 0;
    }

    // score > 0 means the document matches
    private static double score(Map<String, Object> query, String id, Map<String, Object> source) {
        Map.Entry<String, Object> clause = query.entrySet().iterator().next();
        Map<String, Object> spec = asMap(clause.getValue());
        switch (clause.getKey()) {
        case "match_all":
            return 1;
        case "constant_score":
            return score(asMap(spec.get("filter") != null ? spec.get("filter") : spec.get("query")), id, source) > 0 ? 1 : 0;
        case "bool":
            return bool(spec, id, source);
        case "term":
        case "terms": {
            Map.Entry<String, Object> field = spec.entrySet().iterator().next();
            Collection<?> wanted = field.getValue() instanceof List ? asList(field.getValue()) : Collections.singletonList(field.getValue());
            for (Object value : values(source, field.getKey())) {
                for (Object each : wanted) {
                    // Values are compared whole, with no analysis of text; numbers and numeric
                    // strings compare by value, so 5 matches "5.0".
                    if (compare(value, each) == 0) {
                        return 1;
                    }
                }
            }
            return 0;
        }
        case "ids":
            return asList(spec.get("values")).contains(id) ? 1 : 0;
        case "range": {
            Map.Entry<String, Object> field = spec.entrySet().iterator().next();
            for (Object value : values(source, field.getKey())) {
                if (inRange(value, asMap(field.getValue()))) {
                    return 1;
                }
            }
            return 0;
        }
        case "regexp": {
            Map.Entry<String, Object> field = spec.entrySet().iterator().next();
            Object pattern = field.getValue() instanceof Map ? asMap(field.getValue()).get("value") : field.getValue();
            // Patterns use Java regex syntax, not Lucene's, and must match the whole value.
            Pattern regex = Pattern.compile(String.valueOf(pattern), Pattern.DOTALL);
            for (Object value : values(source, field.getKey())) {
                if (value instanceof String && regex.matcher((String) value).matches()) {
                    return 1;
                }
            }
            return 0;
        }
        case "exists":
            return values(source, (String) spec.get("field")).isEmpty() ? 0 : 1;
        case "missing":
            return values(source, (String) spec.get("field")).isEmpty() ? 1 : 0;
        case "query_string":
            return QueryString.score((String) spec.get("query"), texts(source, spec.get("fields")));
        default:
            throw new IllegalArgumentException("query [" + clause.getKey() + "] not supported");
        }
    }

    private static double bool(Map<String, Object> spec, String id, Map<String, Object> source) {
        double score = 0;
        boolean hasMust = false;
        for (String occurrence : new String[] { "must", "filter" }) {
            // filter clauses add to the score here, whereas Elasticsearch gives them no score.
            for (Object each : clauses(spec.get(occurrence))) {
                hasMust = true;
                double s = score(asMap(each), id, source);
                if (s <= 0) {
                    return 0;
                }
                score += s;
            }
        }
        for (Object each : clauses(spec.get("must_not"))) {
            if (score(asMap(each), id, source) > 0) {
                return 0;
            }
        }
        List<Object> should = clauses(spec.get("should"));
        double shouldScore = 0;
        for (Object each : should) {
            shouldScore += score(asMap(each), id, source);
        }
        // A should clause is required only when there is no must or filter; minimum_should_match
        // is not read.
        if (!should.isEmpty() && !hasMust && shouldScore <= 0) {
            return 0;
        }
        return Math.max(score + shouldScore, 1e-6);
    }

    private static List<Object> clauses(Object occurrence) {
        if (occurrence == null) {
            return Collections.emptyList();
        }
        return occurrence instanceof List ? asList(occurrence) : Collections.singletonList(occurrence);
    }

    private static boolean inRange(Object value, Map<String, Object> bounds) {
        for (Map.Entry<String, Object> bound : bounds.entrySet()) {
            // Bounds go through compare, so date math such as now-1d and the format key are not
            // understood; unknown keys such as boost pass.
            int c = compare(value, bound.getValue());
            boolean ok;
            switch (bound.getKey()) {
            case "gte": ok = c >= 0; break;
            case "gt": ok = c > 0; break;
            case "lte": ok = c <= 0; break;
            case "lt": ok = c < 0; break;
            default: ok = true;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // language variants (<field>_en, _de) fall back to the field itself
    private static List<String> texts(Map<String, Object> source, Object fields) {
        List<String> result = new ArrayList<>();
        for (Object field : fields == null ? Collections.singletonList("_all") : asList(fields)) {
            String name = String.valueOf(field);
            List<Object> values = values(source, name);
            if (values.isEmpty() && name.matches(".*_(en|de)")) {
                values = values(source, name.substring(0, name.length() - 3));
            }
            // _all gathers only top-level string values; strings inside lists or nested objects
            // are left out, unlike Elasticsearch's _all field.
            if (name.equals("_all")) {
                values = new ArrayList<>(source.values());
            }
            for (Object value : values) {
                if (value instanceof String) {
                    result.add((String) value);
                }
            }
        }
        return result;
    }

    private static List<Object> values(Map<String, Object> source, String field) {
        // A dotted name is tried first as a literal key, then resolved through nested objects; a
        // list of objects is not searched into.
        Object value = source.get(field);
        if (value == null && field.contains(".")) {
            int dot = field.indexOf('.');
            Object parent = source.get(field.substring(0, dot));
            if (parent instanceof Map) {
                return values(asMap(parent), field.substring(dot + 1));
            }
        }
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> result = new ArrayList<>();
        for (Object each : value instanceof List ? asList(value) : Collections.singletonList(value)) {
            if (each != null) {
                result.add(each);
            }
        }
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }
}
