package com.sap.ecm.gateway.mongodb.connection;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.monitoring.MBeanUtil;
import com.sap.ecm.gateway.mongo.repository.BackendDao;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private EcmManagedService ecmManagedService;

	// This method is called upon plug-in activation
	@Override
	public void start(BundleContext context) {

		// The service must exist before stop() runs, since stop() calls shutDown() on it
		// unconditionally.
		this.ecmManagedService = new EcmManagedService(context);
		try {
			this.ecmManagedService.init();
		} catch (IOException e) {
			throw Tracer.createCmisRuntimeException("error",
					null, null, e);
		}
		
		// The commands of the osgi> console (030) work on the backend of this bundle's classes.
		BackendDao.initEcmConfig();

		// MBeans are registered only after configuration init succeeded; an IOException aborts
		// start before this.
		MBeanUtil.registerAllMBeans();
	}

	// This method is called when the plug-in is stopped
	@Override
	public void stop(BundleContext context) {
		this.ecmManagedService.shutDown();
		MBeanUtil.unregisterAllMBeans();
	}

}
