/*
 * On bundle stop, unexports the JOTM transaction factory and ensures the keepAlive object of the
 * JDK CORBA Util class is gone. stop drives the flow: build a stub, connect it to a fresh ORB,
 * unexport, then verify with isCleanedUp. If verification fails, or unexport throws
 * NoSuchObjectException or a RuntimeException, forceCleanUpExportedRemoteObject quits keepAlive
 * and nulls the field through reflection.
 */
package com.sap.core.services.accessor.jotm.cleaner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionFactoryImpl;
import org.omg.CORBA.ORB;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

  // Removes the exported TransactionFactoryImpl when the bundle is stopped.
  // If the regular unexport does not reset the keepAlive field of
  // com.sun.corba.se.impl.javax.rmi.CORBA.Util, it is reset through reflection.

  Logger logger = LoggerFactory.getLogger(Activator.class);

  private static final String QUIT_METHOD = "quit";
  private static final String KEEP_ALIVE_FIELD = "keepAlive";
  private static final String CORBA_UTIL_CLASS = "com.sun.corba.se.impl.javax.rmi.CORBA.Util";

  @Override
  public void start(final BundleContext ctx) throws Exception {
    // Not used, just implemented because of interface
  }



  @Override
  public void stop(final BundleContext context) throws Exception {
	
	// If getJTM does not return a TransactionFactoryImpl, the cast fails before the try block, so
	// neither the fallback nor the ORB cleanup runs.
	TransactionFactoryImpl tf = (TransactionFactoryImpl) Current.getJTM();

	ORB orb = null;
	try {
		orb = ORB.init(new String[0], null);
		
		Stub stub;
		try {
			stub = (Stub) PortableRemoteObject.toStub(tf);
		} catch(NoSuchObjectException nsoe) {
			logger.warn("Failed to create stub for TransactionFactoryImpl object", nsoe);
			// The rethrown NoSuchObjectException is caught by the outer handler and leads to the
			// reflective fallback.
			throw nsoe;
		}
	
		try {
			stub.connect(orb);
		} catch(RemoteException re) {
			logger.warn("Failed to connect stub for TransactionFactoryImpl object to ORB", re);
			// A RemoteException that is not a NoSuchObjectException matches neither outer catch
			// and leaves stop after finally destroys the ORB.
			throw re;
		}

		TransactionFactoryImpl.unexportObject(tf);
		// isCleanedUp also returns false when its own reflective check fails, so the forced path
		// runs in that case too.
		if (!isCleanedUp()) {
		    logger.error("Failed to unexport TransactionFactoryImpl object; falling back to cleanup through reflection");
		    forceCleanUpExportedRemoteObject();		
		}
	} catch (NoSuchObjectException e) {
	  // Failover: try to force clean up the exported TransactionFactoryImpl instance
	  logger.error("Failed to unexport TransactionFactoryImpl object; falling back to cleanup through reflection", e);
	  forceCleanUpExportedRemoteObject();
	} catch (RuntimeException e) {
	  // Failover: try to force clean up the exported TransactionFactoryImpl instance
	  logger.error("Failed to unexport TransactionFactoryImpl object; falling back to cleanup through reflection", e);
	  forceCleanUpExportedRemoteObject();
	} finally {
	  if (orb != null) {
	    orb.destroy();
	  }
	}
  }
  
  /**
   * Calls keepAlive's no-argument quit method, then clears the field. Any Throwable is logged and
   * swallowed, including a missing class or field or a null keepAlive, so stop still completes.
   */
  void forceCleanUpExportedRemoteObject() {
    try {
		ClassLoader     loader      = Thread.currentThread().getContextClassLoader();
		Class<?> tracedUtilClass = Class.forName(CORBA_UTIL_CLASS, false, loader);
		Object tracedUtil = tracedUtilClass.newInstance();
        Field kAlive = tracedUtil.getClass().getDeclaredField(KEEP_ALIVE_FIELD);
        kAlive.setAccessible(true);
        Object keepAlive = kAlive.get(tracedUtil);
		Method quit = keepAlive.getClass().getDeclaredMethod(QUIT_METHOD);
		quit.setAccessible(true);
		quit.invoke(keepAlive);
		// Clearing the field after quit makes a later isCleanedUp call return true.
		kAlive.set(tracedUtil, null);
		kAlive.setAccessible(false);
		quit.setAccessible(false);
	} catch (Throwable t) {
		logger.error("Failed to unexport TransactionFactoryImpl object through reflection", t);
    }
  }

  /**
   * Returns true only when keepAlive reads null; any reflective failure is logged at debug level
   * and counts as not cleaned up.
   */
  boolean isCleanedUp() {
    try {
      ClassLoader loader          = Thread.currentThread().getContextClassLoader();
      Class<?>    tracedUtilClass = Class.forName(CORBA_UTIL_CLASS, false, loader);
      Object      tracedUtil      = tracedUtilClass.newInstance();

      Field kAlive = tracedUtil.getClass().getDeclaredField(KEEP_ALIVE_FIELD);
      kAlive.setAccessible(true);

      Object keepAlive = kAlive.get(tracedUtil);
      kAlive.setAccessible(false);

      if (keepAlive == null) {
        return true;
      }
      return false;
    } catch (Throwable t) {
      logger.debug("Check for successful cleanup failed", t);
    }

    return false;
  }

}
