/*
 * Holds one account's replication settings: source and target cluster URLs, the account name on
 * the target side, and the ids of repositories whose replication is interrupted. Only that list
 * can change after construction, through its setter.
 */
package com.sap.ecm.gateway.simpledr;

import java.util.List;

/**
 * The replication of an account's repositories from a source to a target cluster, with the
 * repositories whose replication is interrupted.
 */
public class SimpleDrAccountConfig {

	private final String account;
	private final String sourceUrl;
	private final String targetUrl;
	private final String targetAccount;
	/**
	 * Not final: setInterruptedRepos swaps in a whole new list.
	 */
	private List<String> interruptedRepos;

	public SimpleDrAccountConfig(String account, String sourceUrl, String targetUrl, String targetAccount,
			List<String> interruptedRepos) {
		this.account = account;
		this.sourceUrl = sourceUrl;
		this.targetUrl = targetUrl;
		this.targetAccount = targetAccount;
		this.interruptedRepos = interruptedRepos;
	}

	public String getAccount() {
		return account;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getTargetAccount() {
		return targetAccount;
	}

	public List<String> getInterruptedRepos() {
		return interruptedRepos;
	}

	public void setInterruptedRepos(List<String> interruptedRepos) {
		this.interruptedRepos = interruptedRepos;
	}

	/**
	 * A null list means no repository is interrupted. With ["r1"], "r1" gives true and "r2" false.
	 */
	public boolean isInterrupted(String repositoryId) {
		return interruptedRepos != null && interruptedRepos.contains(repositoryId);
	}
}
