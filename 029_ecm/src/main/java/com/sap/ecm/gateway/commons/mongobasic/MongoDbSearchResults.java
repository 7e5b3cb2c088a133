/*
 * Collects DBObject search results in insertion order, together with a flag, false until set, that
 * tells whether more results exist beyond those collected.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.DBObject;

import java.util.LinkedList;
import java.util.List;

public class MongoDbSearchResults {
	private List<DBObject> searchResults = new LinkedList<DBObject>();
	private boolean hasMoreItems = false;
	
	public void add(DBObject dbObject) {
		this.searchResults.add(dbObject);
	}

	public boolean isHasMoreItems() {
		return hasMoreItems;
	}
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
	}
	public List<DBObject> getSearchResults() {
		return searchResults;
	}
	
	
}
