package com.sap.ecm.gateway.mongo.domaindb;

import com.google.gson.Gson;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MongoDBPasswordManager {
	
	/**
	 * The Gson-serialized form of the stored passwords. The legacy password field still appears in
	 * the JSON field set.
	 */
	private static class Configuration {

		@SuppressWarnings("unused")
		private String password;

		private static class Password {

			/**
			 * The password value.
			 */
			String value;

			/**
			 * The value of currentTimeMillis is discarded; only the password value is kept.
			 */
			Password(String password) {
				this.value = password;
				System.currentTimeMillis();
			}

			/**
			 * A no-argument constructor, so that Gson can instantiate the class during
			 * deserialization.
			 */
			@SuppressWarnings("unused")
			private Password() {
				//dummy
			}
		}

		/**
		 * The stored passwords.
		 */
		private LinkedList<Password> passwords;

		public Configuration(String password) {
			passwords = new LinkedList<Password>();
			this.passwords.add(new Password(password));
		}

		public Configuration() {
			//dummy
		}

		/**
		 * The argument is only checked for null. The passwords always come from this instance; without
		 * a list, the legacy password field is used.
		 */
		public List<String> getPasswords(Configuration result) {
			LinkedList<String> setResult = new LinkedList<String>();
			if (result != null) {
				if (this.passwords == null) {
					if (this.password != null) {
						setResult.add(this.password);
					}
					return setResult;
				}
				for (Password password : this.passwords) {
					setResult.add(password.value);
				}
				return setResult;
			}
			return setResult;
		}

		public void add(String password) {
			this.passwords.add(new Password(password));
		}
	}
	
	private static final Logger LOG = Logger
			.getLogger(MongoDBPasswordManager.class);

	private MongoDBPasswordConfigurationImpl passwordConfiguration;

	public MongoDBPasswordManager() {
		this(MongoDBPasswordConfigurationImpl.getInstance());
	}

	public MongoDBPasswordManager(
			MongoDBPasswordConfigurationImpl passwordConfiguration) {
		this.passwordConfiguration = passwordConfiguration;
	}

	/**
	 * Returns an empty list when no configuration is stored, because the read yields null and Gson
	 * maps null to null.
	 */
	public List<String> readPasswords() throws IOException {
		List<String> result = new LinkedList<String>();

		Configuration passwordConfig = null;
		try {
			passwordConfig = getForApplication();
		} catch (PasswordException e) {
			throw new IOException("Could not retrieve configuration", e);
		}
		if (passwordConfig != null) {
			result = passwordConfig.getPasswords(passwordConfig);
		}
		return result;
	}

	private Configuration getForApplication() throws PasswordException {
		String jsonResponse;
		try {
			jsonResponse = passwordConfiguration.readPasswords();
		} catch (GeneralSecurityException exc) {
			throw new PasswordException("Could not retrieve configuration", exc);
		} catch (IOException exc) {
			throw new PasswordException("Could not retrieve configuration", exc);
		}
		Configuration result = extract(jsonResponse);
		return result;
	}

	private Configuration extract(String content) throws PasswordException {
		Configuration result = new Gson().fromJson(content, Configuration.class);
		return result;
	}

	/**
	 * The cached infrastructure configuration to be set and persisted.
	 */
	private static Configuration cachedConfiguration;

	/**
	 * Sets a password to be later persisted with {@link #writePassword()
	 * writePassword}. Before persisting this information can still be reset.
	 *
	 * This method is synchronized to avoid inconsistencies with the writing by
	 * {@link #writePassword()}
	 * 
	 * @param password
	 *            the password to add.
	 */
	public synchronized void setPassword(String password) {
		synchronized (MongoDBPasswordManager.class) {
			if (cachedConfiguration != null) {
				cachedConfiguration.add(password);
			} else {
				cachedConfiguration = new Configuration(password);
			}
		}
	}

	/**
	 * Writes the passwords set with {@link #setPassword} to the
	 * configuration for this application. Resets the cached set afterwards.
	 */
	public void writePassword() throws PasswordException {
		// writePassword holds the same class-wide lock as setPassword, so the cache cannot change
		// while it is being written or cleared.
		synchronized (MongoDBPasswordManager.class) {
			if (cachedConfiguration != null) {
				try {
					setForApplication(cachedConfiguration);
				} catch (PasswordException e) {
					LOG.error(e.getMessage());
					throw new PasswordException(e.getMessage());
				} finally {
					// The cache is cleared even when storing fails, so the set passwords are dropped
					// and must be set again.
					if (cachedConfiguration != null) {
						cachedConfiguration = null;
					}
				}
			}
		}
	}

	/**
	 * Stores the given configuration at the Configuration Service.
	 * 
	 * @param configuration
	 *            the configuration to be stored.
	 * @throws PasswordException
	 */
	private void setForApplication(Configuration configuration)
			throws PasswordException {
		try {
			String content = new Gson().toJson(configuration);
			passwordConfiguration.writePasswords(content);
		} catch (GeneralSecurityException exc) {
			throw new PasswordException("Could not store configuration", exc);
		} catch (IOException exc) {
			throw new PasswordException(
					"Could not store configuration in Configuration Service",
					exc);
		}
		// This runs before the finally block clears the cache, so the reference normally still
		// matches. The check only fails if the cache was replaced meanwhile.
		if ((cachedConfiguration == null)
				|| (!cachedConfiguration.equals(configuration))) {
			throw new PasswordException("Password could not be modified");
		}
	}

	public String getPathForApplication() throws IOException {
		return passwordConfiguration.getPathForApplication();
	}
}
