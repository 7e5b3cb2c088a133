/*
 * Answers HTTP requests in memory instead of over the network: a POST keeps the body of its
 * byte-array entity, and a later GET returns those bytes wrapped in a JSON object, or status 404
 * if nothing has been stored yet. The stored bytes sit in one field shared by all calls on an
 * instance, so each POST replaces the previous body and setContent can seed it directly.
 * getLocalConfigServiceContent builds a JSON configuration holding a single password stamped with
 * the current time.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class TestConfigService extends CloudService 
{	
	/**
	 * Serialized by Gson from its private fields, so renaming a field changes the JSON key it is
	 * written under.
	 */
	@SuppressWarnings("unused") // Accessed via GSON
	public static class Configuration 
	{
		@SuppressWarnings("unused") // Accessed via GSON
		public static class Password
		{
			private String value;
			private long sinceMillis;
			
			public Password(String password, long since)
			{
				value = password;
				sinceMillis = since;
			}
			/**
			 * No-argument constructor lets Gson create instances when reading JSON.
			 */
			@SuppressWarnings("unused")
			private Password()
			{}
		};
		
		private List<Password> passwords;
		private Boolean transcryptionActive;
		private String password;

		public Configuration(List<Password> passwords, Boolean transcryptionActive, String password)
		{
			this.passwords = passwords;
			this.transcryptionActive = transcryptionActive;
			this.password = password;
		}
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException 
	{
		if (request instanceof HttpPost)
		{
			return post((HttpPost) request);
		}
		if (request instanceof HttpGet)
		{
			return get((HttpGet) request);
		}
		// Requests other than POST and GET get a null response rather than an error status.
		return null;
	}

	private byte [] content;

	private HttpResponse post(HttpPost request) throws IOException 
	{
        // Throws ClassCastException if the POST carries any entity other than ByteArrayEntity.
        ByteArrayEntity entity = (ByteArrayEntity) request.getEntity();
        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
        IOUtils.copy(entity.getContent(), contentStream);
        content = contentStream.toByteArray();
		return getResponse(HttpStatus.SC_OK);
	}

	private HttpResponse getResponse(int statusCode) 
	{
		StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("http", 0, 0), statusCode, "%REASON_PHRASE%");
		return new BasicHttpResponse(statusLine);
	}

	private HttpResponse get(HttpGet request) throws IOException 
	{
		HttpResponse result;
		if (content != null)
		{
			result = getResponse(HttpStatus.SC_OK);
	        result.setEntity(new ByteArrayEntity(getRawContent()));
		}
		else
		{
			result = getResponse(HttpStatus.SC_NOT_FOUND);
		}
		return result;
	}

	/**
	 * Gson writes the byte array as a JSON number array under the key content, e.g. the bytes
	 * {1,2} become {"content":[1,2]}.
	 */
	private byte [] getRawContent() throws IOException 
	{
		Content record = new Content();
		record.content = content;
		try 
		{
			return new Gson().toJson(record).getBytes("ISO-8859-1");
		} 
		catch (UnsupportedEncodingException exc) 
		{
			throw new IOException(exc);
		}
	}
	
	private static class Content
	{
		public byte [] content;
	}
	
	public static byte [] getLocalConfigServiceContent(String password) 
	{
		Configuration config = new Configuration(
				Collections.singletonList(new Configuration.Password(password, System.currentTimeMillis())), 
				false, null);
		try 
		{
			String asString = new Gson().toJson(config);
			return asString.getBytes("ISO-8859-1");
		} 
		catch (UnsupportedEncodingException exc) 
		{
			// Returns null instead of throwing if the charset is unavailable, so callers must
			// handle a null result.
			return null;
		}
	}

	public void setContent(byte [] content)
	{
		this.content = content;
	}
}
