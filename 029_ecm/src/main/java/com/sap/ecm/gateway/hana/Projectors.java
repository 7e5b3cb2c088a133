/*
 * Projects a stored CMIS object, or only its id, into the views that callers persist: the complete
 * object, a stripped copy without content-stream data, the content part alone, or a zombie
 * placeholder. Each public factory first rejects a missing argument through Utils.checkForMissing
 * and then builds a Projector subclass. The Projector subclass answers the questions a writer
 * asks: whether metadata is masked, which types and ACL entries apply, which property values to
 * store, and whether content comes along. Static list methods of the same names filter
 * property-name lists with the same rules, so a column list matches the value map of its
 * projection.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.fulltext.PersistenceObject;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Ace;

public class Projectors {

	/**
	 * Common view of a projected object; subclasses decide which parts are present and may return
	 * null for parts they leave out.
	 */
	static abstract class Projector {

		protected abstract boolean maskMetaData();

		protected abstract List<String> queryableTypes();

		protected abstract List<String> aclPrincipals();

		protected abstract List<String> aclPermissions();

		/**
		 * True whenever the property map holds a non-null value under "sap:parentIds", even an
		 * empty list.
		 */
		boolean hasParents() {
			if (parentIds() != null) {
				return true;
			}
			return false;
		}

		private List<String> parentIds() {
			return (List<String>) propertyDbValues().get("sap:parentIds");

		}

		/**
		 * Returns the first parent id, or null when the key is absent or the list is empty. For
		 * example, ["f1", "f2"] gives "f1".
		 */
		String treeParent() {
			return (hasParents() && parentIds().size() > 0) ? parentIds().get(0) : null;
		}

		protected abstract Map<String, Object> propertyDbValues();

		protected abstract boolean hasContent();

		protected abstract InputStream content();
	}

	/**
	 * A null object makes checkForMissing throw CmisRuntimeException before any projection is
	 * built.
	 */
	public static CompleteObject complete(PersistenceObject object, InputStream content) {
		checkForMissingObject(object);
		return new CompleteObject(object, content);
	}

	private static void checkForMissingObject(PersistenceObject object) {
		Utils.checkForMissing("Persistence object for projection missing", object);
	}

	/**
	 * Queryable types and property values are read from the wrapped object on every call.
	 * Principals and permissions are copied once at construction. hasContent is true whatever
	 * stream was passed in.
	 */
	static final class CompleteObject extends Projector {

		private PersistenceObject object;
		private List<String> principals;
		private List<String> permissions;
		private InputStream content;

		CompleteObject(PersistenceObject object, InputStream content) {
			this.object = object;
			this.content = content;
			this.principals = projectPrincipals(object);
			this.permissions = projectPermissions(object);
		}

		@Override
		protected boolean maskMetaData() {
			return false;
		}

		@Override
		protected List<String> queryableTypes() {
			return object.getQueryableTypes();
		}

		@Override
		protected List<String> aclPrincipals() {
			return principals;
		}

		@Override
		protected List<String> aclPermissions() {
			return permissions;
		}

		@Override
		protected Map<String, Object> propertyDbValues() {
			return object.getPropertyDbValues();
		}

		@Override
		protected boolean hasContent() {
			return true;
		}

		@Override
		protected InputStream content() {
			return content;
		}
	}

	/**
	 * Gives one principal per ACE in ACL order, so index i lines up with index i of
	 * projectPermissions.
	 */
	private static List<String> projectPrincipals(PersistenceObject object) {
		List<String> result = new LinkedList<String>();
		for (Ace ace : object.getAcl().getAces()) {
			result.add(ace.getPrincipalId());
		}
		return result;
	}

	/**
	 * Keeps only the first permission of each ACE; for example, an ACE granting [cmis:read,
	 * cmis:write] contributes "cmis:read". Each ACE must carry at least one permission.
	 */
	private static List<String> projectPermissions(PersistenceObject object) {
		List<String> result = new LinkedList<String>();
		for (Ace ace : object.getAcl().getAces()) {
			result.add(ace.getPermissions().get(0));
		}
		return result;
	}

	/**
	 * Column list for a complete projection: every property except those Artifacts.isPrimaryKey
	 * accepts, in input order.
	 */
	public static List<String> complete(List<String> properties) {
		LinkedList<String> result = new LinkedList<String>();
		for (String property : properties) {
			if (Artifacts.isPrimaryKey(property)) {
				continue;
			}
			result.add(property);
		}
		return result;
	}

	public static StrippedObject stripped(PersistenceObject object) {
		checkForMissingObject(object);
		return new StrippedObject(object);
	}

	/**
	 * Takes a snapshot at construction: the map is a new HashMap holding every property except the
	 * four content-stream ones. It reports no content and a null stream.
	 */
	static final class StrippedObject extends Projector {

		private List<String> queryableTypes;
		private List<String> principals;
		private List<String> permissions;
		private Map<String, Object> propertyDbValues;

		StrippedObject(PersistenceObject object) {
			super();
			this.queryableTypes = object.getQueryableTypes();
			this.principals = projectPrincipals(object);
			this.permissions = projectPermissions(object);
			this.propertyDbValues = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : object.getPropertyDbValues().entrySet()) {
				String queryName = entry.getKey();
				Object value = entry.getValue();
				if (!isContentRelated(queryName)) {
					propertyDbValues.put(queryName, value);
				}
			}
		}

		@Override
		protected boolean maskMetaData() {
			return false;
		}

		@Override
		protected List<String> queryableTypes() {
			return queryableTypes;
		}

		@Override
		protected List<String> aclPrincipals() {
			return principals;
		}

		@Override
		protected List<String> aclPermissions() {
			return permissions;
		}

		@Override
		protected Map<String, Object> propertyDbValues() {
			return propertyDbValues;
		}

		@Override
		protected boolean hasContent() {
			return false;
		}

		@Override
		protected InputStream content() {
			return null;
		}
	}

	/**
	 * Matches the four CMIS content-stream property ids: file name, stream id, length and MIME
	 * type.
	 */
	private static boolean isContentRelated(String queryName) {
		if (PropertyIds.CONTENT_STREAM_FILE_NAME.equals(queryName)
				|| PropertyIds.CONTENT_STREAM_ID.equals(queryName)
				|| PropertyIds.CONTENT_STREAM_LENGTH.equals(queryName)
				|| PropertyIds.CONTENT_STREAM_MIME_TYPE.equals(queryName)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops primary-key and content-stream names, matching the value map of StrippedObject.
	 */
	public static List<String> stripped(List<String> properties) {
		LinkedList<String> result = new LinkedList<String>();
		for (String property : properties) {
			if (Artifacts.isPrimaryKey(property) || isContentRelated(property)) {
				continue;
			}
			result.add(property);
		}
		return result;
	}

	public static Content content(PersistenceObject object, InputStream content) {
		checkForMissingObject(object);
		return new Content(object, content);
	}

	/**
	 * Holds only the content-stream properties and the stream, with metadata masked and null types
	 * and ACL lists. Because "sap:parentIds" is never copied, hasParents is false and treeParent
	 * is null.
	 */
	static final class Content extends Projector {

		private Map<String, Object> propertyDbValues;
		private InputStream content;

		Content(PersistenceObject object, InputStream content) {
			super();
			this.propertyDbValues = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : object.getPropertyDbValues().entrySet()) {
				String queryName = entry.getKey();
				Object value = entry.getValue();
				if (isContentRelated(queryName)) {
					propertyDbValues.put(queryName, value);
				}
			}
			this.content = content;
		}

		@Override
		protected boolean maskMetaData() {
			return true;
		}

		@Override
		protected List<String> queryableTypes() {
			return null;
		}

		@Override
		protected List<String> aclPrincipals() {
			return null;
		}

		@Override
		protected List<String> aclPermissions() {
			return null;
		}

		@Override
		protected Map<String, Object> propertyDbValues() {
			return propertyDbValues;
		}

		@Override
		protected boolean hasContent() {
			return true;
		}

		@Override
		protected InputStream content() {
			return content;
		}
	}

	/**
	 * Keeps only the content-stream names. Unlike the other list filters, it does not test for
	 * primary keys.
	 */
	public static List<String> content(List<String> properties) {
		LinkedList<String> result = new LinkedList<String>();
		for (String property : properties) {
			if (!isContentRelated(property)) {
				continue;
			}
			result.add(property);
		}
		return result;
	}

	public static Zombie zombie(String objectId) {
		checkForMissingObjectId(objectId);
		return new Zombie(objectId);
	}

	/**
	 * Stands for an object known only by its id. The map holds the object id and an explicit null
	 * change token. hasContent is true while the stream is null, and no parent ids are present.
	 */
	static final class Zombie extends Projector {

		private Map<String, Object> propertyDbValues;

		private Zombie(String objectId) {
			super();
			this.propertyDbValues = new HashMap<String, Object>();
			this.propertyDbValues.put(PropertyIds.OBJECT_ID, objectId);
			this.propertyDbValues.put(PropertyIds.CHANGE_TOKEN, null);
		}

		@Override
		protected boolean maskMetaData() {
			return false;
		}

		@Override
		protected List<String> queryableTypes() {
			// Workarounds.ngpEcm323Closed returns false as shown, so empty lists are returned here
			// and in the two ACL methods.
			if( Workarounds.ngpEcm323Closed() ) {
			  return null;
			}
			return Collections.emptyList();
		}

		@Override
		protected List<String> aclPrincipals() {
			if( Workarounds.ngpEcm323Closed() ) {
			  return null;
      }
			return Collections.emptyList();
		}

		@Override
		protected List<String> aclPermissions() {
			if( Workarounds.ngpEcm323Closed() ) {
        return null;
      }
			return Collections.emptyList();
		}

		@Override
		protected Map<String, Object> propertyDbValues() {
			return propertyDbValues;
		}

		@Override
		protected boolean hasContent() {
			return true;
		}

		@Override
		protected InputStream content() {
			return null;
		}

	}

	private static void checkForMissingObjectId(String objectId) {
		Utils.checkForMissing("Persistence object id for projection missing", objectId);
	}
}
