/*
 * Works out once, during init, whether this node runs on the disaster recovery target, and writes
 * the answer into the shared cache. init reads the host and the application URL from environment
 * variables. It treats Cloud Foundry runtimes, shared dev landscapes and a missing URL as primary.
 * Otherwise it compares its own URL with the one stored in the internal config collection. The
 * first node to run init stores its own URL, so nodes of the same landscape match it later, while
 * a landscape that sees a different stored URL marks itself as recovery. The static checks read
 * the cached flag to allow or reject write operations.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;
import java.util.Locale;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class DisasterRecoveryLandscapeIndicator {

	private static final DisasterRecoveryLandscapeIndicator instance = new DisasterRecoveryLandscapeIndicator();
	
	public static DisasterRecoveryLandscapeIndicator getInstance() {
		return instance;
	}
	
	private String host = null;
	private String applicationUrl = null;
	
	private DisasterRecoveryLandscapeIndicator() {
	}
	
	public synchronized void init(boolean changeMongoClients, EcmContext context) {
		initHostFromSystem();
		initAppUrlFromSystem();
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			DisasterRecoveryLandscapeCache.setRecoveryLandscape(false);
			return;
		}
		if (EcmConfig
				  .containsGeneralString("ecmSharedDevLandscape:enabled") ||
			(host != null && host.toLowerCase(Locale.ENGLISH).startsWith("dev") && 
					!host.toLowerCase(Locale.ENGLISH).equals("dev019.landscape.example"))) {
			DisasterRecoveryLandscapeCache.setRecoveryLandscape(false);
			return;
		}
		if (applicationUrl == null || applicationUrl.trim().isEmpty()) {
			DisasterRecoveryLandscapeCache.setRecoveryLandscape(false);
			return;
		}
		if (applicationUrl != null) {
			InternalConfigEntry storedLandscapeEntry = getStoredLandscapeEntry(context);
			if (storedLandscapeEntry == null) {
				storedLandscapeEntry = new InternalConfigEntry("n_disaster_recovery", "k_disaster_recovery_app_url", applicationUrl);
				try {
					// The insert can fail if another node stored an entry at the same moment. In
					// that case the entry is re-read and the winner's URL is used. The original
					// exception is rethrown only if there is still no entry.
					MongoDbInternalConfigHelper.insert(storedLandscapeEntry, context);
				} catch (RuntimeException e) {
					storedLandscapeEntry = getStoredLandscapeEntry(context);
					if (storedLandscapeEntry == null) {
						throw e;
					}
				}
			}
			if (!storedLandscapeEntry.getValue().equals(applicationUrl)) {
				DisasterRecoveryLandscapeCache.setRecoveryLandscape(true);
			} else if (DisasterRecoveryLandscapeCache.isRecoveryLandscape()) {
				if (changeMongoClients) {
					EcmConfig.closeSlaveOkMongoConnectionSync();
					EcmContext contextForMasterReset = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
					EcmConfigForMongoDbMaster.resetMaster(contextForMasterReset);
				}
				DisasterRecoveryLandscapeCache.setRecoveryLandscape(false);
			}
		}
	}

	private void initAppUrlFromSystem() {
		// Only fills the value when it is null, so a value set through clearForTestOnly survives
		// init. After a clear with null, the next init reads the environment again.
		if (applicationUrl == null) {
			applicationUrl = System.getenv("HC_APPLICATION_URL");  //$NON-NLS-1$
		}
	}

	private void initHostFromSystem() {
		if (host == null) {
			host = System.getenv("HC_HOST");
		}
	}
	
	public String getApplicationUrl() {
		return applicationUrl;
	}
	
	public InternalConfigEntry getStoredLandscapeEntry(EcmContext context) {
		// Returns the first matching entry, or null when none is stored.
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_disaster_recovery", "k_disaster_recovery_app_url", null, context);
		if (!entries.isEmpty()) {
			return entries.get(0);
		}
		return null;
	}
	
	/**
	 * Overwrites the stored URL with this node's URL, so a later init on this node finds a match
	 * and clears the recovery flag.
	 */
	public void replaceStoredLandscapeEntry(EcmContext context) {
		InternalConfigEntry newEntry = new InternalConfigEntry("n_disaster_recovery", "k_disaster_recovery_app_url", applicationUrl);
		MongoDbInternalConfigHelper.update(newEntry, true, context);
	}
	
	public String getHost() {
		return host;
	}
	
	public void clearForTestOnly(String testApplicationUrl, String testHost, boolean removeStoredEntry) {
		clearPrivateForTest(testApplicationUrl, testHost, removeStoredEntry);
	}
	
	public void clearForTestOnly(boolean removeStoredEntry) {
		clearPrivateForTest(null, null, removeStoredEntry);
	}
	
	/**
	 * Always resets the flag to false. Passing null for the URL or host makes the next init read
	 * it from the environment again.
	 */
	private void clearPrivateForTest(String newApplicationUrl, String newHost, boolean removeStoredEntry) {
		DisasterRecoveryLandscapeCache.setRecoveryLandscape(false);
		applicationUrl = newApplicationUrl;
		host = newHost;
		if (removeStoredEntry) {
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			MongoDbInternalConfigHelper.remove("n_disaster_recovery", "k_disaster_recovery_app_url", false, context);
		}
	}

	public boolean isRecoveryLandscape() {
		return DisasterRecoveryLandscapeCache.isRecoveryLandscape();
	}
	
	public void setIsRecoveryLandscapeForTest(boolean isRecoveryLandscape) {
		DisasterRecoveryLandscapeCache.setRecoveryLandscape(isRecoveryLandscape);
	}

	public static void throwExceptionIfNotPrimaryLandscape() {
		if (!isPrimaryServer()) {
			throw new CmisRuntimeException("write operation not allowed on disaster recovery target cluster");
		}
	}
	
	public static void throwExceptionIfNotRecoveryLandscape() {
		if (!isRecoveryServer()) {
			throw new CmisRuntimeException("write operation not allowed on disaster recovery source cluster");
		}
	}
	
	// if a request type is allowed on both sides of the recovery landscape  
	public static void allowOnBothSides() {
		return;
	}
	
	/**
	 * Primary is defined as not recovery, so before any init sets the flag, every node counts as
	 * primary.
	 */
	public static boolean isPrimaryServer() {
		return !isRecoveryServer();
	}
	
	public static boolean isRecoveryServer() {
		return DisasterRecoveryLandscapeIndicator.getInstance().isRecoveryLandscape();
	}
	
}
