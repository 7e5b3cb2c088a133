/*
 * Holds one page of ContentInfo query hits plus a flag telling whether more hits exist.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.fulltext.ContentInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {

	private List<ContentInfo> queryResult = null;
	private boolean hasMore = false;

	public QueryResult(List<ContentInfo> result, boolean more) {
		// A null list is replaced by an empty one, so getQueryResult never returns null.
		if(result == null) {
			queryResult = new ArrayList<ContentInfo>();
		} else {
			queryResult = result;
		}
		hasMore = more;
	}
	
	public List<ContentInfo> getQueryResult() {
		return queryResult;
	}

	public boolean getHasMore() {
		return hasMore;
	}	
}
