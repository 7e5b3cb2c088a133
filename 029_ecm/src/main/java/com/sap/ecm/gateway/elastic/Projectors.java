/*
 * Turns a PersistenceObject into a Projection holding the values to be indexed: queryable types,
 * search-path ancestors, property values and principals. complete keeps all properties and the
 * given content text. stripped removes the four content-stream properties and leaves content null.
 * Principals are the sap:owner value followed by each ACE principal, but only when an owner is
 * present; otherwise the list is empty.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.commons.acl.AclEcm;
import com.sap.ecm.gateway.fulltext.PersistenceObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Stateless projector to create a projection class based on the PersistenceObject.
 */
public class Projectors {
	
	public static class Projection {
		private List<String> queryableTypes;
		private List<String> principals;
		private List<String> ancestors;
		private Map<String, Object> properties;
		private String content;
		
		private Projection(List<String> queryableTypes, AclEcm acl, List<String> ancestors, Map<String, Object> properties, String content) {
			this.queryableTypes = queryableTypes;
			this.principals = principalsFrom(properties, acl);
			this.ancestors = ancestors;
			this.properties = properties;
			this.content = content;
		}
		
		/**
		 * When an owner is set, acl must be non-null because its ACEs are read; without an owner,
		 * acl is not touched.
		 */
		private static List<String> principalsFrom(Map<String, Object> properties, AclEcm acl) {
			List<String> result = new LinkedList<String>();
			if (objectAclControlled(properties)) {
				result = new LinkedList<String>();
				result.add(owner(properties));
				for(Ace ace:acl.getAces()) {
					result.add(ace.getPrincipalId());
				}
				return result;
			}
			return result;
		}
		
		private static boolean objectAclControlled(Map<String, Object> properties) {
			if (owner(properties) != null) {
				return true;
			}
			return false;
		}
		
		private static String owner(Map<String, Object> properties) {
			return (String)properties.get("sap:owner");
		}
		
		private Projection(List<String> queryableTypes, AclEcm acl, List<String> ancestors, Map<String, Object> properties) {
			this.queryableTypes = queryableTypes;
			this.principals = principalsFrom(properties, acl);
			this.ancestors = ancestors;
			this.properties = filterContentRelated(properties);
		}
		
		/**
		 * The LinkedHashMap keeps the input's iteration order minus the content-stream entries.
		 */
		private static Map<String, Object> filterContentRelated(Map<String, Object> properties) {
			final Map<String, Object> result = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> property:properties.entrySet()) {
				if (!isContentRelated(property.getKey())) {
					result.put(property.getKey(), property.getValue());
				}
			}
			return result;
		}
		
		String changeToken() {
			return (String)properties.get("cmis:changeToken");
		}
		
		String contentId() {
			// In a stripped projection this returns null because cmis:contentStreamId has been
			// filtered out.
			return (String)properties.get("cmis:contentStreamId");
		}
		
		String content() {
			return content;
		}
		
		List<String> queryableTypes() {
			return queryableTypes;
		}
		
		List<String> principals() {
			return principals;
		}
		
		List<String> ancestors() {
			return ancestors;
		}
		
		Map<String, Object> properties() {
			return properties;
		}
	}

	public static Projection complete(PersistenceObject object, String content) {
		check(object);
		return new Projection(object.getQueryableTypes(), object.getAcl(), object.getSearchPath(), object.getPropertyDbValues(), content);
	}
	
	private static void check(PersistenceObject object) {
		if (object == null) {
			throw new CmisRuntimeException("Object to project is missing");
		}
	}

	public static Projection stripped(PersistenceObject object) {
		check(object);
		// This projection carries no content text, so content() returns null.
		return new Projection(object.getQueryableTypes(), object.getAcl(), object.getSearchPath(), object.getPropertyDbValues());
	}
	
	/**
	 * Applies the same content-stream filter to a list of query names, keeping their order.
	 */
	static List<String> stripped(List<String> properties) {
		final List<String> result = new LinkedList<String>();
		for (String property:properties) {
			if (!isContentRelated(property)) {
				result.add(property);
			}
		}
		return result;
	}
	
	private static boolean isContentRelated(String queryName) {
		// Exactly these four content-stream query names count as content related.
		if ("cmis:contentStreamFileName".equals(queryName) ||
			"cmis:contentStreamId".equals(queryName) ||
			"cmis:contentStreamLength".equals(queryName) ||
			"cmis:contentStreamMimeType".equals(queryName)) {
			return true;
		}
		return false;
	}
	
}
