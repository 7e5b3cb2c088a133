/*
 * Caches MultiDcPartitionSizes built from the map a subclass supplies through
 * readPartitionSizeMap. The first getPartitionSizes call builds the value under a lock with a
 * second check, and update replaces it on refresh. Read failures are logged and never thrown; a
 * failed first read still caches sizes built from a null map.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.util.Map;

import org.apache.log4j.Logger;

abstract class MultiDcPartitionSizeCache {
	
	private static Logger logger = Logger.getLogger(MultiDcSourcePartitionSizeCache.class);
		
	private final Object lock = new Object();
	
	private MultiDcPartitionSizes partitionSizes;
	
	MultiDcPartitionSizes getPartitionSizes(EcmContext context) {
		// The field is read once into a local, so the null check and the return see the same value
		// even if update swaps it in between.
		MultiDcPartitionSizes result = partitionSizes;
		if(result == null){
			result = init(context);
		}
		return result;
	}
	
	/**
	 * Updates the cache; returns true if reading the partition sizes failed
	 */
	boolean update(EcmContext context){
		boolean failed = false;
		Map<String, PartitionSize> partitionSizeMap = null;
		try {
			partitionSizeMap = readPartitionSizeMap(context);
		} catch(RuntimeException e){
			failed = true;
			Tracer.logError(logger, "readPartitionSizeMap", e, null, null);
		}
		
		// The cached value is kept when a read fails and one already exists; when nothing is
		// cached yet, sizes are built even from a null map.
		if(partitionSizeMap != null || partitionSizes == null){
			// also filled from a null map when nothing is cached yet
			synchronized(lock){
				partitionSizes =  new MultiDcPartitionSizes(partitionSizeMap);
			}
		}
		
		return failed;
	} // update
	
	private MultiDcPartitionSizes init(EcmContext context)
	{
		synchronized(lock){
			// Checked again under the lock, because another thread may have finished init while
			// this one waited.
			if(partitionSizes != null){
				return partitionSizes;
			}			
			Map<String, PartitionSize> partitionSizeMap = null;
			try {
				partitionSizeMap = readPartitionSizeMap(context);
			}  catch(RuntimeException e){
				Tracer.logError(logger, "readPartitionSizeMap", 
						e, null, null);
			}
			
			partitionSizes = new MultiDcPartitionSizes(partitionSizeMap);
			return partitionSizes;
		} // synchronized
	}
	
	protected abstract Map<String, PartitionSize> readPartitionSizeMap(EcmContext context);
} // MultiDcPartitionSizeCache
