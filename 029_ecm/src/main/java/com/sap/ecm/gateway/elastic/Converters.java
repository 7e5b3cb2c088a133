/*
 * Reads Elasticsearch responses back into gateway objects. Single-document reads take _id and
 * _version from the response body and the remaining persistence data from its _source map. Search
 * reads walk hits.hits and apply the same per-document extraction to each hit. Stored-field reads,
 * used for content infos and extraction results, take the first value of an entry in a hit's
 * fields map. contentInfos and extractionResult supply the field-name lists that such requests are
 * built with.
 */
package com.sap.ecm.gateway.elastic;

import static com.sap.ecm.gateway.elastic.Path.fields;
import static com.sap.ecm.gateway.elastic.Utils.*;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.ExtractionResult;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;
import com.sap.ecm.server.internal.PersistenceException;

import java.util.LinkedList;
import java.util.List;

public class Converters {

	/**
	 * A null body yields null; otherwise _source must hold a state and a timestamp, because
	 * stateFrom passes the value to valueOf and timestampFrom unboxes it.
	 */
	public static PersistenceInfo infoFrom(Response response) {
		if (response.body() != null) {
			return new PersistenceInfo(idFrom(response), changeTokenFrom(response), contentIdFrom(response),
					stateFrom(response), versionFrom(response), timestampFrom(response), errorStateFrom(response),
					stateInfoFrom(response));
		} else {
			return null;
		}
	}

	public static String idFrom(Response response) {
	  return idFrom(response.body());
	}

	private static String idFrom(Document document) {
		return (String) propertyFrom("_id", document);
	}

	/**
	 * Reads a top-level key such as _id or _version, returning null for a null document.
	 */
	private static Object propertyFrom(String name, Document document) {
		if (document != null) {
			return document.get(name);
		} else {
			return null;
		}
	}

	private static String changeTokenFrom(Response response) {
		return changeTokenFrom(response.body());
	}

	private static String changeTokenFrom(Document document) {
		return (String) propertyFromSourceOf(changeToken(), document);
	}

	/**
	 * Reads from the nested _source map; a non-null document is expected to contain _source.
	 */
	private static Object propertyFromSourceOf(String name, Document document) {
		if (document != null) {
			return getSource(document).get(name);
		} else {
			return null;
		}
	}

	private static Document getSource(Document document) {
		return (Document) document.get("_source");
	}

	private static PersistenceState stateFrom(Response response) {
		return stateFrom(response.body());
	}

	/**
	 * The state is stored as the enum constant name, matching Document.set, which writes
	 * state.name().
	 */
	private static PersistenceState stateFrom(Document document) {
		return PersistenceState.valueOf((String) propertyFromSourceOf(state(), document));
	}

	private static long timestampFrom(Response response) {
		return timestampFrom(response.body());
	}

	private static long timestampFrom(Document document) {
		return (long) propertyFromSourceOf(timestamp(), document);
	}

	private static ElasticErrorState errorStateFrom(Response response) {
		return errorStateFrom(response.body());
	}

	/**
	 * An absent error state maps to null instead of failing in valueOf.
	 */
	private static ElasticErrorState errorStateFrom(Document document) {
		String errorStateName = (String) propertyFromSourceOf(errorState(), document);
		return errorStateName != null ? ElasticErrorState.valueOf(errorStateName) : null;
	}

	private static String stateInfoFrom(Response response) {
		return stateInfoFrom(response.body());
	}

	private static String stateInfoFrom(Document document) {
		return (String) propertyFromSourceOf(stateInfo(), document);
	}

	private static String contentIdFrom(Response response) {
		return contentIdFrom(response.body());
	}

	private static String contentIdFrom(Document document) {
		return (String) propertyFromSourceOf(contentId(), document);
	}

	/**
	 * A null body yields an empty list; otherwise one PersistenceInfo is built per entry of
	 * hits.hits, in response order.
	 */
	public static List<PersistenceInfo> infosFrom(Response response) {
		if (response.body() != null) {
			List<PersistenceInfo> result = new LinkedList<>();
			List<Document> hits = (List<Document>) ((Document) response.body().get("hits")).get("hits");
			for (Document hit : hits) {
				result.add(new PersistenceInfo(idFrom(hit), changeTokenFrom(hit), contentIdFrom(hit),
						stateFrom(hit), versionFrom(hit), timestampFrom(hit), errorStateFrom(hit),
						stateInfoFrom(hit)));
			}
			return result;
		} else {
			return new LinkedList<PersistenceInfo>();
		}
	}

	public static String versionFrom(Response response) {
		return versionFrom(response.body());
	}

	/**
	 * _version is read as a Long and rendered in decimal, so 3L becomes "3"; an absent version
	 * gives null.
	 */
	private static String versionFrom(Document document) {
		return toString((Long) propertyFrom("_version", document));
	}

	private static String toString(Object object) {
		return object != null ? object.toString() : null;
	}

	/**
	 * Compares the given token with the version string, e.g. "3" matches a response at _version 3;
	 * the token must be non-null.
	 */
	public static boolean currentWith(Response response, String persistenceChangeToken) {
		return persistenceChangeToken.equals(versionFrom(response));
	}

	public static boolean havingCurrentContent(Response response, PersistenceObject object) {
		return isCurrent(contentIdFrom(response), object);
	}

	/**
	 * True only when the stored content id is non-null and equals the object's
	 * cmis:contentStreamId database value.
	 */
	private static boolean isCurrent(String contentId, PersistenceObject object) {
		if (contentId != null && contentId.equals(object.getPropertyDbValues().get("cmis:contentStreamId"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps only _source keys that isCmisName accepts and maps them back through cmisNameFor; a
	 * null body gives null.
	 */
	public static List<String> propertiesFrom(Response response) {
		if (response.body() != null) {
			Document source = getSource(response.body());
			List<String> result = new LinkedList<>();
			for (String property : source.keySet()) {
				if (isCmisName(property)) {
					result.add(cmisNameFor(property));
				}
			}
			return result;
		} else {
			return null;
		}
	}

	public static List<String> contentInfos() {
		return fields(cmisChangeToken());
	}

	/**
	 * Pairs each hit's _id with the first stored value of the CMIS change-token field; an empty
	 * list comes back for a null body.
	 */
	static List<ContentInfo> contentInfosFrom(Response response) {
		if (response.body() != null) {
			List<ContentInfo> result = new LinkedList<>();
			List<Document> hits = (List<Document>) ((Document) response.body().get("hits")).get("hits");
			for (Document hit : hits) {
				result.add(new ContentInfo(idFrom(hit), fieldFrom(cmisChangeToken(), hit)));
			}
			return result;
		} else {
			return new LinkedList<ContentInfo>();
		}
	}

	/**
	 * The fields section maps each name to a list of values; the first value is returned, or null
	 * when the section or entry is absent.
	 */
	private static String fieldFrom(String name, Document document) {
		List<Object> resultList = getFields(document) != null ? (List<Object>) getFields(document).get(name) : null;
		if (resultList != null) {
			return (String) resultList.get(0);
		} else {
			return null;
		}
	}

	private static Document getFields(Document document) {
		return (Document) document.get("fields");
	}

	public static long countFrom(Response response) {
		return countFrom(response.body());
	}

	/**
	 * The count value is unboxed, so the body must contain a count entry.
	 */
	private static long countFrom(Document document) {
		return (long) propertyFrom("count", document);
	}

	static List<String> extractionResult() {
		return fields(extractedContent(), preElastic2ExtractedContent(), detectedLanguage(),
				preElastic2DetectedLanguage(), extractedAuthor(), extractedTitle(), extractedKeywords());
	}

	/**
	 * Picks the field names by response shape: when the current extracted-content field is absent,
	 * the pre-Elastic2 content and language names are used instead.
	 */
	static ExtractionResult extractionResultFrom(Response response) throws PersistenceException {
		if (isPreElastic2(response)) {
			return extractionResultFrom(response, preElastic2ExtractedContent(), preElastic2DetectedLanguage());
		} else {
			return extractionResultFrom(response, extractedContent(), detectedLanguage());
		}
	}

	private static boolean isPreElastic2(Response response) {
		if (fieldFrom(extractedContent(), response) == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Text is mandatory; missing text raises PersistenceException, while language, author, title
	 * and keywords may each be null.
	 */
	private static ExtractionResult extractionResultFrom(Response response, String extractedContent,
			String detectedLanguage) throws PersistenceException {
		String text = fieldFrom(extractedContent, response);
		if (text != null) {
			String language = fieldFrom(detectedLanguage, response);
			String author = fieldFrom(extractedAuthor(), response);
			String title = fieldFrom(extractedTitle(), response);
			String keywords = fieldFrom(extractedKeywords(), response);
			return new ExtractionResult(text, language, author, title, keywords);
		} else {
			throw new PersistenceException("Extraction failed for unknown reasons");
		}
	}

	private static String fieldFrom(String name, Response response) {
		return fieldFrom(name, response.body());
	}

}
