/*
 * Builds relative request paths for the document index and its endpoints. Each segment is prefixed
 * with "/", and query parameters are glued onto the last segment with "?" and "&". Object ids and
 * versions are URL-encoded, and a null id, object or version raises CmisRuntimeException where a
 * check is called. includeVersionForGets is true for document gets and primary-shard searches,
 * false for searchDocuments and count, and null for create, update, mapping, info and refresh
 * paths.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.fulltext.PersistenceObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class Path {
	private String path;
	private Boolean includeVersionForGets; 
	
	private Path(String...segments) {
		this(null, segments);
	} 
	
	/**
	 * Example: new Path("_refresh") gives "/_refresh", and two segments X and "_mapping" give
	 * "/X/_mapping".
	 */
	private Path(Boolean includeVersionForGets, String...segments) {
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < segments.length ; i++) {
			path.append(segmentSeparator());
			path.append(segments[i]);
		}
		this.path = path.toString();
		this.includeVersionForGets = includeVersionForGets;
	}
	
	private static String segmentSeparator() {
		return "/";
	}
	
	public static Path documentFor(String objectId) {
		checkObjectId(objectId);
		return new Path(true, Utils.objects(), Utils.urlEncodingFor(objectId));
	}
	
	private static void checkObjectId(String value) {
		if (value == null) {
			throw new CmisRuntimeException("Object id is missing");
		}
	}
	
	/**
	 * Path to get the given fields of a document by its id; the path is marked to include the version for gets.
	 */
	public static Path documentFor(String objectId, List<String> fields) {
		checkObjectId(objectId);
		// The fields query string is appended to the encoded id, so it forms part of the last
		// segment.
		return new Path(true, Utils.objects(), Utils.urlEncodingFor(objectId) + parameters(fields(fields)));
	}
	
	private static String fields(List<String> fields) {
		return "fields=" + Utils.concatListElements(Utils.urlEncodingFor(fields));
	}
	
	public static List<String> fields(String...fields) {
		return new LinkedList<String>(Arrays.asList(fields));
	}

	public static Path documentOnPrimaryFor(PersistenceObject object) {
		check(object);
		return documentOnPrimaryFor(object.getObjectId());
	}
	
	private static void check(PersistenceObject value) {
		if (value == null) {
			throw new CmisRuntimeException("Object is missing");
		}
	}
	
	public static Path documentOnPrimaryFor(String objectId) {
		checkObjectId(objectId);
		return new Path(true, Utils.objects(), Utils.urlEncodingFor(objectId) + parameters(onPrimary()));
	}
	
	private static String parameters(String...parameters) {
		final List<String> effectiveParameters = Utils.filterNulls(parameters);
		final StringBuffer result = new StringBuffer();
		// The size is never negative, so "?" is written even when no parameters remain; the
		// entries left by Utils.filterNulls are joined with "&" in order.
		if (effectiveParameters.size() >= 0) {
			boolean toBeAppended = false;
			result.append("?");
			for (String parameter:effectiveParameters) {
				if (toBeAppended) {
					result.append("&");
				} else {
					toBeAppended = true;
				}
				result.append(parameter);
			}
		}
		return result.toString();
	}
	
	private static String onPrimary() {
		return "preference=_primary";
	}
	
	public static Path documentFor(PersistenceObject object, String version) {
		check(object);
		return documentFor(object.getObjectId(), version);
	}

	public static Path documentFor(String objectId, String version) {
		checkObjectId(objectId);
		checkVersion(version);
		return new Path(true, Utils.objects(), Utils.urlEncodingFor(objectId) + parameters(of(version)));
	}
	
	private static void checkVersion(String value) {
		if (value == null) {
			throw new CmisRuntimeException("Object version is missing");
		}
	}
	
	/**
	 * Path to the search endpoint with the given query parameters.
	 */
	private static Path searchWith(boolean includeVersionForGets, String...parameters) {
		return new Path(includeVersionForGets, Utils.objects(), "_search" + parameters(parameters));
	}
	
	public static Path searchDocumentsOnPrimary() {
		// with(noLimit()) returns null, so no size parameter is sent.
		return searchWith(true, onPrimary(), with(noLimit()));
	}
	
	public static Path searchDocumentsOnPrimary(long size) {
		return searchWith(true, onPrimary(), with(size));
	}
	
	/**
	 * Searches without including the version for gets.
	 */
	public static Path searchDocuments(long from, long size, List<String> fields) {
		return searchWith(false, starting(from), with(size), fields(fields));
	}
	
	public static Path countDocumentsOnPrimary() {
		return count(onPrimary());
	}
	
	private static Path count(String...parameters) {
		return new Path(false, Utils.objects(), "_count" + parameters(parameters));
	}
	
	private static String with(long size) {
		// Only positive sizes produce a parameter; 0 (noLimit) gives null.
		if (size > noLimit()) {
			return "size=" + size;
		}
		return null;
	}
	
	private static String starting(long from) {
		// The offset must exceed -1 (noOffset), so from = 0 still yields "from=0".
		if (from > noOffset()) {
			return "from=" + from;
		}
		return null;
	}
	
	public static long noLimit() {
		return 0;
	}
	
	public static long noOffset() {
		return -1;
	}
	
	public static Path createDocumentFor(PersistenceObject object) {
		check(object);
		return createDocumentFor(object.getObjectId());
	}
	
	/**
	 * Unlike the public variants, this overload does not check the id for null.
	 */
	static Path createDocumentFor(String objectId) {
		return new Path(Utils.objects(), Utils.urlEncodingFor(objectId), "_create");
	}
	
	public static Path createDocumentSync() {
		// Builds a single segment: the objects name followed by "?refresh=true".
		return new Path(Utils.objects() + parameters(refresh(true)));
	}
	
	private static String refresh(boolean value) {
		return "refresh=" + value;
	}
	
	public static Path updateDocumentFor(PersistenceObject object, String version) {
		check(object);
		checkVersion(version);
		return new Path(Utils.objects(), Utils.urlEncodingFor(object.getObjectId()), "_update" + parameters(of(version)));
	}
	
	private static String of(String version) {
		return "version=" + Utils.urlEncodingFor(version);
	}
	
	public static Path map() {
		return new Path(Utils.objects(), "_mapping");
	}
	
	public static Path info(String server, String attributes) {
		// Only the server is encoded; attributes are appended as given.
		return new Path(Utils.urlEncodingFor(server), attributes);
	}
	
	public static Path refresh() {
		return new Path("_refresh");
	}
	
	public Boolean includeVersionForGets() {
		return includeVersionForGets;
	}
	
	@Override
	public String toString() {
		return path;
	}

}
