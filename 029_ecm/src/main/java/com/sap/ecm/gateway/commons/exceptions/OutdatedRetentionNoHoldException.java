/*
 * Constraint CMIS error with the fixed message "outdated and no holds" that also carries the id of
 * the affected object, which handlers read back through getObjectId.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;

public class OutdatedRetentionNoHoldException extends CmisConstraintException {

	private static final long serialVersionUID = 5554725438683992621L;
	
	private String objectId;

	public OutdatedRetentionNoHoldException(String objectId) {
		super("outdated and no holds");
    	this.objectId = objectId;
	}

	public String getObjectId() {
        return objectId;
    }

}
