package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.exceptions.PasswordException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;

/**
 * This class can decrypt, encrypt and transcrypt encryption keys which are used for encrypting/decrypting the document content of spaces.
 */
public class KeyManager {

	/**
	 * The Password Manager's instance.
	 */
	private PasswordManager passwordManager;

	/**
	 * The Encryptor's instance.
	 */
	private Encryptor encryptor;

	/**
	 * The keys cache's size.
	 */
	private static final int CACHE_SIZE = 1000;

	/**
	 * The keys cache itself.
	 */
	private Map<String, byte[]> decryptedKeysCache = Collections.synchronizedMap(new KeyCache(CACHE_SIZE));

	/**
	 * Construct the manager.
	 * @param passwordManager The Password Manager's instance.
	 * @param encryptor The Encryptor's instance.
	 */
	public KeyManager(PasswordManager passwordManager, Encryptor encryptor) {
		this.passwordManager = passwordManager;
		this.encryptor = encryptor;
	}

	/**
	 * Asserting that the key was encrypted with one of the currently valid passwords, the respectively encrypted key should be decryptable
	 * with one of the Password Manager's passwords, too. So try to decrypt the key with all of the Password Manager's passwords subsequently.
	 * In case none of the Password Manager's passwords has been successful the password might have been updated. So ask the Password Manager to
	 * update its password(s) and, if successful, try again with the potentially updated passwords.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @return The decrypted key.
	 * @throws GeneralSecurityException Key can not be decrypted / decrypted key is not identical to encryption key / encrypted key has been 
	 *   encrypted with a different password.
	 */
	public byte[] decryptKey(String encryptedKeyAndSalt, byte[] verificationHash) throws GeneralSecurityException {
		// The cache is keyed by the whole encoded string, so the same key stored with a different
		// salt misses the cache and is decrypted again.
		byte[] result = decryptedKeysCache.get(encryptedKeyAndSalt);
		if (result == null) {
			result = tryDecryptKey(encryptedKeyAndSalt, verificationHash, passwordManager.getActive());
			// Only one refresh and retry per call; the cache is cleared first because entries
			// decrypted under the previous password set may no longer match.
			if (result == null && passwordManager.refresh()) {
				decryptedKeysCache.clear();
				result =  tryDecryptKey(encryptedKeyAndSalt, verificationHash, passwordManager.getActive());
			}
			if (result == null) {
				// This always throws, so the put below is reached only with a non-null result.
				throwNonIdenticalKeyException();
			}
			decryptedKeysCache.put(encryptedKeyAndSalt, result);
		}
		return result;
	}

	/**
	 * Decrypt the encrypted key with the Password Manager's current password.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @return The decrypted key.
	 * @throws GeneralSecurityException Key can not be decrypted / decrypted key is not identical to encryption key.
	 */
	public byte[] decryptKeyWithCurrentPassword(String encryptedKeyAndSalt) throws GeneralSecurityException {
		byte[] result = decryptedKeysCache.get(encryptedKeyAndSalt);
		if (result == null) {
			// Unlike decryptKey with a hash, no verification hash is checked here, so the result
			// is whatever the cipher yields for the current password, and it is not cached.
			result = decryptKey(encryptedKeyAndSalt, passwordManager.getCurrent());
			if (result == null && passwordManager.refresh()) {
				decryptedKeysCache.clear();
				result = decryptKey(encryptedKeyAndSalt, passwordManager.getCurrent());
			}
			if (result == null) {
				throwNonIdenticalKeyException();
			}
		}
		return result;
	}

	/**
	 * Check whether the encrypted key matches the verification hash with the given password.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param password A password.
	 * @return <code>true</code> The key matches the verification hash.
	 * @throws GeneralSecurityException General security problem.
	 */
	public boolean isValidKey(String encryptedKeyAndSalt, byte[] verificationHash, String password) throws GeneralSecurityException {
		try {
			byte[] key = tryDecryptKey(encryptedKeyAndSalt, verificationHash, Collections.singletonList(password));
			if (key != null) {
				return true;
			} else {
				return false;
			}
		} catch (InvalidKeyException e) {
			// Only a structurally broken ciphertext lands here; a mere hash mismatch already
			// yields false through the null result.
			return false;
		}
	}

	/**
	 * Check whether the encrypted key matches the verification hash with at least one of the given passwords.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param passwords List of passwords.
	 * @return <code>true</code> The key matches the verification hash.
	 * @throws GeneralSecurityException General security problem.
	 */
	public boolean isValidKey(String encryptedKeyAndSalt, byte[] verificationHash, List<String> passwords) throws GeneralSecurityException {
		try {
			byte[] key = tryDecryptKey(encryptedKeyAndSalt, verificationHash, passwords);
			if (key != null) {
				return true;
			} else {
				return false;
			}
		} catch (InvalidKeyException e) {
			// Same rule as the single-password variant, applied to each password in list order.
			return false;
		}
	}

	/**
	 * Try to decrypt an encrypted key with all the specified passwords and return the first one that results in a key matching the verification hash. 
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param passwords List of passwords.
	 * @return The decrypted key.
	 * @throws InvalidKeyException The key could not be decrypted.
	 * @throws GeneralSecurityException General security problem.
	 */
	private byte[] tryDecryptKey(String encryptedKeyAndSalt, byte[] verificationHash, List<String> passwords) throws GeneralSecurityException {
		for (String password : passwords) {
			byte[] result = null;
			try{
				result = decryptKey(encryptedKeyAndSalt, password);
				// A password that decrypts without error but gives a key with a different hash is
				// skipped, and the next password is tried.
				if (!isValidKey(result, verificationHash)) {
					continue;
				} else {
					return result;
				}
			} catch (IllegalBlockSizeException exc) {
				InvalidKeyException invalidKeyException =  new InvalidKeyException("Supplied decryption key is not identical to key used for encryption");
				invalidKeyException.initCause(exc);
				throw invalidKeyException;
			}
		}
		// Returns null for an empty password list or when no password matched; callers decide
		// whether that is an error.
		return null;
	}

	/**
	 * Decrypt an encrypted key with a given password.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param password The password.
	 * @return The decrypted encrypted key.
	 * @throws GeneralSecurityException General security abort occurred.
	 */
	public byte[] decryptKey(String encryptedKeyAndSalt, String password) throws GeneralSecurityException {
		byte[] salt = getSalt(encryptedKeyAndSalt);
		byte[] masterKey = encryptor.getPbeKey(password, salt);
		Cipher decipher = encryptor.getKeyDecipher(masterKey);
		byte[] result = null;
		result = decipher.doFinal(getEncryptedKey(encryptedKeyAndSalt));
		return result;
	}

	/**
	 * Get the the salt from an encrypted key.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @return The salt.
	 */
	private byte[] getSalt(String encryptedKeyAndSalt) {
		byte[] decodedEncryptedKeyAndSalt = Base64.decodeBase64(encryptedKeyAndSalt);
		// The salt is the second half of the decoded bytes; this relies on encryptKeyAndSalt
		// appending a salt whose length equals the ciphertext length.
		byte[] result = Arrays.copyOfRange(decodedEncryptedKeyAndSalt, decodedEncryptedKeyAndSalt.length / 2, decodedEncryptedKeyAndSalt.length);
		return result;
	}

	/**
	 * Get the encrypted key from an encrypted key.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @return The encrypted key.
	 */
	public byte[] getEncryptedKey(String encryptedKeyAndSalt) {
		byte[] decodedEncryptedKeyAndSalt = Base64.decodeBase64(encryptedKeyAndSalt);
		// The first half is the ciphertext; for an odd length the extra byte falls to the salt
		// side.
		byte[] result = Arrays.copyOfRange(decodedEncryptedKeyAndSalt, 0, decodedEncryptedKeyAndSalt.length / 2);
		return result;
	}

	/**
	 * Check whether a key matches a verification hash.
	 * @param key The key.
	 * @param verificationHash The verification hash.
	 * @return <code>true</code> The key is valid.
	 * @throws GeneralSecurityException General security abort occurred.
	 */
	private boolean isValidKey(byte[] key, byte[] verificationHash) throws GeneralSecurityException {
		byte[] actualHash = encryptor.getVerificationHash(key);
		return Arrays.equals(actualHash, verificationHash);
	}

	/**
	 * Encrypt, encode and return a key and its needed salt with the Password Manager's current password.
	 * @param key The key.
	 * @return The encoded and encrypted key and its salt.
	 * @throws GeneralSecurityException General security abort occurred.
	 */
	public String encryptKeyAndSalt(byte[] key) throws GeneralSecurityException {
		// create salt and cipher
		SecureRandom secureRandom = new SecureRandom();
		// The salt is as long as the key, so the half split in getSalt and getEncryptedKey holds
		// only when the ciphertext has the same length as the key, e.g. a 16-byte key giving 16
		// ciphertext bytes and 32 bytes in all.
		byte[] salt = new byte[key.length];
		secureRandom.nextBytes(salt);
		Cipher encipher = encryptor.getKeyEncipher(encryptor.getPbeKey(passwordManager.getCurrent(), salt));

		// Encrypt the key and append the salt.
		byte[] encryptedKey = encipher.doFinal(key);
		// Layout is ciphertext followed by salt, e.g. 16 + 16 bytes, then Base64-encoded.
		byte[] encryptedKeyAndSalt = Arrays.copyOf(encryptedKey, encryptedKey.length + salt.length);
		System.arraycopy(salt, 0, encryptedKeyAndSalt, encryptedKey.length, salt.length);

		String result = Base64.encodeBase64String(encryptedKeyAndSalt);
		return result;
	}

	/**
	 * Transcrypt the encrypted key to be encrypted with the Password Manager's current password.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @return The transcrypted key.
	 * @throws GeneralSecurityException General security abort occured.
	 * @throws IOException Password specification could not be loaded.
	 */
	public String transcryptKey(String encryptedKeyAndSalt, byte[] verificationHash) throws GeneralSecurityException, IOException {
		// A cached key is re-encrypted without checking it against the verification hash.
		byte[] key = decryptedKeysCache.get(encryptedKeyAndSalt);
		if (key == null) {
			List<String> passwords = passwordManager.getActive();
			// If there are two passwords (active ones), try the old one first.
			if (passwords.size() == 2) {
				// This swaps the list returned by the Password Manager in place, so that list must
				// be mutable, and the second entry is taken to be the old password.
				Collections.swap(passwords, 0, 1);
			}
			key = tryDecryptKey(encryptedKeyAndSalt, verificationHash, passwords);
			if (key == null) {
				throwNonIdenticalKeyException();
			}
		}
		return encryptKeyAndSalt(key);
	}

	/**
	 * Throws a new InvalidKeyException.
	 * @throws InvalidKeyException The newly instantiated InvalidKeyException.
	 */
	static void throwNonIdenticalKeyException() throws InvalidKeyException {
		throw new InvalidKeyException("Supplied decryption key is not identical to key used for encryption");
	}

	/**
	 * Re-encrypts and encodes the key so it can be persisted with the Password Manager's current password.
	 * @param encryptedKeyAndSalt The encrypted key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @return The re-encrypted encrypted key.
	 * @throws GeneralSecurityException General security abort occurred.
	 * @throws IOException Password specification could not be loaded.
	 */
	public String updateKey(String encryptedKeyAndSalt, byte[] verificationHash) throws GeneralSecurityException, IOException {
		byte[] key = decryptedKeysCache.get(encryptedKeyAndSalt);
		if (key == null) {
			// All passwords, not only the active ones, are tried, so keys under passwords no
			// longer active can still be re-encrypted.
			List<String> passwords = passwordManager.getAll();
			key = tryDecryptKey(encryptedKeyAndSalt, verificationHash, passwords);
			if (key == null) {
				throwNonIdenticalKeyException();
			}
		}
		return encryptKeyAndSalt(key);
	}

	/**
	 * Check which of two possible passwords the key was encrypted with and return whether it is still the old one.
	 * @param encryptedKeyAndSalt The encrypted encryption key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param currentPassword The current password.
	 * @param oldPassword The old (deactivated) password.
	 * @return <code>true</code> The transcryption is in progress, so we are just (re-)locking the respective space.
	 * @throws GeneralSecurityException General security problem.
	 */
	public boolean checkTranscryptionActive(String encryptedKeyAndSalt, byte[] verificationHash, String currentPassword, String oldPassword) throws GeneralSecurityException {
		return checkTranscryptionActive(null, encryptedKeyAndSalt, verificationHash, currentPassword, oldPassword);
	}

	/**
	 * Check which of two possible passwords the key was encrypted with and return whether it is still the old one.
	 * @param space The space.
	 * @param encryptedKeyAndSalt The encrypted encryption key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param currentPassword The current password.
	 * @param oldPassword The old (deactivated) password.
	 * @return <code>true</code> The transcryption is in progress, so we are just (re-)locking the respective space.
	 * @throws GeneralSecurityException General security problem.
	 */
	public boolean checkTranscryptionActive(String space, String encryptedKeyAndSalt, byte[] verificationHash, String currentPassword, String oldPassword) throws GeneralSecurityException  {
		boolean transcryptionActive = true;
		// The current password is checked first; a key that matches it reports no transcription in
		// progress even if the old password would match too.
		if (checkPassword(encryptedKeyAndSalt, verificationHash, currentPassword)) { // new password
			transcryptionActive = false;
		} else if (oldPassword != null && checkPassword(encryptedKeyAndSalt, verificationHash, oldPassword)) { // old password
			transcryptionActive = true;
		} else { // no password
			// The space is only used in the message and is null when called through the
			// four-argument variant.
			throw new PasswordException("Neither specified password was used for encrypting the key for space " + space);
		}
		return transcryptionActive;
	}

	/**
	 * Check whether the encryption key was encrypted with a certain password or not.
	 * @param encryptedKeyAndSalt The encrypted encryption key and the salt it was encrypted with.
	 * @param verificationHash The verification hash.
	 * @param password The password.
	 * @return <code>true</code> The encryption key was encrypted with this password.
	 * @throws GeneralSecurityException General security problem.
	 */
	private final boolean checkPassword(String encryptedKeyAndSalt, byte[] verificationHash, String password) throws GeneralSecurityException {
		if (tryDecryptKey(encryptedKeyAndSalt, verificationHash, Collections.singletonList(password)) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Discards the supplied decrypted key from cache.
	 * @param encryptedKeyAndSalt The respective encrypted Key and Salt.
	 */
	public void discardFromCache(String encryptedKeyAndSalt) {
		// Callers use this after re-encrypting a key, since the cache is keyed by the old encoded
		// string.
		decryptedKeysCache.remove(encryptedKeyAndSalt);
	}

}
