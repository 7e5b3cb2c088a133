/*
 * Picks an Elasticsearch server at random from the configured list, skipping servers reported as
 * failing. Reported servers are held in a ServerQueue with a five-minute timer by default. Each
 * server() call first pings the server returned by removeTimedOutServer. If nothing is then
 * available, it pings the least recently reported server and tries once more. Public methods are
 * synchronized on the instance.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.ServerQueue;
import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.server.internal.PersistenceException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class BreakingRandomSelector implements ServerSelector {

    private static Random RANDOM = new Random();
    private static long RESURRECTION_IN_MILLIS = 5 * 60 * 1000;
    private static final int PING_TIMEOUT_IN_MILLIS = 1000;

    private ServerQueue unavailable;

    public BreakingRandomSelector() {
        this(new ServerQueue.Timer(RESURRECTION_IN_MILLIS));
    }

    public BreakingRandomSelector(ServerQueue.Timer timer) {
        unavailable = new ServerQueue(timer);
    }

    /**
     * Returns null when the configured list is empty or when every server is still reported after
     * the second attempt.
     */
    @Override
    public  synchronized String server() {
        List<String> servers = servers();
        resurrectServer();
        String result = availableOf(servers);
        if (result == null) {
            reanimateServer();
            result = availableOf(servers);
        }
        return result;
    }

    protected List<String> servers() {
        return Arrays.asList(EcmConfig.getElasticSearchServersFromConfig());
    }

    private void resurrectServer() {
        ping(unavailable.removeTimedOutServer());
    }

    private String availableOf(List<String> servers) {
        List<String> availableServers = availablesOf(servers);
        if (availableServers.size() > 0) {
            // Example: with three available servers, next(3) returns 0, 1 or 2, each equally
            // likely.
            return availableServers.get(next(availableServers.size()));
        }
        return null;
    }

    private  List<String> availablesOf(List<String> servers) {
        List<String> result = new LinkedList<String>(servers);
        result.removeAll(unavailable.servers());
        return result;
    }

    /**
     * RANDOM is static and shared by all instances, so access to it is synchronized on RANDOM
     * itself rather than on an instance.
     */
    private static int next(int n) {
        synchronized (RANDOM) {
            return RANDOM.nextInt(n);
        }
    }

    private void reanimateServer() {
        ping(unavailable.removeLeastRecentlyReportedServer());
    }

    /**
     * The server has already been removed from the queue before this runs. The ping is a GET on
     * its info path with a one-second timeout, through an Index that is given this selector. Any
     * PersistenceException is ignored.
     */
    protected void ping(String server) {
        if (server != null) { 
            try {
                new Index(this, server, Utils.nodes()).get(Path.info(server, Utils.network()), PING_TIMEOUT_IN_MILLIS);
            } catch (PersistenceException e) { }
        }
    }

    @Override
    public synchronized int numberOfServers() {
        return servers().size();
    }

    @Override
    public synchronized void unavailable(String server, Exception problem) {
        unavailable.report(server, problem);
    }
}
