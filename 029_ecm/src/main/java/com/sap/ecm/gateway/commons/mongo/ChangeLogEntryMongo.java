/*
 * Change-log entry for one object, reported as a CMIS ChangeEventInfo. The convenience constructor
 * stamps the current time and collects every principal affected by the change from the old and new
 * ACLs and owners, then delegates to the validating constructor. That constructor rejects a null
 * object id, null operation, or null or empty principal list. Extensions are not kept: the getter
 * returns null and the setter discards its input.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.acl.AclEcm;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.ChangeEventInfo;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ChangeLogEntryMongo implements ChangeEventInfo {
	
	private long time;
	private  String objectId = null;
	private  ChangeType operation = null;
	private List<String> principals;
	
    /**
     * Used for live changes: the time is taken when the entry is created.
     */
    public ChangeLogEntryMongo(String objectId, ChangeType operation,
    		AclEcm aclOld, AclEcm aclNew, String ownerOld, String ownerNew) {
		this(System.currentTimeMillis(), objectId,
				operation, extractPrincipals(aclOld, aclNew, ownerOld, ownerNew));
	}
    
    /**
     * Used with a given time, for example when rebuilding an entry from stored data; time is
     * unboxed first, so a null time fails with NullPointerException before the checks below.
     */
    public ChangeLogEntryMongo(Long time, String objectId, ChangeType operation,
    		List<String> principals) {
        super();
        this.time = time.longValue();
        if (objectId == null || operation == null || principals == null ||
        	principals.isEmpty() ) {
        	throw new CmisRuntimeException("at least one parameter is null or empty");
        }
        this.objectId = objectId;
        this.operation = operation;
        this.principals = principals;
    }

	/**
	 * Old ACL principals are added in order, then new ACL principals, old owner and new owner,
	 * each only if not already present; for old [a, b], new [b, c], owners a and d the result is
	 * [a, b, c, d].
	 */
	private static List<String> extractPrincipals(AclEcm aclOld,
			AclEcm aclNew, String ownerOld, String ownerNew) {
		// At least one owner is non-null after this check, so the returned list is never empty and
		// passes the constructor's empty check.
		if (ownerOld == null && ownerNew == null) {
			throw new CmisRuntimeException("owner are null");
		}
		List<String> principals = new ArrayList<String>();
		if (aclOld != null) {
			// Entries from the old ACL are not checked against each other, so a principal listed
			// twice there appears twice in the result.
			List<Ace> aces = aclOld.getAces();
			for (Ace ace : aces) {
				principals.add(ace.getPrincipalId());
			}
		}
		if (aclNew != null) {
			List<Ace> aces = aclNew.getAces();
			for (Ace ace : aces) {
				String nextPrincipal = ace.getPrincipalId();
				if (!principals.contains(nextPrincipal)) {
					principals.add(nextPrincipal);
				}
			}
		}
		if (ownerOld != null && !principals.contains(ownerOld)) {
			principals.add(ownerOld);
		}
		if (ownerNew != null && !principals.contains(ownerNew)) {
			principals.add(ownerNew);
		}
		return principals;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public ChangeType getOperation() {
		return operation;
	}

	public List<String> getPrincipals() {
		return principals;
	}

	@Override
	public List<CmisExtensionElement> getExtensions() {
		return null;
	}

	@Override
	public void setExtensions(List<CmisExtensionElement> extension) {
		// nothing to do
	}

	/**
	 * Builds a new calendar on each call in the default time zone, so changing the returned object
	 * does not alter the entry.
	 */
	@Override
	public GregorianCalendar getChangeTime() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		return cal;
	}

	@Override
	public ChangeType getChangeType() {
		return this.operation;
	}
}
