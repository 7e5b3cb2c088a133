/*
 * Registers and unregisters the monitoring beans on the JVM's platform MBean server under fixed
 * com.sap.ecm names, and starts or stops MongoStats tracking. Each bean is handled separately, so
 * a JMX failure for one name is logged and the others still proceed.
 */
package com.sap.ecm.gateway.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class MBeanUtil {

	private static final Logger log = Logger.getLogger(MBeanUtil.class);

	public static void registerAllMBeans() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// A new bean instance is created on every call, so any state they hold, such as the
		// ErrorsAndWarnings check dates, starts over.
		MBeanUtil.registerMBean("com.sap.ecm:type=ErrorsAndWarnings", new ErrorsAndWarnings(), server);
		MBeanUtil.registerMBean("com.sap.ecm:type=SystemChecks", new SystemChecks(), server);
		MBeanUtil.registerMBean("com.sap.ecm:type=Statistics", new Statistics(), server);
		MBeanUtil.registerMBean("com.sap.ecm:type=BackupChecks", new BackupChecks(), server);
		
		MongoStats.registerAndTrack();
	}

	public static void unregisterAllMBeans() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		MBeanUtil.unregisterMBean("com.sap.ecm:type=ErrorsAndWarnings", server);
		MBeanUtil.unregisterMBean("com.sap.ecm:type=SystemChecks", server);
		MBeanUtil.unregisterMBean("com.sap.ecm:type=Statistics", server);
		MBeanUtil.unregisterMBean("com.sap.ecm:type=BackupChecks", server);

		MongoStats.unregisterAndUntrack();
	}

	private static void registerMBean(String name, Object bean, MBeanServer server) {
		try {
			ObjectName oname = new ObjectName(name);
			// An existing registration under the same name is replaced, so registerAllMBeans can
			// run again without an InstanceAlreadyExistsException.
			if (server.isRegistered(oname)) {
				unregisterMBean(name, server);
			}
			server.registerMBean(bean, oname);
			log.debug("Registered mbean '" + bean.getClass().getName() + "' for name '" + name + "'.");
		} catch (JMException e) {
			log.error("Could not register mbean '" + bean.getClass().getName() + "' for name '" + name + "'.", e);
		}
	}

	private static void unregisterMBean(String name, MBeanServer server) {
		try {
			ObjectName oname = new ObjectName(name);
			// Unregistering a name that is not registered throws InstanceNotFoundException, a
			// JMException, which is logged as an error.
			server.unregisterMBean(oname);
			log.debug("Unregistered an mbean for name '" + name + "'.");
		} catch (JMException e) {
			log.error("Could not unregister an mbean for name '" + name + "'.", e);
		}
	}

}
