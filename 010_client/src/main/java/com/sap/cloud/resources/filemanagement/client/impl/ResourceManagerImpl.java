/*
 * Runs resource upload, delete, listing and existence checks as HTTP calls against a per-account
 * files URL that the constructor builds once. Each public method builds a PUT, DELETE, GET or HEAD
 * request and hands it to execute with the status codes it accepts, then reads the returned
 * status. execute turns 401 and 403 into their own exceptions, and turns any other status not
 * accepted, or an I/O failure, into ResourceOperationException. Error paths drain the response
 * body through readResponseBodyAsString, and list decodes a JSON array with Gson.
 */
package com.sap.cloud.resources.filemanagement.client.impl;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sap.cloud.resources.filemanagement.client.AuthenticationException;
import com.sap.cloud.resources.filemanagement.client.BasicResourceInfo;
import com.sap.cloud.resources.filemanagement.client.ResourceManager;
import com.sap.cloud.resources.filemanagement.client.ResourceNotFoundException;
import com.sap.cloud.resources.filemanagement.client.ResourceOperationException;
import com.sap.cloud.resources.filemanagement.client.UnauthorizedException;
import com.sap.cloud.resources.filemanagement.client.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ResourceManagerImpl implements ResourceManager {

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	
	private static final String EXECUTION_FAILED_MESSAGE = "Command execution failed";
	
	static final String RESPONSE_CANNOT_BE_PARSED = "Cannot parse response from server";
	
	private static final Logger LOGGER = Logger.getLogger(ResourceManagerImpl.class);

	private static final String RESOURCE_MANAGER_URL_PATTERN = "/resources/v1/accounts/{0}/files/";

	private HttpClient httpClient;
	
	/**
	 * Ends in '/', so each request appends the resource name to it as is.
	 */
	private String resourceManagerURL;

	public ResourceManagerImpl(HttpClient httpClient, URL landscapeURL, String subaccountName) throws MalformedURLException {
		this.httpClient = httpClient;
		this.resourceManagerURL = getResourceManagerURL(landscapeURL, subaccountName);
	}

	@Override
	public void upload(String resourceName, File resource) throws ValidationException, ResourceOperationException, UnauthorizedException {
		String url = resourceManagerURL + resourceName;
		HttpPut request = new HttpPut(url);
		request.addHeader(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
		
		// The entity declares no content type itself, so the header added above supplies
		// application/octet-stream.
		request.setEntity(new FileEntity(resource, (ContentType) null));
		
		// Only 204 counts as success for an upload.
		execute(request, HttpStatus.SC_NO_CONTENT);
	}


	@Override
	public void delete(String resourceName) throws ResourceNotFoundException, ResourceOperationException, UnauthorizedException {
		String url = resourceManagerURL + resourceName;
		HttpDelete request = new HttpDelete(url);
		
		// 404 is accepted here so it can become ResourceNotFoundException below rather than the
		// generic failure.
		HttpResponse response = execute(request, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_NOT_FOUND);
		
		int statusCode =  response.getStatusLine().getStatusCode();
		if(statusCode == HttpStatus.SC_NOT_FOUND) {
			// Consumes the body to release the connection before throwing.
			readResponseBodyAsString(response);
			throw new ResourceNotFoundException("Requested resource was not found");
		}
	}

	@Override
	public BasicResourceInfo[] list() throws ResourceOperationException, UnauthorizedException {
		HttpGet request = new HttpGet(resourceManagerURL);
		// A 404 is accepted and gives an empty array through readListResponse rather than an
		// error.
		HttpResponse response = execute(request, HttpStatus.SC_OK, HttpStatus.SC_NOT_FOUND);

		try {
			return readListResponse(response);		
		} catch (IOException e) {
			throw new ResourceOperationException(RESPONSE_CANNOT_BE_PARSED, e);
		} catch (JsonParseException e) {
			throw new ResourceOperationException(RESPONSE_CANNOT_BE_PARSED, e);
		}	
	}

	@Override
	public boolean exists(String resourceName) throws ResourceOperationException {
		String url = resourceManagerURL + resourceName;
		HttpHead request = new HttpHead(url);

		// HEAD gets 204 when the resource exists and 404 when it does not; any other status throws
		// from execute.
		HttpResponse response = execute(request, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_NOT_FOUND);
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == HttpStatus.SC_NO_CONTENT) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the response unread for an accepted status, so the caller must read or release its
	 * body. A null array accepts every status except 401 and 403, and an empty array accepts none.
	 * Example: delete passes 204 and 404, so a 500 drains the body and throws "Command execution
	 * failed: " followed by the reason phrase.
	 */
	private HttpResponse execute(HttpUriRequest request, int... validStatusCodes) throws ResourceOperationException, UnauthorizedException, AuthenticationException {
		try {			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executing " + request.getRequestLine());
			}
			
			HttpResponse response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			String reasonPhrase = statusLine.getReasonPhrase();
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Result: " + statusLine);
			}
			
			// 401 and 403 are checked before the accepted list, so they throw even if a caller
			// lists them. For 401 only the reason phrase is kept and the body is discarded.
			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				readResponseBodyAsString(response);
				throw new AuthenticationException(reasonPhrase);
			}
			
			if (statusCode == HttpStatus.SC_FORBIDDEN) {
				// For 403 the body text, or the parse-failure text, becomes the message.
				throw new UnauthorizedException(readResponseBodyAsString(response));
			}

			boolean valid = true;
			if (validStatusCodes != null) {
				valid = false;
				for (int validStatusCode : validStatusCodes) {
					if (statusCode == validStatusCode) {
						valid = true;
						break;
					}
				}
			}

			if (!valid) {
				readResponseBodyAsString(response);
				throw new ResourceOperationException(EXECUTION_FAILED_MESSAGE + ": " + reasonPhrase);
			}

			return response;
		} catch (IOException e) {
			// Network and protocol failures keep their cause.
			throw new ResourceOperationException(EXECUTION_FAILED_MESSAGE, e);
		}
	}	

	/**
	 * Keeps the protocol and port, prefixes the host with "deployment." and fills the account into
	 * the path. For example, host h and account acme give host deployment.h and path
	 * /resources/v1/accounts/acme/files/. A port of -1 (none given) stays absent.
	 */
	private String getResourceManagerURL(URL landscapeURL, String subaccountName) throws MalformedURLException {
		URL url = new URL(landscapeURL.getProtocol(), "deployment." + landscapeURL.getHost(), landscapeURL.getPort(), MessageFormat
				.format(RESOURCE_MANAGER_URL_PATTERN, subaccountName));
		return url.toExternalForm();
	}
	
	// Returns RESPONSE_CANNOT_BE_PARSED when there is no body or it cannot be read
	private String readResponseBodyAsString(HttpResponse response) {
		String result = RESPONSE_CANNOT_BE_PARSED;
		
		HttpEntity entity = response.getEntity();

		try {
			if (entity != null) {
				result = EntityUtils.toString(entity);
			}
		} catch (IOException e) {
			LOGGER.error("An error occurred while parsing the response body as string", e);
		} finally {
			// The entity is consumed even when reading failed, so the connection is released.
			try {
				EntityUtils.consume(entity);
			} catch (IOException e) {
				LOGGER.warn("An error occurred while consuming the http response entity", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Parses only a 200 body; any other status, here 404, has its entity consumed instead. A
	 * missing entity, or a body that Gson reads as null, is replaced by a zero-length array, so
	 * callers never receive null.
	 */
	private BasicResourceInfo[] readListResponse(HttpResponse response) throws IOException, JsonParseException {
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();

		BasicResourceInfo[] list = null;
		
		if (entity != null && statusCode==HttpStatus.SC_OK) {
			InputStreamReader reader = null; 
			
			try {
				// Decodes as UTF-8 whatever charset the server declares.
				reader = new InputStreamReader(entity.getContent(), "UTF-8");
				list = new Gson().fromJson(reader, BasicResourceInfo[].class);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} else {
			EntityUtils.consume(entity);
		}
		
		if (null == list) {
			list = new BasicResourceInfo[0];
		}
		
		return list;
	}
}
