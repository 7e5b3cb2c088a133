/*
 * Mutable implementation of RepositorySyncEntry that holds the nine fields of one block or job
 * entry of a repository and tenant. An entry can be filled in three ways: the no-argument
 * constructor and the setters, the five-argument constructor that starts a new entry, or the copy
 * constructor that duplicates an existing entry field by field.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.SyncEntryInfo;
import org.bson.types.ObjectId;

public class RepositorySyncEntryMongo implements RepositorySyncEntry {

	private String repositoryId;
	private String tenant;
	private String type;
	private String subType;
	private String identifier;
	private String changeToken;
	private Long timestamp;
	private Long startTime;
	private SyncEntryInfo info;

	/**
	 * Leaves every field null, so the entry carries data only after the setters have filled it.
	 */
	public RepositorySyncEntryMongo() {
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getChangeToken() {
		return changeToken;
	}

	public void setChangeToken(String changeToken) {
		this.changeToken = changeToken;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public SyncEntryInfo getInfo() {
		return info;
	}

	public void setInfo(SyncEntryInfo info) {
		this.info = info;
	}

	/** A new block: fresh change token, start and time stamp now. */
	public RepositorySyncEntryMongo(String repositoryId, String tenant, String type, String subType, String identifier) {
		this.repositoryId = repositoryId;
		this.tenant = tenant;
		this.type = type;
		this.subType = subType;
		this.identifier = identifier;
		// A fresh ObjectId in hex form, so each entry started here gets a change token that
		// differs from the token of any earlier entry.
		this.changeToken = ObjectId.get().toString();
		this.timestamp = System.currentTimeMillis();
		// Start time and time stamp begin equal, both taken from a single clock read; info stays
		// null until it is set.
		this.startTime = this.timestamp;
	}

	/**
	 * Shallow copy of all nine fields. Sharing them does no harm because they are Strings, Longs
	 * and an enum, all immutable, so later setter calls on either object leave the other
	 * unchanged.
	 */
	public RepositorySyncEntryMongo(RepositorySyncEntryMongo other) {
		this.repositoryId = other.repositoryId;
		this.tenant = other.tenant;
		this.type = other.type;
		this.subType = other.subType;
		this.identifier = other.identifier;
		this.changeToken = other.changeToken;
		this.timestamp = other.timestamp;
		this.startTime = other.startTime;
		this.info = other.info;
	}

}
