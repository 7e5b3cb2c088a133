/*
 * Translates one CMIS query statement into MongoDB query parts: a projection or `$group` stage for
 * SELECT, a type filter for FROM, a filter or `$match` stage for WHERE, and a sort spec or `$sort`
 * stage for ORDER BY. The statement is parsed lazily, on first need, into a QueryObject and a
 * walker that every public getter then shares. The aggregation flag is set while the SELECT list
 * is translated, and `isAggregation()` triggers that translation when the flag is still unknown.
 * Once the flag is true, the WHERE and ORDER BY results are wrapped as pipeline stages. Semantic
 * problems raise QuerySemanticsException and unsupported features raise
 * QueryNotSupportedException, both carrying the statement text.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.cmis.queries.parser.antlr.CmisEcmQueryWalker;
import com.sap.ecm.gateway.cmis.queries.parser.FunctionReference;
import com.sap.ecm.gateway.cmis.queries.parser.FunctionReference.EcmQlFunction;
import com.sap.ecm.gateway.cmis.queries.parser.QueryUtil;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.chemistry.opencmis.server.support.query.CmisSelector;
import org.apache.chemistry.opencmis.server.support.query.ColumnReference;
import org.apache.chemistry.opencmis.server.support.query.FunctionReference.CmisQlFunction;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;
import org.apache.chemistry.opencmis.server.support.query.QueryObject.SortSpec;

public class MongoDbQuery {

	private String repositoryId;
	private String statement;
	private NavigationService navigationService;
	private Environment environment;
	private EcmContext context;

	/**
	 * Null until the first parse; setQueryObjectAndQueryWalker fills this field and queryWalker
	 * together from the same statement.
	 */
	private QueryObject queryObject;
	private CmisEcmQueryWalker queryWalker;
	/**
	 * Cached main FROM type, already checked for queryability when it is first loaded.
	 */
	private TypeDefinition typeDefinition;
	
	// true means the SELECT clause contains aggregation functions (SUM, COUNT)
	private Boolean isAggregation = null;
	

	/**
	 * Query name of the `*` selector, which adds nothing to the projection and counts as
	 * non-aggregating.
	 */
	private static final String SQL_SELECT_WILDCARD = "*";

	private static final String CMIS_SCORE_QUERY_NAME = "SEARCH_SCORE";
	private static final String ECM_COUNT_QUERY_NAME = "COUNT_OF_STAR";
	private static final String ECM_SUM_QUERY_NAME_PREFIX = "SUM_OF_";

	private static final String MONGO_DB_SUM = "$sum"; // expr = 1 -> count(*)
	/**
	 * Turns a field path into a MongoDB field reference inside `$sum`, e.g. "$" + path.
	 */
	private static final String MONGO_DB_PARAMETER_PREFIX = "$";
	private static final String MONGO_DB_GROUP = "$group";
	/**
	 * Grouping on an `_id` of null puts every matched document into a single group, so aggregates
	 * cover the whole result.
	 */
	private static final String MONGO_DB_ID_FIELD = "_id";
	private static final String MONGO_DB_MATCH = "$match";
	private static final String MONGO_DB_SORT = "$sort";

	public MongoDbQuery(String repositoryId, String statement, NavigationService navigationService, TypeManager typeManager) {
		// Uses the context from EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter, which
		// filterInvisibleObjects later tests for admin rights.
		this(repositoryId, statement, navigationService, typeManager, EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
	}
	
	public MongoDbQuery(String repositoryId, String statement, NavigationService navigationService, TypeManager typeManager, EcmContext context) {
		this.repositoryId = repositoryId;
		this.statement = statement;
		this.navigationService = navigationService;
		// The environment answers every type and property lookup used below.
		this.environment = Environment.getInstance(typeManager);
		this.context = context;
	}

	/**
	 * Merges one projection item per selector, e.g. `SELECT a, b` gives {fieldA:1, fieldB:1}, and
	 * `SELECT COUNT(*)` gives {$group:{_id:null, COUNT_OF_STAR:{$sum:1}}}. A SELECT holding only
	 * `*` leaves the result null.
	 */
	public DBObject getSelectObject() {
		DBObject result = null;
		for (CmisSelector cmisSelector : getSelectReferences()) {
			if (getQueryName(cmisSelector).equals(SQL_SELECT_WILDCARD)) {
				// wildcard means no aggregation
				setIsAggregation(false);
				
			} else {
				if (result == null) {
					result = translateAsItem(cmisSelector);
				} else {
					result.putAll(translateAsItem(cmisSelector));
				}
			}
		}

		// Each selector in the loop has set the flag, so this call reads it directly instead of
		// re-entering getSelectObject.
		if (isAggregation()) {
			result = convertToGroup(result);
		}

		return result;
	}

	private List<CmisSelector> getSelectReferences() {
		return getQueryObject().getSelectReferences();
	}

	private QueryObject getQueryObject() {
		if (queryObject == null) {
			setQueryObjectAndQueryWalker();
		}
		return queryObject;
	}

	/**
	 * A CmisInvalidArgumentException raised while parsing is rethrown as QuerySemanticsException,
	 * and the fields stay null.
	 */
	private void setQueryObjectAndQueryWalker() {
		if (queryObject == null) {
			try {
				queryObject = new QueryObject(environment.getTypeManager());
				queryWalker = new QueryUtil().traverseStatementAndCatchExc(statement, queryObject, null);
			} catch (CmisInvalidArgumentException exc) {
				throw new QuerySemanticsException(packMessage(exc.getMessage()), exc);
			}
		}
	}

	/**
	 * E.g. packMessage("x") yields "Invalid statement '<statement>' - x".
	 */
	private String packMessage(String original) {
		return new StringBuilder("Invalid statement '").append(statement).append("' - ").append(original).toString();
	}

	/**
	 * Any selector that is not a column is cast to the ECM FunctionReference type.
	 */
	private String getQueryName(CmisSelector cmisSelector) {
		if (cmisSelector instanceof ColumnReference) {
			return getQueryName((ColumnReference) cmisSelector);
		} else { // FunctionReference
			return getQueryName((FunctionReference) cmisSelector);
		}
	}

	private String getQueryName(ColumnReference columnReference) {
		return columnReference.getName();
	}

	/**
	 * SCORE maps to SEARCH_SCORE and COUNT to COUNT_OF_STAR; any other function is named after its
	 * column, e.g. SUM(size) gives "SUM_OF_size". These names become `$group` output fields and
	 * sort keys.
	 */
	private String getQueryName(FunctionReference functionReference) {
		if (functionReference.getFunction() == CmisQlFunction.SCORE) {
			return CMIS_SCORE_QUERY_NAME;
		} else {
			if (functionReference.getEcmFunction() == EcmQlFunction.COUNT) {
				return ECM_COUNT_QUERY_NAME;
			} else {
				return new StringBuilder(ECM_SUM_QUERY_NAME_PREFIX).append(getQueryName(functionReference.getParameter())).toString();
			}
		}
	}

	/**
	 * Columns mark the query as plain and functions mark it as aggregating; setIsAggregation
	 * rejects a mix.
	 */
	private DBObject translateAsItem(CmisSelector cmisSelector) {
		if (cmisSelector instanceof ColumnReference) {
			
			// column
			setIsAggregation(false);
			
			return translateAsItem((ColumnReference) cmisSelector);
		} else { // FunctionReference
			
			// aggregation function
			setIsAggregation(true);			
			
			return translateAsItem((FunctionReference) cmisSelector);
		}
	}
	
	/**
	 * The check runs before the assignment, so the first selector fixes the mode and a later
	 * selector of the other kind throws.
	 */
	private void setIsAggregation(boolean value) {
		checkAggregation(value);
		isAggregation = value;		
	}
	
	private void checkAggregation(boolean value) {
		if ((isAggregation != null) && isAggregation.booleanValue() != value) {
			throw new QuerySemanticsException(packMessage("Columns and aggregation functions cannot be combined in SELECT clauses"));
		}
	}

	/**
	 * A value of 1 includes the field in the projection.
	 */
	private DBObject translateAsItem(ColumnReference columnReference) {
		return new BasicDBObject(translateAsField(columnReference), 1);
	}

	/**
	 * The MongoDB field is the path Const.getPropSearchString builds from the property id, not the
	 * query name.
	 */
	private String translateAsField(ColumnReference columnReference) {
		return Const.getPropSearchString(getPropertyId(columnReference));
	}

	private String getPropertyId(ColumnReference columnReference) {
		return environment.getPropertyIdForQueryName(getQueryName(columnReference));
	}

	/**
	 * Resolved once from the FROM clause; a non-queryable main type throws on this first call.
	 */
	private TypeDefinition getMainTypeDefinition() {
		if (typeDefinition == null) {
			typeDefinition = environment.getTypeByQueryName(getMainTypeQueryName());
			checkTypeDefinition(typeDefinition);
		}
		return typeDefinition;
	}

	/**
	 * The query object maps each alias to a type query name; this looks up the name bound to the
	 * main alias.
	 */
	private String getMainTypeQueryName() {
		String result = getQueryObject().getTypes().get(getQueryObject().getMainTypeAlias());
		return result;
	}

	private void checkTypeDefinition(TypeDefinition typeDefinition) {
		if (!typeDefinition.isQueryable()) {
			throw new QuerySemanticsException(packMessage(new StringBuilder("FROM clause contains non-queryable object type '").append(typeDefinition.getQueryName()).append("'").toString()));
		}
	}

	/**
	 * COUNT gives {COUNT_OF_STAR:{$sum:1}}. SUM(p) first requires an INTEGER property, then gives
	 * {SUM_OF_p:{$sum:"$<field of p>"}}.
	 */
	private DBObject translateAsItem(FunctionReference functionReference) {
		// 'translateAsField' would not make sense here

		if (functionReference.getFunction() == CmisQlFunction.SCORE) {
			throw new QueryNotSupportedException(packMessage("'SCORE' function is not supported in queries (capabilityQuery = metadataonly)"));
		} else {
			if (functionReference.getEcmFunction() == EcmQlFunction.COUNT) {
				return new BasicDBObject(getQueryName(functionReference), translateAsSum(1));
			} else { // SUM
				ColumnReference parameter = functionReference.getParameter();
				checkForNonIntegerPropertyType(parameter);
				return new BasicDBObject(getQueryName(functionReference), translateAsSum(translateAsParameter(parameter)));
			}
		}
	}

	private Object translateAsSum(Object parameter) {
		return new BasicDBObject(MONGO_DB_SUM, parameter);
	}

	private void checkForNonIntegerPropertyType(ColumnReference parameter) {
		PropertyType type = getPropertyType(parameter);
		if (type != PropertyType.INTEGER) {
			throw new QuerySemanticsException(packMessage(new StringBuilder("'SUM' functions are not allowed for non-integer properties such as '").append(parameter.getName()).append("'").toString()));
		}
	}

	/**
	 * An unknown query name yields no property id, so the error is thrown before any definition
	 * lookup.
	 */
	private PropertyType getPropertyType(ColumnReference columnReference) {
		String propertyId = getPropertyId(columnReference);
		if (propertyId == null) {
			throw new QuerySemanticsException(packMessage(new StringBuilder("SELECT clause contains unknown property '").append(getQueryName(columnReference)).append("'").toString()));
		}
		return environment.getPropertyDefinition(propertyId).getPropertyType();
	}

	private String translateAsParameter(ColumnReference parameter) {
		return new StringBuilder(MONGO_DB_PARAMETER_PREFIX).append(translateAsField(parameter)).toString();
	}

	/**
	 * Null input stays null; otherwise the aggregates sit beside `_id: null` inside `$group`.
	 */
	private DBObject convertToGroup(DBObject aggregates) {
		DBObject result = null;
		if (aggregates != null) {
			DBObject groupFields = new BasicDBObject(MONGO_DB_ID_FIELD, null);
			groupFields.putAll(aggregates);
			result = new BasicDBObject(MONGO_DB_GROUP, groupFields);
		}
		return result;
	}

	/**
	 * Maps each alias to its selector's query name; selectors without an alias are skipped. The
	 * map is passed to PredicateWalker by getWhereObject.
	 */
	public Map<String, String> getSelectAliases() {
		Map<String, String> result = new HashMap<String, String>();
		for (CmisSelector cmisSelector : getSelectReferences()) {
			if (cmisSelector.getAliasName() != null) {
				result.put(cmisSelector.getAliasName(), getQueryName(cmisSelector));
			}
		}
		return result;
	}

	/**
	 * Builds a comma-joined list of query names; a `*` replaces whatever came before it. E.g. "a,
	 * *" gives "*" while "*, a" gives "*,a". An empty SELECT gives null.
	 */
	public String getSelectFilter() {
		String result = null;

		for (CmisSelector cmisSelector : getSelectReferences()) {
			if (getQueryName(cmisSelector).equals(SQL_SELECT_WILDCARD)) {
				result = SQL_SELECT_WILDCARD;
			} else {
				if (result == null) {
					result = getQueryName(cmisSelector);
				} else {
					result = new StringBuilder(result).append(",").append(getQueryName(cmisSelector)).toString();
				}
			}
		}

		return result;
	}
	
	/**
	 * Translates the SELECT list on first use only to set the flag, then unboxes the stored value.
	 */
	public boolean isAggregation() {
		if (isAggregation == null) {
			getSelectObject(); // side effect: initializes this.isAggregation
		}
		return isAggregation;
	}
	
	/**
	 * Produces {quTy:{$all:[mainTypeId, secondaryIds...]}}, so a document matches only if its quTy
	 * array holds every listed type id. Alias and join checks run before any type id is collected.
	 */
	public DBObject getFromObject() {
		List<String> typeIds = new LinkedList<String>();
		List<TypeDefinition> secondaryTypes = getQueryObject().getJoinedSecondaryTypes();

		checkForAliases();
		checkForJoins();

		typeIds.add(getMainTypeDefinition().getId());
		if (secondaryTypes != null) {
			for (TypeDefinition secondaryTypeDefinition : secondaryTypes) {
				checkTypeDefinition(secondaryTypeDefinition);
				typeIds.add(secondaryTypeDefinition.getId());
			}
		}

		BasicDBObject result = new BasicDBObject("quTy", new BasicDBObject("$all", typeIds));
		return result;
	}

	/**
	 * More than one FROM type without joined secondary types means an ordinary join, which is
	 * rejected.
	 */
	private void checkForJoins() {
		if ((getQueryObject().getTypes().size() > 1) && (getQueryObject().getJoinedSecondaryTypes() == null)) {
			throw new QueryNotSupportedException(packMessage("Joins other than with secondary types on 'cmis:objectId' are not allowed (capabilityJoin = none)"));
		}
	}

	private void checkForAliases() {
		for (Entry<String, String> type : getQueryObject().getTypes().entrySet()) {
			checkForAlias(type.getKey(), type.getValue());
		}
	}

	private void checkForAlias(String alias, String unsetAlias) {
		// the alias is Object.Key = Object.Value in case no alias is set
		// the respective query object keys and values are the same object
		// therefore not simple equals comparison but the more performant
		// instance comparison is used
		if (alias != unsetAlias) {
			throw new QueryNotSupportedException(packMessage(new StringBuilder("Aliases such as '").append(alias).append("' are not allowed in queries (capabilityJoin = none)").toString()));
		}
	}

	/**
	 * Checks the WHERE properties, restricts the predicate tree for non-admins, and then turns it
	 * into a MongoDB filter with PredicateWalker. The SELECT aliases let the predicate refer to
	 * aliased columns. Under aggregation the filter becomes a `$match` stage.
	 */
	public DBObject getWhereObject() {
		checkForQueryability(getQueryObject().getWhereReferences());

		Tree whereTree = getQueryWalker().getWherePredicateTree();

		whereTree = filterInvisibleObjects(whereTree);

		PredicateWalker predicateWalker = new PredicateWalker(repositoryId, navigationService, environment, getSelectAliases());

		DBObject result;
		try {
			result = predicateWalker.walkPredicate(whereTree);
		} catch (QuerySemanticsException exc) { // enhance error message
			throw new QuerySemanticsException(packMessage(new StringBuilder("Error: ").append(exc.getMessage()).toString()), exc);
		}
		
		if (isAggregation()) {
			result = convertToMatch(result);
		}

		return result;
	}

	/**
	 * `*` entries are skipped; any other name must be known and queryable, or a
	 * QuerySemanticsException is thrown.
	 */
	private void checkForQueryability(List<CmisSelector> propertyReferences) {
		for (CmisSelector propertyReference : propertyReferences) {
			String propertyQueryName = getQueryName(propertyReference);
			if (!propertyQueryName.equals(SQL_SELECT_WILDCARD)) {
				checkForQueryability(propertyQueryName);
			}
		}
	}

	private void checkForQueryability(String propertyQueryName) {
		String propertyId = environment.getPropertyIdForQueryName(propertyQueryName);
		if (propertyId != null) { // known by the type
			PropertyDefinition<?> propertyDefinition = environment.getPropertyDefinition(propertyId);
			if (!propertyDefinition.isQueryable()) {
				throw new QuerySemanticsException(packMessage(new StringBuilder("WHERE clause contains non-queryable property '").append(propertyQueryName).append("'").toString()));
			}
		} else {
			throw new QuerySemanticsException(packMessage(new StringBuilder("WHERE clause contains unknown property '").append(propertyQueryName).append("'").toString()));
		}
	}

	private CmisEcmQueryWalker getQueryWalker() {
		if (queryWalker == null) {
			setQueryObjectAndQueryWalker();
		}
		return queryWalker;
	}

	/**
	 * Admins see the tree unchanged; for anyone else it is ANDed with a visibility predicate over
	 * the aliases AclEngine returns for the user.
	 */
	private Tree filterInvisibleObjects(Tree whereTree) {
		if (!AclEngine.isAdmin(context)) {
			whereTree = PreparsedPredicate.andIsVisible(whereTree, AclEngine.getAliases(context.getUsername()));
		}

		return whereTree;
	}

	/**
	 * A null WHERE filter gives no `$match` at all. Otherwise the FROM filter keys come first, and
	 * a WHERE key of the same name overwrites them during putAll.
	 */
	private DBObject convertToMatch(DBObject whereObject) {
		DBObject result = null;

		if (whereObject != null) {
			// restrict the match to the queried types, using a copy of the FROM object
			result = cloneDbObject(getFromObject());

			result.putAll(whereObject);
			result = new BasicDBObject(MONGO_DB_MATCH, result);
		}

		return result;
	}

	/**
	 * Copies the top-level entries into a new BasicDBObject, so putAll on the copy leaves the
	 * source untouched.
	 */
	private static DBObject cloneDbObject(DBObject dbObject) {
		return new BasicDBObject(dbObject.toMap());
	}

	/**
	 * Validates first, then maps each sort key to 1 for ascending or -1 for descending. Only the
	 * first entry for a field counts, e.g. ORDER BY a ASC, a DESC gives {a:1}. Without ORDER BY
	 * the result is null, including under aggregation.
	 */
	public DBObject getOrderByObject() {
		DBObject result = null;

		checkForOrderability();
		
		for (SortSpec sortSpec : getQueryObject().getOrderBys()) {
			int order = sortSpec.isAscending() ? 1 : -1;

			if (result == null) {
				result = translateAsItem(sortSpec, order);
			} else if (!result.containsField(translateAsField(sortSpec.getSelector()))) {
				// ignore if order already specified
				result.putAll(translateAsItem(sortSpec, order));
			}
		}

		if (isAggregation()) {
			result = convertToSort(result);
		}

		return result;
	}

	private DBObject translateAsItem(SortSpec sortSpec, int order) {
		return new BasicDBObject(translateAsField(sortSpec.getSelector()), order);
	}

	/**
	 * Function selectors sort on their output name, e.g. COUNT_OF_STAR, which matches the field
	 * produced by `$group`.
	 */
	private String translateAsField(CmisSelector selector) {
		if (selector instanceof ColumnReference) {
			return translateAsField((ColumnReference) selector);
		} else { // FunctionReference
			return translateAsField((FunctionReference) selector);
		}
	}
	
	private String translateAsField(FunctionReference selector) {
		return getQueryName(selector);
	}

	/**
	 * Every sort key must appear in SELECT, or SELECT must use `*`; column keys must also be
	 * orderable.
	 */
	private void checkForOrderability() {
		for (SortSpec sortSpec : getQueryObject().getOrderBys()) {
			checkAgainstSelectReferences(sortSpec.getSelector());
			checkForOrderability(sortSpec.getSelector());
		}
	}

	/**
	 * Returns as soon as a `*` or a selector with the same query name is found; reaching the end
	 * of the loop throws.
	 */
	private void checkAgainstSelectReferences(CmisSelector selector) {
		String propertyQueryName = getQueryName(selector);
		for (CmisSelector selectReference : getQueryObject().getSelectReferences()) {
			String selectName = getQueryName(selectReference);
			if (selectName.equals(SQL_SELECT_WILDCARD)) {
				return;
			}
			if (propertyQueryName.equals(selectName)) {
				return;
			}
		}
		throw new QuerySemanticsException(packMessage(new StringBuilder("ORDER BY clause contains property '").append(propertyQueryName).append("' not listed in SELECT clause").toString()));
	}

	/**
	 * Only columns are checked against their property definition; function selectors pass without
	 * a check.
	 */
	private void checkForOrderability(CmisSelector selector) {
		if (selector instanceof ColumnReference) {
			String propertyQueryName = getQueryName(selector);

			String propertyId = environment.getPropertyIdForQueryName(propertyQueryName);
			PropertyDefinition<?> propertyDefinition = environment.getPropertyDefinition(propertyId);
			if (!propertyDefinition.isOrderable()) {
				throw new QuerySemanticsException(packMessage(new StringBuilder("ORDER BY clause contains non-orderable property '").append(propertyQueryName).append("'").toString()));
			}
		}
	}

	/**
	 * A null sort spec stays null; otherwise it is wrapped as a `$sort` pipeline stage.
	 */
	private DBObject convertToSort(DBObject orderObject) {
		DBObject result = null;

		if (orderObject != null) {
			result = new BasicDBObject(MONGO_DB_SORT, orderObject);
		}

		return result;
	}

}
