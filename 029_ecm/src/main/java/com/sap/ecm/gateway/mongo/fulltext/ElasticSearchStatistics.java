/*
 * Holds a snapshot of full-text indexing figures: a last sync date for the deindex collection, an
 * indexing entry for non-main servers, and seven counters for indexing failures, objects to be
 * removed and correctly indexed objects. All values are set once in the constructor and only read
 * afterwards. The counters have getters, while the sync date and the entry are exposed only
 * through toString.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.NonMainServerIndexingEntry;

public class ElasticSearchStatistics {

	private DeindexCollectionLastSyncDate syncDate;
	private NonMainServerIndexingEntry nonMainServerIndexingEntry;
	/**
	 * The -1 initializers are always overwritten, since the only constructor assigns every field.
	 */
	private long transientIndexingFailed = -1;
	private long firstIndexingFailed = -1;
	private long secondIndexingFailed = -1;
	private long contentIndexingFailed = -1;
	private long indexingFailed = -1;
	private long toBeRemoved = -1;
	private long indexedCorrectly = -1;
	
	public ElasticSearchStatistics(DeindexCollectionLastSyncDate syncDate,
			NonMainServerIndexingEntry nonMainServerIndexingEntry,
			long transientIndexingFailed, long firstIndexingFailed,
			long secondIndexingFailed, long contentIndexingFailed,
			long indexingFailed, long toBeRemoved, long indexedCorrectly) {
		// Calls Object's constructor explicitly; this has no effect beyond the implicit call.
		super();
		
		this.syncDate = syncDate;
		this.nonMainServerIndexingEntry = nonMainServerIndexingEntry;
		this.transientIndexingFailed = transientIndexingFailed;
		this.firstIndexingFailed = firstIndexingFailed;
		this.secondIndexingFailed = secondIndexingFailed;
		this.contentIndexingFailed = contentIndexingFailed;
		this.indexingFailed = indexingFailed;
		this.toBeRemoved = toBeRemoved;
		this.indexedCorrectly = indexedCorrectly;		
	}
	

	public long getFirstIndexingFailed() {
		return firstIndexingFailed;
	}

	public long getSecondIndexingFailed() {
		return secondIndexingFailed;
	}

	public long getContentIndexingFailed() {
		return contentIndexingFailed;
	}

	public long getIndexingFailed() {
		return indexingFailed;
	}

	public long getToBeRemoved() {
		return toBeRemoved;
	}

	public long getIndexedCorrectly() {
		return indexedCorrectly;
	}

	public long getTransientIndexingFailed() {
		return transientIndexingFailed;
	}

	
	@Override
	public String toString() {
		// Lays the values out over several lines, with blank lines around the sync date and the
		// entry and with counters paired two per line, for example "transientIndexingFailed=3,
		// firstIndexingFailed=0".
		return "ElasticSearchStatistics [\n\n  syncDate=" + syncDate
				+ "\n\n  nonMainServerIndexingEntry="
				+ nonMainServerIndexingEntry
				+ "\n\n  transientIndexingFailed="
				+ transientIndexingFailed
				+ ", firstIndexingFailed=" + firstIndexingFailed
				+ "\n  secondIndexingFailed=" + secondIndexingFailed
				+ ", contentIndexingFailed=" + contentIndexingFailed
				+ "\n  indexingFailed=" + indexingFailed
				+ ", toBeRemoved=" + toBeRemoved + ", indexedCorrectly="
				+ indexedCorrectly + "]";
	}
}
