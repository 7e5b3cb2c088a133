/*
 * Immutable pair of an account and its repository limit, checked once at construction so every
 * instance has a non-blank account and a positive limit.
 */
package com.sap.ecm.gateway.commons.mongo;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class AccountRestriction {
    private String account;
    public AccountRestriction(String account, long maxNumberOfRepositories)
    {
        // Trimming rejects whitespace-only names such as "  " as well as null and "".
        if (account == null || account.trim().isEmpty())
            throw new CmisInvalidArgumentException("account is empty");
        if (maxNumberOfRepositories <= 0)
            throw new CmisInvalidArgumentException("max number of repos is less or equal 0: " + maxNumberOfRepositories);            
        this.account = account;
        this.maxNumberOfRepositories = maxNumberOfRepositories;
    }
    
    /**
     * Java runs field initializers before the constructor body, so this -1 is always overwritten
     * and never seen by callers.
     */
    private long maxNumberOfRepositories = -1;

    public String getAccount() {
        return account;
    }

    public long getMaxNumberOfRepositories() {
        return maxNumberOfRepositories;
    }    
}
