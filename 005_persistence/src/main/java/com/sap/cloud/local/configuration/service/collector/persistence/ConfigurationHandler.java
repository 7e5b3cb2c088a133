package com.sap.cloud.local.configuration.service.collector.persistence;

import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The operational logic for reading and caching the properties read from the connection.properties file and exposing
 * only the relevant parts on request.
 */
public class ConfigurationHandler {
	
	public static final String DEFAULT_DSNAME = "default";
	
	private HashMap<String, Properties> connectionPropertiesPerDsNameMap = null;
	/**
	 * Becomes true as soon as one group defines a ds name. From then on the unnamed group is no
	 * longer the fallback and is returned only when "default" is requested.
	 */
	protected boolean namedModeActive = false;
	
	public static final String JAVAX_PERSISTENCE_JDBC_URL = "javax.persistence.jdbc.url";
	public static final String JAVAX_PERSISTENCE_JDBC_USER = "javax.persistence.jdbc.user";
	public static final String JAVAX_PERSISTENCE_JDBC_PASSWORD = "javax.persistence.jdbc.password";
	public static final String JAVAX_PERSISTENCE_JDBC_DRIVER = "javax.persistence.jdbc.driver";
	public static final String COM_SAP_PERSISTENCE_JDBC_DSNAME = "com.sap.cloud.persistence.dsname";
	public static final String ECLIPSELINK_TAGET_DATABASE = "eclipselink.target-database";
	public static final String COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MAX_ACTIVE = "com.sap.persistence.jdbc.connection.pool.max_active";
	public static final String COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MAX_WAIT = "com.sap.persistence.jdbc.connection.pool.max_wait_millis";
	public static final String COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MIN_EVICTABLE_IDLE_TIME = "com.sap.persistence.jdbc.connection.pool.min_evictable_idle_time_millis";
	public static final String COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MIN_IDLE = "com.sap.persistence.jdbc.connection.pool.min_idle";
			
    // the supported property names
	private static final String[] validPropertiesNames = {JAVAX_PERSISTENCE_JDBC_URL, 
														JAVAX_PERSISTENCE_JDBC_USER, 
														JAVAX_PERSISTENCE_JDBC_PASSWORD,
														JAVAX_PERSISTENCE_JDBC_DRIVER, 
														COM_SAP_PERSISTENCE_JDBC_DSNAME, 
														ECLIPSELINK_TAGET_DATABASE,
														COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MAX_ACTIVE,
														COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MAX_WAIT,
														COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MIN_EVICTABLE_IDLE_TIME,
														COM_SAP_PERSISTENCE_JDBC_CONNECTION_POOL_MIN_IDLE};

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationHandler.class);

	
	/**
	 * Returns the properties of the requested data source.
	 * On first call the loaded connection information is grouped by prefix and by ds name and cached.
	 * 
	 * @param properties - the recently loaded from file connection information 
	 * @param dsName - the requested ds name, used only if any configuration defines a ds name
	 * @return the properties of the requested data source, or null if there are none
	 */
	protected Properties getPropertiesForDsName(Properties properties, String dsName) {
		// The cache is filled only from the properties given on the first call. Later calls ignore
		// their properties argument, so changes to the file after the first request are not
		// reflected.
		if (connectionPropertiesPerDsNameMap == null) {
			// lazy initialization of all relevant properties filtered by valid properties names and grouped by ds name
			connectionPropertiesPerDsNameMap = initialiseConnectionProperties(properties);
		}
		
		// In named mode an unknown or null dsName yields null. The caller treats that as not
		// found.
		if (namedModeActive) {
			return connectionPropertiesPerDsNameMap.get(dsName);
		} else {
			return connectionPropertiesPerDsNameMap.get(DEFAULT_DSNAME);
		}
	}
	
	private HashMap<String, Properties> initialiseConnectionProperties(Properties prefixedProperties) {
		HashMap<String, Properties> mapPerPrefix = initMapPerPrefix(prefixedProperties);
		HashMap<String, Properties> mapPerDsName = initMapPerDsName(mapPerPrefix);
		return mapPerDsName;
	}
		
	
	/**
	 * Pre-initializes the map of properties for supported persistence authorities read from the connection.properties file.
	 * The properties are grouped in a map by prefix of all other properties in the file. 
	 * @param prefixedProperties
	 * @return hashmap of all properties grouped by common prefix.
	 */
	private HashMap<String, Properties> initMapPerPrefix(Properties prefixedProperties) {
		HashMap<String, Properties> mapPerPrefix = new HashMap<String, Properties>();
		
		for(String key: prefixedProperties.stringPropertyNames()) {
			for(String validPropertyName: validPropertiesNames) {
				// filter valid properties names for every authority prefix
				int propNameStartIndex = key.indexOf(validPropertyName);
				if (propNameStartIndex >= 0) {
					String prefix = key.substring(0, propNameStartIndex);
					String value = prefixedProperties.getProperty(key);
					
					// check if the map already contains property with prefix and try to retrieve it
					Properties propsPerPrefix = mapPerPrefix.get(prefix);
					if (propsPerPrefix == null) {
						propsPerPrefix = new Properties();
					}
					
					// Text after the matched name is ignored. Two keys with the same prefix and
					// name therefore overwrite each other here.
					propsPerPrefix.put(validPropertyName, value); // put the new valid property under prefix
					mapPerPrefix.put(prefix, propsPerPrefix); // put the new map to overwrite the previous one
					// Each key is stored under the first valid name it contains, and only once.
					break;
				}
			}			
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Initialized connection properties per prefix: " + getPrintableMap(mapPerPrefix));
		}
		return mapPerPrefix;
	}
	
	private HashMap<String, Properties> initMapPerDsName(HashMap<String, Properties> map) {
		HashMap<String, Properties> mapPerDsName = new HashMap<String, Properties>();
		
		for(String key : map.keySet()) {
			Properties props = map.get(key);
			
			// A group is keyed by the value of its own ds name property. That property stays in
			// the group and is returned with it.
			if (props.containsKey(COM_SAP_PERSISTENCE_JDBC_DSNAME)) {
				String dsName = (String) props.get(COM_SAP_PERSISTENCE_JDBC_DSNAME);
				// The map is iterated in HashMap order, so which of two duplicate groups is kept
				// is not defined. This is why the message says "at random".
				if (!mapPerDsName.containsKey(dsName)) {
					// the DS name is not registered yet
					mapPerDsName.put((String) props.get(COM_SAP_PERSISTENCE_JDBC_DSNAME), props);
					// A single named group switches the whole handler to named mode.
					namedModeActive = true;
				} else {
					// log an error for the DS name already registered
					logger.error("Incorrect connection.properties configuration. There are two data source configurations " + 
									"with ds name [" + dsName + "]. If not fixed, one of these configurations will be used at random.");
				}				
			} else {
				// this property set does not have a ds name
				if (!mapPerDsName.containsKey(DEFAULT_DSNAME)) {
					// the default has not been registered yet
					mapPerDsName.put(DEFAULT_DSNAME, props);
				} else {
					// log an error for the default already registered
					logger.error("Incorrect connection.properties configuration. There are two data source configurations " + 
									"without ds name. If not fixed, one of these configurations will be used at random.");
				}
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Initialized connection properties per DS name: " + getPrintableMap(mapPerDsName));
		}
		return mapPerDsName;
	}
	
	private String getPrintableMap(HashMap<String, Properties> map) {
		StringBuilder sb = new StringBuilder("");
		
		for(String key : map.keySet()) {
			sb.append("Properties with key '").append(key).append("' : {");
			
			Properties props = map.get(key);
			for(String name : props.stringPropertyNames()) {
				// never print the password itself
				String printedValue = JAVAX_PERSISTENCE_JDBC_PASSWORD.equals(name) ? "****" : props.getProperty(name);
				sb.append(name).append("=").append(printedValue).append(", ");
			}
			
			sb.append("}\t");
		}
		
		return sb.toString();
	}
	
}
