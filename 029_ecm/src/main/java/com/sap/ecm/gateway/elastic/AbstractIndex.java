/*
 * Base for Elasticsearch access that sends HTTP or HTTPS requests with an optional body and wraps
 * the outcome in a Response. execute opens a connection only when the URL starts with "http"; for
 * any other URL it builds a Response from method, url and body without network access. For HTTPS
 * it loads the keystore at KEYSTORE_PATH, trusts only that keystore's certificates through a TLS
 * socket factory, and adds basic authentication from the configured user and password. When
 * sending fails with a socket, timeout or unknown-host error, the current server is reported to
 * serverSelector.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtilsCertificates;
import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.chemistry.opencmis.commons.impl.Base64;

abstract class AbstractIndex {

    //keystore holding the root CA trusted for the Elasticsearch server
    private static final String KEYSTORE_PATH = "/ecm-root-ca.jks";
    private static final String KEYSTORE_PWD = "<KEYSTORE_PASSWORD>";

    /**
     * This 2 MiB buffer sits between the UTF-8 writer and the connection, so the body reaches the
     * connection in large blocks.
     */
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    private static final int SECOND_IN_MILLIS = 1000;

    /**
     * Ten seconds, used by the execute overloads that take no explicit timeout.
     */
    private static final int ELASTIC_TIMEOUT = 10 * SECOND_IN_MILLIS;

    protected ServerSelector serverSelector;
    /**
     * This is the name passed to serverSelector.unavailable when a network failure occurs during
     * transfer.
     */
    protected String server;
    
    public String server() {
    	return server;
    }

    /**
     * For a concrete URL, the connection is configured, the body is sent and connect() is called
     * before a Response is built around the connection.
     */
    protected Response execute(String method, String url, String body, boolean compress,
        int timeOut) throws PersistenceException {
        HttpURLConnection connection = null;
        if (isConcrete(url)) {
            connection = connection(method, url, body, compress, timeOut);
            transfer(connection, body, compress);
            return new Response(connection);
        }
        return new Response(method, url, body);
    }

    static boolean isConcrete(String url) {
        return url.startsWith("http");
    }

    private static HttpURLConnection connection(String method, String url, String body, boolean compress, int timeOut)
        throws PersistenceException {
        try {
        	  HttpURLConnection connection;
        	  // Plain HTTP is used when running locally or when the general config contains
        	  // "esUseHttp:enabled"; in that case no certificates or credentials are applied.
        	  if (useHttp()) {
        		  connection = (HttpURLConnection) new URL(url).openConnection();
        	  } else {
	      	    // A missing keystore ends the request with a PersistenceException naming the path.
	      	    KeyStore keyStore = EcmUtilsCertificates.getKeyStore(KEYSTORE_PATH, KEYSTORE_PWD);
	      	    if (keyStore == null) {
	      	    	throw new PersistenceException("Failed to find keystore in path '" + KEYSTORE_PATH + "'");
	      	    }
	      	    // Trust managers are built from this keystore alone, so the server certificate
	      	    // must chain to a CA in it.
	      	    SSLSocketFactory socketFactory = getFactorySelfSignedServer(keyStore);      	  
	      	    HttpsURLConnection sslConnection = (HttpsURLConnection) new URL(url).openConnection();
	      	    sslConnection.setSSLSocketFactory(socketFactory);
	      	    
	      	    String esUser = EcmConfig.getElasticSearchUserFromConfig();
	      	    String esPwd = EcmConfig.getElasticSearchPwdFromConfig();
	      	    
	            // For basic authentication, user and password are joined with a colon, UTF-8
	            // encoded and base64 encoded. The header is set only on HTTPS connections.
	            byte[] baseAuthVal = new String(esUser + ":" + esPwd).getBytes("UTF-8");
	            String base64encodedUsernameAndPassword = Base64.encodeBytes(baseAuthVal);
	      	    sslConnection.setRequestProperty("Authorization", "Basic " + base64encodedUsernameAndPassword);
	      	    connection = sslConnection;
	      	}
        
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Output is enabled only when there is a body, which transfer then writes.
            connection.setDoOutput(body != null);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "HCP Document Service");
            // The same timeout applies to connecting and to reading the response.
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            if (compress) {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            }
            
            return connection;

        } catch (PersistenceException e) {
          throw e;
        } catch (Exception e) {
            throw new PersistenceException("Cannot access '" + url + "' - " + e.getMessage(), e);
        }
    }

    protected static boolean useHttp() {
    	if (EcmConfig.runsLocal() || EcmConfig.containsGeneralString("esUseHttp:enabled")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    private static SSLSocketFactory getFactorySelfSignedServer(KeyStore keyStore) throws GeneralSecurityException {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
   
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);
   
      return context.getSocketFactory();
    }

    private void transfer(HttpURLConnection connection, String body, boolean compress) throws PersistenceException {
        try {
            if (body != null) {
                // Chunked streaming with 65535-byte chunks avoids buffering the whole body to
                // compute a Content-Length. It has to be set before getOutputStream is called.
                connection.setChunkedStreamingMode(64 * 1024 - 1);
                OutputStream outputStream;
                if (compress) {
                    // This header must be set before getOutputStream, because request properties
                    // cannot change once the connection is open.
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    outputStream = new GZIPOutputStream(connection.getOutputStream(), 4096);
                } else {
                    outputStream = connection.getOutputStream();
                }
                Writer outputWriter = new OutputStreamWriter(new BufferedOutputStream(outputStream, BUFFER_SIZE), "UTF-8");
                outputWriter.write(body);
                // flush pushes text through the writer and buffer into the gzip stream, and finish
                // then writes the gzip trailer. The writer is never closed.
                outputWriter.flush();
                if (outputStream instanceof GZIPOutputStream) {
                    ((GZIPOutputStream) outputStream).finish();
                }
            }
            // connect() runs in both cases. When a body was written the connection is already
            // open, and this call has no further effect.
            connection.connect();

        } catch (Exception e) {
            // Only network-level failures mark the server unavailable. Every failure becomes a
            // PersistenceException with any error text from causeFrom appended.
            if (rendersServerUnavailable(e)) { 
                unavailable(e);
            }
            throw new PersistenceException("Cannot access '" + connection.getURL() + "' - " + e.getMessage() + causeFrom(connection), e);
        }
    }

    private static boolean rendersServerUnavailable(Exception e) {
        return e instanceof SocketException || e instanceof SocketTimeoutException || e instanceof UnknownHostException;
    }

    private void unavailable(Exception e) {
        if (serverSelector != null) {
            serverSelector.unavailable(server(), e);
        }
    }
    
    protected Response execute(String method, String url, String body) throws PersistenceException {
        return execute(method, url, body, false, ELASTIC_TIMEOUT);
    }

    protected Response execute(String method, String url) throws PersistenceException {
        return execute(method, url, null);
    }

    protected Response execute(String method, String url, int timeOut) throws PersistenceException {
        return execute(method, url, null, false, timeOut);
    }

    /**
     * Yields " (message)", or an empty string when Utils finds no message.
     */
    private static String causeFrom(HttpURLConnection connection) {
        String message = Utils.messageFor(connection, Utils.errorFrom(connection));
        return message != null ? " (" + message + ")" : "";
    }
    
    protected static String getUrlFor(String server) {
        String protocol;
        if (useHttp()) {
        	protocol = HTTP_PROTOCOL;
        } else {
            protocol = HTTPS_PROTOCOL;
        }
        return server != null ? protocol + server : "";
    }
}
