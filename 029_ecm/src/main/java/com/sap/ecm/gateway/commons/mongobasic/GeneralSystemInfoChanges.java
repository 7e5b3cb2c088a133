/*
 * Records a set of pending edits to the general system info document and applies them in place to
 * a DBObject. Each setter stores the new value, either through an inherited GeneralSystemInfo
 * setter or in a field of its own, and raises a matching flag. adaptDbo then changes only the
 * flagged keys and leaves every other key as it is. Several kinds of change can be combined in one
 * instance, but each list or map kind holds a single entry, so a second call to the same setter
 * replaces the first. Removing the last entry of a list or map removes the whole key instead of
 * storing an empty value.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.server.internal.EcmUtilsApi;
import com.sap.ecm.server.internal.GeneralSystemInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Changes of general system infos
 *
 */
public class GeneralSystemInfoChanges extends GeneralSystemInfo {

	// set which changes?
	private boolean changeMasterPwSet = false;
	/**
	 * Each flag marks whether the matching value was given through its setter and must be written
	 * by adaptDbo; values left unflagged are never applied.
	 */
	private boolean changeMasterPwMessageSet = false;

	private boolean contentStoreIdentifierSet = false;
	
	private boolean disableAuditLogSet = false;

	private boolean fullTextSearchEnabledSet = false;
	
	private boolean maxNumForTenSepSet = false;
	
	// generalStrings
    private boolean generalStringsSet = false; // set or unset?
    private boolean isGeneralStringsSet = false; // if set: shall it be included?
    private String generalString = null; // which text?

	// blocked_accounts
	private boolean blockedTenantReposSet = false;
	private boolean block = false; // true: block; false: unblock
	/**
	 * Index built by EcmUtilsApi from account, repository, tenant and user; it is used as an
	 * element of the blockedTenReps list.
	 */
	private String blockedRepTenantIndex = null;
	
	// delayedTenantRepos
	private boolean delayedTenantReposSet = false;
	private long delay = 0; // 0 means off
	/**
	 * Index built from repository and tenant; it is used as a key of the delayedTenReps map, and
	 * requestRestrTenReps uses the same kind of key.
	 */
	private String delayedRepTenantIndex = null;
	
	// requestRestrictedTenantRepos
	private boolean requestRestrictedTenantReposSet = false;
	private long maxNumOfParallelRequests = 0; // 0 means off
	private String requestRestrictedRepTenantIndex = null;
	
	/**
	 * adoptionInfo may be null; it is only told when an unblock actually removed an entry.
	 */
	public void adaptDbo(DBObject dbo, AdoptionInfo adoptionInfo) {
		if (changeMasterPwSet) {
			dbo.put("changeMasterPw", isChangeMasterPw());
		}

		if (changeMasterPwMessageSet) {
			dbo.put("changeMasterPwMessage", getChangeMasterPwMessage());
		}

		if (contentStoreIdentifierSet) {
            // A null or blank identifier removes the key instead of storing an empty value.
            if(getContentStoreIdentifier() != null && !getContentStoreIdentifier().trim().isEmpty()) {
                dbo.put("contentStoreIdentifier", getContentStoreIdentifier());
            }
            else if(dbo.containsField("contentStoreIdentifier")){
                dbo.removeField("contentStoreIdentifier");
            }
		}
		
		if (disableAuditLogSet) {
			// Turning the option off deletes an existing key instead of storing false. If the key
			// is absent, false is written explicitly, and true is always written.
			if(!isDisableAuditLog() && dbo.containsField("disableAuditLog")) {
				dbo.removeField("disableAuditLog");
			}
			else {
				dbo.put("disableAuditLog", isDisableAuditLog());
			}
		}

		if (fullTextSearchEnabledSet) {
			// Uses the same pattern as disableAuditLog.
			if(!isFullTextSearchEnabled() && dbo.containsField("fullTextSearchEnabled")) {
				dbo.removeField("fullTextSearchEnabled");
			}
			else {
				dbo.put("fullTextSearchEnabled", isFullTextSearchEnabled());
			}
		}

		
		if(maxNumForTenSepSet) {
			dbo.put("maxNumForTenSep", getMaxNumForTenantSep());
		}
	
		if (generalStringsSet) {
            @SuppressWarnings("unchecked")
            List<String> alreadySetGeneralStrings = (List<String>) dbo.get("generalStrings");
            if (isGeneralStringsSet) {
                // should be set; might already be set; just do it
                if (alreadySetGeneralStrings == null) {
                    alreadySetGeneralStrings = new ArrayList<String>();
                }
                // Duplicates are not added: adding a string already in the list leaves it as it
                // was, so [a] plus a stays [a].
                if (!alreadySetGeneralStrings.contains(generalString)) {
                    alreadySetGeneralStrings.add(generalString);
                }
                dbo.put("generalStrings", alreadySetGeneralStrings);
            }
            else { // to do not set
                if (alreadySetGeneralStrings == null) {
                    // to do not set; not set; just clean
                    if (dbo.containsField("generalStrings")) {
                        dbo.removeField("generalStrings");
                    }
                }
                else { // to do not set; but set; just remove; clean if required
                    // Removes one occurrence. If the list becomes empty the key is dropped, so [a]
                    // minus a removes generalStrings entirely, while [a, b] minus a stores [b].
                    alreadySetGeneralStrings.remove(generalString);
                    if (alreadySetGeneralStrings.size() == 0) {
                        dbo.removeField("generalStrings");
                    }
                    else {
                        dbo.put("generalStrings", alreadySetGeneralStrings);
                    }
                }
            }
        }

		// blocked
		if (blockedTenantReposSet) {
            @SuppressWarnings("unchecked")
            List<String> alreadyBlocked = (List<String>) dbo.get("blockedTenReps");
            if (block) {
                // should be blocked; might be already blocked; just do it
                if (alreadyBlocked == null) {
                    alreadyBlocked = new ArrayList<String>();
                }
                if (!alreadyBlocked.contains(blockedRepTenantIndex)) {
                    alreadyBlocked.add(blockedRepTenantIndex);
                }
                dbo.put("blockedTenReps", alreadyBlocked);
            }
            else { // to do not block
                if (alreadyBlocked == null) {
                    // to do not block; not blocked; just clean
                    if (dbo.containsField("blockedTenReps")) {
                        dbo.removeField("blockedTenReps");
                    }
                }
                else { // to do not block; but blocked; just unblock; clean if required
                    // For example, blockedTenReps [x, y] unblocked for x gives removed true,
                    // adoptionInfo is told, and [y] is stored; unblocking y afterwards removes the
                    // key. Unblocking an index that was not in the list leaves removed false and
                    // adoptionInfo untouched.
                    boolean removed = alreadyBlocked.remove(blockedRepTenantIndex);
                    
                    if(adoptionInfo != null && removed) {
                    	adoptionInfo.setBlockedRemoved(true);
                    }
                    
                    if (alreadyBlocked.size() == 0) {
                        dbo.removeField("blockedTenReps");
                    }
                    else {
                        dbo.put("blockedTenReps", alreadyBlocked);
                    }
                }
            }
        }

        if (delayedTenantReposSet) {
            DBObject alreadyDelayed = (DBObject) dbo.get("delayedTenReps");
            // delayedTenReps maps a repository-tenant index to a delay. A positive delay sets or
            // replaces that entry; zero or a negative value removes it.
            if (delay > 0) {
                // delayed should be set
                if (alreadyDelayed == null) {
                    alreadyDelayed = new BasicDBObject();
                }
                // just overwrite the value
                if (alreadyDelayed.containsField(delayedRepTenantIndex)) {
                    alreadyDelayed.removeField(delayedRepTenantIndex);
                }
                alreadyDelayed.put(delayedRepTenantIndex, delay);
                dbo.put("delayedTenReps", alreadyDelayed);
            }
            else { // to do not delay
                if (alreadyDelayed == null) {
                    // to do not delay; not delayed; just clean
                    if (dbo.containsField("delayedTenReps")) {
                        dbo.removeField("delayedTenReps");
                    }
                }
                else { // to do not delay; but delayed; just remove; clean if required
                    if (alreadyDelayed.containsField(delayedRepTenantIndex)) {
                        alreadyDelayed.removeField(delayedRepTenantIndex);
                    }
                    // If removing the entry leaves no keys, the whole map is dropped, so {k1: 5}
                    // with delay 0 for k1 removes delayedTenReps.
                    if (alreadyDelayed.keySet().size() == 0) {
                        dbo.removeField("delayedTenReps");
                    }
                    else {
                        dbo.put("delayedTenReps", alreadyDelayed);
                    }
                }
            }

        }
        
        if (requestRestrictedTenantReposSet) {
            DBObject alreadyRestricted = (DBObject) dbo.get("requestRestrTenReps");
            // Uses the same scheme as the delay map: a limit of 3 for index k stores {k: 3}, and
            // zero or a negative limit removes k.
            if (maxNumOfParallelRequests > 0) {
                // restriction should be set
                if (alreadyRestricted == null) {
                    alreadyRestricted = new BasicDBObject();
                }
                // just overwrite the value
                if (alreadyRestricted.containsField(requestRestrictedRepTenantIndex)) {
                    alreadyRestricted.removeField(requestRestrictedRepTenantIndex);
                }
                alreadyRestricted.put(requestRestrictedRepTenantIndex, maxNumOfParallelRequests);
                dbo.put("requestRestrTenReps", alreadyRestricted);
            }
            else { // to do not restrict
                if (alreadyRestricted == null) {
                    // to do not restrict; not restricted; just clean
                    if (dbo.containsField("requestRestrTenReps")) {
                        dbo.removeField("requestRestrTenReps");
                    }
                }
                else { // to do not restrict; but restricted; just remove; clean if required
                    if (alreadyRestricted.containsField(requestRestrictedRepTenantIndex)) {
                        alreadyRestricted.removeField(requestRestrictedRepTenantIndex);
                    }
                    if (alreadyRestricted.keySet().size() == 0) {
                        dbo.removeField("requestRestrTenReps");
                    }
                    else {
                        dbo.put("requestRestrTenReps", alreadyRestricted);
                    }
                }
            }

        }
	}
	
	public void setChangeMasterPwChanges(boolean changeMasterPw, String message) {
		// The flag and its message are both marked as changed, so adaptDbo writes them together.
		setChangeMasterPw(changeMasterPw);
		changeMasterPwSet = true;
		if (message == null) {
			message = "";
		}
		// The stored message is prefixed with the current time, so a null message becomes the date
		// text followed by ": ".
		Date date = new Date(System.currentTimeMillis());
		setChangeMasterPwMessage(date.toString() + ": " + message);
		changeMasterPwMessageSet = true;
	}
	
	public void setContentStoreIdentifierChanges(String contentStoreIdentifier) {
		contentStoreIdentifierSet = true;
		setContentStoreIdentifier(contentStoreIdentifier);
	}

	public void setDisableAuditLogChanges(boolean disable) {
		disableAuditLogSet = true;
		setDisableAuditLog(disable);
	}

	public void setEnableFullTextSearchChanges(boolean enable) {
		fullTextSearchEnabledSet = true;
		setFullTextSearchEnabled(enable);
	}
	
	public void setMaxNumForTenantSepChanges(long maxNumber, EcmContext context) {
		this.maxNumForTenSepSet = true;
		setMaxNumForTenantSep(maxNumber);
	}
	
    
    /**
     * @param generalString
     *            the text to add or remove
     * @param set
     *            if true generalString shall be set
     */
    public void setGeneralString(String generalString, boolean set) {
        // Holds one string per instance: a later call replaces both the text and the add-or-remove
        // choice.
        this.generalStringsSet = true;
        this.isGeneralStringsSet = set;
        this.generalString = generalString;
    }
	
	public void setBlockedTenantRepo(String account, String repositoryId, String tenant, String user, boolean block) {
		blockedTenantReposSet = true;
		this.block = block;
        // The list entry is the index built from all four values, so an unblock must pass the same
        // four values to match it.
        this.blockedRepTenantIndex = EcmUtilsApi.getAccountRepTenantUserIndex(account, repositoryId, tenant, user);
	}
	
	public void setDelayedTenantRepo(String repositoryId, String tenant, long delay) {
		delayedTenantReposSet = true;
		this.delay = delay;
        // Delay keys use only repository and tenant.
        this.delayedRepTenantIndex = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
	}
	
	public void setMaxNumOfParallelRequests(String repositoryId, String tenant, long maxNumOfParallelRequests) {
		requestRestrictedTenantReposSet = true;
		// Zero or a negative number turns the restriction off for this repository and tenant when
		// adaptDbo runs.
		this.maxNumOfParallelRequests = maxNumOfParallelRequests;
        this.requestRestrictedRepTenantIndex = EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
	}
}
