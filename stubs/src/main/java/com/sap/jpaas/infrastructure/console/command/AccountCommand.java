// Stand-in for the console framework's command that works on one account (outside code).
package com.sap.jpaas.infrastructure.console.command;

import com.beust.jcommander.Parameter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

public abstract class AccountCommand extends RemoteCommand {

    /** Names under "localhost" (e.g. deployment.localhost) are this machine, as RFC 6761 reserves them. */
    private static final DnsResolver RESOLVER = new DnsResolver() {
        @Override
        public InetAddress[] resolve(String host) throws UnknownHostException {
            String name = host.toLowerCase(Locale.ENGLISH);
            if (name.equals("localhost") || name.endsWith(".localhost")) {
                return new InetAddress[] { InetAddress.getLoopbackAddress() };
            }
            return SystemDefaultDnsResolver.INSTANCE.resolve(host);
        }
    };

    @Parameter(names = { "-a", "--account" }, description = "Account name")
    protected String account;

    public String getAccount() {
        return account;
    }

    /**
     * A client that answers authentication challenges with the user and password of this command
     * and waits at most timeoutMs for a connection and for data; the path is not needed here.
     */
    public HttpClient getHttpClient(String path, int timeoutMs) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getUser(), getPassword()));
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build();
        return HttpClientBuilder.create().useSystemProperties().setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(config).setDnsResolver(RESOLVER).build();
    }
}
