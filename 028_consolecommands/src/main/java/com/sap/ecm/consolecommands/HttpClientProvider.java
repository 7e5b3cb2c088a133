package com.sap.ecm.consolecommands;

import com.sap.core.utils.infrastructure.validation.LandscapeHostValidator;
import com.sap.core.utils.infrastructure.validation.ValidationStatus;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.log4j.Logger;

public class HttpClientProvider {

    private static Logger LOGGER = Logger.getLogger(HttpClientProvider.class);

    private static HttpClientProvider instance;

    /**
     * The instance is created lazily without synchronization, so two threads calling this
     * concurrently may each construct one; the later assignment wins.
     */
    private static HttpClientProvider getInstance() {
        if (instance == null) {
            instance = new HttpClientProvider();
        }

        return instance;
    }

    /**
     * Creates {@link HttpClient} for communication with host under given URL. The created http client will use username and password
     * in basic authentication. {@link HttpClient} uses proxy as it is configured in system and also it is thread safe.
     * 
     * @param username
     *            username for authentication, if null anonymous authentication will be used
     * @param password
     *            password for authentication, if null anonymous authentication will be used
     * @param url
     *            URL of the host
     * @return created http client
     * @throws URISyntaxException
     *             if URL is invalid
     * @throws MalformedURLException
     *             if URL is invalid
     * @throws IllegalArgumentException
     *             if URL doesn't contain scheme
     */
    public static HttpClient createClientWithBasicAuth(String username, String password, String url) throws URISyntaxException, MalformedURLException {
        // Static entry points go through the instance so that subclasses can override the
        // protected methods.
        return getInstance().createClientWithBasicAuthentication(username, password, url);
    }

    protected HttpClient createClientWithBasicAuthentication(String username, String password, String url) throws URISyntaxException, MalformedURLException {

        // The client is built before the URL is checked, so an invalid URL discards a client that
        // is never returned.
        DefaultHttpClient defaultHttpClient = getHttpClientWithSystemProxySettings();
        URI uri = new URI(url);
        // A relative URL such as "host/path" parses as a URI but has no scheme, and new URL would
        // then fail with a less specific message; this check rejects it first with its own
        // message.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("Cannot create http client because the supplied host URL [" + url + "] doesn't contain scheme");
        }
        // The credentials are scoped to this host and port only, so other hosts reached through
        // the client get none.
        AuthScope authscope = getScope(url);
        Credentials credentials = getCredentials(username, password);
        defaultHttpClient.getCredentialsProvider().setCredentials(authscope, credentials);
        return defaultHttpClient;
    }

    private AuthScope getScope(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);

        // When the URL has no explicit port, getPort returns -1, which AuthScope treats as any
        // port on that host.
        return new AuthScope(url.getHost(), url.getPort());
    }

    private Credentials getCredentials(String username, String password) {
        UsernamePasswordCredentials credentials = null;
        // If either value is null, null credentials are stored and requests go out without basic
        // authentication.
        if (username != null && password != null) {
            credentials = new UsernamePasswordCredentials(username, password);
        }

        return credentials;
    }

    private DefaultHttpClient getHttpClientWithSystemProxySettings() {
        // The thread-safe connection manager lets one client be shared by several threads.
        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
        // Routes are resolved through the JVM default ProxySelector, so the system proxy settings
        // and proxy properties apply.
        ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault());
        httpClient.setRoutePlanner(routePlanner);

        return httpClient;
    }

    /**
     * Encodes string to proper URL string.
     * 
     * @param inputString
     *            string to be encoded.
     * @return encoded url string
     */
    public static String encodeURLString(String inputString) throws CommandException {
        try {
            // Form-style encoding turns a space into "+" and "/" into "%2F", so a name cannot add
            // path segments.
            return URLEncoder.encode(inputString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so in practice this branch is not reached.
            throw new CommandException("Failed to encode " + inputString, e, 255);
        }
    }

    /**
     * Validates the landscape host name.
     * 
     * @param host
     *            host name to be validated.
     */
    public static void validateHost(String host) {
        getInstance().validateHostInternal(host);
    }

    protected void validateHostInternal(String host) {
        try {
            // Any failure, including the CommandException thrown just below, reaches the outer
            // catch and is logged a second time and rethrown as a new CommandException wrapping
            // it.
            ValidationStatus status = LandscapeHostValidator.isLandscapeHostValid(host, "");
            if (status.isError()) {
                LOGGER.error("Host [" + host + "] cannot be reached. Original error message is: " + status.getMessage(), status.getException());
                throw new CommandException(status.getMessage(), status.getException(), 255);
            }

        } catch (Exception e) {
            LOGGER.error("Host [" + host + "] cannot be validated. Original error message is: " + e.getMessage(), e);
            throw new CommandException(e.getMessage(), e, 255);
        }
    }

}
