/*
 * Groups the helpers the gateway shares: sleeping and quiet closing, db name parsing, encoding of
 * lists and comma-separated strings, CMIS property and content stream shortcuts, hashing, and
 * logging. Shared static state is small: the list encoder, a counter per message that limits
 * logErrorSeveralTimes for the life of the process, a random generator, and a volatile printer.
 * Once setOutputPrinter has set that printer, printlnToOutput uses it in place of standard out.
 */
package com.sap.ecm.gateway.commons.util;

import com.sap.ecm.gateway.commons.api.CommandPrinter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Static helpers used all over the server.
 */
public class EcmUtils {

	private static final Logger logger = Logger.getLogger(EcmUtils.class);

	/** Stands for a null value inside an encoded list (the encoder does not allow null or empty). */
	public static final String NULL_STRING = "#null#";
	/** Stands for an empty value inside an encoded list. */
	public static final String EMPTY_STRING = "#empty#";

	/**
	 * Content dbs are named dbc_<repository>_<suffix> and meta data dbs db_<repository>_<suffix>.
	 * The parsers below rely on these prefixes and take the last underscore as the separator.
	 */
	private static final String CONTENT_DB_PREFIX = "dbc_";
	private static final String META_DATA_DB_PREFIX = "db_";
	/**
	 * Marker, compared without case, that commaSeparatedStringToListWithNoneHandling turns into an
	 * empty list.
	 */
	private static final String NONE = "none";

	/**
	 * Used by encodeList and decodeToList, and through them by InternalConfigEntry values.
	 */
	private static final ConfigurableEncoder encoder = new ConfigurableEncoder(' ', '&', '+');
	private static final ConfigurableEncoder outerEncoder = new ConfigurableEncoder('|', '#', '*');

	/**
	 * Counts logErrorSeveralTimes calls per message text. Entries are never removed, so each limit
	 * holds for as long as the process runs.
	 */
	private static final Map<String, AtomicInteger> logCounter = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Volatile, so a printer set on one thread is seen by other threads that call printlnToOutput.
	 */
	private static volatile CommandPrinter outputPrinter = null;

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the sleep cleared, so callers further up can still
			// see the interruption; the method just returns early.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(long millis, int nanos) {
		try {
			Thread.sleep(millis, nanos);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Only IOException is caught and logged. A RuntimeException from close still
				// propagates, unlike in closeNoException.
				AbstractTracer.logError(logger, "close failed", e, null, null);
			}
		}
	}

	public static void closeNoException(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignored on purpose
			}
		}
	}

	/**
	 * A new object id whose hex digits are reversed, so that ids created one after another do not
	 * share a prefix.
	 */
	public static String createReverseObjectId(boolean forContent) {
		// Reversing moves the fast-changing low digits of the ObjectId to the front; the result
		// keeps the 24 hex digits.
		return new StringBuilder(ObjectId.get().toString()).reverse().toString();
	}

	public static ContentInputStream mapStream(ContentStream contentStream, Long maxSizeAllowed, boolean virusScan,
			boolean virusScannerAllowFailure, String vsProfileName, String repositoryId, List<String> hashProfiles,
			EcmContext context) {
		// When there is no content, the result is null rather than an empty stream.
		if (contentStream == null || contentStream.getStream() == null) {
			return null;
		}
		// A stream that is already a ContentInputStream is returned as it is. It is not wrapped a
		// second time and keeps the size, scan and hash settings it was built with.
		if (contentStream.getStream() instanceof ContentInputStream) {
			return (ContentInputStream) contentStream.getStream();
		}
		// A null limit is passed on as -1.
		long maxSize = maxSizeAllowed == null ? -1 : maxSizeAllowed.longValue();
		try {
			return new ContentInputStream(contentStream.getStream(), contentStream.getFileName(),
					contentStream.getMimeType(), EcmConfig.getTmpDir(false), EcmConfig.getMaxFileSizeInMemoryOrDefaultInBytes(),
					maxSize, false, virusScan, virusScannerAllowFailure, vsProfileName, hashProfiles, repositoryId, context);
		} catch (NoSuchAlgorithmException e) {
			// hashProfiles named a digest the platform does not have; this is reported as an
			// invalid argument of the CMIS call.
			throw new CmisInvalidArgumentException("Unknown hash algorithm: " + e.getMessage(), e);
		}
	}

	/** The repository id inside a content or meta data db name, e.g. "dbc_r1_abc" gives "r1". */
	public static String getRepositoryIdFromDbName(String dbName) {
		String rest;
		if (dbName.startsWith(CONTENT_DB_PREFIX)) {
			rest = dbName.substring(CONTENT_DB_PREFIX.length());
		} else if (dbName.startsWith(META_DATA_DB_PREFIX)) {
			rest = dbName.substring(META_DATA_DB_PREFIX.length());
		} else {
			throw new CmisRuntimeException("invalid db name: " + dbName);
		}
		// The last underscore separates repository id from suffix, so an id that contains
		// underscores survives: "db_r_1_x" gives "r_1". A position of 0 or -1, as in "dbc__x" or
		// "dbc_abc", is rejected.
		int pos = rest.lastIndexOf('_');
		if (pos <= 0) {
			throw new CmisRuntimeException("invalid db name: " + dbName);
		}
		return rest.substring(0, pos);
	}

	public static boolean isContentDbName(String dbName) {
		return dbName != null && dbName.startsWith(CONTENT_DB_PREFIX);
	}

	public static void verifyContentDbName(String contentDbName) {
		if (!isContentDbName(contentDbName)) {
			throw new CmisRuntimeException("invalid content db name: " + contentDbName);
		}
	}

	/**
	 * The content db name that belongs to a meta data db: "db_r1_x" gives "dbc_r1_x"; for a mixed db
	 * the id comes from the collection uuid ("ecm_r1_x").
	 */
	public static String getContentDbName(String repositoryId, String dbName, String uuidForCollections) {
		if (isContentDbName(dbName)) {
			return dbName;
		}
		// For a meta data name only the prefix is swapped; repository and suffix are kept.
		if (dbName.startsWith(META_DATA_DB_PREFIX)) {
			return CONTENT_DB_PREFIX + dbName.substring(META_DATA_DB_PREFIX.length());
		}
		if (uuidForCollections == null) {
			throw new CmisRuntimeException("invalid db name: " + dbName);
		}
		// Only the part after the uuid's last underscore is kept: uuid "col_7f" with repository
		// "r1" gives "dbc_r1_7f". A uuid without an underscore is used whole.
		String id = uuidForCollections.substring(uuidForCollections.lastIndexOf('_') + 1);
		return CONTENT_DB_PREFIX + repositoryId + "_" + id;
	}

	/**
	 * Notes (debug log) an access that does not pass through the given reader or writer class; the
	 * access itself goes on.
	 */
	public static void checkIfNestedInReaderOrWriter(String className) {
		// The stack walk is costly, so it runs only when debug logging is on; otherwise nothing is
		// checked.
		if (!logger.isDebugEnabled()) {
			return;
		}
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().equals(className)) {
				return;
			}
		}
		logger.debug("access not nested in " + className);
	}

	public static String encodeList(List<String> values) {
		return encoder.encodeList(values);
	}

	public static List<String> decodeToList(String encoded) {
		return encoder.decodeToList(encoded);
	}

	/** Encodes a list of lists (e.g. index definitions) to one string per inner list. */
	public static List<String> encode(List<List<String>> lists) {
		List<String> result = new ArrayList<String>();
		for (List<String> next : lists) {
			result.add(encodeList(next));
		}
		return result;
	}

	public static List<List<String>> decode(List<String> encodedLists) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (String next : encodedLists) {
			result.add(decodeToList(next));
		}
		return result;
	}

	/**
	 * Turns null and "" into markers, and fromValueOrNullString turns them back, so both survive
	 * list encoding: null becomes "#null#" and then null again, "" becomes "#empty#" and then ""
	 * again.
	 */
	public static String valueOrNull(String value) {
		if (value == null) {
			return NULL_STRING;
		}
		if (value.length() == 0) {
			return EMPTY_STRING;
		}
		return value;
	}

	public static String fromValueOrNullString(String value) {
		if (value == null || NULL_STRING.equals(value)) {
			return null;
		}
		if (EMPTY_STRING.equals(value)) {
			return "";
		}
		return value;
	}

	public static List<String> commaSeparatedStringToList(String value) {
		List<String> result = new ArrayList<String>();
		if (value == null) {
			return result;
		}
		// Each piece is trimmed and blank pieces are dropped: " a, ,b " gives [a, b], and null
		// gives an empty list.
		for (String next : value.split(",")) {
			String trimmed = next.trim();
			if (trimmed.length() > 0) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/** Like commaSeparatedStringToList, but null stays null (no change) and "none" gives an empty list. */
	public static List<String> commaSeparatedStringToListWithNoneHandling(String value) {
		if (value == null) {
			return null;
		}
		if (NONE.equalsIgnoreCase(value.trim())) {
			return new ArrayList<String>();
		}
		// Only the whole value is compared with "none"; "none,a" is split as usual into [none, a].
		return commaSeparatedStringToList(value);
	}

	public static Set<String> commaSeparatedStringToSet(String value) {
		// LinkedHashSet drops duplicates but keeps the order in which values first appear: "b,a,b"
		// gives [b, a].
		return new LinkedHashSet<String>(commaSeparatedStringToList(value));
	}

	public static String getCollectionAsCommaSeparatedString(Collection<?> values) {
		// null stays null and an empty collection gives "". Elements are appended as Objects, so a
		// null element becomes the text "null".
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object next : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(next);
		}
		return sb.toString();
	}

	public static String stringListToCommaSeparatedString(List<String> values) {
		return getCollectionAsCommaSeparatedString(values);
	}

	public static String stringArrayToString(String[] values) {
		// Unlike getCollectionAsCommaSeparatedString, a null array gives the text "null", not
		// null.
		if (values == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (String next : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(next);
		}
		return sb.toString();
	}

	public static Object firstValueOrNull(ObjectData objectData, String propertyId) {
		return objectData == null ? null : firstValueOrNull(objectData.getProperties(), propertyId);
	}

	public static Object firstValueOrNull(Properties properties, String propertyId) {
		// A missing level (no properties, no property map, no such property) gives null instead of
		// an exception.
		if (properties == null || properties.getProperties() == null) {
			return null;
		}
		PropertyData<?> data = properties.getProperties().get(propertyId);
		return data == null ? null : data.getFirstValue();
	}

	public static ContentStream createContentStream(String text) {
		return createContentStream(text, "text/plain", "content.txt");
	}

	public static ContentStream createContentStream(String text, String mimeType, String fileName) {
		byte[] bytes = getBytesAsUtf8(text);
		// The length is the UTF-8 byte count, not the character count: "é" is 1 character but
		// gives length 2.
		return new ContentStreamImpl(fileName, BigInteger.valueOf(bytes.length), mimeType, new ByteArrayInputStream(bytes));
	}

	public static byte[] getBytesAsUtf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static String contentToString(ContentStream contentStream, boolean closeStream) {
		InputStream in = contentStream.getStream();
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			char[] buffer = new char[4096];
			int n;
			// Decodes as UTF-8 whatever the mime type is, and reads until read signals the end
			// with -1.
			while ((n = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new CmisRuntimeException("could not read content", e);
		} finally {
			// Closes only when asked, so the caller can keep using the stream or close it later; a
			// failure on close is ignored.
			if (closeStream) {
				closeNoException(in);
			}
		}
	}

	public static StringBuilder readFile(File file) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a '\n', the last one too, so "a\r\nb" is read back as "a\nb\n".
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new CmisRuntimeException("could not read file " + file, e);
		} finally {
			closeNoException(reader);
		}
		return sb;
	}

	/** Hash values as CMIS content stream hash property values, e.g. "{sha-256}ab12..". */
	public static List<String> getHashesAsPropValues(Map<String, DigestInputStream> digestMap, long length) {
		List<String> result = new ArrayList<String>();
		// Keys are lower-cased and values written as hex: key "SHA-256" gives "{sha-256}" followed
		// by 64 hex digits. The order follows the HashMap, so it is not fixed.
		for (Entry<String, byte[]> next : getHashes(digestMap, length).entrySet()) {
			result.add("{" + next.getKey().toLowerCase(Locale.ENGLISH) + "}" + toHex(next.getValue()));
		}
		return result;
	}

	public static Map<String, byte[]> getHashes(Map<String, DigestInputStream> digestMap, long length) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		if (digestMap != null) {
			for (Entry<String, DigestInputStream> next : digestMap.entrySet()) {
				// digest() covers the bytes read through the stream so far and then resets the
				// digest, so a second call hashes only bytes read after the first call.
				result.put(next.getKey(), next.getValue().getMessageDigest().digest());
			}
		}
		return result;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Writes two lower-case hex digits per byte, high nibble first. Masking with 0xf keeps
			// negative bytes correct: (byte)0xAB gives "ab".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/** Throws CmisInvalidArgumentException for a hash algorithm the platform does not know. */
	public static void checkHashProfiles(List<String> hashProfiles) {
		if (hashProfiles == null) {
			return;
		}
		for (String next : hashProfiles) {
			try {
				// getInstance only tests that the algorithm is available; the digest it returns is
				// thrown away.
				MessageDigest.getInstance(next);
			} catch (NoSuchAlgorithmException e) {
				throw new CmisInvalidArgumentException("Unknown hash algorithm: " + next);
			}
		}
	}

	public static boolean returnOrThrowExcpetion(boolean result, boolean throwException) {
		// Throws only when asked to and the result is false; in every other case the result is
		// passed through.
		if (throwException && !result) {
			throw new CmisRuntimeException("objects differ");
		}
		return result;
	}

	public static String formatDate(long time) {
		// Builds a new SimpleDateFormat on each call, because instances are not thread safe. It
		// uses the JVM's default time zone: 0 gives "1970-01-01 00:00:00.000" under UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	public static void setOutputPrinter(CommandPrinter printer) {
		outputPrinter = printer;
	}

	public static void printlnToOutput(String line) {
		// Read once into a local, so the null check and the call use the same printer even if
		// another thread changes it.
		CommandPrinter printer = outputPrinter;
		if (printer != null) {
			printer.println(line);
		} else {
			System.out.println(line);
		}
	}

	public static String getFileNameOrEmpty(ContentStream contentStream) {
		if (contentStream == null || contentStream.getFileName() == null) {
			return "";
		}
		return contentStream.getFileName();
	}

	public static String getRepTenantIndex(String repositoryId, String tenant) {
		return EcmUtilsApi.getRepTenantIndex(repositoryId, tenant);
	}

	public static String getAccountRepTenantUserIndex(String account, String repositoryId, String tenant, String user) {
		return EcmUtilsApi.getAccountRepTenantUserIndex(account, repositoryId, tenant, user);
	}

	/** Only folders have a path; it is computed when the filter asks for it and no hint forbids it. */
	public static boolean shouldExtractPath(TypeDefinition typeDef, String filter, boolean hintNoPath) {
		// Non-folders, unknown types and an explicit hint never get a path, whatever the filter
		// says.
		if (hintNoPath || typeDef == null || typeDef.getBaseTypeId() != BaseTypeId.CMIS_FOLDER) {
			return false;
		}
		// A missing or empty filter, or "*", selects every property, the path included.
		if (filter == null || filter.trim().length() == 0 || filter.trim().equals("*")) {
			return true;
		}
		for (String next : filter.split(",")) {
			// Each entry is matched exactly after trimming: "cmis:name, cmis:path" matches,
			// "cmis:Path" does not.
			if (next.trim().equals(PropertyIds.PATH)) {
				return true;
			}
		}
		return false;
	}

	/** A mime type without a "type/subtype" form. */
	public static boolean isInvalidMimeType(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		// null counts as valid. "text", "/plain" and "text/" are invalid because the slash is
		// missing, comes first, or comes last.
		int pos = mimeType.indexOf('/');
		return pos <= 0 || pos == mimeType.length() - 1;
	}

	/** Logs the message at most maxTimes times. */
	public static void logErrorSeveralTimes(Logger log, int maxTimes, String message, Throwable e, String repositoryId,
			EcmContext context) {
		// There is one counter per distinct message text, so a message that embeds changing ids or
		// numbers gets a new counter each time.
		AtomicInteger counter = logCounter.get(message);
		if (counter == null) {
			counter = new AtomicInteger();
			logCounter.put(message, counter);
		}
		// With maxTimes 3, the first three calls log and every later call is dropped without a
		// trace.
		if (counter.incrementAndGet() <= maxTimes) {
			AbstractTracer.logError(log, message, e, repositoryId, context);
		}
	}

	/** A name usable as a file name: characters other than letters, digits, '.', '-' and '_' become '_'. */
	public static String getNormalizedName(String name) {
		// "a b/c.txt" gives "a_b_c.txt". Each character that does not match, non-ASCII letters
		// included, becomes one '_'.
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** The user, or the simple name of the calling class when no user is given. */
	public static String getReplacementIfNull(Class<?> clazz, String user) {
		return user != null ? user : clazz.getSimpleName();
	}

	private static final Random random = new Random();

	/** Random letters, between size and upperSize characters long. */
	public static String generateString(int size, int upperSize) {
		// Size 3 and upperSize 5 give 3 plus nextInt(3), so 3 to 5 characters; an upperSize not
		// above size gives exactly size characters.
		int length = upperSize > size ? size + random.nextInt(upperSize - size + 1) : size;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Only lower-case ASCII letters a to z are used.
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}
}
