/*
 * Static helpers shared by the Elasticsearch gateway. They supply the field names used in stored
 * documents and map CMIS property names to and from their prefixed field names. They also join
 * values with commas, build UTF-8 readers and apply Base64 and URL encoding. fromJson turns
 * json-simple output into nested Document and List values. Response uses errorFrom and messageFor
 * to build error text, and toError rewrites Elastic 2 error objects into the older string form.
 * That lets the prefix checks in Response work for both server generations.
 */
package com.sap.ecm.gateway.elastic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Utils {

    /**
     * nameFor and cmisNameFor are inverses, for example "cmis:changeToken" becomes
     * "p_cmis:changeToken" and back.
     */
    private static final String CMIS_NAME_PREFIX = "p_";
    private static final String EOL = "\r\n";
    /**
     * KIBYTES caps how many bytes of an error stream errorStringFrom reads.
     */
    static final int MIBYTES = 1024 * 1024;
    static final int KIBYTES = 1024;

    static String objects() {
        return "objects";
    }

    static String state() {
        return "state";
    }
    static String timestamp() {
        return "timestamp";
    }

    static String changeToken() {
        return "changeToken";
    }

    static String contentId() {
        return "contentId";
    }

    public static String content() {
        return "content";
    }

    public static String analyzedName() {
        return "name";
    }

    static String errorState() {
        return "errorState";
    }

    static String stateInfo() {
        return "stateInfo";
    }

    static String isQueryable() {
        return "isQueryable";
    }

    static String queryableTypes() {
        return "queryableTypes";
    }

    static String principals() {
        return "principals";
    }

    static String ancestors() {
        return "ancestors";
    }
    
    static String cmisChangeToken() {
        return nameFor("cmis:changeToken");
    }

    static String standard() {
        return "standard";
    }
    
    static String simple() {
        return "simple";
    }
    
    static String extractionPrefix() {
        return "extraction_";
    }
    
    static String contentName() {
        return "_name";
    }
    
    static String contentType() {
        return "_content_type";
    }
    
    static String indexedCharacters() {
        return "_indexed_chars";
    }
    
    /**
     * Elastic 2 and later keep extracted text under "content.content", while the pre-Elastic-2
     * variant uses "content" itself.
     */
    public static String extractedContent() {
        return content() + ".content";
    }
    
    public static String preElastic2ExtractedContent() {
        return content();
    }
    
    public static String preElastic2DetectedLanguage() {
        return content() + ".language.lang";
    }
    
    public static String extractedAuthor() {
        return content() + ".author";
    }
    
    public static String extractedTitle() {
        return content() + ".title";
    }
    
    public static String extractedKeywords() {
        return content() + ".keywords";
    }
    
    public static String detectedLanguage() {
        return content() + ".language";
    }
    
    public static String nodes() {
        return "_nodes";
    }
    
    public static String network() {
        return "network";
    }
    
    public static String nameFor(String cmisName) {
        return CMIS_NAME_PREFIX + cmisName;
    }

    static boolean isCmisName(String analyzedName) {
        return analyzedName.startsWith(CMIS_NAME_PREFIX);
    }

    /**
     * Strips the first two characters without checking them, so call it only when isCmisName is
     * true.
     */
    static String cmisNameFor(String analyzedName) {
        return analyzedName.substring(CMIS_NAME_PREFIX.length());
    }

    public static String concatListElements(List<?> elements) {
        StringBuffer result = new StringBuffer();
        appendListElements(result, false, elements);
        return result.toString();
    }

    /**
     * elementAppended tells whether result already holds an element, so a separator goes before
     * the first new one. For example, "a" with true and [b, c] becomes "a,b,c", while false would
     * give "ab,c".
     */
    public static void appendListElements(StringBuffer result, boolean elementAppended, List<?> elements) {
        for (Object element : elements) {
            appendListElement(result, elementAppended, element);
            elementAppended = true;
        }
    }

    public static <T> String concatListElements(T... elements) {
        return concatListElements(Arrays.asList(elements));
    }

    public static <T> void appendListElements(StringBuffer result, boolean elementAppended, T... elements) {
        appendListElements(result, elementAppended, Arrays.asList(elements));
    }

    public static void appendListElement(StringBuffer result, boolean elementAppended, Object element) {
        if (elementAppended)
            result.append(listSeparator());
        result.append(element);
    }

    static String listSeparator() {
        return ",";
    }

    /**
     * The Java platform must support UTF-8, so the checked exception cannot normally occur and is
     * rethrown as a runtime exception.
     */
    static Reader readerFor(InputStream inputStream) {
        try {
            return new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw javaComplianceViolated(e);
        }
    }

    private static CmisRuntimeException javaComplianceViolated(UnsupportedEncodingException e) {
        return new CmisRuntimeException("UTF-8 is needed for Java compliance", e);
    }

    /**
     * The bound counts bytes, not characters, so a multi-byte UTF-8 character at the limit can be
     * cut.
     */
    static Reader boundedReaderFor(InputStream inputStream, long bound) {
        return readerFor(new BoundedInputStream(inputStream, bound));
    }

    private static Reader readerFor(String string) {
        return new StringReader(string);
    }

    /**
     * Reads the whole stream into memory before encoding. A trailing CRLF, if the encoder adds
     * one, is removed so the value is a single Base64 line.
     */
    static String base64StringFrom(InputStream content) {
        try {
            String encodedContent = Base64.encodeBase64String(IOUtils.toByteArray(content));
            return encodedContent.endsWith(EOL) ? encodedContent.substring(0, encodedContent.length() - EOL.length()) : encodedContent;
        } catch (IOException e) {
            throw unreadableContent(e);
        }
    }

    private static CmisRuntimeException unreadableContent(IOException e) {
        return new CmisRuntimeException("Could not read content", e);
    }

    static String urlEncodingFor(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw javaComplianceViolated(e);
        }
    }

    static List<String> urlEncodingFor(List<String> values) {
        List<String> result = new LinkedList<>();
        for (String value : values)
            result.add(urlEncodingFor(value));
        return result;
    }

    /**
     * Response sets body only for success codes, so a tolerated 404 or 409 yields false here.
     */
    public static boolean exists(Response response) {
        return response.body() != null;
    }

    static Document fromJson(Reader reader) {
        // A top-level JSON array would fail the cast to JSONObject, while a null parse result
        // leads to an empty Document.
        return fromJsonObject((JSONObject) JSONValue.parse(reader));
    }

    @SuppressWarnings("unchecked")
    private static Document fromJsonObject(JSONObject jsonObject) {
        Document result = new Document();
        if (jsonObject != null) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) jsonObject).entrySet()) {
                result.put(entry.getKey(), fromObject(entry.getValue()));
            }            
            return result;
        }
        return result;
    }

    /**
     * Recurses so nested objects become Documents and arrays become LinkedLists at every depth;
     * strings, numbers, booleans and null pass through unchanged.
     */
    private static Object fromObject(Object object) {
        if (object instanceof JSONObject)
            return fromJsonObject((JSONObject) object);
        else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            List<Object> objects = new LinkedList<>();
            for (Object element : jsonArray)
                objects.add(fromObject(element));
            return objects;
        } else
            return object;
    }

    /**
     * Produces, for example, "HTTP status code 500 'Internal Server Error' - <error>". The result
     * is null when there is no connection, when the status is not positive (getResponseCode gives
     * -1 for an invalid HTTP response), or when reading it fails.
     */
    static String messageFor(HttpURLConnection connection, String error) {
        if (connection != null) {
            try {
                if (connection.getResponseCode() <= 0)
                    return null;
                String errorCause = error != null ? " - " + error : "";
                return new StringBuilder("HTTP status code ").
                        append(connection.getResponseCode()).
                        append(" '").
                        append(connection.getResponseMessage()).
                        append("'").
                        append(errorCause).
                        toString();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    static String errorFrom(HttpURLConnection connection) {
        String errorString = errorStringFrom(connection);
        // Falls back to the raw text when there is no "error" entry. For example, "<no error
        // stream available>" is not JSON, so the parsed Document holds no "error" key and
        // toError(null) returns null.
        String result = toError(fromJson(readerFor(errorString)).get("error"));
        if (result == null)
            result = errorString;
        return result;
    }

    private static String errorStringFrom(HttpURLConnection connection) {
        try {
            InputStream errorStream = errorStreamFrom(connection);
            if (errorStream == null)
                return "<no error stream available>";
            StringWriter result = new StringWriter();
            // Reads at most 1 KiB, so a longer JSON error is cut off and may no longer parse,
            // leaving only the raw text.
            IOUtils.copy(boundedReaderFor(errorStream, KIBYTES), result);
            return result.toString();
        } catch (IOException e) {
            return "<error when reading error stream>";
        }
    }

    /* From Elastic 2 onwards:  
     * "error":{
     *   "root_cause":[{
     *     "type":"index_already_exists_exception",
     *     "index":"default-index"
     *   }],
     *   "type":"index_already_exists_exception",
     *   "index":"default-index"
     * }
     *
     * Pre Elastic 2:
     * "error":"IndexMissingException[[default-index] missing]"
     */
    private static String toError(Object errorObject) {
        // A plain string is the pre-Elastic-2 form and is returned as is; anything else is treated
        // as a Document, and null falls through to the final return.
        if (isPreElastic2(errorObject))
            return toErrorPreElastic2(errorObject);
        else {
            Document errorDocument = (Document) errorObject;
            if (errorDocument != null) {
                // Rewrites the two index errors into the old string form, which is what Response's
                // startsWith checks and missingIndex parse. For example, type
                // index_not_found_exception with index "default-index" becomes
                // "IndexMissingException[[default-index] missing]".
                if (isIndexMissing(errorDocument)) 
                    return new StringBuilder("IndexMissingException[[").append(indexFrom(errorDocument)).append("] missing]").toString();
                else if (isIndexAlreadyExists(errorDocument)) 
                    return new StringBuilder("IndexAlreadyExistsException[[").append(indexFrom(errorDocument)).append("] already exists]").toString();
                else
                    return errorDocument.toString();
            }
        }
        return null;
    }

    private static boolean isPreElastic2(Object errorObject) {
        return errorObject instanceof String;
    }

    private static String toErrorPreElastic2(Object errorObject) {
        return (String) errorObject;
    }

    private static boolean isIndexMissing(Document errorDocument) {
        return isIndexError(errorDocument, "index_not_found_exception");
    }

    /**
     * Both an "index" entry and the matching "type" are needed; without an index the error is
     * never classed as index-related.
     */
    private static boolean isIndexError(Document errorDocument, String errorType) {
        return indexFrom(errorDocument) != null ? 
                errorType.equals(errorDocument.get("type")) : 
                false;
    }

    private static String indexFrom(Document errorDocument) {
        return (String) errorDocument.get("index");
    }

    private static boolean isIndexAlreadyExists(Document errorDocument) {
        return isIndexError(errorDocument, "index_already_exists_exception");
    }

    private static InputStream errorStreamFrom(HttpURLConnection connection) throws IOException {
        makeErrorStreamAvailableFor(connection);
        return connection.getErrorStream();
    }

    /**
     * getResponseCode forces the request to be sent and the response to be read; getErrorStream is
     * null before that, and also when the server sent no error body.
     */
    private static void makeErrorStreamAvailableFor(HttpURLConnection connection) throws IOException {
        connection.getResponseCode();
    }

    /**
     * Keeps the order of the non-null elements in a new list, which is empty when every element is
     * null.
     */
    static <T> List<T> filterNulls(T... elements) {
        List<T> result = new LinkedList<>();
        for (T element : elements)
            if (element != null)
                result.add(element);
        return result;
    }
}
