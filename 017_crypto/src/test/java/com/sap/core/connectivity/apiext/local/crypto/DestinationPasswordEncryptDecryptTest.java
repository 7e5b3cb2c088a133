/*
 * Tests how DestinationPasswordEncryptDecrypt picks the property keys it protects from a
 * destination's Type and Authentication. It also tests how it encrypts and decrypts those
 * properties in place with the key file named by KEY_ENCRYPTION_KEY_LOCATION. The cases are a
 * round trip, a stored value that is not cipher text, and a key location that names no file.
 */
package com.sap.core.connectivity.apiext.local.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionKeyNotFoundException;
import com.sap.core.connectivity.apiext.local.crypto.exceptions.EncryptionPropertiesCorruptedException;

public class DestinationPasswordEncryptDecryptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when
	 * the last key has no value.
	 */
	private static Properties destination(String... keyValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return properties;
	}

	private static String[] keysOf(Properties configuration) {
		return DestinationPasswordEncryptDecrypt.getDefaultPasswordEncrypter(configuration).getPasswordKeys();
	}

	@Test
	public void encrypterIsPickedByTypeAndAuthentication() {
		// RFC protects two keys and MAIL one; for HTTP the Authentication value chooses the keys,
		// so BasicAuthentication gives only Password.
		assertArrayEquals(new String[] { "jco.client.passwd", "jco.destination.repository.passwd" },
				keysOf(destination("Type", "RFC")));
		assertArrayEquals(new String[] { "mail.password" }, keysOf(destination("Type", "MAIL")));
		assertArrayEquals(new String[] { "Password" },
				keysOf(destination("Type", "HTTP", "Authentication", "BasicAuthentication")));
		assertArrayEquals(new String[] { "SigningKey", "Certificate", "TrustStorePassword" },
				keysOf(destination("Type", "HTTP", "Authentication", "SAPAssertionSSO")));
		// HTTP without authentication and a destination with no Type give no encrypter: null is
		// returned, no exception is thrown.
		assertNull(DestinationPasswordEncryptDecrypt.getDefaultPasswordEncrypter(
				destination("Type", "HTTP", "Authentication", "NoAuthentication")));
		assertNull(DestinationPasswordEncryptDecrypt.getDefaultPasswordEncrypter(new Properties()));
	}

	private Properties basicDestinationWithKeyFile() throws Exception {
		// The key file holds key and iv entries, and the returned destination points at it through
		// KEY_ENCRYPTION_KEY_LOCATION.
		File key = folder.newFile("key.properties");
		try (Writer writer = new FileWriter(key)) {
			writer.write("key=000102030405060708090A0B0C0D0E0F\niv=0F0E0D0C0B0A09080706050403020100\n");
		}
		return destination("Type", "HTTP", "Authentication", "BasicAuthentication", "User", "u", "Password",
				"secret", DestinationPasswordEncryptDecrypt.KEY_ENCRYPTION_KEY_LOCATION, key.getPath());
	}

	@Test
	public void passwordsComeBackEqualAfterEncryptThenDecrypt() throws Exception {
		Properties configuration = basicDestinationWithKeyFile();
		DestinationPasswordEncryptDecrypt encrypter = DestinationPasswordEncryptDecrypt
				.getDefaultPasswordEncrypter(configuration);
		// Only the listed password keys change, so User keeps its value while Password no longer
		// reads as given.
		encrypter.encryptPasswordProperties(configuration);
		assertNotEquals("secret", configuration.getProperty("Password"));
		assertEquals("u", configuration.getProperty("User"));
		// Decrypting with the same encrypter and key file restores the original text.
		encrypter.decryptPasswordProperties(configuration);
		assertEquals("secret", configuration.getProperty("Password"));
	}

	@Test
	public void aValueThatIsNoCipherTextIsReportedAndDiscarded() throws Exception {
		Properties configuration = basicDestinationWithKeyFile();
		try {
			DestinationPasswordEncryptDecrypt.getDefaultPasswordEncrypter(configuration)
					.decryptPasswordProperties(configuration, true);
			fail();
		} catch (EncryptionPropertiesCorruptedException e) {
			assertEquals(Arrays.asList("Password"), e.getFailedProperties());
		}
		// The failed property keeps the value it had before the call.
		assertEquals("secret", configuration.getProperty("Password"));
	}

	@Test(expected = EncryptionKeyNotFoundException.class)
	public void aKeyLocationThatNamesNoFileIsRefused() throws Exception {
		// The location names a file in the temporary folder that is never created, so encryption
		// must throw EncryptionKeyNotFoundException.
		Properties configuration = destination("Type", "MAIL", "mail.password", "p",
				DestinationPasswordEncryptDecrypt.KEY_ENCRYPTION_KEY_LOCATION,
				new File(folder.getRoot(), "missing").getPath());
		DestinationPasswordEncryptDecrypt.getDefaultPasswordEncrypter(configuration)
				.encryptPasswordProperties(configuration);
	}
}
