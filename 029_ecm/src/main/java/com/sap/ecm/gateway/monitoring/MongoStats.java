package com.sap.ecm.gateway.monitoring;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Exposes pool metrics of one MongoDB driver connection-pool mbean under a com.sap.ecm name; each
 * instance forwards every getter to the driver mbean it was built for.
 */
public class MongoStats implements MongoStatsMBean {

	// this notification listener listens for mbeans that are added or removed. This way
	// we are notified once another mongo connection pool is created or disposed, and can
	// react by registering or unregistering corresponding dummy mbeans.
	private static NotificationListener listener;
	
	private ObjectName mongoDriverJmxName;// this is the name of the mbean that we wrap
	
	private final static ObjectName MBEAN_EVENT_TRACKER;// we register notifications for this MBeanServerDelegate
	private final static ObjectName QUERYPATTERN_MONGOSTAT_MBEANS;// used for finding existing MongoStats mbeans & unregistering them
	private final static ObjectName QUERYPATTERN_MONGODB_MBEANS;// used for finding MongoDB mbeans
		
	static {
		try {
			MBEAN_EVENT_TRACKER = new ObjectName("JMImplementation:type=MBeanServerDelegate");
			QUERYPATTERN_MONGOSTAT_MBEANS = new ObjectName("com.sap.ecm:type=MongoStats,*");
			QUERYPATTERN_MONGODB_MBEANS = new ObjectName("org.mongodb.driver:type=ConnectionPool,clusterId=*,host=*,port=*,description=*");
		} catch(MalformedObjectNameException e) {
			throw new IllegalArgumentException("Couldn't construct ObjectNames for MongoStats", e);
		}
	}
	
	private static Logger logger = Logger.getLogger(MongoStats.class);
		
	// use registerAndTrack & unregisterAndUntrack instead of using this constructor
	private MongoStats(ObjectName mongoDriverJmxName) {
		if(mongoDriverJmxName == null)
			throw new IllegalArgumentException("Parameters must not be null");
		this.mongoDriverJmxName = mongoDriverJmxName;
	}
	
	/**
	 * Subscribes before scanning existing pools, so a pool created between the two steps is still
	 * wrapped; a pool seen by both paths hits the already-exists branch in registerWrapper and is
	 * replaced, not duplicated.
	 */
	public static void registerAndTrack() {
		// The listener is built once and reused, so unregisterAndUntrack can remove the exact
		// instance that was added.
		if(listener == null)
			listener = buildListener();
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		
		try {
			mBeanServer.addNotificationListener(MBEAN_EVENT_TRACKER, listener, null, null);
		} catch (JMException e) {
			logger.error("Could not register for mbean change events. MongoStats mbean won't track mongodb mbean additions or deletions.", e);
		}

		// register for all mongodb connection pools that exist _at this point_
		Set<ObjectName> names = mBeanServer.queryNames(QUERYPATTERN_MONGODB_MBEANS, null);
		for(ObjectName name: names)
			registerWrapper(name, mBeanServer);

	}
	
	/**
	 * Removes every mbean matching the MongoStats pattern, not only those this class registered,
	 * and keeps the listener object so a later registerAndTrack reuses it.
	 */
	public static void unregisterAndUntrack() {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		if(listener != null) {
			try {
				mBeanServer.removeNotificationListener(MBEAN_EVENT_TRACKER, listener);
			} catch (JMException e) {
				// was registered but is now missing, we unregister all available
				// MongoStats mbeans, after all.
				logger.warn("Could not unregister for mbean change events", e); // do the mbean unregistering below.
			}
		}
		
		// This pattern matches wrappers with or without a host key, so host-less master-only
		// wrappers from buildWrapperObjectName are removed as well.
		Set<ObjectName> names = mBeanServer.queryNames(QUERYPATTERN_MONGOSTAT_MBEANS, null);
		for(ObjectName name: names) {
			try {
				mBeanServer.unregisterMBean(name);
			} catch (JMException e) {
				logger.warn("Could not unregister MongoStats mbean '" + name + "', skipping & proceeding", e);
			}
		}
	}
	
	private static NotificationListener buildListener() {
		return new NotificationListener() { // listens to the platform mbean server's registration events and wraps mongodb driver mbeans as they come and go.
			@Override
			public void handleNotification(Notification notification, Object handback) {
				if(!(notification instanceof MBeanServerNotification))
					return; // not the sort of event we're waiting for
					
				MBeanServerNotification mBeanServerNotification = (MBeanServerNotification) notification;
				ObjectName driverMBeanName = mBeanServerNotification.getMBeanName();
				// Only the domain is checked, so every org.mongodb.driver mbean reaches
				// registerWrapper, not just connection pools.
				if(!driverMBeanName.getDomain().equals("org.mongodb.driver"))
					return;// don't wrap mbeans from other packages
				
				MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
				
				if(MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(mBeanServerNotification.getType())) 
					registerWrapper(driverMBeanName, mBeanServer);
				else if(MBeanServerNotification.UNREGISTRATION_NOTIFICATION.equals(mBeanServerNotification.getType())) 
					unregisterWrapper(driverMBeanName, mBeanServer);
			}
		};
	}

	/**
	 * The wrapper name comes from the driver mbean's description and host keys; two driver pools
	 * with equal values map to one wrapper name, and the later one replaces the earlier.
	 */
	private static void registerWrapper(ObjectName mongoDriverMBeanName, MBeanServer mBeanServer) {
		logger.info("Attempting to register wrapper mbean for objectname '" + mongoDriverMBeanName + "'");
		String ecmPoolName = mongoDriverMBeanName.getKeyProperty("description");
		String host = mongoDriverMBeanName.getKeyProperty("host");
		MongoStats newMongoStats = new MongoStats(mongoDriverMBeanName);
		ObjectName newMongoStatsName = null;
		try {
			newMongoStatsName = buildWrapperObjectName(ecmPoolName, host);
			mBeanServer.registerMBean(newMongoStats, newMongoStatsName); 
			logger.info("Successfully registered wrapper mbean '" + newMongoStatsName + "' for objectname '" + mongoDriverMBeanName + "'");
		} catch (InstanceAlreadyExistsException e) { // an old wrapper with the same name is replaced by the new one
			// Replacing keeps the newest driver pool observable under the shared name, at the cost
			// of dropping the wrapper for the older pool.
			logger.info("Should only happen in initializing phases, not during normal operation. Removing old and registering new instance", e);
			try {
				mBeanServer.unregisterMBean(newMongoStatsName);
				mBeanServer.registerMBean(newMongoStats, newMongoStatsName);
				logger.info("Successfully removed and re-registered wrapper mbean '" + newMongoStatsName + "' for objectname '" + mongoDriverMBeanName + "'");
			} catch (JMException e1) {				
				logger.error("Re-registration of already existing mbean failed (newMongoStatsName='" + newMongoStatsName + "')", e1);
			}
		} catch (JMException e) {
			logger.error("Could not register wrapping bean for '" + mongoDriverMBeanName + "'", e);
		}
	}
	
	/**
	 * Unregistering by pool and host of the removed driver mbean also drops a wrapper that now
	 * points at another pool with the same pool and host values.
	 */
	private static void unregisterWrapper(ObjectName mongoDriverMBeanName, MBeanServer mBeanServer) {
		logger.info("Attempting to unregister wrapper mbean for objectname '" + mongoDriverMBeanName + "'");
		String ecmPoolName = mongoDriverMBeanName.getKeyProperty("description");
		String host = mongoDriverMBeanName.getKeyProperty("host");
		try {
			// query instead of unregistering the exact name, so that every matching wrapper mbean gets removed.
			Set<ObjectName> names = mBeanServer.queryNames(buildWrapperObjectName(ecmPoolName, host), null);
			for(ObjectName name: names) {
				mBeanServer.unregisterMBean(name);
				logger.info("Successfully unregistered wrapper mbean '" + name + "' for objectname '" + mongoDriverMBeanName + "'");
			}
		} catch (JMException e) {
			logger.error("Could not unregister wrapping bean for '" + mongoDriverMBeanName + "'", e);
		}
	}
	
	private static ObjectName buildWrapperObjectName(String ecmPoolName, String host)
			throws MalformedObjectNameException {
		ObjectName newMongoStatsName;
		// Master-only pools drop the host, so every host of such a pool shares one wrapper name
		// and only the last registered one stays visible.
		if("EcmMongoMasterOnly".equals(ecmPoolName) || "EcmMongoMasterOnlyLongRequests".equals(ecmPoolName)) // master-only pools get a single wrapper name without the host.
			newMongoStatsName = new ObjectName("com.sap.ecm:type=MongoStats,pool=" + ecmPoolName);
		else { // normal case: we register one each for every pool + host combination.
			newMongoStatsName = new ObjectName("com.sap.ecm:type=MongoStats,pool=" + ecmPoolName + ",host=" + host);
		}
		return newMongoStatsName;
	}
	
	@Override
	public int getCheckedOutCount() {
		return getNumericAttributeFromDriverMBean("CheckedOutCount");
	}

	@Override
	public int getWaitQueueSize() {
		return getNumericAttributeFromDriverMBean("WaitQueueSize");
	}

	@Override
	public int getSize() {
		return getNumericAttributeFromDriverMBean("Size");
	}

	@Override
	public int getMaxSize() {
		return getNumericAttributeFromDriverMBean("MaxSize");
	}

	@Override
	public int getMinSize() {
		return getNumericAttributeFromDriverMBean("MinSize");
	}

	@Override
	public String getHost() {
		return getStringAttributeFromDriverMBean("Host");
	}

	@Override
	public String getPort() {
		return getStringAttributeFromDriverMBean("Port");
	}

	/**
	 * Throws NumberFormatException when the attribute read fails, because parseInt receives null.
	 */
	private int getNumericAttributeFromDriverMBean(String attribute) {
		return Integer.parseInt(getStringAttributeFromDriverMBean(attribute));
	}

	private String getStringAttributeFromDriverMBean(String attribute) {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		Object resultObject = null;
		String result = null;
		try {
			resultObject = mBeanServer.getAttribute(mongoDriverJmxName, attribute);
			if(resultObject == null) 
				logger.warn("Could not fetch attribute '" + attribute + "', got null");
		} catch (JMException e) {// this can happen e.g. when the wrapped mbean has just been removed
			logger.warn("Couldn't fetch attribute '" + attribute + "' from '" + mongoDriverJmxName + "'");
		}

		// toString does not parse, so this catch does not fire here; parse failures surface in
		// getNumericAttributeFromDriverMBean instead.
		try {
			if(resultObject != null)
				result = resultObject.toString();
		} catch (NumberFormatException e) {
			logger.warn("Couldn't parse an integer from string '" + resultObject + "'");
		}
		
		return result;
	}	
}
