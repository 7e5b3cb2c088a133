/*
 * Collects the outcome of a multi-object delete as CMIS FailedToDeleteData: ids of objects that
 * could not be deleted, a failure count and a count of deletions done. addWithCheck routes each
 * caught exception through ExceptionChecker, records tolerated failures through addWithAclCheck
 * and rethrows the rest. Every failure is counted, but only ids visible to the context are listed,
 * and the list stops at 1000.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;

import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;

public class FailedToDeleteDataMongo extends AbstractExtensionMongo implements FailedToDeleteData
{
	/**
	 * Cap on how many failed ids are kept in the list; further failures still raise
	 * totalNumOfFailures.
	 */
	private static final int _1000 = 1000;
	private List<String> ids = new LinkedList<String>();
	/**
	 * Can exceed ids.size() because invisible objects and failures past the cap are counted but
	 * not listed.
	 */
	private long totalNumOfFailures = 0;
	private long numOfDeletions = 0;
	
	@Override
	public List<String> getIds() 
	{
		return ids;
	}
	
	/**
	 * Replacing the list resets the failure count to its size, or to 0 for null, which discards
	 * earlier counts.
	 */
	public void setIds(List<String> ids)
	{
		this.ids= ids;
		this.totalNumOfFailures = 0;
		if(ids != null)
		{
			this.totalNumOfFailures = ids.size();
		}
	}

	public int getSize() 
	{
		return ids.size();
	}
		
	/**
	 * Package-private; tolerated exceptions become recorded failures, and all others are rethrown
	 * unchanged so the caller's delete aborts.
	 */
	void addWithCheck(RuntimeException e, ObjectDataMongo child, EcmContext context)
    {
        if (ExceptionChecker.deleteObjectIsValidException(e))
        {
        	addWithAclCheck(child, context);
        }
        else
        {
            throw e;
        }
    }

    void addWithAclCheck(ObjectDataMongo child, EcmContext context)
    {
    	// Counted before the visibility check, so objects the caller cannot see still raise the
    	// total without revealing their id.
    	totalNumOfFailures++;
		if(AclEngine.visibleFrom(context, child))
		{
    		addPrivate(child.getId());
		}
    }

	private void addPrivate(String id)
	{
		// Ids beyond the first 1000 are dropped silently.
		if(ids.size() < _1000)
		{
			ids.add(id);
		}
	}

	public long getNumOfDeletions() 
	{
		return numOfDeletions;
	}
	
	/**
	 * Callers invoke this once per object actually deleted; it is independent of the failure
	 * tallies.
	 */
	public void addOperation()
	{
		this.numOfDeletions++;
	}

	public long getTotalNumOfFailures() 
	{
		return totalNumOfFailures;
	}

	
}
