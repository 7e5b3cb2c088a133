/*
 * Translates one CMIS query statement into MongoDB query parts (projection, type filter,
 * predicate, sort) and into Elasticsearch conditions and sorts, checking it against type
 * definitions along the way. The statement is parsed on first need into a QueryObject and a
 * CmisEcmQueryWalker, and each translated part is cached in its own field. COUNT or SUM in SELECT
 * turns the select, where and order parts into $group, $match and $sort stages. The where and
 * order getters ask isAggregation, which builds the select first if needed. Broken rules raise
 * QuerySemanticsException or QueryNotSupportedException carrying the statement.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.cmis.queries.parser.FunctionReference;
import com.sap.ecm.gateway.cmis.queries.parser.QueryUtil;
import com.sap.ecm.gateway.cmis.queries.parser.antlr.CmisEcmQueryWalker;
import com.sap.ecm.gateway.cmis.services.NavigationServiceEcm;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.commons.mongo.MongoDbAclHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.elastic.Condition;
import com.sap.ecm.gateway.elastic.Order;
import com.sap.ecm.gateway.elastic.Utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.chemistry.opencmis.server.support.query.CmisSelector;
import org.apache.chemistry.opencmis.server.support.query.ColumnReference;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;

public class Query {

    private String repositoryId;

    private String rootFolderId;

    private String statement;

    private NavigationServiceEcm navigationService;

    private Environment environment;

    private EcmContext context;

    /**
     * Filled on first use by setQueryObjectAndQueryWalker, which also sets queryWalker; every
     * getter reaches the parsed statement through this field.
     */
    private QueryObject queryObject;

    private CmisEcmQueryWalker queryWalker;

    /**
     * Main FROM type, looked up and checked for queryability once in getMainTypeDefinition.
     */
    private TypeDefinition typeDefinition;

    /**
     * Cached projection, or a $group stage for aggregations; stays null when the SELECT list holds
     * only '*'.
     */
    private DBObject selectObject;

    private BasicDBObject fromObject;

    /**
     * Cached predicate after the ACL part is added, or a $match stage for aggregations.
     */
    private DBObject whereObject;

    /**
     * Taken from the MongoDB predicate walker; set only as a side effect of getMongoDbWhereObject.
     */
    private List<String> containsInjectionList;

    private DBObject orderByObject;

    /**
     * Null until the SELECT list has been walked; then true for COUNT or SUM selects and false for
     * column or '*' selects, with mixing rejected by checkAggregation.
     */
    private Boolean isAggregation;

    private Condition whereCondition;

    /**
     * Type ids for the type filter, main type first; a LinkedHashSet keeps that order and drops
     * duplicates.
     */
    private Set<String> fromSet;

    /**
     * Elasticsearch sorts from ORDER BY, always ending with a score sort.
     */
    private List<Order> elasticSorts;

    private static final String SQL_SELECT_WILDCARD = "*";

    private static final String CMIS_SCORE_QUERY_NAME = "SEARCH_SCORE";

    private static final String ECM_COUNT_QUERY_NAME = "COUNT_OF_STAR";

    private static final String ECM_SUM_QUERY_NAME_PREFIX = "SUM_OF_";

    private static final String MONGO_DB_SUM = "$sum";

    private static final String MONGO_DB_PARAMETER_PREFIX = "$";

    private static final String MONGO_DB_GROUP = "$group";

    private static final String MONGO_DB_ID_FIELD = "_id";

    private static final String MONGO_DB_MATCH = "$match";

    private static final String MONGO_DB_SORT = "$sort";

    /**
     * Delegates with the context returned by
     * EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(); whether the ACL filter is
     * added later depends on AclEngine.isAdmin for that context.
     */
    public Query(String repositoryId, String rootFolderId, String statement, NavigationServiceEcm navigationService,
            TypeManager typeManager) {
        this(repositoryId, rootFolderId, statement, navigationService, typeManager,
                EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
    }

    /**
     * Only stores its inputs; the statement is not parsed here, so an invalid statement fails on
     * the first getter call rather than at construction.
     */
    public Query(String repositoryId, String rootFolderId, String statement, NavigationServiceEcm navigationService,
            TypeManager typeManager, EcmContext context) {
        this.repositoryId = repositoryId;
        this.rootFolderId = rootFolderId;
        this.statement = statement;
        this.navigationService = navigationService;
        environment = Environment.getInstance(typeManager);
        this.context = context;
    }

    /**
     * '*' marks a plain query and adds nothing, each column adds a {field: 1} projection, and each
     * COUNT or SUM adds an accumulator. For SELECT COUNT(*) the result is {"$group": {"_id": null,
     * "COUNT_OF_STAR": {"$sum": 1}}}. With only '*' the result stays null, so each call walks the
     * list again; setting the flag to false again passes the mixing check.
     */
    public DBObject getMongoDbSelectObject() {
        if (selectObject == null) {
            for (CmisSelector cmisSelector : getSelectReferences()) {
                if (queryNameFor(cmisSelector).equals(SQL_SELECT_WILDCARD)) {
                    setIsAggregation(false);
                } else {
                    if (selectObject == null) {
                        selectObject = translateAsItemToObject(cmisSelector);
                    } else {
                        // putAll merges entries; a field named twice keeps a single entry.
                        selectObject.putAll(translateAsItemToObject(cmisSelector));
                    }
                }
            }

            // The loop has set the flag for every selector, so this call only reads it.
            if (isAggregation()) {
                selectObject = convertToGroup(selectObject);
            }
        }
        return selectObject;
    }

    private List<CmisSelector> getSelectReferences() {
        return getQueryObject().getSelectReferences();
    }

    /**
     * Lazy parse trigger shared by all getters.
     */
    private QueryObject getQueryObject() {
        if (queryObject == null) {
            setQueryObjectAndQueryWalker();
        }
        return queryObject;
    }

    /**
     * Parses the statement through QueryUtil, which receives the fresh QueryObject and returns the
     * walker that later supplies the WHERE predicate tree. A CmisInvalidArgumentException from
     * parsing becomes a QuerySemanticsException whose message names the statement.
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
     * Prefixes a message with the statement, e.g. "Invalid statement 'SELECT x FROM y' - "
     * followed by the original text.
     */
    private String packMessage(String original) {
        return new StringBuilder().append("Invalid statement '")
                                  .append(statement)
                                  .append("' - ")
                                  .append(original)
                                  .toString();
    }

    /**
     * Records the flag only after checkAggregation has accepted the value.
     */
    private void setIsAggregation(boolean value) {
        checkAggregation(value);
        isAggregation = value;
    }

    /**
     * With no value yet any value passes; afterwards only the same value passes, so SELECT
     * cmis:name, COUNT(*) fails on the COUNT selector after the column has set false.
     */
    private void checkAggregation(boolean value) {
        if (isAggregation != null) {
            if (isAggregation != value) {
                throw new QuerySemanticsException(packMessage("Columns and aggregation functions cannot be combined in SELECT clauses"));
            }
        }
    }

    /**
     * Dispatches on selector kind; every selector that is not a ColumnReference is treated as this
     * package's FunctionReference.
     */
    private static String queryNameFor(CmisSelector cmisSelector) {
        if (cmisSelector instanceof ColumnReference) {
            return queryNameFor((ColumnReference) cmisSelector);
        } else {
            return queryNameFor((FunctionReference) cmisSelector);
        }
    }

    private static String queryNameFor(ColumnReference columnReference) {
        return columnReference.getName();
    }

    /**
     * Gives function selectors a column name: SCORE maps to SEARCH_SCORE, COUNT to COUNT_OF_STAR,
     * and any other function to SUM_OF_ plus its parameter's name, e.g. SUM(size) gives
     * SUM_OF_size. These names are the $group output fields and are also what ORDER BY uses for
     * function keys.
     */
    private static String queryNameFor(FunctionReference functionReference) {
        if (functionReference.getFunction()
                == org.apache.chemistry.opencmis.server.support.query.FunctionReference.CmisQlFunction.SCORE) {
            return CMIS_SCORE_QUERY_NAME;
        } else if (functionReference.getEcmFunction() == FunctionReference.EcmQlFunction.COUNT) {
            return ECM_COUNT_QUERY_NAME;
        } else {
            return new StringBuilder().append(ECM_SUM_QUERY_NAME_PREFIX).append(queryNameFor(functionReference.getParameter())).toString();
        }
    }

    /**
     * Sets the aggregation flag per selector, which is where mixed SELECT lists are caught.
     */
    private DBObject translateAsItemToObject(CmisSelector cmisSelector) {
        if (cmisSelector instanceof ColumnReference) {
            setIsAggregation(false);
            return translateAsItemToObject((ColumnReference) cmisSelector);
        } else {
            setIsAggregation(true);
            return translateAsItemToObject((FunctionReference) cmisSelector);
        }
    }

    private DBObject translateAsItemToObject(ColumnReference columnReference) {
        return new BasicDBObject(translateAsField(columnReference), 1);
    }

    /**
     * Maps the query name to a property id through the environment, then to the stored field via
     * Const.getPropSearchString.
     */
    private String translateAsField(ColumnReference columnReference) {
        return Const.getPropSearchString(propertyId(columnReference));
    }

    private String propertyId(ColumnReference columnReference) {
        return environment.getPropertyIdForQueryName(queryNameFor(columnReference));
    }

    /**
     * Used for the main FROM type and for each joined secondary type.
     */
    private void checkTypeDefinition(TypeDefinition typeDefinition) {
        if (!typeDefinition.isQueryable()) {
            throw new QuerySemanticsException(packMessage(new StringBuilder().append("FROM clause contains non-queryable object type '")
                                                                             .append(typeDefinition.getQueryName())
                                                                             .append("'")
                                                                             .toString()));
        }
    }

    /**
     * SCORE is rejected for MongoDB selects. COUNT counts by summing 1 per document; SUM sums the
     * field referenced as "$" plus its field path, e.g. {"SUM_OF_x": {"$sum": "$" + field of x}}.
     */
    private DBObject translateAsItemToObject(FunctionReference functionReference) {
        if (functionReference.getFunction()
                == org.apache.chemistry.opencmis.server.support.query.FunctionReference.CmisQlFunction.SCORE) {
            throw new QueryNotSupportedException(packMessage("'SCORE' function is not supported in queries (capabilityQuery = metadataonly)"));
        } else if (functionReference.getEcmFunction() == FunctionReference.EcmQlFunction.COUNT) {
            return new BasicDBObject(queryNameFor(functionReference), translateAsSumToObject(1));
        } else {
            ColumnReference parameter = functionReference.getParameter();
            checkForNonIntegerPropertyType(parameter);
            return new BasicDBObject(queryNameFor(functionReference), translateAsSumToObject(translateAsParameterToObject(parameter)));
        }
    }

    /**
     * SUM is allowed only on INTEGER properties; resolving the type first also rejects unknown
     * properties through getPropertyType.
     */
    private void checkForNonIntegerPropertyType(ColumnReference parameter) {
        PropertyType propertyType = getPropertyType(parameter);
        if (propertyType != PropertyType.INTEGER) {
            throw new QuerySemanticsException(packMessage(new StringBuilder().append("'SUM' functions are not allowed for non-integer properties such as '")
                                                                             .append(queryNameFor(parameter))
                                                                             .append("'")
                                                                             .toString()));
        }
    }

    /**
     * A null id means the query name matched no known property; reported as a SELECT error since
     * only SUM parameters come through here.
     */
    private PropertyType getPropertyType(ColumnReference columnReference) {
        String id = propertyId(columnReference);
        if (id == null) {
            throw new QuerySemanticsException(packMessage(new StringBuilder().append("SELECT clause contains unknown property '")
                                                                             .append(queryNameFor(columnReference))
                                                                             .append("'")
                                                                             .toString()));
        }
        return environment.getPropertyDefinition(id).getPropertyType();
    }

    private static Object translateAsSumToObject(Object parameter) {
        return new BasicDBObject(MONGO_DB_SUM, parameter);
    }

    private String translateAsParameterToObject(ColumnReference parameter) {
        return new StringBuilder().append(MONGO_DB_PARAMETER_PREFIX).append(translateAsField(parameter)).toString();
    }

    /**
     * An _id of null puts every matched document into one group, so the aggregation yields a
     * single row of totals. A null input stays null.
     */
    private static DBObject convertToGroup(DBObject aggregates) {
        DBObject result = null;
        if (aggregates != null) {
            DBObject groupFields = new BasicDBObject(MONGO_DB_ID_FIELD, null);
            groupFields.putAll(aggregates);
            result = new BasicDBObject(MONGO_DB_GROUP, groupFields);
        }
        return result;
    }

    /**
     * Maps each alias to the column or function name it stands for; selectors without an alias are
     * left out. Both predicate walkers receive this map.
     */
    public Map<String, String> getSelectAliases() {
        HashMap<String, String> result = new HashMap<>();
        for (CmisSelector cmisSelector : getSelectReferences()) {
            if (cmisSelector.getAliasName() != null) {
                result.put(cmisSelector.getAliasName(), queryNameFor(cmisSelector));
            }
        }
        return result;
    }

    // properties as allowed in a CMIS "filter" parameter
    public String getSelectFilter() {
        // Joins select names with commas: SELECT a, b gives "a,b". '*' replaces what came before,
        // but names after it are appended, so SELECT a, * gives "*" and SELECT *, b gives "*,b".
        // An empty list gives null.
        String result = null;
        for (CmisSelector cmisSelector : getSelectReferences()) {
            if (queryNameFor(cmisSelector).equals(SQL_SELECT_WILDCARD)) {
                result = SQL_SELECT_WILDCARD;
            } else {
                if (result == null) {
                    result = queryNameFor(cmisSelector);
                } else {
                    result = new StringBuilder().append(result).append(",").append(queryNameFor(cmisSelector)).toString();
                }
            }
        }
        return result;
    }

    /**
     * Only the select walk decides the flag, so it is run when the flag is still undecided.
     */
    public boolean isAggregation() {
        if (isAggregation == null) {
            getMongoDbSelectObject();
        }
        return isAggregation;
    }

    /**
     * Aliases and joins are checked before the set is built, and each secondary type must be
     * queryable. The main type is added first, so it leads the $all list in getMongoDbFromObject.
     */
    public Set<String> fromSet() {
        if (fromSet == null) {
            List<TypeDefinition> secondaryTypes = getQueryObject().getJoinedSecondaryTypes();
            checkForAliases();
            checkForJoins();

            fromSet = new LinkedHashSet<>();
            fromSet.add(getMainTypeDefinition().getId());
            if (secondaryTypes != null) {
                for (TypeDefinition secondaryTypeDefinition : secondaryTypes) {
                    checkTypeDefinition(secondaryTypeDefinition);
                    fromSet.add(secondaryTypeDefinition.getId());
                }
            }
        }
        return fromSet;
    }

    /**
     * The types map pairs each FROM alias with its type query name.
     */
    private void checkForAliases() {
        for (Map.Entry<String, String> type : getQueryObject().getTypes().entrySet()) {
            checkForAlias(type.getKey(), type.getValue());
        }
    }

    /**
     * Identity comparison, not equals: passes only when alias and query name are the same String
     * instance, which this check treats as no alias given.
     */
    private void checkForAlias(String alias, String unsetAlias) {
        if (alias != unsetAlias) {
            throw new QueryNotSupportedException(packMessage(new StringBuilder().append("Aliases such as '")
                                                                                .append(alias)
                                                                                .append("' are not allowed in queries (capabilityJoin = none)")
                                                                                .toString()));
        }
    }

    /**
     * Several FROM types are accepted only when the parsed query reports joined secondary types.
     */
    private void checkForJoins() {
        if (getQueryObject().getTypes().size() > 1 && getQueryObject().getJoinedSecondaryTypes() == null) {
            throw new QueryNotSupportedException(packMessage("Joins other than with secondary types on 'cmis:objectId' are not allowed (capabilityJoin = none)"));
        }
    }

    private TypeDefinition getMainTypeDefinition() {
        if (typeDefinition == null) {
            typeDefinition = environment.getTypeByQueryName(getMainTypeQueryName());
            checkTypeDefinition(typeDefinition);
        }
        return typeDefinition;
    }

    /**
     * Looks up the type query name stored under the main type alias.
     */
    private String getMainTypeQueryName() {
        String result = getQueryObject().getTypes().get(getQueryObject().getMainTypeAlias());
        return result;
    }

    /**
     * Selects documents whose quTy value contains every id in fromSet, e.g. {"quTy": {"$all":
     * [main id, secondary id]}}.
     */
    public DBObject getMongoDbFromObject() {
        if (fromObject == null) {
            fromObject = new BasicDBObject("quTy",
                    new BasicDBObject("$all", new LinkedList<>(fromSet())));
        }
        return fromObject;
    }

    /**
     * Skips '*' so only named properties are looked up.
     */
    private void checkForQueryability(List<CmisSelector> propertyReferences) {
        for (CmisSelector propertyReference : propertyReferences) {
            String propertyQueryName = queryNameFor(propertyReference);
            if (!propertyQueryName.equals("*")) {
                checkForQueryability(propertyQueryName);
            }
        }
    }

    /**
     * Fails for an unknown property, a non-queryable property, or, when the context hints at old
     * versions, a property missing from the context's old version indexes. A null context skips
     * the old version check.
     */
    private void checkForQueryability(String propertyQueryName) {
        String propertyId = environment.getPropertyIdForQueryName(propertyQueryName);
        if (propertyId != null) {
            PropertyDefinition<?> propertyDefinition = environment.getPropertyDefinition(propertyId);
            if (!propertyDefinition.isQueryable()) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("WHERE clause contains non-queryable property '")
                                                                                 .append(propertyQueryName)
                                                                                 .append("'")
                                                                                 .toString()));
            } else if (context != null && context.isHintOldVersions() && !context.getOldVersionIndexes().contains(propertyId)) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("WHERE clause contains property not specified for old versions search '")
                                                                                 .append(propertyQueryName)
                                                                                 .append("'")
                                                                                 .toString()));
            }
        } else {
            throw new QuerySemanticsException(packMessage(new StringBuilder().append("WHERE clause contains unknown property '")
                                                                             .append(propertyQueryName)
                                                                             .append("'")
                                                                             .toString()));
        }
    }

    private CmisEcmQueryWalker getQueryWalker() {
        if (queryWalker == null) {
            setQueryObjectAndQueryWalker();
        }
        return queryWalker;
    }

    /**
     * Converts the context's search languages to an array; a null list gives an empty array.
     */
    private String[] getLanguages() {
        List<String> languages = context.getAdditionalContextInfo().getSearchLanguages();
        String[] result;
        if (languages != null) {
            result = languages.toArray(new String[languages.size()]);
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * Order matters: properties are checked, the tree is walked, the ACL part is ANDed for
     * non-admins, and only then is the result wrapped as $match for aggregations. Semantics errors
     * from the walk or the ACL step are rethrown with the statement in the message.
     */
    public DBObject getMongoDbWhereObject() {
        if (whereObject == null) {
            checkForQueryability(getQueryObject().getWhereReferences());
            Tree whereTree = getQueryWalker().getWherePredicateTree();
            MongoDbPredicateWalker predicateWalker = new MongoDbPredicateWalker(repositoryId, rootFolderId, navigationService, environment,
                    getSelectAliases(), getMainTypeDefinition());
            try {
                whereObject = predicateWalker.walkPredicate(whereTree);
                whereObject = filterInvisibleObjects(whereObject);
                // Taken from the same walker, so getContainsInjectionList matches this predicate.
                containsInjectionList = predicateWalker.getContainsInjectionList();
            } catch (QuerySemanticsException exc) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("Error: ").append(exc.getMessage()).toString()), exc);
            }

            if (isAggregation()) {
                whereObject = convertToMatch(whereObject);
            }
        }
        return whereObject;
    }

    /**
     * For a non-admin context, the query from MongoDbAclHelper.aclQuery is combined with the
     * predicate through and(), so matches must satisfy both.
     */
    private DBObject filterInvisibleObjects(DBObject whereObject) {
        if (!AclEngine.isAdmin(context)) {
            whereObject = and(whereObject, MongoDbAclHelper.aclQuery(context));
        }
        return whereObject;
    }

    /**
     * Drops operands with no keys: two non-empty operands give {"$and": [a, b]}, one gives itself
     * unchanged, and none gives an empty object, which as a MongoDB filter matches every document.
     */
    private static DBObject and(DBObject... operands) {
        List<DBObject> actualOperands = new LinkedList<>();

        for (DBObject operand : operands) {
            if (exists(operand)) {
                actualOperands.add(operand);
            }
        }

        DBObject result;
        if (actualOperands.size() > 1) {
            result = new BasicDBObject("$and", actualOperands);
        } else if (!actualOperands.isEmpty()) {
            result = actualOperands.get(0);
        } else {
            result = new BasicDBObject();
        }
        return result;
    }

    private static boolean exists(DBObject whereObject) {
        return !whereObject.keySet().isEmpty();
    }

    /**
     * Starts from a clone of the cached type filter, adds the predicate's keys, and wraps the
     * whole as {"$match": ...}, so the stage filters by type as well as by predicate. A predicate
     * key equal to quTy replaces the type filter's entry.
     */
    private DBObject convertToMatch(DBObject whereObject) {
        DBObject result = null;
        if (whereObject != null) {
            result = cloneDbObject(getMongoDbFromObject());
            result.putAll(whereObject);
            result = new BasicDBObject(MONGO_DB_MATCH, result);
        }
        return result;
    }

    private static DBObject cloneDbObject(DBObject dbObject) {
        return new BasicDBObject(dbObject.toMap());
    }

    /**
     * Runs the MongoDB where build when needed, since only that build fills the list.
     */
    public List<String> getContainsInjectionList() {
        if (containsInjectionList == null) {
            getMongoDbWhereObject();
        }
        return containsInjectionList;
    }

    /**
     * Elasticsearch counterpart of getMongoDbWhereObject: the same queryability check and
     * predicate tree, walked with the search languages and aliases. No ACL part or $match wrapping
     * is added here.
     */
    public Condition elasticWhereCondition() {
        if (whereCondition == null) {
            checkForQueryability(getQueryObject().getWhereReferences());
            Tree whereTree = getQueryWalker().getWherePredicateTree();
            ElasticPredicateWalker predicateWalker = new ElasticPredicateWalker(getLanguages(), environment, getSelectAliases());
            try {
                whereCondition = predicateWalker.walkPredicate(whereTree);
            } catch (QuerySemanticsException exc) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("Error: ").append(exc.getMessage()).toString()), exc);
            }
        }
        return whereCondition;
    }

    /**
     * Builds {field: 1 or -1} per ORDER BY key; BasicDBObject keeps insertion order, so sort
     * priority follows the clause. A field already present is skipped, so the first direction
     * wins: ORDER BY a ASC, a DESC gives {a: 1}. For aggregations the result is wrapped as
     * {"$sort": ...}; with no ORDER BY it stays null.
     */
    public DBObject getMongoDbOrderByObject() {
        if (orderByObject == null) {
            checkForOrderability();
            for (QueryObject.SortSpec sortSpec : getQueryObject().getOrderBys()) {
                int order = sortSpec.isAscending() ? 1 : -1;
                if (orderByObject == null) {
                    orderByObject = translateAsItemToObject(sortSpec, order);
                } else {
                    if (!orderByObject.containsField(translateAsField(sortSpec.getSelector()))) {
                        orderByObject.putAll(translateAsItemToObject(sortSpec, order));
                    }
                }
            }

            if (isAggregation()) {
                orderByObject = convertToSort(orderByObject);
            }
        }
        return orderByObject;
    }

    private void checkForOrderability() {
        for (QueryObject.SortSpec sortSpec : getQueryObject().getOrderBys()) {
            checkAgainstSelectReferences(sortSpec.getSelector());
            checkForOrderability(sortSpec.getSelector());
        }
    }

    /**
     * An ORDER BY key must match a SELECT name, or the SELECT must contain '*'; SELECT a FROM t
     * ORDER BY b fails here.
     */
    private void checkAgainstSelectReferences(CmisSelector selector) {
        String propertyQueryName = queryNameFor(selector);
        for (CmisSelector selectReference : getQueryObject().getSelectReferences()) {
            String selectName = queryNameFor(selectReference);
            if (selectName.equals(SQL_SELECT_WILDCARD) || propertyQueryName.equals(selectName)) {
                return;
            }
        }
        throw new QuerySemanticsException(packMessage(new StringBuilder().append("ORDER BY clause contains property '")
                                                                         .append(propertyQueryName)
                                                                         .append("' not listed in SELECT clause")
                                                                         .toString()));
    }

    /**
     * Only column keys are checked; function keys pass, as checkAgainstSelectReferences has
     * already matched them against the SELECT list.
     */
    private void checkForOrderability(CmisSelector selector) {
        if (selector instanceof ColumnReference) {
            String propertyQueryName = queryNameFor(selector);
            String propertyId = environment.getPropertyIdForQueryName(propertyQueryName);
            PropertyDefinition<?> propertyDefinition = environment.getPropertyDefinition(propertyId);
            if (propertyDefinition == null) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("ORDER BY clause contains non existing property '")
                                                                                 .append(propertyQueryName)
                                                                                 .append("'")
                                                                                 .toString()));
            } else if (!propertyDefinition.isOrderable()) {
                throw new QuerySemanticsException(packMessage(new StringBuilder().append("ORDER BY clause contains non-orderable property '")
                                                                                 .append(propertyQueryName)
                                                                                 .append("'")
                                                                                 .toString()));
            }
        }
    }

    private DBObject translateAsItemToObject(QueryObject.SortSpec sortSpec, int order) {
        return new BasicDBObject(translateAsField(sortSpec.getSelector()), order);
    }

    private String translateAsField(CmisSelector selector) {
        if (selector instanceof ColumnReference) {
            return translateAsField((ColumnReference) selector);
        } else {
            return translateAsField((FunctionReference) selector);
        }
    }

    /**
     * A function key sorts on its query name, the same name used as the $group output field, e.g.
     * COUNT_OF_STAR.
     */
    private static String translateAsField(FunctionReference selector) {
        return queryNameFor(selector);
    }

    private static DBObject convertToSort(DBObject orderObject) {
        DBObject result = null;
        if (orderObject != null) {
            result = new BasicDBObject(MONGO_DB_SORT, orderObject);
        }
        return result;
    }

    /**
     * Column keys become ascending or descending sorts on the name from Utils.nameFor, and
     * function keys are skipped. A score sort is appended last, so it orders ties and is the only
     * sort when there is no ORDER BY.
     */
    public List<Order> elasticSorts() {
        if (elasticSorts == null) {
            checkForOrderability();
            elasticSorts = new LinkedList<>();
            for (QueryObject.SortSpec sortSpec : getQueryObject().getOrderBys()) {
                String property = translateAsProperty(sortSpec.getSelector());
                if (property != null) {
                    if (sortSpec.isAscending()) {
                        elasticSorts.add(Order.byAscending(property));
                    } else {
                        elasticSorts.add(Order.byDescending(property));
                    }
                }
            }
            elasticSorts.add(Order.byScore());
        }
        return elasticSorts;
    }

    private static String translateAsProperty(CmisSelector selector) {
        if (selector instanceof ColumnReference) {
            return translateAsCmisProperty((ColumnReference) selector);
        } else {
            // CMIS "score" function, covered by the implicit score sort
            return null;
        }
    }

    /**
     * Maps the CMIS query name through Utils.nameFor to the name the Elasticsearch sort uses.
     */
    private static String translateAsCmisProperty(ColumnReference columnReference) {
        return Utils.nameFor(queryNameFor(columnReference));
    }
}
