package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DisasterRecoveryAuthenticator {

  private static Logger logger = Logger.getLogger(DisasterRecoveryAuthenticator.class);

  private static final String DISASTER_RECOVERY_USER = "EcmDisasterRecoveryUser";
  /**
   * Two hours in milliseconds.
   */
  private static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;

  /**
   * Cached credentials on the client side and on the server side, respectively.
   */
  private static DisasterRecoveryAuthentication clientCache = null;
  private static DisasterRecoveryAuthentication serverCache = null;

  /**
   * Server-side method: Checks, if supplied authorization header (basicAuthHeader) is assigned to
   * the disaster recovery user.
   * The credentials of the disaster recovery user are stored in the database.
   *
   * If the header does not match the cached server-side credentials, these are re-read from the
   * database before the check is repeated.
   *
   * @param basicAuthHeader
   * @return The desired comparison result (true, if the parameter matches the disaster recovery user
   *         password; false otherwise)
   */
  public static boolean isAuthenticated(String basicAuthHeader) {
    // Only a mismatch causes a database read, so valid requests are checked against memory alone
    // and a rotated token is picked up on the first failing request.
    if (!isBasicAuthHeaderValid(basicAuthHeader)) {
      serverCache = readAuthentication(); // sync. update cache, if basic authentication fails
    }
    return isBasicAuthHeaderValid(basicAuthHeader);
  }


  private static boolean isBasicAuthHeaderValid(String basicAuthHeader) {
    if ((basicAuthHeader != null)
        && (serverCache != null)
        && (serverCache.getExpirationTime() >= System.currentTimeMillis())
        && (basicAuthHeader.equals(serverCache.getBasicAuthHeader()))) {
      return true;
    }
    return false;
  }


  /**
   * Client-side method: Returns the cached credentials of the disaster recovery user. If the cache
   * is missing or has expired, the credentials are re-read from the database, and new ones are
   * generated if those have expired as well.
   * 
   * @return the desired DisasterRecoveryAuthentication
   */
  public static DisasterRecoveryAuthentication getCachedAuthentication() {
    if (hasCacheExpired()) {
      updateCache();
    }

    return clientCache;
  }

  /**
   * Client-side method: Re-reads the credentials from the database into the client cache,
   * generating new ones if the stored ones are missing or have expired.
   * 
   * @return the current DisasterRecoveryAuthentication
   */
  public static DisasterRecoveryAuthentication getUpdatedAuthentication() {
    updateCache();
    return clientCache;
  }

  /**
   * Internal method:
   * <p/>
   * Checks if the data in the client cache is missing or has expired.
   * The check bases on the expiration time specified for an instance state of
   * DisasterRecoveryAuthentication.
   * <p/>
   * 
   * @return The desired check result (true or false)
   */
  private static boolean hasCacheExpired() {
    // A token whose expiration equals the current time still counts as valid.
    if ((clientCache == null) || (clientCache.getExpirationTime() < System.currentTimeMillis())) {
      return true;
    }

    return false;
  }

  /**
   * Internal method:
   * <p/>
   * Re-reads the stored credentials into the client cache and generates new credentials, if the
   * stored ones are missing or have expired.
   * <p/>
   * 
   */
  private static void updateCache() {
    clientCache = readAuthentication();

    if (hasCacheExpired()) {
      generateNewAuthentication();
    }
  }

  /**
   * A server without a stored entry inserts one, otherwise it updates the entry with the old
   * values as the match. If another server rotated first, the write fails and the other server's
   * token is re-read and used.
   */
  private static void generateNewAuthentication() {
    String token = EcmUtils.createReverseObjectId(false);
    long expirationTime = (System.currentTimeMillis() + TOKEN_LIFETIME);
    DisasterRecoveryAuthentication newAuthentication = new DisasterRecoveryAuthentication(
        DISASTER_RECOVERY_USER, token, expirationTime);

    try {
      if (clientCache == null) {
        // clientCache is null only when readAuthentication found no entry.
        setAuthentication(newAuthentication);
      } else {
        updateAuthentication(clientCache, newAuthentication);
      }

      clientCache = newAuthentication;
      Tracer.logInfo(logger, "Disaster recovery token generated");
    } catch (RuntimeException ex) {
      Tracer.logInfo(logger, "Simultaneous generation of disaster recovery token. ", ex, null, false, null);
      clientCache = readAuthentication();

      if (hasCacheExpired()) {
        Tracer.logWarning(
            logger,
            "Expired disaster recovery token after simultaneous token generation. ", ex, null);
      } else {
        Tracer.logInfo(logger,
            "New disaster recovery token after simultaneous token generation. ");
      }
    }
  }

  private static void setAuthentication(
      DisasterRecoveryAuthentication authentication) {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    InternalConfigEntry entry = toInternalConfigEntry(authentication);
    MongoDbInternalConfigHelper.insert(entry, context);
  }

  private static void updateAuthentication(
      DisasterRecoveryAuthentication oldAuthentication, DisasterRecoveryAuthentication newAuthentication) {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    InternalConfigEntry oldEntry = toInternalConfigEntry(oldAuthentication);
    InternalConfigEntry newEntry = toInternalConfigEntry(newAuthentication);
    MongoDbInternalConfigHelper.update(oldEntry, newEntry, context);
  }

  /**
   * Only the first stored entry is used; null means nothing is stored.
   */
  private static DisasterRecoveryAuthentication readAuthentication() {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
        "n_disaster_recovery", "k_disaster_recovery_auth", null, context);
    if (entries != null && !entries.isEmpty()) {
      return toDisasterRecoveryAuthentication(entries.get(0));
    }
    return null;
  }

  public static void removeAuthentication() {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    MongoDbInternalConfigHelper.remove("n_disaster_recovery", "k_disaster_recovery_auth", false,
        context);
  }

  public static void clearCache() {
    clientCache = null;
    serverCache = null;
  }

  /**
   * 1:1 mapping between both classes. No credentials validation is performed.
   *
   */
  public static InternalConfigEntry toInternalConfigEntry(
      DisasterRecoveryAuthentication auth) {
    // Order is user, password, expiration; toDisasterRecoveryAuthentication reads by the same
    // positions.
    ArrayList<String> values = new ArrayList<String>();
    values.add(EcmUtils.valueOrNull(auth.getUser()));
    values.add(EcmUtils.valueOrNull(auth.getPassword()));
    values.add(EcmUtils.valueOrNull(Long.toString(auth.getExpirationTime())));

    InternalConfigEntry result = new InternalConfigEntry(
        "n_disaster_recovery", "k_disaster_recovery_auth", values);
    return result;
  }

  /**
   * 1:1 mapping between both classes. No credentials validation is performed.
   *
   */
  public static DisasterRecoveryAuthentication toDisasterRecoveryAuthentication(
      InternalConfigEntry internalConfigEntry) {
    List<String> values = internalConfigEntry.getValues();
    String user = EcmUtils.fromValueOrNullString(values.get(0));
    String password = EcmUtils.fromValueOrNullString(values.get(1));
    String expirationString = EcmUtils.fromValueOrNullString(values.get(2));
    // Throws NumberFormatException if the stored expiration is missing or not a number.
    long expirationTime = Long.parseLong(expirationString);
    return new DisasterRecoveryAuthentication(user, password, expirationTime);
  }

}
