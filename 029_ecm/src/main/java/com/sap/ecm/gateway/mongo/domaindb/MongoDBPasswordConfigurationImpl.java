/*
 * Stores and fetches one configuration string per account and application through a configuration
 * service reached by CloudService. Both directions share the path from getPathForApplication,
 * filled from the space.properties values in CloudInfo, and they share the ISO-8859-1 charset.
 * Writes send the string's bytes as an octet-stream POST, while reads expect a JSON object whose
 * content field holds those bytes. A process-wide instance is created lazily by getInstance, and
 * the public constructor lets callers supply their own CloudService and CloudInfo.
 */
package com.sap.ecm.gateway.mongo.domaindb;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBPasswordConfigurationImpl {

    /**
     * Single lazily created instance, shared by every caller of getInstance.
     */
    private static MongoDBPasswordConfigurationImpl instance;

    private static Logger LOG = LoggerFactory
                                              .getLogger(MongoDBPasswordConfigurationImpl.class);

    /**
     * The path template to store and receive the Mongo DB configuration at the
     * Configuration Service.
     */
    private static final String CS_CFG =
                                       "/rest/configuration/account/%s/application/%s/mdb_cfg.json";
    /**
     * Used both to encode the request body and to decode the response, so a character outside
     * ISO-8859-1 is written as '?' and does not come back as sent.
     */
    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

    private static final String CONTENT_TYPE = "application/octet-stream";

    private CloudInfo cloudInfo;
    private CloudService configService;

    /**
     * Synchronized so that concurrent first callers all receive the same instance; later calls
     * return it unchanged.
     */
    public static synchronized MongoDBPasswordConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new MongoDBPasswordConfigurationImpl();
        }
        return instance;
    }

    private MongoDBPasswordConfigurationImpl() {
        this(new CloudService(), new CloudInfo());
    }

    public MongoDBPasswordConfigurationImpl(
                                            CloudService configService,
                                            CloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
        this.configService = configService;
    }

    public void writePasswords(String configurationValue) throws
        IOException, GeneralSecurityException {
        // The path is relative, so the request carries no scheme or host of its own.
        HttpPost httpPost = new HttpPost(getPathForApplication());
        httpPost.setEntity(pack(configurationValue));
        HttpResponse result;
        try {
            result = configService.execute(httpPost);
        } catch (IOException exc) {
            throw new IOException(
                                  "Could not store configuration in Configuration Service",
                                  exc);
        }

        // The body is consumed before the status check, so the response stream is released on both
        // the success path and the error path.
        EntityUtils.consume(result.getEntity());
        if (result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Building this message calls getPathForApplication again, which rereads
            // space.properties.
            throw new IOException("Could not store configuration at "
                                  + getPathForApplication()
                                  + " due to HTTP error, reason: "
                                  + result.getStatusLine().getReasonPhrase());
        }
    }

    public String readPasswords() throws IOException,
                                         GeneralSecurityException {
        HttpGet get = new HttpGet(getPathForApplication());
        HttpResponse response = configService.execute(get);

        String result = null;

        // A 404 means nothing is stored yet and yields null rather than an exception, so callers
        // must handle a null result.
        switch (response.getStatusLine().getStatusCode()) {
        case HttpStatus.SC_OK:
            result = getContent(response.getEntity());
            break;
        case HttpStatus.SC_NOT_FOUND:
            // no configuration stored yet
            EntityUtils.consume(response.getEntity());
            break;

        default:
            EntityUtils.consume(response.getEntity());
            throw new IOException(
                                  "Could not retrieve configuration due to HTTP error, reason: "
                                          + response.getStatusLine()
                                          .getReasonPhrase());

        }
        return result;
    }

    /**
     * Target type for Gson. A JSON body such as {"content":[104,105]} fills this array, which
     * getContent decodes to "hi".
     */
    private static class Content {
        /**
         * The encoded content of the message.
         */
        public byte[] content;
    }

    private String getContent(HttpEntity entity) throws IOException {
        String result = null;
        try {
            String record = new String(EntityUtils.toByteArray(entity),
                                       DEFAULT_CONTENT_CHARSET);
            // Only IOException is wrapped here; Gson parsing errors are unchecked and propagate
            // unchanged.
            byte[] rawContent = new Gson().fromJson(record, Content.class).content;
            result = new String(rawContent, DEFAULT_CONTENT_CHARSET);
        } catch (IOException exc) {
            throw new IOException(
                                  "Could not retrieve configuration from response",
                                  exc);
        }
        return result;
    }

    /**
     * Returns the path on the Configuration Service to be used to store and
     * retrieve the configuration.
     * 
     * @return a path to be used to store the configuration for the current
     *          infrastructure.
     * @throws IOException
     */
    public String getPathForApplication() throws IOException {
        try {
            String path = String.format(CS_CFG, cloudInfo.getAccount(),
                                        cloudInfo.getApplication());

            // The multi-argument URI constructor percent-encodes characters that are not allowed
            // in a path, and getRawPath returns that encoded form without the scheme and host. For
            // account "my acc" and application "app" the result is
            // /rest/configuration/account/my%20acc/application/app/mdb_cfg.json.
            URI uri = new URI("http", "localhost", path, null);
            return uri.getRawPath();

        } catch (IOException exc) {
            LOG.error(
                      "Could not generate fixed target path for configuration");
            throw new IOException(
                                  "Could not generate fixed target path for configuration",
                                  exc);
        } catch (URISyntaxException exc) {
            LOG.error(
                      "Could not generate fixed target path for configuration");
            throw new IOException(
                                  "Could not generate fixed target path for configuration",
                                  exc);
        }

    }

    /**
     * Packs the configuration into the content of a blob entity.
     * 
     * @param content
     *            string to pack into the entity.
     * @return the packed entity.
     * @throws IOException
     */
    private HttpEntity pack(String content) throws IOException {
        ByteArrayEntity result;
        try {
            // String.getBytes with a charset name throws the checked UnsupportedEncodingException,
            // which is rewrapped as an IOException to fit this method's signature.
            result = new ByteArrayEntity(content.getBytes(DEFAULT_CONTENT_CHARSET));
        } catch (UnsupportedEncodingException exc) {
            LOG.error(
                      "Could not pack configuration due to unsupported default charset");
            throw new IOException(
                                  "Could not pack configuration due to unsupported default charset",
                                  exc);
        }

        result.setContentType(CONTENT_TYPE);
        return result;
    }
}
