/*
 * Serves CMIS discovery requests for one repository: queries and the change log. A statement may
 * begin with a hint prefix, which extractHints strips and turns into flags on the shared
 * EcmContext. queryPrivate then parses the rest into a Query and takes one of three paths: an
 * aggregation in Mongo, a full-text search through the Elasticsearch index joined with Mongo
 * records, or a plain Mongo attribute query. It then adds allowable actions if asked and drops
 * objects hidden by ACLs. Because the hint flags stay on the context between calls, queryPrivate
 * clears them in a finally block. getContentChanges pages the change log using a millisecond
 * timestamp as its token.
 */
package com.sap.ecm.gateway.cmis.services;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.cmis.queries.Query;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmBigIntegerUtils;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.elastic.Condition;
import com.sap.ecm.gateway.elastic.Order;
import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.hana.QueryResult;
import com.sap.ecm.gateway.mongo.fulltext.ElasticSearchPersistenceWrapper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SearchHelper;
import com.sap.ecm.server.internal.AbstractTracer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.spi.DiscoveryService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.log4j.Logger;

public class DiscoveryServiceEcm extends AbstractServiceEcm implements
	DiscoveryService {

    private static Logger logger = Logger
            .getLogger(DiscoveryServiceEcm.class);

    /**
     * Upper bound for maxItems in getContentChanges, used when the configuration key
     * maxNumContentChanges: is absent.
     */
    private static final int DEFAULT_MAX_NUM_CONTENT_CHANGES = 5000;

    /**
     * Hint names accepted between the HINT prefix and the next colon, comma-separated; any other
     * name makes extractHints throw.
     */
    private static final String HINT_NO_PATH = "noPath";
    private static final String HINT_IGNORE_OWNER = "ignoreOwner";
    public static final String HINT_OLD_VERSIONS = "oldVersions";

    public static final String HINT = "hint:";

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members.
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    private RepositoryServiceEcm repositoryServiceFacade;
    /**
     * Passed to every Query this class builds; the repository facade above backs the
     * TypeManagerEcmImpl that each query creates.
     */
    private NavigationServiceEcm navigationServiceFacade;

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor.
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    public DiscoveryServiceEcm(EcmContext context,
	    RepositoryServiceEcm repositoryServiceFacade,
	    NavigationServiceEcm navigationServiceFacade) {
	super(context);
	this.repositoryServiceFacade = repositoryServiceFacade;
	this.navigationServiceFacade = navigationServiceFacade;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // query
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    public ObjectList query(String repositoryId, String statement,
	    Boolean searchAllVersions, Boolean includeAllowableActions,
	    IncludeRelationships includeRelationships, String renditionFilter,
	    BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
	return this.queryPrivate(repositoryId, statement, searchAllVersions,
		includeAllowableActions, includeRelationships, renditionFilter,
		maxItems, skipCount, extension);
    }

    /**
     * Chooses the execution path from what the parsed Query reports, so the same statement text
     * can end up in Mongo or in the full-text index.
     */
    private ObjectList queryPrivate(String repositoryId, String statementExt,
	    Boolean searchAllVersions, Boolean includeAllowableActions,
	    IncludeRelationships includeRelationships, String renditionFilter,
	    BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
	try {

	    TypeManager typeManager = new TypeManagerEcmImpl(repositoryId,
		    this.repositoryServiceFacade);
	    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(),
		    repositoryId);

	    RepositoryInfoMongo repInfo = repDao
		    .getCacheInfo().getRepInfo();

	    // Must run before the Query is built: it removes the hint prefix, which the query parser
	    // would not understand, and sets context flags that the later paths read.
	    String statement = extractHints(repositoryId, statementExt, repInfo,
		    this.getContext());

	    Query query = new Query(repositoryId, repInfo.getRootFolderId(),
		    statement, this.navigationServiceFacade, typeManager,
		    this.getContext());

	    ObjectList result = null;

	    // Aggregations never get allowable actions, since that step exists only in the else
	    // branch.
	    if (query.isAggregation()) {
		if (this.getContext().isHintOldVersions()) {
		    throw new CmisInvalidArgumentException(
			    "aggregate queries not allowed on old versions");
		}
		result = this.queryAggregation(repositoryId, query);
	    } else {

		// A non-null Elasticsearch condition means the statement needs the full-text index, for
		// example when it uses a CONTAINS operator; without one, the query runs purely against
		// Mongo attributes.
		Condition whereCondition = query.elasticWhereCondition();
		if (whereCondition != null) {
		    if (repDao.getFullTextIndexedFromCache() == null) {
			throw new CmisInvalidArgumentException(
				"full text search not enabled");
		    }
		    if (this.getContext().isHintOldVersions()) {
			throw new CmisInvalidArgumentException(
				"full text queries not allowed on old versions");
		    }
		    result = this.queryFullTextQueryNew(repositoryId, query,
			    maxItems, skipCount, typeManager);

		} else {
		    result = this.queryAttributeOnlyQuery(repositoryId, query,
			    maxItems, skipCount);
		}
		// Works only because every path here yields ObjectDataMongo instances; a different
		// ObjectData type would fail the cast.
		if (result != null && includeAllowableActions != null
			&& includeAllowableActions) {
		    for (ObjectData next : result.getObjects()) {
			ObjectDataMongo nextMongo = (ObjectDataMongo) next;
			AllowableActions actions = AbstractServiceEcm
				.getAllowableActions(repositoryId, getContext(),
					nextMongo);
			nextMongo.setAllowableActions(actions);
		    }
		}
	    }
	    // Runs after paging, so a page can come back shorter than maxItems when entries are
	    // removed here.
	    filterInvisibleObjects(repositoryId, statement, getContext(),
		    result);
	    return result;
	} finally {
	    // Resets the flags extractHints set on the shared context, so hints from one statement do
	    // not carry over to the next call on the same context, even when the query throws.
	    this.getContext().setHintIgnoreOwner(false);
	    this.getContext().setHintNoPath(false);
	    this.getContext().setHintOldVersions(null);
	}
    }

    /**
     * Drops entries the context's ACLs make invisible, changing the list in place, and logs an
     * error whenever that removes anything.
     */
    private static void filterInvisibleObjects(String repositoryId,
	    String statement, EcmContext searchContext, ObjectList result) {
	int originalResultSize = result.getObjects().size();
	if (originalResultSize > 0) {
	    // Only the first element's type is checked; lists of any other ObjectData type are left as
	    // they are.
	    if (result.getObjects().get(0) instanceof ObjectDataMongo) {
		AclEngine.filterInvisibleObjects(result.getObjects(),
			searchContext);
	    }
	}
	if (result.getObjects().size() != originalResultSize) {
	    String message = new StringBuilder("Query '").append(statement)
		    .append("' yielded objects rendered invisible due to their ACLs ")
		    .append("- filtered. Please report this problem to ExampleSoft, together with the query.")
		    .toString();
	    AbstractTracer.logError(logger, message, null, repositoryId,
		    searchContext);
	}

    }

    private static String extractHints(String repositoryId,
	    String statementExt, RepositoryInfoMongo repInfo, EcmContext context) {
	String statement = statementExt;
	// Set before the prefix check, so every statement runs with ignore-owner on, whether or not it
	// carries hints.
	context.setHintIgnoreOwner(true);
	if (statement == null || !statement.trim().startsWith(HINT)) {
	    return statement;
	}
	statement = statement.trim().substring(HINT.length());
	// Splits at the first colon after the prefix. For example, "hint:noPath,oldVersions:SELECT *
	// FROM cmis:document" gives the hints "noPath,oldVersions" and the statement "SELECT * FROM
	// cmis:document", which keeps its own colons.
	int index = statement.indexOf(":");
	String hints = statement.substring(0, index);
	statement = statement.substring(index + 1);
	String[] hintArray = hints.split(",");

	for (String nextHint : hintArray) {
	    if (nextHint.equals(HINT_IGNORE_OWNER)) {
		context.setHintIgnoreOwner(true);
	    } else if (nextHint.equals(HINT_NO_PATH)) {
		context.setHintNoPath(true);
	    } else if (nextHint.equals(HINT_OLD_VERSIONS)) {
		// Old-version search needs an admin context and at least one old-version index configured
		// for the repository; the list of indexes is stored on the context.
		if (!AclEngine.isAdmin(context)) {
		    throw new CmisInvalidArgumentException(
			    "search on old versions only possible with admin context");
		}
		List<String> oldVersionIndexes = repInfo.getAdditionalSettings()
			.getOldVersionIndexes();
		if (oldVersionIndexes == null || oldVersionIndexes.isEmpty()) {
		    throw new CmisInvalidArgumentException(
			    "no search on old versions possible");

		}
		context.setHintOldVersions(oldVersionIndexes);
	    } else {
		// An unknown hint name rejects the whole statement, for example "hint:noPath,foo:SELECT
		// ...".
		throw Tracer.createInvalidArgumentException(
			"invalid statement with hints: " + statementExt,
			repositoryId, context, null);
	    }
	}

	return statement;
    }

    private ObjectList queryAttributeOnlyQuery(String repositoryId,
	    Query query, BigInteger maxItems, BigInteger skipCount) {
	// The FROM object is cloned before the WHERE entries are merged in, so the object the Query
	// holds is not changed.
	DBObject mongoDbQueryObject = cloneDbObject(query.getMongoDbFromObject());
	mongoDbQueryObject.putAll(query.getMongoDbWhereObject());
	// The alias map is inverted before the call. When two aliases map to the same value, whichever
	// entry the iteration reaches last wins.
	ObjectList result = SearchHelper.findObjectList(repositoryId,
		this.getContext(), mongoDbQueryObject,
		reverseMap(query.getSelectAliases()), query.getSelectFilter(),
		query.getMongoDbOrderByObject(), maxItems, skipCount, null,
		null);

	return result;
    }

    /**
     * Asks the index for one entry more than maxItems and uses that extra entry only to detect
     * further pages. For example, maxItems 111 requests 112: if 112 come back, the last is dropped
     * and hasMore is true; 111 or fewer means hasMore is false.
     */
    private static QueryResult queryElastic(RepositoryDao repDao,
	    Set<String> types, Set<String> principals, Condition condition,
	    List<Order> expressions, BigInteger maxItems, BigInteger skipCount) {
	BigInteger oneMoreForTheRoad = maxItems.add(BigInteger.ONE);
	List<ContentInfo> result = ElasticSearchPersistenceWrapper.query(
		repDao, types, principals, condition, expressions,
		oneMoreForTheRoad, skipCount);
	boolean hasMore;
	if (BigInteger.valueOf(result.size()).equals(oneMoreForTheRoad)) {
	    result.remove(result.size() - 1);
	    hasMore = true;
	} else {
	    hasMore = false;
	}
	return new QueryResult(result, hasMore);
    }

    /**
     * Pages through the full-text index, loads the matching Mongo records and keeps only those
     * whose change token matches the index entry. It applies skipCount and maxItems to these kept
     * records rather than to raw index hits, and loops until the page is full or the index runs
     * out.
     */
    private ObjectList queryFullTextQueryNew(String repositoryId, Query query,
	    BigInteger maxItems, BigInteger skipCount, TypeManager typeManager) {

	// Item Count
	if (EcmBigIntegerUtils.isNegativOrNull(maxItems)
		|| EcmBigIntegerUtils.isZero(maxItems)
		|| EcmBigIntegerUtils.isLarger(maxItems, 100)) {
	    // Clamps maxItems to 1..100: null, negative, zero or anything above 100 becomes 100.
	    maxItems = BigInteger.valueOf(100l);
	}

	if (EcmBigIntegerUtils.isNegativOrNull(skipCount)) {
	    skipCount = BigInteger.valueOf(0l);
	}

	// List of result objects
	List<ObjectData> tmpResultList = new LinkedList<ObjectData>();
	// Ids already accepted in earlier rounds, so an object the index returns twice is counted only
	// once.
	HashSet<String> tmpResultIdSet = new HashSet<String>();

	// paging state for the full text index
	BigInteger tmpSkipCount = BigInteger.valueOf(0l);
	// Records still wanted from the index in the next round. It starts at maxItems and is
	// recomputed after each short round.
	BigInteger tmpMaxItems = BigInteger.valueOf(maxItems.longValue());

	boolean tmpHasMore;
	boolean hasMoreItems = false;

	RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(),
		repositoryId);

	RepositoryInfoMongo repInfo = repDao
		.getCacheInfo().getRepInfo();

	// These counters carry across rounds: index hits fetched so far, the hit-to-result ratio in
	// percent above 100 (see computePrefetch), and how many accepted records have gone toward
	// skipCount.
	int numOfFetchedNodes = 0;
	int prefetch = 10;
	int skippedCounter = 0;
	boolean stop = false;
	List<ContentInfo> containingObjects;

	Set<String> types = query.fromSet();
	Set<String> principals = getPrincipals(getContext());

	while (!stop) {
	    // Inflates the request by the prefetch percentage, since some hits get discarded. For
	    // example, 100 still wanted with prefetch 10 gives 111.
	    long maxItemsWithPrefetch = computeMaxItemsWithPrefetch(
		    tmpMaxItems.longValue(), prefetch);

	    // Of the full-text backends, only Elasticsearch is handled; the HANA variant and
	    // repositories without full text both throw.
	    if (PersistenceUtils.isHanaFullTextSearch(
		    repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
		throw new CmisNotSupportedException("not implemented for NewDb");
	    } else if (PersistenceUtils.isElasticSearchFullTextSearch(
		    repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
		Condition condition = query.elasticWhereCondition();
		List<Order> sorts = query.elasticSorts();

		QueryResult queryResult = queryElastic(repDao, types, principals,
			condition, sorts,
			BigInteger.valueOf(maxItemsWithPrefetch), tmpSkipCount);
		containingObjects = queryResult.getQueryResult();
		tmpHasMore = queryResult.getHasMore();
	    } else {
		throw new CmisNotSupportedException(
			"repository does not support full text search");
	    }

	    numOfFetchedNodes += containingObjects.size();

	    if (containingObjects.size() > 0) {
		// the search statement for building up result objects
		DBObject mongoIdQuery = buildIdQuery(containingObjects);

		// The Mongo lookup is used only as a map by id; result order comes from the index order of
		// containingObjects below, not from Mongo's ordering.
		ObjectList nextResult = SearchHelper.findObjectList(repositoryId,
			this.getContext(), mongoIdQuery,
			reverseMap(query.getSelectAliases()),
			query.getSelectFilter(),
			query.getMongoDbOrderByObject(), null, null, null,
			null);

		// hash result objects by ID into map
		List<ObjectData> nextObjects = nextResult.getObjects();
		HashMap<String, ObjectData> nextObjectsMap = new HashMap<String, ObjectData>();
		for (ObjectData objectData : nextObjects) {
		    nextObjectsMap.put(objectData.getId(), objectData);
		}
		for (int i = 0; i < containingObjects.size(); ++i) {
		    ContentInfo nextContentInfo = containingObjects.get(i);
		    ObjectDataMongo objectData = (ObjectDataMongo) nextObjectsMap
			    .get(nextContentInfo.getObjectId());
		    if (objectData != null) {
			// skip double records
			if (tmpResultIdSet.contains(nextContentInfo
				.getObjectId())) {
			    continue;
			}
			String changeToken = (String) objectData
				.getFirstValueOrNullIncludeOriginalData(
					"cmis:changeToken");
			// A token that differs means the index entry is stale against the stored object, so
			// the hit is dropped and not counted for skipping.
			if (changeToken.equals(nextContentInfo
				.getCmisChangeToken())) {
			    tmpResultIdSet.add(objectData.getId());
			    // skipCount is applied to accepted records across all rounds, not to index
			    // offsets.
			    if (skippedCounter < skipCount.intValue()) {
				// skip all
				skippedCounter = skippedCounter + 1;
			    } else {
				tmpResultList.add(objectData);
			    }
			}
		    }
		    // When the page fills before the last hit of this round, unread hits remain, so
		    // hasMore is forced true even if the index reported no further page.
		    if (tmpResultList.size() >= maxItems.longValue()) {
			// in case of skipped objects, some objects are in the
			// result and there are more objects do not check
			// hasmore in the last record, so set to true
			if (i < containingObjects.size() - 1) {
			    tmpHasMore = true;
			}
			break;
		    }
		}
	    }

	    // Stops when the page is full, or when the index has no more hits or returned none; in
	    // that second case the result claims no more items.
	    if (tmpResultList.size() >= maxItems.intValue()) {
		stop = true;
		hasMoreItems = tmpHasMore;
	    } else {
		if (tmpHasMore && containingObjects.size() != 0) {
		    // The index offset moves past every hit fetched, kept or not.
		    tmpSkipCount = BigInteger.valueOf(tmpSkipCount.intValue()
			    + containingObjects.size());
		    // Remaining need is maxItems minus collected plus the skips still owed. For example,
		    // maxItems 10 and skipCount 5, with 3 collected and all 5 skipped, gives 10 - 3 + 5 -
		    // 5 = 7; with 0 collected and 2 skipped it gives 13.
		    tmpMaxItems = BigInteger.valueOf(maxItems.intValue()
			    - tmpResultList.size() + skipCount.intValue()
			    - skippedCounter);
		} else {
		    stop = true;
		    hasMoreItems = false;
		}
	    }

	    int numOfResults = tmpResultList.size();

	    // A poor hit-to-result ratio in this round raises the inflation for the next round.
	    prefetch = computePrefetch(numOfFetchedNodes, numOfResults);

	}

	ObjectListMongo result = new ObjectListMongo(tmpResultList,
		Boolean.valueOf(hasMoreItems), null);
	return result;
    }

    /**
     * Returns null for admin contexts; otherwise returns the context's aliases together with its
     * added principals, which queryElastic passes on to the index query.
     */
    private static Set<String> getPrincipals(EcmContext context) {
	Set<String> result = null;
	if (!AclEngine.isAdmin(context)) {
	    result = new HashSet<>(
		    AclEngine.getAliasesWithAddPrincipals(context));
	}
	return result;
    }

    /**
     * Builds a Mongo filter matching the object-id search property against all ids in the batch
     * with $in, in one lookup.
     */
    private static DBObject buildIdQuery(List<ContentInfo> containingObjects) {
	List<String> ids = new ArrayList<>();
	for (ContentInfo nextInfo : containingObjects) {
	    ids.add(nextInfo.getObjectId());
	}
	DBObject query = new BasicDBObject();
	query.put(Const.getPropSearchString(PropertyIds.OBJECT_ID),
		new BasicDBObject("$in", ids));
	return query;
    }

    /**
     * the parameters are used to compute the parameter "maxItems" for the next
     * iteration
     */
    public static long computeMaxItemsWithPrefetch(long maxItems, int prefetch) {
	// Adds prefetch percent, then 1 unless the result is zero, capping at 500 unless maxItems
	// alone exceeds 500. For example, (100, 10) gives 111; (400, 50) gives 601, capped to 500;
	// (600, 10) gives 600; (0, any) gives 0.
	long result = maxItems + maxItems * prefetch / 100;
	if (result != 0) {
	    result += 1;
	}
	if (result > 500) {
	    if (maxItems > 500) {
		result = maxItems;
	    } else {
		result = 500;
	    }
	}
	return result;
    }

    /**
     * compute a value for the prefetch in percent
     */
    public static int computePrefetch(int numOfFetchedNodes, int numOfResults) {
	// increment to get out of /0 because of result=numOfFetchedNodes*100/0
	if (numOfResults == 0) {
	    numOfResults++;
	}
	if (numOfFetchedNodes == 0) {
	    numOfFetchedNodes++;
	}
	// Ratio of fetched hits to kept results, in percent, minus 90. For example, 200 fetched for
	// 100 results gives 200 - 90 = 110; an equal count, or zero for both (each raised to 1), gives
	// 10.
	int prefetch = (numOfFetchedNodes * 100) / numOfResults;
	// compute "average number of nodes which must be fetched to get a
	// result". A prefetch cannot be lower than 10 percent
	prefetch -= 90;
	return prefetch;
    }

    private ObjectList queryAggregation(String repositoryId, Query query) {

	// Aggregates run only on Mongo, so statements that need the full-text index are refused here.
	if (query.elasticWhereCondition() != null) {
	    throw new CmisNotSupportedException(
		    "SQL functions are not supported in queries using 'CONTAINS' operators");
	}

	ObjectList result = SearchHelper.aggregateProperties(repositoryId,
		this.getContext(), query.getMongoDbWhereObject(),
		reverseMap(query.getSelectAliases()),
		query.getMongoDbSelectObject(), query.getMongoDbOrderByObject());
	return result;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers.
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static DBObject cloneDbObject(DBObject dbObject) {
	// Builds a new BasicDBObject from the top-level entries, so keys put into the copy do not
	// reach the source object.
	DBObject result = new BasicDBObject(dbObject.toMap());
	return result;
    }

    /**
     * Swaps keys and values. A null map stays null, and when values repeat, the pair put last
     * wins.
     */
    private static <K, V> Map<V, K> reverseMap(Map<K, V> map) {
	Map<V, K> result;
	if (map != null) {
	    result = new HashMap<V, K>();
	    for (Map.Entry<K, V> mapping : map.entrySet()) {
		result.put(mapping.getValue(), mapping.getKey());
	    }
	} else {
	    result = null;
	}
	return result;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // getContentChanges
    // /////////////////////////////////////////////////////////////////////////////////

    public ObjectList getContentChanges(String repositoryId,
	    Holder<String> changeLogToken, Boolean includeProperties,
	    String filter, Boolean includePolicyIds, Boolean includeAcl,
	    BigInteger maxItems, ExtensionsData extension) {
	// maximum number of content changes, configurable with a default
	int maxNumContentChanges = this.getMaxNumContentChanges();
	// A null maxItems, or one above the configured limit, is replaced by the limit; values at or
	// below it are kept.
	if (maxItems == null
		|| EcmBigIntegerUtils.isLarger(maxItems, maxNumContentChanges)) {
	    maxItems = BigInteger.valueOf(maxNumContentChanges);
	}

	RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(),
		repositoryId);

	RepositoryInfoMongo repInfo = repDao
		.getRepositoryInfo();

	// The flag must be explicitly true; a null setting counts as disabled.
	if (!Boolean.TRUE.equals(repInfo.getAdditionalSettings()
		.isEnableChangeLog())) {
	    throw new CmisNotSupportedException("Change log is not enabled");

	}

	// Only changes within the configured time frame are available. A
	// missing token starts at the beginning of the time frame, an older
	// token is rejected.
	long currentTimeMillis = System.currentTimeMillis();
	// The earliest timestamp still served: now minus the repository's configured timeout.
	long logTimeFrame = currentTimeMillis
		- repInfo.getAdditionalSettings().getTimeoutOrDisabledTime();

	if (changeLogToken == null) {
	    changeLogToken = new Holder<String>();
	}
	// A token holding no value starts reading at the very start of the time frame.
	if (changeLogToken.getValue() == null) {
	    changeLogToken.setValue(Long.toString(logTimeFrame));
	}

	long since = 0;
	try {
	    // The token is a millisecond timestamp in decimal; any other text is rejected as an
	    // invalid argument.
	    since = Long.parseLong(changeLogToken.getValue());
	} catch (NumberFormatException e) {
	    throw new CmisInvalidArgumentException(
		    "worng format of change log token: "
			    + changeLogToken.getValue(), e);
	}
	// A missing token (the start of the time frame) or one at or before the start of the time
	// frame uses the principal index hint. An older token is rejected below.
	boolean usePrincipalIndexHint = since <= logTimeFrame;

	// Combined with the check above, the index hint ends up true only when since equals
	// logTimeFrame, which is the value a missing token gets.
	if (since < logTimeFrame) {
	    throw new CmisInvalidArgumentException("change log token too old");

	}

	// The next token becomes the change time of the last entry returned, so the following call
	// resumes from that time. An empty page sets the token to null.
	ObjectList result = repDao.getContentChanges(since, maxItems,
		usePrincipalIndexHint);

	List<ObjectData> objects = result.getObjects();
	if (!objects.isEmpty()) {
	    long timeInMillis = objects.get(objects.size() - 1)
		    .getChangeEventInfo().getChangeTime().getTimeInMillis();
	    changeLogToken.setValue(Long.toString(timeInMillis));
	} else {
	    changeLogToken.setValue(null);
	}

	return result;

    }

    /**
     * Reads the limit from configuration, falls back to 5000, and lets a non-numeric value fail
     * with NumberFormatException.
     */
    private int getMaxNumContentChanges() {
	String value = EcmConfig
		.getFirstGeneralString("maxNumContentChanges:");
	if (value == null) {
	    return DEFAULT_MAX_NUM_CONTENT_CHANGES;
	}
	return Integer.parseInt(value);
    }
}
