package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

/**
 * 
 * This class serves as central entry point for all accesses to the
 * ResourceControl classes, especially the different thread counters and limits.
 * 
 * Note: the calls might throw uncaught RuntimeExceptions. They all will be
 * caught.
 * 
 * 
 */
public class EcmResourceControlManager {

	private static Logger logger = Logger.getLogger(EcmResourceControlManager.class);

	/**
	 * adds the info for the call that is to be controlled
	 */
	public static void enterRcParallelThreads(EcmResourceControlParallelThreadsInfo info) {
		try {
			try {
				EcmResourceControlParallelThreads.enterCall(info);
			} catch (RuntimeException e) {
				Tracer.logError(logger,
						new StringBuilder("enterRcParallelThreads for account ").append(info.getAccount()).toString(),
						e, null, null);
			}
		} catch (RuntimeException e) {
			// never fail
		}
	}

	/**
	 * Decrements only if enterCall actually counted this call (release flag), which keeps the
	 * counters balanced.
	 */
	public static void leaveRcParallelThreads(EcmResourceControlParallelThreadsInfo info) {
		try {
			try {
				if (info.isRelease()) {
					EcmResourceControlParallelThreads.removeCall(info.getAccount());
				}
			} catch (RuntimeException e) {
				Tracer.logError(logger,
						new StringBuilder("leaveRcParallelThreads for account ").append(info.getAccount()).toString(), e,
						null, null);
			}
		} catch (RuntimeException e) {
			// never fail
		}

	}

	public static void enterRcWrites(EcmResourceControlWritesInfo info) {
		try {
			try {
				// Write delay applies only when the general configuration contains
				// "enableWriteDelay:enabled".
				if (isWriteControlEnabled()) {
					EcmResourceControlWrites.getInstance().delayWrite(info);
				}
			} catch (RuntimeException e) {
				Tracer.logError(logger, "enterRcWrites", e, null, info.getContext());
			}
		} catch (RuntimeException e) {
			// never fail
		}
	}

	public static void leaveRcWrites(EcmResourceControlWritesInfo info) {
		try {
			try {
				if (info.isRelease()) {
					EcmResourceControlWrites.getInstance().finishWriteOperation(info);
				}
			} catch (RuntimeException e) {
				Tracer.logError(logger, "leaveRcWrites", e, null, info.getContext());
			}
		} catch (RuntimeException e) {
			// never fail
		}
	}

	private static boolean isWriteControlEnabled() {
		return EcmConfig.containsGeneralString("enableWriteDelay:enabled");
	}

}
