/*
 * Streams the objects of one tenant repository whose creation dates lie in a range, in pages
 * fetched from MongoDB in ascending creation-date order. hasNext refills the buffer when it is
 * used up, and each refill queries dates strictly after the last date of the previous page, so
 * startDateForNextQuery moves forward until a page comes back empty. Pages are cut at a date
 * boundary: all objects sharing a page's last date are fetched by an equality query, so the
 * 32-object limit never splits one timestamp across two pages. next must follow a true hasNext.
 */
package com.sap.ecm.gateway.simpledr;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectListMongo;
import com.sap.ecm.gateway.mongo.repository.SearchHelper;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ObjectData;

public class SimpleDrObjectIterator implements Iterator<ObjectDataMongo> {

	/**
	 * Page size for the range query; the equality queries use the larger limit ALL_RESULTS.
	 */
	private static BigInteger MAX_RESULTS = BigInteger.valueOf(32);
	private static BigInteger ALL_RESULTS = BigInteger.valueOf(10000);

	private SimpleDrTenantRepoJob job;

	/**
	 * Exclusive
	 */
	private long endDate;

	/**
	 * Inclusive on the first query only
	 */
	private long startDateForNextQuery;

	private List<ObjectDataMongo> buffer;

	/**
	 * Index into buffer of the object next() returns; reset to 0 on each refill.
	 */
	private int nextIndex = 0;

	/**
	 * Set once a query yields nothing; after that hasNext returns false without querying.
	 */
	private boolean finished = false;

	public SimpleDrObjectIterator(SimpleDrTenantRepoJob job, long startDate, long endDate) {
		this.job = job;
		this.endDate = endDate;
		this.startDateForNextQuery = startDate;
	}

	@Override
	public boolean hasNext() {
		if (finished) {
			return false;
		}

		// buffer is null only before the first call, and only that first query also includes
		// objects exactly at the start date.
		if (buffer == null || buffer.size() <= nextIndex) {
			boolean firstTime = (buffer == null);
			fillBuffer(firstTime);
			nextIndex = 0;
		}

		if (buffer.size() > 0) {
			return true;
		}

		return false;
	}


	@Override
	public ObjectDataMongo next() {
		ObjectDataMongo objectData = buffer.get(nextIndex);
		nextIndex++;
		return objectData;
	}


	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Replaces the buffer with the next page and advances startDateForNextQuery to that page's
	 * last creation date; an empty page marks the iterator finished.
	 */
	private void fillBuffer(boolean isFirstTimeDuringJobExecution) {
		if (finished) {
			return;
		}

		QueryResult result = query(startDateForNextQuery, endDate, isFirstTimeDuringJobExecution);
		this.buffer = result.objects;

		if (!result.objects.isEmpty() && result.lastCreationDate != null) {
			startDateForNextQuery = result.lastCreationDate;
		}
		else {
			finished = true;
		}
	}

	static class QueryResult {
		List<ObjectDataMongo> objects = new LinkedList<ObjectDataMongo>();
		Long lastCreationDate;
	}

	/**
	 * Example with from 1000 and to 2000: on the first call objects at exactly 1000 are added,
	 * then up to 32 objects in (1000, 2000) come back. If the last of them has date 1500, those at
	 * 1500 are dropped from that batch and all objects at 1500 are loaded by equality, and the
	 * next query starts after 1500.
	 */
	private QueryResult query(long from, long to,  boolean includeFrom) {
		QueryResult result = new QueryResult();

		if (includeFrom) {
			List<ObjectDataMongo> objectsAtStartDate = findByCreationDateEqual(from);
			result.objects.addAll(objectsAtStartDate);
		}

		List<ObjectDataMongo> objectsBeween = findByCreationDateBetween(from, to);
		Long lastCreationDate = SimpleDrObject.getLastCreationDateOfList(objectsBeween);

		if (lastCreationDate != null) {
			for (ObjectDataMongo objectData : objectsBeween) {
				// lastCreationDate is unboxed here, so millisecond values are compared, not Long
				// identities.
				if (SimpleDrObject.getCreationDateOf(objectData) != lastCreationDate) {
					result.objects.add(objectData);
				}
			}
			List<ObjectDataMongo> objectsAtLastCreationDate = findByCreationDateEqual(lastCreationDate);
			result.objects.addAll(objectsAtLastCreationDate);
		}

		// When only start-date objects were found, this is the start date itself; the next query
		// then finds nothing after it and ends the iteration.
		result.lastCreationDate = SimpleDrObject.getLastCreationDateOfList(result.objects);
		return result;
	}

	protected List<ObjectDataMongo> findByCreationDateEqual(long date) {
		BasicDBObject query = new BasicDBObject(Const.getPropSearchString("cmis:creationDate"), date);
		return findByCreationDate(job.getRepositoryId(), job.getTenantId(), query, ALL_RESULTS);
	}

	/**
	 * Both bounds are exclusive, combined with $and on the creation-date search field.
	 */
	protected List<ObjectDataMongo> findByCreationDateBetween(long fromExcluding, long toExcluding) {
		BasicDBObject lowerQuery = new BasicDBObject(Const.getPropSearchString("cmis:creationDate"), new BasicDBObject("$gt", fromExcluding));
		BasicDBObject upperQuery = new BasicDBObject(Const.getPropSearchString("cmis:creationDate"), new BasicDBObject("$lt", toExcluding));

		List<DBObject> list = new LinkedList<DBObject>();
		list.add(lowerQuery);
		list.add(upperQuery);

		BasicDBObject query = new BasicDBObject();
		query.put("$and", list);

		return findByCreationDate(job.getRepositoryId(), job.getTenantId(), query, MAX_RESULTS);
	}


	/**
	 * Results are sorted ascending by creation date, which getLastCreationDateOfList relies on.
	 * Each element is cast to ObjectDataMongo, and a null object list from the search yields an
	 * empty list.
	 */
	private static List<ObjectDataMongo> findByCreationDate(String repositoryId, String tenantId, BasicDBObject query, BigInteger maxResults) {

		BasicDBObject sortBy = new BasicDBObject();
		sortBy.put(Const.getPropSearchString("cmis:creationDate"), Integer.valueOf(1));

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		context.setHintNoPath(true);

		ObjectListMongo tmpResult = SearchHelper.findObjectList(repositoryId, context, query, null, null, sortBy, maxResults, null, null, null);
		List<ObjectData> tmpObjects = tmpResult.getObjects();

		List<ObjectDataMongo> result = new LinkedList<>();

		if (tmpObjects != null) {
			for (ObjectData next : tmpObjects) {
				result.add((ObjectDataMongo)next);
			}
			return result;
		}

		return result;
	}

}
