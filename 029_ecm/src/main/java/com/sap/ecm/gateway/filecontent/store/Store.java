package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.filecontent.RewindableInputStream;
import com.sap.ecm.gateway.multidc.MultiDcClient;
import com.sap.ecm.server.internal.MasterPasswordConfiguration;
import com.sap.ecm.server.internal.impl.MasterPasswordConfigurationImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;

/**
 * Abstract base class for Content Store, for providing interface 
 * to provide implementations for the Content Store (see Mediator).
 * 
 * The Content Store offers the following features:
 *   - write Content
 *   - delete Content
 *   - read Content
 *   - set password during onboarding
 *   - keep track of Content locations
 *   - create and add Content Encryption Keys
 *   - create and delete spaces
 */
public abstract class Store {

	/**
	 * Creates the instance for the given partition root and cluster
	 * @return the instance
	 */
	public static Store getInstance(String partitionRoot, String clusterId) { 
		Distributor distributor = new Distributor();
		return getInstance(partitionRoot, clusterId, distributor, MasterPasswordConfigurationImpl.getInstance());
	}

	/**
	 * Creates a test instance for a certain directory 
	 * @return A test instance
	 */
	public static Store getTestInstance(String partitionRoot, String testClusterId, MasterPasswordConfiguration passwordConfiguration) {
		Distributor distributor = new Distributor();
		// The third argument, null, is passed on to PartitionManager as is; the production path
		// uses the two-argument constructor instead.
		PartitionManager partitionManager = new PartitionManager(partitionRoot, testClusterId, null);
		return getInstance(partitionManager, distributor, passwordConfiguration);
	}

	/**
	 * Gets the instance for a certain directory with provided Encryptor
	 * @return A test instance
	 */
	public static Store getTestInstance(String partitionRoot, String testClusterId, MasterPasswordConfiguration passwordConfiguration, Encryptor encryptor) {
		Distributor distributor = new Distributor();
		return getInstance(partitionRoot, testClusterId, distributor, passwordConfiguration, encryptor);
	}

	/**
	 * Creates a test instance with fast encryption for a certain directory
	 * @return A test instance
	 */
	public static Store getTestInstanceWithFastEncryption(String partitionRoot, String testClusterId, MasterPasswordConfiguration passwordConfiguration) {
		Distributor distributor = new Distributor();
		// The argument 1 selects the fast encryption this factory is named for; the regular
		// factories use the no-argument Encryptor.
		Encryptor encryptor = new Encryptor(1);
		return getInstance(partitionRoot, testClusterId, distributor, passwordConfiguration, encryptor);
	}

	/**
	 * Creates an instance for given objects
	 * @return the instance
	 */
	public static Store getInstance(PartitionManager partitionManager, Distributor distributor, MasterPasswordConfiguration passwordConfiguration) { 
		Encryptor encryptor = new Encryptor();
		PropertyFileManager propertyFileManager = new PropertyFileManager();
		// The same PropertyFileManager instance has to reach both ContentStore and Mediator, as
		// the ATTENTION note below requires, so do not create a second one here.
		Store result = new Mediator(partitionManager, distributor, 
				new Compressor(), 
				encryptor,
				passwordConfiguration,
				new ContentStore(propertyFileManager), // ATTENTION: propertyFileManager must be same as in PartitionConfig in Mediator
				propertyFileManager);
		return result;
	}

	private static Store getInstance(String partitionRoot, String clusterId, Distributor distributor, MasterPasswordConfiguration passwordConfiguration) { 
		Encryptor encryptor = new Encryptor();
		PropertyFileManager propertyFileManager = new PropertyFileManager();
		Store result = new Mediator(new PartitionManager(partitionRoot, clusterId), distributor, 
				new Compressor(), 
				encryptor,
				passwordConfiguration,
				new ContentStore(propertyFileManager), // ATTENTION: propertyFileManager must be same as in PartitionConfig in Mediator
				propertyFileManager);
		return result;
	}

	private static Store getInstance(String partitionRoot, String clusterId, Distributor distributor, MasterPasswordConfiguration passwordConfiguration, Encryptor encryptor) { 
		PropertyFileManager propertyFileManager = new PropertyFileManager();
		Store result = new Mediator(new PartitionManager(partitionRoot, clusterId), distributor, 
				new Compressor(), 
				encryptor,
				passwordConfiguration,
				new ContentStore(propertyFileManager), // ATTENTION: propertyFileManager must be same as in PartitionConfig in Mediator
				propertyFileManager);
		return result;
	}

	/**
	 * Read Content from a certain storage space with the corresponding Content Encryption Key
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition
	 * @param writeId
	 * @return StoreInputStream which is basically an ordinary InputStream with HCM-specific definitions
	 */
	public abstract StoreInputStream read(String space, final String encryptedKeyAndSaltAndPartition, final String writeId) throws IOException;

	/**
	 * Read Content from a certain storage space with the corresponding Content Encryption Key, reading only the *portion* 
	 * given by offset and length.
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition
	 * @param writeId
	 * @param offset
	 * @param length
	 * @return StoreInputStream which is basically an ordinary InputStream with HCM-specific definitions
	 */
	public abstract StoreInputStream read(final String space, final String encryptedKeyAndSaltAndPartition, final String writeId, final long offset, final long length) throws IOException;

	/**
	 * Write Content to a certain storage space.
	 * No encrypted key, no content to delete and no MultiDC client are supplied.
	 * @param space
	 * @param contentStoreInfo 
	 * @param stream
	 * @return A String containing the encrypted Content Encryption Key and the writeId
	 * @throws IOException
	 */
	public String write(String space, final ContentStoreInfo contentStoreInfo, RewindableInputStream stream) throws IOException {
		// Passing null for the key means new content is added with a new Content Encryption Key;
		// nothing is deleted and no MultiDC client is used.
		return write(space, contentStoreInfo, stream, null, null, null);
	}

	/**
	 * Writes Content to a certain storage space.
	 * @param space
	 * @param contentStoreInfo if null -> no dedicated request/response headers since it is not yet known
	 * @param sourceStream
	 * @param encryptedKeyAndSaltAndPartition String containing a Content Encryption Key and a writeId.
	 *    <br>null means that a new Content Encryption Key is determined, i.e. new Content is added.
	 *    <br>Otherwise the existing Content is *overwritten* using the Content Encryption Key and the corresponding writeId.
	 *    It may be that the partition id is not present in the key+writeId+partitionId string.
	 * @return A String containing the encrypted Content Encryption Key, the writeId and the partitionId.
	 * The partitionId need not be present.
	 * @param encryptedWriteIdToDelete String identifying the Content that is to be deleted *after* 
	 *   this Content has been successfully written.
	 *   It may be that the partition id is not present in the key+writeId+partitionId string.
	 * @param multiDcClient 
	 * 			For MultiDC-enabled Stores, client to be used for requesting any add Space operations to peer DCs
	 * @throws IOException
	 */
	public abstract String write(String space, final ContentStoreInfo contentStoreInfo, RewindableInputStream sourceStream, final String encryptedKeyAndSaltAndPartition, final String encryptedWriteIdToDelete, final MultiDcClient multiDcClient) throws IOException;
	
	/**
	 * Writes content with a KeyPathId as provided in the URL of the request 
	 * @param spaceId
	 * @param keyPathId
	 * @param keyPath
	 * @param contentStoreInfo
	 * @param sourceStream
	 * @throws IOException
	 */
	public abstract void writeWithDedicatedPath(String spaceId, String keyPathId, String keyPath, ContentStoreInfo contentStoreInfo, InputStream sourceStream) throws IOException;

	/**
	 * Deletes Content for a given (possibly encrypted) Content-ID from a certain space.
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition String that is the return String in a corresponding write(...) request.
	 *   The return string contains the Content Encryption Key, the writeId and optionally also the partitionId 
	 * @return If the file could be deleted
	 * @throws IOException
	 */
	public abstract boolean delete(String space, final String encryptedKeyAndSaltAndPartition) throws IOException;

	/**
	 * @param space
	 * @param fromTime (inclusive)
	 * @param untilTime (exclusive) 
	 * @return encrypted writeIds for the given spaces and times
	 * @throws IOException
	 */
	public abstract Set<String> getWriteIds(String space, long fromTime, long untilTime) throws IOException;

	/**
	 * @param space
	 * @param lastReplicated
	 * @param untilDate
	 * @return iterator over the content id infos of the space
	 */
	public ContentIdInfoIterator getContentIdInfos(String space,
			ContentIdInfo lastReplicated, long untilDate) {
		// Default for stores without replication support; subclasses that support it override this
		// and the similar methods below.
		throw new CmisNotSupportedException();
	}

	/**
	 * @param space to be sync'ed
	 * @param contentId to be sync'ed
	 * @param timestamp write time for that contentId
	 * @return null if no longer existing or contentId as given by peer
	 */
	public ContentIdInfo getContentIdInfo(String space, String contentId, long timestamp)
			throws IOException {
		throw new CmisNotSupportedException();
	}

	/**
	 * @param space
	 * @param contentId
	 * @return ContentIdInfo corresponding to the id
	 */
	public ContentIdInfo getContentIdInfo(String space, String contentId)
			throws IOException {
		throw new CmisNotSupportedException();
	}
	
	// password-related 
	/**
	 * Activates the local partition.
	 * @throws IOException
	 * @throws PasswordException
	 */
	public abstract void activateLocalPartition() throws IOException, PasswordException;

	/**
	 * Sets the first password in case of single chassis (without password replication).
	 * If this fails, the old chassis must be restored (with old password) and existing space folders must be deleted manually.
	 * @param password
	 * @param repeatedPassword used only for random check
	 * @throws IOException
	 * @throws PasswordException
	 */
	public abstract void activate(String password, String repeatedPassword) throws IOException, PasswordException;

	/**
	 * Sets the first password in case of multiple chassis.
	 * @param password
	 * @param force
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void activateForMultiDc(String password, boolean force) throws IOException, GeneralSecurityException {
		// Only stores with multi-DC support override this; the base class rejects the call.
		throw new CmisNotSupportedException();
	}

	/**
	 * To be used only during onboarding/ password change and only in single chassis.
	 * @param password
	 * @param repeatedPassword
	 * @param clusterId
	 * @param force
	 * @throws IOException 
	 * @throws GeneralSecurityException
	 */
	public void activate(String password, String repeatedPassword, String clusterId, boolean force) throws IOException, GeneralSecurityException {
		throw new CmisNotSupportedException();
	}

	/**
	 * Starts transcryption for Store. During each Space access a transcryption with lazy key update etc. will occur.
	 * @param password new password
	 * @param repeatedPassword new password, for random check
	 * @param activationPartition
	 * @throws PasswordException
	 */
	public abstract void startTranscryption(String password, String repeatedPassword, String activationPartition) throws PasswordException; 

	/**
	 * Restarts a change password - same as startTranscryption; it is used when redoing a command after an interrupttion of a JVM
	 * @throws PasswordException
	 */
	public abstract void restartTranscryption() throws PasswordException; 

	/**
	 * Hint: Transcryption may be different on different sides !
	 * @return True - Transcryption is active, False otherwise
	 * @throws PasswordException 
	 */
	public abstract boolean isTranscryptionActive() throws PasswordException; 

	/**
	 * Ends transcryption
	 * @throws PasswordException
	 */
	public abstract void endTranscryption() throws PasswordException; 

	/**
	 * Checks if the given password is the current one.
	 * If no password is set it returns false
	 * @param password
	 * @return True if the given password is the current one
	 * @throws PasswordException
	 */
	public abstract boolean isCurrentPassword(String password) throws PasswordException;

	/**
	 * Returns the current password
	 * @return the current password
	 * @throws PasswordException
	 */
	public String getCurrentPassword() throws PasswordException {
		throw new CmisNotSupportedException();
	}

	/**
	 * Returns the number of passwords stored.
	 * @throws PasswordException
	 */
	public abstract int getNumberOfPasswords() throws PasswordException; 

	/**
	 * Remove expired passwords for ordered transcryption in MultiDC
	 * @param timestamp the timestamp before which no requests are expected
	 * @throws PasswordException
	 */
 	public abstract void removeExpiredPasswords(long timestamp) throws PasswordException; 

	// key-related
	/**
	 * Create spaceKey, and add the encrypted space key to the space root folder
	 * 
	 * @param spaceId
	 * @param keyLength The space key length in number of bits
	 * @return Space Key and Space Key Salt: Encryption Key Partition which the *encrypted* spaceKey string corresponds to
	 *         null in case encryption is not possible
	 */
	public abstract String createSpace(String spaceId, int keyLength)
			throws GeneralSecurityException, IOException;

	/**
	 * Creates a regular space ("SpaceType.REGULAR_SPACE")  
	 * @param spaceId
	 * @param spaceKeyAndSaltAndPartition encrypted space key and salt string <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * @param verificationHash hash of spaceId to be created (will show up in so-called space meta file)
	 * @throws IOException
	 */
	public abstract byte[] createSpaceForMultiDc(String spaceId, String spaceKeyAndSaltAndPartition, byte[] verificationHash) throws IOException;

	/**
	 * @param space
	 * @param partitionPrefixedEncodedKeyAndSalt
	 * @return true if the space exists and the key partition is an active partition
	 */
	public boolean doesSpaceExistForMultiDc(String space, String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		throw new CmisNotSupportedException();
	}
	
	/**
	 * Creates a special reserved space ("SpaceType.RESERVED_SPACE") that is to be used to store data *without* 
	 * redundancy, i.e. without duplication across HCM sides.
	 * This space can be created and used *locally* on a single SID, independent of any other SID
	 * @param space
	 * @param partitionPrefixedEncodedKeyAndSalt encrypted space key string <partition id>'.'&lt;encrypted key>
	 * @throws IOException
	 */
	public void createSpaceForMultiDc(String space, String partitionPrefixedEncodedKeyAndSalt) throws IOException {
		throw new CmisNotSupportedException();
	}

	/**
	 * Transcrypts the given space key
	 * 
	 * @param spaceId
	 *            a unique ID for the Repository. Typically resourceId is used.
	 * @param encryptedSpaceKeyAndSaltAndPartition
	 *            (encrypted) spaceKeyAndSalt and Encryption Key Partition which the *encrypted* spaceKey string corresponds
	 *            <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * @return new encrypted space key if there could be transcrypted,
	 *         null in case encryption is not active
	 * 
	 */
	public abstract String transcryptKey(String spaceId, String encryptedSpaceKeyAndSaltAndPartition)
			throws GeneralSecurityException, IOException;

	/**
	 * Returns a Boolean object rather than a primitive, so implementations can return null as a
	 * third result besides true and false.
	 */
	public abstract Boolean isKeyUpToDateCheckLastButOne(String spaceId, String encryptedSpaceKey) throws GeneralSecurityException, IOException;

	/**
	 * Transcrypts the current space key using the current password 
	 * 
	 * @param spaceId
	 *            a unique ID for the Repository. Typically resourceId is used.
	 * @param encryptedSpaceKeyAndSaltAndPartition
	 *            (encrypted) spaceKeyAndSalt and Encryption Key Partition which the *encrypted* spaceKey string corresponds
	 *            <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * @return new encrypted space key if there could be transcrypted,
	 *         null in case encryption is not active
	 * 
	 */
	public abstract String updateKey(String spaceId, String encryptedSpaceKeyAndSaltAndPartition)
			throws GeneralSecurityException, IOException;

	/**
	 * Checks if the space key is the latest one
	 * 
	 * @param spaceId
	 *            a unique ID for the Repository. Typically resourceId is used.
	 *            
	 * @param encryptedSpaceKeyAndSaltAndPartition
	 *            (encrypted) spaceKeyAndSalt and Encryption Key Partition which the *encrypted* spaceKey string corresponds
	 *            <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * 
	 * @return true if the key is up to date, false otherwise
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public abstract Boolean isKeyUpToDateCheckAll(String spaceId, String encryptedSpaceKeyAndSaltAndPartition) throws IOException, GeneralSecurityException;
	
	/**
	 * Checks space access and transcrypts key if necessary.
	 * @param spaceId
	 * @param encryptedSpaceKeyAndSaltAndPartition encrypted space key and salt string <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * @param activationPartition partition that is to provide the writeId for the first content
	 * @param password
	 * @return true if the transcryption was already activated (by this or some other JVM) false otherwise
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public abstract boolean checkTranscryptionActive(String spaceId, String encryptedSpaceKeyAndSaltAndPartition, String activationPartition, String password) throws GeneralSecurityException, IOException;

	/**
	 * This is used for restoring a backup 
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 * 
	 */
	public abstract void restorePasswords(List<String> newPasswords, boolean transcryptionActive) throws GeneralSecurityException, IOException;

	/**
	 * @param space
	 * @param encryptedKeyAndSaltAndPartition encrypted space key and salt string <partition id>'.'&lt;encrypted key>','&lt;base 64-encoded salt>
	 * @return The space meta information for the given space id and encrypted key
	 */
	public SpaceMetadata getSpaceMetadata(String space, String encryptedKeyAndSaltAndPartition) throws InvalidKeyException, IOException {
		throw new CmisNotSupportedException();
	}

	/**
	 * For test purposes, create new folder containing the space key for clearing
	 * 
	 * @param spaceId
	 * @return true if the folder could be created
	 */
	public abstract boolean clearSpaceForTest(String spaceId);

	/**
	 * Deletes a space from the DS.
	 * 
	 * @param spaceId a unique ID for the Repository. Typically resourceId is used.
	 * @throws PartitionReadOnlyException if the partition is in read-only mode
	 * @return Whether the the space existed and was not in read-only mode before
	 */
	public abstract boolean deleteSpace(String spaceId) throws PartitionReadOnlyException;

	/**
	 * Recycles a space in the DS
	 * It moves the folder to the recycling bin
	 * 
	 * @param spaceId a unique ID for the Repository. Typically resourceId is used.
	 * @throws PartitionReadOnlyException if the partition is in read-only mode
	 * @return true if the space existed and was not in read-only mode before
	 */
	public abstract boolean recycleSpace(String spaceId) throws PartitionReadOnlyException;

	/**
	 * Takes all spaces in the recycling bin and deletes the corresponding spaces.
	 * Spaces in read-only mode are skipped.
	 *@return true if all deleted spaces from the recycling bin existed and were not in read-only mode before
	 */
	public abstract boolean emptyRecyclingBin();

	/**
	 * Return a list of all non-deleted Spaces
	 * 
	 * @return list of all non-deleted Spaces
	 */
	public abstract Set<String> getSpaces();
	
	/**
	 * @return true if the space exists in the given partition
	 */
	public boolean doesSpaceExist(String space, String partitionToSearch) {
		throw new CmisNotSupportedException();
	}

	/**
	 * @return all partitions, including those that are in read-only mode
	 */
	public Set<String> getPartitions() {
		throw new CmisNotSupportedException();
	}
	
	/**
	 * @param partition
	 * @return true if the given partition does exist, and is not in read-only mode
	 */
	public boolean isPartitionActive(String partition) {
		throw new CmisNotSupportedException();
	}
	
	/**
	 * @return map of all partitions and modes
	 */
	public Map<String, PartitionManager.Mode> getPartitionModes() throws IOException {
		throw new CmisNotSupportedException();
	}
	
	/**
	 * For onboarding
	 * @throws IOException 
	 */
 	public abstract List<String> activatePartition(String partition, boolean reactivate, String password) throws IOException;

	/**
	 * @param partition
	 * @return true If the partition contains any content 
	 */
 	public boolean partitionHasContent(String partition) {
		throw new CmisNotSupportedException();
	}

 	/**
 	 * Sets the modes of the partitions given, as found out by comparing the peer SID and this SID
 	 * @param partitionModeMap
 	 * @throws IOException
 	 */
	public void activatePartitionsForMultiDc(Map<String, PartitionManager.Mode> partitionModeMap) throws IOException {
		throw new CmisNotSupportedException();
	}

	/**
	 * For checking file system partition sizes, and adjusting the partition modes if necessary
	 * @param configuration 
	 * 
	 * @throws IOException if the sizes cannot be read
	 * @return a List of messages, empty if no more issues have been found 
	 */
 	public abstract List<String> checkPartitionSizesAndAdjustPartitionModes(PartitionSizeConfiguration configuration) throws IOException;

	/**
	 * For checking file system partition sizes; see checkPartitionSizesAndAdjustPartitionModes(..)
	 * @param configuration
	 * @return a Map with the partition usages
	 * @throws IOException if the sizes cannot be read
	 */
 	public abstract Map<String, PartitionSize> getPartitionSizes(PartitionSizeConfiguration configuration) throws IOException;

	/**
	 * For checking file system partition usables; see checkPartitionSizesAndAdjustPartitionModes(..)
	 * @param configuration
	 * @return a List describing the partition modes and usage
	 */
 	public abstract List<String> getPartitionInfo(PartitionSizeConfiguration configuration);

	/**
	 * @return Set of partitions that is used for state change methods and for *writing* files
	 */
	public abstract Set<String> getWritablePartitions();
	
	/**
	 * @return The timestamp of the first probably existing write to content store
	 * @throws IOException
	 */
	public abstract long getFirstWriteTimeStamp(String space) throws IOException;
	
	/**
	 * Removes empty folders within the given time periods
	 * @param space
	 * @param fromTime
	 * @param untilTime
	 * @throws IOException
	 */
	public abstract void deleteEmptyFolders(String space, long fromTime, long untilTime) throws IOException;
	
	/**
	 * Determines the path of the password
	 * @return The path of the password
	 * @throws IOException
	 */
	public abstract String getPathForApplication() throws IOException;
	
	/**
	 * Rewrites the verification hash file forcibly
	 * @throws IOException
	 */
	public abstract void forceRewriteVerificationHash(String spaceId, String encryptedSpaceKeyAndSaltAndPartition) throws IOException;
}
