/*
 * Holds the settings for changing a repository: a list of hash profiles, a list of old-version
 * indexes and a description. The no-argument constructor and the getter/setter pairs let it be
 * filled one property at a time. Each setter stores the reference it is given.
 */
package com.sap.ecm.gateway.commons.api;

import java.util.List;

public class ChangeRepoSettings {

	private List<String> hashProfiles;
	private List<String> oldVersionIndexes;
	private String description;

	public ChangeRepoSettings() {
	}

	public List<String> getHashProfiles() {
		return hashProfiles;
	}

	public void setHashProfiles(List<String> hashProfiles) {
		this.hashProfiles = hashProfiles;
	}

	public List<String> getOldVersionIndexes() {
		return oldVersionIndexes;
	}

	public void setOldVersionIndexes(List<String> oldVersionIndexes) {
		this.oldVersionIndexes = oldVersionIndexes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
