/*
 * Wraps one HTTP response with the request that produced it and the command that sent it, and
 * reads the response's MIME type and body text on first use. Each public read checks its own "set"
 * flag, reads from the entity once, stores the value and returns the stored value on later calls.
 * A null result is stored as well, so a missing entity or a failed read is not retried. This
 * matters for the body, because EntityUtils.toString consumes the entity's stream and a second
 * read may get nothing.
 */
package com.sap.ecm.consolecommands;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Wraps the {@link HttpResponse}, {@link HttpUriRequest} along with {@link AbstractCommand}
 * instance.
 *
 *
 */
public class HttpResponseContext {

     private HttpResponse response;

     private HttpUriRequest  httpUriRequest;

     private AbstractCommand command;

     /**
      * Set when the MIME type has been read once. The value alone can't show this, because null is
      * also a valid read result.
      */
     private boolean contentTypeSet = false;

     private String contentTypeValue = null;

     /**
      * Same role as contentTypeSet, for the body text, which can also be null after a read.
      */
     private boolean contentStringSet = false;

     private String contentString;

     private Logger LOGGER = Logger.getLogger(com.sap.ecm.consolecommands.HttpResponseContext.class);

     public HttpResponseContext(HttpResponse response, HttpUriRequest httpUriRequest, AbstractCommand command) {
          this.response = response;
          this.httpUriRequest = httpUriRequest;
          this.command = command;
     }

     public AbstractCommand getCommand() {
          return this.command;
     }

     private String getContentTypeValue() {
          return this.contentTypeValue;
     }

     private void setContentTypeValue(String contentTypeValue) {
          this.contentTypeSet = true;
          this.contentTypeValue = contentTypeValue;
     }

     private String getContentString() {
          return this.contentString;
     }

     private void setContentString(String contentString) {
          this.contentStringSet = true;
          this.contentString = contentString;
     }

     public int getStatusCode() {
          return this.response.getStatusLine().getStatusCode();
     }

     public HttpResponse getResponse() {
          return response;
     }

     public HttpUriRequest getHttpUriRequest() {
          return httpUriRequest;
     }

     /**
      * Reads the MIME type on first call only. For example, a "text/plain; charset=UTF-8" header
      * yields "text/plain", without parameters.
      */
     public String getResponseContentTypeValue() {
          if (!contentTypeSet) {
               setContentTypeValue(readContentTypeValue());
          }

          return getContentTypeValue();
     }

     private String readContentTypeValue() {
          String contentTypeValue = null;
          if (response != null && response.getEntity() != null) {
               contentTypeValue = EntityUtils.getContentMimeType(response.getEntity());
          }

          return contentTypeValue;
     }

     /**
      * The first call reads and consumes the entity. Later calls return the stored text, even if
      * it is null.
      */
     public String getResponseContentString() {
          if (!contentStringSet) {
               setContentString(readContentString());
          }

          return getContentString();
     }

     private String readContentString() {
          if (response != null && response.getEntity() != null) {
               // Only a declared length of exactly 0 returns early. An unknown length (-1) still
               // goes on to read the stream.
               if (response.getEntity().getContentLength() == 0) {
                    return null; // there is no string to read
               }
               HttpEntity entity = response.getEntity();
               try {
                    String contentString = EntityUtils.toString(entity);
                    // Text that is only whitespace, such as "  \n", becomes null, so callers see
                    // the same result as for an empty body.
                    if (contentString != null && contentString.trim().length() == 0) {
                         contentString = null;
                    }
                    return contentString;
               } catch (IOException e) {
                    // The failure is logged with the request and turned into null, so the caller
                    // can't tell it from an empty body.
                    LOGGER.error("An unexpected exception occurred while reading the content of httpResponse.getEntity() for "
                                      + httpUriRequest.toString() + ".", e);
                    return null;
               }
          }

          return null;
     }

}
