/*
 * Encrypts and decrypts the secret-valued entries of a destination configuration, held in a
 * Properties object, in place. Seven preset instances each name the property keys they protect,
 * and each decides from the Type and Authentication entries whether a configuration is theirs;
 * getDefaultPasswordEncrypter picks one of them. An encrypt or decrypt call reads a key file whose
 * location is itself a configuration entry and builds an AES/CBC/PKCS5Padding cipher from that
 * file's hex key and IV. It then passes each present secret through that one cipher and stores
 * ciphertext as uppercase hex. Failed entries are collected and reported together, optionally
 * after the whole configuration is restored.
 */
package com.sap.core.connectivity.apiext.local.crypto;

import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionCorruptedException;
import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionKeyCorruptedException;
import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionKeyNotFoundException;
import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionPropertiesCorruptedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public abstract class DestinationPasswordEncryptDecrypt {

	private static final Logger log = Logger
			.getLogger(DestinationPasswordEncryptDecrypt.class);

	public static final String KEY_ENCRYPTION_KEY_LOCATION = "encryption-key-location"; //$NON-NLS-1$

	/**
	 * ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte, so decrypted bytes turn
	 * back into the same string; other characters become '?' when encoded.
	 */
	private static final String CHARSET_NAME = "ISO-8859-1"; //$NON-NLS-1$

	/**
	 * The matchers below read only these two entries to route a configuration.
	 */
	private static final String KEY_DEST_TYPE = "Type"; //$NON-NLS-1$
	private static final String KEY_DEST_AUTH = "Authentication"; //$NON-NLS-1$

	private static final String KEY_JCO_CLIENT_PASSWD = "jco.client.passwd"; //$NON-NLS-1$
	private static final String KEY_JCO_DESTINATION_REPOSITORY_PASSWD = "jco.destination.repository.passwd"; //$NON-NLS-1$
	private static final String KEY_MAIL_PASSWORD = "mail.password"; //$NON-NLS-1$
	private static final String KEY_PASSWORD = "Password"; //$NON-NLS-1$

	private static final String KEY_STORE_PASSWORD = "KeyStorePassword"; //$NON-NLS-1$
	private static final String KEY_TRUST_STORE_PASSWORD = "TrustStorePassword"; //$NON-NLS-1$

	private static final String KEY_CLIENT_KEY = "clientKey"; //$NON-NLS-1$
	private static final String KEY_TOKEN_SERVICE_PASSWORD = "tokenServicePassword"; //$NON-NLS-1$
	private static final String KEY_CERTIFICATE = "Certificate"; //$NON-NLS-1$
	private static final String KEY_SIGNING_KEY = "SigningKey"; //$NON-NLS-1$

	private static final String DEST_TYPE_HTTP = "HTTP"; //$NON-NLS-1$
	private static final String DEST_TYPE_MAIL = "MAIL"; //$NON-NLS-1$
	private static final String DEST_TYPE_RFC = "RFC"; //$NON-NLS-1$

	private static final String DEST_AUTH_BASIC = "BasicAuthentication"; //$NON-NLS-1$
	private static final String DEST_AUTH_CLIENT_CERTIFICATE = "ClientCertificateAuthentication"; //$NON-NLS-1$
	private static final String DEST_AUTH_APP2APP_SSO = "AppToAppSSO"; //$NON-NLS-1$
	private static final String DEST_AUTH_SAML_BEARER_ASSERTION = "OAuth2SAMLBearerAssertion"; //$NON-NLS-1$
	private static final String DEST_AUTH_SAP_ASSERTION_SSO = "SAPAssertionSSO"; //$NON-NLS-1$

	/**
	 * CBC with PKCS5 padding always adds 1 to 16 bytes: a 6-byte password encrypts to one 16-byte
	 * block, or 32 hex characters, and a 16-byte password to two blocks, or 64 hex characters.
	 */
	private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding"; //$NON-NLS-1$

	/**
	 * Entry names inside the key file, not in the configuration; both hold hex strings.
	 */
	private static final String KEY_ENCRYPT_DECRYPT_KEY = "key"; //$NON-NLS-1$
	private static final String KEY_IV_PARAMS = "iv"; //$NON-NLS-1$

	private static final Charset CHARSET = Charset.forName(CHARSET_NAME);

	/**
	 * RFC destinations protect two JCo password entries, and Type alone decides, whatever
	 * Authentication says.
	 */
	private static DestinationPasswordEncryptDecrypt JCO_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_JCO_CLIENT_PASSWD, KEY_JCO_DESTINATION_REPOSITORY_PASSWD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);

			return DEST_TYPE_RFC.equals(type);
		}
	};

	private static DestinationPasswordEncryptDecrypt MAIL_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_MAIL_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);

			return DEST_TYPE_MAIL.equals(type);
		}
	};

	/**
	 * The HTTP matchers need both Type and the exact Authentication value; the seven
	 * Type/Authentication combinations are pairwise distinct, so at most one preset accepts a
	 * given configuration.
	 */
	private static DestinationPasswordEncryptDecrypt BASIC_AUTH_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);
			String auth = configuration.getProperty(KEY_DEST_AUTH);

			if (DEST_TYPE_HTTP.equals(type)
					&& DEST_AUTH_BASIC.equals(auth)) {
				return true;
			}

			return false;
		}
	};

	private static DestinationPasswordEncryptDecrypt CLIENT_CERTIFICATE_AUTH_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_STORE_PASSWORD, KEY_TRUST_STORE_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);
			String auth = configuration.getProperty(KEY_DEST_AUTH);

			if (DEST_TYPE_HTTP.equals(type)
					&& DEST_AUTH_CLIENT_CERTIFICATE.equals(auth)) {
				return true;
			}

			return false;
		}
	};

	private static DestinationPasswordEncryptDecrypt APP2APP_SSO_AUTH_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_TRUST_STORE_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);
			String auth = configuration.getProperty(KEY_DEST_AUTH);

			if (DEST_TYPE_HTTP.equals(type)
					&& DEST_AUTH_APP2APP_SSO.equals(auth)) {
				return true;
			}

			return false;
		}
	};

	private static DestinationPasswordEncryptDecrypt SAML_BEARER_ASSERTION_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_CLIENT_KEY, KEY_TOKEN_SERVICE_PASSWORD, KEY_TRUST_STORE_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);
			String auth = configuration.getProperty(KEY_DEST_AUTH);

			if (DEST_TYPE_HTTP.equals(type)
					&& DEST_AUTH_SAML_BEARER_ASSERTION.equals(auth)) {
				return true;
			}

			return false;
		}
	};

	private static DestinationPasswordEncryptDecrypt SAP_ASSERTION_SSO_ENCRYPT_DECRYPT = new DestinationPasswordEncryptDecrypt(
			KEY_SIGNING_KEY, KEY_CERTIFICATE, KEY_TRUST_STORE_PASSWORD) {

		@Override
		public boolean isConfigurationMatching(Properties configuration) {
			if (isEmpty(configuration)) {
				return false;
			}
			String type = configuration.getProperty(KEY_DEST_TYPE);
			String auth = configuration.getProperty(KEY_DEST_AUTH);

			if (DEST_TYPE_HTTP.equals(type)
					&& DEST_AUTH_SAP_ASSERTION_SSO.equals(auth)) {
				return true;
			}

			return false;
		}
	};

	/**
	 * Names of the configuration entries this instance encrypts or decrypts; entries absent from
	 * the configuration are skipped.
	 */
	private String[] passwordKeys;

	/**
	 * Encrypt mode encodes the value as ISO-8859-1 bytes and returns the ciphertext as hex;
	 * decrypt mode parses hex and decodes the plaintext bytes back with the same charset.
	 * Malformed hex throws IllegalArgumentException, and a wrong key or damaged ciphertext
	 * typically ends in BadPaddingException; changeProperties records either one against the
	 * property. propertyKey is not read here.
	 */
	private String handleEncryptDecryptForValue(int encryptDecryptMode,
			String propertyKey, String propertyValue, Cipher cipher)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {

		try {
			if (encryptDecryptMode == Cipher.ENCRYPT_MODE) {
				return DatatypeConverter
						.printHexBinary(cipher.doFinal(propertyValue
								.getBytes(CHARSET)));
			} else {
				return new String(cipher.doFinal(DatatypeConverter
						.parseHexBinary(propertyValue)), CHARSET);
			}
		} finally {
			// Calling doFinal again with no input ends any operation the call above left open, for
			// example after an exception, so the cipher is back in its initialized state and the
			// next property starts from the configured IV. Its output is discarded and any failure
			// is only logged, so it never replaces the real result or exception.
			try {
				/*
				 * getting the cipher in FINAL state without (otherwise) using
				 * it
				 */
				cipher.doFinal();
			} catch (Exception e) {
				log.error("Failed to reset the cipher", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Builds a new fixed-size list over the seven presets on each call; the presets themselves are
	 * shared static instances.
	 */
	public static Collection<DestinationPasswordEncryptDecrypt> getDefaultPasswordEncrypters() {
		return Arrays.asList(JCO_ENCRYPT_DECRYPT, MAIL_ENCRYPT_DECRYPT,
				BASIC_AUTH_ENCRYPT_DECRYPT,
				CLIENT_CERTIFICATE_AUTH_ENCRYPT_DECRYPT,
				APP2APP_SSO_AUTH_ENCRYPT_DECRYPT,
				SAML_BEARER_ASSERTION_ENCRYPT_DECRYPT,
				SAP_ASSERTION_SSO_ENCRYPT_DECRYPT);
	}

	public DestinationPasswordEncryptDecrypt(String... passwordKeys) {
		this.passwordKeys = passwordKeys;
	}

	/**
	 * Asks each preset in list order and returns the first that accepts; returns null when none
	 * does, which includes a null or empty configuration.
	 */
	public static DestinationPasswordEncryptDecrypt getDefaultPasswordEncrypter(
			Properties configuration) {
		for (DestinationPasswordEncryptDecrypt encrypter : getDefaultPasswordEncrypters()) {
			if (encrypter.isConfigurationMatching(configuration)) {
				return encrypter;
			}
		}
		return null;
	}

	public abstract boolean isConfigurationMatching(Properties configuration);

	/**
	 * Loads the key file named by the configuration as a Properties file. A file that cannot be
	 * opened becomes EncryptionKeyNotFoundException and a read error becomes
	 * EncryptionKeyCorruptedException; the stream is closed in every case, and a close failure is
	 * ignored.
	 */
	private Properties getEncryptDecryptKey(Properties configuration)
			throws EncryptionKeyNotFoundException,
			EncryptionKeyCorruptedException {
		String keyPath = configuration
				.getProperty(KEY_ENCRYPTION_KEY_LOCATION);
		// The location entry must be set: new File rejects a null path with NullPointerException,
		// which none of the catches here converts.
		File keyFile = new File(keyPath);

		FileInputStream fileInputStream = null;
		try {
			Properties keyProperties = new Properties();
			fileInputStream = new FileInputStream(keyFile);
			try {
				keyProperties.load(fileInputStream);
			} catch (IOException e) {
				throw new EncryptionKeyCorruptedException(
						"An error occurred while reading key file at " + keyPath); //$NON-NLS-1$
			}
			return keyProperties;
		} catch (FileNotFoundException e) {
			throw new EncryptionKeyNotFoundException("The specified key file at " //$NON-NLS-1$
					+ keyPath + " does not exist"); //$NON-NLS-1$
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Order matters here: the key file is loaded and the cipher built before any property is
	 * touched, so key problems leave the configuration unchanged. Key and IV are hex in the key
	 * file: 32 hex characters give a 16-byte AES-128 key, and the IV must decode to 16 bytes, the
	 * AES block size, or init fails with InvalidAlgorithmParameterException.
	 */
	private void handleEncryptDecryptOperation(int encryptDecryptMode,
			Properties configuration, boolean discardPartialEncryption)
			throws EncryptionKeyNotFoundException, NoSuchAlgorithmException,
			NoSuchPaddingException, EncryptionCorruptedException {
		Properties keyProps = getEncryptDecryptKey(configuration);
		String encryptionKey = keyProps.getProperty(KEY_ENCRYPT_DECRYPT_KEY);
		String iv = keyProps.getProperty(KEY_IV_PARAMS);
		if ((encryptionKey == null) || (iv == null)) {
			throw new EncryptionKeyCorruptedException(
					"The specified key file is not in the correct format"); //$NON-NLS-1$
		}
		SecretKey key = null;
		IvParameterSpec ivParams = null;
		try {
			// Odd-length or non-hex text makes parseHexBinary throw IllegalArgumentException; a
			// key that is valid hex but not 16, 24 or 32 bytes long fails only later, at init.
			key = new SecretKeySpec(
					DatatypeConverter.parseHexBinary(encryptionKey), "AES"); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new EncryptionKeyCorruptedException(
					"The provided Key is invalid"); //$NON-NLS-1$
		}
		try {
			ivParams = new IvParameterSpec(DatatypeConverter.parseHexBinary(iv));
		} catch (IllegalArgumentException e) {
			throw new EncryptionKeyCorruptedException("The provided IV is invalid"); //$NON-NLS-1$
		}

		// The cipher is created per operation, so concurrent calls on the shared presets never
		// share a Cipher instance.
		Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		try {
			cipher.init(encryptDecryptMode, key, ivParams);
		} catch (InvalidKeyException e) {
			throw new EncryptionKeyCorruptedException(
					"The provided Key is invalid"); //$NON-NLS-1$
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionKeyCorruptedException("The provided IV is invalid"); //$NON-NLS-1$
		}

		// The snapshot copies the entries before any change, so on failure every entry, including
		// the ones processed successfully, can be put back.
		Properties savedConfigurations = null;
		if (discardPartialEncryption) {
			savedConfigurations = new Properties();
			savedConfigurations.putAll(configuration);
		}
		List<String> corruptedProps = changeProperties(configuration,
				encryptDecryptMode, cipher);

		// Without the discard flag, the entries that succeeded stay in their new form while the
		// failed ones keep their old values, so a caller catching the exception sees a mix.
		if (corruptedProps != null) {
			if (discardPartialEncryption) {
				configuration.clear();
				configuration.putAll(savedConfigurations);
			}
			// Carries the names of the failed properties, in passwordKeys order.
			throw new EncryptionPropertiesCorruptedException(
					"One or more properties could not be decrypted", corruptedProps); //$NON-NLS-1$
		}
	}

	/**
	 * Passes each listed property present in the configuration through the shared cipher and
	 * writes the result back under the same key. Returns null, not an empty list, when nothing
	 * failed, and the caller tests for null.
	 */
	private List<String> changeProperties(Properties configuration,
			int encryptDecryptMode, Cipher cipher)
			throws NoSuchAlgorithmException, NoSuchPaddingException {

		List<String> corruptedProperties = null;
		for (String privateProperty : this.passwordKeys) {
			String value = configuration.getProperty(privateProperty);
			// Absent entries are skipped, so a configuration may carry any subset of the keys.
			if (null != value) {
				try {
					configuration
							.setProperty(
									privateProperty,
									handleEncryptDecryptForValue(
											encryptDecryptMode, privateProperty,
											value, cipher));
				} catch (NoSuchAlgorithmException e) {
					// Provider problems are rethrown to abort the whole operation rather than
					// being recorded as a corrupted property; every other exception marks only
					// this property.
					throw e;
				} catch (NoSuchPaddingException e) {
					throw e;
				} catch (Exception e) {
					if (corruptedProperties == null)
						corruptedProperties = new ArrayList<String>();
					corruptedProperties.add(privateProperty);
				}
			}
		}
		return corruptedProperties;
	}

	/**
	 * Encrypting an already encrypted configuration encrypts the hex text again; nothing here
	 * checks the current state, so callers must track whether values are plaintext.
	 */
	public void encryptPasswordProperties(Properties configuration,
			boolean discardPartialEncryption) throws NoSuchAlgorithmException,
			NoSuchPaddingException, EncryptionKeyNotFoundException,
			EncryptionCorruptedException {
		handleEncryptDecryptOperation(Cipher.ENCRYPT_MODE, configuration,
				discardPartialEncryption);
	}

	/**
	 * Keeps partially encrypted results when some property fails.
	 */
	public void encryptPasswordProperties(Properties configuration)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			EncryptionKeyNotFoundException, EncryptionCorruptedException {
		encryptPasswordProperties(configuration, false);
	}

	/**
	 * Decryption succeeds for a property only if the key file holds the same key and IV that
	 * encrypted it.
	 */
	public void decryptPasswordProperties(Properties configuration,
			boolean discardPartialDecryption) throws NoSuchAlgorithmException,
			NoSuchPaddingException, EncryptionKeyNotFoundException,
			EncryptionCorruptedException {
		handleEncryptDecryptOperation(Cipher.DECRYPT_MODE, configuration,
				discardPartialDecryption);
	}

	public void decryptPasswordProperties(Properties configuration)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			EncryptionKeyNotFoundException, EncryptionCorruptedException {
		decryptPasswordProperties(configuration, false);
	}

	/**
	 * Properties.isEmpty counts only directly stored entries, so a configuration whose values come
	 * only from defaults counts as empty and no preset matches it.
	 */
	protected boolean isEmpty(Properties configuration) {
		if ((configuration == null) || (configuration.isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the array this instance holds, not a copy, so changing its elements changes which
	 * entries later calls process.
	 */
	public String[] getPasswordKeys() {
		return passwordKeys;
	}
}
