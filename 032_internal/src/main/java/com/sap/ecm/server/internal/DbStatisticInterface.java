/*
 * Exposes one statistic entry: an amount, whether it is metadata, and its repository, account and
 * tenant.
 */
package com.sap.ecm.server.internal;

public interface DbStatisticInterface {

	boolean isMetaData();

	long getAmount();

	String getRepositoryId();

	String getRepositoryName();

	String getAccount();

	boolean isValidAccountValue(String fileName);

	String getTenant();

}
