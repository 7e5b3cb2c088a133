/*
 * Carries the details of one backend operation for a transaction log line, and renders its size
 * and host list as text so that each value fits one log field.
 */
package com.sap.ecm.gateway.commons.transactionlog;

import java.util.List;

public class TransactionInfos {

    private String method;
    private String repositoryId;
    private String infoOne;
    private String infoTwo;
    /**
     * The size is boxed so it can be absent; getSize then reports "0".
     */
    private Long size;
    private long duration;
    private List<String> hosts;

    public TransactionInfos(String method, String repositoryId, String infoOne, String infoTwo, Long size,
            long duration, List<String> hosts) {
        this.method = method;
        this.repositoryId = repositoryId;
        this.infoOne = infoOne;
        this.infoTwo = infoTwo;
        this.size = size;
        this.duration = duration;
        this.hosts = hosts;
    }

    public String getMethod() {
        return method;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getInfoOne() {
        return infoOne;
    }

    public String getInfoTwo() {
        return infoTwo;
    }

    public String getSize() {
        if (size == null) {
            return "0";
        }
        return size.toString();
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Joins the hosts with underscores after a "mdbhosts=" prefix, so [a, b] gives "mdbhosts=a_b";
     * a null or empty list gives "mdbhosts=null".
     */
    public String getHosts() {
        if (hosts == null || hosts.isEmpty()) {
            return "mdbhosts=null";
        } else {
            String result = null;
            for (final String next : hosts) {
                if (result == null) {
                    result = new StringBuilder("mdbhosts=").append(next).toString();
                } else {
                    result = new StringBuilder(result).append("_").append(next).toString();
                }
            }
            return result;
        }
    }
}
