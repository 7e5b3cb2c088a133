/*
 * Runs searches and aggregations against a Mongo collection and collects the results in a fresh
 * instance per call. findInMongoDb delegates the query, paging and sorting to MongoDbReader,
 * converts each raw document with MongoDbObjectDataHelper into searchDbResults, and copies the
 * reader's hasMoreItems flag. aggregateInMongoDb passes the where and select objects to
 * MongoDbReader.aggregate and turns each result document into an ObjectDataImpl whose properties
 * are integer values, stored in aggregateDbResults.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbSearchResults;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;

public class MongoDbSearchHelper {
	/**
	 * Filled by findInMongoDb; aggregateDbResults is filled only by aggregateInMongoDb, so one of
	 * the two lists stays empty.
	 */
	private List<ObjectDataMongo> searchDbResults = new ArrayList<ObjectDataMongo>();
	private List<ObjectDataImpl> aggregateDbResults = new ArrayList<ObjectDataImpl>();
	
	private boolean hasMoreItems = false; 
	
	public List<ObjectDataMongo> getSearchDbResults() {
		return searchDbResults;
	}

	public List<ObjectDataImpl> getAggregateDbResults() {
		return aggregateDbResults;
	}

	public void setSearchDbResults(List<ObjectDataMongo> searchDbResults) {
		this.searchDbResults = searchDbResults;
	}

	public boolean isHasMoreItems() {
		return hasMoreItems;
	}

	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}
	
	public BigInteger getNumOfItems() {
		return null;
	}

	public void add(ObjectDataMongo dbObject) {
		searchDbResults.add(dbObject);
	}
	
	/**
	 * Private overload chosen by argument type, so outside callers can only append to the search
	 * list.
	 */
	private void add(ObjectDataImpl dbObject) {
		aggregateDbResults.add(dbObject);
	}

	public static MongoDbSearchHelper findInMongoDb(BigInteger maxItems, BigInteger skipCount, DBObject queryObject, DBObject sortBy, 
			DBCollection coll, String repositoryId, TenantInfoMongo tenantInfo, DBObject defaultSlaveSortCriteria,
			String mongoIndexHint, EcmContext context) {
		MongoDbSearchHelper searchDbResults = new MongoDbSearchHelper();
		
		MongoDbSearchResults tmpResult = MongoDbReader.findInMongoDb(maxItems, skipCount, queryObject, 
							sortBy, coll, repositoryId, tenantInfo, defaultSlaveSortCriteria, mongoIndexHint, null, context);
		
		for(DBObject nextResult : tmpResult.getSearchResults()) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repositoryId, tenantInfo ,context);
			searchDbResults.add(objectData);
		}
		
		searchDbResults.setHasMoreItems(tmpResult.isHasMoreItems());
		
		return searchDbResults;
	}
	
	public static MongoDbSearchHelper aggregateInMongoDb(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context,
			DBCollection coll, DBObject selectObject, DBObject whereObject, DBObject orderByObject) {
		
		Iterable<DBObject> results = null;
		
		MongoDbSearchHelper searchDbResults = new MongoDbSearchHelper();
		
		results = MongoDbReader.aggregate(coll, whereObject, selectObject, context);
		
		// A null iterable from the reader yields an empty result instead of an exception.
		if(results != null) {
			
			for(DBObject dbObject:results) {
				List<PropertyData<?>> properties = new ArrayList<PropertyData<?>>();
		
				ObjectDataImpl object = new ObjectDataImpl();
				for(String key:dbObject.keySet()) {
	
					// Every field of a result document must be numeric, or this cast throws
					// ClassCastException; null fields are skipped.
					Number value = (Number) dbObject.get(key);		
		
					if(value!=null) {
						// longValue truncates, so 2.7 becomes 2. The key also serves as the
						// property id, display, local and query name.
						PropertyIntegerImpl property = new PropertyIntegerImpl(key, BigInteger.valueOf(value.longValue()));			
						property.setDisplayName(key);
						property.setLocalName(key);
						property.setQueryName(key);
						properties.add(property);
					}				
				}
	
				object.setProperties(new PropertiesImpl(properties));
	
				searchDbResults.add(object);
			}
		}
		
		// Aggregation results are returned in one batch, so no further page is ever reported.
		searchDbResults.setHasMoreItems(false);
		
		return searchDbResults;
	}
		
}
