/*
 * Sends JSON requests over HttpURLConnection to one URL fixed at construction, and keeps the
 * status code and any server error body of the latest call in instance fields. With S2S enabled,
 * the constructor moves a URL that has no explicit port onto port 8443. For https URLs it also
 * builds a shared static SSL socket factory from the keystore, which getConnection applies to each
 * HTTPS connection. The public request methods all lead into the private four-argument doRequest,
 * which resets the state, sends the headers and body, and stops at status 400 or above after
 * storing the error body through getErrorMessage. A successful body is streamed into an
 * OutputStream with copyStream, and the String variant decodes that buffer as UTF-8, so
 * getHttpStatus and getErrorMessage describe only the most recent request.
 */
package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmKeystore;
import com.sap.ecm.server.internal.ServiceException;
import com.sap.ecm.server.internal.impl.EcmKeystoreImpl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * Helper class to do HTTP requests
 *
 */
public class RestHttpClient {
	
	/**
	 * The constant's name() is passed straight to setRequestMethod, so each name must be a valid
	 * HTTP verb.
	 */
	public enum Method {
		GET,
		POST,
		PUT,
		DELETE,
	}	
	
	private static final Logger LOG = Logger.getLogger(RestHttpClient.class);

	private static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Port put into the URL by changeUrlToUseInternalS2SPort when the S2S URL has no port of its
	 * own.
	 */
	private static final int S2S_HTTP_PORT = 8443;
	
	private String url;	
	
	/**
	 * Body read from the error or input stream of the last failed request, reset to null at the
	 * start of each request.
	 */
	private String errorMessage;
	
	/**
	 * Stays 0 when the request throws before getResponseCode returns.
	 */
	private int httpStatusCode;

    /**
     * Used as the initial capacity of the response buffers and as the chunk size in copyStream.
     */
    private static final int STREAM_COPY_BUFFER_SIZE = 64 * 1024;
	
    /**
     * URL of the REST API
     * 
     * @param gatewayApiUrl
     * @param useS2s whether to use VM certificate  
     */
	public RestHttpClient(String gatewayApiUrl, boolean useS2s) {
		this.url = (useS2s)?changeUrlToUseInternalS2SPort(gatewayApiUrl):gatewayApiUrl;
		
		if (useS2s) {
			// The factory is only built while the static field is null, so a failed attempt leaves
			// it null and a later S2S construction tries again.
			synchronized (this) {
				// the socket factory with the VM certificate is created once and shared
				if (vmCertSocketFactory == null && gatewayApiUrl.startsWith("https:")) {
					EcmKeystore keystoreImpl = new EcmKeystoreImpl();
					try {
						// On any of the three exceptions only an error is logged, and construction
						// still succeeds, so connections fall back to the default socket factory.
						vmCertSocketFactory = keystoreImpl.createSSLSocketFactory();
					} catch (ServiceException e) {
						LOG.error("Failed to get SocketFactory with VM Certificate");
					} catch (GeneralSecurityException e) {
						LOG.error("Failed to get SocketFactory with VM Certificate");
					} catch (IOException e) {
						LOG.error("Failed to get SocketFactory with VM Certificate");
					}
				}
			}
		}
	}

	/**
	 * HTTP client will use S2S
	 * 
	 * @param gatewayApiUrl
	 */
	public RestHttpClient(String gatewayApiUrl) {
		this(gatewayApiUrl, true);		
	}
	
	public String doRequest(Method method, String json) throws IOException {
		// The cast selects the Map overload rather than the OutputStream one.
		return doRequest(method, json, (Map<String,String>)null);
	}

	public String doRequest(Method method, String json, Map<String,String> headers) throws IOException {

		// Stays empty when the status is 400 or above, because no body is copied in that case.
		ByteArrayOutputStream bufferedServerResponse = new ByteArrayOutputStream(STREAM_COPY_BUFFER_SIZE);

		doRequest(method, json, bufferedServerResponse, headers);

		// Returns null both for an empty body and for an error status, so callers must check
		// getHttpStatus to tell the two apart.
		return getResponseAsString(bufferedServerResponse);
	}
	
	public int getHttpStatus() {
		return httpStatusCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public String doGetRequest() throws IOException {
		return doRequest(Method.GET, null);
	}
	
	/**
	 * On success copyStream closes the caller's stream, but on an error status the stream is
	 * neither written nor closed.
	 */
	public void doDeleteRequest(OutputStream outputStream, Map<String,String> headers) throws IOException {
		doRequest(Method.DELETE, null, outputStream, headers);
	}
    
	private void doRequest(Method method, String json, OutputStream outputStream, Map<String,String> headers) throws IOException {
		
		HttpURLConnection connection = null;
		
		try
		{
			// Reset so that values from a previous call are not reported for this one.
			errorMessage = null;
			httpStatusCode = 0;
	
			connection = getConnection(url);
	
			// Output is enabled only when there is a body, so GET and DELETE calls with null json
			// send none.
			if ( json != null ) {
				connection.setDoOutput(true);
			}
			
			connection.setDoInput(true);
	
			connection.setRequestMethod(method.name());
	        connection.setRequestProperty("Content-Type","application/json;charset=utf-8");
	        connection.setRequestProperty("EcmServerLocal", "true");
	        
	        if ( headers != null ) {
	        	Iterator<Map.Entry<String,String>> it = headers.entrySet().iterator();
	        	while ( it.hasNext() ) {
	        		Map.Entry<String,String> entry = it.next();
	        		String key = entry.getKey();
	        		String value = entry.getValue();
	        		// Entries with a null key or a null or empty value are skipped, and a custom
	        		// header with an existing name such as Content-Type overwrites the default.
	        		if ( key != null && value != null && !value.isEmpty() ) {
	        			connection.setRequestProperty(key, value);
	        		}
	        	}
	        }
	        
	        if ( json != null ) {
	        	LOG.debug("Sending JSON string: " + json);
	    		// Getting the output stream opens the connection and writes the body, so the later
	    		// connect call has no further effect.
	    		OutputStream out = connection.getOutputStream();
	    		byte[] jsonBytes = json.getBytes("utf-8");
	    		
	    		out.write(jsonBytes);
	        }
	        
			connection.connect();
	
			// Sends the request if needed and reads the status line.
			httpStatusCode = connection.getResponseCode();
	
			// Status 500 and above is logged as an error and 400 to 499 as a warning, and neither
			// throws.
			if ( httpStatusCode >= 500 ) {
				getErrorMessage(connection);
	
				String tmpErrorMessage = errorMessage;
	
				if ( tmpErrorMessage == null ) {
					tmpErrorMessage = new StringBuilder().append("no error message for url: ").append(url).toString();
				}
	
				String logMessage = new StringBuilder().append("Status code: ").append(httpStatusCode).append(" - message: ").append(tmpErrorMessage).toString();
				
				Tracer.logError(LOG, logMessage, null, null, null );
	
				return;
	
			} 
	
			if ( httpStatusCode >= 400 ) {
				getErrorMessage(connection);
	
				String tmpErrorMessage = errorMessage;
	
				if ( tmpErrorMessage == null ) {
					tmpErrorMessage = new StringBuilder().append("no error message for url: ").append(url).toString();
				}
	
				String logMessage = new StringBuilder().append("Status code: ").append(httpStatusCode).append(" - message: ").append(tmpErrorMessage).toString();
					
				Tracer.logWarning(LOG, logMessage, null, null, null );
	
				return;
			}
	
			// Only statuses below 400 reach this point.
			InputStream is = connection.getInputStream();
	
			if ( is != null && outputStream != null ) {
				copyStream(is, outputStream);
			}
		}
		catch(IOException e) {
			// Keeps the server's error body for getErrorMessage before the exception goes to the
			// caller, and connection is still null if opening it failed.
			getErrorMessage(connection);
			throw e;
		}
			
	}
	
	/**
	 * Shared by every instance and set by the constructor, so one successful S2S construction
	 * affects all later HTTPS connections.
	 */
	private static SSLSocketFactory vmCertSocketFactory;

	private HttpURLConnection getConnection(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		// The VM-certificate factory applies only to HTTPS connections, and only once it has been
		// created.
		if ( conn instanceof HttpsURLConnection
			&& vmCertSocketFactory != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(vmCertSocketFactory);
		}
		return conn;
	}
	
	private String changeUrlToUseInternalS2SPort(String redirectUrl){
		try{
			// A URL that already states a port is returned as is.
			if(urlContainsPort(redirectUrl)){
				//return original URL, nothing is changed
				return redirectUrl;
			}
			URL orgUrl = new URL(redirectUrl);
			
			// getFile keeps the path and query but not a #fragment, so a fragment is lost when the
			// port is replaced.
			URL s2sUrl = new URL(orgUrl.getProtocol(), orgUrl.getHost(), S2S_HTTP_PORT, orgUrl.getFile());
			return s2sUrl.toString();
		}
		catch (MalformedURLException e) {
			LOG.error("Unable to parse URL " + redirectUrl + " ", e);
			// On a parse failure the unchanged URL is used.
			return redirectUrl;
		}
	}
	
    /**
     * Check if URL contains port already (ignore location in /)
     * @param url to check
     * @return true if port is there, otherwise false
     */
    private static boolean urlContainsPort(String url){
        if(url != null){
            int i = url.indexOf("://");
            i = i + 3;
            if(i != -1){
                int j = url.indexOf("/", i);
                if(j == -1 && i <= url.length()){
                    j = url.length();
                }
                if(j != -1){
                    if(url.substring(i,j).indexOf(":") != -1){
                        return true;
                    }else{
                        return false;
                    }
                }
            }
        }
        return false;
    }
	
	private void getErrorMessage(HttpURLConnection connection) {
		// The connection is null when getConnection threw in doRequest.
		if ( connection == null )
			return;
		
		ByteArrayOutputStream bufferedServerResponse = new ByteArrayOutputStream(STREAM_COPY_BUFFER_SIZE);
		// For 4xx and 5xx responses the body is usually on the error stream, and the fallback
		// getInputStream may itself throw, leaving errorMessage null.
		InputStream is = connection.getErrorStream();
		try
		{
			if ( is == null ) {
				is = connection.getInputStream();
			}

			if ( is != null ) {

				// copyStream also closes this stream.
				copyStream(is, bufferedServerResponse);

				errorMessage = new String(bufferedServerResponse.toString("UTF-8"));

			}
		}
		catch(IOException e) {
			LOG.warn("Error when fetching error message", e);		
		}
	}
		
	/**
	 * Copy stream and closes both streams
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copyStream(InputStream  in, OutputStream out) throws IOException {
				
		// The finally block closes both streams, even when read or write throws.
		try {
			
		    final byte[] tmp = new byte[STREAM_COPY_BUFFER_SIZE];
		
			// Loops until read returns -1, and a read of 0 bytes just goes round again.
			for (int noRead = 1; noRead >= 0; ) {         
				noRead = in.read(tmp);
				if (noRead > 0) {
					out.write(tmp, 0, noRead);
				}
			}
			out.flush();
	
			
		} finally {
			closeStream(out);
			closeStream(in);
		}
				
	}
	
	
	private static void printOutputFormattedPlainText(byte[] buffer) {
		int startOffset = 0;
		int i = 0;
		final int len = buffer.length;
		String line = null;
		while ( i < len ) {
			while ( i < len ) {
				if ( buffer[i] == 10 ) {
					break;
				}
				i++;
			}
			
			try {
				line = new String(buffer, startOffset, i - startOffset, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			LOG.debug(line);
			
			startOffset = i;
			i++;
			
		}
	}
	
	/**
	 * Decodes the buffered response as a UTF-8 string.
	 * 
	 * @param bufferedServerResponse
	 * 
	 * @return the response text, or null if the response is empty
	 * @throws UnsupportedEncodingException
	 */
	private static String getResponseAsString(ByteArrayOutputStream bufferedServerResponse) throws UnsupportedEncodingException {
	
		byte[] bytes = bufferedServerResponse.toByteArray();		
		if (bytes == null || bytes.length == 0) {			
			return null;
		}
				
		// DEFAULT_ENCODING is UTF-8, the same encoding used for the request body.
		return new String(bytes, DEFAULT_ENCODING);
				
	}

	/**
	 * Failures are logged and not thrown, so in copyStream a failed close of out still lets in be
	 * closed.
	 */
	private static void closeStream(Closeable closeable) {
		
		try {
			if ( closeable != null )
				closeable.close();
		} catch ( IOException e ) {
			LOG.error("Error when closing stream", e);
		}
	}

	
	
}
