/*
 * Builds the JSON bodies sent to Elasticsearch as insertion-ordered maps. These cover index
 * documents from an object projection plus persistence state, partial-update bodies wrapped under
 * doc, content documents carrying Base64 content, index settings, and search bodies. Condition
 * extends this class, so query fragments nest directly as values. Keys mostly come from the Utils
 * name helpers, and CMIS property ids pass through nameFor before being stored.
 */
package com.sap.ecm.gateway.elastic;

import static com.sap.ecm.gateway.elastic.Utils.*;

import com.sap.ecm.gateway.elastic.Projectors.Projection;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class Document extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 7536470509944714211L;
  /**
   * Maximum number of characters kept from any string property value before it is stored.
   */
  private static final int MAX_STRING_VALUE = 2000;

  /**
   * Stores only non-null values; for null the existing entry stays and its current value is
   * returned.
   */
  protected Object putConditionally(String key, Object value) {
    if (value != null) {
      return super.put(key, value);
    } else {
      return get(key);
    }
  }

  /**
   * The state fields are written first, and the projection's own properties are added last, so on
   * a key clash the later putAll wins.
   */
  public static Document set(Projectors.Projection projection, PersistenceState state, long timestamp,
      ElasticErrorState errorState, String stateInfo, boolean isQueryable) {
    Document result = set(projection, state, timestamp);
    result.putAll(propertiesFor(errorState, stateInfo, isQueryable));
    result.putAll(propertiesFor(projection.properties()));
    return result;
  }

  /**
   * Content id and content are written only when the projection has content, and the analyzed name
   * is copied from cmis:name only when present.
   */
  private static Document set(Projectors.Projection projection, PersistenceState state, long timestamp) {
    check(projection);
    Document result = set(state, timestamp);
    result.put(changeToken(), projection.changeToken());
    if (projection.content() != null) {
      result.put(contentId(), projection.contentId());
      result.put(content(), projection.content());
    }
    if (projection.properties().get(PropertyIds.NAME) != null) {
      result.put(analyzedName(), projection.properties().get(PropertyIds.NAME));
    }
    result.put(queryableTypes(), projection.queryableTypes());
    result.put(principals(), projection.principals());
    result.put(ancestors(), projection.ancestors());
    return result;
  }

  private static void check(Projection projection) {
    if (projection == null) {
      throw new CmisRuntimeException("Object projection is missing");
    }
  }

  /**
   * errorState must be non-null because its name() is stored.
   */
  private static Map<String, Object> propertiesFor(ElasticErrorState errorState, String stateInfo,
      boolean isQueryable) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    result.put(errorState(), errorState.name());
    result.put(stateInfo(), stateInfo);
    result.put(isQueryable(), isQueryable);
    return result;
  }

  private static Map<String, Object> propertiesFor(Map<String, Object> properties) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      result.put(nameFor(property.getKey()), limit(property.getValue()));
    }
    return result;
  }

  /**
   * Truncates strings to MAX_STRING_VALUE characters, so a 2500-character value keeps its first
   * 2000; shorter strings and non-strings pass unchanged.
   */
  private static Object limit(Object value) {
    if (value instanceof String) {
      String stringValue = (String) value;
      value = stringValue.substring(0, Math.min(stringValue.length(),MAX_STRING_VALUE));
    }
    return value;
  }

  public static Document set(PersistenceState state, long timestamp) {
    check(state);
    Document result = new Document();
    result.put(state(), state.name());
    result.put(timestamp(), timestamp);
    return result;
  }

  private static void check(PersistenceState state) {
    if (state == null) {
      throw new CmisRuntimeException("Object state is missing");
    }
  }

  /**
   * Builds a partial update: the full field set goes under "doc", and properties that were present
   * before but are absent from the projection are reset.
   */
  public static Document change(Projection projection, List<String> originalProperties, PersistenceState state,
      long timestamp, ElasticErrorState errorState, String stateInfo, boolean isQueryable) {
    Document document = set(projection, state, timestamp);
    Document result = new Document();
    document.putAll(propertiesFor(errorState, stateInfo, isQueryable));
    document.putAll(propertiesFor(projection.properties()));
    document.putAll(resetPropertiesMissingFrom(projection.properties(), originalProperties));
    result.put("doc", document);
    return result;
  }

  /**
   * For each original property not in the new map, stores an empty list under its mapped name;
   * originals [a, b] with new properties {a} reset only b.
   */
  private static Map<? extends String, ? extends Object> resetPropertiesMissingFrom(Map<String, Object> properties,
      List<String> originalProperties) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (String originalProperty : originalProperties) {
      if (!properties.containsKey(originalProperty)) {
        result.put(nameFor(originalProperty), Collections.emptyList());
      }
    }
    return result;
  }

  /**
   * Content is required and is sent as a Base64 string; name and MIME type are added only when
   * non-null, and maxSizeOfResultText is stored under indexedCharacters().
   */
  public static Document set(InputStream content, String name, String mimeType, long maxSizeOfResultText) {
    check(content);
    Document result = new Document();
    result.put(content(), base64StringFrom(content));
    if (name != null) {
      result.put(contentName(), name);
    }
    if (mimeType != null) {
      result.put(contentType(), mimeType);
    }
    result.put(indexedCharacters(), maxSizeOfResultText);
    return result;
  }

  private static void check(InputStream content) {
    if (content == null) {
      throw new CmisRuntimeException("Content is missing");
    }
  }

  public static Document settings(int numberOfShards, int numberOfReplicas) {
    Document settings = new Document();
    Document result = new Document();
    settings.put("number_of_shards", numberOfShards);
    settings.put("number_of_replicas", numberOfReplicas);
    result.put("settings", settings);
    return result;
  }
  
  /**
   * One shard with no replicas, a shard check on startup set to fix, and allocation restricted to
   * the node named by host.
   */
  public static Document settings(String host) {
    Document settings = new Document();
    Document result = new Document();
    settings.put("number_of_shards", 1);
    settings.put("number_of_replicas", 0);
    settings.put("index.shard.check_on_startup", "fix");
    settings.put("index.routing.allocation.include._name", host);
    result.put("settings", settings);
    return result;
  }

  /**
   * Returns null when no version flag is set and there is no condition; a condition is always
   * stored in query form via toQuery.
   */
  public static Document documentFrom(Condition condition, Boolean includeVersionForGets) {
    Document result = null;
    if (includeVersionForGets != null && includeVersionForGets) {
      result = putOnDemand(result, "version", true);
    }
    if (condition != null) {
      result = putOnDemand(result, "query", Condition.toQuery(condition));
    }
    return result;
  }

  /**
   * Creates the document lazily, so callers get null until the first key is added.
   */
  private static Document putOnDemand(Document result, String key, Object value) {
    if (result == null) {
      result = new Document();
    }
    result.put(key, value);
    return result;
  }

  /**
   * The result is never null here, since putOnDemand creates it if needed, and sort is stored even
   * when null.
   */
  public static Document documentFrom(List<Order> sort, Condition condition, Boolean includeVersionForGets) {
    Document result = documentFrom(condition, includeVersionForGets);
    result = putOnDemand(result, "sort", sort);
    return result;
  }

}
