/*
 * Implements a file-based content store that places each content id in a directory tree under one
 * of several partitions, and routes reads and writes through per-space encryption keys. A content
 * id ends in '-' plus its partition, and getIdPath turns it into the partition root, a
 * distributor-chosen content path and the id itself. Callers pass keys as an optional '{dddd}'
 * partition prefix followed by the encrypted key and salt. The prefix selects which verification
 * hash MetadataManager supplies, KeyManager decrypts the key against that hash, and Encryptor
 * builds the Cipher handed to ContentStore. write asks PartitionManager for a partition and moves
 * to another one after a PartitionException, while space, partition and master-password operations
 * are delegated to PartitionManager, PasswordManager and file operations on the partition roots.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.RewindableInputStream;
import com.sap.ecm.gateway.multidc.MultiDcClient;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.MasterPasswordConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.log4j.Logger;

public class Mediator extends Store {

	private static Logger LOG = Logger
			.getLogger(Mediator.class);

	/**
	 * Maps partition names to root directories and answers which ones are active, writable or
	 * deletable; it is also handed to ContentStore.write and to MetadataManager.
	 */
	private PartitionManager partitionManager;
	/**
	 * Produces the distribution part of new ids and the space, content and time sub-paths below a
	 * partition root.
	 */
	private Distributor distributor;
	private Compressor compressor;
	/**
	 * Creates keys, verification hashes and per-id ciphers; keyManager is built around this same
	 * instance.
	 */
	private Encryptor encryptor;
	private KeyManager keyManager;
	/**
	 * Built in the constructor from the master-password configuration and shared with keyManager,
	 * so both work from the same password list.
	 */
	private PasswordManager passwordManager;
	private ContentStore contentStore;
	/**
	 * Stores and returns the per-partition, per-space verification hash that key decryption and
	 * key validation are checked against.
	 */
	private MetadataManager metadataManager;

	/**
	 * Directory names directly below a partition root: live spaces sit under SPACES, recycled
	 * spaces under RECYCLED, and getRecyclingPath converts one to the other by text replacement.
	 */
	private static final String RECYCLED = "recycled";
    private static final String SPACES = "spaces";
    
    /**
     * Braces that enclose the partition name at the start of a key string, e.g. '{0001}' in
     * '{0001}KeyString'.
     */
    private static final char KEY_SEPARATOR_BASE64_PREFIX  =  '{';
    private static final char KEY_SEPARATOR_BASE64_POSTFIX =  '}';
    
    /**
     * The whole key string must match: an optional brace-enclosed prefix of exactly four digits,
     * then one or more characters that are not braces. '{0001}abc' and 'abc' match; '{01}abc',
     * '{0001}' and the empty string do not. Because braces are barred after the prefix, in a
     * matching string the first '}' always ends the prefix.
     */
    public static final String REGEX_PARTITION_NAME_PATTERN = "(\\" + KEY_SEPARATOR_BASE64_PREFIX + "\\p{Digit}{4}\\" + KEY_SEPARATOR_BASE64_POSTFIX + ")?[^\\" + KEY_SEPARATOR_BASE64_PREFIX + "\\" + KEY_SEPARATOR_BASE64_POSTFIX + "]+";
	
	/**
	 * keyManager is built from the same passwordManager and encryptor held here, and
	 * metadataManager from the same partitionManager and distributor, so all lookups agree on
	 * partitions and passwords.
	 */
	Mediator(PartitionManager partitionManager, Distributor distributor,
			Compressor compressor, Encryptor encryptor,
			MasterPasswordConfiguration passwordConfig,
			ContentStore contentStore, PropertyFileManager propertyFileManager) {
		this.partitionManager = partitionManager;
		this.distributor = distributor;
		this.compressor = compressor;
		this.encryptor = encryptor;
		this.passwordManager = new PasswordManager(passwordConfig);
		this.keyManager = new KeyManager(passwordManager, encryptor);
		this.contentStore = contentStore;
		this.metadataManager = new MetadataManager(partitionManager,
				distributor, propertyFileManager);
	}

	/**
	 * Resolves the file path from the id alone, builds a decipher from the key string (null when
	 * no key string is given) and lets contentStore stream the file. Password failures are caught
	 * before other security failures so they get their own message; both surface as IOException.
	 */
	@Override
	public StoreInputStream read(String space,
			String partitionPrefixedEncodedKeyAndSalt, String id)
			throws IOException {
		try {
			return contentStore.read(getIdPath(space, id),
					getContentDecipher(space, partitionPrefixedEncodedKeyAndSalt, id));
		} catch (PasswordException exc) {
			throw new IOException(
					"Master password could not be retrieved from Configuration Service",
					exc);
		} catch (GeneralSecurityException exc) {
			throw new IOException("General security exception", exc);
		}
	}

	/**
	 * The id carries its own location: with id 'D-0001', the distribution section 'D' picks the
	 * content path under the space and '0001' picks the partition root, giving
	 * root(0001)/contentPath/D-0001. The partition is taken after the last '-', so a partition
	 * name containing '-' cannot be recovered from an id.
	 */
	private String getIdPath(String space, String id) {
		String contentPath = distributor.getContentPath(space,
				getDistributionSection(id));
		StringBuffer result = calcAbsolutePathPrefix(getPartitionSection(id),
				contentPath);
		result.append(id);

		return result.toString();
	}

	/**
	 * Starts from the partition root and appends each segment followed by a separator, so the
	 * result ends in a separator; the buffer is returned so callers such as getIdPath can append a
	 * file name directly.
	 */
	private StringBuffer calcAbsolutePathPrefix(String partition,
			String... segments) {
		StringBuffer result = calcAbsolutePathPrefix(partition);
		for (String segment : segments) {
			result.append(segment);
			appendNameSeparator(result);
		}

		return result;
	}

	private StringBuffer calcAbsolutePathPrefix(String partition) {
		StringBuffer result = new StringBuffer(partitionManager.getRoot(partition));
		appendNameSeparator(result);
		return result;
	}

	private static void appendNameSeparator(StringBuffer result) {
		result.append(File.separatorChar);
	}

	/**
	 * Returns null when no key string is given, and that null is passed on as the cipher.
	 * Otherwise the partition prefix chooses whose verification hash is used to decrypt the key,
	 * and a key without prefix falls back to the system partition. An InvalidKeyException from
	 * parsing or decryption is rethrown with the space name appended and the original as cause.
	 */
	private Cipher getContentDecipher(String space, String partitionPrefixedEncodedKeyAndSalt, String id)
			throws GeneralSecurityException, IOException {
		try {			
			if (partitionPrefixedEncodedKeyAndSalt == null) {
				return null;
			}
			
			String partition = extractPartition(partitionPrefixedEncodedKeyAndSalt);
			String encryptedKeyAndSalt = extractKeyAndSalt(partitionPrefixedEncodedKeyAndSalt);
			
			return encryptor.getContentDecipher(id,
					keyManager.decryptKey(encryptedKeyAndSalt, metadataManager.getVerificationHash(partition, space)));
		} catch (InvalidKeyException exc) {
			throw new InvalidKeyException(exc.getMessage() + " (space '"
					+ space + "')", exc);
		}
	}

	/**
	 * Same key and path handling as the full read, but only length bytes from offset are requested
	 * from contentStore; the decipher is still built for the id, so the range is left for
	 * contentStore to handle.
	 */
	@Override
	public StoreInputStream read(String space,
			String partitionPrefixedEncodedKeyAndSalt, String id, long offset,
			long length) throws IOException {
		try {
			return contentStore.read(getIdPath(space, id), offset, length,
					getContentDecipher(space, partitionPrefixedEncodedKeyAndSalt, id));
		} catch (PasswordException exc) {
			throw new IOException(
					"Master password could not be retrieved from Configuration Service",
					exc);
		} catch (GeneralSecurityException exc) {
			throw new IOException("General security exception", exc);
		}
	}

	/**
	 * Extract encrypted key and salt out of partitionPrefixedEncodedKeyAndSalt.
	 * 
	 * Possible key-strings: "...encrypted key string..." or "{partitionname}...encrypted key string...".
	 * Partition name shall be enclosed in KEY_SEPARATOR_BASE64_PREFIX and KEY_SEPARATOR_BASE64_POSTFIX.
	 * 
	 * @param partitionPrefixedEncodedKeyAndSalt
	 * @return encryptedKeyAndSalt
	 * @throws InvalidKeyException
	 */
	private static String extractKeyAndSalt(String partitionPrefixedEncodedKeyAndSalt) throws InvalidKeyException {
		// Trace for '{0001}abc': the key part starts at index 6, giving 'abc'. For 'abc' the start
		// is -1 and the whole string is returned as key and salt.
		int startOfEncryptedKeyAndSalt = startOfEncryptedKeyAndSalt(partitionPrefixedEncodedKeyAndSalt);
		String result;
		if (startOfEncryptedKeyAndSalt != -1) {
			result = partitionPrefixedEncodedKeyAndSalt.substring(startOfEncryptedKeyAndSalt);
		} else {
			result = partitionPrefixedEncodedKeyAndSalt;
		}
		
		return result;
	}
	
	/**
	 * Extract partition out of partitionPrefixedEncodedKeyAndSalt.
	 * 
	 * Result points to the partition string inside the partitionPrefixedEncodedKeyAndSalt.
	 * 
	 * Possible key-strings: "...encrypted key string..." or "{partitionname}...encrypted key string...".
	 * Partition name shall be enclosed in KEY_SEPARATOR_BASE64_PREFIX and KEY_SEPARATOR_BASE64_POSTFIX.
	 * 
	 * @param partitionPrefixedEncodedKeyAndSalt
	 * @return partition name or the system partition if partition is not specified explicitly
	 * @throws InvalidKeyException
	 */
	private String extractPartition(String partitionPrefixedEncodedKeyAndSalt) throws InvalidKeyException {
		// endOfPartition is the index of '}': for '{0001}abc', 6 - 1 = 5 and substring(1, 5)
		// yields '0001'. Without a prefix the start is -1, so endOfPartition is -2 and the system
		// partition is returned instead.
		int endOfPartition = startOfEncryptedKeyAndSalt(partitionPrefixedEncodedKeyAndSalt) - 1;
		String result;
		if (endOfPartition >= 0) {
			result = partitionPrefixedEncodedKeyAndSalt.substring(1, endOfPartition);
		} else {
			result = partitionManager.getSystemPartition();
		}
		
		return result;
	}

	/**
	 * Locate start of encrypted key and salt within partitionPrefixedEncodedKeyAndSalt.
	 * 
	 * Possible key-strings: "...encrypted key string..." or "{partitionname}...encrypted key string...".
	 * Partition name shall be enclosed in KEY_SEPARATOR_BASE64_PREFIX and KEY_SEPARATOR_BASE64_POSTFIX.
	 * 
	 * @param partitionPrefixedEncodedKeyAndSalt
	 * @return position of first character of encrypted key and salt, -1 if there is no partition name
	 * @throws InvalidKeyException
	 */
	private static int startOfEncryptedKeyAndSalt(String partitionPrefixedEncodedKeyAndSalt) throws InvalidKeyException {
		// Example: {0001}KeyString
		
		if (!partitionPrefixedEncodedKeyAndSalt.matches(REGEX_PARTITION_NAME_PATTERN)) {
			// Key strings that do not match the pattern, including the empty string, are handed to
			// KeyManager's non-identical-key handling before any index is computed.
			KeyManager.throwNonIdenticalKeyException();
		}

		// The returned index is one past '}', where the key part begins; -1 stays -1 to signal
		// that there is no partition prefix.
		int result = partitionPrefixedEncodedKeyAndSalt.indexOf(KEY_SEPARATOR_BASE64_POSTFIX);
		if (result != -1) { 
			result += 1;
		}
		return result;
	}
	
	@Override
	public String write(String space, ContentStoreInfo contentStoreInfo,
			RewindableInputStream stream, String repositoryId, String tenantId,	MultiDcClient multiDcClient) throws IOException {
		boolean multiDcMode = (multiDcClient != null);
		// multiDcMode only tells pickNextPartition and tryDifferentPartition whether a replication
		// client is present.
		String partition = partitionManager.pickNextPartition(multiDcMode);
		// plainKey is passed to writeInt as the partition-prefixed key string; when it is null the
		// content is written without a cipher.
		String plainKey = contentStoreInfo.getKeyWithSalt();

		// Each attempt goes through writeInt, which makes a new id ending in the partition tried,
		// so the returned id names the partition where the content finally landed. When
		// tryDifferentPartition returns null the loop ends with 'No partitions available'.
		while (partition != null) { 
			try {
				return writeInt(partition, space, plainKey, stream.getMimeType(), stream, 
						repositoryId, tenantId, multiDcClient);
			} catch (PartitionException exc) { 
				// The stream is rewound after the next partition is chosen so the retry starts
				// from the first byte. Password and other security failures end the loop at once
				// without trying another partition.
				partition = partitionManager.tryDifferentPartition(partition, exc, multiDcMode);

				// we need to rewind the stream as some data has already been written to disk
				stream.rewind();
			} catch (PasswordException exc) {
				throw new IOException(
						"Master password could not be retrieved from Configuration Service",
						exc);
			} catch (GeneralSecurityException exc) { 
				throw new IOException("General security exception", exc);
			}
		}

		throw new IOException("No partitions available for writing content");
	}

	@Override
	public void writeWithDedicatedPath(String space, String id, String clusterId, ContentStoreInfo contentStoreInfo, InputStream stream) throws IOException {
		// Unlike write, the caller supplies the id, so the partition comes from the id's suffix
		// via getIdPath and getPartition, and no other partition is tried.
		String plainKey = contentStoreInfo.getKeyWithSalt();
		String fullyQualifiedPath = getIdPath(space, id);
		String partitionId = partitionManager.getPartition(fullyQualifiedPath);
		String partitionPath = partitionManager.getRoot(partitionId);
		// The cluster check on the partition root runs before any byte is written.
		partitionManager.executeCompleteClusterCheck(partitionPath, clusterId);
		try { 
			// Compression comes from contentStoreInfo rather than from a content type, and no
			// replication state is passed on.
			writeIntWithPath(fullyQualifiedPath, space, id, plainKey, contentStoreInfo.isCompressible(), stream);
			return;
		} catch (PartitionException exc) { 
			throw new IOException("Partition is full, write failed", exc);
		} catch (PasswordException exc) {
			throw new IOException(
					"Master password could not be retrieved from Configuration Service",
					exc);
		} catch (GeneralSecurityException exc) { 
			throw new IOException("General security exception", exc);
		}
	}
	
	public String writeToPartition(String partition, String space, String plainKey, String requestContentType, InputStream stream) throws IOException { 
		try {
			// Writes only to the partition named by the caller, with no multi-DC replication and
			// no retry, so a full partition surfaces as 'Partition is full'.
			return writeInt(partition, space, plainKey, requestContentType, stream, null, null, null);
		} catch (PartitionException exc) { 
			throw new IOException("Partition is full, write failed", exc);
		} catch (PasswordException exc) {
			throw new IOException(
					"Master password could not be retrieved from Configuration Service",
					exc);
		} catch (GeneralSecurityException exc) { 
			throw new IOException("General security exception", exc);
		}
	}
	
	private String writeInt(String partition, String space, String partitionPrefixedEncodedKeyAndSalt, String requestContentType,
			InputStream stream, String repositoryId, String tenantId, MultiDcClient replClient) throws IOException, GeneralSecurityException {
		// The id is generated first because both the cipher and the path depend on it: the
		// encipher is built for this id, and the path is derived from its distribution and
		// partition sections.
		String id = getNewId(partition);
		
		Cipher cipher = null;
		MultiDcClient.StateInfo stateInfo = null;
		if (partitionPrefixedEncodedKeyAndSalt != null) {
			cipher = getContentEncipher(space, partitionPrefixedEncodedKeyAndSalt, id);
		}

		String path = getIdPath(space, id);

		OperationTracer.traceDocumentWrite(path, id);
		boolean compress = compressor.isCompressible(requestContentType);

		// Preparing replication before the local write lets contentStore.write receive stateInfo.
		// If preparation throws IOException, stateInfo stays null and the content is still written
		// locally, with the failure only logged.
		if (replClient != null) {
			// replicate synchronously
			try {
				String clusterId = partitionManager.getClusterId();
				stateInfo = replClient.prepareCreateContent(repositoryId, tenantId, 
						space, id, compress, partitionPrefixedEncodedKeyAndSalt, clusterId);
			} catch (IOException ex) {
				stateInfo = null;
				Tracer.logError(LOG,
						"TemporaryFileWriterThread failed to replicate synchronoulsy to remote site", ex, null, null);
			}
		}
		
		contentStore.write(path, partitionManager, stream, compress, cipher, stateInfo);

		// Replication is finished only when preparation succeeded; an exception here is logged and
		// not thrown, so the local write still counts as done.
		if (replClient != null && stateInfo != null) {
			try {
				replClient.terminateCreateContent(space, id, stateInfo);
			} catch (Exception ex) {
				stateInfo = null;
				Tracer.logError(LOG,
						"TemporaryFileWriterThread failed to end replication to remote site", ex, null, null);
			}
		}

		// After contentStore.write returns, the path must exist; otherwise the write is treated as
		// lost and an IOException is thrown instead of returning the id.
		File checkFile = new File(path);
		if (!checkFile.exists()) {
			LOG.error("File " + path
					+ " should have been written successfully, bot does not exist (Id = " + id + ").");

			throw new IOException("Lost write operation");
		}

		OperationTracer.traceDocumentWritten(path, id);

		return id;
	}
	
	/**
	 * Same steps as writeInt for a path and id fixed by the caller, without id generation,
	 * compression detection or replication.
	 */
	private void writeIntWithPath(String path, String space, String id,
			String partitionPrefixedEncodedKeyAndSalt, boolean isCompressible, InputStream stream) throws IOException, GeneralSecurityException {
		
		Cipher cipher = null;
		if (partitionPrefixedEncodedKeyAndSalt != null) {
			cipher = getContentEncipher(space, partitionPrefixedEncodedKeyAndSalt, id);
		}

		OperationTracer.traceDocumentWrite(path, id);
		
		contentStore.write(path, partitionManager, stream, isCompressible, cipher, null);

		File checkFile = new File(path);
		if (!checkFile.exists()) {
			LOG.error("File " + path
					+ " should have been written successfully, bot does not exist (Id = " + id + ").");

			throw new IOException("Lost write operation");
		}

		OperationTracer.traceDocumentWritten(path, id);
	}
	
	/**
	 * Example: if distributor.getNewId() returns 'D' and the partition is '0001', the id is
	 * 'D-0001'; getDistributionSection and getPartitionSection split it back at the last '-'.
	 */
	public String getNewId(String partition) {
		return distributor.getNewId() + ID_SEPARATOR + partition;
	}	
	
	/**
	 * Callers check for a null key string first, since this method parses it straight away;
	 * otherwise it mirrors getContentDecipher, including the space name appended to an
	 * InvalidKeyException.
	 */
	private Cipher getContentEncipher(String space, String partitionPrefixedEncodedKeyAndSalt, String id)
			throws GeneralSecurityException, IOException {
		try {
			String partition = extractPartition(partitionPrefixedEncodedKeyAndSalt);
			String encryptedKeyAndSalt = extractKeyAndSalt(partitionPrefixedEncodedKeyAndSalt);
			
			return encryptor.getContentEncipher(id,
					keyManager.decryptKey(encryptedKeyAndSalt, metadataManager.getVerificationHash(partition, space)));
		} catch (InvalidKeyException exc) {
			throw new InvalidKeyException(exc.getMessage() + " (space '"
					+ space + "')", exc);
		}
	}
	
	private static final String ID_SEPARATOR = "-";

	/**
	 * Everything before the last '-'; for an id without '-', lastIndexOf returns -1 and
	 * substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	private static String getDistributionSection(String id) {
		return id.substring(0, id.lastIndexOf(ID_SEPARATOR));
	}
	
	/**
	 * Everything after the last '-'; for an id without '-' this is the whole id.
	 */
	private static String getPartitionSection(String id) {
		return id.substring(id.lastIndexOf(ID_SEPARATOR) + 1);
	}

	@Override
	public boolean delete(String space, String id) throws IOException {
		// The partition is read back from the built path, and only partitions allowed by canDelete
		// are touched; otherwise PartitionReadOnlyException is thrown before anything is removed.
		// The boolean from contentStore.delete is traced and returned unchanged.
		String path = getIdPath(space, id);

		OperationTracer.traceStartDelete(path, id);

		String partition = partitionManager.getPartition(path);

		if (partitionManager.canDelete(partition)) {
			boolean result = contentStore.delete(path);

			OperationTracer.traceDeleted(path, id, result);

			return result;
		} else {
			throw new PartitionReadOnlyException("Path '" + path + "' can't be deleted, because partition '" + partition + "' is read-only");
		}
	}

	@Override
	public Set<String> getWriteIds(String space, long atLeastFromInMillis,	long atLeastToInMillis) {
		// Every combination of partition and time path is scanned, e.g. 2 partitions and 3 time
		// paths give 6 directory scans; ids found by several scans collapse in the HashSet.
		// Partitions are not filtered by active state here.
		Set<String> partitions = partitionManager.getPartitions();
		Set<String> timePaths = distributor.getTimePaths(space, atLeastFromInMillis, atLeastToInMillis);
		
		Set<String> result = new HashSet<String>();
		for (String partition: partitions) {
			for (String timePath: timePaths) {
				result.addAll(contentStore.getLeafIds(getAbsoluteTimePathPrefix(partition, timePath)));
			}
		}
		
		return result;
	}
	
	@Override
	public ContentIdInfoIterator getContentIdInfos(String space, ContentIdInfo lastReplicated, long untilDate) {
		// The returned ContentIdInfoIterator receives this mediator as its store together with the
		// starting point and end date.
		return new ContentIdInfoIterator(this, space, lastReplicated, untilDate);
	}

	/**
	 * Checks wether contentId exists and returns the content information.
	 * 
	 * @param space
	 * @param contentId
	 * @return ContentIdInfo object if this ContentId exists, otherwise null
	 */
	@Override
	public ContentIdInfo getContentIdInfo(String space, String contentId, long timestamp) {
		// An existing id path maps to one of three results: no meta file or no readable
		// Compression entry gives (false, null), while 'true' or 'false' in any letter case gives
		// (true, true) or (true, false). Any other value, such as 'yes', counts as missing; a
		// missing path gives null.
		String path = getIdPath(space, contentId);
		File contentFolder = new File(path);

		if (contentFolder.exists()) {
			// check for existing meta information
			File metadataFile = new File(contentFolder, "meta.properties");
			if (!metadataFile.exists()) {
				return new ContentIdInfo(contentId, timestamp, false, null);
			} else {
				try {
					Map<String, String> metadata = contentStore.loadMetaFile(path);
					String compressionString = metadata.get("Compression");
					if ("true".equalsIgnoreCase(compressionString)) {
						return new ContentIdInfo(contentId, timestamp, true, true);
					} else if ("false".equalsIgnoreCase(compressionString)) {
						return new ContentIdInfo(contentId, timestamp, true, false);
					} else {
						// metadata property does not yet exist;
						return new ContentIdInfo(contentId, timestamp, false, null);
					}
				} catch (IOException e) {
					// reading of metadata file gave an error; return as if meta information did not exist
					return new ContentIdInfo(contentId, timestamp, false, null);
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Checks wether contentId exists and returns the content information.
	 * The method guesses the time information out of the contentId.
	 * 
	 * @param space
	 * @param contentId
	 * @return ContentIdInfo object if this ContentId exists, otherwise null
	 */
	@Override
	public ContentIdInfo getContentIdInfo(String space, String contentId) {
		// The timestamp is derived from the id via Distributor.getBeginOfSlot instead of being
		// supplied by the caller.
		long startTimeOfInterval = Distributor.getBeginOfSlot(contentId);
		return getContentIdInfo(space, contentId, startTimeOfInterval);
	}

	public long getFirstContentIdTimestamp(String space) {
		// Keeps the smallest positive partition timestamp, with 0 meaning none found. Trace for
		// partitions giving 0, 500, 300: 0 is skipped, 500 is taken because oldest is still 0,
		// then 300 replaces it. If every partition gives 0 or less, 0 is returned.
		long oldest = 0;

		Set<String> partitions = partitionManager.getPartitions();
		for (String partition : partitions) {
			File partitionDirectory = new File(partitionManager.getRoot(partition));
			
			long firstTimestampOfPartition = new DistributorUtil().getOldestTimestampForPartitionAndSpace(partitionDirectory, space);
			
			if (0 < firstTimestampOfPartition && (firstTimestampOfPartition < oldest || oldest <= 0)) {
				oldest = firstTimestampOfPartition;
			}
		}

		return oldest;
	}
    
	private String getAbsoluteTimePathPrefix(String partition, String timePath) {
		return calcAbsolutePathPrefix(partition, timePath).toString();
	}
	
	// Password handling

	@Override
	public void activate(String password, String repeatedPassword)
			throws PasswordException, IOException {
		// A null repeated password fails the equality check and gets the 'not the same' message.
		// The password can only be set while no partition holds a visible space directory, and the
		// system partition is activated before the password is stored.
		if (repeatedPassword != null && repeatedPassword.equals(password)) {
			if (hasContent()) {
				throw new PasswordException(
						"Password cannot be set because at least one partition already has content ('"
								+ SPACES + "' directory not empty).");
			} else {
				partitionManager.activateSystemPartition();
				passwordManager.set(password);
			}
		} else {
			throw new PasswordException(
					"Password and repeated password are not the same");
		}
	}
	
	@Override
	public void activateForMultiDc(String password, boolean force) throws IOException, GeneralSecurityException {
		// The checks run in a fixed order, each logged and thrown as PasswordException: source
		// password present, no partition content, a target password already set, and both
		// passwords equal. Only when all pass is the system partition activated; no password is
		// written here.
		if (password == null) {
			String message = "Content store activation for multi DC failed: source master pw was not provided.";
			Tracer.logError(LOG, message, null, null, null);
			throw new PasswordException(message);
		}

		if (hasContent()) {
			String message = "Content store activation for multi DC failed: at least one target partition already has content.";
			Tracer.logError(LOG, message, null, null, null);
			throw new PasswordException(message);
		}
		
		if (!passwordManager.isPasswordSet()) {
			String message = "Content store activation for multi DC failed: target master pw is not set.";
			Tracer.logError(LOG, message, null, null, null);
			throw new PasswordException(message);
		}
		
		if (!isCurrentPassword(password)) {
			String message = "Content store activation for multi DC failed: source and target master pw are different.";
			Tracer.logError(LOG, message, null, null, null);
			throw new PasswordException(message);
		}
		
		partitionManager.activateSystemPartition();
	}
	
	@Override
	public String getPathForApplication() throws IOException {
		return passwordManager.getPathForApplication();
	}
	
	@Override 
	public void activateLocalPartition() throws IOException { 
		// Does nothing when any partition already has a space directory, and does not signal that
		// to the caller.
		if (!hasContent()) {
			partitionManager.activateSystemPartition();
		}
	}

	/**
	 * True as soon as one partition has a visible directory under its spaces folder, even an empty
	 * one. This is stricter than partitionHasContent, which only checks that the spaces folder
	 * exists.
	 */
	private boolean hasContent() {
		Set<String> partitions = partitionManager.getPartitions();
		for (String partition : partitions) {
			if (hasContent(partition)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasContent(String partition) {
		String path = partitionManager.getRoot(partition);
		Set<String> spaces = getSpaces(path);
		return !spaces.isEmpty();
	}
	
	@Override
	public void startTranscryption(String oldPassword, String password,
			String repeatedPassword) throws PasswordException {
		// The old password is compared with the current one before the new pair is checked, so a
		// wrong old password is reported even when the new pair also differs; a null old password
		// is reported as incorrect.
		if (oldPassword != null && oldPassword.equals(passwordManager.getCurrent())) {
			if (repeatedPassword != null && repeatedPassword.equals(password)) {
				passwordManager.startChange(password);
			} else {
				throw new PasswordException(
						"Password and repeated password are not the same");
			}
		} else {
			throw new PasswordException("Old password is not correct");
		}
	}
	
	/**
	 * restartTranscryption, endTranscryption, getCurrentPassword and removeExpiredPasswords use
	 * passwordManager's state as it is, whereas isTranscryptionActive, isCurrentPassword and
	 * getNumberOfPasswords refresh it first.
	 */
	@Override
	public void restartTranscryption() throws PasswordException {
		passwordManager.restartChange();
	}
	
	@Override
	public boolean isTranscryptionActive() throws PasswordException {
		passwordManager.refresh();
		return passwordManager.isTranscryptionActive();
	}

	@Override
	public void endTranscryption() throws PasswordException {
		passwordManager.endChange();
	}

	@Override
	public boolean isCurrentPassword(String password) throws PasswordException {
		passwordManager.refresh();
		return passwordManager.getCurrent().equals(password);
	}
	
	@Override
	public String getCurrentPassword() throws PasswordException {
		return passwordManager.getCurrent();
	}

	@Override
	public int getNumberOfPasswords() throws PasswordException {
		passwordManager.refresh();
		return passwordManager.getAll().size();
	}
	
	@Override
	public void removeExpiredPasswords(long olderThanMillis) throws PasswordException {
		passwordManager.removeExpired(olderThanMillis);
	}

	@Override
	public String createSpace(String space, int keySize) throws GeneralSecurityException, IOException {
		// prepareSpaceCreation may first delete an earlier empty copy of the space. The key is
		// generated and encrypted once; only storing the verification hash is retried on other
		// partitions after an IOException, and the returned string names the partition that
		// accepted it, e.g. '{0001}' followed by the encrypted key.
		prepareSpaceCreation(space);
		
		byte[] key = encryptor.getNewKey(keySize);
		String encryptedKeyAndSalt = keyManager.encryptKeyAndSalt(key);
		
		String partition = partitionManager.pickNextPartition(false);
		while (partition != null) { 
			try {
				metadataManager.setVerificationHash(partition, space, encryptor
						.getVerificationHash(key));
				return getPartitionPrefixedEncodedKeyAndSalt(partition, encryptedKeyAndSalt);
			} catch (IOException exc) { 
				partition = partitionManager.tryDifferentPartition(partition, exc, false);
			}
		}
		
		throw new IOException("No partitions available for writing verification hash");
	}
	
	/**
	 * Creates a space on a defined partition.
	 * 
	 * @param partition
	 * @param space
	 * @param keySize
	 * @return partitionPrefixedEncodedKeyAndSalt (partition + encoded key and salt)
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public String createSpaceOnPartition(String partition, String space, int keySize) throws GeneralSecurityException, IOException {
		// Same as createSpace but bound to the given partition: an IOException from storing the
		// hash is not retried. The partition name becomes the key prefix, so it has to be four
		// digits for the key string to parse later.
		prepareSpaceCreation(space);
		
		byte[] key = encryptor.getNewKey(keySize);
		String encryptedKeyAndSalt = keyManager.encryptKeyAndSalt(key);
		
		metadataManager.setVerificationHash(partition, space, encryptor
					.getVerificationHash(key));
		
		return getPartitionPrefixedEncodedKeyAndSalt(partition, encryptedKeyAndSalt);
	}
	
	@Override
	public byte[] createSpaceForMultiDc(String space, String partition, byte[] verificationHash) throws IOException {
		// The received hash is stored and then read back, so the caller gets what MetadataManager
		// actually holds and can compare it with what it sent.
		prepareSpaceCreation(space);
		metadataManager.setVerificationHash(partition, space, verificationHash);
		byte[] newHash = metadataManager.getVerificationHash(partition, space);

		return newHash;
	}
	
	@Override
	public boolean doesSpaceExistForMultiDc(String space, String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		try {
			// Decision table: no meta.properties seen gives false; a key valid under the current
			// password gives true; otherwise present content throws IOException and no content
			// gives false. A key valid only under an older password is treated like an unknown
			// key.
			AtomicBoolean spaceWasCreatedBefore = new AtomicBoolean(false);
			AtomicBoolean hasContent = new AtomicBoolean(false);
			spaceHasContent(space, hasContent, spaceWasCreatedBefore);
			if (!spaceWasCreatedBefore.get()) {
				return false;
			}

			Boolean keyUpToDateCheckAll = isKeyUpToDateCheckAll(space, partitionPrefixedEncodedKeyAndSalt);
			if ((keyUpToDateCheckAll != null) && keyUpToDateCheckAll) {
				// space already exists with the same password
				
				return true;
			}

			if (hasContent.get()) {
				throw new IOException("Space exists with content, but different verification hash!");
			} else {
				return false;
			}
			
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Follows the same decision table as doesSpaceExistForMultiDc, except that an existing empty
	 * space whose key is not current is deleted before false is returned, so the caller can create
	 * it afresh.
	 */
	private boolean prepareSpaceCreationForMultiDc(String space, String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		try {
			AtomicBoolean spaceWasCreatedBefore = new AtomicBoolean(false);
			AtomicBoolean hasContent = new AtomicBoolean(false);
			spaceHasContent(space, hasContent, spaceWasCreatedBefore);
			if (!spaceWasCreatedBefore.get()) {
				return false;
			}

			Boolean keyUpToDateCheckAll = isKeyUpToDateCheckAll(space, partitionPrefixedEncodedKeyAndSalt);
			if ((keyUpToDateCheckAll != null) && keyUpToDateCheckAll) {
				// space already exists with the same password
				
				return true;
			}

			if (hasContent.get()) {
				throw new IOException("Space exists with content, but different verification hash!");
			}
			
			deleteSpace(space);
		
			return false;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void createSpaceForMultiDc(String space, String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		try {
			// The transcryption check refreshes passwords first; CmisRuntimeException is
			// unchecked, so the catch below does not wrap it into IOException.
			if (this.isTranscryptionActive()) {
				throw new CmisRuntimeException("Space creation for multi DC is not possible during transcryption of content store.");
			}

			boolean spaceExists;
			spaceExists = prepareSpaceCreationForMultiDc(space, partitionPrefixedEncodedKeyAndSalt);
			if (spaceExists) {
				return;
			}

			// When the space is new or was just cleared, the key is decrypted with the current
			// password and its verification hash is stored on the partition named by the key
			// prefix.
			String partition = extractPartition(partitionPrefixedEncodedKeyAndSalt);
			String encryptedKeyAndSalt = extractKeyAndSalt(partitionPrefixedEncodedKeyAndSalt);

			byte[] key = keyManager.decryptKeyWithCurrentPassword(encryptedKeyAndSalt);

			metadataManager.setVerificationHash(partition, space, encryptor.getVerificationHash(key));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void prepareSpaceCreation(String space) throws IOException {
		AtomicBoolean spaceWasCreatedBefore = new AtomicBoolean(false);
		AtomicBoolean hasContent = new AtomicBoolean(false);
		spaceHasContent(space, hasContent, spaceWasCreatedBefore);
		// Content on any partition blocks creation. A space that left only meta.properties behind
		// is deleted across partitions so the new key and hash start fresh.
		if (hasContent.get()) {
			Tracer.logError(LOG, "Creating space '" + space
					+ "' failed, because space was created before and has content", null, null, null);
			throw new IOException("Failed to create space, already created and has content");
		} else if (spaceWasCreatedBefore.get() && !hasContent.get()) {
			// deleteSpace is only executed if meta.properties file was found.
			Tracer.logWarning(LOG, "While creating space '" + space
					+ "' it was detected that space was created before but has no content, space will be deleted and recreated", null, null, null);
			deleteSpace(space);
		}
		
		// Example: 5 partitions with 3 skipped gives 6 > 5 and an error log; with 2 skipped, 4 > 5
		// is false. Either way creation continues, since nothing is thrown here.
		int skippedPartitions = partitionManager.getSkippedPartitions().size();
		int totalPartitions = partitionManager.getPartitions().size();
		// If more than 50% of the partitions are skipped, a log entry is written
		if (2*(skippedPartitions) > totalPartitions) {
			Tracer.logError(LOG, "createSpace failed because too many partitions are unavailable for checking space (total: "
					+ totalPartitions + ", skipped: " + skippedPartitions + ")", null, null, null);
		}
	}
	
	/**
	 * Reports through the two flags instead of a return value. Per partition, entries of the space
	 * directory are counted minus meta.properties: meta.properties alone gives 1 - 1 = 0 (created
	 * before, no content); meta.properties plus one folder gives 1 (content, loop stops).
	 * hasContent is never cleared here, so callers pass a fresh false flag.
	 */
	private void spaceHasContent(String space, AtomicBoolean hasContent,
			AtomicBoolean spaceWasCreatedBefore) {
		String spacePath;
		String fullSpacePath;
		
		Set<String> partitions = partitionManager.getPartitions();
		// The flag is reset once, so a meta.properties on any partition keeps it true after the
		// loop, even if later partitions do not have the space.
		spaceWasCreatedBefore.set(false);
		for (String partition : partitions) {
			spacePath = distributor.getSpacePath(space);
			fullSpacePath = partitionManager.getRoot(partition) + File.separator + spacePath;
	
			File spaceDir = new File(fullSpacePath);
			if (spaceDir.exists() && spaceDir.isDirectory()) {
				File[] files = spaceDir.listFiles();
				if (files != null) {
					int noFiles = files.length;
					
					final String metaPath = fullSpacePath + File.separator + "meta.properties";
					File meta = new File(metaPath);
					if (meta.exists()) {
						noFiles--;  // Do not count meta.properties file, 
						spaceWasCreatedBefore.set(true);  // special case: space has been created before
					}
					if (noFiles > 0) {
						// space exists with content
						hasContent.set(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Inverse of extractPartition and extractKeyAndSalt: ('0001', 'abc') gives '{0001}abc'. Only
	 * four-digit partition names produce a string that later matches REGEX_PARTITION_NAME_PATTERN.
	 */
	private static String getPartitionPrefixedEncodedKeyAndSalt(String partition, String encryptKeyAndSalt) {
		return "" + KEY_SEPARATOR_BASE64_PREFIX + partition + KEY_SEPARATOR_BASE64_POSTFIX + encryptKeyAndSalt;
	}
	
	@Override
	public String transcryptKey(String space, String encryptedKeyAndSaltAndPartition) throws GeneralSecurityException, IOException {
		try {
			// The key part is re-encrypted by keyManager against the partition's verification hash
			// and the same partition prefix is put back, so the space stays on its partition; an
			// InvalidKeyException gains the space name.
			String partition = extractPartition(encryptedKeyAndSaltAndPartition);
			String encryptedKeyAndSalt = extractKeyAndSalt(encryptedKeyAndSaltAndPartition);
			
			encryptedKeyAndSalt = keyManager.transcryptKey(encryptedKeyAndSalt,
					metadataManager.getVerificationHash(partition, space));
			return getPartitionPrefixedEncodedKeyAndSalt(partition, encryptedKeyAndSalt);
		} catch (InvalidKeyException exc) {
			throw new InvalidKeyException(exc.getMessage() + " (space '"
					+ space + "')", exc);
		}
	}
	
	@Override
	public String updateKey(String space, String encryptedKeyAndSaltAndPartition) throws GeneralSecurityException, IOException {
		try {
			// Same split, transform and rejoin as transcryptKey, with keyManager.updateKey applied
			// to the key part.
			String partition = extractPartition(encryptedKeyAndSaltAndPartition);
			String encryptedKeyAndSalt = extractKeyAndSalt(encryptedKeyAndSaltAndPartition);
			
			encryptedKeyAndSalt = keyManager.updateKey(encryptedKeyAndSalt,
					metadataManager.getVerificationHash(partition, space));
			return getPartitionPrefixedEncodedKeyAndSalt(partition, encryptedKeyAndSalt);
		} catch (InvalidKeyException exc) {
			throw new InvalidKeyException(exc.getMessage() + " (space '"
					+ space + "')", exc);
		}
	}
	
	/**
	 * Checks if provided source key for a specific space was already transcrypted with latest or last but one password.
	 * 
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition
	 * @return Boolean: true = latest key, false = lastButOne key, null = key matches neither
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	@Override
	public Boolean isKeyUpToDateCheckLastButOne(String space, String encryptedKeyAndSaltAndPartition) throws GeneralSecurityException, IOException {
		// Refreshes first so the password list matches the configuration. The current password is
		// tried, then only the entry at index 1 of getAll; older passwords are not tried, so a key
		// encrypted under the third-newest password gives null.
		passwordManager.refresh();
		
		String partition = extractPartition(encryptedKeyAndSaltAndPartition);
		String encryptedKeyAndSalt = extractKeyAndSalt(encryptedKeyAndSaltAndPartition);
		
		String latestPassword = passwordManager.getCurrent();
		boolean isValid = keyManager.isValidKey(encryptedKeyAndSalt,
				metadataManager.getVerificationHash(partition, space), latestPassword);
		if (isValid) {
			return true;
		}

		List<String> passwords = passwordManager.getAll();  // latest password is on index 0
		if (passwords.size() > 1) {
			String latestPasswordButOne = passwords.get(1);  // One before latest password
			isValid = keyManager.isValidKey(encryptedKeyAndSalt,
					metadataManager.getVerificationHash(partition, space),
					latestPasswordButOne);
			if (isValid) {
				return false;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if provided source key for a specific space was already transcrypted with latest/current or one of the older passwords.
	 * 
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition
	 * @return Boolean: true = latest/current key, false = older key, null = key matches none
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	@Override
	public Boolean isKeyUpToDateCheckAll(String space, String encryptedKeyAndSaltAndPartition) throws GeneralSecurityException, IOException {
		// A key valid under the current password gives true; otherwise the whole list from getAll
		// is tried at once, and any match gives false and no match null.
		passwordManager.refresh();
		
		String partition = extractPartition(encryptedKeyAndSaltAndPartition);
		String encryptedKeyAndSalt = extractKeyAndSalt(encryptedKeyAndSaltAndPartition);
		
		String latestPassword = passwordManager.getCurrent();
		boolean isValid = keyManager.isValidKey(encryptedKeyAndSalt,
				metadataManager.getVerificationHash(partition, space), latestPassword);
		if (isValid) {
			return true;
		}

		isValid = keyManager.isValidKey(encryptedKeyAndSalt,
				metadataManager.getVerificationHash(partition, space), passwordManager.getAll());
		if (isValid) {
			return false;
		}
		
		return null;
	}
	
	/**
	 * Checks if provided source key for a specific space was already transcrypted with the latest/next or the current/old password.
	 * 
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition
	 * @return true = key for given non null password already transcrypted, false = key for old password left
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	@Override
	public boolean checkTranscryptionActive(String space, String encryptedKeyAndSaltAndPartition, 
			String currentPassword, String oldPassword) throws GeneralSecurityException, IOException {
		// A null current password is rejected before the key string is parsed; oldPassword is
		// passed on even when null.
		if (currentPassword == null) {
			throw new PasswordException("Current password is not set");
		}
		
		String partition = extractPartition(encryptedKeyAndSaltAndPartition);
		String encryptedKeyAndSalt = extractKeyAndSalt(encryptedKeyAndSaltAndPartition);
		
		return keyManager.checkTranscryptionActive(space, encryptedKeyAndSalt,
				metadataManager.getVerificationHash(partition, space), currentPassword, oldPassword);
	}

	@Override
	public void restorePasswords(List<String> passwords, boolean transcryptionActive) 
			throws GeneralSecurityException {
		// Validation is all-or-nothing: a null or empty list, or any entry that is null or only
		// whitespace, throws before passwordManager.restore is called, so nothing is restored
		// partially.
		if (passwords == null || passwords.size() == 0) {
			throw new PasswordException("Passwords are not set");
		} else {
			for (String password : passwords) {
				if (password == null || password.trim().isEmpty()) {
					throw new PasswordException("At least one password is not set");
				}
			}
		}

		passwordManager.restore(passwords, transcryptionActive);
	}

	@Override
	public SpaceMetadata getSpaceMetadata(String space, String encryptedKeyAndSaltAndPartition) throws InvalidKeyException, IOException {
		// Only the partition prefix is used; the key part is checked against the pattern but not
		// decrypted.
		String partition = extractPartition(encryptedKeyAndSaltAndPartition);
		
		byte[]verificationHash = metadataManager.getVerificationHash(partition, space);
		return new SpaceMetadata(space, partition, verificationHash);
	}

	@Override
	public boolean clearSpaceForTest(String space) {
		// For each partition, the space directory's sub-folders are deleted while its top-level
		// files, meta.properties among them, are kept.
		Set<String> partitions = partitionManager.getPartitions();
		boolean result = true;
		for (String partition: partitions) {
			StringBuffer spacePath = calcAbsolutePathPrefix(partition, distributor.getSpacePath(space));
			result = deleteRecursiveAndKeepMetadata(spacePath.toString());
		}
		
		return result;
	}

	@Override
	public boolean deleteSpace(String space) throws PartitionReadOnlyException {
		// Per partition, the cluster id and canDelete are checked before deleting, so a failed
		// check stops the loop with partitions visited earlier already deleted. Because &&
		// short-circuits, once one deletion returns false the later partitions are still checked
		// but not deleted, and false is returned.
		Set<String> partitions = partitionManager.getPartitions();
		boolean result = true;
		
		for (String partition: partitions) {
			checkClusterIdForSpace(space, partition);
			
			StringBuffer spacePath = calcAbsolutePathPrefix(partition, distributor.getSpacePath(space));
			boolean canDelete = partitionManager.canDelete(partition);
			if (!canDelete) {
				LOG.warn("Path '" + spacePath.toString() + "' can't be deleted, because partition '"
					+ partition + "' is read-only");
				throw new PartitionReadOnlyException("Partition '" + space + "' cannot be deleted, because it is read-only");
			}
			
			result = result && FileUtils.deleteRecursive(new File(spacePath.toString()));
		}
		
		return result;
	}
	
	/**
	 * Turns a cluster mismatch reported as IOException into PartitionReadOnlyException, so
	 * deleteSpace and recycleSpace signal it the same way as a read-only partition.
	 */
	private void checkClusterIdForSpace(String space, String partition) throws PartitionReadOnlyException {
		try {
			partitionManager.checkSpaceFileForCorrectClusterId(partitionManager.getRoot(partition));
		} catch (IOException ex) {
			LOG.warn("Path '" + space + "' can't be deleted, because partition '"
					+ partition + "' is not attached to the correct cluster");
			
			String message = "ClusterIds did not match when deleting space on partition: " + partition;
			throw new PartitionReadOnlyException(message, ex);
		}
	}

	@Override
	public boolean recycleSpace(String space) throws PartitionReadOnlyException {
		// Per partition, after the same cluster and canDelete checks as deleteSpace, an existing
		// space directory is moved by rename into the recycled tree and a missing one is skipped.
		// Once a rename fails, && skips further renames while checks continue.
		Set<String> partitions = partitionManager.getPartitions();

		// If anything goes wrong with recycling, false is returned. Nothing is interpreted.
		boolean result = true;
		for (String partition: partitions) {
			String spacePath = calcAbsolutePathPrefix(partition, distributor.getSpacePath(space)).toString();

			checkClusterIdForSpace(space, partition);
			boolean canDelete = partitionManager.canDelete(partition);
			if (!canDelete) {
				LOG.warn("Path '" + spacePath + "' can't be recycled, because partition '"
					+ partition + "' is read-only");
				throw new PartitionReadOnlyException("Partition '" + space + "' cannot be deleted, because it is read-only");
			}

			String recyclingPath = getRecyclingPath(space, partition);

			File spaceDir = new File(spacePath);

			if (spaceDir.exists()) {
				// The recycled folder is created first because renameTo needs the target's parent
				// directory to exist.
				createRecyclingFolder(partition);

				File destinationDir = new File(recyclingPath);
				
				// this destination dir shall only exist in error cases
				if (destinationDir.exists()) {
					FileUtils.deleteRecursive(destinationDir);
				}
				result = result && spaceDir.renameTo(destinationDir);
			}
		}

		return result;
	}

	private void createRecyclingFolder(String partition) {
		String recycleFolderPath = getRecyclingFolderPath(partition);
		
		File recycledFolder = new File(recycleFolderPath);
		recycledFolder.mkdirs();
	}

	public String getRecyclingFolderPath(String partition) {
		String absolutePath = calcAbsolutePathPrefix(partition).toString();
		String recyclingPath = absolutePath + File.separator + RECYCLED;
		return recyclingPath;
	}
	
	public String getRecyclingPath(String space, String partition) {
		StringBuffer spacePath = calcAbsolutePathPrefix(partition, distributor.getSpacePath(space));
		String spaceString = spacePath.toString();
		// The recycled location replaces every 'spaces' in the full path with 'recycled', e.g.
		// '/data/p1/spaces/s1/' becomes '/data/p1/recycled/s1/'.
		String recyclingPath = spaceString.replace(SPACES, RECYCLED);
		return recyclingPath;
	}
	
	public String getSpacesFolderPath(String partition) {
		String absolutePath = calcAbsolutePathPrefix(partition).toString();
		String spacesPath = absolutePath + File.separator + SPACES;
		return spacesPath;
	}

	public String getRegularWritePath(String space, String partition) {
		StringBuffer spacePath = calcAbsolutePathPrefix(partition, distributor.getSpacePath(space));
		return spacePath.toString();
	}

	@Override
	public boolean partitionHasContent(String partition) {
		// Only the existence of the spaces folder counts, even if it is empty.
		String spacesPath = getSpacesFolderPath(partition);
		File spacesFolder = new File(spacesPath);
		return spacesFolder.exists();
	}

	@Override
	public boolean emptyRecyclingBin() {
		Set<String> partitions = partitionManager.getPartitions();
		// Removes the recycled folder of each partition; as in deleteSpace, after the first failed
		// deletion the remaining folders are left in place and false is returned.
		boolean result = true;
		
		for (String partition: partitions) {
			String absolutePath = calcAbsolutePathPrefix(partition).toString();
			String recyclingFolderPath = absolutePath + File.separator + RECYCLED;
			result = result && FileUtils.deleteRecursive(new File(recyclingFolderPath));
		}
		
		return result;
	}

	@Override
	public Set<String> getSpaces() {
		// Union of space names over all partitions; a space present on several partitions appears
		// once.
		Set<String> partitions = partitionManager.getPartitions();
		Set<String> result = new HashSet<String>();
		for (String partition: partitions) {
			result.addAll(getSpaces(calcAbsolutePathPrefix(partition).toString()));
		}
		
		return result;
	}

	@Override
	public boolean doesSpaceExist(String space, String partitionToSearch) {
		// Looks only at the given partition, by directory name under its spaces folder.
		String partitionPath = calcAbsolutePathPrefix(partitionToSearch).toString();
		Set<String> spacesOnPartition = getSpaces(partitionPath);

		return spacesOnPartition.contains(space);
	}

	/**
	 * Accepts visible directories only, so files and hidden entries in a spaces folder are not
	 * counted as spaces.
	 */
	private static final FileFilter SPACE_FILTER = new AndFileFilter(
			DirectoryFileFilter.DIRECTORY, HiddenFileFilter.VISIBLE);
	private static Set<String> getSpaces(String partitionRoot) {
		File spacesDir = new File(partitionRoot + File.separatorChar + SPACES);
		// listFiles returns null when the spaces folder is missing or cannot be listed; the set is
		// then returned empty.
		File[] spaces = spacesDir.listFiles(SPACE_FILTER);
		
		Set<String> result = new HashSet<String>();
		if (spaces != null) {
			for (File space: spaces) {
				result.add(space.getName());
			}
			
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * A missing path counts as success. Only sub-directories are deleted, files directly in the
	 * path stay, and && stops further deletions after the first failure.
	 */
	private static boolean deleteRecursiveAndKeepMetadata(String spacePath) {
		File file = new File(spacePath);

		if (!file.exists()) {
			return true;
		}
		boolean result = true;

		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (f.isDirectory()) {
					result = result && FileUtils.deleteRecursive(f);
				}
			}
		} 
		return result;
	}
	
	@Override
	public Set<String> getPartitions() {
		return partitionManager.getPartitions();
	}
	
	@Override
	public boolean isPartitionActive(String partition) {
		return partitionManager.isActive(partition);
	}
	
	@Override
	public Map<String, PartitionManager.Mode> getPartitionModes() throws IOException {
		// Inactive partitions are left out of the map rather than mapped to a mode.
		Map<String, PartitionManager.Mode> partitionModeMap = new HashMap<String, PartitionManager.Mode>();
		Set<String> partitions = getPartitions();
		for(String partition: partitions) {
			if (partitionManager.isActive(partition)) {
				PartitionManager.Mode mode = partitionManager.getPartitionMode(partition); 
				partitionModeMap.put(partition, mode);
			}
		}
		
		return partitionModeMap;
	}
	
	@Override
	public List<String> activatePartition(String partition, boolean forced, String modeString) throws IOException {
		PartitionManager.Mode mode;
		
		// No mode means READWRITE; otherwise the name is upper-cased with a fixed English locale,
		// so 'readwrite' also selects READWRITE and the default locale cannot alter letters. An
		// unknown name becomes IOException.
		if (modeString == null || modeString.isEmpty()) {
			mode = PartitionManager.Mode.READWRITE;
		} else {
			try {
				mode = PartitionManager.Mode.valueOf(modeString.toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException ex) {
				throw new IOException("Illegal mode parameter for activatePartition " + modeString, ex);
			}
		}
		
		return partitionManager.activatePartition(partition, forced, mode);
	}

	@Override
	public void activatePartitionsForMultiDc(Map<String, PartitionManager.Mode> partitionModeMap) throws IOException {
		// Partitions are activated one by one in map order, never forced; the first one with a
		// spaces folder stops the loop with an IOException, leaving those before it activated.
		Set<Map.Entry<String, PartitionManager.Mode>> entries = partitionModeMap.entrySet();
		for(Map.Entry<String, PartitionManager.Mode> entry: entries) {
			String partition = entry.getKey();
			PartitionManager.Mode mode = entry.getValue();
			if (partitionHasContent(partition)) {
				throw new IOException("Partition " + partition + " already has content");
			} else {
				activatePartition(partition, false, mode.toString());
			}
		}
	}
	
	@Override
	public List<String> checkPartitionSizesAndAdjustPartitionModes(PartitionSizeConfiguration config) throws IOException {
		// A fresh PartitionSizeManager is used per call and given this store's partitionManager.
		return new PartitionSizeManager().checkPartitionSizesAndAdjustPartitionModes(partitionManager, config);
	}
	
	@Override
	public Map<String, PartitionSize> getPartitionSizes(PartitionSizeConfiguration config) throws IOException {
		return new PartitionSizeManager().readPartitionSizes(partitionManager, config);
	}
	
	@Override
	public List<String> getPartitionInfo(PartitionSizeConfiguration configuration) {
		// Output is a 'Partitions:' header followed by one line per partition in sorted name
		// order: the name, ': ', partitionManager's info, and ', System Partition' for the system
		// partition.
		List<String> result = new ArrayList<String>();
		List<String> partitions = new ArrayList<String>(partitionManager.getPartitions());
		String systemPartition = partitionManager.getSystemPartition();
		
		Collections.sort(partitions);
		result.add("Partitions:");
		for (String partition : partitions) {
			StringBuilder info = new StringBuilder();
			info.append(partition).append(": ");
			info.append(partitionManager.getPartitionInfo(partition, configuration));
			
			if ((partition.equals(systemPartition))) {
				info.append(", System Partition");
			}
			
			result.add(info.toString());
		}
		
		return result;
	}

	@Override
	public void deleteEmptyFolders(String space, long fromTimestampIncluded, long toTimestampExcluded)
			throws IOException {
		
		// One FolderCleaner with the timestamp window serves every partition. Inactive partitions
		// are skipped with an info log; an IOException is logged and rethrown, so later partitions
		// are not cleaned.
		FolderCleaner cleaner = new FolderCleaner(fromTimestampIncluded, toTimestampExcluded);

		Set<String> partitions = partitionManager.getPartitions();
		long totalDeleted = 0;
		for(String partition: partitions) {
			boolean isActive = partitionManager.isActive(partition);
			if (isActive) {
				String spacePath = distributor.getSpacePath(space);
				String rootPath = partitionManager.getRoot(partition) + File.separatorChar + spacePath ;
				File rootDir = new File(rootPath);
				try {
					if (rootDir.exists()) {
						cleaner.removeEmptyFolders(rootDir);
						long deleted = cleaner.getDeletedFoldersCounter();
						LOG.debug("Number of deleted empty folders for space " + space + " in partition "
								+ partition + " is: " + deleted);
						totalDeleted += deleted;
					}
				} catch (IOException ex) {
					AbstractTracer.logErrorIfExceptionNotNull(LOG, "deleteEmptyFolders(", ex, null, null); 
					throw ex;
				}
			} else {
				LOG.info("Cannot delete empty folders of partition '" + partition + "' because it is not active");
			}
		}
		LOG.debug("Number of deleted empty folders for space " + space + " in total is: " + totalDeleted);
	}
	
	@Override
	public long getFirstWriteTimeStamp(String space) {
		Set<String> partitions = partitionManager.getPartitions();
		// The meta.properties modification time per partition stands for the space's first write.
		// Trace: files modified at 1000 and 800 give 800; no file at all leaves oldest equal to
		// now, which becomes 0.
		long now = new Date().getTime();
		long oldest = now;
		for (String partition : partitions) {
			String spacePath = distributor.getSpacePath(space);
			String metaPath = partitionManager.getRoot(partition)
					+ File.separator + spacePath + File.separator + "meta.properties";
			File meta = new File(metaPath);
			if (meta.exists()) {
				long tmCreated = meta.lastModified();
				if (tmCreated < oldest) {
					oldest = tmCreated;
				}
			}
		}
		
		// no meta.properties older than now was found in any partition
		if (oldest == now) {
			oldest = 0;
		}
		return oldest;
	}

	@Override
	public Set<String> getWritablePartitions() {
		Set<String> writablePartitions = new HashSet<String>();
		Set<String> partitions = partitionManager.getPartitions();
		for (String partition : partitions) {
			if (partitionManager.isWritable(partition)) {
				writablePartitions.add(partition);
			}
		}
		return writablePartitions;
	}

	@Override
	public void forceRewriteVerificationHash(String space,
			String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		try {
			String partition = extractPartition(partitionPrefixedEncodedKeyAndSalt);
			String encryptedKeyAndSalt = extractKeyAndSalt(partitionPrefixedEncodedKeyAndSalt);
			
			// The first active password is taken as the master password; an empty or null list, or
			// a null first entry, is reported as IOException.
			List<String> pwds = passwordManager.getActive();
			if (pwds == null || pwds.isEmpty()) {
				throw new IOException("Master password list not found");
			}
			
			String masterPwd = pwds.get(0);   // latest password from list contains master password
			if (masterPwd == null) {
				throw new IOException("Master password not found");
			}
			
			// This decryptKey overload takes the password instead of the stored verification hash,
			// so the old hash plays no part in recovering the key; the key's cache entry is
			// dropped before the new hash is written.
			byte[] key = keyManager.decryptKey(encryptedKeyAndSalt, masterPwd);
			keyManager.discardFromCache(encryptedKeyAndSalt);
			metadataManager.setVerificationHash(partition, space, encryptor.getVerificationHash(key));
		} catch (PasswordException exc) {
			throw new IOException("Master password could not be retrieved from Configuration Service", exc);
		} catch (GeneralSecurityException exc) {
			throw new IOException("General security exception", exc);
		}
	}
}
