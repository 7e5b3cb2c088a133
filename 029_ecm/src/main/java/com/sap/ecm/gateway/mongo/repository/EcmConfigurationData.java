/*
 * Builds the gateway's string configuration and hands it to SystemDao. init layers Cloud Foundry
 * VCAP_SERVICES bindings, built-in server defaults, JVM system properties and the last loaded
 * config file, with system properties winning. update reloads the config file, reconciles MongoDB
 * and Elasticsearch credentials with MongoDBPasswordManager, and copies file values over the
 * stored dictionary except for keys a system property already supplied. All state is static and
 * shared across calls, and a key once read from a system property stays locked against file
 * updates for the life of the process. shutDown stops backend work and unregisters MBeans.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.google.gson.Gson;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.mongo.domaindb.MongoDBPasswordManager;
import com.sap.ecm.gateway.mongo.repository.cf.VCAPServices;
import com.sap.ecm.gateway.monitoring.MBeanUtil;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class EcmConfigurationData {
	
	/**
	 * Whitelist of keys whose values may be written to the info log; getPropertyFromSystem and
	 * getPropertyFromConfig check it, so user and password keys are never echoed by them.
	 */
	private final static HashSet<String> allowedPropsToLog = new HashSet<String>();
	static {
		/* only allow to log the non secrect stuff. */
		allowedPropsToLog.add("ECM_CONTENT_PATH");
		allowedPropsToLog.add("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES");
		allowedPropsToLog.add("ECM_ADMIN_USERS");
		allowedPropsToLog.add("REPOS_PER_ACCOUNT");
		allowedPropsToLog.add("DATA_PER_ACCOUNT");
		allowedPropsToLog.add("ECM_STAT_CACHE_REFRESH_TIME");
		allowedPropsToLog.add("ECM_RUNS_IN_TEST_MODE");
		allowedPropsToLog.add("ECM_USE_SLF4J");
		allowedPropsToLog.add("ECM_RUNS_LOCAL");
		allowedPropsToLog.add("ECM_ALLOW_TEST_CALLS");  
		allowedPropsToLog.add("ECM_MONGODB_DBNAME");
        allowedPropsToLog.add("ECM_USE_SSL");
        allowedPropsToLog.add("ECM_MULTI_DC_SOURCE_ZONE");
        allowedPropsToLog.add("ECM_MULTI_DC_TARGET_ZONE");
	}
	
	private static final Logger LOG = Logger.getLogger(EcmConfigurationData.class);
	   
    private static final String DEFAULT_MONGODB_SERVER = "localhost:27017";
    private static final String DEFAULT_ELASTICSEARCH_SERVER = "localhost:9200";

    /**
     * Names that had a system property when read through getPropertyFromSystem; update skips these
     * keys, and nothing ever removes an entry.
     */
    private static Set<String> systemPropertyOverrulesConfig = new HashSet<String>();
    /**
     * Contents of the last config file read by update; empty until then, so an init that runs
     * before any update sees only VCAP, system properties and defaults.
     */
    private static Dictionary<String, String> currentRawConfiguration = new Hashtable<String, String>();
    
    // sizes of and indexes into the list returned by readPasswords
    public static final int BOTH_PWD_EXIST = 4;
    public static final int MONGO_PWD_EXIST = 2;
    public static final int MONGODB_USR = 0;
    public static final int MONGODB_PW = 1;
    public static final int ELASTICSEARCH_USR = 2;
    public static final int ELASTICSEARCH_PW = 3;
    
    /**
     * Holds the last list from readPasswords and is kept between update calls.
     */
    public static List<String> listResponse = new LinkedList<String>();
    
    /**
     * Credentials resolved during update; if the password store is empty they are written back
     * into it.
     */
    private static String ECM_MONGODB_USER;
    private static String ECM_MONGODB_PWD;
    private static String ECM_ELASTICSEARCH_USER;
    private static String ECM_ELASTICSEARCH_PW;
    /**
     * checkRunningLocalTestMode only ever sets these flags to true; nothing resets them to false.
     */
    private static boolean ECM_RUNS_IN_TEST_MODE = false;
    private static boolean ECM_RUNS_LOCAL = false;
    private static MongoDBPasswordManager passManager = new MongoDBPasswordManager();;
    
    public static final String ECM_ADMIN_USERS =  "ECM_ADMIN_USERS";

    /**
     * Each step may overwrite the previous one, so the order sets precedence: VCAP values first,
     * then a system property or file entry replaces them. Example: VCAP gives ECM_MONGODB_SERVER
     * "h:1" and nothing else is set, so "h:1" stays; with -DECM_MONGODB_SERVER=x the value becomes
     * "x" and the name is recorded as overruled.
     */
    public static void init() throws IOException {
    	Hashtable<String, String> config = new Hashtable<String, String>();
    	
    	// map the VCAP_SERVICES entries onto the configuration
    	mapVCAPToPlainSystemProperties(config);

    	//test existence of server properties in system or config_master and set default if needed
    	setServerToDefaultIfNotFromSystemOrConfig(config);
    	
        // HANA DB
        setPropertyFromSystemOrConfig("ECM_HANADB_SERVER", config);
        setPropertyFromSystemOrConfig("ECM_HANADB_USER", config);
        setPropertyFromSystemOrConfig("ECM_HANADB_PWD",  config);
        
        // MongoDB
        setPropertyFromSystemOrConfig("ECM_MONGODB_USER", config);  
        setPropertyFromSystemOrConfig("ECM_MONGODB_PWD",  config);
        setPropertyFromSystemOrConfig("ECM_MONGODB_DBNAME", config);
        
        // ElasticSerarch
        setPropertyFromSystemOrConfig("ECM_ELASTICSEARCH_USER", config);
        setPropertyFromSystemOrConfig("ECM_ELASTICSEARCH_PW", config);
        
        // Others
        setPropertyFromSystemOrConfig("ECM_CONTENT_PATH", config);  
        setPropertyFromSystemOrConfig("ECM_CONTENT_STORE_MAKE_WRITABLE", config);  
        setPropertyFromSystemOrConfig("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES",  config);
        
        setPropertyFromSystemOrConfig("ECM_ADMIN_USERS", config);  
        setPropertyFromSystemOrConfig("REPOS_PER_ACCOUNT",  config);
        setPropertyFromSystemOrConfig("DATA_PER_ACCOUNT",  config);
        setPropertyFromSystemOrConfig("ECM_STAT_CACHE_REFRESH_TIME",  config);
        
        setPropertyFromSystemOrConfig("ECM_RUNS_IN_TEST_MODE",  config);
        setPropertyFromSystemOrConfig("ECM_USE_SLF4J",  config);
        setPropertyFromSystemOrConfig("ECM_ALLOW_TEST_CALLS",  config);
        setPropertyFromSystemOrConfig("ECM_RUNS_LOCAL",  config);
        
        setPropertyFromSystemOrConfig("ECM_USE_SSL",  config);

        setPropertyFromSystemOrConfig("ECM_MULTI_DC_SOURCE_ZONE",  config);        
        setPropertyFromSystemOrConfig("ECM_MULTI_DC_TARGET_ZONE",  config);

        
        // The finished dictionary replaces whatever SystemDao held; keys with no value from any
        // source are simply absent.
        SystemDao.setConfig(config);
    }
    
	/**
	 * Maps the entries of VCAP_SERVICES (environment variable, or system property
	 * as fallback) onto the configuration keys used by the service.
	 */
	private static void mapVCAPToPlainSystemProperties(Hashtable<String, String> config) {
		// The environment variable is checked first; the system property is only a fallback.
		String vcapServicesString = System.getenv("VCAP_SERVICES");
		if(vcapServicesString==null) {
			vcapServicesString = System.getProperty("VCAP_SERVICES");
		}

		LOG.debug("System env map: " + System.getenv().keySet());
		LOG.debug("Checking VCAP properties: " + (vcapServicesString != null ? "present" : "absent") + "!!!");
		Gson gson = new Gson();
		// Gson returns null for a null string, so a missing VCAP_SERVICES ends at the early return
		// below.
		VCAPServices vcap = gson.fromJson(vcapServicesString, VCAPServices.class);
		
		// no VCAP_SERVICES given
		if (vcap == null) {
			return;
		}
		
		// Only the first MongoDB binding is read, and an explicit hostname with port is preferred
		// over parsing the uri.
		if (vcap.mongodb!=null && vcap.mongodb.length>0 && vcap.mongodb[0].credentials!=null) {
			VCAPServices.MongoDB.Credentials creds = vcap.mongodb[0].credentials;
			//Set database host and port
			if (creds.hostname!=null && creds.port!=null) {
				String hostPortCombined = creds.hostname+":"+creds.port;
				config.put("ECM_MONGODB_SERVER", hostPortCombined);
				LOG.info("Found ECM_MONGODB_SERVER in vcap and set to " + hostPortCombined);
			} else if (creds.uri!=null) {
				// host and port are taken from the uri between '@' and the following '/'
				LOG.info("Trying to parse hostname and port from uri");
				String hostPortCombined = creds.uri.substring(creds.uri.indexOf("@") + 1,creds.uri.indexOf("/", creds.uri.indexOf("@")));
				if (hostPortCombined!= null) {
					config.put("ECM_MONGODB_SERVER", hostPortCombined);
					LOG.info("Found ECM_MONGODB_SERVER in vcap uri and set to " + hostPortCombined );
				}
			}
			//Set database username
			if (creds.username!=null) {
				config.put("ECM_MONGODB_USER", creds.username);
				LOG.info("Found ECM_MONGODB_USER in vcap and set to " + creds.username );				
			}
			//Set database password
			if (creds.password!=null) {
				config.put("ECM_MONGODB_PWD", creds.password);				
				// Only the fact that a password was found is logged, never its value.
				LOG.info("Found ECM_MONGODB_PWD in vcap and set" );
			}
			//Set database name
			if (creds.dbname!=null) {
				config.put("ECM_MONGODB_DBNAME", creds.dbname);	
				LOG.info("Found ECM_MONGODB_DBNAME in vcap and set to " + creds.dbname );
			}
		}
		// Only the first file storage binding and its first volume mount supply the content path.
		if (vcap.fsStorage!=null && vcap.fsStorage.length > 0) {
			//Be sure to use a single file service
			VCAPServices.FSStorage.VolumeMounts[] vm =vcap.fsStorage[0].volume_mounts;
			if (vm != null && vm.length>0) {
				String mountpoint = vm[0].container_dir;
				if (mountpoint!=null) {
					config.put("ECM_CONTENT_PATH", mountpoint); 
					LOG.info("Found ECM_CONTENT_PATH in vcap and set to " + mountpoint );
				}
			}
		}
	}
	

    /**
     *  this method is called upon updates of the configuration.
     */
    public static void update(Dictionary<String, String> newProperties) {
        Properties properties = new Properties();
        BufferedInputStream stream = null;
        try {
            // The path is relative to the working directory; if the file is missing, update
            // returns before touching any state.
            FileInputStream fileInStream = new FileInputStream("config_master/com.sap.ecm.gateway.mongodb.web/test.cfg");
            stream = new BufferedInputStream(fileInStream);
            properties.load(stream);
            // A fresh table replaces the previous raw configuration, so a key removed from the
            // file disappears here, though SystemDao keeps its old value because only non-null
            // entries are copied later.
            currentRawConfiguration = new Hashtable<String, String>();
            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                // The casts hold because Properties.load only stores String keys and values.
                currentRawConfiguration.put((String) entry.getKey(), (String) entry.getValue());
            }
        } catch (FileNotFoundException exc) {
            // no config file, nothing to update
            return;
        } catch (IOException exc) {
        	// Any other read failure is logged and rethrown as CmisRuntimeException; the finally
        	// block still closes the stream.
        	AbstractTracer.logError(LOG, "EcmConfiguration.update", exc, null, null);
        	throw new CmisRuntimeException(exc.getMessage(), exc);
        } finally {
            EcmUtils.close(stream);
        }
        if (currentRawConfiguration != null) {
            // The flags decide whether the password store is consulted at all; in test or local
            // mode the file values are used as they are.
            checkRunningLocalTestMode();
            if (!ECM_RUNS_IN_TEST_MODE && !ECM_RUNS_LOCAL) {
            	try {
            		// If this read fails, only an error is logged and the branch below works with
            		// the list left from an earlier call.
            		listResponse = passManager.readPasswords(); // read from DB
        		} catch (IOException e) {
                    LOG.error("Could not get mongo db user and pass from domain db");
        		} 
            	if (!listResponse.isEmpty()) {
            		// Example: a list of size 2 sets only the MongoDB pair, size 4 sets both
            		// pairs, and any other size sets neither.
            		if (listResponse.size() == MONGO_PWD_EXIST || listResponse.size() == BOTH_PWD_EXIST){
            			ECM_MONGODB_USER = listResponse.get(MONGODB_USR); 
            			ECM_MONGODB_PWD = listResponse.get(MONGODB_PW); 
            		
            			currentRawConfiguration.put("ECM_MONGODB_USER",  ECM_MONGODB_USER);
            			currentRawConfiguration.put("ECM_MONGODB_PWD",  ECM_MONGODB_PWD);
            		}
            		if (listResponse.size() == BOTH_PWD_EXIST){
            			ECM_ELASTICSEARCH_USER =  listResponse.get(ELASTICSEARCH_USR);
            			ECM_ELASTICSEARCH_PW =  listResponse.get(ELASTICSEARCH_PW);
            			
            			currentRawConfiguration.put("ECM_ELASTICSEARCH_USER",  ECM_ELASTICSEARCH_USER);
            			currentRawConfiguration.put("ECM_ELASTICSEARCH_PW",  ECM_ELASTICSEARCH_PW);
            		}
            	} else {
				 //If does not exist in domain db but exists in config means already in application, need to update domain db 
            	 readPasswordFromSystemOrConfig();
            	 // An empty store is seeded from system properties or the file; the setPassword
            	 // calls follow the index layout MONGODB_USR, MONGODB_PW, ELASTICSEARCH_USR,
            	 // ELASTICSEARCH_PW, and the Elasticsearch pair is only added when the MongoDB
            	 // pair exists.
            	 if (ECM_MONGODB_USER != null && ECM_MONGODB_PWD != null) {
            		 passManager.setPassword(ECM_MONGODB_USER); 
            		 passManager.setPassword(ECM_MONGODB_PWD);
            		 if (ECM_ELASTICSEARCH_USER != null && ECM_ELASTICSEARCH_PW != null) {
            			 passManager.setPassword(ECM_ELASTICSEARCH_USER); 
						passManager.setPassword(ECM_ELASTICSEARCH_PW);
            		 }
            		 try {
						// A failed write is only logged; the configuration merge below still runs.
						passManager.writePassword();
            		 } catch (PasswordException e) {
            			 LOG.error(e.getMessage()); 
            		 }
            	 } else {
            		 LOG.error("Could not get mongo db user and password");
            	 }
            	}
            }
            
            // Merges into the dictionary init stored, so keys missing from the file keep their
            // earlier value. Example: file sets REPOS_PER_ACCOUNT=5, no system property, so 5
            // replaces the old value; with -DREPOS_PER_ACCOUNT=3 at init the 3 stays.
            Dictionary<String, String> config = SystemDao.getConfig();
            updatePropertyIfNotOverruled("ECM_HANADB_SERVER", currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_HANADB_USER", currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_HANADB_PWD",  currentRawConfiguration, config);
            // File values also replace values that came from VCAP_SERVICES, because only system
            // property names are recorded as overruled.
            updatePropertyIfNotOverruled("ECM_MONGODB_SERVER",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_MONGODB_USER", currentRawConfiguration, config);  
            updatePropertyIfNotOverruled("ECM_MONGODB_PWD",  currentRawConfiguration, config);            
            updatePropertyIfNotOverruled("ECM_ELASTICSEARCH_SERVER",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_ELASTICSEARCH_USER",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_ELASTICSEARCH_PW", currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_CONTENT_PATH", currentRawConfiguration, config);  
            updatePropertyIfNotOverruled("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_ADMIN_USERS", currentRawConfiguration, config);  
            updatePropertyIfNotOverruled("REPOS_PER_ACCOUNT",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("DATA_PER_ACCOUNT",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_STAT_CACHE_REFRESH_TIME",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_RUNS_IN_TEST_MODE",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_USE_SLF4J",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_ALLOW_TEST_CALLS",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_RUNS_LOCAL",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_CONTENT_STORE_MAKE_WRITABLE",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_USE_SSL",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_MULTI_DC_SOURCE_ZONE",  currentRawConfiguration, config);
            updatePropertyIfNotOverruled("ECM_MULTI_DC_TARGET_ZONE",  currentRawConfiguration, config);

            
            SystemDao.setConfig(config);
        }
    }

    /**
     * Only the exact string "true" switches a mode on; "TRUE" or "yes" leaves the flag unchanged.
     */
    private static void checkRunningLocalTestMode() {
        if (currentRawConfiguration != null) {
        	try {
				if (EcmConfigurationData.getPropertyFromConfig("ECM_RUNS_IN_TEST_MODE") != null &&
						EcmConfigurationData.getPropertyFromConfig("ECM_RUNS_IN_TEST_MODE").equals("true")) {
				    ECM_RUNS_IN_TEST_MODE = true;
				}
			} catch (IOException e) {
				LOG.error("No value found for the ECM_RUNS_IN_TEST_MODE");
			}
        	try {
				if (EcmConfigurationData.getPropertyFromConfig("ECM_RUNS_LOCAL") != null &&
						EcmConfigurationData.getPropertyFromConfig("ECM_RUNS_LOCAL").equals("true")) {
				    ECM_RUNS_LOCAL = true;
				}
			} catch (IOException e) {
				LOG.error("No value found for the ECM_RUNS_LOCAL");
			}
        }
    }

	/**
	 * A system property pair is used only when both user and password are present; otherwise both
	 * come from the raw file, which may leave them null so update logs the missing credentials.
	 */
	private static void readPasswordFromSystemOrConfig() {
		
			ECM_MONGODB_USER = System
					.getProperty("ECM_MONGODB_USER");
			ECM_MONGODB_PWD = System
					.getProperty("ECM_MONGODB_PWD");
			ECM_ELASTICSEARCH_USER = System
					.getProperty("ECM_ELASTICSEARCH_USER");
			ECM_ELASTICSEARCH_PW = System
					.getProperty("ECM_ELASTICSEARCH_PW");
			// Values read from system properties here are not added to
			// systemPropertyOverrulesConfig, so only the copy in the raw configuration carries
			// them into the merge.
			if (ECM_MONGODB_USER != null && ECM_MONGODB_PWD != null) {
				currentRawConfiguration.put("ECM_MONGODB_USER",
						ECM_MONGODB_USER);
				currentRawConfiguration.put("ECM_MONGODB_PWD",
						ECM_MONGODB_PWD);

			} else {
				try {
					ECM_MONGODB_USER = EcmConfigurationData.getPropertyFromConfig("ECM_MONGODB_USER");
					ECM_MONGODB_PWD = EcmConfigurationData.getPropertyFromConfig("ECM_MONGODB_PWD");
				} catch (IOException e) {
					LOG.error("No mongo db user and password in config file");
				}
			}

			if (ECM_ELASTICSEARCH_USER != null && ECM_ELASTICSEARCH_PW != null) {
				currentRawConfiguration.put(
						"ECM_ELASTICSEARCH_USER",
						ECM_ELASTICSEARCH_USER);
				currentRawConfiguration.put(
						"ECM_ELASTICSEARCH_PW",
						ECM_ELASTICSEARCH_PW);
			} else {
				try {
					ECM_ELASTICSEARCH_USER = EcmConfigurationData.getPropertyFromConfig("ECM_ELASTICSEARCH_USER");
					ECM_ELASTICSEARCH_PW = EcmConfigurationData.getPropertyFromConfig("ECM_ELASTICSEARCH_PW");
				} catch (IOException e) {
					LOG.info("No elasticserach user and password in config file");
				}
			}

		
	}

    /**
     * Backend connections and background processes are stopped only when BackendDao reports a
     * started backend; MBeans are unregistered in every case.
     */
    public static void shutDown() {
        if (BackendDao.isStarted()) {
            MongoService.stopBackgroundProcesses();
            EcmConfigForMongoDbMaster.closeMasterMongoConnections();
            EcmConfig.closeSlaveOkMongoConnection();
        }
        MBeanUtil.unregisterAllMBeans();
    }

    /**
     * A non-null system property marks the name as overruled, which makes update ignore later file
     * values for it.
     */
    private static String getPropertyFromSystem(String name) {
        String result = System.getProperty(name);
        if (result != null)  {
            systemPropertyOverrulesConfig.add(name);
            if (LOG.isInfoEnabled() && allowedPropsToLog.contains(name)) {
                LOG.info(getSetToLogMsgPrefix(name) + "system property: " + result);
            }
        }
        return result;
    }

    /**
     * Reads from the last loaded file contents and returns null when the key is absent.
     */
    private static String getPropertyFromConfig(String name) throws IOException {
        String result = null;
        if (currentRawConfiguration != null)  {
            result = currentRawConfiguration.get(name);
            if ((result !=null) && LOG.isInfoEnabled() && allowedPropsToLog.contains(name)) {
                LOG.info(getSetToLogMsgPrefix(name) + "config_master: " + result);
            }
        }
        return result;
    }
    
    /**
     * System property first, then file; nothing is written when both are null, so an earlier VCAP
     * value in the dictionary survives.
     */
    private static void setPropertyFromSystemOrConfig(String name, Hashtable<String,String> config) throws IOException {
        String result = getPropertyFromSystem(name);
        if (result == null)  {
            result = getPropertyFromConfig(name);
        }
        if (result != null) {
            config.put(name, result);
        }
    }
    
    /**
     * Copies a value only when the name was never set by a system property and the new file has a
     * non-null value for it.
     */
    private static void updatePropertyIfNotOverruled(String propertyName, Dictionary<String, String> newProps, Dictionary <String, String> config) {
        if (!systemPropertyOverrulesConfig.contains(propertyName) && (newProps.get(propertyName)!=null)) {
            config.put(propertyName, newProps.get(propertyName));
        }        
    }  
    
    /**
     * A default is applied only when VCAP, system property and file all leave the key unset, e.g.
     * no source gives "localhost:27017" for MongoDB and "localhost:9200" for Elasticsearch.
     */
    private static void setServerToDefaultIfNotFromSystemOrConfig(Hashtable<String, String> config)
            throws IOException
    {
        //set MongoDB server to default if not set
        setPropertyFromSystemOrConfig("ECM_MONGODB_SERVER", config);  
        if(config.get("ECM_MONGODB_SERVER")==null) {                
            config.put("ECM_MONGODB_SERVER", DEFAULT_MONGODB_SERVER);
            LOG.info(getSetToLogMsgPrefix("ECM_MONGODB_SERVER") +
                "default: " + DEFAULT_MONGODB_SERVER);
        }
        
        // set ElasticSearch server to default if not set
        setPropertyFromSystemOrConfig("ECM_ELASTICSEARCH_SERVER", config);  
        if(config.get("ECM_ELASTICSEARCH_SERVER")==null) {
            config.put("ECM_ELASTICSEARCH_SERVER", DEFAULT_ELASTICSEARCH_SERVER);
            LOG.info(getSetToLogMsgPrefix("ECM_ELASTICSEARCH_SERVER") + "default: " +
                DEFAULT_ELASTICSEARCH_SERVER);
        }

    }   
    
    /**
     * Example: "ECM_CONTENT_PATH" gives "Set MongoDB configuration 'ECM_CONTENT_PATH' to ", which
     * callers complete with the source and value.
     */
    private static String getSetToLogMsgPrefix(String propertyName)
    {
        return "Set MongoDB configuration '" + propertyName + "' to ";
    }

   
}
