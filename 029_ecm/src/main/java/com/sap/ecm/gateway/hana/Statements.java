/*
 * Builds the text of SQL statements for the gateway's object tables through fluent builders and
 * turns that text into JDBC prepared statements. Each statement kind has a builder made by a
 * static factory such as select() or update(). Callers chain setters, may call in(space) to place
 * the tables in a schema, and finish with end(connection). build() runs up a class chain:
 * StatementBuilder checks the table and returns an empty root, ConditionalStatementBuilder adds
 * the WHERE clause to that root, and each subclass puts its own leading clause in front of it.
 * Insert, update and upsert write property, metadata and state values into the text through
 * value(), leave two parameter markers for content, and bind the content stream after preparation
 * through ContentArgument.
 */
package com.sap.ecm.gateway.hana;

import static com.sap.ecm.gateway.fulltext.PersistenceState.STORED;
import static com.sap.ecm.gateway.hana.Artifacts.aclPermissions;
import static com.sap.ecm.gateway.hana.Artifacts.aclPrincipals;
import static com.sap.ecm.gateway.hana.Artifacts.cmisChangeToken;
import static com.sap.ecm.gateway.hana.Artifacts.cmisName;
import static com.sap.ecm.gateway.hana.Artifacts.columnFor;
import static com.sap.ecm.gateway.hana.Artifacts.contentSet;
import static com.sap.ecm.gateway.hana.Artifacts.contentShadow;
import static com.sap.ecm.gateway.hana.Artifacts.contentStreamId;
import static com.sap.ecm.gateway.hana.Artifacts.interimTable;
import static com.sap.ecm.gateway.hana.Artifacts.isPrimaryKey;
import static com.sap.ecm.gateway.hana.Artifacts.objectId;
import static com.sap.ecm.gateway.hana.Artifacts.parentIds;
import static com.sap.ecm.gateway.hana.Artifacts.path;
import static com.sap.ecm.gateway.hana.Artifacts.persistenceChangeToken;
import static com.sap.ecm.gateway.hana.Artifacts.persistenceState;
import static com.sap.ecm.gateway.hana.Artifacts.queryableTypes;
import static com.sap.ecm.gateway.hana.Artifacts.resultNode;
import static com.sap.ecm.gateway.hana.Artifacts.resultTable;
import static com.sap.ecm.gateway.hana.Artifacts.timestamp;
import static com.sap.ecm.gateway.hana.Artifacts.treeParent;
import static com.sap.ecm.gateway.hana.Conditions.and;
import static com.sap.ecm.gateway.hana.Conditions.inState;
import static com.sap.ecm.gateway.hana.Converters.star;
import static com.sap.ecm.gateway.hana.Utils.appendListElement;
import static com.sap.ecm.gateway.hana.Utils.appendListElements;
import static com.sap.ecm.gateway.hana.Utils.argument;
import static com.sap.ecm.gateway.hana.Utils.identifier;
import static com.sap.ecm.gateway.hana.Utils.listSeparator;
import static com.sap.ecm.gateway.hana.Utils.literal;
import static com.sap.ecm.gateway.hana.Utils.value;

import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.hana.Artifacts.Table;
import com.sap.ecm.gateway.hana.Converters.SelectListBuilder;
import com.sap.ecm.gateway.hana.Navigations.Navigation;
import com.sap.ecm.gateway.hana.Orders.Order;
import com.sap.ecm.gateway.hana.Projectors.CompleteObject;
import com.sap.ecm.gateway.hana.Projectors.Content;
import com.sap.ecm.gateway.hana.Projectors.Projector;
import com.sap.ecm.gateway.hana.Projectors.StrippedObject;
import com.sap.ecm.gateway.hana.Projectors.Zombie;
import com.sap.ecm.gateway.hana.Utils.Spaceable;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class Statements {

	/**
	 * Suffix that array() adds to a reset property name to mark it as array-valued; isArray()
	 * recognises it and actual() strips it.
	 */
	private static final String ARRAY_POSTFIX = "()";
	/**
	 * Full-text index options, appended verbatim after the language clause in CREATE FULLTEXT
	 * INDEX and in the inline content column definition of the objects table.
	 */
	private static final String INDEX_PARAMETERS = "FAST PREPROCESS OFF FUZZY SEARCH INDEX ON SEARCH ONLY ON ASYNC PHRASE INDEX RATIO 0.1";
	/**
	 * Shared marker for statements without content; its setIn binds nothing, so one instance
	 * serves every builder.
	 */
	private static ContentArgument NO_CONTENT = new ContentArgument();

	public static CreateBuilder create() {
		return new CreateBuilder();
	}

	/**
	 * Writes the LANGUAGE DETECTION clause with Conditions.supportedLanguages() as a literal, plus
	 * a trailing space so the index parameters can follow directly.
	 */
	private static void appendLanguages(StringBuffer result) {
		result.append("LANGUAGE DETECTION ");
		result.append(literal(Conditions.supportedLanguages()));
		result.append(' ');
	}

	private static void appendIndexParameters(StringBuffer result) {
		result.append(getIndexParameters());
	}

	public static AlterBuilder alter() {
		return new AlterBuilder();
	}

	/**
	 * These properties already have fixed columns in the objects table, so column generation for
	 * added types skips them rather than declaring them twice.
	 */
	private static boolean isPredefined(PropertyDefinition<?> property) {
		return property.getId().equals("cmis:objectId")
				|| property.getId().equals("cmis:changeToken") || property.getId().equals("cmis:name") || property.getId().equals("sap:parentIds") || property.getId().equals("cmis:contentStreamId");
	}

	/**
	 * Maps a CMIS property type to a column type. DECIMAL, ID, URI and HTML reuse the string case,
	 * so a decimal is stored as NVARCHAR(5000) text. BOOLEAN uses NVARCHAR(5), wide enough for
	 * "false", and DATETIME and INTEGER both become BIGINT. Any other type gives null.
	 */
	private static String hanaDbColumnTypeFor(PropertyType propertyType) {
		switch (propertyType) {
		case BOOLEAN:
			return "NVARCHAR(5)";
		case DATETIME:
			return "BIGINT";
		case INTEGER:
			return "BIGINT";
		case DECIMAL:
			return hanaDbColumnTypeFor(PropertyType.STRING);
		case ID:
			return hanaDbColumnTypeFor(PropertyType.STRING);
		case URI:
			return hanaDbColumnTypeFor(PropertyType.STRING);
		case HTML:
			return hanaDbColumnTypeFor(PropertyType.STRING);
		case STRING:
			return "NVARCHAR(5000)";
		default:
			return null;
		}
	}

	/**
	 * Appended after the base type, so a MULTI string property becomes "NVARCHAR(5000) ARRAY" and
	 * a single-valued one stays "NVARCHAR(5000)".
	 */
	private static String hanaDbArrayMarkerFor(PropertyDefinition<?> property) {
		return property.getCardinality() == Cardinality.MULTI ? " ARRAY" : "";
	}

	public static DropBuilder drop() {
		return new DropBuilder();
	}

	public static SelectBuilder select() {
		return new SelectBuilder();
	}

	public static SelectBuilder select(SelectListBuilder selectListBuilder) {
		return new SelectBuilder(selectListBuilder);
	}

	/**
	 * Limit value meaning no LIMIT clause; upTo() clamps anything at or below 0 to this.
	 */
	public static long noLimit() {
		return 0;
	}

	/**
	 * Offset value meaning no OFFSET clause. It is -1 rather than 0 so that an explicit offset of
	 * 0 still prints OFFSET 0.
	 */
	public static long noOffset() {
		return -1;
	}

	static void checkForMissing(String message, Object... arguments) {
		Utils.checkForMissing(message, arguments);
	}

	public static InsertBuilder insert() {
		return new InsertBuilder();
	}

	/**
	 * Content is carried only when the projector reports content. The content columns and "?"
	 * markers are emitted under the same hasContent() test, so the markers and the bound
	 * parameters stay in step.
	 */
	private static ContentArgument contentArgument(Projector projector) {
		if (projector.hasContent()) {
			return new ContentArgument(projector.content());
		} else {
			return NO_CONTENT;
		}
	}

	/**
	 * Validates the three inputs every insert, update or upsert of a projected object needs, with
	 * a separate message for each one.
	 */
	private static void checkForMissing(Projector projector,
			PersistenceState state, String persistenceChangeToken) {
		checkForMissingProjector(projector);
		checkForMissingState(state);
		checkForMissingPersistenceChangeToken(persistenceChangeToken);
	}

	private static void checkForMissingProjector(Projector projector) {
		checkForMissing("Projected object for statement missing", projector);
	}

	private static void checkForMissingState(PersistenceState state) {
		checkForMissing("Persistence state for statement missing", state);
	}

	private static void checkForMissingPersistenceChangeToken(
			String persistenceChangeToken) {
		checkForMissing(
				"Persistence change token for statement missing",
				persistenceChangeToken);
	}

	/**
	 * Builds the parenthesised column list for INSERT and UPSERT. Its order must match
	 * valueListClause element by element: properties, reset columns, metadata, content, then
	 * state. For example, an object with one property and content gives (prop, queryable types,
	 * ACL principals, ACL permissions, [tree parent,] content shadow, content set, persistence
	 * state, change token, timestamp).
	 */
	private static String columnListClause(Projector projector,
			List<String> resetProperties) {
		StringBuffer result = new StringBuffer();
		result.append('(');
		appendColumnsFromObject(result, projector, resetProperties);
		result.append(listSeparator());
		appendColumnsFromState(result);
		result.append(')');
		return result.toString();
	}

	/**
	 * Each helper receives whether a column is already written and returns the updated flag, so
	 * only the very first element goes in without a separator.
	 */
	private static void appendColumnsFromObject(StringBuffer result,
			Projector projector, List<String> resetProperties) {
		boolean columnAppended = appendPropertyColumnsFromObject(result, false,
				projector);
		columnAppended = appendPropertyResetColumnsForObject(result,
				columnAppended, resetProperties, projector);
		columnAppended = appendMetaDataColumnsFromObject(result,
				columnAppended, projector);
		appendContentColumnsFromObject(result, columnAppended, projector);
	}

	private static boolean appendPropertyColumnsFromObject(StringBuffer result,
			boolean columnAppended, Projector projector) {
		// Walks the keys of propertyDbValues(), while appendPropertyValuesFromObject walks
		// values() of the same map. Both lists line up because both follow that map's iteration
		// order.
		for (String queryName : projector.propertyDbValues().keySet()) {
			appendListElement(result, columnAppended, columnFor(queryName));
			columnAppended = true;
		}
		return columnAppended;
	}

	/**
	 * Adds a column for each reset property the object does not already supply, so that the
	 * statement clears it. Array markers are stripped through actual(), so "tags()" yields the
	 * column for "tags". A null list means there are no resets.
	 */
	private static boolean appendPropertyResetColumnsForObject(
			StringBuffer result, boolean columnAppended,
			List<String> resetProperties, Projector projector) {
		if (resetProperties != null) {
			for (String resetProperty : resetProperties) {
				if (!projector.propertyDbValues().containsKey(
						actual(resetProperty))) {
					appendListElement(result, columnAppended,
							columnFor(actual(resetProperty)));
					columnAppended = true;
				}
			}
			return columnAppended;
		} else {
			return columnAppended;
		}
	}

	/**
	 * The three metadata columns are always written. The tree parent column is added only when
	 * ngpEcm370Closed() is false and the projector has parents. The method returns true because at
	 * least one column now exists.
	 */
	private static boolean appendMetaDataColumnsFromObject(StringBuffer result,
			boolean columnAppended, Projector projector) {
		appendListElement(result, columnAppended, queryableTypes());
		appendListElement(result, true, aclPrincipals());
		appendListElement(result, true, aclPermissions());
		if (!Workarounds.ngpEcm370Closed() && projector.hasParents())
			appendListElement(result, true, treeParent());
		return true;
	}

	/**
	 * Adds the two content columns, matched by two "?" markers in the value list and bound by
	 * ContentArgument.setIn as parameters 1 and 2.
	 */
	private static void appendContentColumnsFromObject(StringBuffer result,
			boolean columnAppended, Projector projector) {
		if (projector.hasContent()) {
			appendListElement(result, columnAppended, contentShadow());
			appendListElement(result, columnAppended, contentSet());
		}
	}

	/**
	 * Marks a reset entry as array-valued, e.g. array("tags") gives "tags()".
	 */
	public static String array(String property) {
		return property + ARRAY_POSTFIX;
	}

	/**
	 * Strips the marker only while ngpEcm323Closed() is false: "tags()" has length 6, minus 2
	 * leaves "tags". When the flag is true, the name comes back unchanged with its marker.
	 */
	private static String actual(String property) {
		if (!Workarounds.ngpEcm323Closed() && isArray(property))
			return property.substring(0, property.length()
					- ARRAY_POSTFIX.length());
		else
			return property;
	}

	private static boolean isArray(String property) {
		return property.endsWith(ARRAY_POSTFIX);
	}

	/**
	 * State columns always close the list, matching appendValuesFromState. The first one takes no
	 * separator because the caller has already written one.
	 */
	private static void appendColumnsFromState(StringBuffer result) {
		appendListElement(result, false, persistenceState());
		appendListElement(result, true, persistenceChangeToken());
		appendListElement(result, true, Artifacts.timestamp());
	}

	/**
	 * Builds the VALUES clause with the same section order as columnListClause. Every value is
	 * rendered through value() except the timestamp, which is a plain number, and the content,
	 * which is written as "?".
	 */
	private static String valueListClause(Projector projector,
			List<String> resetProperties, PersistenceState state,
			String persistenceChangeToken, long timestamp) {
		StringBuffer result = new StringBuffer();
		result.append("VALUES (");
		appendValuesFromObject(result, projector, resetProperties);
		result.append(listSeparator());
		appendValuesFromState(result, state, persistenceChangeToken, timestamp);
		result.append(')');
		return result.toString();
	}

	private static void appendValuesFromObject(StringBuffer result,
			Projector projector, List<String> resetProperties) {
		boolean valueAppended = appendPropertyValuesFromObject(result,
				projector, false);
		valueAppended = appendNullsForObject(result, valueAppended,
				resetProperties, projector);
		valueAppended = appendMetaDataValuesFromObject(result, valueAppended,
				projector);
		appendContentPlaceholders(result, valueAppended, projector);
	}

	private static boolean appendPropertyValuesFromObject(StringBuffer result,
			Projector projector, boolean valueAppended) {
		for (Object value : projector.propertyDbValues().values()) {
			appendListElement(result, valueAppended, value(value));
			valueAppended = true;
		}
		return valueAppended;
	}

	/**
	 * For each reset property the object lacks, writes the empty counterpart of the column that
	 * appendPropertyResetColumnsForObject added. That is "ARRAY ()" for marked arrays while
	 * ngpEcm323Closed() is false, and otherwise the rendering of null.
	 */
	private static boolean appendNullsForObject(StringBuffer result,
			boolean valueAppended, List<String> resetProperties,
			Projector projector) {
		if (resetProperties != null) {
			for (String resetProperty : resetProperties) {
				if (!Workarounds.ngpEcm323Closed() && isArray(resetProperty)) {
					if (!projector.propertyDbValues().containsKey(
							actual(resetProperty))) {
						appendListElement(result, valueAppended, "ARRAY ()");
						valueAppended = true;
					}
				} else {
					if (!projector.propertyDbValues().containsKey(
							resetProperty)) {
						appendListElement(result, valueAppended, value(null));
						valueAppended = true;
					}
				}
			}
			return valueAppended;
		} else {
			return valueAppended;
		}
	}

	/**
	 * Mirrors appendMetaDataColumnsFromObject under the same conditions, so the optional tree
	 * parent appears in both lists or in neither.
	 */
	private static boolean appendMetaDataValuesFromObject(StringBuffer result,
			boolean valueAppended, Projector projector) {
		appendListElement(result, valueAppended,
				value(projector.queryableTypes()));
		appendListElement(result, true, value(projector.aclPrincipals()));
		appendListElement(result, true, value(projector.aclPermissions()));
		if (!Workarounds.ngpEcm370Closed() && projector.hasParents())
			appendListElement(result, true, value(projector.treeParent()));
		return true;
	}

	/**
	 * The first "?" receives the content stream and the second its set flag, in that order, as
	 * ContentArgument.setIn expects.
	 */
	static void appendContentPlaceholders(StringBuffer result,
			boolean valueAppended, Projector projector) {
		if (projector.hasContent()) {
			appendListElement(result, valueAppended, "?");
			appendListElement(result, true, "?");
		}
	}

	/**
	 * The timestamp goes in as digits, e.g. 42 is written as 42, while state and token pass
	 * through value().
	 */
	private static void appendValuesFromState(StringBuffer result,
			PersistenceState state, String persistenceChangeToken, long timestamp) {
		appendListElement(result, false, value(state));
		appendListElement(result, true, value(persistenceChangeToken));
		appendListElement(result, true, Long.toString(timestamp));
	}

	public static UpdateBuilder update() {
		return new UpdateBuilder();
	}

	public static UpsertBuilder upsert() {
		return new UpsertBuilder();
	}

	public static DeleteBuilder delete() {
		return new DeleteBuilder();
	}

	public static GetTableDescriptionBuilder getTableDescription() {
		return new GetTableDescriptionBuilder();
	}

	public static GetColumnDescriptionsBuilder getColumnDescriptions() {
		return new GetColumnDescriptionsBuilder();
	}

	private static String getIndexParameters() {
		return INDEX_PARAMETERS;
	}

	/**
	 * Entry point for ALTER TABLE; only table() leads on, returning a builder bound to that table.
	 */
	public static class AlterBuilder
			extends
			StatementBuilder<AlterBuilder> {

		public AlterTableBuilder table(Table table) {
			return new AlterTableBuilder(table);
		}

	}

	/**
	 * Collects types whose queryable properties become new columns and query names whose columns
	 * are dropped. build() emits ALTER TABLE t ADD (...) DROP (...), writing each part only when
	 * it has entries.
	 */
	public static class AlterTableBuilder
			extends
			StatementBuilder<AlterTableBuilder> {

		private List<TypeDefinition> addedTypes = new LinkedList<TypeDefinition>();
		private List<String> droppedQueryNames = new LinkedList<String>();
		/**
		 * Query names already emitted during the current build. It is reset at the start of
		 * appendAddedTypes, so duplicates across types give one column and a rebuild starts fresh.
		 */
		private Set<String> appendedProperties;

		private AlterTableBuilder(Table table) {
			on(table);
		}

		public AlterTableBuilder addColumnsFor(TypeDefinition type) {
			if (type != null)
				addedTypes.add(type);
			return this;
		}

		public AlterTableBuilder addColumnsFor(List<TypeDefinition> types) {
			if (types != null)
				addedTypes.addAll(types);
			return this;
		}

		public AlterTableBuilder dropColumnsFor(List<String> queryNames) {
			if (queryNames != null)
				droppedQueryNames.addAll(queryNames);
			return this;
		}

		@Override
		protected String build() {
			// super.build() runs first so that the missing-table check fails before any text is
			// produced.
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendAlterClause(result);
			appendAddedTypes(result);
			appendDroppedProperties(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendAlterClause(StringBuffer result) {
			result.append("ALTER TABLE ");
			result.append(getTable());
		}

		/**
		 * Column definitions are collected in a separate buffer because " ADD (" is written only
		 * once at least one property qualifies. If every added type is non-queryable or holds only
		 * predefined properties, no ADD clause appears.
		 */
		private void appendAddedTypes(StringBuffer result) {
			forgetAppendedProperties();
			StringBuffer columnDefinitions = new StringBuffer();
			for (TypeDefinition addedType : addedTypes)
				appendAddedType(columnDefinitions, addedType);
			if (propertiesWereAppended()) {
				result.append(" ADD (");
				result.append(columnDefinitions);
				result.append(')');
			}
		}

		private void forgetAppendedProperties() {
			appendedProperties = new HashSet<String>();
		}

		private void appendAddedType(StringBuffer result, TypeDefinition type) {
			if (!type.isQueryable())
				return;
			for (PropertyDefinition<?> addedProperty : type
					.getPropertyDefinitions().values())
				appendAddedProperty(result, addedProperty);
		}

		/**
		 * A property gets a column only if it is queryable, not predefined and its query name is
		 * not yet used; two types that both define my:title add it once. The separator is decided
		 * from the shared set, so the first qualifying property gets none.
		 */
		private void appendAddedProperty(StringBuffer result,
				PropertyDefinition<?> property) {
			if (!isPredefined(property) && !wasAppended(property)
					&& property.isQueryable()) {
				if (propertiesWereAppended())
					result.append(Utils.listSeparator());
				result.append(Artifacts.columnFor(property.getQueryName()));
				result.append(' ');
				result.append(Statements
						.hanaDbColumnTypeFor(property.getPropertyType()));
				result.append(Statements.hanaDbArrayMarkerFor(property));
				append(property);
			}
		}

		private boolean propertiesWereAppended() {
			return !appendedProperties.isEmpty();
		}

		private boolean wasAppended(PropertyDefinition<?> property) {
			return appendedProperties.contains(property.getQueryName());
		}

		private void append(PropertyDefinition<?> property) {
			appendedProperties.add(property.getQueryName());
		}

		/**
		 * Dropped names are used as given, with no deduplication and no filtering of predefined
		 * columns.
		 */
		private void appendDroppedProperties(StringBuffer result) {
			if (!droppedQueryNames.isEmpty()) {
				result.append(" DROP (");
				boolean nameAppended = false;
				for (String droppedQueryName : droppedQueryNames) {
					appendListElement(result, nameAppended,
							columnFor(droppedQueryName));
					nameAppended = true;
				}
				result.append(')');
			}
		}

	}

	/**
	 * Adds an optional WHERE clause. The condition starts as Conditions.nullCondition() and is
	 * replaced, not combined, by each thatAre or thatIs call, which ANDs that call's own
	 * arguments.
	 */
	public abstract static class ConditionalStatementBuilder<T extends ConditionalStatementBuilder<T>>
			extends
			StatementBuilder<T> {

		private Conditions.HanaCondition condition = Conditions.nullCondition();

		@SuppressWarnings("unchecked")
		public T thatAre(Conditions.HanaCondition... conditions) {
			this.condition = and(conditions);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T thatIs(Conditions.HanaCondition... conditions) {
			return thatAre(conditions);
		}

		/**
		 * Reports on the current condition; SelectBuilder uses it to alias the table twice.
		 */
		boolean isJoined() {
			return condition.isJoined();
		}

		/**
		 * SelectBuilder uses this to add a descending score ordering.
		 */
		boolean includesFullTextSearch() {
			return condition.includesFullTextSearch();
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer(rootStatement);
			appendWhereClause(result);
			return result.toString();
		}

		/**
		 * WHERE is written only when the condition has at least one part, so the null condition
		 * leaves the statement unfiltered.
		 */
		private void appendWhereClause(StringBuffer result) {
			if (condition.cardinality() > 0) {
				result.append(" WHERE ");
				result.append(condition);
			}
		}

		/**
		 * Places both the table and any tables inside the condition in the given schema.
		 */
		@Override
		public void in(String space) {
			super.in(space);
			condition.in(space);
		}

	}

	/**
	 * Holds the content for statements with content markers. setIn binds parameter 1 to the stream
	 * as a blob and parameter 2 to argument(content != null). A projector that reports content
	 * with a null stream therefore binds a null stream and the flag for false.
	 */
	private static class ContentArgument {
		private InputStream content;
		private boolean setContent;

		public ContentArgument() {
			this.setContent = false;
		}

		public ContentArgument(InputStream content) {
			this.content = content;
			this.setContent = true;
		}

		private void setIn(PreparedStatement statement) throws SQLException {
			if (setContent) {
				statement.setBlob(1, content);
				statement.setString(2, argument(content != null));
			}
		}
	}

	public static class CreateBuilder
			extends
			StatementBuilder<CreateBuilder> {

		/**
		 * The objects table gets the full object schema. Any other table gets the tree-copy
		 * builder, which sets its own table and does not use the argument.
		 */
		public CreateTableBuilder table(Table table) {
			if (table.equals(Artifacts.objects()))
				return new CreateObjectsBuilder();
			else
				return new CreateObjectTreesCopyBuilder();
		}

		/**
		 * The view and its base table are fixed inside CreateObjectsHierarchyViewBuilder; the
		 * argument does not change them.
		 */
		public CreateViewBuilder hierarchyViewFor(Table table) {
			return new CreateObjectsHierarchyViewBuilder();
		}

		public CreateFullTextIndexBuilder fullTextIndexFor(Table table) {
			return new CreateFullTextIndexBuilder(table);
		}

	}

	/**
	 * Builds CREATE FULLTEXT INDEX name ON table (column), followed by language detection and the
	 * index options. The column must be set through on(String); the inherited on(Table) sets the
	 * table instead.
	 */
	public static class CreateFullTextIndexBuilder
			extends
			StatementBuilder<CreateFullTextIndexBuilder> {

		private String column;

		private CreateFullTextIndexBuilder(Table table) {
			on(table);
		}

		public CreateFullTextIndexBuilder on(String column) {
			this.column = column;
			return this;
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendIndexClause(result);
			appendColumnClause(result);
			appendLanguages(result);
			appendIndexParameters(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendIndexClause(StringBuffer result) {
			result.append("CREATE FULLTEXT INDEX ");
			// The index name joins the table name, the column passed through Utils.deIdentifier,
			// and "_fti", then quotes the result with identifier(). If the table is OBJECTS and
			// deIdentifier yields shadow, the name is OBJECTS_shadow_fti before quoting.
			result.append(identifier(getTableName() + "_"
					+ Utils.deIdentifier(column) + "_fti"));
		}

		private void appendColumnClause(StringBuffer result) {
			result.append(" ON ");
			result.append(getTable());
			result.append(" (");
			// The column is written as given, so callers pass it already in identifier form.
			result.append(column);
			result.append(") ");
		}

	}

	/**
	 * Creates a two-column table of result nodes and paths, both VARCHAR(5000), always on
	 * Artifacts.objectTreesCopy().
	 */
	public static class CreateObjectTreesCopyBuilder
			extends
			CreateTableBuilder {

		private CreateObjectTreesCopyBuilder() {
			super(Artifacts.objectTreesCopy());
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendCreateClause(result);
			appendColumnDefinitions(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendCreateClause(StringBuffer result) {
			result.append("CREATE COLUMN TABLE ");
			result.append(getTable());
		}

		private static void appendColumnDefinitions(StringBuffer result) {
			result.append(" (");
			appendColumnDefinition(result, resultNode(), "VARCHAR(5000)");
			result.append(listSeparator());
			appendColumnDefinition(result, path(), "VARCHAR(5000)");
			result.append(')');
		}

	}

	/**
	 * Creates the objects table with fixed columns for identity, change token, type and ACL
	 * arrays, name, parent ids, content and persistence state, then columns for added types.
	 */
	public static class CreateObjectsBuilder
			extends
			CreateTableBuilder {

		private CreateObjectsBuilder() {
			super(Artifacts.objects());
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendCreateClause(result);
			appendColumnDefinitions(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendCreateClause(StringBuffer result) {
			result.append("CREATE COLUMN TABLE ");
			result.append(getTable());
		}

		private void appendColumnDefinitions(StringBuffer result) {
			// Every id-like column uses NVARCHAR(128), and the object id is the primary key. Every
			// definition except the final timestamp is followed by a separator, so each added-type
			// column brings its own leading separator.
			final int stringLength = 128;
			result.append(" (");
			appendColumnDefinition(result, objectId(), "NVARCHAR("
					+ stringLength + ") PRIMARY KEY");
			result.append(listSeparator());
			appendColumnDefinition(result, cmisChangeToken(), "NVARCHAR("
					+ stringLength + ")");
			result.append(listSeparator());
			appendColumnDefinition(result, queryableTypes(), "NVARCHAR("
					+ stringLength + ") ARRAY");
			result.append(listSeparator());
			appendColumnDefinition(result, aclPrincipals(), "NVARCHAR("
					+ stringLength + ") ARRAY");
			result.append(listSeparator());
			appendColumnDefinition(result, aclPermissions(), "NVARCHAR("
					+ stringLength + ") ARRAY");
			result.append(listSeparator());
			appendColumnDefinition(result, cmisName(),
					hanaDbColumnTypeFor(PropertyType.STRING));
			result.append(listSeparator());
			appendColumnDefinition(result, parentIds(), "NVARCHAR("
					+ stringLength + ") ARRAY");
			result.append(listSeparator());
			// The tree parent column exists only while ngpEcm370Closed() is false, which is the
			// same condition the insert, update and view code use for it.
			if (!Workarounds.ngpEcm370Closed()) {
				appendColumnDefinition(result, treeParent(), "NVARCHAR("
						+ stringLength + ")");
				result.append(listSeparator());
			}
			appendColumnDefinition(result, contentStreamId(), "NVARCHAR("
					+ stringLength + ")");
			result.append(listSeparator());
			// With ngpEcm317Closed() true, the content column is BINTEXT with language detection
			// and index options declared inline; otherwise it is a disk-stored BLOB.
			if (Workarounds.ngpEcm317Closed()) {
				appendColumnDefinition(result, contentShadow(), "BINTEXT ");
				appendLanguages(result);
				appendIndexParameters(result);
				result.append(listSeparator());
			} else {
				appendColumnDefinition(result, contentShadow(),
						"BLOB ST_DISK_LOB");
				result.append(listSeparator());
			}
			appendColumnDefinition(result, contentSet(), "NVARCHAR(5)");
			result.append(listSeparator());
			appendColumnDefinition(result, persistenceState(), "NVARCHAR("
					+ stringLength + ")");
			result.append(listSeparator());
			appendColumnDefinition(result, persistenceChangeToken(), "NVARCHAR("
					+ stringLength + ")");
			result.append(listSeparator());
			appendColumnDefinition(result, timestamp(), "BIGINT");
			// Columns for added types are emitted here only while ngpEcm322Closed() is false.
			if (!Workarounds.ngpEcm322Closed())
				appendAddedTypes(result);
			result.append(')');
		}

	}

	/**
	 * Creates a hierarchy column view. Its definition is a JSON object inside a single-quoted SQL
	 * string, holding the source query and the extendedViewAttributes flag.
	 */
	public static class CreateObjectsHierarchyViewBuilder
			extends
			CreateViewBuilder {

		private CreateObjectsHierarchyViewBuilder() {
			super(Artifacts.objectTrees(), Artifacts.objects());
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendViewClause(result);
			appendParameters(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendViewClause(StringBuffer result) {
			result.append("CREATE COLUMN VIEW ");
			result.append(getTable());
			result.append(" TYPE HIERARCHY ");
		}

		private void appendParameters(StringBuffer result) {
			result.append("WITH PARAMETERS ('hierarchyDefinition' = '{");
			appendSourceQuery(result);
			result.append(',');
			appendAttributes(result);
			result.append("}')");
		}

		private void appendSourceQuery(StringBuffer result) {
			result.append("\"sourceQuery\":");
			result.append('"');
			// The query is escaped twice: double quotes get a backslash for the JSON string, and
			// single quotes are doubled for the SQL literal. For example, a"b' becomes a\"b''.
			result.append(escapeQuotes(sourceQuery()));
			result.append('"');
		}

		private static String escapeQuotes(Object string) {
			return escapeSingleQuotes(escapeDoubleQuotes(string));
		}

		private static String escapeSingleQuotes(Object string) {
			return string.toString().replace("'", "''");
		}

		private static String escapeDoubleQuotes(Object string) {
			return string.toString().replace("\"", "\\\"");
		}

		/**
		 * Each stored row yields one edge, from PRED to SUCC. The parent is the first element of
		 * the parent-id array when ngpEcm370Closed() is true, and the tree parent column
		 * otherwise. Only rows in state STORED take part, ordered by SUCC.
		 */
		private String sourceQuery() {
			StringBuffer result = new StringBuffer();
			result.append("SELECT ");
			appendListElement(result, false, (Workarounds.ngpEcm370Closed() ?
					(columnFor("sap:parentIds") + "[1]") : treeParent()) + " AS PRED");

			appendListElement(result, true, objectId() + " AS SUCC");
			result.append(" FROM ");
			result.append(getBaseTableIdentifier());
			result.append(" WHERE ");
			result.append(inState(STORED));
			result.append(" ORDER BY SUCC");
			return result.toString();
		}

		private static void appendAttributes(StringBuffer result) {
			result.append("\"extendedViewAttributes\":true");
		}

	}

	/**
	 * Shared base for table creation; it turns added types into column definitions, and each
	 * subclass decides whether to call appendAddedTypes.
	 */
	public abstract static class CreateTableBuilder
			extends
			StatementBuilder<CreateTableBuilder> {

		private CreateTableBuilder(Table table) {
			on(table);
		}

		/**
		 * Writes "column type" with one space, e.g. a column col with type VARCHAR(5000) becomes
		 * "col VARCHAR(5000)".
		 */
		protected static void appendColumnDefinition(StringBuffer result,
				String column, String type) {
			result.append(column);
			result.append(' ');
			result.append(type);
		}

		private List<TypeDefinition> addedTypes = new LinkedList<TypeDefinition>();
		private Set<String> appendedProperties;

		public CreateTableBuilder withColumnsFor(TypeDefinition type) {
			if (type != null)
				addedTypes.add(type);
			return this;
		}

		public CreateTableBuilder withColumnsFor(List<TypeDefinition> types) {
			if (types != null)
				addedTypes.addAll(types);
			return this;
		}

		/**
		 * Clears the emitted names, then appends each qualifying property of each queryable type.
		 * It is public so that subclasses choose where the columns go.
		 */
		public void appendAddedTypes(StringBuffer result) {
			forgetAppendedProperties();
			for (TypeDefinition addedType : addedTypes)
				appendAddedType(result, addedType);
		}

		private void forgetAppendedProperties() {
			appendedProperties = new HashSet<String>();
		}

		private void appendAddedType(StringBuffer result, TypeDefinition type) {
			if (!type.isQueryable())
				return;
			for (PropertyDefinition<?> addedProperty : type
					.getPropertyDefinitions().values())
				appendAddedProperty(result, addedProperty);
		}

		/**
		 * Unlike the ALTER variant, every column here starts with a separator, because fixed
		 * columns always precede it.
		 */
		private void appendAddedProperty(StringBuffer result,
				PropertyDefinition<?> property) {
			if (!isPredefined(property) && !wasAppended(property)
					&& property.isQueryable()) {
				result.append(Utils.listSeparator());
				result.append(Artifacts.columnFor(property.getQueryName()));
				result.append(' ');
				result.append(Statements
						.hanaDbColumnTypeFor(property.getPropertyType()));
				result.append(Statements.hanaDbArrayMarkerFor(property));
				append(property);
			}
		}

		private boolean wasAppended(PropertyDefinition<?> property) {
			return appendedProperties.contains(property.getQueryName());
		}

		private void append(PropertyDefinition<?> property) {
			appendedProperties.add(property.getQueryName());
		}

	}

	/**
	 * Uses the view name as the statement table and keeps the base table it reads from; in()
	 * places both in the schema.
	 */
	public abstract static class CreateViewBuilder
			extends
			StatementBuilder<CreateViewBuilder> {

		private Table baseTable;

		private CreateViewBuilder(Table view, Table baseTable) {
			on(view);
			this.baseTable = baseTable;
		}

		protected String getBaseTableIdentifier() {
			return baseTable.toIdentifier();
		}

		@Override
		public void in(String space) {
			super.in(space);
			if (baseTable instanceof Spaceable) {
				Spaceable spaceTable = (Spaceable) baseTable;
				spaceTable.in(space);
			}
		}

	}

	/**
	 * DELETE FROM table followed by the optional WHERE; without a condition the statement has no
	 * filter.
	 */
	public static class DeleteBuilder
			extends
			ConditionalStatementBuilder<DeleteBuilder> {

		public DeleteBuilder from(Table table) {
			return on(table);
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendDeleteClause(result);
			result.append(rootStatement);
			return result.toString();
		}

		private void appendDeleteClause(StringBuffer result) {
			result.append("DELETE FROM ");
			result.append(getTable());
		}

	}

	public static class DropBuilder
			extends
			StatementBuilder<DropBuilder> {

		public DropBuilder table(Table table) {
			return on(table);
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			// CASCADE is always added, and the root statement contributes no text here.
			return "DROP TABLE " + getTable() + " CASCADE" + rootStatement;
		}

	}

	public static class GetColumnDescriptionsBuilder
			extends
			GetMetaDataBuilder<GetColumnDescriptionsBuilder> {

	}

	/**
	 * Metadata requests carry only a table. concerns() checks that it is set and returns its plain
	 * name from toString(), not the quoted identifier.
	 */
	private static class GetMetaDataBuilder<T extends GetMetaDataBuilder<T>>
			extends
			StatementBuilder<T> {

		public String concerns() {
			check();
			return super.getTableName();
		}

	}

	public static class GetTableDescriptionBuilder
			extends
			GetMetaDataBuilder<GetTableDescriptionBuilder> {

	}

	/**
	 * Inserts either one projected object with its state, or the rows of a sub-select. Each
	 * values() overload sets the content argument that end() binds, so one of them must be called
	 * before end().
	 */
	public static class InsertBuilder
			extends
			StatementBuilder<InsertBuilder> {

		private String columnListClause;
		private String valueListClause;
		private SelectBuilder subQuery;
		private ContentArgument contentArgument;

		public InsertBuilder into(Table table) {
			return on(table);
		}

		public InsertBuilder values(CompleteObject object,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			checkForMissing(object, state, persistenceChangeToken);
			// Inserts take no reset list; the object's own properties are written as they are.
			columnListClause = columnListClause(object, null);
			valueListClause = valueListClause(object, null, state,
					persistenceChangeToken, timestamp);
			contentArgument = contentArgument(object);
			return this;
		}

		public InsertBuilder values(SelectBuilder subQuery) {
			this.subQuery = subQuery;
			// A sub-select insert has no content markers, so end() binds nothing.
			this.contentArgument = NO_CONTENT;
			return this;
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendInsertClause(result);
			// A set column list means the object form was chosen; otherwise the sub-select is
			// built and wrapped in parentheses.
			if (columnListClause != null) {
				result.append(columnListClause);
				result.append(' ');
				result.append(valueListClause);
			} else {
				result.append('(');
				result.append(subQuery.build());
				result.append(')');
			}
			result.append(rootStatement);
			return result.toString();
		}

		@Override
		protected void check() {
			super.check();
			checkForMissing("VALUES clause for INSERT statement missing",
					columnListClause, subQuery);
		}

		private void appendInsertClause(StringBuffer result) {
			result.append("INSERT INTO ");
			result.append(getTable());
			result.append(' ');
		}

		@Override
		public PreparedStatement end(Connection connection) throws SQLException {
			PreparedStatement result = super.end(connection);
			// The statement is prepared first; only then is the content, if any, bound to
			// parameters 1 and 2.
			contentArgument.setIn(result);
			return result;
		}

		@Override
		public void in(String space) {
			super.in(space);
			if (subQuery != null)
				subQuery.in(space);
		}

	}

	/**
	 * Builds SELECT list FROM table [(navigation)] [WHERE] [ORDER BY] [LIMIT n] [OFFSET m] [FOR
	 * UPDATE]. The default select list comes from Converters.star().
	 */
	public static class SelectBuilder
			extends
			ConditionalStatementBuilder<SelectBuilder> {

		private SelectListBuilder selectListBuilder;
		private Navigation navigation;
		private List<Order> orders;
		private long limit = Statements.noLimit();
		private long offset = Statements.noOffset();
		private boolean forUpdate;

		public SelectBuilder() {
			selectListBuilder = star();
			forUpdate = false;
		}

		public SelectBuilder(SelectListBuilder selectListBuilder) {
			this.selectListBuilder = selectListBuilder;
			forUpdate = false;
		}

		public SelectBuilder from(Table table) {
			return on(table);
		}

		public SelectBuilder within(Navigation navigation) {
			this.navigation = navigation;
			return this;
		}

		public SelectBuilder orderedBy(Order... expressions) {
			return orderedBy(Arrays.asList(expressions));
		}

		public SelectBuilder orderedBy(List<Order> expressions) {
			orders = expressions;
			return this;
		}

		public SelectBuilder upTo(long limit) {
			// Zero or negative limits become noLimit(), so upTo(-5) and upTo(0) both give no LIMIT
			// clause.
			this.limit = limit > noLimit() ? limit : noLimit();
			return this;
		}

		public SelectBuilder startingWith(long offset) {
			// A limit is required first, so upTo() must come before startingWith(). Offsets below
			// 0 are clamped to noOffset(), while 0 still prints OFFSET 0.
			checkForLimit();
			this.offset = offset > noOffset() ? offset : noOffset();
			return this;
		}

		private void checkForLimit() {
			if (limit == noLimit())
				throw new CmisRuntimeException("Offset without limit is not allowed");
		}

		public SelectBuilder forUpdate() {
			this.forUpdate = true;
			return this;
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendSelectClause(result);
			appendFromClause(result);
			result.append(rootStatement);
			appendOrderByClause(result);
			appendLimit(result);
			appendForUpdate(result);
			return result.toString();
		}

		private void appendSelectClause(StringBuffer result) {
			result.append("SELECT ");
			result.append(selectList());
			result.append(' ');
		}

		private String selectList() {
			// A joined condition lists the table twice, so the select list is qualified by the
			// result alias.
			if (isJoined())
				selectListBuilder.fromTable(resultTable());
			return selectListBuilder.end();
		}

		private void appendFromClause(StringBuffer result) {
			result.append("FROM ");
			result.append(getTable());
			// The navigation is written in parentheses directly after the table name.
			if (navigation != null) {
				result.append('(');
				result.append(navigation);
				result.append(')');
			}
		}

		@Override
		protected String getTable() {
			// For a joined condition the same table appears twice, once aliased as the interim
			// table and once as the result table. Both the FROM clause and the select list rely on
			// these aliases.
			if (isJoined()) {
				StringBuffer result = new StringBuffer();
				appendListElement(result, false, super.getTable() + " AS " + interimTable());
				appendListElement(result, true, super.getTable() + " AS " + resultTable());
				return result.toString();
			} else
				return super.getTable();
		}

		private void appendOrderByClause(StringBuffer result) {
			// The score ordering is added only for this build: the caller's list is saved and
			// restored, so repeated builds do not pile up SCORE() entries.
			List<Order> callerOrders = orders;
			orderedByFullTextSearchScore();
			if (orders != null && orders.size() > 0) {
				result.append(" ORDER BY ");
				appendListElements(result, false, orders.toArray());
			}
			orders = callerOrders;
		}

		private void orderedByFullTextSearchScore() {
			if (includesFullTextSearch()) {
				// The caller's list is copied before SCORE() descending is added, which leaves it
				// unchanged and also avoids adding to a fixed-size list from Arrays.asList. The
				// score sorts after the caller's own orders.
				orders = orders == null ? new LinkedList<Order>()
						: new LinkedList<Order>(orders);
				orders.add(Orders.descending("SCORE()"));
			}
		}

		private void appendLimit(StringBuffer result) {
			// LIMIT and OFFSET print independently; startingWith() has already ensured a limit
			// exists whenever an offset is set.
			if (limit > noLimit()) {
				result.append(" LIMIT ");
				result.append(limit);
			}
			if (offset > noOffset()) {
				result.append(" OFFSET ");
				result.append(offset);
			}
		}

		private void appendForUpdate(StringBuffer result) {
			if (forUpdate)
				result.append(" FOR UPDATE");
		}

	}

	/**
	 * Root of all builders: it holds the table, checks that it is set, and turns the built text
	 * into a prepared statement. on() returns the concrete builder type through the self-type
	 * parameter T.
	 */
	public abstract static class StatementBuilder<T extends StatementBuilder<T>>
			implements
			Spaceable {

		private Table table;

		@SuppressWarnings("unchecked")
		public T on(Table table) {
			this.table = table;
			return (T) this;
		}

		/**
		 * Subclasses extend check() with their own required clauses. build() calls it first, so
		 * end() fails before preparing an incomplete statement.
		 */
		protected void check() {
			checkForMissingTable();
		}

		private void checkForMissingTable() {
			checkForMissing("Table for statement missing", table);
		}

		public PreparedStatement end(Connection connection) throws SQLException {
			String statement = build();
			try {
				return connection.prepareStatement(statement);
			} catch (SQLException e) {
				// A preparation failure is rethrown with the full statement text in the message
				// and the original exception as its cause.
				throw new SQLException("In statement \"" + statement + "\" - ",
						e);
			}
		}

		/**
		 * Returns an empty root; subclasses wrap their clauses around it, and
		 * ConditionalStatementBuilder puts the WHERE clause into it.
		 */
		protected String build() {
			check();
			return "";
		}

		protected String getTableName() {
			return table.toString();
		}

		protected String getTable() {
			return table.toIdentifier();
		}

		@Override
		public void in(String space) {
			// Only tables implementing Spaceable take the schema; other tables are used as given.
			if (table instanceof Spaceable) {
				Spaceable spaceTable = (Spaceable) table;
				spaceTable.in(space);
			}
		}

	}

	/**
	 * Updates rows matching the condition through a single SET clause. The clause is fixed when
	 * set() or triggerIndexing() is called, so reset() must come first to have any effect.
	 */
	public static class UpdateBuilder
			extends
			ConditionalStatementBuilder<UpdateBuilder> {

		private List<String> resetProperties;
		private String setClause;
		private ContentArgument contentArgument;

		public UpdateBuilder set(CompleteObject object, PersistenceState state,
				String persistenceChangeToken, long timestamp) {
			return set((Projector) object, state, persistenceChangeToken,
					timestamp);
		}

		private UpdateBuilder set(Projector projector, PersistenceState state,
				String persistenceChangeToken, long timestamp) {
			// Common path for complete, stripped and zombie objects: the SET clause gets
			// properties, resets, metadata and content, then the state columns.
			checkForMissing(projector, state, persistenceChangeToken);
			StringBuffer setClause = new StringBuffer("SET ");
			appendSetsFromObject(setClause, projector, resetProperties);
			appendSetsFromState(setClause, state, persistenceChangeToken,
					timestamp);
			this.setClause = setClause.toString();
			this.contentArgument = contentArgument(projector);
			return this;
		}

		private static void appendSetsFromObject(StringBuffer result,
				Projector projector, List<String> resetProperties) {
			boolean setAppended = appendPropertySetsFromObject(result, false,
					projector);
			setAppended = appendPropertyResetsForObject(result, setAppended,
					resetProperties, projector);
			setAppended = appendMetaDataSetsFromObject(result, setAppended,
					projector);
			appendContentSetsFromObject(result, setAppended, projector);
		}

		private static boolean appendPropertySetsFromObject(StringBuffer result,
				boolean setAppended, Projector projector) {
			for (Iterator<Map.Entry<String, Object>> iterator = projector
					.propertyDbValues().entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, Object> entry = iterator.next();
				String queryName = entry.getKey();
				Object value = entry.getValue();
				// Primary key columns are skipped, so an update never rewrites the key.
				if (!isPrimaryKey(queryName)) {
					appendSet(result, setAppended, columnFor(queryName),
							value(value));
					setAppended = true;
				}
			}
			return setAppended;
		}

		private static void appendSet(StringBuffer result, boolean setAppended,
				String column, Object value) {
			appendListElement(result, setAppended, column + " = " + value);
		}

		private static boolean appendPropertyResetsForObject(
				StringBuffer result, boolean setAppended,
				List<String> resetProperties, Projector projector) {
			// Follows the same rules as the upsert value list. A reset property the object lacks
			// becomes "ARRAY ()" when it is a marked array and ngpEcm323Closed() is false, and
			// null otherwise. For example, resetting "tags()" with no tags value sets the tags
			// column to ARRAY ().
			if (resetProperties != null) {
				for (String resetProperty : resetProperties) {
					if (!Workarounds.ngpEcm323Closed() && isArray(resetProperty)) {
						if (!projector.propertyDbValues().containsKey(
								actual(resetProperty))) {
							appendSet(result, setAppended,
									columnFor(actual(resetProperty)), "ARRAY ()");
							setAppended = true;
						}
					} else if (!projector.propertyDbValues().containsKey(
							resetProperty)) {
						appendSet(result, setAppended, columnFor(resetProperty),
								value(null));
						setAppended = true;
					}
				}
				return setAppended;
			} else
				return setAppended;
		}

		private static boolean appendMetaDataSetsFromObject(StringBuffer result,
				boolean setAppended, Projector projector) {
			// Metadata is written unless the projector masks it; the tree parent additionally
			// needs ngpEcm370Closed() false and parents present.
			if (!projector.maskMetaData()) {
				appendSet(result, setAppended, queryableTypes(),
						value(projector.queryableTypes()));
				appendSet(result, true, aclPrincipals(),
						value(projector.aclPrincipals()));
				appendSet(result, true, aclPermissions(),
						value(projector.aclPermissions()));
				if (!Workarounds.ngpEcm370Closed() && projector.hasParents())
					appendSet(result, true, treeParent(),
						value(projector.treeParent()));
				setAppended = true;
			}
			return setAppended;
		}

		private static void appendContentSetsFromObject(StringBuffer result,
				boolean setAppended, Projector projector) {
			if (projector.hasContent()) {
				appendSet(result, setAppended, contentShadow(), "?");
				appendSet(result, true, contentSet(), "?");
			}
		}

		private static void appendSetsFromState(StringBuffer result,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			// The state sets always take a leading separator because they follow the object sets.
			appendSet(result, true, persistenceState(), value(state));
			appendSet(result, true, persistenceChangeToken(),
					value(persistenceChangeToken));
			appendSet(result, true, timestamp(), value(timestamp));
		}

		public UpdateBuilder set(StrippedObject object,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			return set((Projector) object, state, persistenceChangeToken,
					timestamp);
		}

		public UpdateBuilder set(Zombie zombie, PersistenceState state,
				String persistenceChangeToken, long timestamp) {
			return set((Projector) zombie, state, persistenceChangeToken,
					timestamp);
		}

		/**
		 * Content-only update: it writes no state columns and runs no missing-input checks, and
		 * the markers and stream come from the content projector.
		 */
		public UpdateBuilder set(Content content) {
			StringBuffer setClause = new StringBuffer("SET ");
			appendSetsFromObject(setClause, content, resetProperties);
			this.setClause = setClause.toString();
			this.contentArgument = contentArgument(content);
			return this;
		}

		public UpdateBuilder triggerIndexing() {
			// Rewrites the content column with its own value and binds no content, so the
			// statement has no parameters.
			this.setClause = "SET " + contentShadow() + " = " + contentShadow();
			this.contentArgument = NO_CONTENT;
			return this;
		}

		public UpdateBuilder reset(List<String> resetColumns) {
			// Rejects the call once a SET clause exists, as the message given to Utils.checkForSet
			// states.
			Utils.checkForSet(setClause, "RESET clause must preceed SET clause");
			this.resetProperties = resetColumns;
			return this;
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendUpdateClause(result);
			result.append(setClause);
			result.append(rootStatement);
			return result.toString();
		}

		@Override
		protected void check() {
			super.check();
			checkForMissing("SET clause for UPDATE statement missing",
					setClause);
		}

		private void appendUpdateClause(StringBuffer result) {
			result.append("UPDATE ");
			result.append(getTable());
			result.append(' ');
		}

		@Override
		public PreparedStatement end(Connection connection) throws SQLException {
			PreparedStatement result = super.end(connection);
			// contentArgument comes from the last set() or triggerIndexing() call and is bound
			// after preparation.
			contentArgument.setIn(result);
			return result;
		}

	}

	/**
	 * Upserts one projected object, with column and value lists built by the shared helpers
	 * including reset properties, and an optional WHERE clause after the VALUES clause.
	 */
	public static class UpsertBuilder
			extends
			ConditionalStatementBuilder<UpsertBuilder> {

		private List<String> resetProperties;
		private String columnListClause;
		private String valueListClause;
		private ContentArgument contentArgument;

		public UpsertBuilder values(CompleteObject object,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			return values((Projector) object, state, persistenceChangeToken,
					timestamp);
		}

		private UpsertBuilder values(Projector projector,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			checkForMissing(projector, state, persistenceChangeToken);
			columnListClause = columnListClause(projector, resetProperties);
			valueListClause = valueListClause(projector, resetProperties, state,
					persistenceChangeToken, timestamp);
			contentArgument = contentArgument(projector);
			return this;
		}

		public UpsertBuilder values(StrippedObject object,
				PersistenceState state, String persistenceChangeToken,
				long timestamp) {
			return values((Projector) object, state, persistenceChangeToken,
					timestamp);
		}

		public UpsertBuilder values(Zombie zombie, PersistenceState state,
				String persistenceChangeToken, long timestamp) {
			return values((Projector) zombie, state, persistenceChangeToken,
					timestamp);
		}

		public UpsertBuilder reset(List<String> resetProperties) {
			// Must be called before values(), since the lists are built from the reset properties
			// present at that moment.
			Utils.checkForSet(columnListClause,
					"RESET clause must preceed VALUES clause");
			this.resetProperties = resetProperties;
			return this;
		}

		@Override
		protected String build() {
			String rootStatement = super.build();
			StringBuffer result = new StringBuffer();
			appendUpsertClause(result);
			// The text reads UPSERT table (columns) VALUES (...), followed by the WHERE clause
			// from the root statement.
			result.append(columnListClause);
			result.append(' ');
			result.append(valueListClause);
			result.append(rootStatement);
			return result.toString();
		}

		@Override
		protected void check() {
			super.check();
			checkForMissing("VALUES clause for UPSERT statement missing",
					columnListClause);
		}

		private void appendUpsertClause(StringBuffer result) {
			result.append("UPSERT ");
			result.append(getTable());
			result.append(' ');
		}

		@Override
		public PreparedStatement end(Connection connection) throws SQLException {
			PreparedStatement result = super.end(connection);
			// The content bound here matches the two content markers written by the last values()
			// call.
			contentArgument.setIn(result);
			return result;
		}

	}

}
