package com.sap.ecm.gateway.filecontent.store;

import com.google.gson.Gson;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.server.internal.MasterPasswordConfiguration;
import com.sap.ecm.server.internal.impl.MasterPasswordConfigurationImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class maintains the master passwords for HCM.
 */
public class PasswordManager {
	/**
	 * Backing store for the JSON configuration; every read and write of the password list goes
	 * through it.
	 */
	private MasterPasswordConfiguration passwordConfiguration;
	/**
	 * Cached parsed configuration; null means "not yet loaded" or "no password set", and
	 * getConfiguration() reloads when it is null.
	 */
	private Configuration cachedConfiguration;

	/**
	 * This class is used for a Json-representation of the configuration.
	 */
	private static class Configuration {
		/**
		 * Each password is stored with timestamp.
		 * This allows removing old passwords from the list.
		 */
		private static class Password {
			String value;
			long sinceMillis;

			Password(String password) {
				value = password;
				// The creation time is what removeExpiredPasswords compares against, so passwords
				// restored from a backup get the restore time rather than their original age.
				sinceMillis = System.currentTimeMillis();
			}

			/**
			 * Used by Gson when deserializing; fields are filled from JSON afterwards.
			 */
			private Password() {
			}
		}

		private LinkedList<Password> passwords;
		/**
		 * A Boolean object rather than a primitive so that a missing JSON field stays null, which
		 * isLegacy() and isCurrent() rely on to tell the two formats apart.
		 */
		private Boolean transcryptionActive;
		private String password; // only used for backward compatibility with the legacy format

		/**
		 * Constructor for setting the first password
		 * @param password
		 */
		public Configuration(String password) {
			this.passwords = new LinkedList<Password>();
			this.passwords.add(new Password(password));
			// A first password never starts in transcryption.
			this.transcryptionActive = false;
		}

		/**
		 * Constructor for restoring the content from a backup
		 * @param passwords
		 * @param transcryptionActive
		 */
		public Configuration(List<String> passwords, boolean transcryptionActive) {
			// Every restored password gets the current time as its timestamp, so none of them
			// count as expired at once.
			setPasswords(passwords);
			this.transcryptionActive = transcryptionActive;
		}

		private void setPasswords(List<String> passwords) {
			this.passwords = new LinkedList<Password>();

			for (String password : passwords) {
				this.passwords.add(new Password(password));
			}
		}

		private Configuration() { // For Json-Serialization
		}

		/**
		 * @return True if the content of the object is correct
		 */
		public final boolean isValid() {
			// An object that mixes both formats, or has neither, is invalid; refreshInt() then
			// treats it as if nothing were stored.
			if (isLegacy() || isCurrent()) {
				return true;
			}
			return false;
		}
		
		/**
		 * @return True if the object format is as of now ("current")
		 */
		private final boolean isCurrent() {
			// Current format: a list and a flag are present and the legacy single password is
			// absent.
			if (this.passwords == null || this.transcryptionActive == null || this.password != null) {
				return false;
			}
			return true;
		}

		/**
		 * @return True if the object format is the old single-password one ("legacy")
		 */
		private boolean isLegacy() {
			// Legacy format: only the single password field is present.
			if (this.password == null || this.passwords != null || this.transcryptionActive != null) {
				return false;
			}
			return true;
		}
		
		/**
		 * @return The current list of passwords, with the current (youngest) one at the beginning of the list
		 */
		public List<String> getPasswords() {
			// Upgrade first so the loop never meets a null list from a legacy object.
			upgrade();
			// A fresh list is returned, so callers may modify it without touching the stored
			// configuration.
			LinkedList<String> result = new LinkedList<>();
			for (Password password : this.passwords) {
				result.add(password.value);
			}
			return result;
		}

		/**
		 * Internally changes the object format from legacy to current.
		 * Must be called by each method that allows access to the content, 
		 * so that those methods need not deal with the legacy format.
		 */
		private void upgrade() {
			// Does nothing on a current object, so it may be called any number of times.
			if (isLegacy()) {
				this.passwords = new LinkedList<>();
				this.passwords.add(new Password(this.password));
				this.password = null;
				this.transcryptionActive = false;
			}
		}

		/**
		 * Starts a password change
		 * @param password the new passphrase 
		 * @throws PasswordException
		 */
		public void startChangePassword(String password) throws PasswordException {
			if (password == null) {
				throw new PasswordException("Password cannot be null");
			}
			upgrade();
			// Repeating a start with the same new password while transcryption is active is
			// accepted as a no-op, which makes a retried start idempotent; a different password is
			// rejected.
			if (isTranscryptionActive() && !password.equals(getPasswords().get(0))) {
				throw new PasswordException("Transcryption is already active with different password");
			}
			if (!isTranscryptionActive()) {
				// The new password goes to the front, so index 0 is always the current one and
				// index 1 the one being replaced.
				this.passwords.addFirst(new Password(password));
				this.transcryptionActive = true;
			}
		}

		/**
		 * Restarts a change password  
		 */
		public void restartChangePassword() {
			upgrade();
			// Only sets the flag and adds no password; it resumes with the password already at the
			// front of the list.
			this.transcryptionActive = true;
		}

		/**
		 * Ends a password change; the old passwords are kept in the list
		 * @throws PasswordException
		 */
		public void endChangePassword() throws PasswordException {
			upgrade();
			// Old passwords remain in the list; only removeExpiredPasswords drops them.
			this.transcryptionActive = false;
		}

		public boolean isTranscryptionActive() {
			upgrade();
			return this.transcryptionActive;
		}

		/**
		 * Removes passwords that have been established before olderThanMillis.
		 * This operation is termed '(lazy) cleanup'.  
		 * 
		 * The passwords established after olderThanMillis are kept, together with
		 * the youngest password established at or before olderThanMillis; all elder ones are removed.
		 * 
		 * @param olderThanMillis timestamp (Unix time millis timestamp) for the passwords to be kept
		 * 
		 */
		public void removeExpiredPasswords(long olderThanMillis) {
			upgrade();
			boolean checkedPasswordsCoverTimeWindow = false;

			// The list is ordered youngest first. Everything is kept up to and including the first
			// password with sinceMillis <= olderThanMillis, and everything after it is removed.
			// For example, with timestamps 300, 200, 100 and a cutoff of 250, the result is 300
			// and 200. The current password is never removed, nor during transcryption the one
			// being replaced, and if every password is newer than the cutoff, nothing is removed.
			for (ListIterator<Password> iterator = this.passwords.listIterator(); iterator.hasNext();) {
				Password password = iterator.next();
				if (checkedPasswordsCoverTimeWindow) {
					iterator.remove();
				} else {
					if (password.sinceMillis <= olderThanMillis && (!isTranscryptionActive() || iterator.nextIndex() > 1)) {
						checkedPasswordsCoverTimeWindow = true;
					}
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Configuration other = (Configuration) obj;
			// getPasswords() always returns a new non-null list, so in practice this null branch
			// is never taken.
			if (getPasswords() == null) {
				if (other.getPasswords() != null)
					return false;
			} else if (!getPasswords().equals(other.getPasswords()))
				return false;
			if (isTranscryptionActive() != other.isTranscryptionActive())
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Compares only the values and the flag, not the timestamps, so a reloaded
			// configuration equals the one just written even if its timestamps differ.
			result = prime * result + getPasswords().hashCode();
			result = prime * result + (isTranscryptionActive() ? 1231 : 1237);
			return result;
		}
	}

	/**
	 * Creates the password manager with the default configuration service access
	 */
	public PasswordManager() {
		this(MasterPasswordConfigurationImpl.getInstance());
	}

	/**
	 * Creates the password manager with a special (test) configuration service
	 * @param passwordConfiguration
	 */
	public PasswordManager(MasterPasswordConfiguration passwordConfiguration) {
		this.passwordConfiguration = passwordConfiguration;
	}

	/**
	 * @return The current active password
	 * @throws PasswordException 
	 */
	public String getCurrent() throws PasswordException {
		// Throws PasswordException if no password is set, because getConfiguration() calls
		// refresh().
		return getAll().get(0);
	}

	/**
	 * @return All active passwords.
	 * Normally this consists of only one password, during transcryption there might be two password.
	 * @throws PasswordException 
	 */
	public List<String> getActive() throws PasswordException {
		// During transcryption this returns the new password and the previous one; otherwise it
		// returns only the current password.
		return getAll().subList(0, isTranscryptionActive() ? 2 : 1);
	}

	/**
	 * @return True for transcryption, false otherwise 
	 * @throws PasswordException 
	 */
	public boolean isTranscryptionActive() throws PasswordException {
		return getConfiguration().isTranscryptionActive();
	}

	private synchronized Configuration getConfiguration() throws PasswordException {
		// The cache is loaded lazily; refresh() throws if the service holds no valid
		// configuration.
		if (this.cachedConfiguration == null) {
			refresh();
		}
		return this.cachedConfiguration;
	}

	/**
	 * @return the list of passwords, with current password on the first place
	 * @throws PasswordException 
	 */
	public List<String> getAll() throws PasswordException {
		return getConfiguration().getPasswords();
	}

	/**
	 * @return True if the password is set.
	 * This requires accessing the configuration service.
	 * @throws PasswordException 
	 */
	public boolean isPasswordSet() throws PasswordException {
		// Always goes to the configuration service and bypasses the cache.
		this.refreshInt();
		if (this.cachedConfiguration != null) {
			return true;
		}
		return false;
	}

	/**
	 * Acquires the password from the configuration service.
	 * @return True if the password has changed meanwhile
	 * @throws PasswordException
	 */
	public boolean refresh() throws PasswordException {
		boolean result = refreshInt();
		// Unlike refreshInt(), this treats "no password stored" as an error.
		if (this.cachedConfiguration == null) {
			throw new PasswordException("Password is not yet set");
		}
		return result;
	}

	/**
     * For minimizing calls to the configuration service we cache the configuration.
     * This method is called
     *   - in case the object property is null
     *   - before new passwords are added
     *   - when accessing the status via isPasswordSet()
     * @return True if the password has changed meanwhile
	 * @throws PasswordException 
	 */
	public synchronized boolean refreshInt() throws PasswordException {
		Configuration newConfiguration = getForApplication();
		boolean result;
		if (newConfiguration != null && newConfiguration.isValid()) {
			// The result is true only if the freshly read configuration differs from the cached
			// one; the first load, with a null cache, counts as changed.
			result = !newConfiguration.equals(this.cachedConfiguration);
			this.cachedConfiguration = newConfiguration;
		} else {
			// If the store returns an invalid or empty configuration after one had already been
			// cached, this is reported as data loss rather than silently clearing the cache.
			if (cachedConfiguration != null) {
				throw new PasswordException("Passwords have been lost");
 			}
			result = false;
		}
		return result;
	}

	private Configuration getForApplication() throws PasswordException {
		String jsonResponse;
		try {
			jsonResponse = this.passwordConfiguration.readPasswords();
		} catch (GeneralSecurityException exc) {
			throw new PasswordException("Could not retrieve configuration", exc);
		} catch (IOException exc) {
			throw new PasswordException("Could not retrieve configuration", exc);
		}
		Configuration result = extract(jsonResponse);
		return result;
	}

	private Configuration extract(String content) throws PasswordException {
		// Gson returns null for empty or null content, which refreshInt() then treats as "not
		// set".
		Configuration result = new Gson().fromJson(content, Configuration.class);
		return result;
	}

	/**
	 * Sets the first password.
	 * @param password The first password
	 * @throws PasswordException if a password is already set
	 */
	public synchronized void set(String password) throws PasswordException {
		refreshInt();
		// Never overwrites an existing configuration; use startChange() or restore() for that.
		if (cachedConfiguration != null) {
			throw new PasswordException("Password already set");
		}
		setForApplication(new Configuration(password));
	}

	private void setForApplication(Configuration configuration) throws PasswordException {
		try {
			String content = new Gson().toJson(configuration);
			this.passwordConfiguration.writePasswords(content);
		} catch (GeneralSecurityException exc) {
			throw new PasswordException("Could not store configuration", exc);
		} catch (IOException exc) {
			throw new PasswordException("Could not store configuration in Configuration Service", exc);
		}
		// Read back after writing so the stored state is verified, and the cache reflects what the
		// service actually holds.
		refreshInt();
		// Equality ignores timestamps (see equals), so a successful write compares equal here.
		if (this.cachedConfiguration != null && this.cachedConfiguration.equals(configuration)) {
			return;
		}
		throw new PasswordException("Password could not be modified");
	}

	/**
	 * Determines the path of the password
	 * @return The path of the password
	 * @throws IOException
	 */
	public String getPathForApplication() throws IOException {
		return this.passwordConfiguration.getPathForApplication();
	}

	/**
	 * Starts a change password
	 * @param password the new passphrase 
	 * @throws PasswordException 
	 */
	public synchronized void startChange(String password) throws PasswordException {
		Configuration modifiedConfiguration = refreshAndReset();
		modifiedConfiguration.startChangePassword(password);
		setForApplication(modifiedConfiguration);
	}

	private Configuration refreshAndReset() throws PasswordException {
		// Throws if no password is set, so callers always receive a non-null configuration to
		// modify.
		refresh(); // this will load a possibly outdated configuration (= with transcryption info)
		Configuration result = cachedConfiguration;
		// If the following setForApplication() fails before its refreshInt() runs, the null cache
		// forces a reload on the next access instead of leaving the locally modified copy in the
		// cache.
		cachedConfiguration = null; // => next call of getCurrent() will ensure refresh
		return result;
	}

	/**
	 * Restarts a change password
	 * @throws PasswordException 
	 */
	public synchronized void restartChange() throws PasswordException {
		Configuration modifiedConfiguration = refreshAndReset();
		modifiedConfiguration.restartChangePassword();
		setForApplication(modifiedConfiguration);
	}

	/**
	 * Ends a password change
	 * @throws PasswordException 
	 */
	public synchronized void endChange() throws PasswordException {
		Configuration modifiedConfiguration = refreshAndReset();
		modifiedConfiguration.endChangePassword();
		setForApplication(modifiedConfiguration);

	}
	
	/**
	 * Removes passwords that are no longer needed from the list of passwords
	 * @param olderThanMillis the timestamp before which no requests are expected
	 * @throws PasswordException
	 */
 	public synchronized void removeExpired(long olderThanMillis) throws PasswordException {
		Configuration modifiedConfiguration = refreshAndReset();
		modifiedConfiguration.removeExpiredPasswords(olderThanMillis);
		setForApplication(modifiedConfiguration);
	}

	/**
	 * Restores the password configuration from a backup
	 * @param passwords
	 * @param transcryptionActive
	 * @throws PasswordException
	 */
	public synchronized void restore(List<String> passwords, boolean transcryptionActive) throws PasswordException {
		// Clears the cache before writing; if the write fails, the next access reloads the
		// stored configuration.
		Configuration configuration = new Configuration(passwords, transcryptionActive);
		cachedConfiguration = null;
		setForApplication(configuration);
	}
}
