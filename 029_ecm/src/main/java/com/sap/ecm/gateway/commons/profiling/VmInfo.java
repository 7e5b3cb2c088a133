/*
 * Reaches optional JVM-specific thread monitoring functions through reflection. A static
 * initializer looks up a per-thread network traffic reader, a stack-dump counter reset, and a
 * thread annotation setter with its tenant key, then records whether every lookup succeeded. When
 * that record is false, each public method returns at once, or returns null. Exceptions from the
 * reflective calls are swallowed, so callers behave the same on a JVM that lacks these classes.
 */
package com.sap.ecm.gateway.commons.profiling;

import com.sap.ecm.gateway.commons.util.Tracer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class VmInfo {

	private static Logger logger = Logger.getLogger(ProfilingFilter.class);

	private static final boolean IS_SAP_VM;

	private static Method trafficMethod = null;

	private static Method resetMethod = null;
	private static Method setAnnotationMethod = null;
	private static Object tenantThreadAnnotationKey = null;

	static {

		// Starts true and is cleared by any lookup exception; the single assignment after the try
		// keeps the final flag definitely assigned exactly once.
		boolean isSapVm = true;

		try {

			Class<?> vmInfoClass = Class.forName("com.sap.jvm.monitor.vm.VmInfo");

			trafficMethod = vmInfoClass.getMethod("getCurrentThreadNetworkTraffic");

			resetMethod = vmInfoClass.getMethod("resetThreadStackDumpCounters");

			Class<?> threadAnnotationClass = Class.forName("com.sap.jvm.monitor.vm.ThreadAnnotation");

			Class<?> threadAnnotationKeyClass = Class.forName("com.sap.jvm.monitor.vm.ThreadAnnotationKey");

			Field tenantField = threadAnnotationKeyClass.getField("TENANT");
			// TENANT is a static field, so get receives null instead of an instance.
			tenantThreadAnnotationKey  = tenantField.get(null);
			
			setAnnotationMethod = threadAnnotationClass.getMethod("setAnnotation", threadAnnotationKeyClass, String.class);

		} catch (Exception e1) {

			isSapVm = false;

		}

		IS_SAP_VM = isSapVm;

	}

	public static void setThreadAnnotation(String account, String uniqueRepoName,
			String tenant, String user, String httpRequest) {
		
		if (!IS_SAP_VM) {

			return;

		}
		
		if (setAnnotationMethod != null && tenantThreadAnnotationKey != null) {
			
			// If no log id is set in the MDC, the builder appends the text null.
			Object logId = MDC.get("ecmid");
			String annotationText = new StringBuilder("ecm,account=").append(account).append(",uniqueRepName=").append(uniqueRepoName)
					.append(",tenant=").append(tenant)
					.append(",user=").append(user)
					.append(",logid=").append(logId)
					.append(",http='").append(httpRequest).append("'").toString();
			
			try {
				// A static method is invoked with a null target; any failure is ignored so request
				// handling continues.
				setAnnotationMethod.invoke(null, tenantThreadAnnotationKey, annotationText);
			} catch (Exception e) {
				// QUIET
			}
		}
	}

	public static void resetThreadStackDumpCounters() {

		if (!IS_SAP_VM) {

			return;

		}

		try {

			long startTime = System.currentTimeMillis();

			resetMethod.invoke(null);

			long duration = System.currentTimeMillis() - startTime;

			// Only resets slower than 10 ms of wall-clock time are traced.
			if (duration > 10) {

				Tracer.logWarning(logger, new StringBuilder("resetThreadStackDumpCounters too slow: ").append(duration)
						.toString(), null);

			}

		} catch (Exception e) {

			// QUIET

		}

	}

	public static long[] getNetworkBytes() {

		if (!IS_SAP_VM) {

			return null;

		}

		try {

			return getCurrentThreadNetworkTraffic();

		} catch (Exception e) {

			// Callers get null both when the monitor is absent and when the reflective call fails,
			// so they cannot tell the two apart.
			return null;

		}

	}

	private static long[] getCurrentThreadNetworkTraffic() throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		Object traffic = trafficMethod.invoke(null);

		if (traffic == null) {

			return null;

		}

		// A non-array result would throw ClassCastException here, which getNetworkBytes turns into
		// null.
		return (long[]) traffic;

	}

}
