// Stand-in for the connectivity runtime's HTTP destination: a client for its URL that sends the
// destination's user and password when its authentication is BasicAuthentication.
package com.sap.core.connectivity.httpdestination.impl;

import com.sap.core.connectivity.api.http.HttpDestination;
import com.sap.core.connectivity.httpdestination.common.HttpDestinationInfo;

import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

public class LocalHttpDestination implements HttpDestination {

    private final String name;
    private final HttpDestinationInfoDelegate destinationInfoDelegate;

    public LocalHttpDestination(String name, Properties properties) {
        this.name = name;
        this.destinationInfoDelegate = new HttpDestinationInfoDelegate(new HttpDestinationInfo(properties));
    }

    public String getDestinationUrl() {
        return destinationInfoDelegate.getHttpDestinationInfo().getProperties().getProperty("URL");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HttpClient createHttpClient() {
        Properties properties = destinationInfoDelegate.getHttpDestinationInfo().getProperties();
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Any other Authentication value gives a client with no credentials in this stub, as no
        // token or certificate is fetched for it.
        if ("BasicAuthentication".equals(properties.getProperty("Authentication"))) {
            URI url = URI.create(getDestinationUrl());
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(new HttpHost(url.getHost(), url.getPort(), url.getScheme())),
                    new UsernamePasswordCredentials(properties.getProperty("User"), properties.getProperty("Password")));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder.build();
    }
}
