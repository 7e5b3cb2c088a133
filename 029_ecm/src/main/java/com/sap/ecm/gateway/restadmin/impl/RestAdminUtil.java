package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.util.StatPair;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RestAdminUtil {

	/**
	 * Maps the account "local" to null when running locally
	 * 
	 * @param account - The requested account
	 * @return String - The account to be used
	 */
	public static String getAccount(String account) {
		// The "local" alias is only mapped when running locally. In a cluster, "local" is passed
		// through as a normal account name.
		if (EcmConfig.runsLocal() && "local".equals(account)) {
			account = null;
		}
		return account;
	}

	/**
	 * Collects the statistics of all repositories of the given account
	 * 
	 * @param account - The account, null for repositories without account
	 * @param adminContext - The admin context
	 * @return The statistics mapped by repository and tenant
	 */
	public static HashMap<String, HashMap<String, StatPair>> getStatisticsForAccount(String account, EcmContext adminContext) {

		List<DbStatistic> statListForAccount;

		// When running locally, statistics are computed live from every config entry, including
		// storage size, and then filtered. The cluster path reads them from the cache instead.
		if (EcmConfig.runsLocal()) {
			statListForAccount = new ArrayList<DbStatistic>();
			boolean addStorageSizeInfo = true;
			HashMap<String, RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getInstance().getAllConfigEntriesAsMap(
			        adminContext);

			List<DbStatistic> tmpResult = SystemDao.getInstance().getStatisticsForConfigEntries(allConfigEntries.values(),
			        addStorageSizeInfo, adminContext);

			if (tmpResult != null) {
				for (DbStatistic nextStat : tmpResult) {

					// A null account selects only repositories that have no account; it does not
					// mean all accounts.
					if (account == null) {
						// requested local / null, so we return all local repos (without account mapping)
						if (nextStat.getAccount() == null) {
							statListForAccount.add(nextStat);
						}

					} else {
						// requested a special account, so we return only these repos
						if (nextStat.getAccount() != null && account.equals(nextStat.getAccount())) {
							statListForAccount.add(nextStat);
						}
					}
				}
			}

		} else {
			// doing this in the cluster case
			statListForAccount = SystemDao.getInstance().getStatisticsFromCache(account, adminContext);
		}

		// The list is empty, not null, when nothing matches locally. The cache path may pass
		// whatever the DAO returns.
		HashMap<String, HashMap<String, StatPair>> result = StatPair.buildStatPairMap(statListForAccount);

		return result;
	}

}
