package com.sap.ecm.gateway.content;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Process-wide cache of whole document contents, keyed by content id only, so ids must be unique
 * across content stores.
 */
public class ContentCache {

	private static Logger logger = Logger.getLogger(ContentCache.class);

	private static HashMap<String, byte[]> contentCache = new HashMap<String, byte[]>();
	private static long storedContentSize = 0;

	/**
	 * gets the content from the cache or from the store
	 * 
	 * @param maxCacheSizeInByteString
	 *            the maximum cache size stored in bytes
	 * @param contentDbName
	 *            name of the CMIS content store
	 * @param contentId
	 *            id of the content
	 * @param contentSize
	 *            size of the requested data
	 * @param offset
	 *            bytes to skip at begining
	 * @param length
	 *            maximum number of bytes to read
	 * @param useContentStore
	 *            passed on to the content store fetch
	 * @param contentKey
	 *            content key passed on to the content store fetch
	 * @param context
	 *            tracing context
	 * 
	 * @return the document content
	 */
	public static InputStream findContent(String maxCacheSizeInByteString, String contentDbName, String contentId, BigInteger contentSize, BigInteger offset, BigInteger length, boolean useContentStore, String contentKey, EcmContext context) {
		long maxCacheSize = Long.parseLong(maxCacheSizeInByteString);
		// Only full reads of content whose size is known and within the limit are cached; ranged
		// requests and oversized content always go to the store.
		if (contentSize == null || contentSize.longValue() > maxCacheSize || (offset != null && offset.intValue() != 0)
				|| (length != null))
			return ContentDispatcher.fetchContentFromStore(contentDbName, contentId, contentSize, offset, length, useContentStore, contentKey, context);

		byte[] content = getContent(contentId);
		if (content != null)
			return new ByteArrayInputStream(content);

		InputStream tmpInputStream = ContentDispatcher.fetchContentFromStore(contentDbName, contentId, contentSize, offset, length,
				useContentStore, contentKey, context);
		try {
			content = IOUtils.toByteArray(tmpInputStream);
			setContent(maxCacheSize, contentId, content, context);
			return new ByteArrayInputStream(content);
		} catch (IOException e) {
			throw Tracer.createCmisRuntimeException("problem with space " + contentDbName + " and id " + contentId, null, context, e, false, logger);
		} finally {
			IOUtils.closeQuietly(tmpInputStream);
		}
	}

	static synchronized void setContent(long maxCacheSize, String contentId, byte[] content, EcmContext context) {
		// When the new entry would exceed the limit, the whole cache is dropped rather than
		// evicting entries. Example: limit 100, stored 90, new 20 gives an empty cache holding
		// only the new 20.
		if (content.length + storedContentSize > maxCacheSize) {
			AbstractTracer.logWarning(logger, "EcmContentCache cleared", context);
			contentCache.clear();
			storedContentSize = 0;
		}
		// Storing an id that is already present adds its size again, so storedContentSize can
		// exceed the real total until the next clear.
		contentCache.put(contentId, content);
		storedContentSize += content.length;
	}

	private static synchronized byte[] getContent(String contentId) {
		return contentCache.get(contentId);
	}

}
