package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AccessorUtil {
	private static Logger logger = Logger.getLogger(AccessorUtil.class);
	
	/**
	 * return true if access is allowed
	 * 1. adminContext is always allowed
	 * 2. otherwise the repositoryAccount must match the context account
	 * 3. and either there must be configured cert-subjects and the context contains one of them, 
	 *    or there must be configured key infos and the context key matches them, 
	 *    or neither is configured and the account is public or the context contains an ecm role
	 */
	public static boolean contextAllowedByRepKeysOrRole(EcmContext context, 
			                                             List<HashKeyInfo> repositoryHashKeyInfos,
			                                             List<String> repositoryCertSubjects,
			                                             String repositoryAccount,
			                                             boolean isAccountPublic){
		// The admin context skips the account, certificate, key and role checks.
		if(context.isAdminContext()) {
			return true;
		}
		
		// The account check runs before all credential checks, so even valid keys fail for another
		// account.
		if (!isAccountCorrect(repositoryAccount, context.getAccount())){
			AbstractTracer.logWarning(logger, "AccessorUtil.contextAllowedByRepKeysOrRole: account not correct - "
					                                                                      + "repository account = "
					                                                                      + repositoryAccount
					                                                                      , context);
			return false;
		}

		if (repositoryCertSubjects != null && repositoryCertSubjects.size() > 0) {
			// if cert subjects are configured, they alone decide
			boolean result = validateSubject(context, repositoryCertSubjects);
			if (!result){
				AbstractTracer.logWarning(logger, "AccessorUtil.contextAllowedByRepKeysOrRole: certificates incorrect", context);
			}
			return result;
		}
		
		// Keys are only consulted when no cert subjects are configured.
		if (repositoryHashKeyInfos != null && repositoryHashKeyInfos.size() > 0){
			boolean result = validateKey(context,repositoryHashKeyInfos);
			if (!result){
				AbstractTracer.logWarning(logger, "AccessorUtil.contextAllowedByRepKeysOrRole: key information wrong", context);
			}			
			return result;
		}
		
		// neither cert subjects nor keys present - for a public repository only the account check is relevant
		if (isAccountPublic){
			return true;	
		}
		
		// in this case check for ecm role
		boolean result = context.isUserInEcmRole();
		if (!result){
			AbstractTracer.logWarning(logger, "AccessorUtil.contextAllowedByRepKeysOrRole: user not in ecm role", context);
		}
		return result;
	}

	
	// return true, if the Db object may be added to the RepositoryInfo list
	public static boolean isAddToRepInfoListAllowed(RepositoryConfigEntryMongo repConfigEntry,
			EcmContext context) {
	    if (context.isAdminContext()) {
	    	return true;
	    }
	    
	    // public repository - only the account must match
	    if(repConfigEntry.isAccountPublic()) {
	    	if (isAccountCorrect(repConfigEntry.getAccount(), context.getAccount())){
	    		return true;
	    	}
	    }

	    // allowed for ecm-user, and if neither certificate nor key are specified, but account must be equal
	    if(context.isUserInEcmRole() && isKeyNull(repConfigEntry) && 
		   isCertificateNull(repConfigEntry)) {
		   if (isAccountCorrect(repConfigEntry.getAccount(), context.getAccount())){
               return true;
           }
	    }
	    
	    return false;
	}

	/** return true if repConfigEntry contains no cert subjects */
	private static boolean isCertificateNull(RepositoryConfigEntryMongo repConfigEntry) {
		if (repConfigEntry.getCertSubjects() == null || repConfigEntry.getCertSubjects().size() == 0){
			return true;
		}
		return false;
	}

	/** return true if repConfigEntry contains no hashKey info */
	private static boolean isKeyNull(
			RepositoryConfigEntryMongo repConfigEntry) {
		if (repConfigEntry.getHashKeyInfos() == null || repConfigEntry.getHashKeyInfos().size() == 0){
			return true;
		}
		return false;
	}
	

	public static boolean validateKey(EcmContext context,
			List<HashKeyInfo> hashKeyInfos) {
		String key = context.getRepositoryKey(); 
		return HashKeyInfo.validateKey(key, hashKeyInfos);
	}

	/**
	 * Exact, case sensitive match of the context certificate subject; a null subject never
	 * matches.
	 */
	private static boolean validateSubject(EcmContext context, List<String> certSubjects) {
        String cert = context.getCertificateSubject();
        if (cert != null) {
            Iterator<String> iterator = certSubjects.iterator();
            while(iterator.hasNext()) {
                String certSubject = iterator.next();
                if(certSubject.equals(cert)) {
                    return true;
                }
            }
        }
        return false;
    }
	
	/**
	 * An empty or blank context account matches only an empty or blank repository account;
	 * otherwise exact equality is needed.
	 */
	private static boolean isAccountCorrect(String repAccount, String contextAccount){
		if (contextAccount == null || contextAccount.trim().isEmpty()){
			if (repAccount == null || repAccount.trim().isEmpty()){
				// no account provided on both sides
				return true;
			}else{
				// not allowed
				return false;
			}
		}
		// at this point the context account is set
		return contextAccount.equals(repAccount);
		
	}
}
