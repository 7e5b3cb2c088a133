/*
 * Holds one replication-tracking entry keyed by source zone, repository, tenant and content
 * database name. Alongside the key it carries a change token, creation and last-modification
 * timestamps, and the last replicated content id. The constructor rejects a missing key but fills
 * a missing token or timestamp with a fresh ObjectId string or the current time, so every instance
 * carries all of them. The key fields, the token and the timestamps never change after
 * construction; only the last replicated content id has a setter, and a new token and modification
 * time come from building a copy with createCopyWithNewChangeTokenAndLastModTime.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.bson.types.ObjectId;

public class MultiDcTenantRepoInfo {

	private String sourceZone = null;
	private String repositoryId = null;
	private String tenantId = null;
	private String contentDbName = null;
	
	private String changeToken = null;
	private long lastModificationTime = 0;
	private long creationTime = 0;
	
	private ContentIdInfo lastReplicatedContentIdInfo = null;
	
    /**
     * Boxed Long parameters let null mean "not known yet". The two timestamps come from separate
     * currentTimeMillis calls, so they can differ by a millisecond when both are null.
     */
    public MultiDcTenantRepoInfo(String sourceZone, String repositoryId, String tenantId, String contentDbName, String changeToken, Long creationTime, Long lastModificationTime, ContentIdInfo lastReplicatedContentIdInfo) {
		super();
		
		if ((sourceZone == null) || (repositoryId == null) || (tenantId == null) || (contentDbName == null)) {
			throw new CmisInvalidArgumentException("at least on parameter is null");
		}
		
		this.sourceZone = sourceZone;
		this.repositoryId = repositoryId;
		this.tenantId = tenantId;
		this.contentDbName = contentDbName;

		if (changeToken != null) {
			this.changeToken = changeToken;
		} else {
			this.changeToken = ObjectId.get().toString();
		}
		if (creationTime != null) {
			this.creationTime = creationTime.longValue();
		} else {
			this.creationTime = System.currentTimeMillis();
		}
		if (lastModificationTime != null) {
			this.lastModificationTime = lastModificationTime.longValue();
		} else {
			this.lastModificationTime = System.currentTimeMillis();
		}
		
		this.lastReplicatedContentIdInfo = lastReplicatedContentIdInfo;
	}
    
    /**
     * Passing a null token and a null modification time makes the constructor generate a fresh
     * ObjectId token and stamp the current time, while the creation time and last replicated
     * content id carry over. The old entry is left untouched, and its old token still identifies
     * the stored original.
     */
    public static MultiDcTenantRepoInfo createCopyWithNewChangeTokenAndLastModTime(MultiDcTenantRepoInfo oldEntry) {
    	
		String changeToken = null;
		Long lastModTime = null;
    	
		MultiDcTenantRepoInfo newEntry = new MultiDcTenantRepoInfo(oldEntry.getSourceZone(), 
										oldEntry.getRepositoryId(), 
										oldEntry.getTenantId(),  
										oldEntry.getContentDbName(),
										changeToken,
										Long.valueOf(oldEntry.getCreationTime()), 
										lastModTime,
										oldEntry.getLastReplicatedContentIdInfo());	
		
		return newEntry;
    	
    }

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getChangeToken() {
		return changeToken;
	}

	public long getLastModificationTime() {
		return lastModificationTime;
	}

	public String getContentDbName() {
		return contentDbName;
	}
	

	public ContentIdInfo getLastReplicatedContentIdInfo() {
		return lastReplicatedContentIdInfo;
	}
	
	public void setLastReplicatedContentIdInfo(ContentIdInfo contentIdInfo) {
		this.lastReplicatedContentIdInfo = contentIdInfo;
	}
	

	public String getSourceZone() {
		return sourceZone;
	}
	

	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		
		String lastReplicated = null;
		// A null last replicated id prints as the text null, because StringBuilder appends a null
		// reference that way.
		if (lastReplicatedContentIdInfo == null) {
			lastReplicated = null;
		} else {
			lastReplicated = lastReplicatedContentIdInfo.toReadableString();
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("MultiDcTenantRepoInfo [sourceZone=");
		builder.append(sourceZone);
		builder.append(", repositoryId=");
		builder.append(repositoryId);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", contentDbName=");
		builder.append(contentDbName);
		builder.append(", changeToken=");
		builder.append(changeToken);
		builder.append(", lastModificationTime=");
		// Timestamps are shown as Date strings in the JVM's default time zone rather than as raw
		// milliseconds.
		builder.append(new Date(lastModificationTime));
		builder.append(", creationTime=");
		builder.append(new Date(creationTime));
		builder.append(", lastReplicatedContentIdInfo=");
		builder.append(lastReplicated);
		builder.append("]");
		return builder.toString();
	}
    

}
