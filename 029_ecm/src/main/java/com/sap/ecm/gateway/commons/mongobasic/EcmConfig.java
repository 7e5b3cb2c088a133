package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.management.JMXConnectionPoolListener;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.EcmUtilsCertificates;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmConfigApi;
import com.sap.ecm.server.internal.GeneralSystemInfo;
import com.sap.ecm.server.internal.Landscape;
import com.sap.ecm.server.internal.impl.LandscapeHelper;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * ECM configuration management including access to configuration.
 */
public class EcmConfig {	

	/**
	 * 24 × 3,600,000 ms = 86,400,000 ms, one day. The long suffix keeps the arithmetic in long.
	 */
	public static final long MINIMAL_CONTENT_REMOVAL_DELAY = 24 * 3600000l;
	/**
	 * 14 days: 1,209,600,000 ms.
	 */
	public static final long DEFAULT_CONTENT_REMOVAL_DELAY = 14 * 24 * 3600000l;
	
	/** defines MongoClient with read from Slaves for methods of meta data */
	public static final String ECM_MONGO_READ_FROM_SLAVES = "EcmMongoReadFromSlaves";
	
	/** defines MongoClient with read from master */
	public static final String ECM_MONGO_READ_FROM_MASTER = "EcmMongoReadFromMaster_NotUsedToday";
	
	/** defines MongoClient with read from master only */
	public static final String ECM_MONGO_MASTER_ONLY = "EcmMongoMasterOnly";
	
	/** defines MongoClient with read from master for long requests */
	public static final String ECM_MONGO_MASTER_ONLY_LONG_REQUESTS = "EcmMongoMasterOnlyLongRequests";
	
	/** in case no refresh time was contained in connection configuration */
	private static final int STATISTICS_CACHE_DEFAULT_REFRESH_TIME = 1000 * 60 * 60;
	
	/**
	 * Decimal 64 GB, 64,000,000,000 bytes, which is beyond int range and so needs a long.
	 */
	private static final long _64GB = 64000000000L;

	// properties of the service
	/** optional system property with path to temporary files. */
	public static final String ECM_TMP_PATH = "ECM_TMP_PATH";
	
	/** mount point for temporary files. */
	public static final String ECM_TMP_MOUNT = "/mnt/ecmtemp";
	
	/** path to temporary files in the cloud. */
	public static final String ECM_TMP_PATH_STRING = ECM_TMP_MOUNT + "/ecm";	
	
	/** It is possible to specify more than one MongoDB-Server seperated by comma */
	public static final String ECM_MONGODB_SERVER = "ECM_MONGODB_SERVER";
	
	/** Username for connection */
 	public static final String ECM_MONGODB_USER = "ECM_MONGODB_USER";
 	
	/** Password for connection */	
	public static final String ECM_MONGODB_PWD = "ECM_MONGODB_PWD";
	
	/** The Prefix is optional (default ecm) */
	public static final String ECM_MONGODB_DBNAME = "ECM_MONGODB_DBNAME";

	/** It is possible to specify more than one HANA-Server seperated by comma */
	public static final String ECM_HANADB_SERVER = "ECM_HANADB_SERVER";
	
	/** Username for connection */
 	public static final String ECM_HANADB_USER = "ECM_HANADB_USER";
 	
	/** Password for connection */	
	public static final String ECM_HANADB_PWD = "ECM_HANADB_PWD";
	
	/** It is possible to specify more than one ElasticSearch-Server seperated by comma */
	public static final String ECM_ELASTICSEARCH_SERVER = "ECM_ELASTICSEARCH_SERVER";
	
	/** Username for connection */
 	public static final String ECM_ELASTICSEARCH_USER = "ECM_ELASTICSEARCH_USER";
 	
	/** Password for connection */	
	public static final String ECM_ELASTICSEARCH_PW = "ECM_ELASTICSEARCH_PW";
	
	/** The path to file system for content. */
	public static final String ECM_CONTENT_PATH = "ECM_CONTENT_PATH";
	
	/** Defines whether the content store is in 'read & write' mode. */
	public static final String ECM_CONTENT_STORE_MAKE_WRITABLE = "ECM_CONTENT_STORE_MAKE_WRITABLE";	
	
	/** Threshold for in memory or file based content upload. Default is 4000000 bytes. */
	public static final String ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES = "ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES";

	/** Time to rebuild caches of statistics. */
	public static final String ECM_STAT_CACHE_REFRESH_TIME = "ECM_STAT_CACHE_REFRESH_TIME";

	/** if set to false in test mode slf4j is not used for the audit log */
	public static final String ECM_USE_SLF4J = "ECM_USE_SLF4J";

	/** if set to true tests are allowed */
	public static final String ECM_ALLOW_TEST_CALLS = "ECM_ALLOW_TEST_CALLS";
	
	/** if set to true ssl is used */
	public static final String ECM_USE_SSL = "ECM_USE_SSL";
	
	/** Multi-DC Source Zone */
	public static final String ECM_MULTI_DC_SOURCE_ZONE = "ECM_MULTI_DC_SOURCE_ZONE";

	/** Multi-DC Target Zone */
	public static final String ECM_MULTI_DC_TARGET_ZONE = "ECM_MULTI_DC_TARGET_ZONE";

	/** indicates in how many of the configured mongodbs we store documents/folders and content - null if not set or not positive */
	private static Integer NUM_OF_MIXED_DBS = null;

	// properties of account
	/** maximum number of repositories per account */
	public static final String REPOS_PER_ACCOUNT = "REPOS_PER_ACCOUNT";
	
	/** maximum amount of data per account in GB */
	public static final String DATA_PER_ACCOUNT = "DATA_PER_ACCOUNT";

	/** if set to true, the server runs in test mode */
	public static final String ECM_RUNS_IN_TEST_MODE = "ECM_RUNS_IN_TEST_MODE";

	/** if set, defines whether the server is treated as running locally */
	public static final String ECM_RUNS_LOCAL = "ECM_RUNS_LOCAL";


	private static List<String> accountsWithDisabledQuota = new ArrayList<String>();
	private static HashMap<String, HashMap<String, String>> accountMapping = null;
	

	// SSL connection
	private static final String KEYSTORE_PATH = "/ecm-mongo-root-ca.jks";
	private static final String KEYSTORE_PWD = "<KEYSTORE_PASSWORD>";

	private static EcmConfig instance;
	private static boolean isContentStoreEnabled = false;

	private static Boolean isContentStoreMakeWritable = null;

	private static WriteConcern writeConcern;

	private static Logger logger = Logger.getLogger(EcmConfig.class);

	private static Dictionary<String, String> config;

	private static Object mongoMetaDataSlavesOkSync = new Object();

	private static volatile Mongo mongoMetaDataSlavesOk; // read from slaves


	private static int createCounter = 0;
	private static int closeCounter = 0;
	
	/**
	 * private constructor to prevent instantiation
	 */
	private EcmConfig() {
		
		// Constructing the singleton logs the full status, which reads server version, replica set
		// and members. A reachable MongoDB and a set connection config are therefore needed at
		// first getInstance.
		final String message = "**********************************************************************";
		Tracer.logInfo(logger, message);
		for (String statusline : getEcmStatus(false)) {
			Tracer.logInfo(logger, statusline);
		}
		Tracer.logInfo(logger, message);
	}

	/**
	 * Creates a new mongo object for special ping requests to check state of mongodb.
	 */
	public static MongoClient getMongoObjectForCheckingState(ServerAddress onlyAddress, String description) {

		String user = getPropertyFromConfig(ECM_MONGODB_USER);
		String pwd = getPropertyFromConfig(ECM_MONGODB_PWD);
		return getMongoObjectForCheckingState(onlyAddress, user, pwd, description);
	}

	/**
	 * Creates a new mongo object for special ping requests to check state of mongodb.
	 */
	public static MongoClient getMongoObjectForCheckingState(ServerAddress onlyAddress, String user, String pwd, String description) {
		// Ping client with one connection, a 5 s connect timeout and a 10 s socket timeout, so a
		// dead node is reported quickly.
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
		builder.connectionsPerHost(1);
		builder.threadsAllowedToBlockForConnectionMultiplier(5);
		builder.connectTimeout(5000);
		builder.socketTimeout(10000);
		if (description != null) {
			builder.description(description);
		}
		enableSsl(builder);
		// secondaryPreferred lets a client bound to a single address read even when that address
		// is a secondary.
		builder.readPreference(ReadPreference.secondaryPreferred());
		MongoClientOptions options = builder.build();
		MongoClient result = null;
		try {
			List<MongoCredential> credentialList = getCredentials(user, pwd);
			if (credentialList == null) {
				result = new MongoClient(onlyAddress, options);
			} else {
				MongoCredential usedCredential = credentialList.get(0);
				result = new MongoClient(onlyAddress, usedCredential, options);
			}
			return result;
		}catch(RuntimeException e){
			closeResult(result);
			throw e;
		}
	}


	/**
	 * Calls an correct mongo client for given type.
	 */
	public static MongoClient getMongoObject(boolean forLongRequests, ServerAddress onlyAddress, String description) {

		// Reads go to the primary. If setWriteConcern has not run yet the write concern is null,
		// and the options then keep the driver default.
		return getMongoObject(forLongRequests, onlyAddress, description, getWriteConcern(), getReadPreferenceMaster());
	}

	/**
	 * Creates a new mongo object.
	 */
	public static MongoClient getMongoObject(boolean forLongRequests, ServerAddress onlyAddress, String description,
			WriteConcern writeConcern, ReadPreference readPreference) {

		// The server list is read even when onlyAddress is given, because getMongoClientOptions
		// uses it to pick the connect timeout. A missing ECM_MONGODB_SERVER therefore throws in
		// both cases.
		String[] server = getMongoDbServersFromConfig();
		MongoClientOptions options = null;
		if (forLongRequests) {
			options = getMongoClientOptionsForLongRequests(description, writeConcern, readPreference);
		} else {
			options = getMongoClientOptions(server, description, writeConcern, readPreference);
		}
		MongoClient result = null;
		try {
			String user = getPropertyFromConfig(ECM_MONGODB_USER);
			String pwd = getPropertyFromConfig(ECM_MONGODB_PWD);
			List<MongoCredential> credentialList = getCredentials(user, pwd);
			// Without onlyAddress the client is seeded with every configured server; with it, the
			// client talks to that one address only.
			if (onlyAddress == null) {
				List<ServerAddress> serverAddresses = new ArrayList<ServerAddress>();
				// Each entry is parsed as a host with an optional ":port", exactly as split from
				// the config.
				for (int i = 0; i < server.length; i++) {
					serverAddresses.add(new ServerAddress(server[i]));
				}
				if (credentialList == null) {
					result = new MongoClient(serverAddresses, options);
				} else {
					// The list never holds more than one credential, so the first entry is the
					// only one.
					MongoCredential usedCredential = credentialList.get(0);
					result = new MongoClient(serverAddresses, usedCredential, options);
				}
			} else {
				if (credentialList == null) {
					result = new MongoClient(onlyAddress, options);
				} else {
					MongoCredential usedCredential = credentialList.get(0);
					result = new MongoClient(onlyAddress, usedCredential, options);
				}
			}
			return result;
		}catch(RuntimeException e){
			closeResult(result);
			throw e;
		}
	}
	
	/**
	 * Returns null, not an empty list, when user or password is absent; callers test for null and
	 * then connect without authentication. Because getPropertyFromConfig maps blank values to
	 * null, a blank user or password also means no authentication.
	 */
	private static List<MongoCredential> getCredentials(String user, String pwd) {
		MongoCredential credentials;
		List<MongoCredential> credentialList = null;
		if ((user != null) && (pwd != null)) {
			credentials = MongoCredential.createCredential(user, ConstDbsAndCollections.getAuthenticationDbName(), pwd.toCharArray());
			credentialList = new ArrayList<MongoCredential>();
			credentialList.add(credentials);
		}
		return credentialList;
	}

	/**
	 * Post-increment logs the count before this close, e.g. the first close logs 0. The same
	 * message is written for every client closed here, not just the shared one.
	 */
	private static void closeResult(Mongo result) {
		if(result != null){
			AbstractTracer.logWarning(logger, "new mongoMetaDataSlavesOkSync closed - counter: " + (closeCounter++), null);
			result.close();
		}
	}

	static ReadPreference getReadPreferenceMaster() {
		return ReadPreference.primary();
	}

	
	static ReadPreference getReadPreferencePrimaryPreferred() {
		return ReadPreference.primaryPreferred();
	}
	
	static ReadPreference getReadPreferenceSlavesOk() {

		return ReadPreference.secondaryPreferred();
	}
	
	/**
	 * Creates a new MongoClientOptions with default values.
	 */
	public static MongoClientOptions getMongoClientOptions(String[] server, String description, WriteConcern writeConcern, ReadPreference readPreference) {
		// Normal pool: 200 connections per host. With a multiplier of 5, up to 1000 threads may
		// wait for a connection.
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
		builder.connectionsPerHost(200);
		builder.threadsAllowedToBlockForConnectionMultiplier(5);
		// The short 5 s connect timeout applies only when running locally and every configured
		// server starts with "localhost". Otherwise the timeout is 60 s.
		if (runsLocal() && serverLocal(server)) {
			builder.connectTimeout(5000);
		} else {
			builder.connectTimeout(60000);
		}
		builder.socketTimeout(60000);
		if (description != null) {
			builder.description(description);
		}
		enableSsl(builder);
		// the pool MBeans (org.mongodb.driver:type=ConnectionPool,...) that MongoStats wraps
		builder.addConnectionPoolListener(new JMXConnectionPoolListener());
		if (writeConcern != null) {
			builder.writeConcern(writeConcern);
		}
		if (readPreference != null) {
			builder.readPreference(readPreference);
		}
		return builder.build();
	}

	/**
	 * Enables SSL connection for mongo builder if needed.
	 * @param builder
	 */
	public static void enableSsl(MongoClientOptions.Builder builder) {
		// SSL is only switched on in the CLOUD_NEO landscape and only when ECM_USE_SSL is exactly
		// "true". A missing keystore or any setup error becomes a CmisRuntimeException, so every
		// client factory that calls this fails too.
		if (LandscapeHelper.getInstance().getLandscape() == Landscape.CLOUD_NEO && useSslToMongoDb()) {
			try {
				KeyStore keyStore = EcmUtilsCertificates.getKeyStore(KEYSTORE_PATH, KEYSTORE_PWD);
				if (keyStore == null) {
					throw new CmisRuntimeException("No keystore available");
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				// No key managers are passed, so no client certificate is presented. The keystore
				// only supplies trusted server roots. The protocol is fixed to TLSv1.2, and host
				// name checking stays on.
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, tmf.getTrustManagers(), null);
				builder.sslEnabled(true).sslContext(sslContext).sslInvalidHostNameAllowed(false);
			} catch (Exception e) {
				throw new CmisRuntimeException("error getting ssl context", e);
			}
		}
	}

	/**
	 * Creates a new MongoClientOptions with default values for long requests.
	 */
	private static MongoClientOptions getMongoClientOptionsForLongRequests(String description, WriteConcern writeConcern, ReadPreference readPreference) {
		// Long requests: 20 connections, and connect and socket timeouts of 600000 ms (10
		// minutes).
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
		builder.connectionsPerHost(20);
		builder.threadsAllowedToBlockForConnectionMultiplier(5);
		builder.connectTimeout(600000);
		builder.socketTimeout(600000);
		if (description != null) {
			builder.description(description);
		}
		enableSsl(builder);
		if (writeConcern != null) {
			builder.writeConcern(writeConcern);
		}
		if (readPreference != null) {
			builder.readPreference(readPreference);
		}
		return builder.build();
	}

	private static boolean serverLocal(String[] server) {
		if (server != null && server.length > 0) {
			for (String next : server) {
				if (next != null && next.startsWith("localhost")) {
					continue;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Receive server for MongoDB.
	 */
	public static String[] getMongoDbServersFromConfig() {
		
		// A missing or blank property throws. Entries are split on commas without trimming, so "a,
		// b" yields " b", and trailing commas produce no entry.
		String servers = getPropertyFromConfig(ECM_MONGODB_SERVER);

		if (servers == null) {
			throw Tracer.createCmisRuntimeException(getCouldNotReadLogMsg(ECM_MONGODB_SERVER), null, null, null, logger);
		}

		String[] result = servers.split(",");

		Tracer.logInfo(logger, "* Open MongoDB Connection to ");

		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				Tracer.logInfo(logger, "server " + i + ": " + result[i]);
			}
			return result;
		}

		return result;
	}


	/**
	 * Returns the server addresses used for the initialisation phase.
	 */
	public static List<ServerAddress> getServerAddresses() {

		List<ServerAddress> serverAddresses = new ArrayList<ServerAddress>();
		String[] initialisationAddresses = getMongoDbServersFromConfig();

		for (int i = 0; i < initialisationAddresses.length; i++) {
			serverAddresses.add(new ServerAddress(initialisationAddresses[i]));
		}
		return serverAddresses;
	}

	/**
	 * Returns the normalized hosts used for the initialisation phase.
	 */
	public static Set<String> getNormalizedHosts() {

		String[] initialisationAddresses = getMongoDbServersFromConfig();
		Set<String> normalizedHosts = new HashSet<String>();
		for (int i = 0; i < initialisationAddresses.length; i++) {
			// Normalizing before adding to the set collapses entries that name the same host in
			// different forms.
			String nextInitAddress = MongoDbUtils.normalizeMongoAddress(initialisationAddresses[i]);
			normalizedHosts.add(nextInitAddress);
		}
		return normalizedHosts;
	}


	/**
	 * Receive servers for ElasticSearch.
	 */
	public static String[] getElasticSearchServersFromConfig() {

		
		// A general string with this prefix overrides the connection config; the config value is
		// only the fallback.
		String servers = getFirstGeneralString("esElasticsearchServer:");
		if (servers == null) {
			servers = getPropertyFromConfig(ECM_ELASTICSEARCH_SERVER);
		}
		
		if (servers == null) {
			throw Tracer.createCmisRuntimeException(getCouldNotReadLogMsg(ECM_ELASTICSEARCH_SERVER), null, null, null, logger);
		}

		String[] result = servers.split(",");

		Tracer.logInfo(logger, "* Elasticsearch Connection to ");

		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				Tracer.logInfo(logger, "server " + i + ": " + result[i]);
			}
			return result;
		}
		result = new String[0];
		return result;
	}

	/**
	 * Receive username for ElasticSearch.
	 */
	public static String getElasticSearchUserFromConfig() {
		String esUser = getFirstGeneralString("esElasticsearchUser:");
		if (esUser == null) {
			esUser = getPropertyFromConfig(ECM_ELASTICSEARCH_USER);
		}

		if (esUser == null) {
			throw Tracer.createCmisRuntimeException(getCouldNotReadLogMsg(ECM_ELASTICSEARCH_USER), null, null, null, logger);
		}
		return esUser;
	}

	/**
	 * Receive password for ElasticSearch.
	 */
	public static String getElasticSearchPwdFromConfig() {
		String esPwd = getFirstGeneralString("esElasticsearchPw:");
		if (esPwd == null) {
			esPwd = getPropertyFromConfig(ECM_ELASTICSEARCH_PW);
		}
		if (esPwd == null) {
			throw Tracer.createCmisRuntimeException(getCouldNotReadLogMsg(ECM_ELASTICSEARCH_PW), null, null, null, logger);
		}
		return esPwd;
	}

	/**
	 * Blank or whitespace-only values count as absent, but non-blank values are returned
	 * untrimmed. setConnectionConfig must run first, or the null dictionary throws a
	 * NullPointerException.
	 */
	public static String getPropertyFromConfig(String propertyName) {
		String value = getConnectionConfig().get(propertyName);
		if (value != null && value.trim().length() == 0) {
			value = null;
		}
		return value;
	}

	private static String getCouldNotReadLogMsg(String propertyName) {
		return "Could not read property '" + propertyName + "' from configuration";
	}

	/**
	 * Resets the singleton instance of this class.
	 */
	public static void resetConnection() {

		instance = null;
	}

	/**
	 * Gets the singleton instance for this class.
	 * @return Singleton instance.
	 */
	public static EcmConfig getInstance() {

		// Lazy creation. The first call runs the constructor and its MongoDB status queries.
		if (instance == null) {
			instance = new EcmConfig();
		}

		return instance;
	}


	/**
	 * Creates a detailed ecm status string list.
	 * @param advanced Add advanced settings to output.
	 * @return Detailed ecm status string list.
	 */
	public List<String> getEcmStatus(final boolean advanced) {

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();		
		final String serverVersion = MongoDbAdminReader.getServerVersion(context);
		ArrayList<String> status = new ArrayList<String>();
		status.add("Driver Version: not supported by new java driver anymore");
		status.add("Server Version: " + serverVersion);

		final String replicaStatusString = MongoDbAdminReader.getReplicationSetName(context);
		status.add("Replica set name (null for single instance): " + replicaStatusString);
		
		status.add("Server URLs used to initiate the driver: " + MongoDbAdminReader.getInitialisationAdresses());
		status.add("Server URLs discovered: " + MongoDbAdminReader.getFoundAdresses(null));
		status.add("Server URLs of current master: " + MongoDbAdminReader.getMasterAddressFromSlaveOk());
		if (advanced) {
			status.add("\nAdvanced settings start");
			boolean longRequest = false;
			status.add("Server URLs of mongo master object: " + MongoDbAdminReader.getInitialisationAdressesMaster(longRequest, context));
			longRequest = true;
			status.add("Server URLs of mongo master object (long requests): " + MongoDbAdminReader.getInitialisationAdressesMaster(longRequest, context));

			Set<String> generalStrings = EcmConfigApi.getGeneralSystemInfoFromCache().getGeneralStrings();
			if (generalStrings != null) {
				for (String next : generalStrings) {
					status.add("General String: " + next);
				}
			}
			status.add("Advanced settings end\n");
		}

		status.add("Replication Set Member: ");
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			List<Member> memberObjects = MongoDbAdminReader.getMemberObjectsForCf();
			if (memberObjects != null) {
				for (Member member : memberObjects) {
					status.add(member.toString());
				}
			}
		} else {
			BasicDBList member = MongoDbAdminReader.getMember();

			if (member == null || member.size() == 0) {
				status.add("No Replication Set");
			} else {
				for (int i = 0; i < member.size(); i++) {
					DBObject nextMember = (DBObject) member.get(i);
					status.add(nextMember.toString());
				}
			}
		}
		
		Dictionary<String, String> props = getConnectionConfig();
		status.add("");
		status.add("Configuration Data");
		Enumeration<String> keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Only keys on this list are printed, which keeps user names and passwords out of the
			// status. A new key must be added here to appear.
			if (ECM_MONGODB_SERVER.equals(key) || ECM_HANADB_SERVER.equals(key) || ECM_CONTENT_PATH.equals(key) || ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES.equals(key) || DATA_PER_ACCOUNT.equals(key)
					|| REPOS_PER_ACCOUNT.equals(key) || ECM_RUNS_IN_TEST_MODE.equals(key) || ECM_STAT_CACHE_REFRESH_TIME.equals(key) || ECM_RUNS_LOCAL.equals(key) || ECM_USE_SLF4J.equals(key)
					|| ECM_ALLOW_TEST_CALLS.equals(key) || ECM_CONTENT_STORE_MAKE_WRITABLE.equals(key) || ECM_USE_SSL.equals(key) || ECM_MULTI_DC_SOURCE_ZONE.equals(key) || ECM_MULTI_DC_TARGET_ZONE.equals(key)) {
				status.add("Key: " + key + " Value: " + props.get(key));
			}
		}
		
		status.add("");
		status.add("Use Content Store: " + isContentStoreEnabled());
		status.add("Runs local: " + runsLocal());
		status.add("Landscape: " + LandscapeHelper.getInstance().getLandscape());
		status.add("Number of mixed dbs: " + getNumberOfMixedDbs());

		GeneralSystemInfo generalSystemInfo = EcmConfigApi.getGeneralSystemInfoFromCache();
		if (generalSystemInfo != null) {
			// Guarded because getElasticSearchServersFromConfig throws when neither source is
			// configured.
			if (getFirstGeneralString("esElasticsearchServer:") != null || getPropertyFromConfig(ECM_ELASTICSEARCH_SERVER) != null) {
				String[] esServer = getElasticSearchServersFromConfig();
				final String serverString = EcmUtils.stringArrayToString(esServer);
				status.add("Elasticsearch Server: " + serverString);
			}

			if (generalSystemInfo.isDisableAuditLog() == true) {
				status.add("Audit Log disabled");
			}
			if (generalSystemInfo.isFullTextSearchEnabled()) {
				status.add("Full Text Search enabled");
			} else {
				status.add("Full Text Search disabled");
			}
			if (PersistenceUtils.isHanaConfigured()) {
				status.add("Full Text Search Engine Hana configured");
			}
			if (PersistenceUtils.isElasticSearchConfigured()) {
				status.add("Full Text Search Engine ElasticSearch configured");
			}
			status.add("Max number for tenant separation: " + generalSystemInfo.getMaxNumForTenantSep());
		}

		status.add("");
		status.add("Internal Version ECM Server: " + Const.ECM_SERVER_VERSION);
		status.add("Internal Version Repository Info: " + Const.CURRENT_VERSION_REP_INFO);
		status.add("Internal Version Type Definition: " + Const.CURRENT_VERSION_TYPE_DEF);
		status.add("Internal Version Documents/Folder: " + Const.CURRENT_VERSION_OBJECT_DATA);
		status.add("Internal Version Content: " + Const.CURRENT_VERSION_CONTENT);
		status.add("");
		status.add("Write Concern: " + writeConcern);
		status.add("");
		status.add("Account with disabled quota: " + getAccountsWithDisabledQuota());
		status.add("");
		status.add("Profiling Info: enabled: " + Tracer.isProfilingEnabled() + " border: " + Tracer.getProfilingBorder() + " user: " + Tracer.getProfilingUserSet());
		return status;
	}

	/**
	 * Returns the mongo client reading from slaves for content.
	 */
	public Mongo getMongoContentSlavesOk() {
		return getMongoMetaDataSlavesOk();
	}

	/**
	 * Returns the mongo client reading from slaves for meta data.
	 */
	public Mongo getMongoMetaDataSlavesOk() {
		return getMongoMetaDataSlavesOkStatic();
	}
	
	/**
	 * Double-checked lazy creation. The field is volatile and read once into a local, so the
	 * unlocked path never sees a half-built client. Inside the lock it is checked again, so only
	 * one shared client is built even when several threads arrive at once.
	 */
	static Mongo getMongoMetaDataSlavesOkStatic() {
		Mongo resultReadSlaves = mongoMetaDataSlavesOk;
		if (resultReadSlaves == null) {
			synchronized (mongoMetaDataSlavesOkSync) {
				if (mongoMetaDataSlavesOk == null) {
					AbstractTracer.logWarning(logger, "new mongoMetaDataSlavesOkSync created - counter: "+ (createCounter++), null);
					resultReadSlaves = getMongoObject(false, null, ECM_MONGO_READ_FROM_SLAVES, getWriteConcern(), getReadPreferenceSlavesOk());
					mongoMetaDataSlavesOk = resultReadSlaves;
				} else {
					// created by another thread in the meantime
					resultReadSlaves = mongoMetaDataSlavesOk;
				}
			}
		}
		return resultReadSlaves;
	}
	
	/**
	 * Set the connection configuration, used by server and junit test.
	 * @param connectionConfig
	 */
	public static void setConnectionConfig(final Dictionary<String, String> connectionConfig) {
		config = connectionConfig;
	}

	/**
	 * Get the connection configuration.
	 */
	public static Dictionary<String, String> getConnectionConfig() {
		return config;
	}


	/**
	 * Gets the actual write concern.
	 */
	public static WriteConcern getWriteConcern() {
		return writeConcern;
	}

	/**
	 * @return the maximum number of allowed repositories per account.
	 */
	public static Integer getMaxNumberRepositoriesPerAccount(final String account) {

		// Accounts in the disabled-quota list get null, the same result as when no limit is
		// configured. A non-numeric value makes parseInt throw.
		if (getAccountsWithDisabledQuota() != null && getAccountsWithDisabledQuota().contains(account)) {
			return null;
		}
		final String repos = getPropertyFromConfig(REPOS_PER_ACCOUNT);
		if (repos != null && repos.trim().length() != 0) {
			return Integer.parseInt(repos);
		}
		return null;
	}
	
	/**
	 * @return the maximum number of allowed data per account.
	 */
	public static Long getMaxDataPerAccountInByte() {

		final String maxDataSize = getPropertyFromConfig(DATA_PER_ACCOUNT);
		if (maxDataSize != null && maxDataSize.trim().length() != 0) {
			// Decimal gigabytes: "2.5" gives 2,500,000,000 bytes. Any fraction of a byte is
			// truncated by longValue.
			Double d = Double.parseDouble(maxDataSize) * 1000000000d;
			return d.longValue();
		}
		return null;
	}
	
	/**
	 * Sets the write concern and updates it for the existing connections.
	 */
	public static void setWriteConcern(final WriteConcern newWriteConcern) {
		// The static value is stored before the shared client is updated. getInstance may
		// construct the instance first, which queries MongoDB for the status banner.
		writeConcern = newWriteConcern;
		getInstance().updateWriteConcernForConnections();
	}

	/**
	 * Returns the path for the content store.
	 * @return
	 */
	public static String getContentPath() {
		return getConnectionConfig().get(ECM_CONTENT_PATH);
	}

	public static String getMultiDcSourceZone() {
		return getConnectionConfig().get(ECM_MULTI_DC_SOURCE_ZONE);
	}
	
	public static String getMultiDcTargetZone() {
		return getConnectionConfig().get(ECM_MULTI_DC_TARGET_ZONE);
	}
	
	/**
	 * Case-sensitive match: only "true" enables SSL, so "TRUE" does not.
	 */
	public static boolean useSslToMongoDb() {
		String useSslString = getConnectionConfig().get(ECM_USE_SSL);
		if (useSslString != null && "true".equals(useSslString)) {
			return true;
		}
		return false;
	}

	public static String getHanaDbServer() {

		return getConnectionConfig().get(ECM_HANADB_SERVER);
	}

	
	public static String getHanaDbUser() {

		return getConnectionConfig().get(ECM_HANADB_USER);
	}

	
	public static String getHanaDbPassword() {

		return getConnectionConfig().get(ECM_HANADB_PWD);
	}
	
	/**
	 * Returns true if errors shall be logged in cloud only.
	 * @return true if errors shall be logged in cloud only
	 */
	public static boolean logErrorInCloudOnly() {
		
		return !runsLocal();
	}
	
	/**
	 * Returns true in case of local runs.
	 * @return true in case of local runs
	 */
	public static boolean runsLocal() { 
		
		// Precedence: test mode first, then ECM_RUNS_LOCAL, then the landscape. Any ECM_RUNS_LOCAL
		// value other than exactly "true", e.g. "yes", means not local.
		if (runsInTestMode() == true) {
			return true;
		}
		
		final String runsLocal = getConnectionConfig().get(ECM_RUNS_LOCAL);
		if (runsLocal != null) {
			if (Boolean.TRUE.toString().equals(runsLocal)) {
				return true;
			} else {
				return false;
			}
		}
		
		return LandscapeHelper.getInstance().runsLocal();
	}
	
	/**
	 * Returns true if audit log uses slf4j
	 * @return true if audit log uses slf4j
	 */
	public static boolean usesSlf4j() {
		// Locally or on Cloud Foundry the result is true, unless test mode is on and ECM_USE_SLF4J
		// is exactly "false". Elsewhere it is true only when the audit log is disabled, which
		// needs the general system info cache to be set.
		if (runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
			if (runsInTestMode() == true) {
				final String usesSlf4j = getConnectionConfig().get(ECM_USE_SLF4J);
				if (Boolean.FALSE.toString().equals(usesSlf4j)) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			
			if (EcmConfigApi.getGeneralSystemInfoFromCache().isDisableAuditLog() == true) {
				return true;
			}
			return false;
		}
	}

	
	/**
	 * Returns true if full text search is enabled.
	 * @return true if full text search is enabled
	 */
	public static boolean isFullTextSearchEnabled() {
		return EcmConfigApi.getGeneralSystemInfoFromCache().isFullTextSearchEnabled();
	}
	
	/**
	 * Get information about time based tenant repository locking.
	 * @param repoList list of repositories
	 * @param tenantList separate list of tenants
	 * @param delayList separate list of delay times
	 */
	public static void getDelayedTenantRepos(final List<String> repoList, final List<String> tenantList, final List<Long> delayList) {
		EcmConfigApi.getGeneralSystemInfoFromCache().getDelayedTenantRepos(repoList, tenantList, delayList);
	}
	
	/**
	 * Get information about request restricted tenant repositories.
	 * @param repoList list of repositories
	 * @param tenantList separate list of tenants
	 * @param maxNumbersOfRequestsList maximum number of concurrently requests
	 */
	public static void getRequestRestrictedTenantRepos(final List<String> repoList, final List<String> tenantList, final List<Long> maxNumbersOfRequestsList) {
		EcmConfigApi.getGeneralSystemInfoFromCache().getRequestRestrictedTenantRepos(repoList, tenantList, maxNumbersOfRequestsList);
	}
	
	/**
	 * Get information about blocked tenant repositories.
	 * @param accountList list of accounts
	 * @param repoList list of repositories
	 * @param tenantList separate list of tenants
	 * @param userList user list
	 */
	public static void getBlockedTenantRepos(final List<String> accountList, final List<String> repoList, final List<String> tenantList, final List<String> userList) {
		EcmConfigApi.getGeneralSystemInfoFromCache().getBlockedTenantRepos(accountList, repoList, tenantList, userList);
	}
	
	/**
	 * Returns true if the repository of account/tenant has a blocking entry.
	 * @param account Account name.
	 * @param repositoryId Repository id.
	 * @param tenant Tenant name.
	 * @return True if the repository of account/tenant has a blocking entry.
	 */
	public static boolean isBlockedTenantRepo(final String account, final String repositoryId, final String tenant, final String user) {
		return EcmConfigApi.getGeneralSystemInfoFromCache().isBlockedTenantRepo(account, repositoryId, tenant, user);
	}
	
	/**
	 * Returns the delay in miliseconds for the tenantId and the repositoryId.
	 * @param repositoryId Repository id.
	 * @param tenant Tenant name.
	 * @return Delay in miliseconds for the tenantId.
	 */
	public static Long getDelayedOfTenantRepo(final String repositoryId, final String tenant) {
		return EcmConfigApi.getGeneralSystemInfoFromCache().getDelayedOfTenantRepo(repositoryId, tenant);		
	}
	
	/**
	 * Returns the maximum number of parallel threads requests for the tenantId and the repositoryId.
	 * @param repositoryId Repository id.
	 * @param tenant Tenant name.
	 * @return Maximum number of parallel threads requests for the tenantId and the repositoryId.
	 */
	public static Long getMaxNumOfParallelRequests(final String repositoryId, final String tenant) {
		return EcmConfigApi.getGeneralSystemInfoFromCache().getMaxNumOfParallelRequests(repositoryId, tenant);		
	}

	/**
	 * Returns the maximum number for tenant and repository separation.
	 * @return maximum number for tenant and repository separation.
	 */
	public static long getMaxNumOfTenantSep() {
		return EcmConfigApi.getGeneralSystemInfoFromCache().getMaxNumForTenantSep();
	}

	/**
	 * Returns refresh time for statistics cache.
	 * @return Refresh time for statistics cache.
	 */
	public static long getStatisticsRefreshTime() {

		// The value is in milliseconds, and the default is 3,600,000 (one hour). An unparsable
		// value, including surrounding spaces or an empty string, is logged and falls back to the
		// default.
		final String refreshTimeString = getConnectionConfig().get(ECM_STAT_CACHE_REFRESH_TIME);
		if (refreshTimeString == null) {
			return STATISTICS_CACHE_DEFAULT_REFRESH_TIME;
		}

		try {
			final Long result = new Long(refreshTimeString);
			return result;
		} catch (Exception e) {
			AbstractTracer.logErrorIfExceptionNotNull(logger, "EcmConfig.getStatisticsRefreshTime()", e, null, null);
			return STATISTICS_CACHE_DEFAULT_REFRESH_TIME;
		}
	}

	/**
	 * Returns true if the server gets started as test server and if this is not a real server.
	 * @return true if the server gets started as test server
	 */
	public static boolean runsInTestMode() {

		// Only the exact string "true" switches test mode on.
		if (getConnectionConfig().get(ECM_RUNS_IN_TEST_MODE) != null && getConnectionConfig().get(ECM_RUNS_IN_TEST_MODE).equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Switches the configuration to test mode.
	 */
	public static void runInTestMode() {
		
		// Writes into the shared dictionary, so every reader of the connection config sees test
		// mode from now on.
		config.put(ECM_RUNS_IN_TEST_MODE, "true");
	}

	public static boolean isContentStoreEnabled() {

		return isContentStoreEnabled;
	}

	public static void setContentStoreEnabled(final boolean enable) {

		isContentStoreEnabled = enable;
	}

	public static boolean isContentStoreMakeWritable() {
		// The config is read once and the result cached. Later config changes are ignored unless
		// setContentStoreMakeWritable is called. Boolean.valueOf treats "TRUE" as true.
		if (isContentStoreMakeWritable == null) {
			final String cfgVal = (String) getConnectionConfig().get(ECM_CONTENT_STORE_MAKE_WRITABLE);
			if (cfgVal != null) {
				isContentStoreMakeWritable = Boolean.valueOf(cfgVal);
			} else {
				isContentStoreMakeWritable = false;
			}
		}
		return isContentStoreMakeWritable;
	}

	public static void setContentStoreMakeWritable(final boolean writable) {

		EcmConfig.isContentStoreMakeWritable = writable;
	}

	/**
	 * Returns the directory for temporary files.
	 * 
	 * @param returnNullIfRunsLocally
	 * @return The directory of the system property ECM_TMP_PATH if set, the cloud temp path if not running locally,
	 *         otherwise null if returnNullIfRunsLocally is set or else java.io.tmpdir.
	 */
	public static File getTmpDir(boolean returnNullIfRunsLocally) {
		// Precedence: the ECM_TMP_PATH system property, then null or java.io.tmpdir when local or
		// on Cloud Foundry, and otherwise the cloud mount path.
		try {
			String systemPropTmpPath = System.getProperty(ECM_TMP_PATH);
			if (systemPropTmpPath != null && !systemPropTmpPath.isEmpty()) {
				return new File(systemPropTmpPath);
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, e.getMessage(), e, null, null);
		}
		if (runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
			if (returnNullIfRunsLocally) {
				return null;
			}
			File tempDir = new File(System.getProperty("java.io.tmpdir"));
			return tempDir;
		}
		return new File(ECM_TMP_PATH_STRING);
	}

	/**
	 * Returns the max file size to read complete in memory or the default if not set. It can be zero and a negative value.
	 * 
	 * @return The max file size to read complete in memory or the default if not set. It can be zero and a negative value.
	 */
	public static int getMaxFileSizeInMemoryOrDefaultInBytes() {
		// The default is 4,000,000 bytes. The value is trimmed before parsing; a non-numeric value
		// throws, and zero or negative values pass through unchanged.
		String memoryThresholdStr = config.get(ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES);
		if (memoryThresholdStr == null) {
			return 4000000;
		}
		return Integer.parseInt(memoryThresholdStr.trim());
	}

	public static boolean isInstanceSet() {

		if (instance != null) {
			return true;
		} else {
			return false;
		}
	}


	public static List<String> getAccountsWithDisabledQuota() {
		
		return accountsWithDisabledQuota;
	}



	/**
	 * A null list is replaced by an empty one, so getAccountsWithDisabledQuota never returns null.
	 * A non-null list is stored as passed, not copied.
	 */
	public static void setAccountsWithDisabledQuota(List<String> accounts) {
		if (accounts == null) {
			accountsWithDisabledQuota = new ArrayList<>();
		} else {
			accountsWithDisabledQuota = accounts;
		}
	}
	
	public static void setAccountMapping (HashMap<String,HashMap<String, String>> newAccountMapping) {

		EcmConfig.accountMapping = newAccountMapping;		
	}
	

	public static boolean hasAccountMapping() {
		
		if (accountMapping != null) {
			return true;
		} else {
			return false;		
		}
	}

	public static HashMap<String, HashMap<String, String>> getAccountMapping() {

		return accountMapping;
	}

	/**
	 * Only the shared slaves-ok client is updated here. Clients returned by getMongoObject keep
	 * the write concern they were built with.
	 */
	public void updateWriteConcernForConnections() {
		synchronized (mongoMetaDataSlavesOkSync ) {
			if (mongoMetaDataSlavesOk != null) {
				mongoMetaDataSlavesOk.setWriteConcern(getWriteConcern());
			}
		}
	}
	
	public static Integer getNumberOfMixedDbs() {
		return NUM_OF_MIXED_DBS;
	}

	public static void setNumberOfMixedDbs(Integer numberOfMixedDbs) {
		// Zero, negative and null are all stored as null, so callers only ever see a positive
		// count or null.
		if (numberOfMixedDbs != null && numberOfMixedDbs.intValue() > 0) {
			NUM_OF_MIXED_DBS = numberOfMixedDbs;
		} else {
			NUM_OF_MIXED_DBS = null;
		}
	}
	
	public static void setGeneralSystemInfoCache(GeneralSystemInfo newGeneralSysInfo) {
		// The exception is thrown and caught only to log a stack trace showing who set null. The
		// null is still stored.
		if (newGeneralSysInfo == null) {
			try {
				throw new CmisRuntimeException("EcmConfig.setGeneralSystemInfo is set to null");
			} catch (CmisRuntimeException e) {
				AbstractTracer.logInfo(logger, e.getMessage(), e, null, true, null);
			}
		}
		EcmConfigApi.setGeneralSystemInfoCache(newGeneralSysInfo);
	}
	
	public static GeneralSystemInfo getGeneralSystemInfo() {
		return EcmConfigApi.getGeneralSystemInfoFromCache();
	}

	public static GeneralSystemInfo getGeneralSystemInfoFromCache() {
		return EcmConfigApi.getGeneralSystemInfoFromCache();
	}

	/** Switched on by the general string "ownerAclUpgrade:enabled". */
	public static boolean isEnableOwnerAclUpgrade() {
		return containsGeneralString("ownerAclUpgrade:enabled");
	}

	/**
	 * With no cached system info this returns false, while containsNotGeneralString returns true,
	 * so the two never both give false.
	 */
	public static boolean containsGeneralString(String generalString) {
		GeneralSystemInfo tmp = EcmConfigApi.getGeneralSystemInfoFromCache();
		if (tmp == null) {
			return false;
		}
		return tmp.containsGeneralString(generalString);
	}
	
	public static boolean containsNotGeneralString(String generalString) {
		GeneralSystemInfo tmp = EcmConfigApi.getGeneralSystemInfoFromCache();
		if (tmp == null) {
			return true;
		}
		return (!tmp.containsGeneralString(generalString));
	}
	
	public static String getFirstGeneralString(String prefix) {
		GeneralSystemInfo tmp = EcmConfigApi.getGeneralSystemInfoFromCache();
		if (tmp == null) {
			return null;
		}
		return tmp.getFirstGeneralString(prefix);
	}
	
	public static void throwExceptionInTestMode() {
		if (runsInTestMode()) {
			throw new CmisRuntimeException("hit");
		}
	}
	
	/**
	 * The field is cleared under the same lock before closing. The next call to
	 * getMongoMetaDataSlavesOkStatic then builds a fresh client instead of handing out the closed
	 * one.
	 */
	public static void closeSlaveOkMongoConnection () {
		synchronized (mongoMetaDataSlavesOkSync ) {
			if (mongoMetaDataSlavesOk != null) {
				Mongo tmp = mongoMetaDataSlavesOk;
				mongoMetaDataSlavesOk = null;
				closeResult(tmp);
			}
		}	
	}
	

	public static void closeSlaveOkMongoConnectionSync() {
		closeSlaveOkMongoConnection();
	}

	public static long getMaxContentSize() {
		return _64GB;
	}

	public static boolean isBlockedForParallelWrite(String repositoryId) {
		Set<String> blockSet = EcmConfigApi.getGeneralStringsFromCache("blockParallelWrite:");
		if  (blockSet != null && !blockSet.isEmpty()) {
			if (blockSet.contains(repositoryId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The delay is in milliseconds. Values below one day are raised to it, e.g. "3600000" gives
	 * 86,400,000. A non-numeric value makes parseLong throw.
	 */
	public static long getContentRemovalDelay()  {
		String delayString = getFirstGeneralString("contentRemovalDelay:");
		if (delayString == null) {
			return DEFAULT_CONTENT_REMOVAL_DELAY;
		}
		long delay = Long.parseLong(delayString);
		if (delay < MINIMAL_CONTENT_REMOVAL_DELAY) {
			return (MINIMAL_CONTENT_REMOVAL_DELAY);
		} else {
			return delay;
		}
	}
}
