/*
 * Holds a salted SHA-256 hash of a repository key together with its salt and an id. Static helpers
 * create salts and hashes, check a plain key against a list of stored hashes, and remove a
 * matching entry from such a list. A key is checked by rehashing it with each stored entry's salt
 * and comparing the result byte by byte with the stored hash.
 */
package com.sap.ecm.gateway.commons.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class HashKeyInfo {
	private static Logger logger = Logger.getLogger(HashKeyInfo.class);

	private byte[] hashKey;
	private byte[] salt;
	private String id;

	public HashKeyInfo(byte[] hashKey, byte[] salt, String id) {
		super();
		this.hashKey = hashKey;
		this.salt = salt;
		this.id = id;
	}

	public byte[] getHashKey() {
		return hashKey;
	}

	public byte[] getSalt() {
		return salt;
	}

	public String getId() {
		return id;
	}

	/**
	 * Feeds the salt into the digest first and then the key's ISO-8859-1 bytes, so the same key
	 * with a different salt gives a different 32-byte result.
	 */
	public static byte[] generateHashKey(String repositoryKey, byte[] salt) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(salt);
		byte[] bytes;
	
		try {
			bytes = digest.digest(repositoryKey.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			throw new CmisRuntimeException("Oops: UTF-8 encoding not supported", e);
		}
	
		return bytes;
	}

	/**
	 * Returns 8 new random bytes from a SHA1PRNG instance.
	 */
	public static byte[] generateSalt() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		
		return salt;
	}

	/**
	 * A null or empty list grants access to any key, even a null one. Otherwise a null key is
	 * rejected, and the key must match at least one entry.
	 */
	public static boolean validateKey(String key, List<HashKeyInfo> hashKeyInfos) {
		if ((hashKeyInfos == null) || (hashKeyInfos.size() == 0)) {
			// no key provided: everyone has access
			return true;
		}
		
		if (key == null) {
			return false;
		}
		
		return validateKeyBothSet(key, hashKeyInfos);
	}

	private static boolean validateKeyBothSet(String key, List<HashKeyInfo> hashKeyInfos) {
		for (HashKeyInfo hashKeyInfo : hashKeyInfos) {
			try {
				byte [] providedHashKey = generateHashKey(key, hashKeyInfo.getSalt());
				if (isEqual(providedHashKey, hashKeyInfo.getHashKey())) {
					return true;
				}
				
			} catch (NoSuchAlgorithmException e) {
				throw Tracer.createCmisRuntimeException("error", null, null, e, logger);
			}
		}
		
		return false;
	}

	/**
	 * Removes and returns the first entry whose hash matches the given repository key, or whose id
	 * equals the given non-null id. The list is changed in place, and null is returned when no
	 * entry matches.
	 */
	public static HashKeyInfo removeKey(RepoKeyAndId repoKeyAndId, List<HashKeyInfo> hashKeyInfos) {
		for (int i = 0; i < hashKeyInfos.size(); i++) {
			HashKeyInfo hashKeyInfo = hashKeyInfos.get(i);
			try {
				byte [] providedHashKey = generateHashKey(repoKeyAndId.getRepoKey(), hashKeyInfo.getSalt());
				if (isEqual(providedHashKey, hashKeyInfo.getHashKey())) {
					hashKeyInfos.remove(i);
					return hashKeyInfo;
				} else if ((repoKeyAndId.getId() != null) && (repoKeyAndId.getId().equals(hashKeyInfo.getId()))) {
					hashKeyInfos.remove(i);
					return hashKeyInfo;
				}
				
			} catch (NoSuchAlgorithmException e) {
				throw Tracer.createCmisRuntimeException("error", null, null, e, logger);
			}
		}
		
		return null;
	}

	/**
	 * Two null arrays count as equal. Otherwise the lengths must match, and then each byte must
	 * match.
	 */
	private static boolean isEqual(byte[] key1, byte[] key2) {
		if ((key1 == null) && (key2 == null)) {
			return true;
		}
		
		if ((key1 != null) && (key2 == null)) {
			return false;
		}
		
		if ((key1 == null) && (key2 != null)) {
			return false;
		}
		
		if (key1.length != key2.length) {
			return false;
		}
		
		for (int i = 0; i < key1.length; i++) {
			if (key1[i] != key2[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return "HashKeyInfo [hashKey=" + Arrays.toString(hashKey)
				+ ", salt=" + Arrays.toString(salt) + ", id=" + id + "]";
	}
	
}
