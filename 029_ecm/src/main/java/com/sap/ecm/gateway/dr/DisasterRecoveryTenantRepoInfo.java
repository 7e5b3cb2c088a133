/*
 * Holds one replication record for a repository, tenant and content database: a state (start,
 * replicate or stop), a change token, a creation time and optional replication progress (last
 * replicated content id plus unfinished ones). The constructor rejects null keys and any other
 * state string. It keeps a given token and time, which is how records read back from the database
 * keep theirs. The factory methods pass null for both, so every derived record gets a fresh
 * ObjectId token and the current time. createStartReplicate requires the start state,
 * createContinueReplicate requires replicate, and createStopped accepts any state.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import java.util.Date;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.bson.types.ObjectId;

public class DisasterRecoveryTenantRepoInfo {
	
	public static final String STATE_START = "state_start";
	public static final String STATE_REPLICATE = "state_replicate";
	public static final String STATE_STOP = "state_stop";
	
	private String repositoryId = null; 
	private String tenantId = null;
	private String contentDbName = null;
	private String state = null;
	/**
	 * Compared in the helper's update query, so a write only hits the stored record if its token
	 * is still the one read.
	 */
	private String changeToken = null;
	private long creationTime = 0;
	private ContentIdInfo lastReplicatedContentIdInfo = null;
	/**
	 * Null means no unfinished ids; the helper stores an empty list as absent and reads it back as
	 * null.
	 */
	private List<ContentIdInfo> unfinishedContentIdInfos = null;

	public DisasterRecoveryTenantRepoInfo(String repositoryId, String tenantId, String contentDbName, String state, String changeToken, Long creationTime,
			 ContentIdInfo lastReplicatedContentIdInfo, List<ContentIdInfo> unfinishedContentIdInfos) {
		super();
		// changeToken, creationTime and both progress arguments may be null; only these four are
		// mandatory.
		if (repositoryId == null || tenantId == null || contentDbName == null || state == null) {
			throw new CmisInvalidArgumentException("at least on parameter is null");
		}
		// Comparison is exact and case-sensitive, so only the three constant values pass.
		if (!state.equals(STATE_START) && !state.equals(STATE_REPLICATE) && !state.equals(STATE_STOP)) {
			throw new CmisRuntimeException(new StringBuilder("state parameter is wrong: ").append(state).toString());
		}
		this.repositoryId = repositoryId;
		this.tenantId = tenantId;
		this.contentDbName = contentDbName;
		this.state = state;
		if (changeToken != null) {
			this.changeToken = changeToken;
		} else {
			// A new ObjectId string is unique per call, which is what makes each derived record
			// distinguishable from its predecessor in the update query.
			this.changeToken = ObjectId.get().toString();
		}
		// Long rather than long lets null mean "not given"; a given value is unboxed and kept as
		// is.
		if (creationTime != null) {
			this.creationTime = creationTime;
		} else {
			this.creationTime = System.currentTimeMillis();
		}
		this.lastReplicatedContentIdInfo = lastReplicatedContentIdInfo;
		this.unfinishedContentIdInfos = unfinishedContentIdInfos;
	}

	static DisasterRecoveryTenantRepoInfo createStart(String repositoryId, String tenantId, String contentDbName) {
		return new DisasterRecoveryTenantRepoInfo(repositoryId, tenantId, contentDbName, STATE_START, null, null, null, null);
	}

	public static DisasterRecoveryTenantRepoInfo createStopped(DisasterRecoveryTenantRepoInfo entry) {
		// Stopping discards any replication progress because both progress arguments are null.
		return new DisasterRecoveryTenantRepoInfo(entry.getRepositoryId(), entry.getTenantId(), entry.getContentDbName(), STATE_STOP, null, null, null, null);
	}

	public static DisasterRecoveryTenantRepoInfo createStartReplicate(DisasterRecoveryTenantRepoInfo entry) {
		if (!entry.isStart()) {
			throw new CmisRuntimeException(new StringBuilder("state is wrong:").append(entry.getState()).toString());
		}
		// A freshly started replication has no last replicated id and no unfinished ids.
		return new DisasterRecoveryTenantRepoInfo(entry.getRepositoryId(), entry.getTenantId(), entry.getContentDbName(), STATE_REPLICATE, null, null, null, null);
	}
	
	public static DisasterRecoveryTenantRepoInfo createContinueReplicate(DisasterRecoveryTenantRepoInfo entry, 
			ContentIdInfo lastReplicatedContentIdInfo, List<ContentIdInfo> unfinishedContentIdInfos) {
		if (!entry.isReplicate()) {
			throw new CmisRuntimeException(new StringBuilder("state is wrong:").append(entry.getState()).toString());
		}
		// Stays in replicate and replaces both progress values with the arguments rather than
		// merging them with the entry's old ones.
		return new DisasterRecoveryTenantRepoInfo(entry.getRepositoryId(), entry.getTenantId(), entry.getContentDbName(), STATE_REPLICATE, null, null, 
				lastReplicatedContentIdInfo, unfinishedContentIdInfos);
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getState() {
		return state;
	}

	public String getChangeToken() {
		return changeToken;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getContentDbName() {
		return contentDbName;
	}

	public boolean isStart() {
		return state.equals(STATE_START);
	}

	public boolean isReplicate() {
		return state.equals(STATE_REPLICATE);
	}

	public boolean isStopped() {
		return state.equals(STATE_STOP);
	}

	@Override
	public String toString() {
		return "DisasterRecoveryTenantRepoInfo [repositoryId=" + repositoryId + ", tenantId=" + tenantId
				+ ", contentDbName=" + contentDbName + ", state=" + state + ", changeToken=" + changeToken
				+ ", creationTime=" + creationTime
				+ ", lastReplicatedContentIdInfo=" + lastReplicatedContentIdInfo  
				+ ", unfinishedContentIdInfos=" + unfinishedContentIdInfos + "]";
	}

	/**
	 * Same keys, state and progress, but a new token and also a new creation time. For example, a
	 * copy of a record created at time T gets the current time instead of T.
	 */
	public static DisasterRecoveryTenantRepoInfo createCopyWithNewChangeToken(DisasterRecoveryTenantRepoInfo oldEntry) {
		DisasterRecoveryTenantRepoInfo newEntry = new DisasterRecoveryTenantRepoInfo(oldEntry.getRepositoryId(), oldEntry.getTenantId(),
				oldEntry.getContentDbName(), oldEntry.getState(), null, null, oldEntry.getLastReplicatedContentIdInfo(), oldEntry.getUnfinishedContentIdInfos());
		return newEntry;
	}

	public ContentIdInfo getLastReplicatedContentIdInfo() {
		return lastReplicatedContentIdInfo;
	}

	public List<ContentIdInfo> getUnfinishedContentIdInfos() {
		return unfinishedContentIdInfos;
	}

	/**
	 * Unlike toString it omits the change token, prints the creation time as a Date and gives only
	 * a count of unfinished ids. For example, three unfinished entries print as
	 * numberOfUnfinished=3, and a null list prints 0.
	 */
	public String toReadableString() {
		String lastReplicatedContentIdInfoString = null;
		if (lastReplicatedContentIdInfo != null) {
			lastReplicatedContentIdInfoString = lastReplicatedContentIdInfo.toReadableString();
		}
		int numberOfUnfinished = 0;
		if (unfinishedContentIdInfos != null) {
			numberOfUnfinished = unfinishedContentIdInfos.size();
		}
		return "DisasterRecoveryTenantRepoInfo [repositoryId=" + repositoryId + ", tenantId=" + tenantId
				+ ", contentDbName=" + contentDbName + ", state=" + state 
				+ ", creationTime=" + new Date(creationTime)
				+ ", lastReplicatedContentIdInfo=" + lastReplicatedContentIdInfoString  
				+ ", numberOfUnfinished=" + numberOfUnfinished + "]";
	}

}
