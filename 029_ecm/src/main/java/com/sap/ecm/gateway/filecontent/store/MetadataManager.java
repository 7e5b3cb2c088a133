package com.sap.ecm.gateway.filecontent.store;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * This manager can access the metadata on partition content, stored in meta-data-files in the space folders.
 */
public class MetadataManager {

	/**
	 * Constant for the identifier of the entry in the Metadata file which holds the verification for the key of a space within a partition.
	 */
	public static final String KEY_VERIFICATION_HASH = "VerificationHash";
	
	/**
	 * The {@link PartitionManager}.
	 */
	private PartitionManager partitionManager;

	/**
	 * The {@link Distributor}.
	 */
	private Distributor distributor;

	/**
	 * The {@link PropertyFileManager}.
	 */
	private PropertyFileManager propertyFileManager;

	/**
	 * Constructor.
	 * @param partitionManager The {@link PartitionManager}.
	 * @param distributor The {@link Distributor}.
	 * @param propertyFileManager The {@link PropertyFileManager}.
	 */
	public MetadataManager(PartitionManager partitionManager, Distributor distributor, PropertyFileManager propertyFileManager) {
		this.partitionManager = partitionManager;
		this.distributor = distributor;
		this.propertyFileManager = propertyFileManager;
	}

	/**
	 * Get the verification hash of the space from a given partition. 
	 * @param partition The partition.
	 * @param space The space.
	 * @return The verification hash.
	 * @throws IOException Problem accessing the propertyfile.
	 */
	public byte[] getVerificationHash(String partition, String space) throws IOException {
		// compute space path
		String spacePath = distributor.getSpacePath(space);
		// The path is only used for the checks and messages below.
		String path = partitionManager.getRoot(partition) + File.separatorChar + spacePath;
		if (partitionManager.isValidForReading(partition)) {
			// A missing metadata file is an error rather than an empty hash, since callers compare
			// keys against this hash.
			if (propertyFileManager.doesPropertyFileExist(path)) {
				return getHashFromPropertiesFile(path);
			} else {
				throw new IOException("No properties file with verification hash found for space " + space);
			}
		} else {
			throw new IOException("Partition on path " + path + " is not valid for reading.");
		}
	}

	/**
	 * Read out and return the hash from the property file as byte[].
	 * @param path The path to the Folder holding the Property Files.
	 * @return The hash.
	 * @throws IOException The property file could not be read or holds no verification hash.
	 */

	private byte[] getHashFromPropertiesFile(String path) throws IOException {
		Map<String, String> propertyMap = propertyFileManager.loadDefaultMetaFile(path);
		String verificationHash = propertyMap.get(KEY_VERIFICATION_HASH);
		// A file without the entry is treated as an error rather than returning null, so callers
		// never compare against a missing hash.
		if (verificationHash == null) {
			throw new IOException("Property file " + path + " does not contain a verification hash.");
		}
		// Stored Base64-encoded by setVerificationHash, so this decodes back to the raw bytes.
		return Base64.decodeBase64(verificationHash);
	}

	/**
	 * Set the given verificationHash, base64 encoded, in the metadata file of a given partition.
	 * @param partition The partition for which the hash is set.
	 * @param space The space for which the hash is set.
	 * @param verificationHash The verificationHash.
	 * @throws IOException The partition is missing or invalid, or the metadata could not be written.
	 */
	public void setVerificationHash(String partition, String space, byte[] verificationHash) throws IOException {
		// Transform hash to String for writing.
		Map<String, String> propertyMap = new HashMap<>();
		propertyMap.put(KEY_VERIFICATION_HASH, Base64.encodeBase64String(verificationHash));
		
		// compute space path
		String spacePath = distributor.getSpacePath(space);
		
		// A null partition means no system partition was found for the space.
		if (partition != null) {
			String path = partitionManager.getRoot(partition) + File.separatorChar + spacePath;
			// Writing requires isValid, whereas reading only requires isValidForReading.
			if (partitionManager.isValid(partition)) {
				// Write the metadata.
				propertyFileManager.writeDefaultMetaFile(path, propertyMap);
			} else {
				// Note that this message reports the space path, not the full partition path.
				throw new IOException("Partition on path " + spacePath + " is not valid.");
			}
		} else {
			throw new IOException("Could not find system partition for space " + space);
		}
	}

}
