package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.util.EcmCache;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Time-based cache of all requests for transfer of repositories to a remote site
 */
public class TransferRequestCache extends EcmCache<Map<String, TransferRequest>> {

    /**
     * 120000 ms is two minutes, so changes to stored transfer requests may take up to that long to
     * become visible here.
     */
    private static final long CACHE_TIMEOUT_MS = 120000;

    private static final TransferRequestCache instance = new TransferRequestCache(CACHE_TIMEOUT_MS);

    public TransferRequestCache(long timeoutMillis) {
        super(timeoutMillis);
    }

    @Override
    protected Map<String, TransferRequest> read(EcmContext context) {
        // All null filters read every stored request. Entries are keyed "account#repositoryId",
        // and for two entries with the same key the later one wins.
        List<TransferRequest> entries = MongoDbTransferRequestHelper.getEntries(null, null, null, null, null, context);
        Map<String, TransferRequest> configMap = new HashMap<>();
        for (TransferRequest entry : entries) {
            String key = buildCacheEntryKey(entry.getAccount(), entry.getRepositoryId());
            configMap.put(key, entry);
        }
        return configMap;
    }

    /**
     * Check whether a transfer request exists in the cache for the job's repository (or for all repositories of its account) and is not
     * marked as interrupted.
     *
     * @param job transfer job to check
     * @param context context used to read the cache
     * @return <code>true</code> if no request exists or the request is interrupted; <code>false</code> otherwise
     */
    public static boolean notExistingOrInterrupted(TransferJob job, EcmContext context) {
        // An exact repository request takes precedence over the wildcard. An interrupted exact
        // request is therefore not overridden by a wildcard request that is not interrupted.
        TransferRequest transferRequest = getExactRequest(job.getAccount(), job.getRepositoryId(), context);
        if (transferRequest == null) {
            transferRequest = getExactRequest(job.getAccount(), TransferRequest.ALL_REPOSITORIES, context);
        }
        if ((transferRequest == null) || transferRequest.isInterrupted()) {
            return true;
        } else {
            return false;
        }
    }

    private static TransferRequest getExactRequest(String account, String repositoryId, EcmContext context) {
        String key = buildCacheEntryKey(account, repositoryId);
        TransferRequest transferRequest = instance.get(context).get(key);
        return transferRequest;
    }

    private static String buildCacheEntryKey(String account, String repositoryId) {
        // String.valueOf turns a null account into "null", so building the key never fails on a
        // null account.
        return new StringBuilder(String.valueOf(account)).append("#").append(repositoryId).toString();
    }

}
