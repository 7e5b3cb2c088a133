/*
 * Holds how to reach another multi-DC zone: zone name, URL and an optional proxy host and port,
 * with the port kept as text. The port is parsed only when it is asked for as a number. Equality
 * and hashing cover all four fields.
 */
package com.sap.ecm.gateway.multidc;

import java.util.Objects;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class MultiDcConnectionInfo {

    private String zone;
    private String url;
    private String proxyHost;
    private String proxyPort;

    public MultiDcConnectionInfo(String zone, String url, String proxyHost, String proxyPort) {
        this.zone = zone;
        this.url = url;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getZone() {
        return zone;
    }

    public String getUrl() {
        return url;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    /**
     * An unset port gives null. A non-numeric value such as "80a" raises
     * CmisInvalidArgumentException with the NumberFormatException as cause, not a raw parse error.
     */
    public Integer getProxyPortNumber() {
        if (proxyPort == null) {
            return null;
        } else {
            try {
                return Integer.parseInt(proxyPort);
            } catch (NumberFormatException e) {
                throw new CmisInvalidArgumentException("Invalid proxy port: " + proxyPort, e);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("MultiDcConnectionInfo [zone=%s, url=%s, proxyHost=%s, proxyPort=%s]", zone, url,
                proxyHost, proxyPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zone, url, proxyHost, proxyPort);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MultiDcConnectionInfo)) {
            return false;
        }
        MultiDcConnectionInfo other = (MultiDcConnectionInfo)obj;
        if (Objects.equals(this.zone, other.zone) &&
                Objects.equals(this.url, other.url) &&
                Objects.equals(this.proxyHost, other.proxyHost) &&
                Objects.equals(this.proxyPort, other.proxyPort)) {
            return true;
        }
        else {
            return false;
        }
    }
}
