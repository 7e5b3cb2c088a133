/*
 * Management interface through which JMX exposes the ErrorsAndWarnings counts and listings.
 */
package com.sap.ecm.gateway.monitoring;

public interface ErrorsAndWarningsMBean {
	int getNumberOfErrors();

	int getNumberOfWarnings();

	String showErrors(int amount);

	String showWarnings(int amount);

	String hello();
}
